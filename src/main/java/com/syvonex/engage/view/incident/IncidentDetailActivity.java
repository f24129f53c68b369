/*
 * Shows one incident document as a generated form and lets the user save, submit, delete or
 * discard it; the document is either a new draft built from a folder and flow or an existing
 * record loaded by id. onCreate loads the document, inflates its widgets through DocumentView and
 * collects the attachment bindings they use. Widgets report edits through onDataValueChanged,
 * which writes the value into the document, forwards it to that binding's observers and
 * revalidates the save and submit buttons. Each final action updates and stores the document, sets
 * a result for the caller and finishes.
 */
package com.syvonex.engage.view.incident;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.syvonex.engage.R;
import com.syvonex.engage.core.exceptions.FormTemplateNotFoundException;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.AttachmentStore;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.model.DocumentStore;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsActivity;
import com.syvonex.engage.view.common.DocumentView;
import com.syvonex.engage.view.common.SyncErrorView;
import com.syvonex.engage.view.widget.DataNotifier;
import com.syvonex.engage.view.widget.DataObserver;
import com.syvonex.engage.view.widget.RepeatableSectionContainer;
import com.syvonex.engage.view.widget.VariantContainer;
import com.syvonex.engage.view.widget.Widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class IncidentDetailActivity extends EsActivity implements DataNotifier, SyncErrorView.Listener {
    /**
     * The enum names are the Intent extra keys, so the factory methods and onCreate agree on them.
     */
    private enum IntentParams {
        FolderId,
        FlowId,
        DocumentId
    }

    /**
     * Root of the inflated form; it is set in onCreate before inflation because validation walks
     * it.
     */
    LinearLayout parentLayout = null;

    private CredProvider credProvider;
    private DocumentStore documentStore;
    private AttachmentStore attachmentStore;
    private Document document;
    /**
     * True only for a draft with no sync error whose folder grants a needed capability; it decides
     * read-only inflation, whether the draft buttons show and whether back asks before discarding.
     */
    private boolean edit_enabled = false;
    /**
     * Observers registered by widgets, grouped by binding key; a binding may have several, and the
     * same observer can be added twice.
     */
    private final Map<String, List<DataObserver>> dataObservers = new HashMap<>();
    /**
     * Attachment bindings with any ".*." wildcard replaced by a concrete row segment; the set
     * collapses duplicate paths.
     */
    private final Set<String> attachmentPaths = new HashSet<>();

    /**
     * Intent for a new draft; onCreate finds no document id and builds the document from these
     * folder and flow ids.
     */
    public static Intent createNewIntent(Context context, UUID folderId, UUID flowId) {
        Intent intent = new Intent(context, IncidentDetailActivity.class);
        intent.putExtra(IntentParams.FolderId.name(), folderId.toString());
        intent.putExtra(IntentParams.FlowId.name(), flowId.toString());

        return intent;
    }

    /**
     * Intent for an existing record, which onCreate loads from the document store.
     */
    public static Intent createEditIntent(Context context, String docId) {
        Intent intent = new Intent(context, IncidentDetailActivity.class);
        intent.putExtra(IntentParams.DocumentId.name(), docId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.incident_detail_activity);

        EngageApp app = (EngageApp) getApplication();
        credProvider = app.getCredProvider();
        documentStore = DocumentDAO.getInstance();
        attachmentStore = AttachmentDAO.getInstance();
        String language = app.getUserPreferences().getLanguage();
        CoordinatorLayout coordinatorLayout = findViewById(R.id.document_coordinator);

        Intent intent = getIntent();
        String id = intent.getStringExtra(IntentParams.DocumentId.name());
        String flowId = intent.getStringExtra(IntentParams.FlowId.name());
        String folderId = intent.getStringExtra(IntentParams.FolderId.name());
        // Null when a stored id no longer resolves, which is handled just below.
        document = getDocument(id, flowId, folderId);

        if (document == null) {
            // The return is needed because finish() does not stop the rest of onCreate.
            displayErrorAndFinish(getString(R.string.record_removed));
            return;
        }

        checkForRejectReason();

        // A nonzero sync error shows the error view and also forces read-only mode below.
        if (document.getSyncError() != 0) {
            ((SyncErrorView) findViewById(R.id.sync_error_view)).enableErrorView(this, document.getSyncError());
        }

        parentLayout = findViewById(R.id.document_layout);
        LinearLayout buttonLayout = findViewById(R.id.draft_state_buttons);

        DocumentView documentView = new DocumentView();
        try {
            // Read-only is passed as the inverse of edit_enabled, so widgets cannot change a
            // document that failed to sync or that the user may not edit.
            edit_enabled = document.getSyncError() == 0 && isEditable(document);
            documentView.inflate(this, this, credProvider, language, parentLayout, buttonLayout, document, !edit_enabled);

            // Wildcard paths from the form are resolved against the current values before they are
            // kept; see getPathWithUUID.
            Iterator<String> iterator = documentView.getAttachmentPaths().iterator();
            while (iterator.hasNext()) {
                String attPath = iterator.next();
                String attPathWithUUID = getPathWithUUID(attPath);
                attachmentPaths.add(attPathWithUUID);
            }
        } catch (FormTemplateNotFoundException e) {
            displayErrorAndFinish(getString(R.string.the_form_template_is_not_available_for_this_document));
            return;
        } catch (Exception e) {
            displayErrorAndFinish(getString(R.string.error_loading_the_form_template_for_this_document));
            return;
        }
        Button button = findViewById(R.id.btn_delete);

        if (edit_enabled) {
            View buttons = findViewById(R.id.draft_state_buttons);
            buttons.setVisibility(View.VISIBLE);
            // Delete appears only for documents whose revision is above zero.
            button.setVisibility(document.getRevision() > 0 ? View.VISIBLE : View.GONE);
        } else {
            View buttons = findViewById(R.id.draft_state_buttons);
            buttons.setVisibility(View.GONE);
        }
        button.setOnClickListener(v -> createDialog(R.string.delete_alert_dialog_incident));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // Records with a revision above zero use their reference as the title and fall back to
            // the form title when it is null or empty.
            if (document != null && document.getRevision() > 0) {
                String reference = document.getReference();
                String title = (reference == null || reference.isEmpty()) ? documentView.getTitle() : reference;
                actionBar.setTitle(title);
            } else {
                actionBar.setTitle(documentView.getTitle());
            }
        }
        // Pushes stored list values to the observers that widgets registered during inflation, so
        // dependent widgets start in step with the loaded data.
        notifyObservers();
    }

    /**
     * Turns a wildcard path into the first matching concrete key. For "items.*.photo", arrayKey is
     * "items" and attachmentKey is "photo"; the first sorted key under "items" that contains
     * "photo", say "items.r1.photo.name", gives the segment ".r1." and the path "items.r1.photo".
     * Paths without ".*." or with no matching key come back unchanged.
     */
    private String getPathWithUUID(String attPath) {
        SortedMap<String, Object> sortedModified = new TreeMap<>(document.getUnmodifiableValues());
        if (attPath.contains(".*.")) {
            String arrayKey = attPath.substring(0, attPath.indexOf(".*."));
            String attachmentKey = attPath.substring(attPath.indexOf(".*.") + 3);
            // Appending Character.MAX_VALUE to the prefix bounds the range to keys that begin with
            // arrayKey.
            SortedMap<String, Object> findAttachment = sortedModified.subMap(arrayKey, arrayKey + Character.MAX_VALUE);
            if (!findAttachment.isEmpty()) {
                Iterator<Map.Entry<String, Object>> iterator = findAttachment.entrySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next().getKey();
                    if (key.contains(attachmentKey)) {
                        String uuid = key.substring(key.indexOf(arrayKey) + arrayKey.length(), key.indexOf(attachmentKey));
                        attPath = arrayKey + uuid + attachmentKey;
                        break;
                    }
                }
            }
        }
        return attPath;
    }

    /**
     * The banner shows only when the card value is a String and the status is draft, in any letter
     * case.
     */
    private void checkForRejectReason() {
        Object obj = document.getCardValue("reject-reason");
        if (obj instanceof String) {
            if (document.getStatus().equalsIgnoreCase("draft")) {
                FrameLayout bannerView = findViewById(R.id.bannerView);
                TextView view = findViewById(R.id.bannerText);
                bannerView.setVisibility(View.VISIBLE);
                view.setText(getString(R.string.submission_rejected) + ": " + obj);
            }
        }
    }

    /**
     * Editable only in draft status and when the user holds Submit or Investigate, each checked
     * with the argument 2, for the document's folder; both are looked up even when the first
     * already grants access.
     */
    boolean isEditable(Document doc) {
        boolean canSubmit, canInvestigate;

        UUID folderId = doc.getFolder();
        canSubmit = DataProvider.GetMetadata().HasCapability("Submit", 2, folderId);
        canInvestigate = DataProvider.GetMetadata().HasCapability("Investigate", 2, folderId);
        return "draft".equalsIgnoreCase(doc.getStatus()) && (canSubmit || canInvestigate);
    }

    /**
     * Recursively checks each visible widget below viewGroup and skips the whole subtree of a
     * hidden VariantContainer. valid only ever turns false, and the loop goes on after a failure,
     * so isValid is still called on every visible widget.
     */
    private boolean isValid(ViewGroup viewGroup, boolean valid) {
        for (int x = 0; x < viewGroup.getChildCount(); x++) {
            View child = viewGroup.getChildAt(x);
            if (!(child instanceof VariantContainer) || ((VariantContainer) child).isVisible()) {
                if (child instanceof Widget && !((Widget) child).isValid(document.getUnmodifiableValues())) {
                    valid = false;
                }
                if (child instanceof RepeatableSectionContainer && !((RepeatableSectionContainer) child).isSectionValid()) {
                    valid = false;
                }
                if (child instanceof ViewGroup) {
                    valid = isValid((ViewGroup) child, valid);
                }
            }
        }
        return valid;
    }

    /**
     * Save and submit are enabled together, so with any invalid visible widget the form can only
     * be cancelled or deleted.
     */
    private void validate() {
        boolean valid = isValid(parentLayout, true);
        findViewById(R.id.btn_save).setEnabled(valid);
        findViewById(R.id.btn_submit).setEnabled(valid);
    }

    // called when a bound value changes
    @Override
    public void onDataValueChanged(String binding, Object ... value) {
        // The value is written first because validate reads values back from the document;
        // observers receive the values exactly as passed in.
        document.setValueList(binding, value);
        notifyObservers(binding, value);
        validate();
    }

    @Override
    public void onSignoff(String buttonText) {
        //Not Used
    }

    @Override
    public void addObserver(String binding, DataObserver observer) {
        // Creates the list on the first registration for a binding; the put is repeated harmlessly
        // when the list already exists.
        List<DataObserver> lDataObservers = dataObservers.get(binding);
        if (lDataObservers == null) {
            lDataObservers = new ArrayList<>();
        }
        lDataObservers.add(observer);
        dataObservers.put(binding, lDataObservers);
    }

    /**
     * Only values stored as a List reach observers, passed as an array; bindings with any other
     * value, or none, are skipped.
     */
    private void notifyObservers() {
        Map<String, Object> values = document.getUnmodifiableValues();
        for (Map.Entry<String, List<DataObserver>> entry : dataObservers.entrySet()) {
            String binding = entry.getKey();
            for (DataObserver observer : entry.getValue()) {
                Object obj = values.get(binding);
                if (obj instanceof List) {
                    observer.dataChanged(binding, ((List) obj).toArray(new Object[0]));
                }
            }
        }
    }

    /**
     * Forwards one change to the observers of exactly that binding; a binding with no observers is
     * ignored.
     */
    private void notifyObservers(String binding, Object... value) {
        List<DataObserver> lDataObservers = dataObservers.get(binding);
        if (lDataObservers != null) {
            for (DataObserver observer : lDataObservers) {
                observer.dataChanged(binding, value);
            }
        }
    }

    @Override
    public void onSaveDataChanges(boolean regenerateGUIDs) {
        // not required
    }

    /**
     * For each resolved path, gives the attachment store the document's value map for that path
     * plus a trailing dot.
     */
    private void updateSyncAttachmentTable() {
        for (String attPath : attachmentPaths) {
            attachmentStore.saveForDocument(document.getUUID(), document.getValueMap(attPath + "."));
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the same discard check as the cancel button.
        onCancelDataChanges(null);
    }

    /**
     * A null or empty id creates a fresh draft signed off as created by the current user;
     * otherwise the store lookup may return null.
     */
    private Document getDocument(String id, String flowId, String folderId) {
        Document doc;
        if (id == null || id.isEmpty()) {
            doc = new Document(flowId, folderId, credProvider.getShortJID());
            doc.setStatus("draft");
            doc.signoff("created", Calendar.getInstance().getTime(), credProvider.getShortJID());
        } else {
            doc = documentStore.fetch(UUID.fromString(id));
        }
        return doc;
    }

    /**
     * Reports failure as RESULT_CANCELED with the message under "snackbar_text".
     */
    private void displayErrorAndFinish(String message) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("snackbar_text", message);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    public void onSaveDraft(View view) {
        // Commits, bumps the revision, stores the document and then records attachments; the
        // caller reads "snackbar_text" from the OK result.
        document.commit();
        document.updateRevision();
        documentStore.store(document);
        updateSyncAttachmentTable();
        Intent resultIntent = new Intent();

        resultIntent.putExtra("snackbar_text", getString(R.string.incident_save_draft));

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void onSubmitDraft(View view) {
        // Status becomes "new" before the commit, so the stored submission is no longer a draft
        // and isEditable will refuse it later.
        document.setStatus("new");
        document.commit();
        document.signoff("submitted", Calendar.getInstance().getTime(), credProvider.getShortJID());
        document.updateRevision();
        documentStore.store(document);
        updateSyncAttachmentTable();
        Intent resultIntent = new Intent();

        resultIntent.putExtra("snackbar_text", getString(R.string.incident_submit_draft));

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void onDeleteDraft() {
        // Deletion is stored as a status change with a signoff rather than a removal, and the
        // result carries no message.
        document.setStatus("deleted");
        document.commit();
        document.signoff("deleted", Calendar.getInstance().getTime(), credProvider.getShortJID());
        document.updateRevision();
        documentStore.store(document);
        setResult(RESULT_OK);
        finish();
    }

    public void onCancelDataChanges(View view) {
        // Read-only or unchanged documents close at once; otherwise a dialog asks first, and its
        // neutral button only dismisses it.
        if (!edit_enabled || !document.isChanged()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setCancelable(true);
        builder.setMessage(R.string.discard_your_changes);
        builder.setPositiveButton(R.string.discard, (di, i) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        builder.setNeutralButton(R.string.cancel, (di, i) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view is looked up after show(), once the dialog's content exists, to centre
        // the text.
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so the discard prompt applies, and super still handles
        // the item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSyncRemoveLocalChanges() {
        // Dropping local changes deletes the document and its attachment records from the local
        // stores.
        documentStore.delete(document);
        attachmentStore.deleteForDocument(document.getUUID());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSyncRetry() {
        // Retry marks the document pending and stores that through updateSyncStatus before
        // returning OK.
        document.setSyncPending();
        documentStore.updateSyncStatus(document);
        setResult(RESULT_OK);
        finish();
    }

    public void createDialog(int message) {
        // One listener serves both buttons, and only the positive one deletes.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onDeleteDraft();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }
}
