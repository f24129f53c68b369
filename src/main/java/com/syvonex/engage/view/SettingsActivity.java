package com.syvonex.engage.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.syvonex.engage.R;
import com.syvonex.engage.core.metadata.FolderEntry;
import com.syvonex.engage.model.DataProvider;
import com.heapanalytics.android.Heap;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Settings activity loads and displays the settings screen and general settings fragment.
 */
public class SettingsActivity extends EsActivity {

    // The one and only static user preferences class and Engage app
    public static UserPreferences prefs;
    /**
     * These statics are set in onCreate, and the createDialog listener uses them. A
     * SettingsActivity must therefore have been created before that dialog is confirmed.
     */
    public static EngageApp app;

    // App theme changed code
    public static int AppThemeChanged = 1;

    /**
     * Sets up the action bar and loads the general settings fragment.
     * @param savedInstanceState Saved state
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        // Initialise the static Engage application
        app = ((EngageApp) getApplication());
        // The theme is set before super.onCreate so that it applies when the window is built.
        setTheme(R.style.AppTheme);
        prefs = app.getUserPreferences();

        // Create the activity and set the fragment content
        super.onCreate(savedInstanceState);

        // Add settings to app bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Enable home back button and set title
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.Settings);
        }

        // Load in resource preference fragment
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralSettingsFragment()).commit();
    }

    /**
     * Callback for when the options menu item is selected
     * @param item Menu item
     * @return True if consumed, false if not
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        HeapInternal.capture_android_app_Activity_onOptionsItemSelected(this, item);
        // Once the activity is finishing, every item is reported as consumed and nothing else is
        // done.
        if (isFinishing()) return true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else {
            super.onOptionsItemSelected(item);
            // Items other than home report false even after super has seen them.
            return false;
        }
        return true;
    }

    /**
     * Closes the settings screen
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Restarts the app at MainActivity and exits the current process
     * @param context Context
     */
    public static void triggerRebirth(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because context may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (context instanceof SettingsActivity)
            ((SettingsActivity)context).finish();
        // Exits the process, so no code after this call runs. Any state must already be persisted,
        // as the commits in this class do.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Displays an alert dialog
     * @param mesID Resource id of message to display in pop up
     * @param pref A normal Preference class
     * @param context Context
     */
    public static void createDialog (int mesID, final Preference pref, final Context context) {

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
            // Only the positive button acts: it clears the key, signs out, disables the preference
            // and restarts the app. The negative button just dismisses the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                prefs.setLigKey("");
                app.getCredStore().signOut();
                pref.setEnabled(false);
                triggerRebirth(context);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(mesID).setPositiveButton(R.string.yes, dialogClickListener) .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Settings fragment which extends PreferenceFragmentCompat to enable compatible preference style
     */
    public static class GeneralSettingsFragment extends PreferenceFragmentCompat {

        // Member variables
        SharedPreferences sharedPrefs;

        /**
         * Called during onCreate to supply the fragment with preferences
         * @param savedInstanceState Saved state
         * @param rootKey Root preference key
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Store shared preferences and set the general settings page
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication().getApplicationContext());
            // Preferences must be inflated from XML before the init helpers below, because they
            // look them up by key.
            setPreferencesFromResource(R.xml.general_settings, rootKey);
            setHasOptionsMenu(true);

            // Initialise preferred folder
            initPreferredFolder();

            // Initialise fetch folders
            initFetchFolders();

            // Initialise include closed flag
            initIncludeClosed();

            // Initialise all normal preferences
            initNormalPreference();

            // Initialise all list preferences
            initListPreference("sync_via");
            // sort_by_hazards is set up before sort_order_hazards. Its initial check may replace
            // the order entries before the order preference gets its own listener.
            initListPreference("sync_frequency");
            initListPreference("sort_by_hazards");
            initListPreference("sort_order_hazards");

            // Initialise host name editbox
            initEditTextPreference();

            // Initialise version lookup
            initVersion("version");

            // Attaches the listener that toggles Heap event visualizer pairing.
            initHeapEVPairing();

            // Get shared strings
            Resources res = getResources();

            // Setup hide/ show listener for each category
            setCategoryListener("hide_button_1", "general_settings",
                res.getString(R.string.show_general_settings), res.getString(R.string.hide_general_settings));
            // Each button toggles its own category. Only advanced_settings is clicked once at
            // start, so it begins toggled.
            setCategoryListener("hide_button_2", "sync_settings",
                res.getString(R.string.show_sync_settings), res.getString(R.string.hide_sync_settings));
            setCategoryListener("hide_button_3", "advanced_settings",
                res.getString(R.string.show_advanced_settings), res.getString(R.string.hide_advanced_settings));
        }

        /**
         * Hide/ show listener for each category
         * @param button The button that when clicked shows/ hides the category preference
         * @param category The category preference we want to hide if the button state is hidden
         * @param titleShow Title when showing option of setting preference - _type_show
         * @param titleHide Title when showing option of preference - _type_hide
         */
        public void setCategoryListener(String button, String category, String titleShow, String titleHide) {

            // Get the category preference we want to hide or show and the toggle hide/ show button
            PreferenceCategory prefCategory = findPreference(category);

            // Find the toggle button
            Preference prefButton = findPreference(button);

            // The new title is chosen by comparing with titleShow. The initial XML title must
            // equal titleShow or titleHide for the toggle to alternate.
            prefButton.setOnPreferenceClickListener(preference -> {

                // Toggle category
                hidePreferenceCategory(prefCategory, prefButton);

                // Set the next text to show/ hide the button title
                String nextText = prefButton.getTitle().equals(titleShow) ? titleHide :  titleShow;
                prefButton.setTitle(nextText);
                return true;
            });

            // Start with the advanced settings toggled
            if (category.equals("advanced_settings"))
                prefButton.performClick();
        }

        /**
         * Responsible for hiding a preference category's items when the category button is tapped
         * and showing them again when tapped again. Exceptions are ignored.
         * @param pc The category preference we want to hide or show
         * @param categoryButton The button that when clicked shows/ hides the category preference
         */
        public void hidePreferenceCategory(PreferenceCategory pc, Preference categoryButton) {
            try {
                for (int i = 0; i <= pc.getPreferenceCount(); i++) {
                    Preference item = pc.getPreference(i);
                    // The toggle button itself is never hidden, so the category can always be
                    // reopened. Any exception ends the loop silently.
                    if (!item.getKey().equals(categoryButton.getKey()))
                        item.setVisible(!item.isVisible());
                }
            } catch (Exception e) {
            }
        }

        /**
         * Sets the version category title
         * @param version Key of the version preference category
         */
        public void initVersion(String version) {

            // Find version preference
            PreferenceCategory versionPref = findPreference(version);
            Resources res = getResources();
            // The title is the version label followed by a space and the version string resource.
            String s = res.getString(R.string.version_text) + " " + res.getString(R.string.version);
            if (versionPref != null)
                versionPref.setTitle(s);
        }

        /**
         * Initialize the host name preference. Bind a summary provider which shows its text.
         */
        private void initEditTextPreference() {
            Preference preference = findPreference("host_name");
            // The summary always mirrors the current host name text.
            if (preference != null)
                preference.setSummaryProvider(pref -> ((EditTextPreference) pref).getText());
        }

        /**
          * Initialize the reset preference with a confirmation dialog. Enabled when a kiosk mode PIN is set.
         */
        private void initNormalPreference() {

            Preference preference = findPreference("reset_lig");
            if (preference != null) {
                preference.setOnPreferenceClickListener(clicked -> {
                    createDialog(R.string.reset_are_you_sure, preference, getContext());
                    return true;
                });
                String pin = sharedPrefs.getString("kiosk_mode_pin", "");
                // An empty PIN leaves the enabled state as defined in the XML. A non-empty PIN
                // enables reset.
                if (!pin.isEmpty())
                    preference.setEnabled(true);
            }
        }

        /**
         * Initialize list preferences. Bind a summary provider to them which automatically updates the summary after user selection.
         * @param key Preference key
         */
        private void initListPreference (String key) {
            Preference preference = findPreference(key);
            if (preference instanceof ListPreference) {
                if (key.equals("sort_by_hazards")) {
                    ListPreference preferenceHazards = (ListPreference) preference;
                    // When the sort-by value is "2", the order list starts with the alphabetical
                    // entries so they match the stored choice.
                    if (preferenceHazards.getValue().equals("2")) {
                        ListPreference orderPref = findPreference("sort_order_hazards");
                        if (orderPref != null)
                            orderPref.setEntries(R.array.sort_order_alphabetically);
                    }
                }
                preference.setOnPreferenceChangeListener((pref, newValue) -> {
                    ListPreference listPreference = (ListPreference) pref;
                    // The summary index is taken from the new value. A value not in the list gives
                    // -1 and so no summary.
                    int prefIndex = listPreference.findIndexOfValue(newValue.toString());
                    pref.setSummaryProvider(summaryPref -> prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                    if (key.equals("sort_by_hazards")) {
                        ListPreference orderPref = findPreference("sort_order_hazards");
                        if (orderPref != null) {
                            // The order index is read before the entries are swapped, so the
                            // summary shows the same position from the new array.
                            int sortOrderIndex = orderPref.findIndexOfValue(orderPref.getValue());
                            orderPref.setEntries(newValue.equals("2") ? R.array.sort_order_alphabetically : R.array.sort_order_hazards_titles);
                            orderPref.setSummaryProvider(summaryPref -> sortOrderIndex >= 0 ? orderPref.getEntries()[sortOrderIndex] : null);
                        }
                    }
                    return true;
                });
            }
        }

        /**
         * initPreferredFolder - Initialize the preferred folder list from the submittable folders.
         */
        private void initPreferredFolder() {

            // Find the preference and check it's the right class
            Preference preference = findPreference("preferred_folder");
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;

                // Retrieve the submittable folder entries
                ArrayList<FolderEntry> preferredFolders = DataProvider.GetMetadata().GetSubmittableFolderEntries(1);

                // Sort the folders by name
                Collections.sort(preferredFolders, (folder1, folder2) -> folder1.getName().compareTo(folder2.getName()));

                // Name and value
                CharSequence [] entries = new String[preferredFolders.size()];
                CharSequence [] entryValues = new String[preferredFolders.size()];
                int i = 0;
                for (FolderEntry entry: preferredFolders) {
                    entries[i] = entry.getName();
                    // The stored value is the folder ID string, while the user sees the name.
                    entryValues[i] = entry.getID();
                    i++;
                }
                listPreference.setEntries(entries);
                listPreference.setEntryValues(entryValues);

                preference.setOnPreferenceChangeListener((pref, newValue) -> {

                    ListPreference folderList = (ListPreference) pref;
                    int prefIndex = folderList.findIndexOfValue(newValue.toString());
                    pref.setSummary(prefIndex >= 0 ? folderList.getEntries()[prefIndex] : null);

                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // Clears prefs_synced to record that a setting changed locally.
                    editor.putBoolean("prefs_synced", false);

                    // commit writes synchronously, so the flag is saved before the listener
                    // returns true.
                    editor.commit();

                    return true;
                });
            }
        }

        /**
         * initialiseFetchFolders - Initialise the fetch folders list from the fetchable folders.
         */
        private void initFetchFolders() {

            // Find the preference and check it's the right class
            Preference preference = findPreference("fetch_folders");
            if (preference instanceof MultiSelectListPreference) {

                MultiSelectListPreference listPreference = (MultiSelectListPreference) preference;

                // Retrieve the folder entries to fetch
                ArrayList<FolderEntry> fetchFolders = DataProvider.GetMetadata().GetFetchableFolderEntries(1);

                // Sort the fetch folders by name
                Collections.sort(fetchFolders, (folder1, folder2) -> folder1.getName().compareTo(folder2.getName()));

                // Name and value
                CharSequence [] entries = new String[fetchFolders.size()];
                CharSequence [] entryValues = new String[fetchFolders.size()];
                int i = 0;
                for (FolderEntry entry: fetchFolders) {
                    entries[i] = entry.getName();
                    entryValues[i] = entry.getID();
                    i++;
                }
                listPreference.setEntries(entries);
                listPreference.setEntryValues(entryValues);

                preference.setOnPreferenceChangeListener((pref, newValue) -> {
                    ArrayList<UUID> selectedFolders = new ArrayList<>();
                    ArrayList<String> fetchFoldersSummary = new ArrayList<>();
                    // Folders are fetched again here rather than reusing the list captured at
                    // setup.
                    for (FolderEntry entry: DataProvider.GetMetadata().GetFetchableFolderEntries(1))
                        if (((Set<?>) newValue).contains(entry.getID())) {
                            // Folder IDs must be valid UUID strings, otherwise fromString throws.
                            selectedFolders.add(UUID.fromString(entry.getID()));
                            fetchFoldersSummary.add(entry.getName());
                        }
                    pref.setSummary(TextUtils.join(", ", fetchFoldersSummary));

                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("prefs_synced", false);

                    editor.commit();
                    // Called only after prefs_synced has been committed.
                    DataProvider.FetchFoldersChanged(selectedFolders);
                    return true;
                });

                // Set the default summary from shared preference
                Set<String> selections = preference.getSharedPreferences().getStringSet("fetch_folders", new HashSet<>());
                // The initial summary comes from the stored set. No stored selection gives an
                // empty summary.
                ArrayList<String> selectionNames = new ArrayList<>();
                for (FolderEntry entry: fetchFolders)
                    if (selections.contains(entry.getID()))
                        selectionNames.add(entry.getName());
                preference.setSummary(TextUtils.join(", ", selectionNames));
            }
        }

        /**
         * initIncludeClosed - Stores the fetch filter when the include closed preference changes.
         */
        private void initIncludeClosed() {

            // Find the preference
            Preference preference = findPreference("include_closed");

            if (preference != null) {

                preference.setOnPreferenceChangeListener((pref, newValue) -> {

                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // The switch value "true" maps to "all", and anything else maps to
                    // "live_only".
                    editor.putString("fetch_filter", newValue.toString().equals("true") ? "all" : "live_only");
                    editor.commit();
                    DataProvider.FetchFilterChanged();
                    return true;
                });
            }
        }

        /**
         * Starts or stops Heap event visualizer pairing when the preference changes.
         */
        private void initHeapEVPairing() {

            // Find preference
            Preference preference = findPreference("heap_ev_pairing");

            if (preference != null)
                preference.setOnPreferenceChangeListener((pref, newValue) -> {
                    // Turning the preference on starts pairing, and turning it off stops it.
                    if (newValue.toString().equals("true"))
                        Heap.startEVPairing();
                    else
                        Heap.stopEVPairing();
                    return true;
                });
        }
    }
}
