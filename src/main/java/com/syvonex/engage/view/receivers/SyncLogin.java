/*
 * Runs three login sync actions (person details, metadata, preferences) one after another through
 * the dispatcher, posting each next action only after the previous result broadcast reports OK.
 * The first failure stops the chain and sends an error text to the listener, and OK on the last
 * step sends success. The constructor registers both receivers, so start comes after it, and close
 * with a context unregisters them. A mailbox_waiting push message posts a mailbox fetch on the
 * same dispatcher.
 */
package com.syvonex.engage.view.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.R;
import com.syvonex.engage.core.CuanPushMessage;
import com.syvonex.engage.core.mailbox.MailboxFetch;
import com.syvonex.engage.core.mailbox.MailboxSynchroniser;
import com.syvonex.engage.core.metadata.MetadataFetch;
import com.syvonex.engage.core.metadata.MetadataSynchroniser;
import com.syvonex.engage.core.person.PersonFetch;
import com.syvonex.engage.core.person.PersonSynchroniser;
import com.syvonex.engage.core.preferences.PreferencesGet;
import com.syvonex.engage.core.preferences.PreferencesSynchroniser;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.view.UserPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncLogin {

    /**
     * Pairs an action with the label used as the prefix of error texts when that action fails.
     */
    private class Step {
        String name;
        Action action;
        Step(String n, Action a) { name = n; action = a; }
    }

    /**
     * Handles the ordered push-message broadcast; it is registered with priority 1, so it runs
     * before default-priority receivers and then aborts delivery to them.
     */
    private class PushIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stop lower-priority receivers from handling this ordered broadcast
            abortBroadcast();
            // The message is read as a parcelable under a fixed key; without it nothing is
            // dispatched.
            CuanPushMessage message = intent.getExtras().getParcelable("CUAN_PUSH_MESSAGE_KEY");
            if (message == null) {
                return;
            }
            processPushMessages(Arrays.asList(message));
        }
    }

    /**
     * Drives the step chain: step is the index of the action awaiting its result, and progress is
     * tracked only by this index, so results are taken to arrive in posting order.
     */
    private class Receiver extends BroadcastReceiver {

        private List<Step> steps;
        int step;

        private Receiver(List<Step> steps) { this.steps = steps; }

        /**
         * Resets to the first step and posts it; with an empty list nothing is posted and the
         * listener is never called.
         */
        public void start() {
            step = 0;
            if (steps.size() > 0) {
                dispatcher.post(steps.get(step).action);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an error code reads as 0, which fromValue maps to a result.
            Dispatcher.Result result = Dispatcher.Result.fromValue(intent.getIntExtra("error_code", 0));
            String msg = intent.getStringExtra("error_msg");
            if (result == Dispatcher.Result.OK) {
                // With three steps, OK for step 0 posts step 1, OK for step 1 posts step 2, and OK
                // for step 2 fails this test (3 < 3) and reports success.
                if (step + 1 < steps.size()) {
                    dispatcher.post(steps.get(++step).action);
                }
                else {
                    listener.onSyncCompleted(true,0,"");
                }
                return;
            }
            String err;
            switch (result) {
                case RequiresInternetConnection:
                    err = context.getString(R.string.signin_requires_an_internet_connection);
                    break;
                case NetworkOpenConnectionFailed:
                    err = context.getString(R.string.connection_to_service_failed);
                    break;
                default:
                    // Other failures are prefixed with the failing step's name and use the
                    // broadcast's message, or, when that is null or empty, Error plus the result,
                    // e.g. Person Preferences Error followed by the result's text.
                    err = (step < steps.size() ? steps.get(step).name : "Login Data Sync")
                        + " " + (msg == null || msg.isEmpty() ? "Error " + result : msg);
            }
            listener.onSyncCompleted(false, result.toValue(), err);
        }
    }

    private LoginListener listener;
    private Dispatcher dispatcher;
    private Receiver receiver;
    private PushIntentReceiver pushIntentReceiver;
    private MailboxSynchroniser mailboxSynchroniser;

    public SyncLogin(Context context, LoginListener listener, Dispatcher dispatcher,
                     PersonSynchroniser personSynchroniser, MetadataSynchroniser metadataSynchroniser,
                     PreferencesSynchroniser preferencesSynchroniser, MailboxSynchroniser mailboxSynchroniser,
                     UserPreferences userPreferences) {

        this.listener = listener;
        this.dispatcher = dispatcher;
        this.mailboxSynchroniser = mailboxSynchroniser;

        List<Step> steps = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        {   // person details
            List<String> userIds = Arrays.asList("self");
            PersonFetch action = new PersonFetch(userIds, personSynchroniser);
            steps.add(new Step("Person Detail Data", action));
            filter.addAction("com.syvonex.engage.person_service");
        }

        {   // person metadata
            ArrayList<Integer> entities = new ArrayList<>();
            entities.add(1);
            entities.add(2);
            MetadataFetch.FetchInfo fetchInfo = new MetadataFetch.FetchInfo(
                    0L, userPreferences.getLanguage(), entities, false);
            MetadataFetch action = new MetadataFetch(fetchInfo, metadataSynchroniser);
            steps.add(new Step("Person Meta Data", action));
            filter.addAction("com.syvonex.engage.METADATA_SYNC_SERVICE");
        }

        {   // preferences
            PreferencesGet action = new PreferencesGet(preferencesSynchroniser);
            steps.add(new Step("Person Preferences", action));
            filter.addAction("com.syvonex.engage.PREFERENCES_SERVICE");
        }

        receiver = new Receiver(steps);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // Registered here rather than in start, so results are heard from construction until
        // close.
        lbm.registerReceiver(receiver, filter);

        pushIntentReceiver = new PushIntentReceiver();
        IntentFilter f = new IntentFilter("com.syvonex.engage.core.CuanPushMessage.INTENT_ACTION");
        f.setPriority(1); // intent order
        context.registerReceiver(pushIntentReceiver, f);
    }

    /**
     * Fields are nulled after unregistering, so a second close does nothing and a later start
     * becomes a no-op.
     */
    public void close(Context context) {
        if (receiver != null && context != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.unregisterReceiver(receiver);
            receiver = null;
        }
        if (pushIntentReceiver != null && context != null) {
            context.unregisterReceiver(pushIntentReceiver);
            pushIntentReceiver = null;
        }
    }

    public void start() {
        if (receiver != null) {
            receiver.start();
        }
    }

    /**
     * Stops at the first mailbox_waiting message, so at most one fetch is posted per list; the
     * type match ignores case.
     */
    private void processPushMessages(List<CuanPushMessage> messages) {
        // search for "mailbox_waiting"
        for (CuanPushMessage msg : messages) {
            if (msg.getMsg_type().equalsIgnoreCase("mailbox_waiting")) {
                // execute the mailbox fetch action
                dispatcher.post(new MailboxFetch(mailboxSynchroniser));
                break;
            }
        }
    }
}
