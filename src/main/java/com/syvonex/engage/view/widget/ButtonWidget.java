package com.syvonex.engage.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.Action;
import com.syvonex.engage.core.forms.elements.Assign;
import com.syvonex.engage.core.forms.elements.Signoff;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A form button that runs its action's Assign and Signoff elements, optionally around a dialog
 * that collects user input.
 */
public class ButtonWidget extends LinearLayout {
    private DataNotifier notifier;
    private Action action;
    private ViewContainer container;
    private List<Object> preUserInput;
    private List<Object> postUserInput;
    private final Map<String, Object> srcValues;
    private final Gson gson = new Gson();
    private boolean finish = false;

    /**
     * Leaves notifier, action and container null; only resolvePath is usable on a widget built
     * this way.
     */
    public ButtonWidget(Context context, Map<String, Object> srcValues) {
        super(context);
        this.srcValues = srcValues;
    }

    public ButtonWidget(Context context, DataNotifier notifier, Action action, ViewContainer container, Map<String, Object> srcValues) {
        super(context);
        this.notifier = notifier;
        this.action = action;
        this.container = container;
        this.srcValues = srcValues;

        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_button, this, true);

        // Relies on widget_button having the Button as its first child.
        Button button = (Button)getChildAt(0);
        button.setText(action.label);
        button.setOnClickListener(view -> executeAction());

        prepareActionElements();
    }

    /**
     * Splits the elements at the first element that is neither Assign nor Signoff: those before it
     * run on click, those after it run after confirmation. That marker element, and any later
     * non-Assign/Signoff elements, are never executed. Without a marker postUserInput stays null.
     */
    private void prepareActionElements() {
        List<Object> target = new ArrayList<>();
        preUserInput = target;
        postUserInput = null;
        for (Object element : action.elements) {
            if (element instanceof Assign) {
                target.add(element);
            }
            else if (element instanceof Signoff) {
                target.add(element);
            }
            // the first other element marks where user input happens
            else if (postUserInput == null) {
                // everything after it is collected as post user input elements
                postUserInput = new ArrayList<>();
                target = postUserInput;
            }
        }
    }

    private void executeAction() {
        // Pre elements run even if the dialog is later cancelled; their changes are not undone.
        executeElements(preUserInput);

        if (container == null) {
            // this is a function with no user input
            // so execute the post elements and save/sign changes
            executeElements(postUserInput);
            // finish is true once any Signoff has run, and stays true for later clicks.
            notifier.onSaveDataChanges(finish);
            return;
        }

        // this a function that requires user input
        // so display a dialog with the content container and confirm/cancel buttons;
        // the postUserInput elements are executed when the confirm button is pressed
        showDialog();
    }

    private void executeElements(List<Object> elements) {
        if (elements == null) {
            return;
        }
        for (Object element : elements) {
            if (element instanceof Assign) {
                executeAssign((Assign) element);
            }
            else if (element instanceof Signoff) {
                executeSignoff((Signoff) element);
            }
        }
    }

    /**
     * path takes precedence over value. A path whose stored value is not an ArrayList changes
     * nothing.
     */
    private void executeAssign(Assign assign) {
        if (assign.path != null && !assign.path.isEmpty()) {
            // when the path is defined, copy the list stored at that path
            Object obj = srcValues.get(assign.path);
            if (obj instanceof ArrayList) {
                Object[] values = ((ArrayList)obj).toArray();
                notifier.onDataValueChanged(assign.binding, values);
            }
        }
        else if (assign.value != null && !assign.value.isEmpty()) {
            // use the value attribute to create a list of values
            Object[] multiArray = gson.fromJson(assign.value, Object[].class);
            notifier.onDataValueChanged(assign.binding, multiArray);
        }
    }

    /**
    * Resolves path to the Object with the given path
    * Path absolute (string contains "//"), searches objects data_binding attribute end with given path
    *    Search paths starting at root level
    *    Search paths at levels lower than root
    * Path relative (string contains "_self"), searches relative to the binding attribute
    * @param path the path to object
    * @param binding the binding value for this widget - used for resolving _self
    * @return the value of object with given path
    */
    public Object resolvePath(String path, String binding) {
        // e.g. "//f" searches all keys for one ending with "f"; "a//f" needs a key starting with
        // "a" and ending with "f".
        if(path.contains("//")) {
            // The absolute path is the field id of the path
            String lastIDinPath = path.substring(path.lastIndexOf("//") + 2);
            // Root level
            if(path.substring(0,path.indexOf("//")).length() <= 0) {
                // Return the first data_binding ending with the field id in the path
                return searchInValues(lastIDinPath, null);
            }
            // lower level
            else {
                //check if the data_binding containing the pathStart and pathEnd is present in the values
                String pathStart = path.substring(0, path.indexOf("//"));
                return searchInValues(lastIDinPath, pathStart);
            }
        }
        // Relative path (relative to this object)
        else if(path.contains("_self")) {
            String resolvedPath;
            String lastIDinPath = path.substring(path.lastIndexOf("/") + 1);
            // Remove ".field_id" from the binding
            String simpleBinding = binding.substring(0, binding.lastIndexOf("."));
            // If we are at root level -> no need to replace with binding for _self
            if(path.substring(0,path.indexOf("_self/")).length() <= 0) {
                // e.g. binding "g.row.x" and path "_self/y" resolve to "g.row.y".
                resolvedPath = simpleBinding + "." + lastIDinPath;
                return srcValues.get(resolvedPath);

            }
            // Not at root level
            else {
                // The part of the path before "/_self/"
                String path_part_1 = path.substring(0, path.indexOf("/_self/"));
                // The last id of the binding without its field_id
                String path_part_2 = simpleBinding.substring(simpleBinding.lastIndexOf(".") + 1);
                // e.g. binding "g.row.x" and path "p/_self/y" resolve to "p.row.y".
                resolvedPath = path_part_1 + "." + path_part_2 + "." + lastIDinPath;
                return srcValues.get(resolvedPath);
            }

        }
        // Otherwise look up the path directly
        else {
            return srcValues.get(path);
        }
    }

    /**
     * Returns the first match in map iteration order, which is not fixed for a HashMap, so
     * ambiguous keys can resolve differently.
     */
    private Object searchInValues(String pathEnd, String pathStart) {
        for (Map.Entry<String, Object> nextEntry : srcValues.entrySet()) {
            String data_binding = nextEntry.getKey();
            Object value = nextEntry.getValue();
            if(pathStart != null) {
                if (data_binding.startsWith(pathStart) && data_binding.endsWith(pathEnd)) {
                    return value;
                }
            } else {
                if (data_binding.endsWith(pathEnd)) {
                    // Return this first one
                    return value;
                }
            }
        }
        return null;
    }

    private void executeSignoff(Signoff signoff) {
        finish = true;
        notifier.onSignoff(signoff.label);
    }

    private void showDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.document_dialog, null, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(action.label);

        // detach the container from its current parent (if possible)
        if (container.getParent() != null) {
            ((ViewGroup)container.getParent()).removeView(container);
        }
        LinearLayout layout = v.findViewById(R.id.document_layout);
        layout.addView(container, 0);
        builder.setView(v);

        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            executeElements(postUserInput);
            notifier.onSaveDataChanges(finish);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.create().show();
    }
}
