/*
 * Runs a full data sync when a "RequestSyncAll" local broadcast arrives and keeps an AlarmManager
 * alarm set for the next automatic sync. The constructor creates the Preferences, Metadata, Forms
 * and Permissions helpers, each with its own receiver, and close() unregisters them together with
 * this class's receiver. A request first re-arms the alarm and checks the network. If preferences
 * are not yet synced it only posts the preferences sync, and Preferences sends another automatic
 * request once that succeeds. Otherwise it posts metadata, hazard, document and attachment work to
 * the dispatcher, and fetches the mailbox, forms and permissions as the settings allow. updateSync
 * keeps the interval in minutes, where 0 means automatic sync is off.
 */
package com.syvonex.engage.view.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvonex.engage.core.attachments.AttachmentSync;
import com.syvonex.engage.core.attachments.AttachmentSynchroniserImpl;
import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.metadata.MetadataFetch;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.core.person.PersonStore;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.model.EventDAO;
import com.syvonex.engage.modules.Module;
import com.syvonex.engage.modules.document.DocumentSyncAction;
import com.syvonex.engage.modules.hazard.FetchAction;
import com.syvonex.engage.modules.hazard.HazardSync;
import com.syvonex.engage.modules.hazard.HazardSynchroniserImpl;
import com.syvonex.engage.platform.AlarmReceiver;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.view.AppConfig;
import com.syvonex.engage.view.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;

public class SyncAll {
    private SyncAllRequestReceiver receiver;
    private Preferences preferences;
    private Metadata metadata;
    private Forms forms;
    private Permissions permissions;
    private CTPRequestProcessor requestProcessor;
    private Dispatcher dispatcher;
    private CredProvider credProvider;
    private Mailbox mailbox;
    private PersonStore personStore;
    private PreferencesStore preferencesStore;
    private UserPreferences prefs;
    /**
     * Automatic sync interval in minutes, seeded from the sync frequency preference; 0 disables
     * scheduling, and only updateSync changes it afterwards.
     */
    private int mSyncInterval;

    public static final String AUTO_SYNC = "auto_sync";
    public static final String REQUEST_SYNC_ALL = "RequestSyncAll";
    /**
     * scheduleSync and the cancel in updateSync build the PendingIntent with this same code and
     * target, so they match. Setting an alarm with a matching PendingIntent replaces the earlier
     * alarm instead of adding one.
     */
    private static final int SYNC_ALARM_CODE = 234324267;

