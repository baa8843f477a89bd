/*
 * Lists every saved voucher submission across all commissions, with a commission-name filter and a
 * single-date filter, and lets the user open or delete each one. The adapter's refreshData
 * rebuilds the whole list each time. It reads the commission list, then each commission's
 * submissions from CommissionStore, filters, sorts newest first and redraws. The text watcher, the
 * date picker and its Clear button, onCreate, onResume and a successful delete all call
 * refreshData, so filterName and filterDate are the shared state behind what is shown. Rows hold
 * the Submission object itself, and its position in the store is looked up again with indexOf
 * whenever it is opened or deleted.
 */
package com.valbetia.admin

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.store.CommissionDataStore
import com.valbetia.admin.store.CommissionStore
import com.valbetia.admin.store.DeletedVoucherStore
import com.valbetia.admin.store.SalesTimeStore
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class AllVouchersActivity : AppCompatActivity() {

    // UI
    private lateinit var etName: EditText
    private lateinit var btnDate: Button
    private lateinit var rv: RecyclerView

    // List + filters
    private var filterName: String = ""
    /**
     * Set only by the date picker in ISO form, so it can be compared directly with the
     * submission.date strings; null disables the date filter.
     */
    private var filterDate: String? = null  // ISO YYYY-MM-DD or null (all)

    // id + name + submission data
    data class VoucherRow(
        val commissionId: String,
        val commissionName: String,
        val submission: CommissionStore.Submission
    )

    /**
     * Declared as a plain Adapter, so every refresh call casts it to RefreshableAdapter; the cast
     * holds because the anonymous object below implements both.
     */
    private lateinit var adapter: RecyclerView.Adapter<VH>

    /**
     * Gives the anonymous adapter a callable refreshData, since its own members are not visible
     * through the declared Adapter type.
     */
    private interface RefreshableAdapter { fun refreshData() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_vouchers)

        etName = findViewById(R.id.etNameFilter)
        btnDate = findViewById(R.id.btnDateFilter)
        rv = findViewById(R.id.rvAllVouchers)

        rv.layoutManager = LinearLayoutManager(this)
        // items is replaced wholesale on each refresh rather than edited in place.
        adapter = object : RecyclerView.Adapter<VH>(), RefreshableAdapter {
            private var items: MutableList<VoucherRow> = mutableListOf()

            override fun refreshData() {
                // The in-memory list is used when it has entries; an empty static list falls back
                // to CommissionDataStore.load().
                val commissions = if (CommissionActivity.staticCommissionList.isNotEmpty()) {
                    CommissionActivity.staticCommissionList
                } else {
                    CommissionDataStore.load()
                }
                val all = mutableListOf<VoucherRow>()
                commissions.forEach { c ->
                    CommissionStore.getSubmissions(c.commissionId).forEach { s ->
                        all.add(VoucherRow(c.commissionId, c.name, s))
                    }
                }
                // The query is trimmed and lowercased, so "  Ko " matches any name containing
                // "ko"; an empty query lets every row through.
                val q = filterName.trim().lowercase()
                // The sort compares strings: ISO YYYY-MM-DD dates order lexically the same as
                // chronologically, and the timestamp tie-break does the same for zero-padded
                // HH:mm:ss, e.g. "09:05:00" before "14:30:00".
                items = all
                    .asSequence()
                    .filter { row -> q.isEmpty() || row.commissionName.lowercase().contains(q) }
                    .filter { row ->
                        val picked = filterDate ?: return@filter true
                        // submission.date is "YYYY-MM-DD"
                        row.submission.date == picked
                    }
                    .sortedWith(
                        compareByDescending<VoucherRow> { it.submission.date }
                            .thenByDescending { it.submission.timestamp }
                    )
                    .toMutableList()
                // A full-data notify fits here because the whole list was rebuilt.
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_voucher_list_row, parent, false)
                return VH(v)
            }
            override fun getItemCount() = items.size
            override fun onBindViewHolder(holder: VH, position: Int) {

                val row = items[position]
                val s = row.submission

                // "2:58:36 PM"
                val submit12 = to12h(s.timestamp)

                // အမည်
                holder.tvName.text = buildString {
                    append("အမည် : ${row.commissionName}")
                    // The time is appended only when to12h produced text, so blank or unparseable
                    // timestamps show the name alone.
                    if (submit12.isNotEmpty()) append("   $submit12")
                }

                // sales time name
                val timeOfDayId = s.timeOfDay
                // Sales times are read on every bind; an id with no match leaves the name empty
                // inside the brackets.
                val timeName = SalesTimeStore.getSalesTimes(holder.itemView.context)
                    .firstOrNull { it.id == timeOfDayId }?.name ?: ""

                // LIVE DATE RENDER WITH (ဒီနေ့ - TimeName)
                val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
                // Compared with the device date at bind time, so the "today" prefix is
                // recalculated whenever a row is bound.
                val isToday = (s.date == today)
                val prefix = if (isToday) "ဒီနေ့ - " else ""
                // Reformats YYYY-MM-DD to dd.MM.yyyy; a date that fails to parse is shown as
                // stored.
                val ddmmyyyy = try {
                    LocalDate.parse(s.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                } catch (_: Throwable) { s.date }
                holder.tvDate.text = "$ddmmyyyy ( $prefix$timeName )"

                // row number
                holder.tvIndex.text = (position + 1).toString()

                // Click -> open detail
                holder.itemView.setOnClickListener {
                    val intent = Intent(it.context, VoucherDetailActivity::class.java)
                    intent.putExtra("commissionId", row.commissionId)
                    intent.putExtra("submissionDate", s.date)
                    intent.putExtra("submissionTimeOfDay", s.timeOfDay)
                    // Looked up at click time by equality with the held Submission; if it is no
                    // longer in the store, indexOf gives -1 and that is what the detail screen
                    // receives.
                    val indexInStore = CommissionStore.getSubmissions(row.commissionId).indexOf(s)
                    intent.putExtra("submissionIndex", indexInStore)
                    it.context.startActivity(intent)
                }

                // Long-press -> delete + log
                holder.itemView.setOnLongClickListener {
                    AlertDialog.Builder(holder.itemView.context)
                        .setTitle("Delete Voucher")
                        .setMessage("${row.commissionName} | ${s.date} (${s.timeOfDay})\nဖျက်ရန် သေချာသလား?")
                        .setPositiveButton("Delete") { dialog, _ ->
                            try {
                                // Re-looked up when the user confirms, so the delete targets the
                                // submission's current position; if it is gone, the else branch
                                // shows a not-found toast.
                                val indexInStore = CommissionStore.getSubmissions(row.commissionId).indexOf(s)
                                if (indexInStore >= 0) {
                                    val blocksRaw = s.blocks.map { b -> b.rawText }
                                    // The log record is written before the deletion, so if
                                    // addRecord throws, the submission stays and the catch shows
                                    // the error message.
                                    DeletedVoucherStore.addRecord(
                                        holder.itemView.context,
                                        commissionId   = row.commissionId,
                                        commissionName = row.commissionName,
                                        date           = s.date,
                                        timeOfDay      = s.timeOfDay,
                                        timestamp      = s.timestamp,
                                        total          = s.total,
                                        blocksRaw      = blocksRaw
                                    )
                                    CommissionStore.deleteSubmission(row.commissionId, indexInStore)
                                    Toast.makeText(holder.itemView.context, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                    (this@AllVouchersActivity.adapter as RefreshableAdapter).refreshData()
                                } else {
                                    Toast.makeText(holder.itemView.context, "မတွေ့ရှိပါ", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                Toast.makeText(holder.itemView.context, e.message ?: "Error", Toast.LENGTH_SHORT).show()
                            } finally {
                                // Runs on every path, including errors, so the dialog never stays
                                // open.
                                dialog.dismiss()
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                    // Returning true consumes the long press, so the click listener does not also
                    // open the detail screen.
                    true
                }
            }
        }
        rv.adapter = adapter

        // Search by commission name
        etName.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke triggers a full rebuild of the list.
                filterName = s?.toString() ?: ""
                (adapter as RefreshableAdapter).refreshData()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Date filter
        btnDate.setOnClickListener {
            // The picker opens on the active filter date, or on today when no filter is set.
            val initialDate = filterDate?.let { LocalDate.parse(it) } ?: LocalDate.now()
            val dlg = DatePickerDialog(this, { _, y, m, d ->
                val picked = LocalDate.of(y, m+1, d)
                // DatePickerDialog months are zero-based, hence m+1 here and monthValue-1 when
                // seeding the dialog.
                filterDate = picked.format(DateTimeFormatter.ISO_LOCAL_DATE)
                btnDate.text = picked.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                (adapter as RefreshableAdapter).refreshData()
            }, initialDate.year, initialDate.monthValue-1, initialDate.dayOfMonth)
            // The neutral Clear button removes the date filter and restores the button's default
            // label.
            dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear") { d, _ ->
                filterDate = null
                btnDate.text = "နေ့စွဲ"
                (adapter as RefreshableAdapter).refreshData()
                d.dismiss()
            }
            dlg.show()
        }

        (adapter as RefreshableAdapter).refreshData()
    }

    /**
     * Refreshing on resume picks up changes made elsewhere, for example in the detail screen, when
     * the user returns.
     */
    override fun onResume() {
        super.onResume()
        (adapter as RefreshableAdapter).refreshData()
    }

    /**
     * Converts a 24-hour "HH:mm:ss" string to 12-hour form, e.g. "14:58:36" becomes "2:58:36 PM";
     * Locale.US keeps the AM/PM marker in English, and blank or unparseable input gives "".
     */
    private fun to12h(ts: String): String {
        if (ts.isBlank()) return ""
        return try {
            val inFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val outFmt = SimpleDateFormat("h:mm:ss a", Locale.US) // AM/PM
            val d = inFmt.parse(ts)
            outFmt.format(d!!)
        } catch (_: Throwable) { "" }
    }

    /**
     * Finds the three row views once per inflated row so that binding only sets their text.
     */
    class VH(itemView: View): RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tvName)   // "အမည် : ..."
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)   // "dd.MM.yyyy ( TimeName )"
        val tvIndex: TextView = itemView.findViewById(R.id.tvIndex) // row number
    }
}
