/*
 * Preference storage shared by the sync code. NotifyChanges writes decoded values,
 * PreferencesSynchroniserImpl reads the preferred and fetch folders to build set requests, and
 * NotifySetDone calls prefsSynced after a set reply.
 */
package com.syvonex.engage.core.preferences;

import java.util.List;
import java.util.UUID;

public interface PreferencesStore  {
    UUID getPreferredFolder();
    void setPreferredFolder(UUID preferredFolder);
    List<UUID> getFetchFolders();
    void setFetchFolders(List<UUID> fetchFolders);
    void setFeatures(List<String> pFeatures);
    boolean hasFeature(String name);
    boolean isPrefsSynced();
    void prefsSynced();
}
