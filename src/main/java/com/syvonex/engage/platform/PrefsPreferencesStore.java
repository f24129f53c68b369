/*
 * Persists user preferences in the default SharedPreferences: a preferred folder, the set of
 * folders to fetch, enabled feature names and a synced flag. Setters write through one editor made
 * in the constructor and commit at once. Getters read with defaults, so unset values yield an
 * empty list, no features or the zero UUID.
 */
package com.syvonex.engage.platform;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.syvonex.engage.core.preferences.PreferencesStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PrefsPreferencesStore implements PreferencesStore {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private static final String KEY_PREFERRED_FOLDER = "preferred_folder";
    public static final String KEY_PREFS_SYNCED = "prefs_synced";
    public static final String KEY_FETCH_FOLDERS = "fetch_folders";
    public static final String KEY_FEATURES = "features";



    public PrefsPreferencesStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    @Override
    public UUID getPreferredFolder() {
        String uuid = prefs.getString(KEY_PREFERRED_FOLDER, "");
        // Only a 36-character value, the length of a canonical UUID string, is parsed; anything
        // else, including the empty default, gives new UUID(0, 0).
        if (uuid.length() != 36)
            return new UUID(0, 0);
        else
            return UUID.fromString(uuid);
    }

    @Override
    public void setPreferredFolder(UUID folder_id) {
        editor.putString(KEY_PREFERRED_FOLDER, folder_id.toString());
        editor.commit();
    }

    @Override
    public List<UUID> getFetchFolders() {
        Set<String> ids = prefs.getStringSet(KEY_FETCH_FOLDERS, new HashSet<>());
        ArrayList<UUID> folder_ids = new ArrayList<>();
        for (String id : ids)
            if (id != null && id.length() == 36)
                folder_ids.add(UUID.fromString(id));
        return folder_ids;
    }

    @Override
    public void setFetchFolders(List<UUID> folder_ids) {
        // Stored as a set, so duplicate ids collapse and the list's order is not kept.
        Set<String> ids = new HashSet<>();
        for (UUID uuid : folder_ids)
            ids.add(uuid.toString());
        editor.putStringSet(KEY_FETCH_FOLDERS, ids);
        editor.commit();
    }

    @Override
    public boolean hasFeature(String feature) {
        Set<String> features = prefs.getStringSet(KEY_FEATURES, new HashSet<>());
        return features.contains(feature);
    }

    @Override
    public void setFeatures(List<String> list) {
        // Replaces the whole stored feature set; duplicate names collapse.
        Set<String> features = new HashSet<>();
        for (String feature : list)
            features.add(feature);
        editor.putStringSet(KEY_FEATURES, features);
        editor.commit();
    }

    @Override
    public boolean isPrefsSynced() {
        // Reads as true when the key has never been written.
        return prefs.getBoolean(KEY_PREFS_SYNCED, true);
    }

    @Override
    public void prefsSynced() {
        editor.putBoolean(KEY_PREFS_SYNCED, true);
        editor.commit();
    }
}
