/*
 * Checks that the launcher intent opens MainActivity and that its Commissions entry starts
 * CommissionActivity. It then adds commissions there and opens each one's entry screen. A row tap
 * shows a list dialog whose first choice starts KeypadActivity and whose second starts
 * PasteActivity, each handed the commission's id under its own extra key.
 */
package com.valbetia.admin

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.store.CommissionDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartAndCommissionsTest {

    @Test
    fun launcherOpensTheHomeScreen() {
        val ctx = resetApp()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(composeTexts(home).containsAll(listOf("Commissions", "All vouchers", "Profit estimator")))
        clickText(home, "Commissions")
        assertEquals(CommissionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun addsCommissionsAndOpensTheirEntryScreens() {
        resetApp()
        val a = Robolectric.buildActivity(CommissionActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvCommissions)
        fun add(name: String, rate: String) {
            a.findViewById<EditText>(R.id.etCommissionName).setText(name)
            a.findViewById<EditText>(R.id.etCommissionRate).setText(rate)
            a.findViewById<Button>(R.id.btnAddCommission).performClick()
        }
        add("Aung", "10")
        add("Ko", "15")
        // A blank name is refused with a toast and adds neither a row nor a saved commission.
        add("  ", "5")
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast())
        assertEquals(2, rv.adapter!!.itemCount)
        val saved = CommissionDataStore.load()
        assertEquals(listOf("Aung" to "10", "Ko" to "15"), saved.map { it.name to it.commissionRate })

        // Taps the row, picks the dialog item at choice by its position, and returns the activity
        // that the pick started.
        fun open(row: Int, choice: Int): Intent {
            rv.row(row).performClick()
            val list = latestDialog().listView
            list.performItemClick(list.adapter.getView(choice, null, list), choice, choice.toLong())
            idle()
            return shadowOf(a).nextStartedActivity
        }
        // Row 1 is Ko, saved second, so the paste screen gets Ko's id under commissionId.
        val paste = open(1, 1)
        assertEquals(PasteActivity::class.java.name, paste.component!!.className)
        assertEquals(saved[1].commissionId, paste.getStringExtra("commissionId"))
        val keypad = open(0, 0)
        assertEquals(KeypadActivity::class.java.name, keypad.component!!.className)
        // The keypad screen gets its id under EXTRA_COMMISSION_ID, not commissionId.
        assertEquals(saved[0].commissionId, keypad.getStringExtra("EXTRA_COMMISSION_ID"))
    }
}
