/*
 * Keeps the signed-in user's credentials, session settings, LIG profile and personal details in
 * the app's default SharedPreferences. Every setter writes through one editor obtained in the
 * constructor and commits synchronously. Every getter reads back with a default of an empty
 * string, zero or false when nothing was stored. storeCreds marks the user signed in and signOut
 * clears the JID, token and flag, while the stored name, UUID and contact details remain. Some
 * values are derived on read: the short JID, a Base64 form of the resource, and first and last
 * names split from the full name.
 */
package com.syvonex.engage.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.core.user.CredStore;
import com.syvonex.engage.core.user.UserDetailsStore;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/** User Credential Providers. */
public class PrefsCredProvider implements CredProvider, CredStore, UserDetailsStore {

    private static final String KEY_USER_LOGGED_IN = "logged_in";
    private static final String KEY_USER_USERNAME = "user_username";
    private static final String KEY_USER_JID = "user_jid";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_UUID = "user_uuid";
    private static final String KEY_USER_FULLNAME="user_fullname";
    private static final String KEY_USER_JOB_TITLE="user_job_title";
    private static final String KEY_USER_EMAIL="user_email";
    private static final String KEY_RESOURCE="key_resource";
    private static final String KEY_USER_BITSET="user_bitset";

    private final SharedPreferences prefs ;
    /**
     * Shared by every setter; each one commits its own changes before returning.
     */
    private final SharedPreferences.Editor editor;



    // ========== [ Settings Keys ] ================================================================
    private enum prefKeys {
        /**
         * Constant names double as preference keys through name(), e.g. "user_session_timeout".
         */
        lig_key, lig_identifier, lig_requireAll, lig_suspended, user_session_timeout
    }

