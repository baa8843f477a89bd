package com.valbetia.admin.keypad

/** The keypad field that typed digits go to. */
enum class ActiveField { Number, Amount }

/** One added entry as the keypad lists it. */
data class UiEntry(val number: String, val amount: Int, val uid: Long)
