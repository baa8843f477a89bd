package com.valbetia.admin.keypad

import com.valbetia.admin.parser.CopyLogic

/**
 * Expands one keypad input into (number, amount) entries. Without a keyword a complete 3-digit
 * number is taken as it is, with R in every digit order, or with "/" as it is at [amount] and in
 * its other orders at [reverseAmount]. With a keyword every number it names gets [amount].
 * Entries of amount 0 are left out.
 */
fun expandToEntries(
    number: String,
    keyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    amountUseSlash: Boolean
): List<Pair<String, Int>> {
    // Keywords that CopyLogic also reads are expanded by it, so both give the same numbers.
    fun parsed(line: String) = CopyLogic.parse(line).values.flatten().map { it.number to it.amount }
    val all = (0..999).map { it.toString().padStart(3, '0') }
    val even = "02468"
    val odd = "13579"
    val digits = number.filter { it.isDigit() }
    val d = digits.firstOrNull()
    fun front(set: String) = all.filter { it[0] == d && it[1] in set && it[2] in set }
    fun back(set: String) = all.filter { it[2] == d && it[0] in set && it[1] in set }

    val entries: List<Pair<String, Int>> = when {
        keyword == null -> when {
            number.length != 3 || digits.length != 3 -> emptyList()
            amountUseSlash -> parsed("$number=${amount}R$reverseAmount")
            isReverse -> parsed("${number}R$amount")
            else -> listOf(number to amount)
        }
        keyword == "ထွိုင်" -> parsed("ထွိုင်=$amount")
        d == null -> emptyList()
        keyword in listOf("နောက်", "ဘရိတ်", "အပါ") -> parsed("$d$keyword=$amount")
        keyword.endsWith("စီးရီး") ->
            if (digits.length == 2) parsed("$digits$keyword=$amount") else emptyList()
        else -> when (keyword) {
            "ရှေ့ပူး" -> all.filter { it[0] == d && it[1] == d }
            "နောက်ပူး" -> all.filter { it[1] == d && it[2] == d }
            "စုံရှေ့ကပ်" -> front(even)
            "စုံနောက်ကပ်" -> back(even)
            "စုံရှေ့နောက်" -> (front(even) + back(even)).distinct()
            "မရှေ့ကပ်" -> front(odd)
            "မနောက်ကပ်" -> back(odd)
            "မရှေ့နောက်" -> (front(odd) + back(odd)).distinct()
            "ခွေ" -> all.filter { n -> n.all { it in digits } && n.toSet().size == 3 }
            "ခွေပူး" -> all.filter { n -> n.all { it in digits } && n.toSet().size > 1 }
            "အကပ်" -> number.split("/").filter { it.length == 3 && it.all(Char::isDigit) }.distinct()
            else -> emptyList()
        }.map { it to amount }
    }
    return entries.filter { it.second > 0 }
}
