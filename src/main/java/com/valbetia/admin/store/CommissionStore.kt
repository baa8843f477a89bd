/*
 * Keeps commission submissions in memory, grouped by commission id, and mirrors them as one JSON
 * string in the "commission_store" SharedPreferences. Every public reader or editor except
 * clearAll first calls ensureLoaded, which reads the stored JSON once into the map. The editing
 * methods replace the immutable data class instances with recalculated copies and then call save,
 * which rewrites the whole map and notifies the app state. The query methods flatten the blocks
 * into number-to-amount pairs and sum the amounts per number, filtered by time-of-day label and,
 * in some cases, by date.
 */
package com.valbetia.admin.store

import android.content.Context
import android.content.SharedPreferences
import com.valbetia.admin.MainActivity
import com.valbetia.admin.ledger.AppState
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton store for commission submissions, persisted as JSON in SharedPreferences.
 *
 * Each submission holds one or more blocks; a block keeps the raw text it was
 * parsed from, its total and its parsed "number=amount" entries.
 */
object CommissionStore {

    /**
     * The total is stored, not derived; the edit methods recompute it from the block totals. The
     * timestamp is "" when the time could not be formatted.
     */
    data class Submission(
        val date: String,
        val timeOfDay: String,
        val blocks: List<SubmissionBlock>,
        val total: Int,
        val timestamp: String = ""
    )

    /**
     * The total is recomputed from the entry amounts whenever an entry is edited or removed.
     */
    data class SubmissionBlock(
        val rawText: String,
        val total: Int,
        val entries: List<SubmissionEntry>
    )

    data class SubmissionEntry(
        val number: String,
        val amount: Int
    )

    /**
     * Maps a commission id to its submissions in insertion order; the submissionIndex arguments of
     * the edit methods are positions in these lists.
     */
    private val submissions = ConcurrentHashMap<String, MutableList<Submission>>()

    /** Add a submission; its total is the sum of the block totals. */
    fun addSubmission(
        commissionId: String,
        blocks: List<SubmissionBlock>,
        date: String,
        timeOfDay: String
    ) {
        ensureLoaded()
        /**
         * Block totals of 30 and 20 give a submission total of 50; the entries themselves are not
         * summed here.
         */
        val total = blocks.sumOf { it.total }
        val timestamp = try {
            // The time is formatted as HH:mm:ss; on failure it stays "", and save then leaves the
            // timestamp key out.
            LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        } catch (e: Throwable) { "" }

        submissions.getOrPut(commissionId) { mutableListOf() }
            .add(Submission(date, timeOfDay, blocks, total, timestamp))
        save()
    }

    fun getSubmissions(commissionId: String): List<Submission> {
        ensureLoaded()
        // toList returns a snapshot, so later edits to the stored list do not show up in the
        // caller's copy.
        return submissions[commissionId]?.toList() ?: emptyList()
    }

    fun getAllSubmissions(): List<Submission> {
        ensureLoaded()
        // The result follows the map's iteration order over commissions, not submission time.
        return submissions.values.flatten()
    }

    fun getTotalForTime(label: String): Int {
        ensureLoaded()
        // This sums the stored submission totals, not the entries, and matches the label exactly
        // across every commission and date.
        return submissions.values.flatten().filter { it.timeOfDay == label }.sumOf { it.total }
    }

    fun getAggregatedAllCommissionsForTime(label: String): List<Pair<String, Int>> {
        ensureLoaded()
        val merged = mutableMapOf<String, Int>()
        // Amounts for the same number merge across commissions: "12"=5 in one commission and
        // "12"=3 in another give ("12", 8), in the order each number was first seen.
        submissions.values.forEach { subs ->
            subs.filter { it.timeOfDay == label }
                .flatMap { sub ->
                    sub.blocks.flatMap { block -> block.entries.map { it.number to it.amount } }
                }
                .forEach { (number, amount) ->
                    merged[number] = (merged[number] ?: 0) + amount
                }
        }
        return merged.toList()
    }

