/*
 * Opens one member of a repeatable section for editing and hands its values back to the caller.
 * The intent carries a JSON copy of the document values, the member's key and the section label.
 * onCreate rebuilds the Document, loads the flow with its lookups and permissions, and finds the
 * section by label in form "0". It then builds that section's fields under the prefix item_key +
 * ".". Field changes come back through onDataValueChanged, which updates the document, notifies
 * observers registered for that binding and revalidates. Save returns the member's values as JSON
 * with result code 101, while Cancel finishes without setting a result.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.core.forms.elements.RepeatableSection;
import com.syvonex.engage.core.masterdata.Lookup;
import com.syvonex.engage.core.masterdata.LookupStoreImpl;
import com.syvonex.engage.core.permissions.Permission;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.LongDoubleObjectTypeAdapter;
import com.syvonex.engage.model.v2.DataValues;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsActivity;
import com.syvonex.engage.view.common.DocumentContext;
import com.syvonex.engage.view.common.DocumentView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.heapanalytics.android.internal.HeapInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

public class RepeatableItemActivity extends EsActivity implements DataNotifier {

    /**
     * Observers keyed by binding, filled by addObserver while the fields are built and read by
     * both notifyObservers methods.
     */
    private final Map<String, List<DataObserver>> dataObservers = new HashMap<>();

    private CredProvider credProvider;
    private RelativeLayout parentLayout;
    private LinearLayout buttons;
    private Document document;
    private RepeatableSection section; // the section clicked
    private String item_key, section_label;
    /**
     * Set once in onCreate and used both to hide the buttons and to build the DocumentContext as
     * read-only.
     */
    boolean edit_enabled;

    private DocumentContext dc;
    /**
     * Must equal the code RepeatableSectionContainer checks, or a saved member is ignored by the
     * caller.
     */
    private static final int RESULT_ADD = 101;

    public RepeatableItemActivity() {

    }

    /**
     * The three extra keys must match the ones onCreate reads back.
     */
    public static Intent createNewIntent(Context context, String doc_values, String item_key, String section_label) {
        Intent intent = new Intent(context, RepeatableItemActivity.class);
        intent.putExtra("doc_values", doc_values);
        intent.putExtra("item_key", item_key);
        intent.putExtra("section_label", section_label);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.repeatable_item_activity);
        super.onCreate(savedInstanceState);

        parentLayout = findViewById(R.id.parent_layout);
        buttons = findViewById(R.id.repeatable_buttons);

        EngageApp engageApp = (EngageApp) getApplication();
        credProvider = engageApp.getCredProvider();
        String language = engageApp.getUserPreferences().getLanguage();

        Intent intent = getIntent();
        item_key = intent.getStringExtra("item_key");
        section_label = intent.getStringExtra("section_label");

        String doc_values_json = intent.getStringExtra("doc_values");
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(LongDoubleObjectTypeAdapter.FACTORY).create();
        // The same adapter factory is used here and in onSave, so values come back in the same
        // shape they were read in.
        document = gson.fromJson(doc_values_json, Document.class);
        Flow flow = FormStoreSQL.getInstance().fetch( document.getFlow().toString(), language);
        // Inflate failures are only logged, and setup goes on with whatever the flow already
        // holds.
        try {
            flow.inflateFromDB();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        List<String> lookups = flow.getLookups();
        // Each lookup name is resolved to its list and stored in flow.lookups, which the
        // DocumentContext hands to the widgets.
        for (String lookup : lookups) {
            ArrayList<Lookup> lookup_list = LookupStoreImpl.getInstance().getCollection(document.getFolder(),
                    document.getFlow(), UUID.fromString(flow.docType), lookup, flow.language);
            flow.lookups.put(lookup, lookup_list);
        }
        List<Permission> permissions = PermissionStoreImpl.getInstance().fetchPermissions(document.getFolder().toString(), document.getDocType());

        // Editing needs both a sync error code of zero and isEditable to return true.
        edit_enabled = document.getSyncError() == 0 && isEditable(document);
        // Only the top-level elements of form "0" are scanned, and if several sections share the
        // label, the last one wins.
        for (Object node : flow.forms.get("0").elements) {
            if (node instanceof RepeatableSection) {
                RepeatableSection section = (RepeatableSection) node;
                if (section.label.equals(section_label)) {
                    this.section = section;
                }
            }
        }
        // Read-only is the inverse of edit_enabled, so widgets are built locked when editing is
        // not allowed.
        dc = new DocumentContext(document.getUUID(), this, this,
                credProvider, !edit_enabled, flow.lookups, permissions,
                document.getUnmodifiableValues());
        if (!edit_enabled) {
            buttons.setVisibility(View.GONE);
        }

        ViewContainer root = new ViewContainer(this);
        // template container for the repeatable fields
        ViewContainer template = new ViewContainer(this);
        // The prefix puts every field under the member's key, so for item_key "items1" a field
        // binds as "items1.<name>".
        DocumentView.buildContainer(root, template, this.section.elements, item_key + ".",  dc, 0);
        parentLayout.addView(root, 0);

        // Pushes the values already stored to the observers that registered while the container
        // was being built.
        notifyObservers();
    }

    /**
     * Returns true only when the status is "draft" in any letter case and the metadata grants
     * Submit or Investigate for the document's folder, with 2 passed as the permission level.
     */
    boolean isEditable(Document document) {

        UUID folder = document.getFolder();

        int PERM_SUBMIT = 2;
        String CAPABILITY_SUBMIT = "Submit";
        String CAPABILITY_INVESTIGATE = "Investigate";
        boolean canSubmit = DataProvider.GetMetadata().HasCapability(CAPABILITY_SUBMIT, PERM_SUBMIT, folder);
        boolean canInvestigate = DataProvider.GetMetadata().HasCapability(CAPABILITY_INVESTIGATE, PERM_SUBMIT, folder);
        return "draft".equalsIgnoreCase(document.getStatus()) && (canSubmit || canInvestigate);
    }


    /**
     * Runs in this order so observers see the new value and validity is computed from the updated
     * document.
     */
    @Override
    public void onDataValueChanged(String binding, Object... objects) {
        document.setValueList(binding, objects);
        notifyObservers(binding, objects);
        validate();
    }

    @Override
    public void onSaveDataChanges(boolean finish) {}

    /**
     * The button container's enabled state holds the result, and the Save button copies it.
     */
    private void validate() {
        // The Save button follows the container, so invalid values cannot be saved.
        buttons.setEnabled(isValid(parentLayout, true));
        findViewById(R.id.repeatable_save).setEnabled(buttons.isEnabled());
    }

    /**
     * Walks the view tree depth first, threading the flag through the recursion, so once any check
     * fails the result stays false. A hidden VariantContainer is skipped together with its whole
     * subtree.
     */
    private boolean isValid(ViewGroup parentLayout, boolean valid) {
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View widget = parentLayout.getChildAt(i);

            // skip fields in a hidden container.
            if (widget instanceof VariantContainer && !((VariantContainer) widget).isVisible()) {
                continue;
            }
            if (widget instanceof Widget) {
                Widget w = (Widget) widget;
                // Each widget checks itself against the document's current values.
                if (!w.isValid(document.getUnmodifiableValues())) {
                    valid = false;
                }
            }

            if (widget instanceof RepeatableSectionContainer) {
                RepeatableSectionContainer rs = (RepeatableSectionContainer) widget;
                // A section is invalid only when it is required and has no members.
                if (!rs.isSectionValid()) {
                    valid = false;
                }
            }

            // a ViewContainer is a ViewGroup - check if we have nested children with
            // invalid bindings.
            if (widget instanceof ViewGroup) {
                // Recursion runs for any ViewGroup, including widgets and containers checked just
                // above, so their nested children are checked too.
                valid = isValid((ViewGroup) widget, valid);
            }

        }
        return valid;
    }

    @Override
    public void onSignoff(String label) {

    }

    @Override
    public void addObserver(String binding, DataObserver observer) {

        // Adds to the list in order without filtering duplicates, so the same observer added twice
        // is notified twice.
        List<DataObserver> observers = dataObservers.get(binding);
        if (observers == null) {
            observers = new ArrayList<>();
        }
        observers.add(observer);
        dataObservers.put(binding, observers);
    }

    private void notifyObservers() {

        Map<String,Object> values = document.getUnmodifiableValues();
        for (Map.Entry<String,List<DataObserver>> entry : dataObservers.entrySet()) {
            String binding = entry.getKey();
            for (DataObserver observer : entry.getValue()) {
                Object dataValue = values.get(binding);
                // Only bindings whose stored value is a List are pushed, as an array; other values
                // and missing bindings are skipped.
                if (dataValue instanceof List) {
                    List<Object> list = (List<Object>) dataValue;
                    observer.dataChanged(binding, list.toArray(new Object[0]));
                }
            }
        }
    }

    private void notifyObservers(String binding, Object... args) {

        List<DataObserver> observers = dataObservers.get(binding);
        // A binding with no registered observers is a no-op.
        if (observers != null) {
            for (DataObserver observer : observers) {
                observer.dataChanged(binding, args);
            }
        }
    }

    public void onCancel(View view) {
        HeapInternal.capture_android_view_View_xml_onClick(this, view, "onCancel");
        // No result is set, so the caller does not get RESULT_ADD and adds nothing.
        finish();
    }

    public void onSave(View view) {
        HeapInternal.capture_android_view_View_xml_onClick(this, view, "onSave");
        // send back the itemId and the values.
        Intent resultIntent = new Intent();
        // The key is echoed back so the caller can add the member to its list if it is new.
        resultIntent.putExtra("item_key", item_key);
        // send back any attachments
        resultIntent.putStringArrayListExtra("attachment_path", new ArrayList<String>(dc.attachmentPaths));
        DataValues responses = new DataValues(dc.notifier, dc.values);
        // cloneNode(item_key) takes only this member's subtree of the values, which is serialized
        // with the same adapter factory used when reading.
        String values_string = new GsonBuilder().registerTypeAdapterFactory(LongDoubleObjectTypeAdapter.FACTORY).create().toJson(responses.cloneNode(item_key));
        resultIntent.putExtra("item_values", values_string);
        setResult(RESULT_ADD, resultIntent);
        finish();
    }
}
