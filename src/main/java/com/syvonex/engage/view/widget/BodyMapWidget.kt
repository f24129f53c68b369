/*
 * Shows a form field holding a list of injuries, each a body part with an optional injury type,
 * chosen from two spinners filled from the lookups map. On construction it reads saved entries
 * from the values map under keys shaped like binding.id.bodypart and binding.id.type. It builds
 * Injury rows from them and hands the list to a BodymapAdapter. The add button appends to that
 * same list and reports the new keys through the DataNotifier, while removal happens in the
 * adapter.
 */
package com.syvonex.engage.view.widget

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.Field
import com.syvonex.engage.core.masterdata.Lookup
import com.syvonex.engage.core.masterdata.LookupString

import java.util.TreeMap
import java.util.UUID

class BodyMapWidget(
    context: Context,
    notifier: DataNotifier,
    field: Field,
    lookups: Map<String, ArrayList<Lookup>>,
    values: Map<String, Any>
) : Widget(context, notifier, field, values) {
    /**
     * One row of the list; uuid is the middle segment of its value keys, and type is null when
     * only the body part was stored.
     */
    data class Injury(val fieldBinding: String, val uuid: String, val part: Lookup, val type: Lookup? = null)
    /**
     * Placeholder entry put at index 0 of both spinner lists; choosing it as the type means no
     * type key is written.
     */
    private val emptyLookup = LookupString(UUID(0L, 0L).toString(), "", "")
    private var isButtonClickable = true
    private var partSpinner: Spinner
    private var typeSpinner: Spinner
    private var addButton: Button
    private var partLookups: ArrayList<Lookup>
    private var typeLookups: ArrayList<Lookup>

    init {
        initialize(context, R.layout.widget_bodymap)

        // These views must be found before setLookups runs, since setting a spinner's selection
        // can fire its listener, which calls updateAddButton and reads all three.
        partSpinner = findViewById(R.id.injured_part_spinner)
        typeSpinner = findViewById(R.id.injury_type_spinner)
        addButton = findViewById(R.id.button_add_element_bodymap)

        partSpinner.isEnabled = !field.readonly
        typeSpinner.isEnabled = !field.readonly

        // Both lookup lists must be set before initializeInjuriesList, which resolves stored ids
        // against them.
        partLookups = setLookups(lookups, values, partSpinner, field.getValue("lookup-bodypart"))
        typeLookups = setLookups(lookups, values, typeSpinner, field.getValue("lookup-injurytype"))

        val injuries = ArrayList<Injury>()
        initializeInjuriesList(values, injuries)

        val recyclerView: RecyclerView = findViewById(R.id.recycler_view_bodymap)
        val adapter = BodymapAdapter(injuries, field.readonly, notifier)
        recyclerView.adapter = adapter

        updateAddButton()

        // Read-only mode hides the whole add row and shows the divider instead; the spinners were
        // already disabled above.
        if (field.readonly) {
            val layoutElements: LinearLayout = findViewById(R.id.add_element_bodymap)
            layoutElements.visibility = View.GONE

            val horizontalDivider: View = findViewById(R.id.horizontal_divider)
            horizontalDivider.visibility = View.VISIBLE
        }

        addButton.setOnClickListener {
            if (isButtonClickable) {
                val uuid = UUID.randomUUID().toString()
                // Matches the spinner's shown text against each lookup's desc, so two lookups with
                // the same desc resolve to the first; if either match fails, nothing is added.
                val selectedPart = findLookupByValue(partSpinner.selectedItem.toString(), partLookups)
                val selectedType = findLookupByValue(typeSpinner.selectedItem.toString(), typeLookups)

                if (selectedPart != null && selectedType != null) {
                    // The placeholder type, matched by id ignoring case, stores only the bodypart
                    // key; any other type also stores binding.uuid.type.
                    if (selectedType.id.equals(other = emptyLookup.id, ignoreCase = true)) {
                        injuries.add(Injury(field.binding, uuid, selectedPart))
                        val injuredPartBinding = listOf(field.binding, uuid, "bodypart").joinToString(".")

                        adapter.notifyDataSetChanged()
                        notifier.onDataValueChanged(injuredPartBinding, selectedPart.id)
                    } else {
                        injuries.add(Injury(field.binding, uuid, selectedPart, selectedType))
                        val injuredPartBinding = listOf(field.binding, uuid, "bodypart").joinToString(".")
                        val injuryTypeBinding = listOf(field.binding, uuid, "type").joinToString(".")

                        adapter.notifyDataSetChanged()
                        notifier.onDataValueChanged(injuredPartBinding, selectedPart.id)
                        notifier.onDataValueChanged(injuryTypeBinding, selectedType.id)
                    }
                    // Resetting both spinners to the placeholder fires their listeners, which
                    // recompute the button state.
                    partSpinner.setSelection(0)
                    typeSpinner.setSelection(0)
                }
            }
        }
    }

    /**
     * Copies the lookups of the given type so that adding the placeholder leaves the shared map
     * unchanged, then selects the entry matching the value stored under the field binding. A
     * stored value not in the list is appended with the unknown description so it can still be
     * shown. A missing or non-string value, or an IllegalArgumentException while reading it,
     * selects the placeholder.
     */
    private fun setLookups(lookups: Map<String, ArrayList<Lookup>>, values: Map<String, Any>, spinner: Spinner, lookupType: String): ArrayList<Lookup> {
        val bodymapLookups = ArrayList(lookups[lookupType] ?: ArrayList())
        bodymapLookups.add(0, emptyLookup)

        var currentLookup: Lookup
        try {
            val currentValue = getValueFromList(values, field.binding) as String
            currentLookup = LookupString(currentValue, context.getString(R.string.unknown), "")
            if (bodymapLookups.indexOf(currentLookup) == -1) {
                bodymapLookups.add(currentLookup)
            }
        } catch (ex: ClassCastException) {
            currentLookup = emptyLookup
        } catch (ex: IllegalArgumentException) {
            currentLookup = emptyLookup
        } catch (ex: NullPointerException) {
            currentLookup = emptyLookup
        }
        val bodymapAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bodymapLookups)
        bodymapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = bodymapAdapter
        spinner.setSelection(bodymapLookups.indexOf(currentLookup))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateAddButton()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                updateAddButton()
            }
        }

        return bodymapLookups
    }

    /**
     * The button is usable only when both spinners have a selection and the part spinner's text is
     * not blank; clickable and enabled are both set so the view looks and acts disabled.
     */
    fun updateAddButton() {
        isButtonClickable = (partSpinner.selectedItem != null
                && typeSpinner.selectedItem != null
                && !partSpinner.selectedItem.toString().isBlank())

        addButton.isClickable = isButtonClickable
        addButton.isEnabled = isButtonClickable
    }

    private fun initializeInjuriesList(values: Map<String, Any>, injuries: ArrayList<Injury>) {
        // all keys that start with the field binding and a dot
        val filteredMap = TreeMap(values).subMap(field.binding + ".", field.binding + ".\uFFFF")
        // Only keys ending in bodypart start a row; type keys are read through their matching
        // bodypart key.
        for (entry in filteredMap.entries) {
            val key = entry.key
            val value = entry.value

            if (key.endsWith("bodypart")) {
                // For binding inj and key inj.abc.bodypart this gives abc.bodypart, so itemId is
                // abc and the type key is inj.abc.type.
                val strippedKey = key.substring(field.binding.length + 1)
                val itemId = strippedKey.split(".")[0]
                // drop the first and last character around the stored id
                val bodypartValue = value.toString().substring(1, value.toString().length-1)
                val injuredPart = findLookupById(bodypartValue, partLookups)
                val injuryTypeKey = listOf(field.binding, itemId, "type").joinToString(".")

                // A part id not found in the lookups drops the row; a type id not found leaves the
                // row with a null type.
                if (injuredPart != null) {
                    if (filteredMap[injuryTypeKey] != null) {
                        var injuryTypeValue = filteredMap[injuryTypeKey].toString()
                        injuryTypeValue = injuryTypeValue.substring(1, injuryTypeValue.length - 1)
                        val injuryType = findLookupById(injuryTypeValue, typeLookups)
                        injuries.add(Injury(field.binding, itemId, injuredPart, injuryType))
                    } else {
                        injuries.add(Injury(field.binding, itemId, injuredPart))
                    }
                }
            }
        }
    }

    private fun findLookupById(id: String, bodymapLookups: ArrayList<Lookup>): Lookup? {
        return bodymapLookups.find { it.id.equals(id, ignoreCase = true) }
    }

    private fun findLookupByValue(value: String, bodymapLookups: ArrayList<Lookup>): Lookup? {
        return bodymapLookups.find { it.desc == value }
    }
}
