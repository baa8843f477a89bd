package com.valbetia.admin.store

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

/** The seller's settings: selected date, current sales time and the winning result of each. */
object SellerPrefs {

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("seller_prefs", Context.MODE_PRIVATE)

    /** ISO yyyy-MM-dd; today until a date is picked. */
    fun getSelectedDate(context: Context): String =
        prefs(context).getString("selected_date", null) ?: LocalDate.now().toString()

    fun setSelectedDate(context: Context, date: String) =
        prefs(context).edit().putString("selected_date", date).apply()

    /** The first sales time until one is picked. */
    fun getCurrentSalesTimeId(context: Context): String =
        prefs(context).getString("sales_time_id", null)
            ?: SalesTimeStore.getSalesTimes(context).first().id

    fun setCurrentSalesTimeId(context: Context, id: String) =
        prefs(context).edit().putString("sales_time_id", id).apply()

    fun getMorningResult(context: Context): String = prefs(context).getString("result_morning", "") ?: ""

    fun getEveningResult(context: Context): String = prefs(context).getString("result_evening", "") ?: ""

    fun setResult(context: Context, salesTimeId: String, result: String) =
        prefs(context).edit().putString("result_$salesTimeId", result).apply()
}
