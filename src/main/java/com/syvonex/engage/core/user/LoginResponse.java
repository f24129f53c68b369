package com.syvonex.engage.core.user;

/**
 * Reply of a sign-in: {"success":true,"JID":"user@domain/resource","token":"..","timeout":0}, with
 * the session timeout in seconds (0 for none).
 */
public class LoginResponse {
    public boolean success;
    public String JID;
    public String token;
    /**
     * Gson leaves an int that is missing from the reply at 0, which reads as no timeout.
     */
    public int timeout;
}
