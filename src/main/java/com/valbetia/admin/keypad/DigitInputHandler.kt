/*
 * Routes each keypad digit into either the number being composed or an amount, depending on which
 * field is active and which keyword is selected. The handler is a function object over shared
 * Compose state, so each call changes state held elsewhere, which the UI and the entry-adding code
 * then read. In the amount field a digit goes to the forward or the reverse amount. In the number
 * field the selected keyword decides how many digits are accepted, and reaching that length
 * usually moves focus to the amount field.
 */
package com.valbetia.admin.keypad

import androidx.compose.runtime.MutableState

internal class DigitInputHandler(
    private val activeField: MutableState<ActiveField>,
    private val selectedKeyword: MutableState<String?>,
    private val numberInput: MutableState<String>,
    private val newAmountExpected: MutableState<Boolean>,
    private val amountDigits: MutableState<String>,
    private val editingReverse: MutableState<Boolean>,
    private val reverseAmountDigits: MutableState<String>
) : (String) -> Unit {

    override fun invoke(d: String) {
        // An active field that is neither Number nor Amount ignores the digit entirely.
        if (activeField.value != ActiveField.Number) {
            if (activeField.value == ActiveField.Amount) {
                // The first forward digit after an entry is added replaces the previous amount
                // instead of extending it, e.g. "500" then "2" gives "2", then "0" gives "20".
                if (newAmountExpected.value && !editingReverse.value) {
                    amountDigits.value = ""
                    newAmountExpected.value = false
                }
                // While the reverse amount is being edited, the forward amount and its reset flag
                // are left untouched.
                if (editingReverse.value) {
                    reverseAmountDigits.value += d
                } else {
                    amountDigits.value += d
                }
                return
            }
            return
        }
        // Keywords in this set take a single digit; this check runs before every other set, so
        // this branch wins for any keyword that also appears in a later set.
        val oneDigitKeywords = setOf(
            "\u101b\u103e\u1031\u1037\u1015\u1030\u1038",
            "\u1014\u1031\u102c\u1000\u103a\u1015\u1030\u1038",
            "\u1014\u1031\u102c\u1000\u103a",
            "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1000\u1015\u103a",
            "\u1005\u102f\u1036\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a",
            "\u1005\u102f\u1036\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a",
            "\u1019\u101b\u103e\u1031\u1037\u1000\u1015\u103a",
            "\u1019\u1014\u1031\u102c\u1000\u103a\u1000\u1015\u103a",
            "\u1019\u101b\u103e\u1031\u1037\u1014\u1031\u102c\u1000\u103a",
            "\u1018\u101b\u102d\u1010\u103a",
            "\u1021\u1015\u102b"
        )
        val multiDigitsKeywords = setOf(
            "\u1001\u103d\u1031",
            "\u1001\u103d\u1031\u1015\u1030\u1038",
            "\u1021\u1000\u1015\u103a"
        )
        // Unlike the later fixed-length branches, a further digit here overwrites the number: "4"
        // then "7" leaves "7", and focus goes to Amount each time.
        if (selectedKeyword.value != null && oneDigitKeywords.contains(selectedKeyword.value)) {
            val allowedLen = 1
            if (numberInput.value.length < allowedLen) {
                numberInput.value += d
                if (numberInput.value.length >= allowedLen) {
                    activeField.value = ActiveField.Amount
                }
            } else {
                // Replace old number with newly typed digit
                numberInput.value = d
                activeField.value = ActiveField.Amount
            }
        } else {
            // These keywords accept any number of digits and never move focus on their own, so
            // Amount has to be selected by other means.
            if (selectedKeyword.value != null && multiDigitsKeywords.contains(selectedKeyword.value)) {
                numberInput.value += d
                return
            }

            // variable-length handling for certain keywords
            val twoKeywords = setOf(
                "\u101b\u103e\u1031\u1037\u1005\u102e\u1038\u101b\u102e\u1038",
                "\u101c\u101a\u103a\u1005\u102e\u1038\u101b\u102e\u1038",
                "\u1014\u1031\u102c\u1000\u103a\u1005\u102e\u1038\u101b\u102e\u1038"
            )
            val oneOnlyKeywords = setOf("\u1018\u101b\u102d\u1010\u103a")
            val noNumbersKeywords = setOf("\u1011\u103d\u102d\u102f\u1004\u103a")
            val oneOrTwo = setOf(
                "\u101b\u103e\u1031\u1037\u1015\u1030\u1038",
                "\u1014\u1031\u102c\u1000\u103a\u1015\u1030\u1038",
                "\u1014\u1031\u102c\u1000\u103a"
            )

            // For example, "3" then "8" gives "38" and switches to Amount; any later digit is
            // dropped while Number stays active.
            if (selectedKeyword.value != null && twoKeywords.contains(selectedKeyword.value)) {
                val allowedLen = 2
                if (numberInput.value.length < allowedLen) {
                    numberInput.value += d
                    if (numberInput.value.length >= allowedLen) activeField.value = ActiveField.Amount
                }
                return
            }

            if (selectedKeyword.value != null && oneOnlyKeywords.contains(selectedKeyword.value)) {
                val allowedLen = 1
                if (numberInput.value.length < allowedLen) {
                    numberInput.value += d
                    if (numberInput.value.length >= allowedLen) activeField.value = ActiveField.Amount
                }
                return
            }

            // The typed digit itself is discarded.
            if (selectedKeyword.value != null && noNumbersKeywords.contains(selectedKeyword.value)) {
                // no number entry; move straight to the amount field
                activeField.value = ActiveField.Amount
                return
            }

            if (selectedKeyword.value != null && oneOrTwo.contains(selectedKeyword.value)) {
                val allowedLen = 1
                if (numberInput.value.length < allowedLen) {
                    numberInput.value += d
                    if (numberInput.value.length >= allowedLen) activeField.value = ActiveField.Amount
                }
                return
            }

            // default behavior requires 3 digits
            if (numberInput.value.length < 3) {
                numberInput.value += d
                if (numberInput.value.length >= 3) activeField.value = ActiveField.Amount
            }
        }
    }
}
