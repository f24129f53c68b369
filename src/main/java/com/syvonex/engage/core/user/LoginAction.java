/*
 * Builds a JSON request body at construction and, when performed, hands its string form to the
 * login processor; each constructor fills the one request object, so the two sign-in forms never
 * mix.
 */
package com.syvonex.engage.core.user;

import android.content.Context;

import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.HTTPLoginProcessor;
import com.syvonex.engage.platform.NopAction;
import com.google.gson.JsonObject;

/**
 * Signs in with a user name and password, or with a kiosk PIN and the profile details the kiosk
 * key asks for.
 */
public class LoginAction implements Action {
    private final HTTPLoginProcessor processor;
    private final JsonObject request = new JsonObject();

    public LoginAction(HTTPLoginProcessor processor, String user, String password, String resource) {
        this.processor = processor;
        // Keys go in insertion order, e.g. {"user":"ann","password":"pw","resource":"tab1"}.
        request.addProperty("user", user);
        request.addProperty("password", password);
        request.addProperty("resource", resource);
    }

    /**
     * Kiosk sign-in: the PIN plus the profile details, sent under snake_case keys such as
     * employee_id.
     */
    public LoginAction(HTTPLoginProcessor processor, String pin, String name, String email, String employeeId, String phone, String resource) {
        this.processor = processor;
        request.addProperty("pin", pin);
        request.addProperty("name", name);
        request.addProperty("email", email);
        request.addProperty("employee_id", employeeId);
        request.addProperty("phone", phone);
        request.addProperty("resource", resource);
    }

    @Override
    public Action perform(Context context) {
        processor.login(request.toString());
        // Returns a NopAction whatever login does with the request.
        return new NopAction();
    }
}
