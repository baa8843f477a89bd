/*
 * Appends one record per deleted voucher to a JSON array stored under "records". Each call reads
 * the whole array, adds one object and writes it all back.
 */
package com.valbetia.admin.store

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Log of deleted vouchers, kept as a JSON list in SharedPreferences. */
object DeletedVoucherStore {

    fun addRecord(
        context: Context,
        commissionId: String,
        commissionName: String,
        date: String,
        timeOfDay: String,
        timestamp: String,
        total: Int,
        blocksRaw: List<String>
    ) {
        val p = context.getSharedPreferences("deleted_vouchers", Context.MODE_PRIVATE)
        // The array grows by one record per call, with no limit.
        val records = JSONArray(p.getString("records", "[]") ?: "[]")
        records.put(JSONObject().apply {
            put("commissionId", commissionId)
            put("commissionName", commissionName)
            put("date", date)
            put("timeOfDay", timeOfDay)
            put("timestamp", timestamp)
            put("total", total)
            put("blocksRaw", JSONArray(blocksRaw))
            // deletedAt is the device clock in epoch milliseconds at logging time, separate from
            // the voucher's own timestamp.
            put("deletedAt", System.currentTimeMillis())
        })
        p.edit().putString("records", records.toString()).apply()
    }
}
