/*
 * Drives KeypadActivity for commission c1 by tapping its Compose keys, then checks the keyed list,
 * its running total and what Submit stores. It also calls expandToEntries directly for each
 * keyword rule. A number and amount are keyed, and OK turns them into entries through the
 * expansion. Submit writes the entries that are not in CloseNumberStore as one block, dated with
 * the selected date and sales time.
 */
package com.valbetia.admin

import android.content.Intent
import com.valbetia.admin.keypad.expandToEntries
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class KeypadTest {

    private fun start(): KeypadActivity {
        // resetApp runs inside the Intent call, before addCommission, because it empties
        // staticCommissionList.
        val intent = Intent(resetApp(), KeypadActivity::class.java).putExtra("EXTRA_COMMISSION_ID", "c1")
        addCommission("c1", "Aung", "10")
        return Robolectric.buildActivity(KeypadActivity::class.java, intent).setup().get()
    }

    /**
     * Each space-separated token is the text of one key, so multi-character keys such as OK and
     * the keywords are tapped as one.
     */
    private fun press(a: KeypadActivity, keys: String) = keys.split(" ").forEach { clickText(a, it) }

    @Test
    fun keyedEntriesAreSubmittedWithoutClosedNumbers() {
        val a = start()
        CloseNumberStore.setClosedNumbers(a, setOf("124"))
        assertTrue(composeTexts(a).contains("Aung"))
        // The two entries, 123 at 100 and 124 at 50, give Total: 150 on screen even though 124 is
        // closed.
        press(a, "1 2 3 1 0 0 OK 1 2 4 5 0 OK")
        assertTrue(composeTexts(a).containsAll(listOf("123 = 100", "124 = 50", "Total: 150")))
        clickText(a, "Submit")
        assertTrue(a.isFinishing)
        val sub = CommissionStore.getSubmissions("c1").single()
        assertEquals(SellerPrefs.getSelectedDate(a), sub.date)
        assertEquals("morning", sub.timeOfDay)
        // The closed 124 is dropped at Submit, and the block's raw text is rebuilt as number and
        // amount.
        assertEquals(listOf(CommissionStore.SubmissionEntry("123", 100)), sub.blocks.flatMap { it.entries })
        assertEquals("123 100", sub.blocks.single().rawText)
    }

    @Test
    fun okWithoutAmountAddsNothing() {
        val a = start()
        press(a, "1 2 3 OK")
        assertTrue(composeTexts(a).contains("Total: 0"))
        clickText(a, "Submit")
        assertTrue(CommissionStore.getSubmissions("c1").isEmpty())
    }

    @Test
    fun keywordAndReverseKeysExpandTheEntry() {
        val a = start()
        press(a, "ရှေ့ပူး 5 2 0 OK 1 2 3 R 1 0 OK")
        val texts = composeTexts(a)
        // The keyword with 5 gives 550 to 559 at 20 each, 200 in all, and 123 with R gives six
        // orderings at 10, 60 in all, so the total is 260.
        assertTrue(texts.containsAll((0..9).map { "55$it = 20" } + listOf("321 = 10", "Total: 260")))
        // The forward amount kept from the last entry stays when a reverse amount follows "/".
        press(a, "4 5 6 / 5 OK")
        // 456 keeps 10 and its five other orderings take 5 each, adding 35 to reach 295.
        assertTrue(composeTexts(a).containsAll(listOf("456 = 10", "654 = 5", "Total: 295")))
    }

    private fun numbers(number: String, keyword: String?, reverse: Boolean = false, slash: Boolean = false) =
        expandToEntries(number, keyword, 10, if (slash) 5 else 0, reverse, slash)

    /**
     * Checks the count, that no number repeats, and that each number fits the rule and carries 10.
     */
    private fun assertAll(size: Int, entries: List<Pair<String, Int>>, rule: (String) -> Boolean) {
        assertEquals(size, entries.size)
        assertEquals(size, entries.map { it.first }.toSet().size)
        assertTrue(entries.all { rule(it.first) && it.second == 10 })
    }

    private fun set(vararg n: String) = n.map { it to 10 }.toSet()

    @Test
    fun expandsEachRule() {
        assertEquals(listOf("123" to 10), numbers("123", null))
        // Without a keyword a number needs three digits; two digits give nothing.
        assertEquals(emptyList<Pair<String, Int>>(), numbers("12", null))
        assertEquals(set("123", "132", "213", "231", "312", "321"), numbers("123", null, reverse = true).toSet())
        assertEquals(setOf("123" to 10, "132" to 5, "213" to 5, "231" to 5, "312" to 5, "321" to 5),
            numbers("123", null, reverse = true, slash = true).toSet())
        assertEquals((0..9).map { "55$it" to 10 }, numbers("5", "ရှေ့ပူး"))
        assertEquals((0..9).map { "${it}55" to 10 }, numbers("5", "နောက်ပူး"))
        val even = "02468"
        val odd = "13579"
        assertAll(100, numbers("5", "နောက်")) { it[2] == '5' }
        // For each of the 100 pairs of first two digits, exactly one last digit makes the digit
        // sum end in 5.
        assertAll(100, numbers("5", "ဘရိတ်")) { n -> n.sumOf { it.digitToInt() } % 10 == 5 }
        assertAll(271, numbers("5", "အပါ")) { '5' in it }
        // 25 is 5 even digits for each of the two free places behind the leading 1.
        assertAll(25, numbers("1", "စုံရှေ့ကပ်")) { it[0] == '1' && it[1] in even && it[2] in even }
        assertAll(25, numbers("1", "စုံနောက်ကပ်")) { it[2] == '1' && it[0] in even && it[1] in even }
        assertAll(50, numbers("1", "စုံရှေ့နောက်")) { it[0] == '1' && it[2] in even || it[2] == '1' && it[0] in even }
        assertAll(25, numbers("2", "မရှေ့ကပ်")) { it[0] == '2' && it[1] in odd && it[2] in odd }
        assertAll(25, numbers("2", "မနောက်ကပ်")) { it[2] == '2' && it[0] in odd && it[1] in odd }
        assertAll(45, numbers("1", "မရှေ့နောက်")) { it[0] == '1' && it[2] in odd || it[2] == '1' && it[0] in odd }
        assertEquals((0..9).map { "${it}12" to 10 }, numbers("12", "ရှေ့စီးရီး"))
        assertEquals((0..9).map { "1${it}2" to 10 }, numbers("12", "လယ်စီးရီး"))
        assertEquals((0..9).map { "12$it" to 10 }, numbers("12", "နောက်စီးရီး"))
        assertEquals(set("123", "132", "213", "231", "312", "321"), numbers("123", "ခွေ").toSet())
        // Four distinct digits give 4 × 3 × 2 = 24 ordered three-digit picks.
        assertEquals(24, numbers("1234", "ခွေ").size)
        assertEquals(set("112", "121", "211", "122", "212", "221"), numbers("12", "ခွေပူး").toSet())
        // The slash splits the input into separate numbers taken as they are.
        assertEquals(listOf("123" to 10, "456" to 10), numbers("123/456", "အကပ်"))
        assertEquals((0..9).map { "$it$it$it" to 10 }, numbers("", "ထွိုင်"))
        assertEquals(emptyList<Pair<String, Int>>(), numbers("", "ရှေ့ပူး"))
        // An amount of 0 yields no entries even for a valid number.
        assertEquals(emptyList<Pair<String, Int>>(), expandToEntries("123", null, 0, 0, false, false))
    }
}
