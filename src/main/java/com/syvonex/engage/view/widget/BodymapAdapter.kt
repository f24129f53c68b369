/*
 * Binds the widget's injury list to RecyclerView rows, showing each part and type with a remove
 * button that is hidden in read-only mode. dataSet is the same list that BodyMapWidget appends to,
 * so both sides change one list and must notify the adapter after doing so.
 */
package com.syvonex.engage.view.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syvonex.engage.R

class BodymapAdapter(val dataSet: ArrayList<BodyMapWidget.Injury>,
                     val readonly: Boolean,
                     val notifier: DataNotifier
) : RecyclerView.Adapter<BodymapAdapter.ViewHolder>() {

    /**
     * Looks up the three row views once per inflated row so that each later bind can reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val injuredPart: TextView = view.findViewById(R.id.injured_part_text)
        val injuryType: TextView = view.findViewById(R.id.injury_type_text)
        val buttonRemoveElement: Button = view.findViewById(R.id.button_remove_element_bodymap)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.bodymap_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val injury = dataSet[position]
        viewHolder.injuredPart.text = injury.part.desc
        // A recycled row is cleared when this injury has no type.
        viewHolder.injuryType.text = injury.type?.desc ?: ""

        viewHolder.buttonRemoveElement.setOnClickListener {
            // the bound position goes stale once earlier items are removed
            val currentPosition = viewHolder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                removeElement(currentPosition)
            }
        }

        if (readonly) {
            viewHolder.buttonRemoveElement.visibility = View.GONE
        } else {
            viewHolder.buttonRemoveElement.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Removes the row from the shared list, then calls onDataValueChanged with only the key for
     * both binding.uuid.bodypart and binding.uuid.type, sending the type key even when the row had
     * no type. notifyItemRemoved comes after the list change so the item count already matches.
     */
    private fun removeElement(position: Int) {
        val injury = dataSet[position]
        dataSet.removeAt(position)

        val injuredPartBinding = listOf(injury.fieldBinding, injury.uuid, "bodypart").joinToString(".")
        val injuryTypeBinding = listOf(injury.fieldBinding, injury.uuid, "type").joinToString(".")

        notifier.onDataValueChanged(injuredPartBinding)
        notifier.onDataValueChanged(injuryTypeBinding)
        notifyItemRemoved(position)
    }
}
