/*
 * Turns free-form text into ParsedItem entries, each pairing a digit string with an amount. parse
 * first maps the ten digits in the convertBurmeseToArabic table to ASCII digits, splits the text
 * into trimmed non-empty lines and drops header lines. It then tests each line against a fixed
 * sequence of regex patterns, and the first one that matches and yields an amount handles it. Each
 * pattern expands its shorthand into explicit numbers, some with the help of
 * generatePermutations3Digits and the padding helpers. aggregateAndSort merges a list by number
 * when totals are wanted.
 */
package com.valbetia.admin.parser

/**
 * Holds no state, and every regex is built inside parse, so separate calls share nothing.
 */
object CopyLogic {

    /**
     * Replaces each character of the first string with the character at the same index of the
     * second, so the character at index 0 becomes '1' and the last becomes '0'. All other text
     * passes through unchanged.
     */
    private fun convertBurmeseToArabic(text: String): String {
        val burmese = "၁၂၃၄၅၆၇၈၉၀"
        val arabic = "1234567890"
        var result = text
        for (i in burmese.indices) {
            result = result.replace(burmese[i], arabic[i])
        }
        return result
    }

    /**
     * Sums amounts per number and keeps the first item's originalText. sortedByDescending is
     * stable, so numbers with equal totals keep the order in which each number first appeared.
     */
    private fun aggregateAndSort(items: List<ParsedItem>): List<ParsedItem> {
        return items.groupBy { it.number }
            .map { (n, list) ->
                val totalAmount = list.sumOf { it.amount }
                val originalText = list.first().originalText
                ParsedItem(n, totalAmount, originalText)
            }
            .sortedByDescending { it.amount }
    }

    /**
     * Pads on the left to three characters, so "7" becomes "007". A string already three or more
     * long is returned unchanged.
     */
    private fun pad3(n: String): String = n.padStart(3, '0')

    private fun pad2(n: String): String = n.padStart(2, '0')

    /**
     * Anything other than exactly three digits gives an empty list. The set drops the duplicates
     * that repeated digits cause, so "112" gives 112, 121 and 211, and "777" gives only 777.
     */
    internal fun generatePermutations3Digits(triplet: String): List<String> {
        if (triplet.length != 3 || !triplet.all { it.isDigit() }) return emptyList()
        val chars = triplet.toList()
        val perms = permute(chars).map { it.joinToString("") }.toSet()
        return perms.toList()
    }
    /**
     * Always returns n! lists, with one empty list for empty input. list - list[i] removes only
     * the first equal element, so repeated values still yield full-length permutations, some of
     * them identical.
     */
    private fun <T> permute(list: List<T>): List<List<T>> {
        if (list.isEmpty()) return listOf<List<T>>(emptyList())
        val result = mutableListOf<List<T>>()
        for (i in list.indices) {
            val remaining = list - list[i]
            permute(remaining).forEach { perm ->
                result.add(listOf(list[i]) + perm)
            }
        }
        return result
    }

