/*
 * Drives PasteActivity for c1: Paste puts clipboard text into the area, where lines are colored
 * and totaled. Submit either stores the parsed entries at once or first shows a review dialog.
 * Closed numbers from CloseNumberStore and closed leading digits from TopCloseNumberStore are
 * dropped, and the submission takes its date and sales time from SellerPrefs.
 */
package com.valbetia.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TopCloseNumberStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasteTest {

    private fun start(): PasteActivity {
        val intent = Intent(resetApp(), PasteActivity::class.java).putExtra("commissionId", "c1")
        addCommission("c1", "Aung", "10")
        return Robolectric.buildActivity(PasteActivity::class.java, intent).setup().get()
    }

    private fun entries() = CommissionStore.getSubmissions("c1").single().blocks.flatMap { b ->
        b.entries.map { it.number to it.amount }
    }

    @Test
    fun pastesNewestClipOnTopAndHighlightsLines() {
        val a = start()
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        for (clip in listOf("123=100", "456=50\nhello")) {
            clipboard.setPrimaryClip(ClipData.newPlainText("v", clip))
            a.findViewById<Button>(R.id.btnPaste).performClick()
        }
        val area = a.findViewById<EditText>(R.id.etPasteArea)
        // The newer clip goes above the older one, with a --- line between them.
        assertEquals("456=50\nhello\n---\n123=100", area.text.toString())
        // The totals are read only after the main looper's clock moves 400 ms on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Last is the newest paste's 50; the grand total adds the older 100.
        assertEquals("Last: 50", a.findViewById<TextView>(R.id.tvLastTotal).text.toString())
        assertEquals("Total: 150", a.findViewById<TextView>(R.id.tvGrandTotal).text.toString())
        val spans = (area.text as Spanned).let { t ->
            t.getSpans(0, t.length, ForegroundColorSpan::class.java).map { t.getSpanStart(it) to it.foregroundColor }
        }
        val green = a.getColor(R.color.primary_green)
        val red = a.getColor(R.color.text_red)
        // 456=50 starts at 0; hello, unparsed and red, starts at 7; 123=100 starts at 7 + 6 + 4 =
        // 17; the --- line gets no span.
        assertEquals(listOf(0 to green, 7 to red, 17 to green), spans.sortedBy { it.first })
    }

    @Test
    fun submitsAtOnceWithoutClosedNumbers() {
        val a = start()
        CloseNumberStore.setClosedNumbers(a, setOf("456"))
        TopCloseNumberStore.setClosedDigits(a, setOf("7"))
        SellerPrefs.setCurrentSalesTimeId(a, "evening")
        a.findViewById<EditText>(R.id.etPasteArea).setText("123=100\n456=200\n789 124=300")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        assertTrue(a.isFinishing)
        // 456 is closed and 789 begins with the closed digit 7, leaving 123 and 124.
        assertEquals(listOf("123" to 100, "124" to 300), entries())
        val sub = CommissionStore.getSubmissions("c1").single()
        // The third line keeps its raw text though 789 was dropped; the 456 line leaves no block
        // since its only entry was closed.
        assertEquals(listOf("123=100", "789 124=300"), sub.blocks.map { it.rawText })
        assertEquals("evening", sub.timeOfDay)
        assertEquals(SellerPrefs.getSelectedDate(a), sub.date)
    }

    @Test
    fun reviewsLinesThatParseOnlyAfterNormalizing() {
        val a = start()
        a.findViewById<EditText>(R.id.etPasteArea).setText("123=100\n1234-500")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        val review = latestDialog()
        // 1234-500 parses only once normalized, so Submit stores nothing until the review is
        // accepted.
        assertTrue(review.isShowing)
        assertTrue(CommissionStore.getSubmissions("c1").isEmpty())
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The four digits become two numbers, 12 and 34, each at 500.
        assertEquals(listOf("123" to 100, "12" to 500, "34" to 500), entries())
    }
}