    fun deleteAllForCommission(commissionId: String) {
        ensureLoaded()
        submissions.remove(commissionId)
        save()
    }

    /**
     * This empties both memory and preferences directly, without save, so notifyDataChanged is not
     * called.
     */
    fun clearAll(context: Context) {
        submissions.clear()
        val p = context.getSharedPreferences("commission_store", Context.MODE_PRIVATE)
        p.edit().clear().apply()
        // Marking the store as loaded keeps a later ensureLoaded from reading the preferences
        // again.
        loaded = true
    }

    /**
     * An unknown id or an out-of-range index does nothing; a removal shifts every later index down
     * by one.
     */
    fun deleteSubmission(commissionId: String, index: Int) {
        ensureLoaded()
        val subs = submissions[commissionId] ?: return
        if (index !in subs.indices) return
        subs.removeAt(index)
        save()
    }

    /**
     * Update a single entry's value within a submission.
     * Works for both block format (blocks[blockIndex].entries) and
     * legacy flat format (all items as a single block).
     * Recalculates totals after update.
     */
    fun updateSubmissionItem(
        commissionId: String,
        submissionIndex: Int,
        blockIndex: Int,
        entryIndex: Int,
        newNumber: String,
        newAmount: Int
    ) {
        ensureLoaded()
        val subs = submissions[commissionId] ?: return
        if (submissionIndex !in subs.indices) return

        val sub = subs[submissionIndex]
        if (blockIndex !in sub.blocks.indices) return
        val block = sub.blocks[blockIndex]
        if (entryIndex !in block.entries.indices) return

        // For a block with 12=5 and 34=10 (total 15), replacing index 1 with 34=7 gives a block
        // total of 12.
        val newEntries = block.entries.toMutableList()
        newEntries[entryIndex] = SubmissionEntry(newNumber, newAmount)

        val newBlock = block.copy(total = newEntries.sumOf { it.amount }, entries = newEntries)
        val newBlocks = sub.blocks.toMutableList()
        newBlocks[blockIndex] = newBlock
        // The submission total is rebuilt from all block totals, so a stored total that disagreed
        // with its blocks is overwritten here.
        val newSub = sub.copy(blocks = newBlocks, total = newBlocks.sumOf { it.total })
        subs[submissionIndex] = newSub
        save()
    }

    /**
     * Delete a single entry from a submission.
     * If a block becomes empty, removes the block.
     * If all blocks become empty, removes the whole submission.
     */
    fun deleteSubmissionItem(
        commissionId: String,
        submissionIndex: Int,
        blockIndex: Int,
        entryIndex: Int
    ) {
        ensureLoaded()
        val subs = submissions[commissionId] ?: return
        if (submissionIndex !in subs.indices) return

        val sub = subs[submissionIndex]
        if (blockIndex !in sub.blocks.indices) return
        val block = sub.blocks[blockIndex]
        if (entryIndex !in block.entries.indices) return

        val newEntries = block.entries.toMutableList()
        newEntries.removeAt(entryIndex)

        // Removing the last entry cascades: the block goes, and if it was the only block, the
        // whole submission goes through deleteSubmission, which does its own save.
        if (newEntries.isEmpty()) {
            // Remove empty block
            val newBlocks = sub.blocks.toMutableList()
            newBlocks.removeAt(blockIndex)
            if (newBlocks.isEmpty()) {
                // Remove whole submission
                deleteSubmission(commissionId, submissionIndex)
            } else {
                val newSub = sub.copy(
                    blocks = newBlocks,
                    total = newBlocks.sumOf { it.total }
                )
                subs[submissionIndex] = newSub
                save()
            }
        } else {
            val newBlock = block.copy(total = newEntries.sumOf { it.amount }, entries = newEntries)
            val newBlocks = sub.blocks.toMutableList()
            newBlocks[blockIndex] = newBlock
            val newSub = sub.copy(blocks = newBlocks, total = newBlocks.sumOf { it.total })
            subs[submissionIndex] = newSub
            save()
        }
    }

