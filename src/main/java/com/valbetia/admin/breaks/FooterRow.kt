/*
 * Draws one full-width bordered row with the label in the left half and the value right-aligned in
 * the right half, both at 14 sp. The border comes before the padding in the modifier chain, so the
 * padding sits inside the black outline, and the two equal weights split the width evenly.
 */
package com.valbetia.admin.breaks

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One labelled figure of the overview footer. */
@Composable
fun FooterRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Color.Black)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp)
        Text(value, modifier = Modifier.weight(1f), textAlign = TextAlign.End, fontSize = 14.sp)
    }
}
