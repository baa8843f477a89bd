/*
 * Stores the closed three-digit numbers as a JSON array string in the seller preferences and
 * filters entries against them. loadSet and saveSet are shared with TopCloseNumberStore, which
 * keeps its own set under a different key.
 */
package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray

/** Closed numbers: entries for them are left out of a submission. */
object CloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    fun getClosedNumbers(context: Context): Set<String> = loadSet(context, "closed_numbers")

    fun setClosedNumbers(context: Context, numbers: Set<String>) = saveSet(context, "closed_numbers", numbers)

    /** Hands on the entries whose number is not closed. */
    fun resolveEntries(context: Context, entries: List<Entry>, onResolved: (List<Entry>) -> Unit) {
        /**
         * The set is read once per call, and the callback runs at once with the kept entries,
         * which may be an empty list.
         */
        val closed = getClosedNumbers(context)
        onResolved(entries.filter { it.number !in closed })
    }
}

internal fun loadSet(context: Context, key: String): Set<String> {
    // A missing key reads as an empty array, so a set never saved loads as empty; stored order is
    // lost and any repeats collapse in the Set.
    val arr = JSONArray(SellerPrefs.prefs(context).getString(key, "[]") ?: "[]")
    return (0 until arr.length()).map { arr.getString(it) }.toSet()
}

internal fun saveSet(context: Context, key: String, values: Set<String>) =
    SellerPrefs.prefs(context).edit().putString(key, JSONArray(values.toList()).toString()).apply()
