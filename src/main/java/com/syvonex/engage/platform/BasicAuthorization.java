/*
 * Builds the value of a Basic Authorization header from a JID and a token, computed each time the
 * header is needed.
 */
package com.syvonex.engage.platform;

import android.util.Base64;

import com.bumptech.glide.load.model.LazyHeaderFactory;

import java.nio.charset.StandardCharsets;

/**
 * HTTP Basic Authorization header for image requests: "Basic " + base64(jid + ":" + token).
 */
public class BasicAuthorization implements LazyHeaderFactory {
    private final String jid;
    private final String token;

    public BasicAuthorization(String jid, String token) {
        this.jid = jid;
        this.token = token;
    }

    @Override
    public String buildHeader() {
        // NO_WRAP keeps the base64 on one line, as a header value needs. For example, jid "a" and
        // token "b" give "Basic YTpi".
        return "Basic " + Base64.encodeToString((jid + ":" + token).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
