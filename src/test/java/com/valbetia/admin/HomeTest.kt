/*
 * Drives the Compose home screen of MainActivity over a fixture in which c1 and c2 have morning
 * bets on the selected date. c2 also bets in the evening and on another date. The tests read and
 * tap the screen through its semantics tree and compare the footer figures with the stored bets.
 */
package com.valbetia.admin

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HomeTest {

    private fun start(): MainActivity {
        val ctx = resetApp()
        addCommission("c1", "Aung", "10")
        addCommission("c2", "Ko", "10")
        val today = SellerPrefs.getSelectedDate(ctx)
        CommissionStore.addSubmission("c1", listOf(block("a", "123" to 100, "132" to 50)), today, "morning")
        CommissionStore.addSubmission("c2", listOf(block("b", "123" to 200, "456" to 300)), today, "morning")
        CommissionStore.addSubmission("c2", listOf(block("c", "789" to 1000)), today, "evening")
        CommissionStore.addSubmission("c2", listOf(block("d", "555" to 1000)), "2026-01-01", "morning")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The figure shown after a footer label. */
    private fun footer(a: MainActivity, label: String): String =
        composeTexts(a).let { it[it.lastIndexOf(label) + 1] }

    @Test
    fun breaksOverviewShowsTheTakenNumbersPayoutsAndLoss() {
        val a = start()
        setComposeText(a, "123")
        val texts = composeTexts(a)
        // 123 shows 100 + 200 = 300 taken across both commissions; the evening 789 and the other
        // date's 555 are absent.
        assertTrue(texts.containsAll(listOf("123", "300", "132", "50", "456")))
        assertFalse(texts.contains("789") || texts.contains("555"))
        // 650 = 100 + 50 + 200 + 300, and 585 takes off the 10% commission of both sellers.
        assertEquals("650", footer(a, "စုစုပေါင်း"))
        assertEquals("585", footer(a, "ကော်နုတ်ပီး"))
        // The payouts fit 300 × 80 = 24000 on the exact number and 50 × 10 = 500 on its reordering
        // 132, and the loss is 24000 + 500 − 585 = 23915.
        assertEquals("24000", footer(a, "ဒဲ့"))
        assertEquals("500", footer(a, "တွတ်"))
        assertEquals("23915", footer(a, "အရှုံး"))
        assertEquals("123", SellerPrefs.getMorningResult(a))

        // Switches the list to its text form, where each number reads as number = amount.
        clickText(a, "n | amount")
        assertTrue(composeTexts(a).containsAll(listOf("123 = 300", "456 = 300")))
    }

    @Test
    fun salesTimeAndClosedNumbersAreSetFromHome() {
        val a = start()
        // Tapping the time label moves the sales time from morning to evening, and the list
        // switches to the evening bets.
        clickText(a, "မနက်")
        assertEquals("evening", SellerPrefs.getCurrentSalesTimeId(a))
        val texts = composeTexts(a)
        assertTrue(texts.contains("789"))
        assertFalse(texts.contains("456"))

        clickText(a, SellerPrefs.getSelectedDate(a))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 0, 1) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The label has changed after the first tap; tapping it again, on the picked date, shows
        // 555 and not 456.
        clickText(a, "ညနေ")
        assertEquals("2026-01-01", SellerPrefs.getSelectedDate(a))
        assertTrue(composeTexts(a).contains("555"))
        assertFalse(composeTexts(a).contains("456"))

        clickText(a, "Closed numbers")
        val dialog = latestDialog()
        // The lone 7 is not stored; only the three-digit 123 and 456 are.
        dialog.window!!.decorView.descendant(EditText::class.java)!!.setText("123, 456 7")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf("123", "456"), CloseNumberStore.getClosedNumbers(a))
    }

    @Test
    fun estimatorTakesATappedNumberAsTheWinner() {
        val a = start()
        clickText(a, "Profit estimator")
        clickText(a, "132")
        assertEquals("650", footer(a, "စုစုပေါင်း"))
        // With 132 as winner, 4000 = 50 × 80 on 132 itself and 3000 = 300 × 10 on the 123 bet, so
        // the loss is 4000 + 3000 − 585 = 6415.
        assertEquals("4000", footer(a, "ဒဲ့"))
        assertEquals("3000", footer(a, "တွတ်"))
        assertEquals("6415", footer(a, "အရှုံး"))
        // Invoking the first clickable node leads back to a screen that shows Commissions.
        composeNodes(a).first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(composeTexts(a).contains("Commissions"))
    }
}
