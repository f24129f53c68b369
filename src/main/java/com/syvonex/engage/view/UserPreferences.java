/*
 * Reads and writes the app's user settings in the default SharedPreferences, each under a fixed
 * key. Numeric settings are stored as strings and parsed on every read, while booleans and strings
 * come back with a built-in default when the key is absent. Every setter goes through the one
 * editor created in the constructor and commits synchronously. It also picks the login screen from
 * the stored login method and kiosk key, and keeps a queue of pending push messages as a set of
 * JSON strings that addFCMReceived fills and retrieveFCMReceived drains.
 */
package com.syvonex.engage.view;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.syvonex.engage.core.CuanPushMessage;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UserPreferences {
    private final SharedPreferences prefs;
    /**
     * One editor is shared by all setters; each setter puts a single value and commits it before
     * returning, so a later read through prefs sees the change.
     */
    private final SharedPreferences.Editor editor;

    private static final String KEY_MAILBOX_WAITING = "mailbox_waiting";
    private static final String KEY_VIDEO_PLAYBACK_TOGGLE = "video_list_toggle";
    private static final String KEY_SEND_DATA_FOR_ANALYTICS = "send_data_for_analytics";
    private static final String KEY_SORT_BY_HAZARDS = "sort_by_hazards";
    private static final String KEY_SORT_ORDER_HAZARDS = "sort_order_hazards";
    private static final String KEY_HAZARD_FEATURE = "hazard_feature";
    private static final String KEY_SYNC_FREQUENCY = "sync_frequency";
    private static final String KEY_LOGIN_METHOD = "login_method";
    private static final String KEY_LOGIN_SSO_DOMAIN = "login_sso_domain";
    private static final String KEY_HOST_NAME = "host_name";
    private static final String KEY_LIG_KEY = "kiosk_mode_pin";
    private static final String KEY_FCM_PENDING = "fcm_pending";
    private static final String KEY_SYNC_VIA = "sync_via";
    private static final String KEY_LAST_FP = "last_fp";
    private static final String KEY_S3P_HOST_NAME = "s3p_host_name";
    private static final String KEY_FETCH_FILTER = "fetch_filter";
    private static final String KEY_PREFS_FOLDER_SELECTION_ENABLED = "folder_selection_enabled";

    /**
     * Values of the hazard sort-order setting; toggleSortOrderHazards flips between them.
     */
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_DESCENDING = 2;
    /**
     * A sync_via value of 1 means sync over Wi-Fi only, and the default string "1" makes Wi-Fi
     * only the initial choice.
     */
    private static final int SYNC_VIA_WIFI_ONLY = 1;

    public UserPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = prefs.edit();
        editor.apply();
    }

    /**
     * The stored value is a string, so a non-numeric value makes Integer.parseInt throw
     * NumberFormatException; the same holds for the other parsed getters below.
     */
    public boolean isSyncWifiOnly() {
        return Integer.parseInt(prefs.getString(KEY_SYNC_VIA, "1")) == SYNC_VIA_WIFI_ONLY;
    }

    public boolean isFolderSelectionEnabled() {
        return prefs.getBoolean(KEY_PREFS_FOLDER_SELECTION_ENABLED, true);
    }

    public int getSyncFrequency() {
        return Integer.parseInt(prefs.getString(KEY_SYNC_FREQUENCY, "60"));
    }

    public int getSortByHazards() {
        return Integer.parseInt(prefs.getString(KEY_SORT_BY_HAZARDS, "1"));
    }

    public int getSortOrderHazards() {
        // With nothing stored, the order defaults to descending.
        return Integer.parseInt(prefs.getString(KEY_SORT_ORDER_HAZARDS, String.valueOf(SORT_DESCENDING)));
    }

    private void setSortOrderHazards(int value) {
        this.editor.putString(KEY_SORT_ORDER_HAZARDS, String.valueOf(value));
        this.editor.commit();
    }

    /**
     * Any stored order other than ascending counts as descending, so 1 becomes 2, and 2 or the
     * default becomes 1; the new value is saved and then returned.
     */
    int toggleSortOrderHazards() {
        int value = getSortOrderHazards() == SORT_ASCENDING ? SORT_DESCENDING : SORT_ASCENDING;

        setSortOrderHazards(value);
        return value;
    }

    void setLoginMethod(LoginMethod loginMethod) {
        this.editor.putString(KEY_LOGIN_METHOD, loginMethod.toString());
        this.editor.commit();
    }

    LoginMethod getLoginMethod() {
        // An absent key reaches LoginMethod.lookup as an empty string.
        return LoginMethod.lookup(prefs.getString(KEY_LOGIN_METHOD, ""));
    }

    public Class<?> getLoginActivity() {
        // A stored kiosk key takes precedence over the stored login method, so kiosk login is
        // shown whatever method was chosen.
        if (kioskModeEnabled()) {
            return LoginKioskActivity.class;
        }

        LoginMethod loginMethod = LoginMethod.lookup(prefs.getString(KEY_LOGIN_METHOD, ""));

        if (loginMethod == LoginMethod.sso) {
            return LoginSSOActivity.class;
        } else if (loginMethod == LoginMethod.kiosk) {
            return (getLigKey().isEmpty()) ? LoginKeyCheckActivity.class : LoginKioskActivity.class;
        } else {
            return LoginActivity.class;
        }
    }

    public String getLigKey() {
        return prefs.getString(KEY_LIG_KEY, "");
    }

    public void setLigKey(String ligKey) {
        this.editor.putString(KEY_LIG_KEY, ligKey);
        this.editor.commit();
    }

    String getSSODomain() {
        return prefs.getString(KEY_LOGIN_SSO_DOMAIN, "");
    }

    void setSSODomain(String domain) {
        this.editor.putString(KEY_LOGIN_SSO_DOMAIN, domain);
        this.editor.commit();
    }

    public String getHostName() {
        return prefs.getString(KEY_HOST_NAME, "https://cuan.vendor.example/webclient");
    }

    void setHostName(String hostName) {
        this.editor.putString(KEY_HOST_NAME, hostName);
        this.editor.commit();
    }

    /**
     * The 10 characters removed are exactly "/webclient", so "<root>/webclient" yields "<root>",
     * and a host without that suffix comes back unchanged.
     */
    public String getHostRoot() {
        String hostName = prefs.getString(KEY_HOST_NAME, "https://cuan.vendor.example");
        // strip a trailing "/webclient"
        return hostName.endsWith("/webclient") ? hostName.substring(0, hostName.length() - 10) : hostName;
    }

    public String getFetchFilter() {
        return prefs.getString(KEY_FETCH_FILTER, "live_only");
    }

    public boolean getIncludeClosed() {
        // Read by getFilterExcludeStates; this key is a literal rather than one of the constants
        // above.
        return prefs.getBoolean("include_closed", false);
    }

    /**
     * Closed states are excluded only while include_closed is false, but deleted states are always
     * excluded. Closed states come first in the list, then deleted ones, both taken from AppConfig
     * for the given module.
     */
    public List<String> getFilterExcludeStates(String module) {
        List<String> states = new ArrayList<>();
        if (!getIncludeClosed())
            states.addAll(AppConfig.getClosedStates(module));
        states.addAll(AppConfig.getDeletedStates(module));
        return states;
    }

    public String getS3PHostName() {
        return prefs.getString(KEY_S3P_HOST_NAME, "https://attachments.vendor.example");
    }

    boolean getHazardFeature() {
        return prefs.getBoolean(KEY_HAZARD_FEATURE, true);
    }

    /**
     * Ignores the local preferences and asks the given store whether the "incident" feature is
     * present; getPermitFeature does the same for "ptw".
     */
    public boolean getIncidentFeature(PreferencesStore prefsStore) {
        return prefsStore.hasFeature("incident");
    }

    public boolean getPermitFeature(PreferencesStore prefsStore) {
        return prefsStore.hasFeature("ptw");
    }

    public void SetLastMetaFP(String value) {
        this.editor.putString(KEY_LAST_FP, value);
        this.editor.commit();
    }

    /**
     * Parses each non-empty JSON entry of the pending set into a message, skipping null or empty
     * strings, then clears the key so a later call does not return the same messages. Set
     * iteration order is unspecified, so the list order need not match arrival order.
     */
    List<CuanPushMessage> retrieveFCMReceived()
    {
        Gson gson = new Gson();
        Set<String> fcm_str_list = prefs.getStringSet(KEY_FCM_PENDING, new HashSet<>());
        ArrayList<CuanPushMessage> msg_list = new ArrayList<>();
        for (String item : fcm_str_list) {
            if (item != null && item.length() > 0) {
                CuanPushMessage msg = gson.fromJson(item, CuanPushMessage.class);
                msg_list.add(msg);
            }
        }
        // Putting null removes the key, which empties the queue; the next read falls back to the
        // empty default set.
        this.editor.putStringSet(KEY_FCM_PENDING, null);
        this.editor.commit();
        return msg_list;
    }

    public void addFCMReceived(CuanPushMessage msg)
    {
        Gson gson = new Gson();
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> fcm_str_list = new HashSet<>(prefs.getStringSet(KEY_FCM_PENDING, new HashSet<>()));
        String str = gson.toJson(msg);
        // Because the queue is a set, a message whose JSON equals one already pending is stored
        // only once.
        fcm_str_list.add(str);
        this.editor.putStringSet(KEY_FCM_PENDING, fcm_str_list);
        this.editor.commit();
    }


    public boolean getMailboxWaiting() { return prefs.getBoolean(KEY_MAILBOX_WAITING, false); }

    public void setMailboxWaiting(boolean status) {
        this.editor.putBoolean(KEY_MAILBOX_WAITING, status);
        this.editor.commit();
    }

    public String getLanguage() {
        // Not a stored setting: returns the three-letter ISO 639-2 code of the device's default
        // locale, for example "eng" for English.
        return Locale.getDefault().getISO3Language();
    }

    /**
     * Kiosk mode is on whenever a kiosk key is stored; there is no separate flag.
     */
    private boolean kioskModeEnabled() {
        return !getLigKey().isEmpty();
    }

    boolean getSendDataForAnalytics() {
        return prefs.getBoolean(KEY_SEND_DATA_FOR_ANALYTICS, true);
    }

    public String GetLastMetaFP() {
        return prefs.getString(KEY_LAST_FP, "");
    }

    public boolean getVideoPlaybackToggle() {
        return prefs.getBoolean(KEY_VIDEO_PLAYBACK_TOGGLE, false);
    }
}
