/*
 * Builds Glide image requests against one configured host and attaches a basic Authorization
 * header from the credential provider. initialize must run first, because getGlideUrl reads both
 * static fields.
 */
package com.syvonex.engage.utils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.platform.BasicAuthorization;

public class GlideHelper {

    private static String hostname;
    private static CredProvider credProvider;

    public static void initialize(String hostname, CredProvider credProvider ) {
        GlideHelper.hostname = hostname;
        GlideHelper.credProvider = credProvider;
    }

    public static GlideUrl getGlideUrl(String url) {
        // The identity and token are read from the provider on every call, so updated credentials
        // apply to later requests.
        LazyHeaders headers = new LazyHeaders.Builder()
            .addHeader("Authorization", new BasicAuthorization(credProvider.getJID(), credProvider.getToken()))
            .build();

        return new GlideUrl(hostname +"/"+ url, headers);
    }
}
