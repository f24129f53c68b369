/*
 * Adds typed reads to a list that do not throw on type mismatch. Each getter returns its element
 * only when the index is below size and the element has exactly that type; otherwise it returns a
 * default of 0, 0.0 or "".
 */
package com.syvonex.engage.model.v2;

import com.syvonex.engage.utils.DateTimeHelper;

import java.util.ArrayList;

public class ValueList<T> extends ArrayList<T> {

    public Long getAsLong (int index) {
        // Only the upper bound is checked, so a negative index reaches get and throws
        // IndexOutOfBoundsException.
        if (index < this.size()) {
            T value = this.get(index);

            if (value instanceof Long) {
                return (Long) value;
            }
        }

        return 0L;
    }

    public Double getAsDouble (int index) {
        if (index < this.size()) {
            T value = this.get(index);

            if (value instanceof Double) {
                return (Double) value;
            }
        }

        return 0.0;
    }

    public String getAsString (int index) {
        if (index < this.size()) {
            T value = this.get(index);

            if (value instanceof String) {
                return (String) value;
            }
        }

        return "";
    }

    public String getAsUUIDString (int index) {
        return getAsString(index).toLowerCase();
    }

    /**
     * A non-string element (ClassCastException) and the three caught exception types from the
     * helper all yield ""; the index itself is not range-checked here.
     */
    public String getAsLocalDate(int index) {

        String date = "";
        try {
             date = DateTimeHelper.getFormattedDate(DateTimeHelper.getDateFromUtcFormat((String)this.get(index)));
        } catch (IllegalArgumentException | ClassCastException | NullPointerException e) {}

        return date;
    }

}
