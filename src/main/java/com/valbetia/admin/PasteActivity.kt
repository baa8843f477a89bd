/*
 * Lets the user paste text, colours each line green or red as it parses or fails, and submits the
 * parsed amounts for one commission. Clipboard text is put on top of the current text with a "---"
 * separator, so the first section is always the newest paste. Edits trigger a delayed re-parse
 * that updates the colours and the "Last" and "Total" figures. On submit, if any line fails to
 * parse, a dialog offers a normalized version of the text. Amounts are then summed per number,
 * passed through the close and top-close checks, and stored as blocks in CommissionStore.
 */
package com.valbetia.admin

import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valbetia.admin.parser.CopyLogic
import com.valbetia.admin.store.CloseNumberStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SellerPrefs
import com.valbetia.admin.store.TopCloseNumberStore

/**
 * Needs a "commissionId" string extra; without it the screen closes at once.
 */
class PasteActivity : AppCompatActivity() {

    /**
     * Bound in onCreate after the commissionId check, so they are only used once that check has
     * passed.
     */
    private lateinit var etPasteArea:   EditText
    private lateinit var tvLastTotal:   TextView
    private lateinit var tvGrandTotal:  TextView
    private lateinit var tvHeaderTitle: TextView
    private lateinit var btnCancel:     Button
    private lateinit var btnPaste:      Button
    private lateinit var btnSubmit:     Button
    /**
     * Set once in onCreate; the non-null check there is what makes the later commissionId!! in
     * proceedSubmit hold.
     */
    private var commissionId: String? = null

