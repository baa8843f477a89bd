package com.valbetia.admin.store

import android.content.Context

/** The two sales times of a day, with their commission and payout rates. */
object SalesTimeStore {

    data class SalesTime(
        val id: String,
        val name: String,
        val commission: Float,
        val multiplier: Float,
        val neighborMultiplier: Int
    )

    fun getSalesTimes(ctx: Context): List<SalesTime> = listOf(
        SalesTime("morning", "မနက်", 10f, 80f, 10),
        SalesTime("evening", "ညနေ", 10f, 80f, 10)
    )
}
