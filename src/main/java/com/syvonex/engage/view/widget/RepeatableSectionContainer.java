package com.syvonex.engage.view.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.elements.RepeatableSection;
import com.syvonex.engage.model.LongDoubleObjectTypeAdapter;
import com.syvonex.engage.model.v2.DataValues;
import com.syvonex.engage.utils.StringHelper;
import com.syvonex.engage.view.EsActivity;
import com.syvonex.engage.view.common.DocumentContext;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Repeatable section container represents a repeatable section element of a flow document.
 * The members of the repeat are displayed in a recycler view. Each member has a binding of
 * the form (this binding)(guid); adding or clicking a member opens RepeatableItemActivity
 * to edit its values.
 */
public class RepeatableSectionContainer extends LinearLayout implements RepeatableItemAdapter.OnItemClickedListener {

    /**
     * Has to equal RepeatableItemActivity.RESULT_ADD.
     */
    private final int RESULT_ADD = 101;
    DocumentContext dc;
    RepeatableSection section;
    DataValues values;
    ActivityResultLauncher<Intent> launcher;
    List<String> items;
    RepeatableItemAdapter adapter;


    public RepeatableSectionContainer(Context context)
    {
        super(context);
    }

    public RepeatableSectionContainer(DocumentContext dc, RepeatableSection section, String binding) {

        super(dc.context);
        this.dc = dc;
        this.section = section;
        this.values = new DataValues(dc.notifier, dc.values);

        setOrientation(VERTICAL);
        inflate(dc.context, R.layout.widget_container_repeatable, this);

        // registerForActivityResult must run before the activity is STARTED, so this container has
        // to be built during activity creation. The context must be an EsActivity.
        launcher = ((EsActivity)getContext()).registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(result.getResultCode(),result.getData()));

        TextView tvLabel = findViewById(R.id.label);
        // The required marker depends on forceReadonly, so a read-only document shows a plain
        // label.
        CharSequence labelText = StringHelper.formatLabel(section.label == null ? "" : section.label, section.required, !dc.forceReadonly);
        HeapInternal.suppress_android_widget_TextView_setText(tvLabel, labelText);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        // items is the list the adapter shows; addItem and removeItem change it in place and then
        // refresh the adapter.
        items = values.getNodeBindings(binding);
        recyclerView.setAdapter(adapter = new RepeatableItemAdapter(dc, section, items, values, this));

        final String finalBinding = binding;
        MaterialButton button = findViewById(R.id.add_button);
        button.setOnClickListener(view -> {
            HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
            // A new member gets binding = section binding + random UUID, with no separator, for
            // example "repairs" + "3f2a…".
            startRepeatableItemActivity(finalBinding + UUID.randomUUID().toString());
        });
        button.setVisibility(section.readonly? GONE: VISIBLE);

    }


    // Called when the user saves the changes from the repeatable item activity.
    private void onActivityResultOperations(int result_code, Intent data) {
        // Check that the item activity returned a saved item
        if (result_code == RESULT_ADD) {
            // Get String data from Intent
            if (data != null) {
                String item_key = data.getStringExtra("item_key");
                // add any attachments to the attachment list.
                ArrayList<String> paths = data.getStringArrayListExtra("attachment_path");
                if (paths != null) {
                    dc.attachmentPaths.addAll(paths);
                }
                String values_string = data.getStringExtra("item_values");
                Gson gson = new GsonBuilder().registerTypeAdapterFactory(LongDoubleObjectTypeAdapter.FACTORY).create();
                // Gson reads a raw Map, so JSON arrays arrive as ArrayList; only those values are
                // forwarded below.
                Map<String, Object> values = gson.fromJson(values_string, Map.class);

                // The item is added before the values are broadcast, so observers see it in the
                // list.
                addItem(item_key);

                // notify any observers.
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (entry.getValue() instanceof ArrayList) {
                        dc.notifier.onDataValueChanged(entry.getKey(),((ArrayList<Object>) entry.getValue()).toArray());
                    }
                }
            }
        }
    }


    @Override
    public void onItemClick(String binding) {

        startRepeatableItemActivity(binding);
    }

    @Override
    public void onItemDelete(String binding) {
        removeItem(binding);
        // The whole list is refreshed, since the position of the removed item is not tracked.
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when we need to add an item to the repeatable section.
     */
    private void addItem(String itemId) {
        // Editing an existing member returns the same key again, so the key is added only once.
        if (!matchItem(itemId)) {
            items.add(itemId);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean matchItem(String itemId) {
        for (String item : items) {
            if (item.equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when we need to remove an item from the repeatable section (eg: trash is hit).
     * @param binding the binding to the member to remove.
     */
    private void removeItem(String binding) {
        Iterator<String> it = items.iterator();
        while(it.hasNext()) {
            String item = it.next();
            if (item.equals(binding)) {
                it.remove();
                break;
            }
        }
        // The member's values are removed from the data model even if the key was not in the list.
        values.removeNode(binding);
    }

    /**
     * Called when the user requests the activity to be started either through the add button or the
     * item click.
     * @param binding the binding to start.
     */
    private void startRepeatableItemActivity(String binding) {

        Gson gson = new GsonBuilder().registerTypeAdapterFactory(LongDoubleObjectTypeAdapter.FACTORY).create();
        // copy dc values to send to the activity
        String values_string = "{\"values\": " + gson.toJson(dc.values) +  "}";
        Intent intent = RepeatableItemActivity.createNewIntent(getContext(), values_string, binding, section.label);
        launcher.launch(intent);
    }

    public boolean isSectionValid() {
        if (section.required) {
            // A required section is valid only when it has at least one member.
            return items.size() > 0;
        }
        return true;
    }
}
