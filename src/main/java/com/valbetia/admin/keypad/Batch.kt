/*
 * Bundles a raw text string with a list of string–integer pairs; being a data class, it compares
 * by value.
 */
package com.valbetia.admin.keypad

data class Batch(
    val rawText: String,
    val numbers: List<Pair<String, Int>>
)
