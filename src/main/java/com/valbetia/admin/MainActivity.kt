/*
 * Hosts the Compose home screen and the profit estimator, switching between them with one local
 * flag, and wires buttons to the other activities and to the settings stores. Both screens use the
 * single AppState in the companion object, reached through rememberAppState. Each change of date,
 * sales time, result or closed set is written to SellerPrefs or a close-number store and then
 * followed by appState.notifyDataChanged(). The date, time, result and table are remembered
 * against appState.refreshKey, so they are recomputed only when that key changes. Each onCreate
 * reloads the commission list into CommissionActivity's shared list.
 */
package com.valbetia.admin

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valbetia.admin.breaks.OverviewFooter
import com.valbetia.admin.breaks.TableItemContent
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.ledger.PayoutRowItemContent
import com.valbetia.admin.ledger.ProfitEstimatorNavIcon
import com.valbetia.admin.parser.CopyLogic
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TopCloseNumberStore
import com.valbetia.admin.ui.rememberAppState
import java.time.LocalDate

/** Home screen: navigation, the day's settings and the breaks overview. */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * One AppState for the whole process. rememberAppState returns this same object, so the
         * composables and pickDate and editSet here all notify one instance.
         */
        val appState = AppState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation of this activity and replaces whatever list CommissionActivity
        // held in memory.
        CommissionActivity.staticCommissionList = CommissionDataStore.load()

        setContent {
            MaterialTheme {
                Surface {
                    val appState = rememberAppState()
                    // Plain remember, so the choice between estimator and home lasts only as long
                    // as this composition and is not saved across recreation.
                    var showEstimator by remember { mutableStateOf(false) }
                    if (showEstimator) {
                        ProfitEstimator(appState) { showEstimator = false }
                    } else {
                        HomeScreen(appState) { showEstimator = true }
                    }
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun HomeScreen(appState: AppState, onEstimator: () -> Unit) {
        val ctx = LocalContext.current
        val key = appState.refreshKey
        val date = remember(key) { appState.getCurrentDateString() }
        val timeId = remember(key) { appState.getCurrentTime() }
        // Read on every recomposition rather than remembered; the time button below indexes into
        // this list.
        val times = SalesTimeStore.getSalesTimes(ctx)
        val winning = remember(key) { currentResult(appState) }
        val table = remember(key) { CommissionStore.getAllEntriesForDateAndTime(ctx, date, timeId) }
        var compact by remember { mutableStateOf(false) }

        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row {
                Button(onClick = { open(CommissionActivity::class.java) }) { Text("Commissions") }
                Button(onClick = { open(AllVouchersActivity::class.java) }) { Text("All vouchers") }
            }
            Button(onClick = onEstimator) { Text("Profit estimator") }
            Row {
                TextButton(onClick = { pickDate(date) }) { Text(date) }
                // Moves to the sales time after the current one and wraps around. With two times,
                // index 0 goes to 1 and index 1 goes to (1+1)%2 = 0. An unknown timeId gives
                // indexOfFirst -1, so the next time is index 0.
                TextButton(onClick = {
                    val next = times[(times.indexOfFirst { it.id == timeId } + 1) % times.size]
                    SellerPrefs.setCurrentSalesTimeId(ctx, next.id)
                    appState.notifyDataChanged()
                }) { Text(times.firstOrNull { it.id == timeId }?.name ?: timeId) }
            }
            // Input is saved under the current time id as digits only, at most three, so typing
            // "12a34" stores "123". The displayed value comes from appState.winningNumber through
            // the remembered result.
            OutlinedTextField(
                value = winning,
                onValueChange = { v ->
                    SellerPrefs.setResult(ctx, timeId, v.filter { it.isDigit() }.take(3))
                    appState.notifyDataChanged()
                },
                label = { Text("Result") }
            )
            Row {
                // Only runs of exactly three digits are kept: on the text "1234 56", \d{3} finds
                // just "123".
                TextButton(onClick = {
                    editSet("Closed numbers", CloseNumberStore.getClosedNumbers(ctx), Regex("\\d{3}")) {
                        CloseNumberStore.setClosedNumbers(ctx, it)
                    }
                }) { Text("Closed numbers") }
                // \d matches single digits, so typing "135" saves the set {1, 3, 5}.
                TextButton(onClick = {
                    editSet("Closed top digits", TopCloseNumberStore.getClosedDigits(ctx), Regex("\\d")) {
                        TopCloseNumberStore.setClosedDigits(ctx, it)
                    }
                }) { Text("Closed top digits") }
                TextButton(onClick = { compact = !compact }) { Text(if (compact) "n = amount" else "n | amount") }
            }
            val neighbors = neighborsOf(winning)
            LazyColumn(Modifier.weight(1f)) {
                // TableItemContent returns a row-content function, which is called with this item
                // scope and the row index.
                items(table.size) { TableItemContent(table, winning, neighbors, compact)(this, it) }
            }
            Footer(appState, ctx, winning, table, neighbors)
        }
    }

    @Composable
    private fun ProfitEstimator(appState: AppState, onBack: () -> Unit) {
        val ctx = LocalContext.current
        // Recomputed when refreshKey changes. The selection is not keyed, so it survives
        // refreshes; with nothing selected, winning is the empty string.
        val data = remember(appState.refreshKey) { appState.getAggregatedNumbersForToday().toList() }
        val selected = remember { mutableStateOf<String?>(null) }
        val winning = selected.value ?: ""
        val neighbors = neighborsOf(winning)
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row {
                ProfitEstimatorNavIcon(onBack)()
                Text("Profit estimator", Modifier.padding(12.dp))
            }
            LazyColumn(Modifier.weight(1f)) {
                items(data.size) { PayoutRowItemContent(data, winning, neighbors, selected)(this, it) }
            }
            Footer(appState, ctx, winning, data, neighbors)
        }
    }

    @Composable
    private fun Footer(
        appState: AppState,
        ctx: Context,
        winning: String,
        table: List<Pair<String, Int>>,
        neighbors: Set<String>
    ) {
        val total = table.sumOf { it.second }
        // Net is the total less the commission percentage: a total of 1000 at rate 10 gives 1000 -
        // 100 = 900.
        val net = total - total * appState.settings.commissionRate / 100
        OverviewFooter(winning, table, appState, ctx, net, total, neighbors)
    }

    /** The other digit orders of the winning number. */
    private fun neighborsOf(winning: String): Set<String> =
        CopyLogic.generatePermutations3Digits(winning).filter { it != winning }.toSet()

    /**
     * Any time id other than "morning" reads the evening result.
     */
    private fun currentResult(appState: AppState): String =
        if (appState.getCurrentTime() == "morning") appState.winningNumber.morning
        else appState.winningNumber.evening

    private fun open(activity: Class<*>) = startActivity(Intent(this, activity))

    private fun pickDate(current: String) {
        // LocalDate.parse expects ISO yyyy-MM-dd and throws on other text. DatePickerDialog months
        // run from 0, hence monthValue - 1 going in and m + 1 coming out.
        val d = LocalDate.parse(current)
        DatePickerDialog(this, { _, y, m, day ->
            SellerPrefs.setSelectedDate(this, LocalDate.of(y, m + 1, day).toString())
            appState.notifyDataChanged()
        }, d.year, d.monthValue - 1, d.dayOfMonth).show()
    }

    /** A dialog that edits a saved set; the values are the matches of [pattern] in the text. */
    private fun editSet(title: String, current: Set<String>, pattern: Regex, save: (Set<String>) -> Unit) {
        // Shows the current set sorted and separated by spaces. Save keeps only the pattern's
        // matches, so separators and stray characters are dropped and repeated values collapse
        // into the set; Cancel changes nothing.
        val input = EditText(this).apply { setText(current.sorted().joinToString(" ")) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                save(pattern.findAll(input.text).map { it.value }.toSet())
                appState.notifyDataChanged()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
