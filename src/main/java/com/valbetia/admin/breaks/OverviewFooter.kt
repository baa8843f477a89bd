/*
 * Computes and shows a settlement footer for a draw. The stake on the winning number times the
 * compensation rate, plus the summed stake on neighbor numbers times the current sales time's
 * neighbor multiplier, is subtracted from the net after commission. Four labeled rows show the
 * totals and payouts. A bordered row then shows the profit or loss as a magnitude, with its label
 * and color chosen by sign. The stored sales times are read again on every recomposition.
 */
package com.valbetia.admin.breaks

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import kotlin.math.abs

/** Footer with totals, payouts and the resulting profit or loss. */
@Composable
fun OverviewFooter(
    winningNumber: String,
    leftTableData: List<Pair<String, Int>>,
    appState: AppState,
    ctx: Context,
    netAfterCommission: Int,
    totalAmount: Int,
    neighborSet: Set<String>
) {
    Column {
        fun formatInt(n: Int): String = n.toString().replace(",", "").replace("\u104a", "")

        // A blank winning number, or one missing from leftTableData, gives a zero stake. Only the
        // first matching entry counts.
        val winningStake = if (winningNumber.isBlank()) 0
        else leftTableData.firstOrNull { it.first == winningNumber }?.second ?: 0
        // toInt drops any fractional part of the rate.
        val compRate = appState.settings.compensationRate.toInt()
        val payoutWin = winningStake * compRate

        // Every entry whose number is in neighborSet is added, including repeated numbers.
        val neighborStake = leftTableData.filter { it.first in neighborSet }.sumOf { it.second }
        val salesTimes = SalesTimeStore.getSalesTimes(ctx)
        val currentId = SellerPrefs.getCurrentSalesTimeId(ctx)
        // If no sales time matches the current id, the multiplier falls back to 0 and the neighbor
        // payout is zero.
        val neighborRate = salesTimes.firstOrNull { it.id == currentId }
            ?.neighborMultiplier
            ?: 0
        val payoutNeighbor = neighborStake * neighborRate
        val totalPayout = payoutWin + payoutNeighbor
        // For example, net 100000 minus a win payout of 500×80=40000 and a neighbor payout of
        // 1000×10=10000 gives 50000.
        val profitLoss = netAfterCommission - totalPayout

        // Zero is shown with the profit label and color.
        val (plLabel, plColor) = if (profitLoss < 0)
            "အရှုံး" to Color(0xFFD32F2F)
        else
            "အမြတ်" to Color(0xFF2E7D32)

        FooterRow("စုစုပေါင်း", formatInt(totalAmount))
        FooterRow("ကော်နုတ်ပီး", formatInt(netAfterCommission))
        FooterRow("ဒဲ့", formatInt(payoutWin))
        FooterRow("တွတ်", formatInt(payoutNeighbor))
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Black)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                plLabel, modifier = Modifier.weight(1f),
                color = plColor, fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            // Only the magnitude is shown, because the label and color already carry the sign.
            Text(
                formatInt(abs(profitLoss)), modifier = Modifier.weight(1f),
                textAlign = TextAlign.End, color = plColor,
                fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}
