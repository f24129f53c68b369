/*
 * Shows a numeric form field either as read-only text or as an editable box, formatting the stored
 * value with the field's "scale" and checking it against its "interval". The constructor reads
 * scale and interval first, because formatNumber and the input-type flags depend on them, and only
 * then loads the bound value, which must be a Double or a Long. Each edit is parsed and pushed to
 * the DataNotifier. isValid later reads the value back from the form data, not from the text box.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Field;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class EditNumberWidget extends Widget {
    /**
     * The bounds default to no practical limit; parseInterval overwrites only the ends it can
     * parse.
     */
    private  double min = Double.NEGATIVE_INFINITY;
    private  double max = Double.MAX_VALUE;
    /**
     * Maximum number of fraction digits shown; 0 means whole numbers only.
     */
    private int scale = 0;
    /**
     * Stays null for read-only fields, which is why isValid returns before touching it in that
     * case.
     */
    private EditText edtValue;

    public EditNumberWidget(Context context, final DataNotifier notifier, final Field field, Map<String, Object> formData) {
        super(context, notifier, field, formData);
        parseScale();
        parseInterval();
        final Double value = getValueAsDouble(formData, field.getBinding());

        // With scale 2, a stored 3.14159 shows as 3.14 (no grouping, a dot as separator), so
        // edited text still parses.
        final String valueStr = value == null ? "" : formatNumber(value);
        boolean enabled;
        if (field.getReadonly()) {
            initialize(context, R.layout.widget_edit_number_read_only);
            TextView txtValue = findViewById(R.id.text_edit_number);
            txtValue.setText(valueStr);
        } else {
            enabled = !field.getReadonly();
            initialize(context, R.layout.widget_edit_number);
            edtValue = findViewById(R.id.edit_text_editNumber);
            edtValue.setEnabled(enabled);
            edtValue.setText(valueStr);

            // Starts from the layout's input type, adds the decimal flag only when scale is above
            // 0, and adds the signed flag when the lower bound allows negatives.
            final int inputType = edtValue.getInputType();
            edtValue.setInputType((scale > 0 ?  inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL : inputType)
                                  | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : inputType));

            // The listener is attached after setText, so loading the stored value sends no change
            // notification.
            edtValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    double value;
                    try {
                        // Empty text is reported with no value. Text that does not parse, such as
                        // a lone "-" or ".", sends nothing, so the last reported value stands.
                        if (s == null || s.toString().isEmpty()) {
                            notifier.onDataValueChanged(field.getBinding());
                        } else {
                            value = Double.parseDouble(s.toString());
                            notifier.onDataValueChanged(field.getBinding(), value);
                        }
                    } catch (NumberFormatException|NullPointerException e) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public boolean isValid(Map<String, Object> formData) {
        if (field.getReadonly())
            return true;

        final Double value = getValueAsDouble(formData, field.getBinding());
        // A missing required value fails without setting an error message on the box.
        if (field.getRequired() && value == null) {
            return false;
        }

        // Both bounds are inclusive. With interval "[0:10]", 10 passes and 10.5 fails with the
        // maximum-value message.
        if (value != null && value < min) {
            edtValue.setError(getContext().getString(R.string.the_minimum_value_is, formatNumber(min)));
            return false;
        }
        if (value != null && value > max) {
            edtValue.setError(getContext().getString(R.string.the_maximum_value_is, formatNumber(max)));
            return false;
        }
        return true;
    }

    /**
     * A stored Long 5 reads as 5.0. Any other type, or no value, gives null.
     */
    private Double getValueAsDouble(Map<String, Object> formData, String attribute) {
        final Object dataValue = getValueFromList(formData, attribute);
        Double value = null;
        if (dataValue instanceof Double) {
            value = (Double) dataValue;
        } else if (dataValue instanceof Long) {
            value = ((Long) dataValue).doubleValue();
        }

        return value;
    }

    private String formatNumber(Double number) {
        // Locale.ROOT and no grouping keep a dot separator and no thousands marks, which matches
        // what Double.parseDouble accepts.
        final NumberFormat numberFormat = NumberFormat.getInstance(Locale.ROOT);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(scale);
        return numberFormat.format(number);
    }

    private void parseScale() {
        try {
            // A missing or non-integer scale falls back to 0.
            final String scaleStr = field.getValue("scale");
            scale = Integer.parseInt(scaleStr);
        } catch (IllegalArgumentException|NullPointerException excpt) {
            scale = 0;
        }
    }

    private void parseInterval() {
        final String interval = field.getValue("interval");
        if (interval == null) return;

        // Brackets and parentheses are stripped, so open and closed ends are not distinguished:
        // "(2:8]" becomes "2:8", giving min 2 and max 8.
        final String regex = "\\)|\\(|\\]|\\[";
        String intervalClear = interval.replaceAll(regex, "");

        final String[] intervalSplit = intervalClear.split(":");
        // A bare ":" splits into an empty array, leaving both bounds as they were.
        if (intervalSplit.length < 1) return;

        try {
            // An empty lower part, as in "[:5]", fails to parse and keeps min at negative
            // infinity.
            min = Double.parseDouble(intervalSplit[0]) ;
        } catch (NumberFormatException|NullPointerException|ArrayIndexOutOfBoundsException e) { }
        try {
            // "[3:]" splits into one element, so index 1 is out of range and max keeps its
            // default.
            max = Double.parseDouble(intervalSplit[1]);
        } catch (NumberFormatException|NullPointerException|ArrayIndexOutOfBoundsException e) { }
    }

}
