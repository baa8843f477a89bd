/*
 * Turns keypad button labels into edits of shared Compose state for a form that takes a number and
 * an amount. The handler is itself a (String) -> Unit, so each press calls invoke with a label,
 * and unknown labels do nothing. Presses change the number text, the amount digits, the
 * reverse-amount digits, and the flags for which field is active and whether the entry is
 * reversed. On "OK" it builds a text summary, expands the input into number/amount pairs and
 * passes them to CloseNumberStore.resolveEntries with a ResolvedEntriesHandler that holds the same
 * states.
 */
package com.valbetia.admin.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valbetia.admin.store.CloseNumberStore

/**
 * The handler owns no state of its own; every change it makes is a write to a state the caller
 * passed in, and the UI recomposes from those writes.
 */
internal class KeypadActionHandler(
    private val ctx: Context,
    private val activeField: MutableState<ActiveField>,
    private val numberInput: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>,
    private val amountDigits: MutableState<String>,
    private val isReverse: MutableState<Boolean>,
    private val selectedKeyword: MutableState<String?>,
    private val amountUseSlash: MutableState<Boolean>,
    private val originalInputText: MutableState<String>,
    private val batches: SnapshotStateList<Batch>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val newAmountExpected: MutableState<Boolean>,
) : (String) -> Unit {

    override operator fun invoke(action: String) {
        when (action) {

            "DELETE_ALL" -> {
                // Clears only the entry being typed and moves focus back to the number field;
                // batches, displayEntries, totalAmount and originalInputText are left untouched.
                numberInput.value = ""
                amountDigits.value = ""
                reverseAmountDigits.value = ""
                isReverse.value = false
                selectedKeyword.value = null
                activeField.value = ActiveField.Number
                editingReverse.value = false
                amountUseSlash.value = false
            }

            "/" -> {
                when {
                    // In the amount field, a slash turns on reverse mode and sets editingReverse,
                    // so that DELETE then acts on reverseAmountDigits instead of amountDigits.
                    activeField.value == ActiveField.Amount -> {
                        amountUseSlash.value = true
                        isReverse.value = true
                        editingReverse.value = true
                    }
                    // In the number field, a slash is appended only when the first trigger keyword
                    // is selected, the input is not empty and it does not already end in a slash,
                    // so "12" becomes "12/" but "12/" stays the same.
                    activeField.value == ActiveField.Number &&
                    selectedKeyword.value == "အကပ်" &&
                    numberInput.value.isNotEmpty() &&
                    numberInput.value.last() != '/' -> {
                        numberInput.value = numberInput.value + "/"
                    }
                }
            }

            "R" -> {
                // Turning reverse on clears any selected keyword; turning it off leaves the
                // keyword as it was.
                isReverse.value = !isReverse.value
                if (isReverse.value) selectedKeyword.value = null
                if (activeField.value == ActiveField.Number &&
                    numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
                amountUseSlash.value = false
            }

            "OK" -> {
                // Empty or non-numeric digit text counts as 0, and an amount of 0 is left out of
                // the summary text.
                val amt = amountDigits.value.toIntOrNull() ?: 0
                val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0
                val inputParts = mutableListOf<String>()
                if (numberInput.value.isNotEmpty()) inputParts.add(numberInput.value)
                selectedKeyword.value?.let { inputParts.add(it) }
                // Example: number "12" with no keyword, amt 100, reverse on and rAmt 50 gives "12
                // 100 R 50"; with reverse off the same input gives "12 100".
                if (isReverse.value) {
                    if (amt > 0) inputParts.add(amt.toString())
                    inputParts.add("R")
                    if (rAmt > 0) inputParts.add(rAmt.toString())
                } else if (amt > 0) {
                    inputParts.add(amt.toString())
                }
                originalInputText.value = inputParts.joinToString(" ")

                val expanded = expandToEntries(numberInput.value, selectedKeyword.value,
                    amt, rAmt, isReverse.value, amountUseSlash.value)
                // When the expansion yields no pairs, nothing is resolved and the input states are
                // left as they are.
                if (expanded.isNotEmpty()) {
                    val entries = expanded.map { CloseNumberStore.Entry(it.first, it.second) }
                    CloseNumberStore.resolveEntries(ctx, entries,
                        ResolvedEntriesHandler(
                            expanded, batches, originalInputText, displayEntries,
                            totalAmount, numberInput, newAmountExpected,
                            reverseAmountDigits, isReverse, activeField,
                            selectedKeyword, editingReverse, amountUseSlash
                        )
                    )
                }
            }

            "ENTER" -> {
                val enterTriggers = setOf(
                    "အကပ်", "ခွေ", "ခွေပူး", "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်",
                    "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်"
                )
                // ENTER moves focus to the amount field only for these keywords and only when
                // there is number input; in every other case it is ignored.
                if (activeField.value == ActiveField.Number &&
                    selectedKeyword.value in enterTriggers &&
                    numberInput.value.isNotEmpty()) {
                    activeField.value = ActiveField.Amount
                }
            }

            "DELETE" -> {
                when {
                    // Backspace acts on the active field, and in the amount field editingReverse
                    // picks which digit string is shortened; an empty string is left unchanged.
                    activeField.value == ActiveField.Number -> {
                        if (numberInput.value.isNotEmpty()) numberInput.value = numberInput.value.dropLast(1)
                    }
                    editingReverse.value -> {
                        if (reverseAmountDigits.value.isNotEmpty())
                            reverseAmountDigits.value = reverseAmountDigits.value.dropLast(1)
                    }
                    else -> {
                        if (amountDigits.value.isNotEmpty()) amountDigits.value = amountDigits.value.dropLast(1)
                    }
                }
            }

            else -> {}
        }
    }
}
