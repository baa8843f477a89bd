/*
 * Draws one bordered row of a lazy table from a list of number/amount pairs, showing the winning
 * number in bold red and its neighbors in amber. Each instance holds the data and is called per
 * index, and the flag picks either one "number = amount" cell or two centered columns.
 */
package com.valbetia.admin.breaks

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TableItemContent(
    private val items: List<Pair<String, Int?>>,
    private val winNum: String?,
    private val neighborSet: Set<String>,
    private val compactEqualsFormat: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, as it is read without a bounds check.
        val (number, amount) = items[index]
        // Blank numbers never count as winning, even when winNum is also blank.
        val isWinning = winNum != null && number.isNotBlank() && number == winNum
        // Winning takes priority, so a number that wins and is also in neighborSet shows red, not
        // amber.
        val isNeighbor = !isWinning && number.isNotBlank() && neighborSet.contains(number)

        val rowTextColor = when {
            isWinning -> Color(0xFFD32F2F)  // Red for winning number
            isNeighbor -> Color(0xFFFFC107)   // Amber for neighbor
            else -> Color.Unspecified
        }

        if (compactEqualsFormat) {
            Row(modifier = Modifier.fillMaxWidth().border(0.5.dp, Color.Gray)) {
                // A row with a blank number or a null amount, such as ("7", null), shows an empty
                // cell.
                val text = if (number.isNotBlank() && amount != null) "$number = $amount" else ""
                Text(text, modifier = Modifier.weight(2f).padding(8.dp), color = rowTextColor, fontSize = 14.sp, fontWeight = if(isWinning) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Start)
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth().border(0.5.dp, Color.Gray)) {
                Text(number, modifier = Modifier.weight(1f).padding(8.dp), color = rowTextColor, fontSize = 14.sp, fontWeight = if(isWinning) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center)
                // A null amount leaves the amount column empty while the number still shows.
                val text = amount?.toString() ?: ""
                Text(text, modifier = Modifier.weight(1f).padding(8.dp), color = rowTextColor, fontSize = 14.sp, fontWeight = if(isWinning) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center)
            }
        }
    }
}
