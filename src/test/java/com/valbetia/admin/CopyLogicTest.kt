/*
 * Checks CopyLogic.parse, which maps each accepted pasted line to the number and amount items it
 * expands to, with one form of line per assertion.
 */
package com.valbetia.admin

import com.valbetia.admin.parser.CopyLogic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CopyLogicTest {

    /**
     * Flattens the items of all accepted lines into number-to-amount pairs, in order.
     */
    private fun items(line: String) = CopyLogic.parse(line).values.flatten().map { it.number to it.amount }

    @Test
    fun parsesEachLineForm() {
        assertEquals(listOf("123" to 500, "456" to 500), items("123 456=500"))
        assertEquals(setOf("123", "132", "213", "231", "312", "321"), items("123R100").map { it.first }.toSet())
        assertEquals(listOf("112" to 100, "121" to 100, "211" to 100), items("112r100"))
        val straightR = items("123=500r300")
        assertEquals("123" to 500, straightR.first())
        // The straight number comes first at 500, then its five other orderings at 300.
        assertEquals(5, straightR.count { it.second == 300 })
        val brake = items("5ဘရိတ်=100")
        assertEquals(100, brake.size)
        assertTrue(brake.all { (n, _) -> n.sumOf { it.digitToInt() } % 10 == 5 })
        assertEquals((0..9).map { "$it$it$it" to 50 }, items("ထွိုင် 50"))
        // 271 is the 1000 three-digit numbers less the 9 × 9 × 9 = 729 that lack the digit 3.
        assertEquals(271, items("3အပါ=10").size)
        assertEquals(100, items("7နောက်=10").count { it.first.endsWith("7") })
        assertEquals((0..9).map { "${it}12" }, items("12ရှေ့စီးရီး=20").map { it.first })
        assertEquals((0..9).map { "1${it}2" }, items("12 လယ်စီးရီး 20").map { it.first })
        assertEquals(listOf("12" to 50), items("12=50"))
        assertEquals(listOf("12" to 50, "34" to 50), items("12,34=50"))
        assertEquals(listOf("123" to 500), items("၁၂၃=၅၀၀"))
    }

    @Test
    fun skipsHeadersAndUnknownLines() {
        val parsed = CopyLogic.parse("Name: Aung\ntotal: 500\ntimer 5\n123=100\nhello\n09123456789012")
        // Only the bet line becomes a key; the header lines, the unknown word and the long digit
        // run are all dropped.
        assertEquals(listOf("123=100"), parsed.keys.toList())
    }
}