    /**
     * Reads the id, binds the views, and sets the header from
     * CommissionActivity.staticCommissionList, leaving it empty when no entry has a matching id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paste)

        commissionId = intent.getStringExtra("commissionId")
        if (commissionId == null) {
            Toast.makeText(this, "Error: Commission ID not found.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        etPasteArea   = findViewById(R.id.etPasteArea)
        tvLastTotal   = findViewById(R.id.tvLastTotal)
        tvGrandTotal  = findViewById(R.id.tvGrandTotal)
        tvHeaderTitle = findViewById(R.id.tvTitle)
        btnCancel     = findViewById(R.id.btnCancel)
        btnPaste      = findViewById(R.id.btnPaste)
        btnSubmit     = findViewById(R.id.btnSubmit)

        val selectedCommissionName = CommissionActivity.staticCommissionList
            .firstOrNull { it.commissionId == commissionId }?.name ?: ""
        tvHeaderTitle.text = selectedCommissionName

        etPasteArea.addTextChangedListener(textWatcher)

        btnCancel.setOnClickListener { finish() }
        btnPaste.setOnClickListener  { pasteFromClipboard() }
        btnSubmit.setOnClickListener { submitEntriesWithReview() }
    }

    /**
     * Only the first clip item is used; with no primary clip, or an empty clip, nothing changes.
     */
    private fun pasteFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (clipboard.hasPrimaryClip()) {
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val pasteData = clip.getItemAt(0).text.toString()
                val current   = etPasteArea.text.toString()
                // The new paste goes first, so validateAndHighlightText treats the first "---"
                // section as the latest paste; for example "A" pasted over "B" gives "A\n---\nB".
                val newText   = if (current.isNotEmpty()) "$pasteData\n---\n$current" else pasteData
                etPasteArea.setText(newText)
                // Moves the cursor to the start, where the new text was put.
                etPasteArea.setSelection(0)
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // Normalize + Review copy
    // --------------------------------------------------------------------------------------

    private fun localNormalize(raw: String): String =
        raw.lines().map { it.trimEnd() }.joinToString("\n") { line ->
            val trimmed = line.trim()
            // Rewrites each line on its own, and the first matching branch wins, so order matters.
            // For example "9 2 61 R1000" first becomes "9.2.61.R1000", then ".R" turns into " R"
            // to give "9.2.61 R1000"; "12 dels" becomes "1.2 ngo".
            when {
                // Separator lines are kept exactly, so the sections still line up after
                // normalizing.
                trimmed == "---" -> trimmed
                trimmed.isEmpty() -> ""

                // "9-2-61R1000" / "9/2/61R1000" / "9 2 61 R1000"
                Regex("""^(\d)\D+(\d)\D+(\d{2})\s*R\s*(\d+)$""", RegexOption.IGNORE_CASE)
                    .matches(trimmed) -> trimmed.replace(Regex("""[^\dR]""", RegexOption.IGNORE_CASE), ".")
                    .replace(Regex("""\.R""", RegexOption.IGNORE_CASE), " R")

                // 2 digits / del 2 digits => ngo
                Regex("""^\d{2}\s*(folio|dels?|del)$""", RegexOption.IGNORE_CASE)
                    .matches(trimmed) -> Regex("""\d{2}""").find(trimmed)!!
                    .value.map { it.toString() }.joinToString(".") + " ngo"

                // "====" / "=" / "==?" => ==
                trimmed == "====" || trimmed == "=" || trimmed == "==?" -> "=="

                // kyat, ks, .00k, 000p => *
                trimmed.lowercase().let {
                    // The match uses the lowercased line, but the result keeps only the digits, so
                    // "5000ks" becomes "5000*".
                    it.endsWith("kyat") || it.endsWith("ks") ||
                            it.endsWith(".00k") || it.endsWith("000p")
                } -> trimmed.replace(Regex("""\D"""), "") + "*"

                // slash/star with letters around
                Regex("""[a-z]\s*[/*]\s*[a-z]""").containsMatchIn(trimmed) ->
                    Regex("""[/*]""").replace(trimmed, "=")

                // ends with [-.+#] => *
                Regex("""[-.+#]$""").containsMatchIn(trimmed) ->
                    trimmed.replace(Regex("""[-.+#]$"""), "*")

                // commas + letters
                Regex("""^[\d,x]+=[\d,r]+$""", RegexOption.IGNORE_CASE).matches(trimmed) ->
                    trimmed.replace(",", "")

                // "12-50" etc (3-5 digits). If Phone OR Top keyword => '.', otherwise '='
                Regex("""^\d{3,5}-\d{3,5}$""").matches(trimmed) -> {
                    // Checks the line against the listed phone and top keywords, in any case.
                    val hasPhoneOrTop = Regex(
                        """(phone|ဖုန်း|ဖုန်းထိပ်|top|ထိပ်|ဟော်ကြာ|ကြာ)""",
                        RegexOption.IGNORE_CASE
                    ).containsMatchIn(trimmed)
                    if (hasPhoneOrTop) trimmed.replace("-", ".") else trimmed.replace("-", "=")
                }

                // Checked only after every earlier branch has failed to match.
                trimmed.contains("780*7770") -> trimmed.replace("*", ".")
                // Only lines that start with "41." or "50." get the "(Change) " prefix; the rest
                // of the line is left as it is.
                trimmed.startsWith("41.") -> "(Change) $trimmed"
                trimmed.startsWith("50.")  -> "(Change) $trimmed"

                else -> trimmed
            }
        }

    /**
     * Builds the dialog text: both totals, how many lines failed to parse, up to five
     * original-to-normalized pairs, and a fixed guide block at the end.
     */
    private fun buildReviewMessage(
        original: String,
        normalized: String,
        origTotal: Int,
        normTotal: Int,
        origSuccessful: List<String>
    ): String {
        val origLines = original.lines()
        val normLines = normalized.lines()
        // localNormalize keeps the line count, so the lists normally match; if they did not, each
        // line would be paired with itself and then skipped by the ot == nt check.
        val pairs     = origLines.zip(if (normLines.size == origLines.size) normLines else origLines)

        val suggestions = StringBuilder()
        var shown = 0
        // Limits the dialog to five suggestions.
        val maxShow = 5

        // Trimmed here, so lines with different outside spacing still count as parsed.
        val cleanedSuccess = origSuccessful.map { it.trim() }.toSet()
        // Counts every non-blank, non-separator line that did not parse, even ones normalization
        // leaves unchanged, so this can be larger than the number of suggestions shown.
        val fixableCount   = origLines.count { line ->
            val t = line.trim()
            t.isNotEmpty() && t != "---" && !cleanedSuccess.contains(t)
        }

        for ((o, n) in pairs) {
            val ot = o.trim()
            val nt = n.trim()
            if (ot.isEmpty() || ot == "---") continue
            if (cleanedSuccess.contains(ot)) continue
            // Lines that normalization did not change give no suggestion.
            if (ot == nt) continue
            // Each suggestion shows the trimmed original and then its normalized form, between
            // fixed label text.
            suggestions.append("- \u1015\u102d\u102f\u1004\u103a\u1038\u1019\u103e\u1015\u102f\u1010\u103a: \n  \u1010\u1019\u100a\u103a -> \u1010\u1019\u100a\u103a\u1015\u102b\u104b \n  $ot\n  \u1010\u1014\u103a\u1015\u102f\u1036\u1038 -> \n  $nt\n")
            shown++
            if (shown >= maxShow) break
        }

        val cheat = "\n\u1019\u101f\u1014\u103a\u1000\u1014\u103a\u101e\u1031\u102c\u1000\u103a \u1015\u1031\u1010\u103d\u1031\u1037 \u1025\u101e\u1031\u102c\u1004\u103a\u1038\u1015\u103c\u103e\u1030\u1010\u1030\u1038\n- 12.34.56=5000\n- 12.34.56=5000 R1000\n- 01 7500 x2 (\u1016\u103c\u1031\u102c\u1004\u103a\u1038 \u1000\u103c\u102c\u1038 x / \u00d7 / \u1021\u1006\u1031\u102c)\n- 90R5000 \u1016\u103c\u1031\u102c\u1004\u103a\u1038 90 = R5000\n- 2749 \u1001\u103d\u1031\u102c\u1004\u103a\u1038 \u1001\u1031\u102c\u1000\u103a + \u1010\u1005\u103a\u1019\u103b\u102c\u1038: \"2749 \u1001\u103d\u1031\u102c\u1004\u103a 3000\" / \"2749 \u1001\u1031\u102c 3000\"\n- 12,34,56=5000 (comma \u101b\u1019\u103e\u1031\u102c\u1004\u103a \u1005\u102c\u1015\u103a\u1000\u103c\u102c\u1038)\n".trim()

        return buildString {
            append("\nOriginal Total: $origTotal")
            append("\nNormalized Total: $normTotal")
            append("\n\n\u1019\u1019\u103e\u102f\u1036\u1038\u1015\u103c\u1031\u102c\u1000\u103a \u101c\u102d\u102f\u1036\u1037\u1019\u103b\u102c\u1038: $fixableCount \u1000\u103d\u1014\u103a\n\n\u1021\u1000\u103a\u1001\u103b\u1014\u103a\u1038\u1015\u1004\u103a\u1038 \u1015\u103c\u100a\u103a\u1001\u103b\u102c\u1038\u1019\u103e\u102f\u1015\u103c\u1031\u102c\u1000\u103a (\u1010\u1019\u100a\u103a -> \u1010\u1019\u100a\u103a\u1015\u102b\u104b):\n")
            // When nothing changed, a fixed fallback line is shown in place of the suggestions.
            append(if (shown > 0) suggestions.toString() else "- \u1015\u1019\u103a\u1010\u103a\u1015\u103a\u101e\u103e\u1004\u103a\u1038 \u1015\u103c\u100a\u103a\u1000\u103c\u102c\u1038\u1019\u103e\u102f\u1036\u1038\u101c\u102e\u1000\u103a\u101e\u1004\u103a\u1038 \u1019\u103b\u102c\u1038")
            append("\n\n")
            append(cheat)
            append("\n")
        }.trim()
    }

    // --------------------------------------------------------------------------------------
    // Live validation (highlighting)
    // --------------------------------------------------------------------------------------
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged (s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Debounces validation: each edit cancels the pending run and schedules a new one, so it
        // runs once, 300 ms after the last change.
        override fun afterTextChanged(s: Editable?) {
            if (s != null) {
                handler.removeCallbacks(validationRunnable)
                handler.postDelayed(validationRunnable, 300)
            }
        }
    }

    /**
     * Tied to the main looper, so validationRunnable updates views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val validationRunnable = Runnable { validateAndHighlightText() }

    private fun validateAndHighlightText() {
        val fullText = etPasteArea.text.toString()
        // Splits on the "\n---\n" separator added by pasteFromClipboard; part 0 is the newest
        // paste.
        val parts    = fullText.split("\n---\n")
        val lastPart = parts.firstOrNull() ?: ""

        // "Last" is the sum of every parsed amount in the first part only.
        val lastResult = CopyLogic.parse(lastPart)
        val lastTotal  = lastResult.values.flatten().sumOf { it.amount }
        tvLastTotal.text = "Last: $lastTotal"

        var grandTotal = 0
        val allSuccessfulLines = mutableSetOf<String>()
        // Each part is parsed on its own; for example parts totalling 3000 and 2000 show "Last:
        // 3000" and "Total: 5000".
        parts.forEach { part ->
            val res = CopyLogic.parse(part)
            grandTotal += res.values.flatten().sumOf { it.amount }
            // The parse result keys are checked against trimmed lines when choosing colours below.
            allSuccessfulLines.addAll(res.keys)
        }
        tvGrandTotal.text = "Total: $grandTotal"

        val spannable = SpannableString(fullText)
        var currentPos = 0
        // The green or red span covers the whole untrimmed line, and separator and blank lines get
        // no span.
        fullText.split('\n').forEach { line ->
            val trimmedLine = line.trim()
            if (trimmedLine.isNotEmpty() && trimmedLine != "---") {
                val color = if (allSuccessfulLines.contains(trimmedLine))
                    ContextCompat.getColor(this, R.color.primary_green)
                else
                    ContextCompat.getColor(this, R.color.text_red)

                spannable.setSpan(
                    ForegroundColorSpan(color),
                    currentPos,
                    currentPos + line.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Adds one for the '\n' removed by split, so the next span starts at the right offset.
            currentPos += line.length + 1
        }

        // The watcher is removed while the styled text is set, so that setText does not schedule
        // another validation and loop; the cursor end is saved and put back.
        etPasteArea.removeTextChangedListener(textWatcher)
        val selection = etPasteArea.selectionEnd
        etPasteArea.setText(spannable)
        etPasteArea.setSelection(selection)
        etPasteArea.addTextChangedListener(textWatcher)
    }

    /**
     * Each line is parsed on its own; if every line parses (this includes empty text), the text is
     * submitted with no dialog.
     */
    private fun submitEntriesWithReview() {
        val original = etPasteArea.text.toString()
        val lines = original.lines().map { it.trim() }.filter { it.isNotEmpty() && it != "---" }
        val parsedLines = lines.filter { CopyLogic.parse(it).isNotEmpty() }
        if (parsedLines.size == lines.size) {
            proceedSubmit(original)
            return
        }
        // Some lines do not parse: offer the normalized text for review before submitting.
        fun total(text: String) = CopyLogic.parse(text).values.flatten().sumOf { it.amount }
        // The dialog compares the totals of both versions, and the user chooses the normalized
        // text, the original text, or cancel.
        val normalized = localNormalize(original)
        AlertDialog.Builder(this)
            .setTitle("Review")
            .setMessage(buildReviewMessage(original, normalized, total(original), total(normalized), parsedLines))
            .setPositiveButton("Normalized") { _, _ -> proceedSubmit(normalized) }
            .setNeutralButton("Original") { _, _ -> proceedSubmit(original) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // --------------------------------------------------------------------------------------
    // Submit
    // --------------------------------------------------------------------------------------
    private fun proceedSubmit(text: String) {
        // Logs the full text and, below, at most five items for each parsed line.
        Log.d("PasteDebug", "==================")
        Log.d("PasteDebug", "Full text being parsed:")
        Log.d("PasteDebug", text)
        Log.d("PasteDebug", "==================")

        val parseResultByLine = CopyLogic.parse(text)
        // Stops with a toast and keeps the screen open when nothing parses.
        if (parseResultByLine.isEmpty()) {
            Toast.makeText(this, "No valid entries to submit.", Toast.LENGTH_SHORT).show()
            return
        }

        parseResultByLine.forEach { (line, items) ->
            Log.d("PasteDebug", "Line: '$line' -> ${items.size} items")
            items.take(5).forEach { item ->
                Log.d("PasteDebug", "  ${item.number} = ${item.amount}")
            }
            if (items.size > 5) Log.d("PasteDebug", "  ... and ${items.size - 5} more")
        }

        // Amounts for the same number within one line are merged; for example 12=500 and 12=300 in
        // a line become one entry 12=800, and the block total is the sum of its entries.
        val submissionBlocks = parseResultByLine.map { (line, items) ->
            val entriesForLine: List<CommissionStore.SubmissionEntry> =
                items.groupBy { it.number }
                    .map { (number, itemsForNum) ->
                        CommissionStore.SubmissionEntry(
                            number = number,
                            amount = itemsForNum.sumOf { it.amount }
                        )
                    }

            CommissionStore.SubmissionBlock(
                rawText = line,
                total = entriesForLine.sumOf { it.amount },
                entries = entriesForLine
            )
        }

        // Flatten to check close numbers
        val allNumbersAggregated = mutableMapOf<String, Int>()
        // Sums again across blocks, so a number that appears in several lines is checked once with
        // its total amount; for example 12=800 and 12=200 give 12=1000.
        for (block in submissionBlocks) {
            for (entry in block.entries) {
                allNumbersAggregated[entry.number] =
                    (allNumbersAggregated[entry.number] ?: 0) + entry.amount
            }
        }

        // Runs the closed-number check first, then the top-close check on what it returns; both
        // results come back through callbacks.
        val allValidItemsBeforeClose = allNumbersAggregated.map {
            CloseNumberStore.Entry(it.key, it.value)
        }

        // First pass: filter closed numbers
        CloseNumberStore.resolveEntries(this, allValidItemsBeforeClose) { postCloseEntries ->
            // Then filter top-closed numbers
            TopCloseNumberStore.resolveEntries(
                this,
                postCloseEntries.map { TopCloseNumberStore.Entry(it.number, it.amount) }
            ) { finalValidEntries ->
                val allowedNumbers = finalValidEntries.map { it.number }.toSet()
                // Returns only from the inner callback; nothing is stored and the screen stays
                // open.
                if (allowedNumbers.isEmpty()) {
                    Toast.makeText(this, "No entries left to submit after filtering.", Toast.LENGTH_SHORT).show()
                    return@resolveEntries
                }

                // Only the set of allowed numbers is used here, so each block keeps its own
                // per-line amounts; blocks left with no entries are dropped, and the totals are
                // summed again.
                val finalBlocks = submissionBlocks.mapNotNull { block ->
                    val finalBlockEntries = block.entries.filter { allowedNumbers.contains(it.number) }
                    if (finalBlockEntries.isNotEmpty()) {
                        block.copy(
                            entries = finalBlockEntries,
                            total = finalBlockEntries.sumOf { it.amount }
                        )
                    } else null
                }

                if (finalBlocks.isNotEmpty()) {
                    // The stored submission carries the date and sales time id read from
                    // SellerPrefs at this moment.
                    val selectedDate = SellerPrefs.getSelectedDate(this)
                    val salesTimeId = SellerPrefs.getCurrentSalesTimeId(this)
                    CommissionStore.addSubmission(commissionId!!, finalBlocks, selectedDate, salesTimeId)
                    Toast.makeText(this, "\u1005\u102c\u101b\u1004\u103a\u1038\u1010\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
                    // Closes the screen only after a successful store.
                    finish()
                } else {
                    Toast.makeText(this, "No entries left after filtering.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
