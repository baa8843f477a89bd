/*
 * Checks what AppState reports from the selected date and sales time in SellerPrefs and from the
 * submissions that setUp writes into CommissionStore for two commissions. Each test starts from
 * resetApp, so the shared stores hold only what setUp adds. AppState then reports rates, list
 * entries, per-time aggregates and customer names.
 */
package com.valbetia.admin

import android.content.Context
import com.valbetia.admin.ledger.AppState
import com.valbetia.admin.ledger.ListEntry
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {

    private lateinit var ctx: Context
    private val state = AppState()

    @Before
    fun setUp() {
        ctx = resetApp()
        addCommission("c1", "Aung", "10")
        addCommission("c2", "Ko", "5")
        // Both of c1's blocks carry 123, so its list entry totals 10 + 5 = 15 and keeps the two
        // pairs apart instead of merging them.
        CommissionStore.addSubmission("c1", listOf(block("a", "123" to 10), block("b", "123" to 5)), "2026-12-01", "morning")
        CommissionStore.addSubmission("c2", listOf(block("c", "123" to 1, "456" to 2)), "2026-12-02", "morning")
        // This evening submission shares the date of c2's morning one, so only the sales time
        // separates them in the aggregates below.
        CommissionStore.addSubmission("c2", listOf(block("d", "789" to 100)), "2026-12-02", "evening")
    }

    @Test
    fun ratesComeFromTheCurrentSalesTime() {
        assertEquals("morning", state.getCurrentTime())
        assertEquals(10, state.settings.commissionRate)
        assertEquals(80f, state.settings.compensationRate)
        // A sales time that no submission uses leaves both rates unchanged.
        SellerPrefs.setCurrentSalesTimeId(ctx, "night")
        assertEquals(10, state.settings.commissionRate)
        assertEquals(80f, state.settings.compensationRate)
    }

    @Test
    fun listsSubmissionsAndAggregatesTheCurrentSalesTime() {
        assertEquals(listOf(
            ListEntry("c1", "Aung", "2026-12-01", "morning", 15, listOf("123" to 10, "123" to 5)),
            ListEntry("c2", "Ko", "2026-12-02", "morning", 3, listOf("123" to 1, "456" to 2)),
            ListEntry("c2", "Ko", "2026-12-02", "evening", 100, listOf("789" to 100))
        ), state.getAllLists())
        SellerPrefs.setSelectedDate(ctx, "2026-12-02")
        // With c2's date selected and the sales time still at its default of morning, only c2's
        // morning block is counted.
        assertEquals(mapOf("123" to 1, "456" to 2), state.getAggregatedNumbersForToday())
        SellerPrefs.setCurrentSalesTimeId(ctx, "evening")
        assertEquals(mapOf("789" to 100), state.getAggregatedNumbersForToday())
        assertEquals(listOf("Aung", "Ko"), state.getCustomers().map { it.name })
    }

    @Test
    fun needsTheAppContext() {
        AppState.appContext = null
        try {
            assertThrows(IllegalStateException::class.java) { state.getCurrentDateString() }
        } finally {
            // AppState.appContext is static, so it is restored in finally for the tests that run
            // after this one.
            AppState.appContext = ctx
        }
    }
}
