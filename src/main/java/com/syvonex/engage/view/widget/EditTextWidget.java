/*
 * Binds a free-text form field to an EditText and pushes every change to the DataNotifier. For
 * required fields, validation fails while the stored value is absent or empty.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;

import java.util.Map;

public class EditTextWidget extends Widget {
    private final EditText edit;

    public EditTextWidget(Context context, final DataNotifier notifier, final Field field, Map<String, Object> formData) {
        super(context, notifier, field, formData);
        initialize(context, R.layout.widget_edit_text);
        final boolean enabled = !field.getReadonly();

        edit = findViewById(R.id.edit_text_editText);
        edit.setEnabled(enabled);
        // The minimum visible line count comes from the field's "minlines" setting, defaulting to
        // 1.
        edit.setMinLines(field.getAsInt("minlines", 1));
        final Object value = getValueFromList(formData, field.getBinding());
        // A stored value that is not a string shows as an empty box.
        edit.setText((value instanceof String)? (String) value : "");
        // Attached after setText, so loading the stored value sends no change notification.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the whole current text on each change, including an empty string once the
                // box is cleared.
                notifier.onDataValueChanged(field.getBinding(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public boolean isValid(Map<String, Object> formData) {
        if (field.getReadonly())
            return true;

        if (field.getRequired()) {
            // Checks the value held in formData rather than the text in the box.
            final Object value = getValueFromList(formData, field.getBinding());
            if (!(value instanceof String) || ((String) value).isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
