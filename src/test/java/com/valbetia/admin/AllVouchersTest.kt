/*
 * Robolectric tests of AllVouchersActivity covering ordering, name and date filtering, opening a
 * voucher's detail, and deletion with logging. start() resets the app, adds two commissions and
 * three submissions on different days, then builds the activity, so every test begins from the
 * same data. rows() lays out the list and reads each row's date label up to the first " (", giving
 * dates in dd.MM.yyyy form.
 */
package com.valbetia.admin

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.store.CommissionStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AllVouchersTest {

    private fun start(): AllVouchersActivity {
        resetApp()
        addCommission("c1", "Aung", "10")
        addCommission("c2", "Ko Ko", "10")
        // The submissions are added out of date order (the 1st, the 3rd, then the 2nd of
        // December), so the list order tests sorting rather than insertion; c1 gets two of them.
        CommissionStore.addSubmission("c1", listOf(block("123=100", "123" to 100)), "2026-12-01", "morning")
        CommissionStore.addSubmission("c2", listOf(block("456=50", "456" to 50)), "2026-12-03", "evening")
        CommissionStore.addSubmission("c1", listOf(block("789=20", "789" to 20)), "2026-12-02", "morning")
        return Robolectric.buildActivity(AllVouchersActivity::class.java).setup().get()
    }

    private fun rows(a: AllVouchersActivity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.rvAllVouchers).laidOut()
        return (0 until rv.adapter!!.itemCount).map { i ->
            rv.row(i).findViewById<TextView>(R.id.tvDate).text.toString().substringBefore(" (")
        }
    }

    @Test
    fun listsNewestFirstAndFiltersByNameAndDate() {
        val a = start()
        // Newest first: the 3rd (c2), then the 2nd and the 1st (both c1).
        assertEquals(listOf("03.12.2026", "02.12.2026", "01.12.2026"), rows(a))
        val name = a.findViewById<RecyclerView>(R.id.rvAllVouchers).row(0).findViewById<TextView>(R.id.tvName)
        // Row 0 is c2's voucher, so its name label carries that commission's name.
        assertEquals("အမည် : Ko Ko", name.text.toString().substringBefore("   "))

        // The filter is lowercase while the stored name starts with a capital, so the match
        // ignores case; it keeps c1's two vouchers.
        a.findViewById<EditText>(R.id.etNameFilter).setText("aung")
        assertEquals(listOf("02.12.2026", "01.12.2026"), rows(a))
        a.findViewById<EditText>(R.id.etNameFilter).setText("")

        fun pickDate(button: Int, day: Int = 1) {
            a.findViewById<Button>(R.id.btnDateFilter).performClick()
            val dlg = ShadowDialog.getLatestDialog() as DatePickerDialog
            // DatePickerDialog months run from 0, so 11 is December.
            dlg.updateDate(2026, 11, day)
            dlg.getButton(button).performClick()
            idle()
        }
        pickDate(DialogInterface.BUTTON_POSITIVE, 2)
        assertEquals(listOf("02.12.2026"), rows(a))
        assertEquals("02.12.2026", a.findViewById<Button>(R.id.btnDateFilter).text.toString())
        // The neutral button clears the date filter, and all three rows come back.
        pickDate(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(3, rows(a).size)
    }

    @Test
    fun tapOpensTheDetailOfThatVoucher() {
        val a = start()
        // Row 1 is c1's voucher of the 2nd. Its expected submissionIndex is 1 because it was the
        // second submission added for c1.
        a.findViewById<RecyclerView>(R.id.rvAllVouchers).row(1).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(VoucherDetailActivity::class.java.name, intent.component!!.className)
        assertEquals("c1", intent.getStringExtra("commissionId"))
        assertEquals(1, intent.getIntExtra("submissionIndex", -1))
        assertEquals("2026-12-02", intent.getStringExtra("submissionDate"))
        assertEquals("morning", intent.getStringExtra("submissionTimeOfDay"))
    }

    @Test
    fun longPressDeletesAfterLoggingTheVoucher() {
        val a = start()
        // Row 0 is c2's only voucher. After confirming, c2 has no submissions left and the log
        // holds one record with its name, total 50 and raw block text.
        a.findViewById<RecyclerView>(R.id.rvAllVouchers).row(0).performLongClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("02.12.2026", "01.12.2026"), rows(a))
        assertEquals(0, CommissionStore.getSubmissions("c2").size)
        val log = JSONArray(a.getSharedPreferences("deleted_vouchers", Context.MODE_PRIVATE).getString("records", null))
        val record = log.getJSONObject(0)
        assertEquals(1, log.length())
        assertEquals("Ko Ko", record.getString("commissionName"))
        assertEquals(50, record.getInt("total"))
        assertEquals("456=50", record.getJSONArray("blocksRaw").getString(0))
    }
}
