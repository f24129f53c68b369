package com.syvonex.engage.core.user;

/**
 * Stores what a sign-in or kiosk key check grants.
 */
public interface CredStore {
    void storeUserName(String userName);
    /**
     * The JID, token and session timeout of one sign-in are stored in a single call.
     */
    void storeCreds(String JID, String token, int timeout);
    void storeResource(String resource);
    void storeLIGProfile(int identifier, boolean requireAll, boolean suspended);
    int getLigIdentifier();
    /**
     * These return Boolean rather than boolean, so a caller that unboxes the result must allow for
     * null.
     */
    Boolean getLigRequireAll();
    Boolean getLigSuspended();
    void signOut();
}
