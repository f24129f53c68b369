/*
 * Shows each key of a repeatable section as a row in a RecyclerView, with either a summary built
 * from the section's summary definition or a numbered label, plus a delete button unless the
 * section is read-only. Rows report taps and confirmed deletions to OnItemClickedListener by item
 * key, not by position, so the listener decides how the data changes. The adapter only reads
 * dataItems, and getItemCount and every bind index into it.
 */
package com.syvonex.engage.view.widget

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.RepeatableSection
import com.syvonex.engage.model.v2.DataValues
import com.syvonex.engage.view.common.DocumentContext
import com.syvonex.engage.view.common.DocumentView

class RepeatableItemAdapter(
    private val dc: DocumentContext,
    val section: RepeatableSection,
    val dataItems: List<String>,
    val values: DataValues,
    val listener: OnItemClickedListener
) : RecyclerView.Adapter<RepeatableItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.widget_container_repeatable_item, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Runs for reused rows too, so each branch sets the views it controls. The summary prefix is
     * the item key plus a dot: key "a1" gives "a1.".
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val contentContainer = ViewContainer(dc.context)
        val actionContainer = ViewContainer(dc.context)

        if (section.summary != null) {
            DocumentView.buildSummary(section.summary, contentContainer, actionContainer, 0, "${dataItems[position]}.", dc, 0)
            // Clearing first keeps a recycled row from stacking the previous item's summary beside
            // the new one.
            viewHolder.llSummary.removeAllViews()
            viewHolder.llSummary.addView(contentContainer, 0)
            viewHolder.optionalText.visibility = View.GONE
        } else {
            viewHolder.optionalText.visibility = View.VISIBLE
            // Numbers are one-based: position 0 shows item 1.
            viewHolder.optionalText.text = dc.context.getString(R.string.ui_item_number, position + 1)
        }

        viewHolder.itemView.setOnClickListener { listener.onItemClick(dataItems[position]) }

        if (!section.readonly)
        {
            viewHolder.bnDelete.setOnClickListener { createDialog(position) }
            viewHolder.bnDelete.visibility = View.VISIBLE
        }
        else
            viewHolder.bnDelete.visibility = View.GONE
    }

    override fun getItemCount() = dataItems.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llSummary: LinearLayout = itemView.findViewById(R.id.summary_layout)
        val bnDelete: Button = itemView.findViewById(R.id.btn_delete)
        val optionalText: TextView = itemView.findViewById(R.id.description)
    }

    interface OnItemClickedListener {
        fun onItemClick(key: String)
        fun onItemDelete(key: String)
    }

    /**
     * Only the positive button deletes. The negative button shares the listener but matches no
     * branch of the when, so it just closes the dialog. The key is read from dataItems when the
     * user confirms, using the position captured at bind time.
     */
    private fun createDialog(position: Int) {
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> listener.onItemDelete(dataItems[position])
                }
            }
        AlertDialog.Builder(dc.context)
            .setMessage(R.string.alert_dialog_delete_element)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.no, dialogClickListener)
            .show()
    }
}
