/*
 * Shows one saved voucher (a submission of a commission), picked by the commissionId and
 * submissionIndex intent extras, as a header and a list of its blocks with their totals. Voucher
 * data comes from CommissionStore, and the commission's name and rate come from
 * CommissionActivity.staticCommissionList. Tapping a block opens a dialog of its entries;
 * long-pressing a block deletes it in the store, and reloadSubmissionAndRefresh then rereads the
 * voucher. The copy icon puts a text voucher on the clipboard, and its long press offers saving a
 * rendered JPEG or printing the on-screen card. Commission is the rate as a whole-number percent
 * of the total, rounded down by Long division.
 */
package com.valbetia.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import androidx.print.PrintHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.SalesTimeStore

import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Applies a text appearance style resource to this TextView
fun TextView.setStyle(styleRes: Int) {
    TextViewCompat.setTextAppearance(this, styleRes)
}

/**
 * Every store lookup uses the same commissionId and submissionIndex extras, so all actions work on
 * one position in the commission's submission list.
 */
class VoucherDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. reloadSubmissionAndRefresh uses it, and that call only comes from a
     * dialog opened through this adapter, so it is set by then.
     */
    private lateinit var adapter: RecyclerView.Adapter<VH>

    /**
     * Shared by the block list and the entries dialog; both inflate item_number_row, so that
     * layout must keep tvNum and tvAmount.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.tvNum)
        val amount: TextView = v.findViewById(R.id.tvAmount)
    }

    /**
     * Any early return below comes after setContentView, so a bad extra leaves the bare layout on
     * screen with no list or listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voucher_detail)

        // intent extras
        val commissionId = intent.getStringExtra("commissionId") ?: return
        // The -1 default fails takeIf, so a missing index stops setup the same way a missing id
        // does.
        val index = intent.getIntExtra("submissionIndex", -1).takeIf { it >= 0 } ?: return

        // main submissions list
        val allSubs = CommissionStore.getSubmissions(commissionId)
        val item = allSubs.getOrNull(index) ?: return

        val commission = CommissionActivity.staticCommissionList.find { it.commissionId == commissionId }
        // A missing or non-numeric rate becomes 0, so commission is 0 and the net equals the
        // total.
        val commissionRate = commission?.commissionRate?.toLongOrNull() ?: 0L

        val total = item.total

        // Header line 1: name + time
        val timeText12 = to12h(item.timestamp)

        val salesTimes = SalesTimeStore.getSalesTimes(this)
        // timeOfDay is matched against SalesTime ids; with no match the name is empty and the
        // header shows empty brackets.
        val salesTimeObj = salesTimes.find { it.id == item.timeOfDay }
        val salesTimeName = salesTimeObj?.name ?: ""

        // Plain string equality, so it only matches when item.date is stored in ISO year-month-day
        // form.
        val isTodayVoucher = (item.date == LocalDate.now()
            .format(DateTimeFormatter.ISO_LOCAL_DATE))
        val dayLabel = if (isTodayVoucher) "ဒီနေ့ - " else ""

        // Reorders an ISO date into day.month.year; anything LocalDate cannot parse is shown
        // exactly as stored.
        val displayDate = try {
            LocalDate.parse(item.date)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } catch (e: Exception) { item.date }

        findViewById<TextView>(R.id.tvHeaderName).text = buildString {
            append("အမည် : ${commission?.name ?: "-"}")
            if (timeText12.isNotEmpty()) append("   $timeText12")
        }

        // Header line 2: date + daypart
        findViewById<TextView>(R.id.tvHeaderDate).text =
            "$displayDate ( $dayLabel$salesTimeName )"

        // ---------------- COPY BUTTON ----------------
        val ivCopy = findViewById<ImageView>(R.id.ivCopyVoucher)

        ivCopy.setOnClickListener {
            // The voucher is read again, so blocks deleted on this screen are left out of the copy.
            val current = CommissionStore.getSubmissions(commissionId).getOrNull(index)
                ?: return@setOnClickListener
            // Example: total 999 at rate 12 gives 11988 / 100 = 119 (rounded down), so the net is
            // 880.
            val commissionAmount = (current.total * commissionRate) / 100
            val netTotal = current.total - commissionAmount

            val voucherText = buildString {

                append("အမည် : ${commission?.name ?: "-"}")
                if (timeText12.isNotEmpty()) append("   $timeText12")
                append("\n")
                append("$displayDate ( $dayLabel$salesTimeName )\n\n")

                // Entries are listed in block order and then entry order, unsorted, unlike the
                // saved image, which sorts by number.
                for (blk in current.blocks) {
                    for (e in blk.entries) {
                        append("${e.number} = ${e.amount}\n")
                    }
                }

                append("-----------------------\n")
                append("စုစုပေါင်း: ${current.total}\n")
                append("ကော်မရှင်ခ: $commissionAmount\n")
                append("ကျန်ငွေ: $netTotal")
            }

            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("voucher", voucherText)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(this, "ကော်ပီယူပီးပါပီ ။", Toast.LENGTH_SHORT).show()
        }
        // ---------------------------------------------

        // save image & print on long press
        ivCopy.setOnLongClickListener { v ->
            val popup = PopupMenu(this, v)
            // The handler below matches these titles as strings, so renaming a label means
            // changing the matching branch too.
            popup.menu.add("Save Photo")
            popup.menu.add("Print")

            popup.setOnMenuItemClickListener { menu ->
                when (menu.title) {

                    "Save Photo" -> {
                        saveVoucherAsImage()
                        true
                    }

                    "Print" -> {
                        printVoucher()
                        true
                    }

                    else -> false
                }
            }
            popup.show()
            // Returning true consumes the long press, so the copy click does not also fire.
            true
        }

        val rv = findViewById<RecyclerView>(R.id.rvDetail)
        rv.layoutManager = LinearLayoutManager(this)
        // A copy owned by this screen. The adapter reads it, and reloadSubmissionAndRefresh
        // refills this same instance, so the adapter sees the changes.
        val blocksMutable = item.blocks.toMutableList()

        adapter = object : RecyclerView.Adapter<VH>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_number_row, parent, false)
                return VH(v)
            }

            override fun getItemCount() = blocksMutable.size

            override fun onBindViewHolder(holder: VH, position: Int) {
                val block = blocksMutable[position]
                holder.num.text = block.rawText
                holder.amount.text = block.total.toString()

                holder.itemView.setOnLongClickListener {
                    // The position is read at click time rather than captured at bind, because
                    // deletions shift rows after binding.
                    val pos = holder.adapterPosition
                    if (pos == RecyclerView.NO_POSITION || pos >= blocksMutable.size)
                        return@setOnLongClickListener true

                    val b = blocksMutable[pos]

                    AlertDialog.Builder(this@VoucherDetailActivity)
                        .setTitle("ဖျက်ရန်")
                        .setMessage("'${b.rawText}' ကို ဖျက်မှာ သေချာပြီလား?")
                        .setNegativeButton("မဖျက်ပါ", null)
                        .setPositiveButton("ဖျက်မည်") { _, _ ->
                            // Deleting the last block drops the voucher, and the next one moves up.
                            val voucherGone = blocksMutable.all { it.rawText == b.rawText }
                            // voucherGone is worked out before this call from the list as shown:
                            // it is true when every block has the chosen block's rawText.
                            CommissionStore.deleteSubmissionBlock(commissionId, index, b.rawText)
                            reloadSubmissionAndRefresh(commissionId, index, blocksMutable, voucherGone)
                        }
                        .show()

                    true
                }

                holder.itemView.setOnClickListener {
                    val pos = holder.adapterPosition
                    if (pos == RecyclerView.NO_POSITION || pos >= blocksMutable.size)
                        return@setOnClickListener

                    val clickedBlock = blocksMutable[pos]

                    // A fresh RecyclerView and adapter are built on each tap and bound to the
                    // block captured at click time.
                    val rvEntries = RecyclerView(this@VoucherDetailActivity).apply {
                        layoutManager = LinearLayoutManager(this@VoucherDetailActivity)
                        adapter = object : RecyclerView.Adapter<VH>() {
                            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                                val v = LayoutInflater.from(parent.context)
                                    .inflate(R.layout.item_number_row, parent, false)
                                return VH(v)
                            }

                            override fun getItemCount() = clickedBlock.entries.size

                            override fun onBindViewHolder(holder: VH, position: Int) {
                                val d = clickedBlock.entries[position]
                                holder.num.text = d.number
                                holder.amount.text = d.amount.toString()
                            }
                        }
                    }

                    // The values are raw pixels, not dp, so the spacing differs with screen
                    // density.
                    rvEntries.setPadding(48, 16, 48, 16)

                    AlertDialog.Builder(this@VoucherDetailActivity)
                        .setTitle(clickedBlock.rawText)
                        .setView(rvEntries)
                        .setPositiveButton("ပိတ်မည်", null)
                        .show()
                }
            }
        }

        rv.adapter = adapter

        findViewById<TextView>(R.id.tvTotal).text = total.toString()
    }

    /**
     * Rereads the voucher at the same index after a delete. It either closes the screen or swaps
     * in the new blocks and total.
     */
    private fun reloadSubmissionAndRefresh(
        commissionId: String,
        index: Int,
        blocksMutable: MutableList<CommissionStore.SubmissionBlock>,
        voucherGone: Boolean
    ) {
        // When the voucher on screen is gone, the screen closes, whether or not others follow it.
        val updated = CommissionStore.getSubmissions(commissionId).getOrNull(index)
        if (voucherGone || updated == null) {
            Toast.makeText(this, "ဤဘောင်ချာကို ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Clearing and refilling in place keeps the list instance the adapter holds; assigning a
        // new list would leave the adapter on the old one.
        blocksMutable.clear()
        blocksMutable.addAll(updated.blocks)
        findViewById<TextView>(R.id.tvTotal).text = updated.total.toString()
        // The whole list is replaced, so no finer change notification would be accurate.
        adapter.notifyDataSetChanged()
    }

    private fun saveVoucherAsImage() {
        try {
            val inflater = LayoutInflater.from(this)
            // Inflated without a parent because the view is never attached; it is only measured
            // and drawn into a bitmap.
            val voucherView = inflater.inflate(R.layout.voucher_image_layout, null)

            // The extras are read again because this runs from the popup menu, outside onCreate's
            // locals.
            val commissionId = intent.getStringExtra("commissionId") ?: return
            val index = intent.getIntExtra("submissionIndex", -1)
            if (index < 0) return

            val allSubs = CommissionStore.getSubmissions(commissionId)

            // The index counts within all submissions, as on screen, so the voucher saved is the
            // one shown.
            val item = allSubs.getOrNull(index) ?: return

            val commission = CommissionActivity.staticCommissionList.find {
                it.commissionId == commissionId
            }
            val commissionRate = commission?.commissionRate?.toLongOrNull() ?: 0L

            val total = item.total
            val commissionAmount = (total * commissionRate) / 100
            val netTotal = total - commissionAmount

            // entries from all blocks, sorted by number
            val allNumbers = item.blocks.flatMap { it.entries }
                .sortedBy { it.number }

            // The voucher number is the 1-based position of this submission in the commission's
            // list.
            voucherView.findViewById<TextView>(R.id.tvVoucherNo).text = "NO: ${index + 1}"
            voucherView.findViewById<TextView>(R.id.tvVoucherName).text =
                "အမည် : ${commission?.name ?: "-"}"

            // Any value other than exactly "morning" gets the evening label; the SalesTimeStore
            // names used on screen are not consulted.
            val sessionMm =
                if (item.timeOfDay == "morning") "မနက်" else "ညနေ"

            voucherView.findViewById<TextView>(R.id.tvVoucherDate).text =
                "DATE: ${formatDate(item.date)} ( $sessionMm )"

            val container = voucherView.findViewById<LinearLayout>(R.id.llEntriesContainer)
            // US grouping, so 1234567 prints as 1,234,567.
            val numberFormat = NumberFormat.getNumberInstance(Locale.US)

            allNumbers.forEachIndexed { idx, entry ->

                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }

                val tvNo = TextView(this).apply {
                    text = (idx + 1).toString()
                    setStyle(R.style.VoucherTableCell)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0.5f
                    )
                }

                val tvNum = TextView(this).apply {
                    text = entry.number
                    setStyle(R.style.VoucherTableCell)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                }

                val tvAmt = TextView(this).apply {
                    text = numberFormat.format(entry.amount)
                    setStyle(R.style.VoucherTableCell)
                    textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.5f
                    )
                }

                row.addView(tvNo)
                row.addView(tvNum)
                row.addView(tvAmt)
                container.addView(row)
            }

            voucherView.findViewById<TextView>(R.id.tvVoucherTotal).text =
                "စုစုပေါင်း = ${numberFormat.format(total)}"

            voucherView.findViewById<TextView>(R.id.tvVoucherCommission).text =
                "ကော်မရှင်ခ = ${numberFormat.format(commissionAmount)}"

            voucherView.findViewById<TextView>(R.id.tvVoucherNet).text =
                "ကော်နုတ်ပီး = ${numberFormat.format(netTotal)}"

            // The width is fixed at 1080 px, and the height is left unspecified so the view
            // measures its full content height.
            val width = 1080
            voucherView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            // Layout must run before width and height are read; without it both stay 0 and
            // createBitmap throws.
            voucherView.layout(0, 0, voucherView.measuredWidth, voucherView.measuredHeight)

            val bitmap = Bitmap.createBitmap(
                voucherView.width,
                voucherView.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            voucherView.draw(canvas)

            val filename = "voucher_${System.currentTimeMillis()}.jpg"

            // From Android Q on, the image goes through MediaStore into Pictures/Vouchers. Older
            // versions write straight into the public Pictures directory, which there requires
            // storage write permission.
            val fos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Vouchers")
                }

                val uri = contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                // A null uri from insert leaves fos null, which is handled by the throw below.
                uri?.let { contentResolver.openOutputStream(it) }

            } else {
                val dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                ).resolve("Vouchers")

                if (!dir.exists()) dir.mkdirs()
                FileOutputStream(File(dir, filename))
            }

            // use closes the stream even if compress fails; a null stream is turned into an
            // exception so the catch shows the failure toast.
            fos?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                Toast.makeText(this, "ရုပ်ပုံသိမ်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            } ?: throw Exception("OutputStream is null")

        } catch (e: Throwable) {
            e.printStackTrace()
            Toast.makeText(
                this,
                "သိမ်းဆည်းမှုမအောင်မြင်ပါ: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun printVoucher() {
        try {
            // Prints the card exactly as it is laid out on screen, not the sorted table used for
            // the saved image.
            val content = findViewById<MaterialCardView>(R.id.cardRoot)

            // If the card has not been laid out yet, its size is 0 and createBitmap throws, which
            // ends in the failure toast.
            val bmp = Bitmap.createBitmap(
                content.width,
                content.height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bmp)
            content.draw(canvas)

            val printHelper = PrintHelper(this)
            // FIT scales the whole bitmap to fit inside the page, keeping its aspect ratio.
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            printHelper.printBitmap("Voucher", bmp)

        } catch (e: Throwable) {
            Toast.makeText(this, "Print မအောင်မြင်ပါ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Expects year-month-day separated by hyphens. The month number picks an upper-case English
     * abbreviation, so month 3 gives day-MAR-year.
     */
    private fun formatDate(rawDate: String): String {
        return try {
            val parts = rawDate.split("-")
            val year = parts[0]
            val month = parts[1].toInt()
            val day = parts[2]
            // A month outside 1–12, a non-numeric month or too few parts throws, and the raw
            // string is returned instead.
            val monthName = listOf("JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC")[month -1]
            "$day-$monthName-$year"
        } catch (e: Exception) {
            rawDate
        }
    }

    /**
     * Converts a 24-hour "HH:mm:ss" time to 12-hour form, so "14:05:09" becomes "2:05:09 PM".
     */
    private fun to12h(ts: String): String {
        if (ts.isBlank()) return ""
        return try {
            val fmtIn = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            // Locale.US fixes the AM/PM marker, whatever the device locale.
            val fmtOut = SimpleDateFormat("h:mm:ss a", Locale.US)
            // Returns an empty string on any parse failure, which callers treat as having no time.
            fmtOut.format(fmtIn.parse(ts)!!)
        } catch (e: Exception) { "" }
    }
}
