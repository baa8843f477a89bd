/*
 * Shows a Compose keypad screen for one commission, found by an id passed in the intent, and turns
 * the submitted order blocks into a saved submission. On submit, three-digit numbers are pulled
 * from each entry label and passed through CloseNumberStore, then TopCloseNumberStore. Only
 * numbers that come back from both are kept in each block. A non-empty result is added through
 * CommissionStore with a toast and an acknowledgement tone, and the activity then finishes whether
 * or not anything was saved.
 */
package com.valbetia.admin

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.valbetia.admin.keypad.KeypadScreen
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.TopCloseNumberStore
import com.valbetia.admin.ui.rememberAppState

class KeypadActivity : ComponentActivity() {
    /**
     * Nullable because construction can throw; every use goes through a safe call, so a missing
     * generator only skips the sound.
     */
    private var toneGenerator: ToneGenerator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val commissionId = intent.getStringExtra("EXTRA_COMMISSION_ID")
        // Without an id there is nothing to look up or submit to, so the activity closes before
        // any content is set.
        if (commissionId == null) {
            finish()
            return
        }
        // An id with no match in the static list still opens the screen; the name falls back to
        // "Unknown".
        val commission = CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }
        val commissionName = commission?.name ?: "Unknown"

        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        } catch (e: Exception) {
            // If tone init fails, we still continue (only tone is skipped)
            toneGenerator = null
        }

        setContent {
            MaterialTheme {
                Surface {
                    val appState = rememberAppState()
                    KeypadScreen(
                        commissionName = commissionName,
                        appState = appState,
                        onBack = { finish() },
                        onSubmit = { orderBlocks, date, timeOfDay ->
                            if (commissionId.isNullOrEmpty() || orderBlocks.isEmpty()) {
                                // No blocks, or an empty id (the null case was ruled out above),
                                // closes the screen without saving anything.
                                finish()
                                return@KeypadScreen
                            }
                            // Pull 3-digit numbers out of each label; a label without any is used as-is
                            val allEntries = orderBlocks.flatMap { it.numbers }
                            val threeDigitRegex = Regex("\\d{3}")
                            val closeEntries = allEntries.flatMap { (labelOrNum, amount) ->
                                val matches = threeDigitRegex.findAll(labelOrNum).map { it.value }.toList()
                                // Each match carries the entry's full amount, so "123/456" with 50
                                // gives 123→50 and 456→50; a label like "12" has no match and is
                                // used whole.
                                val numsToUse = if (matches.isNotEmpty()) matches else listOf(labelOrNum)
                                numsToUse.map { it to amount }
                            }
                            val closeInput = closeEntries.map { CloseNumberStore.Entry(it.first, it.second) }
                            CloseNumberStore.resolveEntries(this@KeypadActivity, closeInput) { resolvedCloseEntries ->
                                val topCloseInput = resolvedCloseEntries.map { TopCloseNumberStore.Entry(it.number, it.amount) }
                                // Runs inside the CloseNumberStore callback, so top-close
                                // resolution only ever sees numbers that close resolution
                                // returned.
                                TopCloseNumberStore.resolveEntries(this@KeypadActivity, topCloseInput) { resolvedTopClose ->
                                    val withRemaining = resolvedTopClose.groupBy { it.number }.mapValues { (_, list) -> list.sumOf { it.amount } }
                                    val submissionBlocks = orderBlocks.mapNotNull { block ->
                                        val entries = block.numbers.flatMap { (labelOrNum, amount) ->
                                            // Same threeDigitRegex; only numbers still present after resolving are kept
                                            val matches = threeDigitRegex.findAll(labelOrNum).map { it.value }.toList()
                                            val numsToUse = if (matches.isNotEmpty()) matches else listOf(labelOrNum)
                                            // Kept entries use the amount typed in the block, not
                                            // the resolved amount, and numbers missing from
                                            // withRemaining are dropped.
                                            numsToUse.filter { num -> withRemaining[num] != null }.map { CommissionStore.SubmissionEntry(it, amount) }
                                        }
                                        // A block with no surviving numbers is dropped; "123 456"
                                        // at 50 with both kept totals 100.
                                        if (entries.isEmpty()) null else CommissionStore.SubmissionBlock(block.rawText, entries.sumOf { it.amount }, entries)
                                    }
                                    if (submissionBlocks.isNotEmpty()) {
                                        CommissionStore.addSubmission(commissionId, submissionBlocks, date, timeOfDay)
                                        Toast.makeText(this@KeypadActivity, "စာရင်းတင်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                        // Confirmation sound
                                        try {
                                            // Guarded so that a tone failure cannot stop the
                                            // finish() that follows.
                                            toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
                                        } catch (e: Exception) { /* Tone fail — no effect on flow */ }
                                    }
                                    finish()
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the generator's native audio resources, and clearing the field means no later call
        // can reach the released object.
        toneGenerator?.release()
        toneGenerator = null
    }
}
