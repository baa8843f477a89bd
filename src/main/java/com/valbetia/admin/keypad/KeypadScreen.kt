/*
 * Builds the keypad screen for one commission: two tappable input fields, a grid of keyword chips,
 * a four-column key grid, the list of added entries, and a total with a submit button. All entry
 * state lives in remembered values created here and handed to DigitInputHandler and
 * KeypadActionHandler, each built once per composition. Digit keys go to the first handler and
 * every other key to the second; this composable only reads the state back to draw it. Submit
 * passes a copy of the batches together with AppState's current date string and time id.
 */
package com.valbetia.admin.keypad

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valbetia.admin.ledger.AppState

/**
 * Eighteen keyword chips, laid out six per row in three rows.
 */
private val keywords = listOf(
    "ရှေ့ပူး", "နောက်ပူး", "နောက်", "ဘရိတ်", "အပါ", "ထွိုင်",
    "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်",
    "ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး", "ခွေ", "ခွေပူး", "အကပ်"
)

/**
 * Sixteen keys in rows of four. A key counts as a digit only if its first character is one, so R,
 * /, ENTER, DELETE, DELETE_ALL and OK all go to the action handler.
 */
private val keys = listOf("1", "2", "3", "R", "4", "5", "6", "/", "7", "8", "9", "ENTER",
    "DELETE", "0", "DELETE_ALL", "OK")

/** Keypad entry for one commission: typed entries are collected as batches and submitted. */
@Composable
fun KeypadScreen(
    commissionName: String,
    appState: AppState,
    onBack: () -> Unit,
    onSubmit: (List<Batch>, String, String) -> Unit
) {
    val ctx = LocalContext.current
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    val selectedKeyword = remember { mutableStateOf<String?>(null) }
    val numberInput = remember { mutableStateOf("") }
    val newAmountExpected = remember { mutableStateOf(false) }
    val amountDigits = remember { mutableStateOf("") }
    val editingReverse = remember { mutableStateOf(false) }
    val reverseAmountDigits = remember { mutableStateOf("") }
    val isReverse = remember { mutableStateOf(false) }
    val amountUseSlash = remember { mutableStateOf(false) }
    val originalInputText = remember { mutableStateOf("") }
    val batches = remember { mutableStateListOf<Batch>() }
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    val totalAmount = remember { mutableStateOf(0) }
    // Both handlers are remembered once and hold the state objects themselves rather than their
    // values, so their changes redraw this screen.
    val onDigit = remember {
        DigitInputHandler(activeField, selectedKeyword, numberInput, newAmountExpected,
            amountDigits, editingReverse, reverseAmountDigits)
    }
    val onAction = remember {
        KeypadActionHandler(ctx, activeField, numberInput, editingReverse, reverseAmountDigits,
            amountDigits, isReverse, selectedKeyword, amountUseSlash, originalInputText, batches,
            displayEntries, totalAmount, newAmountExpected)
    }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
            Text(commissionName, Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
        }
        Row {
            // Shows the typed number followed by the selected keyword, joined by a space; with no
            // keyword only the number appears.
            val number = listOfNotNull(numberInput.value, selectedKeyword.value).joinToString(" ")
            var amount = amountDigits.value
            // With reverse on, slash mode shows "amount / reverse amount" and otherwise "amount
            // R"; for example, 100 and 50 in slash mode show "100 / 50".
            if (isReverse.value) amount += if (amountUseSlash.value) " / ${reverseAmountDigits.value}" else " R"
            InputField(number, activeField.value == ActiveField.Number, Modifier.weight(1f)) {
                activeField.value = ActiveField.Number
            }
            InputField(amount, activeField.value == ActiveField.Amount, Modifier.weight(1f)) {
                activeField.value = ActiveField.Amount
            }
        }
        keywords.chunked(6).forEach { row ->
            Row {
                row.forEach { kw ->
                    val selected = selectedKeyword.value == kw
                    Text(kw, Modifier.weight(1f).padding(1.dp)
                        .border(1.dp, if (selected) Color.Red else Color.Gray)
                        .clickable {
                            // Choosing a keyword turns reverse off and sends further digits to the
                            // number field.
                            selectedKeyword.value = kw
                            isReverse.value = false
                            activeField.value = ActiveField.Number
                        }.padding(4.dp))
                }
            }
        }
        keys.chunked(4).forEach { row ->
            Row {
                row.forEach { key ->
                    OutlinedButton(onClick = { if (key[0].isDigit()) onDigit(key) else onAction(key) },
                        Modifier.weight(1f).padding(1.dp)) { Text(key) }
                }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(displayEntries.size) { i ->
                Text("${displayEntries[i].number} = ${displayEntries[i].amount}")
            }
        }
        Row {
            Text("Total: ${totalAmount.value}", Modifier.weight(1f).padding(12.dp))
            // batches.toList() passes a snapshot, so later changes to the state list do not alter
            // what was handed over.
            Button(onClick = {
                onSubmit(batches.toList(), appState.getCurrentDateString(), appState.getCurrentTime())
            }) { Text("Submit") }
        }
    }
}

@Composable
private fun InputField(text: String, active: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // A blue border marks the field that receives digits. The first padding sits outside the
    // border and the second inside the clickable area.
    Text(text, modifier.padding(2.dp).border(2.dp, if (active) Color.Blue else Color.Gray)
        .clickable(onClick = onClick).padding(10.dp))
}
