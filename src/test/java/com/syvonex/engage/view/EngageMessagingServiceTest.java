/*
 * Checks that EngageMessagingService turns a Firebase data message into an ordered broadcast of a
 * CuanPushMessage. The message is stored in UserPreferences only when no receiver aborts that
 * broadcast. push builds the data bundle and hands it to a freshly set-up service. It then drains
 * the main looper so the broadcast and its outcome finish before the assertions.
 */
package com.syvonex.engage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.syvonex.engage.core.CuanPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A data push becomes the ordered CuanPushMessage broadcast; queued only when no screen takes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngageMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void push() {
        Bundle data = new Bundle();
        data.putString("msg_type", "mailbox_waiting");
        data.putString("msg_from", "server");
        data.putString("msg_data", "1");
        // setupService creates the service before the message is delivered; the RemoteMessage is
        // built straight from the data bundle.
        Robolectric.setupService(EngageMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Ordered-broadcast delivery runs on the main looper, so without this drain neither the
        // receiver nor the queueing would have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unhandledPushIsQueued() {
        push();
        List<CuanPushMessage> queued = new UserPreferences(app).retrieveFCMReceived();
        assertEquals(1, queued.size());
        assertEquals("mailbox_waiting", queued.get(0).getMsg_type());
    }

    @Test
    public void handledPushIsNotQueued() {
        List<CuanPushMessage> handled = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CuanPushMessage.INTENT_ACTION);
        // Priority 1 ranks this receiver above receivers at the default priority of 0, so its
        // abort comes before them.
        filter.setPriority(1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Aborting the ordered broadcast is what marks the push as handled; the test then
                // expects nothing to be queued.
                abortBroadcast();
                handled.add(intent.getParcelableExtra(CuanPushMessage.EXTRAS_KEY));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        push();
        assertEquals("mailbox_waiting", handled.get(0).getMsg_type());
        assertTrue(new UserPreferences(app).retrieveFCMReceived().isEmpty());
    }
}
