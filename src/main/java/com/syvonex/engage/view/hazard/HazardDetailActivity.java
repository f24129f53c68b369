/*
 * Shows one hazard record for viewing or editing, or starts a blank new one when no id is passed,
 * and turns the user's actions into sync work. onCreate loads the hazard through HazardDAO and
 * decides once whether editing is allowed, from folder capability, closed, delete and sync-error
 * state, and whether metadata still recognises the record's tags. It then wires the tag selectors,
 * details text, attachments, GPS fragment and buttons. Tag, text and classification changes write
 * into the shared Hazard object and rerun okSubmit to enable or disable the action buttons. Save,
 * submit and acknowledge post a HazardCapture to the single-thread dispatcher, while delete, retry
 * and remove-local may post a HazardSync; each of these paths then finishes the activity with a
 * result code and optional snackbar text.
 */
package com.syvonex.engage.view.hazard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.syvonex.engage.R;
import com.syvonex.engage.core.attachments.AttachmentSynchroniserImpl;
import com.syvonex.engage.core.person.PersonProvider;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.Constants;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.EventDAO;
import com.syvonex.engage.model.Tag;
import com.syvonex.engage.modules.hazard.FetchAction;
import com.syvonex.engage.modules.hazard.Hazard;
import com.syvonex.engage.modules.hazard.HazardCapture;
import com.syvonex.engage.modules.hazard.HazardSync;
import com.syvonex.engage.modules.hazard.HazardSynchroniserImpl;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.platform.ctp.CTPSyncService;
import com.syvonex.engage.utils.DateTimeHelper;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.utils.StringHelper;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.EsDetailActivity;
import com.syvonex.engage.view.MultiSelectPopupActivity;
import com.syvonex.engage.view.UserPreferences;
import com.syvonex.engage.view.widget.GpsFragment;
import com.syvonex.engage.view.widget.attachments.AttachmentLegacyWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Implements GpsFragment.Listener so the GPS fragment can report coordinates through
 * onGpsLocationChanged; the fields below are filled in onCreate and read by every later callback.
 */
public class HazardDetailActivity extends EsDetailActivity implements GpsFragment.Listener {

    /**
     * Intent extra key under which createIntent stores the hazard id and onCreate reads it back.
     */
    private static final String OBJECT_ID = "UUID";
    /**
     * A reference equal to this is treated like a missing one and replaced by the generic hazard
     * title.
     */
    private static final String PENDING = "Pending";

    /**
     * The record on screen; every listener reads and writes this one instance, and saveAndFinish
     * hands it to HazardCapture.
     */
    private Hazard hazard;
    private EditText edt_details;
    private TextView txt_classification;
    /**
     * Decided once in onCreate; it gates every input widget, button visibility and dataChanged, so
     * a read-only view never asks about unsaved changes.
     */
    private boolean edit_enabled = false;
    private Button btn_save;
    private Button btn_submit;
    private Button btn_acknowledge;
    private Button btn_delete_hazard;
    /**
     * Built with the hazard's UUID and image attachments; its changes are persisted only when
     * saveAndFinish calls saveAttachments.
     */
    AttachmentLegacyWidget attWidget;

    /**
     * Tag lists loaded for the current folderID; an empty module or category list makes okSubmit
     * skip that field's requirement.
     */
    ArrayList<Tag> moduleTags;
    ArrayList<Tag> locationTags;
    ArrayList<Tag> classificationTags;
    ArrayList<Tag> categoryTags;
    ArrayList<Tag> groupTags;
    ArrayList<Tag> folderTags;
    GpsFragment gpsFrag;

    /**
     * Folder the tag lists are looked up under; onCreate replaces the default with the preferred
     * folder for a new hazard or the hazard's own folder, and a folder selection replaces it
     * again.
     */
    UUID folderID = Constants.DEFAULT_UUID;

    private UserDetailsStore userDetailsStore;
    private CredProvider credProvider;
    private PersonStore personStore;
    /**
     * True only when metadata grants the "Hazard Investigate" capability in the hazard's
     * non-default folder; it controls save, acknowledge and delete.
     */
    private boolean hasInvestigate = false;
    /**
     * True for a first-revision hazard stuck in an unauthorized sync error; it reopens editing and
     * the folder selector so the record can be submitted again.
     */
    private boolean reSubmitAllowed = false;

