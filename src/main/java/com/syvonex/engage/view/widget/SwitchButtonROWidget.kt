/*
 * Shows a stored switch value as read-only yes or no text, read from the values map through the
 * field's binding.
 */
package com.syvonex.engage.view.widget

import android.content.Context
import android.widget.TextView
import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.Field

class SwitchButtonROWidget(
    context: Context,
    notifier: DataNotifier,
    field: Field,
    values: Map<String, Any>
) : Widget(context, notifier, field, values) {
    private val textSwitch: TextView

    init {
        initialize(context, R.layout.widget_switch_button_readonly)
        textSwitch = findViewById(R.id.text_switch_button)

        val value = getValueFromList(values, field.binding) as Long?
        if (value != null && value != 0L) {
            textSwitch.setText(R.string.yes)
        } else {
            textSwitch.setText(R.string.no)
        }
    }
}
