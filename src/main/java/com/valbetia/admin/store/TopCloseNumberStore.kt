package com.valbetia.admin.store

import android.content.Context

/** Closed top digits: entries whose number starts with one are left out of a submission. */
object TopCloseNumberStore {

    data class Entry(val number: String, val amount: Int)

    fun getClosedDigits(context: Context): Set<String> = loadSet(context, "closed_top_digits")

    fun setClosedDigits(context: Context, digits: Set<String>) = saveSet(context, "closed_top_digits", digits)

    /** Hands on the entries whose first digit is not closed. */
    fun resolveEntries(context: Context, entries: List<Entry>, onResolved: (List<Entry>) -> Unit) {
        val closed = getClosedDigits(context)
        onResolved(entries.filter { it.number.take(1) !in closed })
    }
}
