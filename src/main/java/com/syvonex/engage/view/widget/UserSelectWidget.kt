/*
 * Displays or edits a user reference bound to a field, stored as a list that UserValue reads a
 * uuid and jid from. On construction the stored list is resolved to a Person through the
 * repository. Read-only fields show the name in a plain TextView, while editable ones get an
 * auto-complete fed by UserSelectAdapter. Picking a suggestion draws the name as a chip and stores
 * the user, and clearing the text removes it, both through the notifier.
 */
package com.syvonex.engage.view.widget

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.Field
import com.syvonex.engage.core.usersearch.Person
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl
import com.syvonex.engage.model.v2.UserValue
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.textfield.TextInputLayout

class UserSelectWidget(
    context: Context,
    notifier: DataNotifier,
    field: Field,
    values: Map<String, Any>
) : Widget(context, notifier, field, values) {

    private fun setValue(person: Person) {
        // Sends the literal "~#user" followed by the person's uuid and jid.
        notifier.onDataValueChanged(field.binding, "~#user", person.uuid, person.jid)
    }

    private fun removeValue() {
        // Passes only the binding, with no values; called when the user empties the text.
        notifier.onDataValueChanged(field.binding)
    }

    /**
     * No stored value yields a Person with all fields empty, so an empty name is shown. An empty
     * uuid skips the lookup, and a failed lookup falls back to the stored jid and uuid with the
     * name-not-available text.
     */
    private fun findPerson(dataValue: List<Any>?): Person {
        val userValue: UserValue?

        if (dataValue == null) {
            return Person("", "", "", "", "")
        }

        userValue = UserValue(dataValue)

        val person = if (userValue.uuid.isNotEmpty()) PersonRepositoryImpl.getInstance().fetchByUUID(userValue.uuid) else null

        return person ?: Person(userValue.jid, userValue.uuid, resources.getString(R.string.name_not_available), "", "")
    }

    private fun displayPerson(tv: AutoCompleteTextView, person: Person) {
        val chip = ChipDrawable.createFromResource(context, R.xml.chip_standalone)
        val span = ImageSpan(chip)

        chip.text = person.name
        // ImageSpan sizes itself from the drawable's bounds, so they are set to the chip's
        // intrinsic size.
        chip.setBounds(0, 0, chip.intrinsicWidth, chip.intrinsicHeight)
        // Passing false sets the text without filtering, so the suggestion list does not reopen
        // for a name just chosen.
        tv.setText(person.name, false)
        tv.setSelection((person.name).length)
        // The span covers the whole name, so the chip drawable is drawn in place of those
        // characters.
        tv.text.setSpan(span, 0, (person.name).length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    init {
        // A missing binding gives null here, which findPerson turns into an empty person.
        val dataValue = values[field.binding] as List<Any>?

        val person = findPerson(dataValue)

        if (field.readonly) {
            if (field.summary) {
                initialize(context, R.layout.widget_user_select_summary)
            } else {
                initialize(context, R.layout.widget_user_select_readonly)
            }
            val tView = findViewById<TextView>(R.id.value)
            tView.text = person.name

        } else {
            initialize(context, R.layout.widget_user_select)
            val hint = findViewById<TextInputLayout>(R.id.textLayout)
            if (field.hint.isNotEmpty()) {
                hint.helperText = field.hint
            }
            val tView = findViewById<AutoCompleteTextView>(R.id.textView)
            tView.setAdapter(UserSelectAdapter(context, android.R.layout.simple_list_item_1))
            // The selected row is read back from the adapter, so it is a Person from the last
            // published suggestions.
            tView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                val selected = parent.getItemAtPosition(position) as Person
                displayPerson(tView, selected)
                setValue(selected)
            }

            tView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Clearing the field removes the stored user; showing an empty field does not.
                    if(s.isEmpty() && before > 0) {
                        removeValue()
                    }
                }
                override fun afterTextChanged(s: Editable) {}
            })

            // Called after the watcher is attached; the text goes from empty to the name, so the
            // clear check does not fire.
            displayPerson(tView, person)
        }
    }
}
