package com.syvonex.engage.core.user;

/**
 * Read access to the signed-in user's credentials.
 */
public interface CredProvider {
    /**
     * The capitalised name is the interface method name, so implementers must use it as written.
     */
    boolean SignedIn();
    String getUserName();
    String getJID();
    String getShortJID();
    int getSessionTimeout();
    int getSessionTimeoutCountdown();
    String getResource();
    String getToken();
    void updateToken(String token);
}
