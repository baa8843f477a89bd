package com.valbetia.admin.parser

/** One number with its amount, and the pasted line it came from. */
data class ParsedItem(
    val number: String,
    val amount: Int,
    val originalText: String
)
