/*
 * String formatting helpers: replacing the last segment of a dotted path, title-casing words, and
 * building form labels with a red required-field marker.
 */
package com.syvonex.engage.utils;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.util.Arrays;

public class StringHelper {

    public static String getFullPath(String path, String field) {

        if (path == null || field == null)
            return null;

        // Replaces only the last dot segment: "user.address.city" with "zip" gives
        // "user.address.zip", and a path without dots, such as "name", gives just "zip".
        String[] part = path.split("\\.");

        // A path made only of dots splits to an empty array, so the field alone is returned.
        if (part.length == 0)
            return field;

        part[part.length-1] = field;

        // Arrays.toString joins with ", " inside brackets; the replacements turn that into dot
        // separators.
        return Arrays.toString(part).replace(", ", ".").replace("[", "").replace("]", "");
    }

    public static String capitalize(String str) {

        if (str == null || str.isEmpty())
            return "";

        StringBuilder sb = new StringBuilder();

        // Leading whitespace yields an empty first word, which is skipped.
        for (String word : str.split("\\s+")) {
            if (word.isEmpty()) continue;
            // Each word gets an upper-case first character and a lower-case rest, and words are
            // joined with single spaces: "hELLO   wORLD" becomes "Hello World".
            sb.append(Character.toUpperCase(word.charAt(0)));
            sb.append(word.substring(1).toLowerCase());
            sb.append(" ");
        }

        return sb.toString().trim();
    }

    public static SpannableStringBuilder formatLabel(String label, boolean required, boolean editable) {

        SpannableStringBuilder span = new SpannableStringBuilder();

            span.append(label);

        // The red " *" marker is added only for fields that are both required and editable; a
        // required read-only field gets the plain label.
        if (required){

            SpannableString spanString = new SpannableString(" *");

            if(editable) {
                spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);

                span.append(spanString);
            }
        }
        return span;
    }
}
