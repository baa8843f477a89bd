package com.valbetia.admin.ledger

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valbetia.admin.CommissionActivity
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore
import com.valbetia.admin.store.SellerPrefs
import org.json.JSONException

class AppState {

    // --- App-wide context ---
    companion object {
        @JvmStatic
        var appContext: Context? = null
    }

    // Triggers recomposition across tabs/screens when data changes
    var refreshKey by mutableStateOf(0)
        private set

    /**
     * Any change to refreshKey causes readers of it to recompose.
     */
    fun notifyDataChanged() { refreshKey++ }

    // --- Commission Brokers (A/B) ---
    val brokers: List<Broker> = listOf(Broker("A"), Broker("B"))

    fun assignToBroker(broker: Broker, data: List<Pair<String, Int>>) {
        // Not implemented; assignments are ignored
    }

    // --- Settings: read rates from SalesTimeStore based on current time ---
    inner class Settings {
        val commissionRate: Int
            get() {
                val times = SalesTimeStore.getSalesTimes(requireCtx())
                val current = times.firstOrNull { it.id == getCurrentTime() }
                // With no sales time matching the current id, the rate is 10; a fractional
                // commission is truncated by toInt.
                return current?.commission?.toInt() ?: 10
            }

        val compensationRate: Float
            get() {
                val times = SalesTimeStore.getSalesTimes(requireCtx())
                val current = times.firstOrNull { it.id == getCurrentTime() }
                // With no sales time matching the current id, the multiplier is 80.
                return current?.multiplier ?: 80f
            }
    }
    val settings = Settings()

    // --- Storage stub for the break amount ---
    inner class Storage {
        fun loadBreakAmount(): Int = 0
        fun saveBreakAmount(value: Int) { }
    }
    val storage = Storage()

    // --- Winning numbers from SellerPrefs ---
    inner class WinningNumber {
        val morning: String
            // Reading either result can throw JSONException.
            @Throws(JSONException::class)
            get() = SellerPrefs.getMorningResult(requireCtx())
        val evening: String
            @Throws(JSONException::class)
            get() = SellerPrefs.getEveningResult(requireCtx())
    }
    val winningNumber = WinningNumber()

    // --- Repository adapters ---
    /**
     * Returns one entry per submission of every customer, with its numbers flattened.
     */
    fun getAllLists(): List<ListEntry> {
        val rows = mutableListOf<ListEntry>()
        val customers = CommissionActivity.staticCommissionList
        for (c in customers) {
            val submissions = CommissionStore.getSubmissions(c.commissionId)
            for (sub in submissions) {
                // Entries are flattened in block order, and repeated numbers stay as separate
                // pairs.
                val flat = sub.blocks.flatMap { it.entries }.map { it.number to it.amount }
                // One row per submission, so a customer with several submissions appears several
                // times.
                rows += ListEntry(
                    c.commissionId,
                    c.name,
                    sub.date,
                    sub.timeOfDay,
                    sub.total,
                    flat
                )
            }
        }
        return rows
    }

    /**
     * Returns the customer roster backed by CommissionActivity's static list.
     */
    fun getCustomers(): List<Customer> {
        // Every customer is built with 0f as its third value.
        return CommissionActivity.staticCommissionList.map { cc ->
            Customer(cc.commissionId, cc.name, 0f)
        }
    }

    /**
     * Merge of submitted numbers for the current date and sales time.
     */
    fun getAggregatedNumbersForToday(): Map<String, Int> {
        // Sums amounts per number across all customers, so "12"→5 and "12"→3 give "12"→8.
        val merged = mutableMapOf<String, Int>()
        val customers = CommissionActivity.staticCommissionList
        for (c in customers) {
            val list = CommissionStore.getSubmissions(c.commissionId)
            for (s in list) {
                // Only submissions of the current date and sales time id are counted.
                if (s.date != getCurrentDateString() || s.timeOfDay != getCurrentTime()) continue
                for (b in s.blocks) {
                    for (e in b.entries) {
                        merged[e.number] = (merged[e.number] ?: 0) + e.amount
                    }
                }
            }
        }
        return merged
    }

    /**
     * Submitted totals are not tracked; always empty.
     */
    fun getSubmittedTotalsForToday(): Map<String, Int> {
        return emptyMap()
    }

    fun getCurrentDateString(): String = SellerPrefs.getSelectedDate(requireCtx())
    fun getCurrentTime(): String = SellerPrefs.getCurrentSalesTimeId(requireCtx())

    /**
     * Every store-backed getter needs appContext set first, or this throws IllegalStateException.
     */
    private fun requireCtx(): Context =
        appContext ?: throw IllegalStateException("AppState.appContext not set")
}
