/*
 * Exercises sync and its screens as a signed-in user against the seeded server. Sync-all and a
 * mailbox push each fetch an observation a second user captured. Name search fills the person
 * repository, and settings changes reach the server's preferences and the sync alarm. The help
 * drawer item, sync error messages and two CTP handlers fed hand-built packets are covered too.
 * signIn stores credentials from a direct /login, and capture posts an observation over the raw
 * CTP wire form. syncedMain opens the main screen and waits for the hazard broadcast and the
 * permissions. recorder stands in for a dispatcher.
 */
package com.syvonex.engage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.syvonex.engage.R;
import com.syvonex.engage.core.permissions.FetchV3SIAction;
import com.syvonex.engage.core.permissions.Permission;
import com.syvonex.engage.core.permissions.PermissionStore;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.core.preferences.NotifyChanges;
import com.syvonex.engage.core.preferences.PreferencesStore;
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.HazardDAO;
import com.syvonex.engage.view.receivers.SyncAll;
import com.syvonex.engage.view.widget.UserSelectAdapter;
import com.syvonex.engage.view.zendesk.HelpActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Sync all, mailbox pushes, user search, settings and help, as alice against the server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * DUBLIN is used as a folder id and PERMIT as a permission's document type, both matching the
     * server's seeded data.
     */
    private static final String DUBLIN = "216c5d39-b122-5d2b-b316-1e344758673a", PERMIT = "d2cce122-ef5e-567b-910c-e0bd185bc9fc";
    private final EngageApp app = (EngageApp) RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Screens are closed after each test, so that their receivers do not answer the next test's broadcasts. */
    @After
    public void closeScreens() {
        // JUnit builds a new instance for each test, so this list holds only the current test's
        // screens.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void syncAllFetchesEachPart() throws Exception {
        // The capture comes first so that the sync run by opening the main screen finds it.
        UUID hazard = capture();
        syncedMain();
        assertTrue(HazardDAO.getInstance().fetchOne(hazard) != null);
    }

    @Test
    public void mailboxPushFetchesAnotherUsersChange() throws Exception {
        // Syncing first and capturing after means only the push can bring the observation in.
        syncedMain();
        UUID hazard = capture();
        Bundle data = new Bundle();
        data.putString("msg_type", "mailbox_waiting");
        data.putString("msg_from", "server");
        data.putString("msg_data", "1");
        Robolectric.setupService(EngageMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The mailbox-waiting flag must be cleared once the fetch is done.
        waitFor(() -> HazardDAO.getInstance().fetchOne(hazard) != null && !app.getUserPreferences().getMailboxWaiting());
    }

    @Test
    public void typingANameSearchesTheServerAndSuggestsMatches() throws Exception {
        signIn();
        // Emptying the repository leaves the server as the only source of matches.
        PersonRepositoryImpl.getInstance().deleteAll();
        UserSelectAdapter adapter = new UserSelectAdapter(app, android.R.layout.simple_list_item_1);
        // "Mu" is expected to query the server and store what it returns; the narrower "Murph"
        // then filters the stored people down to one.
        adapter.getFilter().filter("Mu");
        waitFor(() -> PersonRepositoryImpl.getInstance().fetchByJID("alice@engage.local") != null);
        adapter.getFilter().filter("Murph");
        waitFor(() -> adapter.getCount() == 1 && adapter.getItem(0).name.equals("Alice Murphy"));
        // Fetching by a JID that is not stored must bring that person from the server.
        PersonRepositoryImpl.getInstance().fetchJIDs(Collections.singleton("bob@engage.local"));
        waitFor(() -> PersonRepositoryImpl.getInstance().fetchByJID("bob@engage.local") != null);
    }

    @Test
    public void settingsChangesReachTheServerAndTheSyncAlarm() throws Exception {
        MainActivity main = syncedMain();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        // The settings intent is kept so the result can be returned to the main screen against it
        // below.
        Intent request = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = open(SettingsActivity.class, request);
        // The preference fragment sits in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        MultiSelectListPreference folders = fragment.findPreference("fetch_folders");
        Set<String> dublin = Collections.singleton(DUBLIN);
        // callChangeListener only runs the listener, as a user's choice would, and reports whether
        // it accepted the value; setValues then stores it.
        assertTrue(folders.callChangeListener(dublin));
        folders.setValues(dublin);
        ((ListPreference) fragment.findPreference("sync_frequency")).setValue("30");
        // A change must leave the preferences marked unsynced until they are pushed.
        assertFalse(app.getPreferencesStore().isPrefsSynced());
        settings.finish();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // A sync-all request is what pushes the changed preferences to the server.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncAll.REQUEST_SYNC_ALL));
        String token = app.getCredProvider().getToken();
        waitFor(() -> {
            try {
                // The server's reply is [header, payload], so index 1 holds the preferences; the
                // user's own token reads them back.
                return ctp(token, "preferences.effective.ie/getprefs", "{}").getJSONObject(1).getJSONArray("fetch_folders").toString().equals("[\"" + DUBLIN + "\"]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // "30" minutes is 30 × 60000 = 1,800,000 ms from now, allowed to be off by up to 1 s.
        assertEquals(30 * 60000L, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        List<Intent> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(collect(requests), new IntentFilter(SyncAll.REQUEST_SYNC_ALL));
        // Firing the alarm's PendingIntent must send a sync-all request flagged as an automatic
        // sync.
        alarm.operation.send();
        waitFor(() -> !requests.isEmpty());
        assertTrue(requests.get(0).hasExtra(SyncAll.AUTO_SYNC));
    }

    @Test
    public void drawerHelpOpensHelp() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class, null);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncErrorsShowTheirMessage() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class, null);
        String[] shown = {"Sync requires a Wi-Fi connection", "Observation synchronization failed(403)"};
        // Each code is sent as a hazard sync broadcast, and the snackbar must show the matching
        // message in shown.
        int[] codes = {Dispatcher.Result.RequiresWifiConnection.toValue(), 403};
        for (int i = 0; i < codes.length; i++) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.syvonex.engage.HAZARD_SYNC_SERVICE").putExtra("error_code", codes[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown[i], ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        }
    }

    @Test
    public void permissionRepliesThatCannotBeStoredKeepThePermissions() {
        PermissionStore store = PermissionStoreImpl.getInstance();
        // One permission is stored first so each reply can be checked against it.
        store.updateAll(Collections.singletonList(new Permission(PERMIT, DUBLIN, "permit.issue")));
        List<Object> posted = new ArrayList<>();
        FetchV3SIAction handler = new FetchV3SIAction(recorder(posted), store);
        // An error reply that still carries a payload, a body that is no map of lists, an empty body.
        String[][] replies = {{"true", "{}"}, {"false", "{\"error\":\"busy\"}"}, {"false", ""}};
        for (String[] reply : replies) {
            handler.fromCTP(packet("permissions.vendor.example/fetch/v3", reply[0], reply[1]));
            // After each reply the stored permission is still there.
            assertEquals(1, store.fetchPermissions(DUBLIN, PERMIT).size());
        }
        // Each of the three replies posts exactly one action.
        assertEquals(3, posted.size());
        // A row without its "Repr" is refused by the table, which keeps what it held.
        assertThrows(RuntimeException.class, () -> handler.fromCTP(packet("permissions.vendor.example/fetch/v3", "false",
                "{\"7\":[{\"OnDoctype\":\"" + PERMIT + "\",\"Folder\":\"" + DUBLIN + "\"}]}")));
        assertEquals(1, store.fetchPermissions(DUBLIN, PERMIT).size());
    }

    @Test
    public void preferencesWithoutAPreferredFolderStillSetTheFetchFolders() {
        PreferencesStore prefs = app.getPreferencesStore();
        // The fetch folders are emptied so the payload, which has no preferred folder, is the only
        // source of the new list.
        prefs.setFetchFolders(Collections.emptyList());
        // The action that fromCTP returns is performed at once against the app.
        new NotifyChanges(recorder(new ArrayList<>()), prefs, null, null, null).fromCTP(packet("preferences.effective.ie/getprefs", "false",
                "{\"fetch_folders\":[\"" + DUBLIN + "\"]}")).perform(app);
        assertEquals(Collections.singletonList(UUID.fromString(DUBLIN)), prefs.getFetchFolders());
    }

    private static CTPPacket packet(String to, String error, String payload) {
        CTPPacket packet = new CTPPacket();
        // fromJson takes the header and the payload as separate strings, the same two parts the
        // wire array carries.
        packet.fromJson("{\"to\":\"" + to + "\",\"tid\":\"1\",\"error\":" + error + "}", payload);
        return packet;
    }

    /** A dispatcher that keeps what is posted to it and drops notifications. */
    private static Dispatcher recorder(List<Object> posted) {
        // Every call returns null; calls to post also record their first argument.
        return (Dispatcher) Proxy.newProxyInstance(Dispatcher.class.getClassLoader(), new Class<?>[]{Dispatcher.class}, (proxy, method, args) -> {
            if (method.getName().equals("post")) posted.add(args[0]);
            return null;
        });
    }

    /** Signs alice in as a sign-in stores her, and opens the main screen, which syncs all; waits for its hazards and permissions. */
    private MainActivity syncedMain() throws Exception {
        signIn();
        // Permissions are deleted so the wait below can only succeed after the sync stores them
        // again.
        PermissionStoreImpl.getInstance().deleteAll();
        List<Intent> hazards = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(collect(hazards), new IntentFilter("com.syvonex.engage.HAZARD_SYNC_SERVICE"));
        MainActivity main = open(MainActivity.class, null);
        // Waits for the first hazard sync broadcast and for the seeded permission to be stored.
        waitFor(() -> !hazards.isEmpty() && !PermissionStoreImpl.getInstance().fetchPermissions(DUBLIN, "d2cce122-ef5e-567b-910c-e0bd185bc9fc").isEmpty());
        return main;
    }

    private void signIn() throws Exception {
        // A null token sends no X-CTPToken header, as /login needs none.
        JSONObject login = new JSONObject(post(app.getUserPreferences().getHostRoot() + "/login", null,
                "{\"user\":\"alice\",\"password\":\"alice-pass\",\"resource\":\"\"}"));
        app.getCredStore().storeCreds(login.getString("JID"), login.getString("token"), 0);
        app.getPreferencesStore().setFeatures(Arrays.asList("incident", "ptw"));
    }

    /** An observation of bob's in alice's folder, captured on the server. */
    private UUID capture() throws Exception {
        String token = new JSONObject(post(app.getUserPreferences().getHostRoot() + "/login", null,
                "{\"user\":\"bob\",\"password\":\"bob-pass\",\"resource\":\"\"}")).getString("token");
        UUID id = UUID.randomUUID();
        ctp(token, "hazard.sync.example/capture", "{\"id\":\"" + id + "\",\"revision\":1,\"deleted\":false,\"description\":\"Spill\",\"folder\":\""
                + DUBLIN + "\",\"location\":{\"label\":\"Yard\",\"latitude\":53.3,\"longitude\":-6.2},\"tags\":[],\"events\":[{\"id\":\""
                + UUID.randomUUID() + "\",\"type\":\"created\",\"user\":\"ba10cb1e-b26d-5e33-bdf0-eb673374f545\",\"datetime\":\"2026-01-05T10:00:00Z\"}]}");
        return id;
    }

    private JSONArray ctp(String token, String to, String payload) throws Exception {
        // The CTP endpoint is the host name, and the body is the two-element [header, payload]
        // array with a fresh tid.
        return new JSONArray(post(app.getUserPreferences().getHostName(), token,
                "[{\"to\":\"" + to + "\",\"tid\":\"" + UUID.randomUUID() + "\",\"error\":false}," + payload + "]"));
    }

    private static String post(String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("X-CTPToken", token);
        // The stream is closed before the reply is read; getInputStream throws for 4xx and 5xx
        // statuses, so any refused call fails the test.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static BroadcastReceiver collect(List<Intent> into) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
    }

    /**
     * At most 300 rounds of a looper drain plus 50 ms, about 15 s, then a final assert that fails
     * on timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
