/*
 * Exercises CommissionStore's edits, deletes, aggregates and reload from SharedPreferences on one
 * c1 submission of two blocks. Block a holds 123:10, 456:20 and 789:30, and block b holds 123:5,
 * so the totals are 60, 5 and 65. Edits address an entry by submission, block and entry index. The
 * tests check that block and submission totals follow each change and that a submission emptied of
 * entries disappears.
 */
package com.valbetia.admin

import android.content.Context
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.CommissionStore.SubmissionEntry
import com.valbetia.admin.store.SellerPrefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommissionStoreTest {

    private lateinit var ctx: Context

    @Before
    fun setUp() {
        ctx = resetApp()
        CommissionStore.addSubmission("c1", listOf(block("a", "123" to 10, "456" to 20, "789" to 30),
            block("b", "123" to 5)), "2026-12-01", "morning")
    }

    /**
     * single() fails the test unless c1 holds exactly one submission.
     */
    private fun sub() = CommissionStore.getSubmissions("c1").single()

    @Test
    fun updatesAndDeletesEntriesWithTheirTotals() {
        // Entry 1 of block a becomes 457:2, so the block drops from 60 to 60 − 20 + 2 = 42 and the
        // submission to 42 + 5 = 47.
        CommissionStore.updateSubmissionItem("c1", 0, 0, 1, "457", 2)
        assertEquals(listOf(SubmissionEntry("123", 10), SubmissionEntry("457", 2), SubmissionEntry("789", 30)),
            sub().blocks[0].entries)
        assertEquals(42, sub().blocks[0].total)
        assertEquals(47, sub().total)
        // Block index 5 does not exist, and the total stays 47.
        CommissionStore.updateSubmissionItem("c1", 0, 5, 0, "000", 1)
        assertEquals(47, sub().total)

        // Removing 123:10 leaves block a at 42 − 10 = 32.
        CommissionStore.deleteSubmissionItem("c1", 0, 0, 0)
        assertEquals(32, sub().blocks[0].total)
        // Deleting b's only entry removes block b itself, leaving the submission at 32.
        CommissionStore.deleteSubmissionItem("c1", 0, 1, 0)
        assertEquals(listOf("a"), sub().blocks.map { it.rawText })
        assertEquals(32, sub().total)
        // Two more deletes at index 0 empty block a, which takes the whole submission with it.
        repeat(2) { CommissionStore.deleteSubmissionItem("c1", 0, 0, 0) }
        assertTrue(CommissionStore.getSubmissions("c1").isEmpty())
    }

    @Test
    fun deletesBlocksByTheirText() {
        CommissionStore.deleteSubmissionBlock("c1", 0, "a")
        assertEquals(listOf("b"), sub().blocks.map { it.rawText })
        assertEquals(5, sub().total)
        CommissionStore.deleteSubmissionBlock("c1", 0, "b")
        assertTrue(CommissionStore.getSubmissions("c1").isEmpty())
    }

    @Test
    fun aggregatesByNumberDateAndSalesTime() {
        CommissionStore.addSubmission("c2", listOf(block("c", "123" to 1)), "2026-12-01", "morning")
        CommissionStore.addSubmission("c2", listOf(block("d", "123" to 100)), "2026-12-02", "evening")
        val morning = setOf("123" to 16, "456" to 20, "789" to 30)
        // 123 sums c1's 10 and 5 with c2's 1 to make 16; c2's evening 123:100 lies on another date
        // and time and is left out.
        assertEquals(morning, CommissionStore.getAllEntriesForDateAndTime(ctx, "2026-12-01", "morning").toSet())
        assertEquals(morning, CommissionStore.getAggregatedAllCommissionsForTime("morning").toSet())
        // The morning total is 16 + 20 + 30 = 66.
        assertEquals(66, CommissionStore.getTotalForTime("morning"))
        assertEquals(100, CommissionStore.getTotalForTime("evening"))
        SellerPrefs.setSelectedDate(ctx, "2026-12-02")
        SellerPrefs.setCurrentSalesTimeId(ctx, "evening")
        // Without a date and time, getAggregatedNumbers uses the ones just set in SellerPrefs.
        assertEquals(listOf("123" to 100), CommissionStore.getAggregatedNumbers("c2"))
        assertEquals(listOf("123" to 1), CommissionStore.getAggregatedNumbers("c2", "2026-12-01", "morning"))
        CommissionStore.clearAll(ctx)
        assertTrue(CommissionStore.getAllSubmissions().isEmpty())
    }

    @Test
    fun reloadsWhatWasSavedAfterARestart() {
        val prefs = ctx.getSharedPreferences("commission_store", Context.MODE_PRIVATE)
        val saved = JSONObject(prefs.getString("submissions", null)!!)
        // The added commission is stored in a flatter form, with items of n and a and no sales
        // time or blocks.
        saved.put("old", JSONArray("""[{"date":"2026-11-30","total":30,"items":[{"n":"123","a":10},{"n":"456","a":20}]}]"""))
        prefs.edit().putString("submissions", saved.toString()).commit()
        // Clearing the private loaded flag makes the next read parse the preferences again, as
        // after a restart.
        CommissionStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(CommissionStore, false)

        assertEquals(listOf("a", "b"), sub().blocks.map { it.rawText })
        assertEquals(65, sub().total)
        val old = CommissionStore.getSubmissions("old").single()
        // The flatter form reads back as morning, with all its items in one block named Imported
        // whose total is the stored 30.
        assertEquals("morning", old.timeOfDay)
        assertEquals(listOf(CommissionStore.SubmissionBlock("Imported", 30,
            listOf(SubmissionEntry("123", 10), SubmissionEntry("456", 20)))), old.blocks)
    }
}
