/*
 * Draws one entry of a payout list as a full-width row with two equal, centered columns: the
 * number and its amount, both in one shared color. The entry is read from items at the given index
 * and checked against winningNumber and neighborSet to pick red, amber or the theme default.
 * Tapping the row writes its number into the shared selectedNumber state, so any composable
 * reading that state recomposes.
 */
package com.valbetia.admin.ledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PayoutRowItemContent(private val items: List<Pair<String, Int>>, private val winningNumber: String, private val neighborSet: Set<String>, private val selectedNumber: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (number, amount) = items[index]
        // A number matching winningNumber but with an amount of 0 is not shown red, and it can
        // still turn amber if it is in neighborSet.
        val isWinning = number == winningNumber && amount > 0
        // A blank winning number turns off amber for every row, so only red or the default color
        // can appear.
        val isNeighbor = !isWinning && winningNumber.isNotBlank() && number in neighborSet
        val rowColor = when {
            isWinning -> Color.Red          // Winning takes highest priority
            isNeighbor -> Color(0xFFFFC107) // Amber
            else -> Color.Unspecified       // Default theme color
        }

        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .clickable { selectedNumber.value = number },
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = number, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp, color = rowColor)
            Text(text = amount.toString(), modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp, color = rowColor)
        }
    }
}