    public PrefsCredProvider(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    @Override
    public boolean SignedIn() {
        return (prefs.getBoolean(KEY_USER_LOGGED_IN, false));
    }

    @Override
    public String getUserName() {
        return(prefs.getString(KEY_USER_USERNAME,""));
    }

    @Override
    public String getJID()  { return (prefs.getString(KEY_USER_JID, ""));    }

    @Override
    public String getShortJID(){
        String jid=getJID();
        // Drops everything from the first '/', e.g. "ann@host/phone" gives "ann@host"; a JID
        // without '/' is returned whole.
        return (jid.contains("/")?jid.substring(0,jid.indexOf('/')):jid);
    }

    @Override
    public int getSessionTimeout() {
        return(prefs.getInt(prefKeys.user_session_timeout.name(),0));
    }

    /**
     * Encodes the UTF-8 bytes with the URL-safe alphabet, no '=' padding and no line breaks, so
     * the result is a single unpadded line.
     */
    static String encodeUrlSafe(String message) throws UnsupportedEncodingException {
        return Base64.encodeToString(
                message.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    @Override
    public String getResource() {
        String resource = prefs.getString(KEY_RESOURCE,"");
        // An empty resource is returned as is, without encoding; if encoding throws, the empty
        // string is returned instead.
        if (resource.length() > 0){
            try {
                resource = encodeUrlSafe(resource);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                resource="";
            }
        }
        return resource;
    }

    @Override
    public String getToken()    { return (prefs.getString(KEY_USER_TOKEN, ""));     }

    @Override
    public void storeUserName(String userName) {
        editor.putString(KEY_USER_USERNAME, userName);
        editor.commit();
    }

    @Override
    public void updateToken(String token) {
        editor.putString(KEY_USER_TOKEN, token);
        editor.commit();
    }

    @Override
    public void storeLIGProfile(int identifier, boolean requireAll, boolean suspended){
        editor.putInt(prefKeys.lig_identifier.name(), identifier);
        editor.putBoolean(prefKeys.lig_requireAll.name(), requireAll);
        editor.putBoolean(prefKeys.lig_suspended.name(), suspended);
        editor.commit();
    }

    @Override
    public int getLigIdentifier()   { return(prefs.getInt(prefKeys.lig_identifier.name(),0));}

    @Override
    public Boolean getLigRequireAll() {
        return(prefs.getBoolean(prefKeys.lig_requireAll.name(),false));
    }

    @Override
    public Boolean getLigSuspended()   {
        return(prefs.getBoolean(prefKeys.lig_suspended.name(),false));
    }

    @Override
    public void storeCreds(String JID, String token, int timeout) {
        editor.putString(KEY_USER_JID, JID);
        editor.putString(KEY_USER_TOKEN, token);
        editor.putInt(prefKeys.user_session_timeout.name(), timeout);
        // Only storeCreds sets the signed-in flag to true.
        editor.putBoolean(KEY_USER_LOGGED_IN, true);
        editor.commit();
    }

    @Override
    public void storeResource(String resource) {
        editor.putString(KEY_RESOURCE, resource);
        editor.commit();
    }

    @Override
    public void signOut() {
        // Username, UUID and personal details are kept; only the session credentials and the flag
        // are cleared.
        editor.putString(KEY_USER_JID, "");
        editor.putString(KEY_USER_TOKEN, "");
        editor.putBoolean(KEY_USER_LOGGED_IN, false);
        editor.commit();
    }

    @Override
    public UUID getUUID() {
        String uuid=prefs.getString(KEY_USER_UUID,"");

        if (uuid.length() == 0) {
            // With no stored id, a UUID built from two zero halves is returned; a stored malformed
            // string makes UUID.fromString throw.
            return new UUID(0,0);
        } else {
            return(UUID.fromString(uuid));
        }
    }

    @Override
    public void setUUID(UUID userId) {
        editor.putString(KEY_USER_UUID, userId.toString());
        editor.commit();
    }

    @Override
    public String getFullName() {
        return prefs.getString(KEY_USER_FULLNAME,"");
    }

    @Override
    public void setFullName(String fullName) {
        editor.putString(KEY_USER_FULLNAME,fullName);
        editor.commit();
    }

    @Override
    public String getFirstName() {
        String fullName=prefs.getString(KEY_USER_FULLNAME,"");
        // Splits on runs of whitespace, so "Ann  Lee Ray" gives [Ann, Lee, Ray] and the first name
        // "Ann"; an empty full name splits to [""] and yields "".
        String[] wordsArray= (fullName != null ? fullName.split("\\s+") : new String[0]);
        LinkedList<String> words=new LinkedList<String>(Arrays.asList(wordsArray));
        return  words.pop();
    }

    //FirstName excluded
    @Override
    public String getLastName() {
        String fullName=prefs.getString(KEY_USER_FULLNAME,"");
        String[] wordsArray= (fullName != null ? fullName.split("\\s+") : new String[0]);
        LinkedList<String> words=new LinkedList<String>(Arrays.asList(wordsArray));
        // Discards the first word, then appends each remaining word followed by a space: "Ann Lee
        // Ray" gives "Lee Ray ", and a single word gives "".
        words.pop();
        StringBuilder lastNames = new StringBuilder();
        while (!words.isEmpty()) {
            lastNames.append(words.pop());
            lastNames.append(" ");
        }
        return  lastNames.toString();
    }

    @Override
    public String getJobTitle() {
        return prefs.getString(KEY_USER_JOB_TITLE,"");
    }

    @Override
    public void setJobTitle(String jobtitle) {
        editor.putString(KEY_USER_JOB_TITLE,jobtitle);
        editor.commit();
    }

    @Override
    public String getEmailAddress() {
        return prefs.getString(KEY_USER_EMAIL,"");
    }

    @Override
    public void setEmailAddress(String email) {
        editor.putString(KEY_USER_EMAIL,email);
        editor.commit();
    }

    @Override
    public int getSessionTimeoutCountdown() {
        // A fixed value, not read from preferences.
        return(20);
    }

}