    /** Removes the blocks whose rawText matches; drops the submission if none remain. */
    fun deleteSubmissionBlock(commissionId: String, submissionIndex: Int, blockRawText: String) {
        // This works on a snapshot copy and puts a new list into the map, so every block whose raw
        // text equals blockRawText is removed, not just one.
        val subs = getSubmissions(commissionId).toMutableList()
        if (submissionIndex >= subs.size) return
        val sub = subs[submissionIndex]
        val newBlocks = sub.blocks.filterNot { it.rawText == blockRawText }
        if (newBlocks.isEmpty()) {
            subs.removeAt(submissionIndex)
        } else {
            subs[submissionIndex] = sub.copy(blocks = newBlocks, total = newBlocks.sumOf { it.total })
        }
        // Replacing the list means references obtained earlier from the map's old list no longer
        // match the stored data.
        submissions[commissionId] = subs
        save()
    }

    /** Get all entries across all commissions for a specific date + timeOfDay. */
    fun getAllEntriesForDateAndTime(
        context: Context,
        date: String,
        timeId: String
    ): List<Pair<String, Int>> {
        // Only submissions matching both the date and the time id count; numbers are summed across
        // all commissions, as in getAggregatedAllCommissionsForTime.
        ensureLoaded()
        val merged = mutableMapOf<String, Int>()
        submissions.values.forEach { subs ->
            subs.filter { it.date == date && it.timeOfDay == timeId }
                .forEach { sub ->
                    sub.blocks.forEach { block ->
                        block.entries.forEach { entry ->
                            merged[entry.number] = (merged[entry.number] ?: 0) + entry.amount
                        }
                    }
                }
        }
        return merged.toList()
    }

    private fun recalcCommissionAggregates(commissionId: String) {
        // No-op — all data flows through submissions list.
    }

    fun getAggregatedNumbers(commissionId: String): List<Pair<String, Int>> {
        ensureLoaded()
        // Without an application context, the result is empty; otherwise the selected date and
        // current sales time come from SellerPrefs.
        val ctx = AppState.appContext ?: return emptyList()
        val date = SellerPrefs.getSelectedDate(ctx)
        val time = SellerPrefs.getCurrentSalesTimeId(ctx)
        return getAggregatedNumbers(commissionId, date, time)
    }

    fun getAggregatedNumbers(commissionId: String, date: String, timeOfDay: String): List<Pair<String, Int>> {
        ensureLoaded()
        // Entries 12=5 and 12=4 in two matching submissions become ("12", 9); an unknown
        // commission gives an empty list.
        return submissions[commissionId]
            ?.filter { it.date == date && it.timeOfDay == timeOfDay }
            ?.flatMap { sub ->
                sub.blocks.flatMap { block -> block.entries.map { it.number to it.amount } }
            }
            ?.groupBy { it.first }
            ?.mapValues { (_, pairs) -> pairs.sumOf { it.second } }
            ?.toList() ?: emptyList()
    }

    private fun mergeByNumber(items: List<Pair<String, Int>>): List<Pair<String, Int>> {
        val merged = mutableMapOf<String, Int>()
        items.forEach { (number, amount) -> merged[number] = (merged[number] ?: 0) + amount }
        return merged.toList()
    }

    // ── Persistence ──────────────────────────────────────────────────────

    private fun prefs(): SharedPreferences? =
        AppState.appContext
            ?.getSharedPreferences("commission_store", Context.MODE_PRIVATE)

    private var loaded = false