    /**
     * A null or empty uuid makes onCreate create a new hazard instead of loading one.
     */
    public static Intent createIntent(Context context, String uuid) {
        Intent intent = new Intent(context, HazardDetailActivity.class);
        intent.putExtra(OBJECT_ID, uuid);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // picks it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hazard_detail_activity);

        btn_save = findViewById(R.id.btn_save);
        btn_submit = findViewById(R.id.btn_submit);
        btn_acknowledge = findViewById(R.id.btn_acknowledge);
        btn_delete_hazard = findViewById(R.id.btn_delete_hazard);
        edt_details = findViewById(R.id.edit_details);

        /* This code enables networking on the main thread (Android Only)*/
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        EngageApp app = (EngageApp) getApplication();
        UserPreferences userPreferences = app.getUserPreferences();
        PreferencesStore preferenceStore = app.getPreferencesStore();
        credProvider = app.getCredProvider();
        userDetailsStore = app.getUserDetailsStore();
        personStore = app.getPersonStore();

        // Signed-out users go to the login activity named in preferences, and this activity closes
        // before touching any hazard data.
        if (!credProvider.SignedIn()) {
            startActivity(new Intent(this, userPreferences.getLoginActivity()));
            finish();
            return;
        }

        Intent intent = getIntent();
        final String obsId = intent.getStringExtra(OBJECT_ID);

        // A new hazard is always editable and starts in the user's preferred folder.
        if (obsId == null || obsId.isEmpty()) {
            hazard = new Hazard();
            edit_enabled = true;
            folderID = preferenceStore.getPreferredFolder();

        } else {
            hazard = HazardDAO.getInstance().fetchOne(UUID.fromString(obsId));

            // The record may no longer exist locally; the caller gets RESULT_CANCELED with
            // snackbar text instead of a screen built on a null hazard.
            if (hazard == null) {
                setResult(RESULT_CANCELED, new Intent().putExtra("snackbar_text", getString(R.string.record_removed)));
                finish();
                return;
            }

            folderID = hazard.getFolder();
            // For the default folder the capability check is skipped and hasInvestigate stays
            // false.
            if (!folderID.equals(Constants.DEFAULT_UUID)) {
                hasInvestigate = DataProvider.GetMetadata().HasCapability("Hazard Investigate", 1, folderID);
            }
            // Sync error 2 means access denied
            reSubmitAllowed = hazard.getRevision() == 1 && hazard.inSyncError() && hazard.getSyncError() == Hazard.SYNC_ERR_UNAUTHORIZED;
            // Example: an open hazard with investigate rights and no pending delete or sync error
            // is editable; the same hazard in any sync error is read only unless it qualifies for
            // resubmission.
            edit_enabled = reSubmitAllowed || (hasInvestigate && !hazard.isClosed() && !hazard.inSyncDelete() && !hazard.inSyncError());

            if (hazard.inSyncError()) {
                enableErrorView(hazard.getSyncError());
            }
        }

        // These lookups must come after folderID is final, because getMetadataTags reads it.
        moduleTags = getMetadataTags("module");
        categoryTags = getMetadataTags("category");
        classificationTags = getMetadataTags("classification");
        groupTags = getMetadataTags("reportingpath");
        locationTags = getMetadataTags("location");
        folderTags = DataProvider.GetMetadata().GetSubmittableFolderEntriesAsTags(1);
        sortList(folderTags);

        String dialogMsg = "";
        boolean dialogRequired = false;
        // Checks module, category, classification and reporting group in that order and stops at
        // the first whose id both fails verifyTag against the folder's list and is unknown to the
        // metadata; that field's label goes into the snackbar shown later.
        if (!verifyTag(moduleTags, hazard.getModuleId()) && !DataProvider.GetMetadata().IsKnownTag(hazard.getModuleId())) {
            dialogMsg = getString(R.string.related_to);
            dialogRequired = true;
        } else if (!verifyTag(categoryTags, hazard.getCategoryId()) && !DataProvider.GetMetadata().IsKnownTag(hazard.getCategoryId())) {
            dialogMsg = getString(R.string.category);
            dialogRequired = true;
        } else if (!verifyTag(classificationTags, hazard.getClassificationId()) && !DataProvider.GetMetadata().IsKnownTag(hazard.getClassificationId())) {
            dialogMsg = getString(R.string.classification);
            dialogRequired = true;
        } else if (!verifyTag(groupTags, hazard.getReportingGroupId()) && !DataProvider.GetMetadata().IsKnownTag(hazard.getReportingGroupId())) {
            dialogMsg = getString(R.string.reporting_group);
            dialogRequired = true;
        }

        // This must precede setTagOptions and the rest of the widget setup, which all read
        // edit_enabled.
        if (dialogRequired)
            edit_enabled = false;

        setTagOptions(R.id.tag_folder, folderTags, folderID, edit_enabled);
        setTagOptions(R.id.tag_module, moduleTags, hazard.getModuleId(), edit_enabled);
        setTagOptions(R.id.tag_category, categoryTags, hazard.getCategoryId(), edit_enabled);
        setTagOptions(R.id.tag_reporting_group, groupTags, hazard.getReportingGroupId(), edit_enabled);
        //Hide the reporting group
        findViewById(R.id.tag_reporting_group).setVisibility(View.GONE);

        //Hide the folder selector for existing hazards or when folder selection is disabled, unless resubmission is allowed
        if ((hazard.getRevision() > 0 || !userPreferences.isFolderSelectionEnabled()) && !reSubmitAllowed) {
            findViewById(R.id.tag_folder).setVisibility(View.GONE);
        }
        //UI - Removal of Reporting path from client side
        findViewById(R.id.tag_reporting_group).setVisibility(View.GONE);
        //UI - Handle the Free-Text option close to TagOptions
        boolean showFreeText = DataProvider.GetMetadata().HasTagTypeOption(1, folderID, Constants.DEFAULT_UUID, "location", "free_text");
        // Location is kept as a label rather than a tag UUID, so the selector receives
        // hazard.getLocationLabel().
        setTagLocation(R.id.tag_location, locationTags, hazard.getLocationLabel(), edit_enabled, showFreeText);

        txt_classification = findViewById(R.id.txt_classification);
        // The row is hidden when the folder offers no classifications, but the text view is still
        // filled below.
        if (classificationTags.size() == 0)
            findViewById(R.id.row_classification).setVisibility(View.GONE);
        String txt = hazard.getClassificationName();
        if (txt != null && !txt.isEmpty()) {
            txt_classification.setText(txt);
        }

        // Only an editable screen opens the multi-select popup; its answer returns through
        // launcher.
        if (!edit_enabled) {
            txt_classification.setEnabled(false);
            txt_classification.setTextColor(Color.LTGRAY);
        } else {

            txt_classification.setOnClickListener(view -> startClassificationActivity());
        }

        edt_details.setText(hazard.getDescription());
        // Only afterTextChanged does work: every edit reruns the button check, because okSubmit
        // requires non-empty details.
        edt_details.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateButtonsAvailability();
            }
        });

        TextView details = findViewById(R.id.lbl_details);
        if (!edit_enabled) {
            edt_details.setEnabled(false);
            edt_details.setTextColor(Color.GRAY);
        }
        details.setText(StringHelper.formatLabel(getString(R.string.details), true, edit_enabled));

        // The widget must exist before onNewIntent runs, since shared images are added to it.
        attWidget = new AttachmentLegacyWidget(this, hazard.getUUID(), hazard.getImageAttachments());

        // Feeds the launch intent through the share handler so text or images shared into the app
        // on first launch are applied; edt_details and attWidget must already be set up.
        onNewIntent(intent);

        LinearLayout atts = findViewById(R.id.attachments_layout);
        attWidget.initialize(this, atts, edit_enabled);

        // Example: a reference of null, empty or "Pending" gives the generic hazard title for both
        // the GPS fragment and the action bar.
        String title = hazard.getReference();
        if (title == null || title.isEmpty() || title.equals(PENDING))
            title = getString(R.string.Hazard);

        gpsFrag = (GpsFragment) getSupportFragmentManager().findFragmentById(R.id.gps_fragment);
        // The third argument is true only for a hazard that has never been saved, i.e. revision 0.
        gpsFrag.initialize(this, title, hazard.getRevision() == 0L, false);
        gpsFrag.setValues(hazard.getLatitude(), hazard.getLongitude(), "");
        gpsFrag.setEnabled(edit_enabled);

        btn_submit.setOnClickListener(v -> saveAndFinish(getString(R.string.observation_submit)));
        btn_save.setOnClickListener(v -> saveAndFinish(getString(R.string.observation_save)));
        btn_delete_hazard.setOnClickListener(v -> createDialog(R.string.delete_alert_dialog_observation, R.id.btn_delete_hazard));
        btn_acknowledge.setOnClickListener(v -> createDialog(R.string.acknowledge_alert_dialog, R.id.btn_acknowledge));


        // Visibility is decided once here; availability is re-evaluated on each later change.
        updateButtonsVisibility();
        updateButtonsAvailability();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(title);
        }

        if (dialogRequired) {
            // Shown only after the layout is fully built, so the snackbar has its root view to
            // attach to.
            SnackbarHelper.showSnackbar(findViewById(R.id.root_layout), getString(R.string.meta_data_out_of_sync, dialogMsg));
        }

        TextView authorAndDate = findViewById(R.id.author_and_date);
        PersonProvider personProvider = ((EngageApp) getApplication()).getPersonProvider();

        String formattedDate = DateTimeHelper.getFormattedDate(hazard.getReportedDate());

        // If the reporter isn't in the person store the whole author and date line is hidden.
        if (personProvider.getUser(hazard.getReportedByUserId(), this) != null) {
            //The user name is not be available if the user is not syncronized
            authorAndDate.setText(personProvider.getUser(hazard.getReportedByUserId(), this).getName() + " - " + formattedDate);
        } else {
            authorAndDate.setVisibility(View.GONE);
        }

    }

    /**
     * Sorts in place, ascending by description.
     */
    private void sortList(ArrayList<Tag> tagsList) {
        Collections.sort(tagsList, (o1, o2) -> o1.getDesc().compareTo(o2.getDesc()));
    }

    /**
     * Every lookup uses the current folderID, so lists must be reloaded after a folder change, as
     * updateModuleTags does for modules.
     */
    private ArrayList<Tag> getMetadataTags(String type) {
        return DataProvider.GetMetadata().GetTags(1, folderID, Constants.DEFAULT_UUID, type);
    }

    /**
     * Only version conflicts and unauthorized errors get specific text; any other code shows the
     * card with the layout's default contents.
     */
    private void enableErrorView(int error) {
        CardView vError = findViewById(R.id.cv_error_section);
        vError.setVisibility(View.VISIBLE);
        TextView vTitle = findViewById(R.id.tv_error_title);
        TextView vMsg = findViewById(R.id.tv_error_message);

        switch (error) {
            case Hazard.SYNC_ERR_VERSION_CONFLICT:
                vTitle.setText(R.string.data_sync_error_version_conflict_title);
                vMsg.setText(R.string.error_versions_incompatible);
                enableRemoveChanges();
                break;
            case Hazard.SYNC_ERR_UNAUTHORIZED:
                vTitle.setText(R.string.data_sync_error_unauthorized_title);

                // For resubmission the hazard is only marked pending in memory here, unlike
                // retrySyncAndFinish, which also writes the status through updateSyncStatus.
                if (reSubmitAllowed) {
                    vMsg.setText(R.string.error_access_denied_try_change);
                    hazard.setSyncPending();
                } else {
                    vMsg.setText(R.string.error_access_denied);
                    enableRemoveChanges();
                    enableRetrySync();
                }
                break;
        }
    }

    private void enableRemoveChanges() {
        Button btn_delete = findViewById(R.id.btn_remove_local_copy);
        btn_delete.setVisibility(View.VISIBLE);
        btn_delete.setOnClickListener(v -> deleteLocalAndFinish());
    }

    private void enableRetrySync() {
        Button btn_retry = findViewById(R.id.btn_retry_sync);
        btn_retry.setVisibility(View.VISIBLE);
        btn_retry.setOnClickListener(v -> retrySyncAndFinish());
    }

    /**
     * Branches are taken in priority order. Example: an editable new hazard (revision 0, no sync
     * state) shows only Submit; a saved, idle hazard with investigate rights shows Save and
     * Acknowledge. The delete button is never hidden here, only made visible by the check below.
     */
    protected void updateButtonsVisibility() {

        if (!edit_enabled || hazard.isClosed() || hazard.inSyncClose() || hazard.isDeleted() || hazard.inSyncDelete()) {
            btn_save.setVisibility(View.GONE);
            btn_submit.setVisibility(View.GONE);
            btn_acknowledge.setVisibility(View.GONE);

        } else if (reSubmitAllowed) {
            btn_submit.setVisibility(View.VISIBLE);
            btn_save.setVisibility(View.GONE);
            btn_acknowledge.setVisibility(View.GONE);

        } else if (hazard.inSyncInsert() || hazard.inSyncUpdate()) {
            btn_submit.setVisibility(View.GONE);
            btn_save.setVisibility(hasInvestigate ? View.VISIBLE : View.GONE);
            btn_acknowledge.setVisibility(View.GONE);

        } else if (hazard.getRevision() == 0L) {
            btn_submit.setVisibility(View.VISIBLE);
            btn_save.setVisibility(View.GONE);
            btn_acknowledge.setVisibility(View.GONE);

        } else {
            btn_submit.setVisibility(View.GONE);
            btn_save.setVisibility(hasInvestigate ? View.VISIBLE : View.GONE);
            btn_acknowledge.setVisibility(hasInvestigate ? View.VISIBLE : View.GONE);
        }

        // Delete appears only for saved, open, investigable hazards with no pending close, delete
        // or update; a pending insert does not block it.
        if (edit_enabled && hasInvestigate && hazard.getRevision() > 0L && !(hazard.isClosed() || hazard.isDeleted())
                && !(hazard.inSyncClose() || hazard.inSyncDelete() || hazard.inSyncUpdate())) {
            if (btn_delete_hazard != null) {
                btn_delete_hazard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All four action buttons share one rule, so none can act on a hazard missing its details,
     * required tags or location.
     */
    protected void updateButtonsAvailability() {
        boolean okSubmit = okSubmit();
        btn_submit.setEnabled(okSubmit);
        btn_save.setEnabled(okSubmit);
        btn_acknowledge.setEnabled(okSubmit);
        if (btn_delete_hazard != null) {
            btn_delete_hazard.setEnabled(okSubmit);
        }
    }

    private boolean okSubmit() {
        // Example: details "Leak", module still the default UUID but moduleTags empty, category
        // set, location label "" gives false because of the location.
        return !edt_details.getText().toString().equals("") &&
                (hazard.getModuleId().compareTo(Constants.DEFAULT_UUID) != 0 || moduleTags.size() == 0) &&
                (hazard.getCategoryId().compareTo(Constants.DEFAULT_UUID) != 0 || categoryTags.size() == 0) &&
                hazard.getLocationLabel() != null && !hazard.getLocationLabel().isEmpty();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        String type = intent.getType();

        if (action == null || type == null)
            return;

        if (!credProvider.SignedIn())
            return;

        // Sharing into a closed hazard is not allowed
        if (hazard.isClosed()) {
            SnackbarHelper.showSnackbar(findViewById(R.id.root_layout), getString(R.string.hazard_cannot_be_modified_isClosed));
            return;
        }
        // Sharing into a hazard that is in the process of deletion is not allowed
        if (hazard.inSyncDelete()) {
            SnackbarHelper.showSnackbar(findViewById(R.id.root_layout), getString(R.string.hazard_cannot_be_modified_inSyncDelete));
            return;
        }


        // Shared text replaces the details rather than appending to them; a single shared image is
        // wrapped in a list for the widget.
        if (Intent.ACTION_SEND.equals(action)) {
            if (type.startsWith("text/")) {
                String details = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (details != null) {
                    edt_details.setText(details);
                }
            } else if (type.startsWith("image/")) {
                List<Uri> images = new ArrayList<>();
                Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                images.add(image);
                attWidget.addFromExternalShare(images);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
            ArrayList<Uri> images = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            attWidget.addFromExternalShare(images);
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the up arrow both go through cancelAndFinish, so unsaved edits always trigger
        // the prompt.
        cancelAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            cancelAndFinish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the same synchroniser chain as saveAndFinish but posts a HazardSync, which carries no
     * hazard of its own; used after deleting or retrying.
     */
    private void sync()
    {
        HazardDAO hazardDAO = HazardDAO.getInstance();
        EngageApp app = (EngageApp)getApplication();
        Dispatcher mainDispatcher = SingleThreadDispatcher.getInstance(this);
        CTPSyncService ctpService = CTPSyncService.getInstance(mainDispatcher, app.getUserPreferences().getHostName(), credProvider, NetworkHelperImpl.getInstance());
        AttachmentSynchroniserImpl attachmentSynch = AttachmentSynchroniserImpl.getInstance(app.getUserPreferences(), credProvider);

        HazardSynchroniserImpl synchroniser = HazardSynchroniserImpl.getInstance(ctpService, mainDispatcher,hazardDAO, EventDAO.getInstance(),
                personStore, AttachmentDAO.getInstance(), attachmentSynch);

        FetchAction.FetchInfo fetchInfo = new FetchAction.FetchInfo(app.getUserPreferences().getFetchFilter());
        mainDispatcher.post(new HazardSync(fetchInfo, synchroniser, mainDispatcher, hazardDAO));
    }

    private void startClassificationActivity() {
        // Copies of the selected ids and the classification tags are handed to the popup as new
        // lists.
        Intent intent = MultiSelectPopupActivity.createIntent(HazardDetailActivity.this, R.string.classification,
                new ArrayList<>(hazard.getClassificationId()), new ArrayList<>(classificationTags));
        launcher.launch(intent);
    }
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    private ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onActivityResultOperations(result.getResultCode(), result.getData())
    );

    /**
     * The "result" extra holds the chosen ids, which replace the hazard's classification; buttons
     * are re-evaluated even when the popup is cancelled.
     */
    protected void onActivityResultOperations(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<String> opts = data.getStringArrayListExtra("result");
                hazard.setClassificationId(opts);
                txt_classification.setText(hazard.getClassificationName());
            }
        }
        updateButtonsAvailability();
    }

    /**
     * Module tags depend on the folder, so they are fetched again and the selector rebuilt with
     * the current module id.
     */
    private void updateModuleTags() {
        moduleTags = getMetadataTags("module");
        setTagOptions(R.id.tag_module, moduleTags, hazard.getModuleId(), edit_enabled);
    }

    @Override
    public void onValueChanged(int vId, Tag tag) {
        // Called when the user selects a value in one of the tag selectors
        if (tag != null) {
            if (vId == R.id.tag_module)
                hazard.setModuleId(tag.getUUID());
            else if (vId == R.id.tag_category)
                hazard.setCategoryId(tag.getUUID());
            else if (vId == R.id.tag_location)
                hazard.setLocationLabel(tag.getDesc());
            else if (vId == R.id.tag_folder) {
                folderID = tag.getUUID();
                updateModuleTags();
            }
        }
        updateButtonsAvailability();
        hideKeypad();
    }

    @Override
    public void onGpsLocationChanged(Double latitude, Double longitude, String address) {
        hazard.setLatitude(latitude);
        hazard.setLongitude(longitude);
    }

    @Override
    public void onValueChanged(int vId, String value) {
        if (vId == R.id.tag_location)
            hazard.setLocationLabel(value);
        updateButtonsAvailability();
    }

    /**
     * Hides the soft keyboard using the details field's window token after a tag choice.
     */
    private void hideKeypad() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt_details.getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Removes the local copy, then syncs and returns RESULT_OK without snackbar text.
     */
    protected void deleteLocalAndFinish() {

        hazard.deleteLocal();
        sync();
        setResult(RESULT_OK);
        finish();
    }

    protected void retrySyncAndFinish() {

        // The pending status must be saved before sync is posted so the sync run sees it.
        hazard.setSyncPending();
        HazardDAO hazardDAO = HazardDAO.getInstance();
        hazard.updateSyncStatus(hazardDAO);

        sync();
        setResult(RESULT_OK);
        finish();
    }

    protected void saveAndFinish(String message) {
        // The reporter is set only on the first save; later saves keep the original reporter.
        if (hazard.getRevision() == 0L)
            hazard.setReportedByUserId(userDetailsStore.getUUID());
        hazard.setDescription(edt_details.getText().toString());
        // Description and folder are copied from the screen, and attachments saved, before the
        // capture work is posted.
        hazard.setFolder(folderID);

        attWidget.saveAttachments();
        // Perform Sync
        HazardDAO hazardDAO = HazardDAO.getInstance();
        EngageApp app = (EngageApp)getApplication();
        Dispatcher mainDispatcher = SingleThreadDispatcher.getInstance(this);
        CTPSyncService ctpService = CTPSyncService.getInstance(mainDispatcher, app.getUserPreferences().getHostName(), credProvider, NetworkHelperImpl.getInstance());
        AttachmentSynchroniserImpl attachmentSynch = AttachmentSynchroniserImpl.getInstance(app.getUserPreferences(), credProvider);

        HazardSynchroniserImpl synchroniser = HazardSynchroniserImpl.getInstance(ctpService, mainDispatcher,hazardDAO, EventDAO.getInstance(),
                personStore, AttachmentDAO.getInstance(), attachmentSynch);

        FetchAction.FetchInfo fetchInfo = new FetchAction.FetchInfo(app.getUserPreferences().getFetchFilter());
        // HazardCapture receives the hazard, the sync chain and the Wi-Fi-only preference; the
        // activity finishes at once without waiting for it.
        mainDispatcher.post(new HazardCapture(hazard, hazardDAO, synchroniser, mainDispatcher, fetchInfo,
                                              NetworkHelperImpl.getInstance(), app.getUserPreferences().isSyncWifiOnly()));
        setResult(RESULT_OK, new Intent().putExtra("snackbar_text", message));
        finish();
    }

    protected void cancelAndFinish() {
        // The description is copied first so hazard.isChanged also reflects edits to the text
        // field.
        hazard.setDescription(edt_details.getText().toString());
        if (dataChanged()) {
            boolean validInput = okSubmit();
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            alertdialog.setCancelable(true);
            // With invalid input the message only offers discarding, and the Save button is
            // disabled below.
            alertdialog.setMessage(validInput ? R.string.save_your_changes_or_discard_them : R.string.discard_your_changes);

            alertdialog.setPositiveButton(R.string.save, (di, id) -> saveAndFinish(getString(R.string.observation_save)));
            alertdialog.setNegativeButton(R.string.discard, (DialogInterface di, int id) -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            alertdialog.setNeutralButton(R.string.cancel, (DialogInterface dialog, int id) -> {
            });

            AlertDialog a = alertdialog.create();
            a.show();
            // This must run after show(), because the dialog's buttons do not exist before it is
            // created; BUTTON1 is the positive Save button.
            a.getButton(AlertDialog.BUTTON1).setEnabled(validInput);

            TextView messageText = a.findViewById(android.R.id.message);
            if (messageText != null)
                messageText.setGravity(Gravity.CENTER);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * A read-only screen never counts as changed, so it closes without a prompt.
     */
    protected  boolean dataChanged() {
        return edit_enabled && (attWidget.isChanged() || hazard.isChanged());
    }

    private void deleteHazard() {
        Intent result = new Intent().putExtra("snackbar_text", getString(R.string.hazard_cancelled));

        // Never saved: nothing to delete, so the screen just closes with RESULT_CANCELED and the
        // snackbar text.
        if(hazard.getRevision() == 0L)
        {
            setResult(RESULT_CANCELED, result);
            finish();
        }
        else if(hazard.inSyncInsert() && hazard.inSyncPending())
        {
            hazard.deleteLocal();
            setResult(RESULT_OK, result);
            finish();
        }
        else
        {
            // Otherwise sync is posted only when delete() returns true, though the result is
            // RESULT_OK either way.
            if(hazard.delete())
            {
                sync();
            }
            setResult(RESULT_OK, result);

            finish();
        }
    }

    public void createDialog(final int msg, final int btnId){
        // Only the positive answer acts, chosen by which button opened the dialog; "No" just
        // closes it.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (btnId == R.id.btn_acknowledge) {

                    // The hazard is closed with the current user's id first, so saveAndFinish
                    // sends the closed state through HazardCapture.
                    hazard.close(userDetailsStore.getUUID());
                    saveAndFinish(getString(R.string.observation_acknowledge));

                } else if (btnId == R.id.btn_delete_hazard) {
                    deleteHazard();
                }
            }
        };

        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }
}
