/*
 * Opens VoucherDetailActivity on c1's first submission, whose blocks 123=100 and 456 789=50 total
 * 200, while a second submission on another date stays untouched. The tests check the header, the
 * block rows and their entry dialog, and long-press block deletion, which saves to CommissionStore
 * and closes the screen once the submission is gone. They also check copying the voucher as text
 * and saving it as a JPEG.
 */
package com.valbetia.admin

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.store.CommissionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoucherDetailTest {

    private fun start(): VoucherDetailActivity {
        val ctx = resetApp()
        addCommission("c1", "Aung", "10")
        CommissionStore.addSubmission("c1", listOf(block("123=100", "123" to 100),
            block("456 789=50", "456" to 50, "789" to 50)), "2026-12-01", "morning")
        CommissionStore.addSubmission("c1", listOf(block("111=5", "111" to 5)), "2026-12-02", "evening")
        val intent = Intent(ctx, VoucherDetailActivity::class.java)
            .putExtra("commissionId", "c1").putExtra("submissionIndex", 0)
        return Robolectric.buildActivity(VoucherDetailActivity::class.java, intent).setup().get()
    }

    private fun VoucherDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsHeaderBlocksAndTheEntriesOfATappedBlock() {
        val a = start()
        assertTrue(a.text(R.id.tvHeaderName).startsWith("အမည် : Aung"))
        // The stored date is shown as day.month.year, followed by the sales time's label in
        // brackets.
        assertEquals("01.12.2026 ( မနက် )", a.text(R.id.tvHeaderDate))
        assertEquals("200", a.text(R.id.tvTotal))
        val rv = a.findViewById<RecyclerView>(R.id.rvDetail)
        assertEquals("456 789=50", rv.row(1).findViewById<TextView>(R.id.tvNum).text.toString())
        // The row shows the block's raw text and its total, 50 + 50 = 100.
        assertEquals("100", rv.row(1).findViewById<TextView>(R.id.tvAmount).text.toString())

        rv.row(1).performClick()
        val list = latestDialog().window!!.decorView.descendant(RecyclerView::class.java)!!
        // Tapping a block lists its two entries, 456 then 789, in a dialog.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("789", list.row(1).findViewById<TextView>(R.id.tvNum).text.toString())
    }

    @Test
    fun longPressDeletesBlocksAndTheLastOneClosesTheScreen() {
        val a = start()
        val rv = a.findViewById<RecyclerView>(R.id.rvDetail)
        rv.row(0).performLongClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After block 0 is deleted, one row and a total of 100 remain, and the store holds only
        // the second block.
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("100", a.text(R.id.tvTotal))
        assertEquals(listOf("456 789=50"), CommissionStore.getSubmissions("c1").first().blocks.map { it.rawText })
        a.findViewById<ImageView>(R.id.ivCopyVoucher).performClick()
        val copied = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied text lists the remaining entries and closes with total 100, commission 10 at
        // c1's rate of 10, and 100 − 10 = 90 left.
        assertTrue(copied.endsWith("\n\n456 = 50\n789 = 50\n-----------------------\nစုစုပေါင်း: 100\nကော်မရှင်ခ: 10\nကျန်ငွေ: 90"))
        rv.row(0).performLongClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Deleting the last block removes the submission and finishes the screen, while the other
        // date's submission survives.
        assertTrue(a.isFinishing)
        assertEquals("ဤဘောင်ချာကို ဖျက်ပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2026-12-02" to listOf("111=5")),
            CommissionStore.getSubmissions("c1").map { it.date to it.blocks.map { b -> b.rawText } })
    }

    @Test
    fun copiesTheVoucherAndSavesItAsAJpeg() {
        val a = start()
        val copy = a.findViewById<ImageView>(R.id.ivCopyVoucher)
        copy.performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val text = clip.getItemAt(0).text.toString()
        assertTrue(text.contains("123 = 100\n456 = 50\n789 = 50\n"))
        // On the full voucher, 10 of 200 is a commission of 20, and 180 remains.
        assertTrue(text.endsWith("စုစုပေါင်း: 200\nကော်မရှင်ခ: 20\nကျန်ငွေ: 180"))

        copy.performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val save = (0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == "Save Photo" }
        // Long-pressing the copy icon opens a popup, and its Save Photo item is fired through the
        // shadow's listener.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(save)
        assertEquals("ရုပ်ပုံသိမ်းပြီးပါပြီ", ShadowToast.getTextOfLatestToast())
        // Saving makes exactly one insert, into the external images collection, typed as JPEG.
        val insert = shadowOf(a.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }
}