    /**
     * The result is keyed by the trimmed line and keeps the order in which lines first appear. A
     * line that no pattern handles gets no entry.
     */
    fun parse(text: String): Map<String, List<ParsedItem>> {
        val cleanText = convertBurmeseToArabic(text.trim())
        val lines = cleanText.lines().map { it.trim() }.filter { it.isNotEmpty() }

        // The keyword must be followed by whitespace, ':', '=' or '-'. So "Total: 500" is skipped,
        // while "totals 500" goes on to the patterns.
        val junkRegex = Regex("^(နာမည်|အကြိမ်|စုစုပေါင်း|total|name|date|time|bets|amount)[\\s:=-].*", RegexOption.IGNORE_CASE)

        // Identical lines map to the same key, so their items are appended to one shared list.
        val itemsByLine = linkedMapOf<String, MutableList<ParsedItem>>()

        for (line in lines) {
            if (junkRegex.matches(line)) continue

            // These are interpolated into the patterns below; Regex.toString() yields the pattern
            // text.
            val numSep = Regex("""[=._*/\\-]""")
            val rMarker = Regex("""[rR®@]|အာ""")
            val directMarker = Regex("[dD\u1012\u1032\u1037]")

            // Only the first pattern that matches a line is applied to it
            var handled = false

            // Captures the current line and the handled flag. Setting the flag stops every later
            // pattern for this line.
            fun addItemsToLine(items: List<ParsedItem>) {
                itemsByLine.getOrPut(line) { mutableListOf() }.addAll(items)
                handled = true
            }

            run {
                // Three-digit numbers separated by commas, dots or spaces, an optional marker,
                // then the amount. "123,456=100" gives 123 and 456 at 100, and "123500" gives 123
                // at 500. A bare "500" matches with no numbers, so the line is stored with an
                // empty list.
                val m = Regex("""^\s*((?:\d{3}(?:\s*[,.\s]\s*\d{3})*)?)\s*(?:$directMarker|$numSep)?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val numbersP = m.groupValues[1]
                    // An amount beyond Int range, such as a phone number, leaves the line unparsed
                    // rather than failing the whole parse. The same holds for every amount below.
                    val amt = m.groupValues[2].toIntOrNull() ?: return@run
                    val nums = Regex("""\d{3}""").findAll(numbersP).map { it.value }.toList()
                    val items = nums.map { ParsedItem(pad3(it), amt, line) }
                    addItemsToLine(items)
                }
            }
            run {
                // An r-marker asks for every distinct arrangement of each number. "123r100" gives
                // six items at 100, and "112r50" gives three.
                val m = Regex("""^\s*((?:\d{3}(?:[,\s.]*\d{3})*)?)\s*(${rMarker.pattern})(?:$numSep)?\s*(\d+)\s*$""", RegexOption.IGNORE_CASE).matchEntire(line)
                if (!handled && m != null) {
                    val numbersP = m.groupValues[1]
                    val amt = m.groupValues[3].toIntOrNull() ?: return@run
                    val nums = Regex("""\d{3}""").findAll(numbersP).map { it.value }.toList()
                    val items = mutableListOf<ParsedItem>()
                    for (n in nums) {
                        val perms = generatePermutations3Digits(n)
                        perms.forEach { p -> items.add(ParsedItem(pad3(p), amt, line)) }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // The number itself gets the first amount and its other arrangements get the
                // second. "123=100r50" gives 123 at 100 and 132, 213, 231, 312 and 321 at 50.
                val m = Regex("""^\s*((?:\d{3}(?:[,\s.]*\d{3})*)?)\s*(?:$directMarker|$numSep)\s*(\d+)\s*(${rMarker.pattern})\s*(\d+)\s*$""", RegexOption.IGNORE_CASE).matchEntire(line)
                if (!handled && m != null) {
                    val numbersP = m.groupValues[1]
                    val amtStraight = m.groupValues[2].toIntOrNull() ?: return@run
                    val amtR = m.groupValues[4].toIntOrNull() ?: return@run
                    val nums = Regex("""\d{3}""").findAll(numbersP).map { it.value }.toList()
                    val items = mutableListOf<ParsedItem>()
                    for (n in nums) {
                        items.add(ParsedItem(pad3(n), amtStraight, line))
                        val perms = generatePermutations3Digits(n)
                        val otherPerms = perms.filter { it != n }
                        otherPerms.forEach { p -> items.add(ParsedItem(pad3(p), amtR, line)) }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Picks every number from 000 to 999 whose digit sum ends in the given digit. For
                // digit 5 this includes 005 and 159 (sum 15); exactly one last digit fits each
                // pair of leading digits, so there are always 100 items.
                val m = Regex("""^\s*(\d)\s*ဘရိတ်\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val breakDigit = m.groupValues[1].toInt()
                    val amt = m.groupValues[2].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (i in 0..999) {
                        val nStr = pad3(i.toString())
                        val sum = nStr[0].digitToInt() + nStr[1].digitToInt() + nStr[2].digitToInt()
                        if (sum % 10 == breakDigit) {
                            items.add(ParsedItem(nStr, amt, line))
                        }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Gives the ten numbers with all three digits equal, from 000 to 999.
                val m = Regex("""^\s*\u1011\u103d\u102d\u102f\u1004\u103a\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val amt = m.groupValues[1].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (d in 0..9) {
                        items.add(ParsedItem("$d$d$d", amt, line))
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // h runs from 1, so this gives the nine numbers 100 to 900, and 000 is left out.
                val m = Regex("""^\s*ရာပြ(?:ည်|ည့်)\.?\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val amt = m.groupValues[1].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (h in 1..9) {
                        items.add(ParsedItem("${h}00", amt, line))
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Gives the 100 numbers whose first two digits are equal (pattern aab), including
                // 000 and 999.
                val m = Regex("""^\s*\u101b\u103e\u1031\u1037\u1015\u1030\u1038\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val amt = m.groupValues[1].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (a in 0..9) {
                        for (b in 0..9) {
                            items.add(ParsedItem("$a$a$b", amt, line))
                        }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Gives the 100 numbers whose last two digits are equal (pattern abb).
                val m = Regex("""^\s*\u1014\u1031\u102c\u1000\u103a\u1015\u1030\u1038\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val amt = m.groupValues[1].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (a in 0..9) {
                        for (b in 0..9) {
                            items.add(ParsedItem("$a$b$b", amt, line))
                        }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Gives the 100 numbers whose first and last digits are equal (pattern aba), with
                // any middle digit.
                val m = Regex("""^\s*\u1021\u1001\u103d\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val amt = m.groupValues[1].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (a in 0..9) {
                        for (middle in 0..9) {
                            items.add(ParsedItem("$a$middle$a", amt, line))
                        }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Picks every number from 000 to 999 that contains the digit anywhere. That is
                // 1000 - 9^3 = 271 items for any digit.
                val m = Regex("""^\s*(\d)\s*အပါ\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val digit = m.groupValues[1]
                    val amt = m.groupValues[2].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    for (i in 0..999) {
                        val nStr = pad3(i.toString())
                        if (nStr.contains(digit)) {
                            items.add(ParsedItem(nStr, amt, line))
                        }
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Fixes the digit in the first, middle or last place, depending on the keyword,
                // and fills the other two places with all 100 combinations. "3" in the first place
                // gives 300 to 399.
                val m = Regex("""^\s*(\d)\s*(ထိပ်|လယ်|နောက်)\s*=?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val d = m.groupValues[1].toInt()
                    val kind = m.groupValues[2]
                    val amt = m.groupValues[3].toIntOrNull() ?: return@run
                    val items = mutableListOf<ParsedItem>()
                    when (kind) {
                        "ထိပ်" -> for (i in 0..99) items.add(ParsedItem(d.toString() + pad2(i.toString()), amt, line))
                        "လယ်" -> for (a in 0..9) for (b in 0..9) items.add(ParsedItem("$a$d$b", amt, line))
                        "နောက်" -> for (i in 0..99) items.add(ParsedItem(pad2(i.toString()) + d, amt, line))
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // A two-digit pair plus a keyword that adds a tenth digit in front, in the middle
                // or at the end, so each line gives ten items. The '=' and the spaces are optional
                // here.
                val m = Regex("""^\s*(\d{2})\s*(?:=)?\s*(ရှေ့စီးရီး|လယ်စီးရီး|နောက်စီးရီး)\s*(?:=|-|\.)?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val pair = m.groupValues[1]
                    val kind = m.groupValues[2]
                    val amt = m.groupValues[3].toIntOrNull() ?: return@run
                    val a = pair[0]
                    val b = pair[1]
                    val items = mutableListOf<ParsedItem>()
                    when (kind) {
                        "ရှေ့စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$d$a$b", amt, line))
                        "နောက်စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$a$b$d", amt, line))
                        "လယ်စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$a$d$b", amt, line))
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Same expansion as the previous block, with the keyword written directly after
                // the pair.
                val m = Regex("""^\s*(\d{2})(ရှေ့စီးရီး|လယ်စီးရီး|နောက်စီးရီး)\s*(?:=|-|\.)?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val pair = m.groupValues[1]
                    val kind = m.groupValues[2]
                    val amt = m.groupValues[3].toIntOrNull() ?: return@run
                    val a = pair[0]
                    val b = pair[1]
                    val items = mutableListOf<ParsedItem>()
                    when (kind) {
                        "ရှေ့စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$d$a$b", amt, line))
                        "နောက်စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$a$b$d", amt, line))
                        "လယ်စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$a$d$b", amt, line))
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // Same expansion again, with a required '=' between the pair and the keyword.
                val m = Regex("""^\s*(\d{2})\s*=\s*(ရှေ့စီးရီး|လယ်စီးရီး|နောက်စီးရီး)\s*(?:=|-|\.)?\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val pair = m.groupValues[1]
                    val kind = m.groupValues[2]
                    val amt = m.groupValues[3].toIntOrNull() ?: return@run
                    val a = pair[0]
                    val b = pair[1]
                    val items = mutableListOf<ParsedItem>()
                    when (kind) {
                        "ရှေ့စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$d$a$b", amt, line))
                        "နောက်စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$a$b$d", amt, line))
                        "လယ်စီးရီး" -> for (d in 0..9) items.add(ParsedItem("$a$d$b", amt, line))
                    }
                    addItemsToLine(items)
                }
            }
            run {
                // A single pair and an amount, such as "12=500", gives one two-digit item "12".
                if (!handled && Regex("""^\d{2}\s*=\s*\d+$""").matches(line)) {
                    val parts = line.split('=')
                    addItemsToLine(listOf(ParsedItem(pad2(parts[0].trim()), parts[1].trim().toIntOrNull() ?: return@run, line)))
                }
            }
            run {
                // Several pairs with optional separators before '='. "12,34 56=100" gives 12, 34
                // and 56 at 100, and "1234=100" splits into 12 and 34.
                val m = Regex("""^\s*((?:\d{2}[,.\s]*)+)\s*=\s*(\d+)\s*$""").matchEntire(line)
                if (!handled && m != null) {
                    val numbersP = m.groupValues[1]
                    val amt = m.groupValues[2].toIntOrNull() ?: return@run
                    val pairs = Regex("""\d{2}""").findAll(numbersP).map { it.value }.toList()
                    val items = pairs.map { ParsedItem(pad2(it), amt, line) }
                    addItemsToLine(items)
                }
            }
        }

        // The LinkedHashMap is returned through the read-only Map type, so callers get lines in
        // their first-seen order.
        return itemsByLine
    }
}
