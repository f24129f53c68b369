/*
 * Displays a string form value as justified read-only text and hides the text view when the value
 * is absent, not a string, or empty. It never fails validation.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;

import java.util.Map;

/*
  Read-only editText
 */
public class EditTextROWidget extends Widget {
    public EditTextROWidget(Context context, DataNotifier notifier, Field field, Map<String, Object> formData) {
        super(context, notifier, field, formData);
        // Summary fields use a separate layout; both layouts must contain text_editText.
        int layout = field.getSummary() ? R.layout.widget_edit_text_summary
                                        : R.layout.widget_edit_text_readonly;
        initialize(context, layout);
        final TextView txt = findViewById(R.id.text_editText);
        // Inter-word justification exists only from API 29, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            txt.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        final Object value = getValueFromList(formData, field.getBinding());
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            txt.setVisibility(View.GONE);
        } else {
            txt.setText((String) value);
        }
    }

    @Override
    public boolean isValid(Map<String, Object> formData) {
        return true;
    }
}
