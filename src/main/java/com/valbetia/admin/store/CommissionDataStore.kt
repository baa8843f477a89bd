/*
 * Reads and writes the commission list as a JSON array under one key, mapping id, name and rate to
 * and from Commission. Both calls reach SharedPreferences through AppState.appContext, which App
 * sets in onCreate.
 */
package com.valbetia.admin.store

import android.content.Context
import com.valbetia.admin.ledger.AppState
import org.json.JSONArray
import org.json.JSONObject

/** The commissions (customers), kept as a JSON list in SharedPreferences. */
object CommissionDataStore {

    data class Commission(
        val commissionId: String,
        val name: String,
        val commissionRate: String
    )

    /**
     * Null while appContext is unset; in that case load returns an empty list and save writes
     * nothing.
     */
    private fun prefs() =
        AppState.appContext?.getSharedPreferences("commission_data", Context.MODE_PRIVATE)

    fun load(): MutableList<Commission> {
        val arr = JSONArray(prefs()?.getString("commissions", "[]") ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // getString throws a JSONException if any stored object lacks id, name or rate.
            Commission(o.getString("id"), o.getString("name"), o.getString("rate"))
        }.toMutableList()
    }

    fun save(commissions: List<Commission>) {
        val arr = JSONArray()
        commissions.forEach { c ->
            arr.put(JSONObject().put("id", c.commissionId).put("name", c.name).put("rate", c.commissionRate))
        }
        prefs()?.edit()?.putString("commissions", arr.toString())?.apply()
    }
}
