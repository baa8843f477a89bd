package com.valbetia.admin.ledger

data class Broker(val name: String)

/** One submission of a customer, with its numbers flattened. */
data class ListEntry(
    val commissionId: String,
    val name: String,
    val date: String,
    val timeOfDay: String,
    val total: Int,
    val numbers: List<Pair<String, Int>>
)

data class Customer(val id: String, val name: String, val rate: Float)