    public SyncAll(Context context, Dispatcher dispatcher, CTPRequestProcessor requestProcessor, CredProvider credProvider, Mailbox mailbox, PersonStore personStore, PreferencesStore preferencesStore, UserPreferences prefs) {
        this.dispatcher = dispatcher;
        this.requestProcessor = requestProcessor;
        this.credProvider = credProvider;
        this.mailbox = mailbox;
        this.personStore = personStore;
        this.preferencesStore = preferencesStore;
        this.prefs = prefs;
        this.mSyncInterval = prefs.getSyncFrequency();

        // listen for primary request
        receiver = new SyncAllRequestReceiver();

        // listen for subordinates
        preferences = new Preferences(context, dispatcher, requestProcessor, preferencesStore);
        // The helpers are created before the request receiver is registered below, so onReceive
        // never sees them null.
        metadata = new Metadata(context, dispatcher, requestProcessor, DataProvider.GetMetadata());
        forms = new Forms(context, dispatcher, requestProcessor, FormStoreSQL.getInstance());
        permissions = new Permissions(context, dispatcher, requestProcessor, PermissionStoreImpl.getInstance());

        IntentFilter filter = new IntentFilter(REQUEST_SYNC_ALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * A null context closes nothing. The pending sync alarm is not cancelled here.
     */
    public void close(Context context) {
        if (preferences != null && context != null) {
            preferences.close(context);
        }
        if (metadata != null && context != null) {
            metadata.close(context);
        }
        if (forms != null && context != null) {
            forms.close(context);
        }
        if (permissions != null && context != null) {
            permissions.close(context);
        }
        if (receiver != null  && context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void updateSync(Context context, int syncFrequencyMinutes) {
        // Example: 0 to 30 stores 30 and broadcasts an automatic request, whose handling arms the
        // alarm and syncs at once. 30 to 0 cancels the alarm. 30 to 120 re-arms it 120 minutes
        // from now. Equal values change nothing.
        if (mSyncInterval == 0 && syncFrequencyMinutes > 0) { // auto refresh has just been turned on
            mSyncInterval = syncFrequencyMinutes;
            Intent msg = new Intent(REQUEST_SYNC_ALL);
            msg.putExtra(AUTO_SYNC, true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
        } else if (mSyncInterval > 0 && syncFrequencyMinutes == 0) { // auto refresh has just been turned off
            mSyncInterval = syncFrequencyMinutes;
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Built with the same request code, target class and flag as in scheduleSync, so it
            // matches the alarm that method set.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), SYNC_ALARM_CODE, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            if (alarmIntent != null) {
                alarmMgr.cancel(alarmIntent);
            }
        } else if (syncFrequencyMinutes != mSyncInterval) {
            // modify the next auto sync interval; scheduleSync keeps the 60-minute minimum on
            // mobile data
            mSyncInterval = syncFrequencyMinutes;
            scheduleSync(context);
        }
    }

    private class SyncAllRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-arming first means every request, manual or automatic, pushes the next alarm a
            // full interval from now. This happens even when the request then stops for lack of
            // network or to sync preferences. With a 30-minute interval, a manual sync moves the
            // next automatic one to 30 minutes later.
            scheduleSync(context);
            // Only the presence of the extra is checked, not its value.
            boolean autoSync = intent.hasExtra(AUTO_SYNC);

            // The Wi-Fi-only preference is passed in so the helper decides which kind of network
            // counts as available.
            if (!NetworkHelperImpl.getInstance().isDataSyncNetworkAvailable(prefs.isSyncWifiOnly())) {
                handleNoConnectivity(context, autoSync);
                return;
            }

            // 1. check whether we've synced preferences yet
            if (!preferencesStore.isPrefsSynced()) {
                preferences.sync();
                return; // we need the preferences before kicking off the rest
            }

            // 2. fetch mailbox
            if (prefs.getMailboxWaiting()) {
                // The mailbox is fetched only when the preferences say mail is waiting.
                mailbox.fetch();
            }

            // 3. fetch metadata
            dispatcher.post(new MetadataFetch(metadata.getFetchInfo(prefs.getLanguage(), autoSync), metadata.getSynchroniser()));

            // 4. fetch hazard data
            HazardDAO hazardDao = HazardDAO.getInstance();
            // The same attachment synchroniser is handed to the hazard synchroniser and to the
            // final AttachmentSync step.
            AttachmentSynchroniserImpl attachmentSync = AttachmentSynchroniserImpl.getInstance(prefs, credProvider);
            HazardSynchroniserImpl hazardSynchroniser =
                    HazardSynchroniserImpl.getInstance(requestProcessor, dispatcher, hazardDao, EventDAO.getInstance(),
                            personStore, AttachmentDAO.getInstance(), attachmentSync);
            FetchAction.FetchInfo hazardFetchInfo = new FetchAction.FetchInfo(prefs.getFetchFilter());
            dispatcher.post(new HazardSync(hazardFetchInfo, hazardSynchroniser, dispatcher, hazardDao));

            // 5. fetch incidents
            ArrayList<Integer> moduleIds = new ArrayList<>();

            // The incident module's id is not added to moduleIds, so permissions are never fetched
            // for incidents.
            if (prefs.getIncidentFeature(preferencesStore)) {
                Module module = AppConfig.getModule("incident");
                // 5a. Synchronise form schema
                forms.fetch(Collections.singletonList(module.getId()), prefs.getLanguage());
                // 5b. Synchronise documents
                DocumentSyncAction syncAction = new DocumentSyncAction(dispatcher, module.getDocumentSynchroniser(), module.getId(), DocumentDAO.getInstance(), preferencesStore, prefs);
                dispatcher.post(syncAction);
            }

            // 6. fetch permits
            if (prefs.getPermitFeature(preferencesStore)) {
                Module module = AppConfig.getModule("ptw");
                // Permissions use the module's legacy id, while the form and document steps use
                // getId().
                moduleIds.add(module.getLegacyId());
                // 6a. Synchronise form schema
                forms.fetch(Collections.singletonList(module.getId()), prefs.getLanguage());
                // 6b. Synchronise permit
                DocumentSyncAction syncAction = new DocumentSyncAction(dispatcher, module.getDocumentSynchroniser(), module.getId(), DocumentDAO.getInstance(), preferencesStore, prefs);
                dispatcher.post(syncAction);
            }

            // 7. fetch permissions
            if (moduleIds.size() > 0) {
                // Runs only when the permit feature added an id.
                permissions.fetch(credProvider.getShortJID(), moduleIds);
            }

            // 8. sync attachments
            dispatcher.post(new AttachmentSync(attachmentSync, dispatcher, AttachmentDAO.getInstance()));
        }

        /**
         * Automatic requests fail silently so background syncs raise no error. Manual ones report
         * RequiresWifiConnection when sync is Wi-Fi only, otherwise RequiresInternetConnection.
         */
        private void handleNoConnectivity(Context context, boolean autoSync) {
            if (autoSync) {
                return;
            }

            Dispatcher.Result err = Dispatcher.Result.RequiresInternetConnection;
            if (prefs.isSyncWifiOnly()) {
                err = Dispatcher.Result.RequiresWifiConnection;
            }
            reportError(context, err);
        }
    }

    /**
     * Sends the Result's numeric value under "error_code" on the hazard and incident channels that
     * Preferences also uses for its errors.
     */
    private void reportError(Context context, Dispatcher.Result errCode) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.syvonex.engage.HAZARD_SYNC_SERVICE").
                        putExtra("error_code", errCode.toValue())
        );
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.syvonex.engage.INCIDENT_SYNC_SERVICE").
                        putExtra("error_code", errCode.toValue())
        );
    }

    private void scheduleSync(Context context) {
        if (mSyncInterval > 0) {
            int interval = mSyncInterval;
            // The floor is applied only to the alarm, not to mSyncInterval, and is checked each
            // time the alarm is set. Example: 15 minutes on mobile data becomes 60, 90 stays 90,
            // and 15 on another network stays 15.
            if (interval < 60 && NetworkHelperImpl.getInstance().isOnMobileData()) {
                interval = 60; // minimum of 60 minutes on mobile data
            }
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), SYNC_ALARM_CODE, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);

            // The long factors turn minutes into milliseconds without int overflow (60 gives
            // 3,600,000). The alarm counts time since boot, including sleep, and fires once, so
            // the next one is set only when scheduleSync runs again.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 60L * 1000L, alarmIntent);
        }
    }
}
