/*
 * Commits a finished entry by recording one batch, adding a display row for each number and amount
 * pair, and resetting the input state for the next entry. It shares its state with the digit
 * handler, and setting newAmountExpected is what makes the next forward amount digit start a fresh
 * amount instead of extending the old one.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valbetia.admin.store.CloseNumberStore

internal class ResolvedEntriesHandler(
    private val expanded: List<Pair<String, Int>>,
    private val batches: SnapshotStateList<Batch>,
    private val originalInputText: MutableState<String>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val editingReverse: MutableState<Boolean>,
    private val amountUseSlash: MutableState<Boolean>
) : (List<CloseNumberStore.Entry>) -> Unit {

    override fun invoke(resolved: List<CloseNumberStore.Entry>) {
        // An empty resolved list falls back to the pairs passed in at construction.
        val toAppend: List<Pair<String, Int>> = if (resolved.isNotEmpty()) {
            resolved.map { Pair(it.number, it.amount) }
        } else {
            expanded
        }
        batches.add(Batch(originalInputText.value, toAppend))
        toAppend.forEach { (num, a) ->
            val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
            displayEntries.add(UiEntry(num, a, uid))
            // The total grows by every appended amount, so it tracks the sum of the rows added
            // here.
            totalAmount.value += a
        }
        numberInput.value = ""
        // The forward amount digits are not cleared here; this flag makes the next forward digit
        // replace them.
        newAmountExpected.value = true
        reverseAmountDigits.value = ""
        isReverse.value = false
        activeField.value = ActiveField.Number
        selectedKeyword.value = null
        editingReverse.value = false
        amountUseSlash.value = false
    }
}
