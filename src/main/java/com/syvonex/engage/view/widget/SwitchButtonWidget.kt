/*
 * Binds a field to an editable switch. The stored value sets its starting state, and each toggle
 * sends 1 or 0 back through the notifier under the field's binding.
 */
package com.syvonex.engage.view.widget

import android.content.Context
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.syvonex.engage.R
import com.syvonex.engage.core.forms.elements.Field

class SwitchButtonWidget(
    context: Context,
    notifier: DataNotifier,
    field: Field,
    values: Map<String, Any>
) : Widget(context, notifier, field, values) {
    private val switchBtn: SwitchCompat

    init {
        initialize(context, R.layout.widget_switch_button)
        switchBtn = findViewById(R.id.switchButton)
        switchBtn.setTextColor(ContextCompat.getColor(this.context, R.color.text_label))
        switchBtn.text = field.label
        val value = getValueFromList(values, field.binding) as Long?
        switchBtn.isChecked = value != null && value != 0L
        switchBtn.isEnabled = !field.readonly
        // Attached after the initial isChecked is set, so loading the stored value does not report
        // a change.
        switchBtn.setOnCheckedChangeListener { _, isChecked ->
            switchBtn.isChecked = isChecked
            notifier.onDataValueChanged(field.binding, if (isChecked) 1L else 0L)
        }
    }
}
