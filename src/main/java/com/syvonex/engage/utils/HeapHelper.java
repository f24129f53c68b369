/*
 * Starts the Heap analytics library with the app id and turns off its default pairing gesture. It
 * tags every event with the device language and identifies the user by short JID.
 */
package com.syvonex.engage.utils;

import android.content.Context;

import com.syvonex.engage.core.user.CredProvider;
import com.heapanalytics.android.Heap;

import java.util.HashMap;
import java.util.Locale;

public class HeapHelper {

    public static void initialize(Context context){
        Heap.init(context, "YOUR_HEAP_APP_ID");

        Heap.disableDefaultPairingGesture();

        Heap.addEventProperties(new HashMap<String, String>() {
            {
                // Three-letter ISO language code, such as "eng" for English, captured once at
                // start-up.
                put("Language", Locale.getDefault().getISO3Language());
            }
        });
    }

    public static void setIdentity(CredProvider credProvider){
        Heap.identify(credProvider.getShortJID());
    }
}