    /**
     * The stored shape is {commissionId: [{date, timeOfDay, total, timestamp?, blocks: [{raw,
     * total, entries: [{n, a}]}]}]}, or items in place of blocks. The flag is set before reading,
     * so a load is attempted at most once, even when there is no context yet.
     */
    private fun ensureLoaded() {
        if (loaded) return
        loaded = true
        val p = prefs() ?: return
        try {
            val jsonStr = p.getString("submissions", "{}") ?: "{}"
            val obj = JSONObject(jsonStr)
            // If parsing throws partway through, the map keeps only the commissions read before
            // the error.
            submissions.clear()
            for (key in obj.keys()) {
                val arr = obj.getJSONArray(key)
                val subs = mutableListOf<Submission>()
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    val date = e.getString("date")
                    // A submission stored without a timeOfDay is treated as "morning".
                    val tod = if (e.has("timeOfDay")) e.getString("timeOfDay") else "morning"
                    // The stored total is taken as-is, not recomputed from its blocks.
                    val total = e.getInt("total")
                    val timestamp = if (e.has("timestamp")) e.getString("timestamp") else ""

                    val blocks = mutableListOf<SubmissionBlock>()
                    if (e.has("blocks")) {
                        // Block format: blocks array
                        val blocksArr = e.getJSONArray("blocks")
                        for (bi in 0 until blocksArr.length()) {
                            val b = blocksArr.getJSONObject(bi)
                            val rawText = b.getString("raw")
                            val bTotal = b.getInt("total")
                            val entriesArr = b.getJSONArray("entries")
                            val entries = mutableListOf<SubmissionEntry>()
                            for (ei in 0 until entriesArr.length()) {
                                val ent = entriesArr.getJSONObject(ei)
                                entries.add(SubmissionEntry(ent.getString("n"), ent.getInt("a")))
                            }
                            blocks.add(SubmissionBlock(rawText, bTotal, entries))
                        }
                    } else {
                        // Flat items array → wrap as single block
                        val itemsArr = e.getJSONArray("items")
                        val entries = mutableListOf<SubmissionEntry>()
                        for (ii in 0 until itemsArr.length()) {
                            val item = itemsArr.getJSONObject(ii)
                            entries.add(SubmissionEntry(item.getString("n"), item.getInt("a")))
                        }
                        if (entries.isNotEmpty()) {
                            blocks.add(SubmissionBlock("Imported", entries.sumOf { it.amount }, entries))
                        }
                    }
                    // A submission with no blocks, such as one with an empty items list, is
                    // dropped, so stored and in-memory indices can differ.
                    if (blocks.isNotEmpty()) {
                        subs.add(Submission(date, tod, blocks, total, timestamp))
                    }
                }
                submissions[key] = subs
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Each call serializes the entire map under the single key "submissions"; apply writes
     * asynchronously.
     */
    private fun save() {
        val p = prefs() ?: return
        try {
            val root = JSONObject()
            submissions.forEach { (cid, subs) ->
                val arr = JSONArray()
                subs.forEach { s ->
                    arr.put(JSONObject().apply {
                        put("date", s.date)
                        put("timeOfDay", s.timeOfDay)
                        put("total", s.total)
                        // Leaving out an empty timestamp means ensureLoaded reads it back as "".
                        if (s.timestamp.isNotEmpty()) put("timestamp", s.timestamp)

                        val blocksArr = JSONArray()
                        s.blocks.forEach { block ->
                            blocksArr.put(JSONObject().apply {
                                put("raw", block.rawText)
                                put("total", block.total)
                                val entriesArr = JSONArray()
                                block.entries.forEach { entry ->
                                    entriesArr.put(JSONObject().apply {
                                        put("n", entry.number)
                                        put("a", entry.amount)
                                    })
                                }
                                put("entries", entriesArr)
                            })
                        }
                        put("blocks", blocksArr)
                    })
                }
                root.put(cid, arr)
            }
            p.edit().putString("submissions", root.toString()).apply()
            // Listeners are notified only after serialization succeeds; any exception skips both
            // the write and the notification.
            MainActivity.appState.notifyDataChanged()
        } catch (_: Throwable) {
        }
    }
}
