package com.syvonex.engage.view.computed;

import android.os.Handler;
import android.os.Looper;

import com.syvonex.engage.core.forms.elements.Field;
import com.syvonex.engage.core.permissions.Permission;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.view.widget.DataNotifier;
import com.syvonex.engage.view.widget.DataObserver;
import com.google.gson.Gson;

import java.util.List;

/**
 * A computed field has no widget. It watches the binding named by its "source" attribute and,
 * when that list changes to its "value" (JSON, compared ignoring case), sets its own binding to the
 * signed-in user's short JID, e.g. who closed the document. With a "permission" attribute the user
 * must hold it. Values reported before the main looper next runs (the stored ones, pushed while the
 * form opens) are only remembered, so opening a document never stamps it.
 */
public class ComputedFactory {

    public static void create(Field field, DataNotifier notifier, CredProvider credProvider, List<Permission> permissions) {
        String permission = field.getValue("permission");
        if (permission != null && permissions.stream().noneMatch(p -> permission.equals(p.permission))) {
            // Without the permission no observer is added, so the field never sets its binding.
            return;
        }
        String binding = field.getBinding();
        // An array so that the posted lambda and the observer share one mutable flag, used on the
        // main thread.
        boolean[] opened = {false};
        new Handler(Looper.getMainLooper()).post(() -> opened[0] = true);
        notifier.addObserver(field.getValue("source"), new DataObserver() {
            private String last = "[]";

            @Override
            public void dataChanged(String source, Object... values) {
                // Gson gives ["closed"] for the single value "closed", and "[]" for no values,
                // which matches the initial last.
                String json = new Gson().toJson(values);
                // It stamps only on a change into the target value. Repeating that value does not
                // stamp again.
                if (opened[0] && !json.equalsIgnoreCase(last) && json.equalsIgnoreCase(field.getValue("value"))) {
                    notifier.onDataValueChanged(binding, credProvider.getShortJID());
                }
                // This is updated before opened as well, so a stored value counts as the previous
                // one.
                last = json;
            }
        });
    }
}
