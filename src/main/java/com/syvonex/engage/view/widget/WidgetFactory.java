/*
 * Maps a field's type string to the widget class that renders it. create picks one of two tables
 * by the field's read-only flag and calls the matching Factory with the context, credential
 * provider, notifier, field, lookup lists and data. Each entry passes on only the arguments its
 * widget's constructor takes. An unknown type yields null, so callers must skip or handle such
 * fields. The instance holds no state of its own, since both tables are static.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;

import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.view.widget.attachments.AttachmentWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WidgetFactory {

    private static WidgetFactory instance;

    /**
     * Editable table. select-location and select-single share SelectSingleWidget; only accept
     * receives the credential provider, and the select and body-map entries receive the lookup
     * lists.
     */
    private static final Map<String, Factory> factories = new HashMap<String, Factory>() {{
        put("select-location", (c, cp, n, f, dl, d) -> new SelectSingleWidget(c, n, f, dl, d));
        put("select-single", (c, cp, n, f, dl, d) -> new SelectSingleWidget(c, n, f, dl, d));
        put("select-multiple", (c, cp, n, f, dl, d) -> new SelectMultipleWidget(c, n, f, dl, d));
        put("input", (c, cp, n, f, dl, d) -> new EditTextWidget(c, n, f, d));
        put("number", (c, cp, n, f, dl, d) -> new EditNumberWidget(c, n, f, d));
        put("date", (c, cp, n, f, dl, d) -> new DatetimeWidget(c, n, f, d));
        put("gps", (c, cp, n, f, dl, d) -> new GpsWidget(c, n, f, d));
        put("attachments", (c, cp, n, f, dl, d) -> new AttachmentWidget(c, n, f, d));
        put("boolean", (c, cp, n, f, dl, d) -> new SwitchButtonWidget(c, n, f, d));
        put("accept", (c, cp, n, f, dl, d) -> new AcceptWidget(c, cp, n, f, d));
        put("user", (c, cp, n, f, dl, d) -> new UserSelectWidget(c, n, f, d));
        put("body-map", (c, cp, n, f, dl, d) -> new BodyMapWidget(c, n, f, dl, d));
    }};

    /**
     * Read-only table. select-location, select-single, input, date and boolean get RO variants,
     * and the other types reuse the editable classes.
     */
    private static final Map<String, Factory> rofactories = new HashMap<String, Factory>() {{
        put("select-location", (c, cp, n, f, dl, d) -> new SelectSingleROWidget(c, n, f, dl, d));
        put("select-single", (c, cp, n, f, dl, d) -> new SelectSingleROWidget(c, n, f, dl, d));
        put("select-multiple", (c, cp, n, f, dl, d) -> new SelectMultipleWidget(c, n, f, dl, d));
        put("input", (c, cp, n, f, dl, d) -> new EditTextROWidget(c, n, f, d));
        put("number", (c, cp, n, f, dl, d) -> new EditNumberWidget(c, n, f, d));
        put("date", (c, cp, n, f, dl, d) -> new DatetimeROWidget(c, n, f, d));
        put("gps", (c, cp, n, f, dl, d) -> new GpsWidget(c, n, f, d));
        put("attachments", (c, cp, n, f, dl, d) -> new AttachmentWidget(c, n, f, d));
        put("boolean", (c, cp, n, f, dl, d) -> new SwitchButtonROWidget(c, n, f, d));
        put("accept", (c, cp, n, f, dl, d) -> new AcceptWidget(c, cp, n, f, d));
        put("user", (c, cp, n, f, dl, d) -> new UserSelectWidget(c, n, f, d));
        put("body-map", (c, cp, n, f, dl, d) -> new BodyMapWidget(c, n, f, dl, d));
    }};

    private WidgetFactory() {
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls create only
     * one.
     */
    public static synchronized WidgetFactory getInstance () {
        if (instance == null) {
            instance = new WidgetFactory();
        }
        return instance;
    }

    public Widget create(Context context, CredProvider cp, DataNotifier notifier, Field field, Map<String, ArrayList<Lookup>> dataLookup, Map<String, Object> data) {
        // Example: a read-only field of type date gets a DatetimeROWidget and an editable one gets
        // a DatetimeWidget, while a type found in neither table returns null.
        Map<String, Factory> m = field.getReadonly() ? rofactories : factories;
        Factory f = m.get(field.getType());
        return f == null
                ? null
                : f.create(context, cp, notifier, field, dataLookup, data);
    }

    /**
     * Shared signature for every table entry, matching create's parameters one to one.
     */
    @FunctionalInterface
    private interface Factory {
        Widget create(Context context, CredProvider cp, DataNotifier notifier, Field field, Map<String, ArrayList<Lookup>> dataLookup, Map<String, Object> data);
    }
}
