/*
 * Shows the shared commission list, adds new commissions from the two text fields, and sends a
 * tapped commission to the keypad or paste screen. The list lives in the companion object, so
 * MainActivity can refill it at startup while this screen edits the same instance. Each add saves
 * the whole list through CommissionDataStore before the adapter is told of the insert. The two
 * target screens receive the commission id under different extra keys.
 */
package com.valbetia.admin

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valbetia.admin.store.CommissionDataStore
import java.util.UUID

/** Lists the commissions, adds one, and opens the keypad or the paste screen for one. */
class CommissionActivity : AppCompatActivity() {

    companion object {
        /**
         * Process-wide and mutable: MainActivity.onCreate replaces it with a fresh load, and the
         * add button here changes it in place. The adapter reads it through the companion on every
         * call, so it always sees the current instance.
         */
        var staticCommissionList: MutableList<CommissionDataStore.Commission> = mutableListOf()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_commission)
        // A restart straight into this screen has not been through MainActivity's load.
        if (staticCommissionList.isEmpty()) staticCommissionList = CommissionDataStore.load()

        val etName = findViewById<EditText>(R.id.etCommissionName)
        val etRate = findViewById<EditText>(R.id.etCommissionRate)
        val rv = findViewById<RecyclerView>(R.id.rvCommissions)
        rv.layoutManager = LinearLayoutManager(this)
        // Reuses VoucherDetailActivity's holder on item_number_row: num shows the name and amount
        // shows the rate with a percent sign, so a stored rate "10" shows as 10%.
        rv.adapter = object : RecyclerView.Adapter<VoucherDetailActivity.VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VoucherDetailActivity.VH(
                LayoutInflater.from(parent.context).inflate(R.layout.item_number_row, parent, false)
            )

            override fun getItemCount() = staticCommissionList.size

            override fun onBindViewHolder(holder: VoucherDetailActivity.VH, position: Int) {
                val c = staticCommissionList[position]
                holder.num.text = c.name
                holder.amount.text = "${c.commissionRate}%"
                holder.itemView.setOnClickListener { openEntry(c) }
            }
        }

        findViewById<Button>(R.id.btnAddCommission).setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "Enter a name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // An empty rate is stored as "0"; any other text is kept as typed, without checking,
            // because Commission holds the rate as a String.
            val rate = etRate.text.toString().trim().ifEmpty { "0" }
            // A random UUID becomes the commission id. The whole list is saved right after the
            // add, and the insert is reported at the new last index: after adding a third
            // commission the size is 3 and the position is 2.
            staticCommissionList.add(CommissionDataStore.Commission(UUID.randomUUID().toString(), name, rate))
            CommissionDataStore.save(staticCommissionList)
            rv.adapter?.notifyItemInserted(staticCommissionList.size - 1)
            etName.setText("")
            etRate.setText("")
        }
    }

    /**
     * Item 0 of the dialog opens the keypad and any other choice opens PasteActivity. The keypad
     * reads the id under EXTRA_COMMISSION_ID and the paste screen under commissionId.
     */
    private fun openEntry(c: CommissionDataStore.Commission) {
        AlertDialog.Builder(this)
            .setTitle(c.name)
            .setItems(arrayOf("Keypad", "Paste")) { _, which ->
                val intent = if (which == 0) {
                    Intent(this, KeypadActivity::class.java).putExtra("EXTRA_COMMISSION_ID", c.commissionId)
                } else {
                    Intent(this, PasteActivity::class.java).putExtra("commissionId", c.commissionId)
                }
                startActivity(intent)
            }
            .show()
    }
}
