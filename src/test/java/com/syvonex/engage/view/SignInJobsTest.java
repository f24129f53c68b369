/*
 * Drives the sign-in screens as a user would, against the seeded server: password, kiosk key and
 * name, SSO through the IdP web view, the key check and the privacy link. It checks the stored
 * credentials, the login data sync and which screen opens next. Its static helpers are shared with
 * SessionJobsTest. start builds a screen and records it in open, closeScreens destroys the
 * recorded screens after every test, and await drains the main looper until a condition holds.
 * next and snackbar wait for a started screen or a shown message, and login fetches a /login reply
 * directly.
 */
package com.syvonex.engage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvonex.engage.R;
import com.syvonex.engage.core.metadata.Folder;
import com.syvonex.engage.core.metadata.Module;
import com.syvonex.engage.core.user.UserDetailsStore;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.platform.PrefsCredProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Sign-in jobs as a user does them, against the server's replacement (SeededApp). */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    final EngageApp app = (EngageApp) RuntimeEnvironment.getApplication();
    final PrefsCredProvider creds = (PrefsCredProvider) app.getCredProvider();
    /**
     * Static so SessionJobsTest's screens land here too; closeScreens empties it after each test.
     */
    static final List<ActivityController<?>> open = new ArrayList<>();

    /**
     * At most 300 rounds of a looper drain plus 50 ms, about 15 s, then a final assert that fails
     * on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume; a null intent gives the screen
        // a default launch intent.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        open.add(c);
        return c.get();
    }

    /** The screen the given one went on to. */
    static String next(Activity a) throws InterruptedException {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Peeking only waits; getNextStartedActivity removes the intent, so a second call would
        // see a later one.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String snackbar(Activity a) throws InterruptedException {
        // The snackbar's text view is found only once a snackbar is showing, so the wait also
        // covers messages posted after a network reply.
        await(() -> a.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The server's /login reply for a user, as a sign-in elsewhere (the SSO service) gets it. */
    static JsonObject login(EngageApp app, String user) throws Exception {
        // The body is built by string concatenation with the password "<user>-pass", so the user
        // name must contain no quote character.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getUserPreferences().getHostRoot() + "/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"user\":\"" + user + "\",\"password\":\"" + user + "-pass\",\"resource\":\"\"}").getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Receivers outlive a test: screens are closed as finished ones would be. */
    static void closeScreens() {
        // Each screen goes through pause, stop and destroy in that order, as a finished screen
        // would.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        open.clear();
    }

    @After
    public void close() {
        closeScreens();
    }

    @Test
    public void passwordSignInSyncsTheUserThenOpensTheMainScreen() throws Exception {
        // Signed out, the launcher goes to the sign-in screen.
        assertEquals(LoginActivity.class.getName(), next(start(MainActivity.class, null)));
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.edt_username, "alice");
        type(a, R.id.edt_password, "alice-pass");
        a.findViewById(R.id.btn_login).performClick();
        // The button's spinner keeps its redraw callback through a garbage collection.
        Spanned label = (Spanned) ((TextView) a.findViewById(R.id.btn_login)).getText();
        // A Drawable keeps its callback through a weak reference, so a collection here would drop
        // a callback that nothing else holds.
        System.gc();
        assertNotNull(label.getSpans(0, label.length(), CustomDrawableSpan.class)[0].getDrawable().getCallback());
        assertEquals(MainActivity.class.getName(), next(a));
        // The short JID is the account without its resource part.
        assertEquals("alice@engage.local", creds.getShortJID());
        // The login data sync: person self, metadata, preferences.
        assertEquals("Alice Murphy", ((UserDetailsStore) creds).getFullName());
        assertEquals(UUID.fromString("b568795f-4041-5337-8cd7-c06ed8a74060"), creds.getUUID());
        assertTrue(new File(app.getFilesDir(), "module_1.json").exists());
        assertEquals(UUID.fromString("216c5d39-b122-5d2b-b316-1e344758673a"), app.getPreferencesStore().getPreferredFolder());
        // The attempt's 120 s timeout ended with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(creds.SignedIn());
        // Without the right to submit observations, the first of the tabs shows no add button.
        Module observations = DataProvider.GetMetadata().RetrieveModule(1);
        // Clearing the capabilities of every folder in module 1 and saving the module stands in
        // for a user without the right to submit.
        for (Folder f : observations.getFolders()) f.getCapabilities().clear();
        DataProvider.GetMetadata().SetModule(observations);
        // A new main screen is started so it reads the changed module.
        assertEquals(View.GONE, start(MainActivity.class, null).findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void leftSignInScreensLeaveALaterSessionAlone() throws Exception {
        app.getUserPreferences().setLigKey("KIOSK001");
        // The identifier 3 is the value the kiosk key check test expects for KIOSK001.
        creds.storeLIGProfile(3, false, false);
        LoginKioskActivity kiosk = start(LoginKioskActivity.class, null);
        type(kiosk, R.id.edt_name, "bob byrne");
        kiosk.findViewById(R.id.btn_login).performClick();
        // One looper drain lets the kiosk attempt get under way before the screens are left.
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject granted = login(app, "alice");
        creds.storeCreds(granted.get("JID").getAsString(), granted.get("token").getAsString(), 0);
        // Calling onAuthCompleted directly starts the SSO screen's login sync without the IdP
        // steps.
        start(LoginSSOActivity.class, null).onAuthCompleted(true, 0, "");
        // Both screens are left while their attempts are pending; then the user signs in again.
        closeScreens();
        // Storing the credentials again stands for the user signing in anew after leaving both
        // screens.
        creds.storeCreds(granted.get("JID").getAsString(), granted.get("token").getAsString(), 0);
        // 121 s passes both abandoned attempts' 120 s timeouts; the later session must survive
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(creds.SignedIn());
    }

    @Test
    public void syncSuccessAfterTheTimeoutOpensNothing() {
        LoginSSOActivity a = start(LoginSSOActivity.class, null);
        a.onAuthCompleted(true, 0, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // A sync success reported after the 120 s timeout has passed must start no screen.
        a.onSyncCompleted(true, 0, "");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.edt_username, "alice");
        type(a, R.id.edt_password, "nope");
        a.findViewById(R.id.btn_login).performClick();
        // A wrong password must produce the unauthorized message and leave no session.
        assertEquals(a.getString(R.string.sign_in_failed_unauthorized), snackbar(a));
        assertFalse(creds.SignedIn());
    }

    @Test
    public void loginSyncStopsAtTheFirstFailedStep() throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        creds.storeCreds("alice@engage.local/x", "stale", 0);
        // With a stale token, completing auth by hand starts the login sync. Its first step, the
        // person details, is expected to fail, and the failure message starts with that step's
        // name.
        a.onAuthCompleted(true, 0, "");
        assertTrue(snackbar(a).startsWith("Person Detail Data"));
        assertFalse(creds.SignedIn());
    }

    @Test
    public void privacyPolicyOpensInTheWebView() {
        LoginSelectorActivity a = start(LoginSelectorActivity.class, null);
        a.findViewById(R.id.privacy_policy).performClick();
        WebViewActivity web = start(WebViewActivity.class, shadowOf(a).getNextStartedActivity());
        // The privacy link's intent is handed to WebViewActivity, which must load the policy
        // page's fixed address.
        assertEquals("https://www.appmaker.example/privacy-policy", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void kioskKeyIsCheckedThenKept() throws Exception {
        LoginKeyCheckActivity a = start(LoginKeyCheckActivity.class, null);
        // Typed in lower case; the key is expected to be stored upper-cased, as "KIOSK001".
        type(a, R.id.edt_lig_key, "kiosk001");
        a.findViewById(R.id.btn_continue).performClick();
        assertEquals(LoginKioskActivity.class.getName(), next(a));
        assertEquals("KIOSK001", app.getUserPreferences().getLigKey());
        // Identifier 3 comes from the server's reply to the key check.
        assertEquals(3, creds.getLigIdentifier());
    }

    @Test
    public void suspendedKioskKeyIsNotKept() throws Exception {
        LoginKeyCheckActivity a = start(LoginKeyCheckActivity.class, null);
        type(a, R.id.edt_lig_key, "KIOSK999");
        a.findViewById(R.id.btn_continue).performClick();
        // A suspended key shows its own message, is not stored, and starts no screen.
        assertEquals(a.getString(R.string.pin_suspended), snackbar(a));
        assertEquals("", app.getUserPreferences().getLigKey());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void kioskPinSignsInWithOneOfTheKeysDetails() throws Exception {
        app.getUserPreferences().setLigKey("KIOSK001");
        creds.storeLIGProfile(3, false, false);
        LoginKioskActivity a = start(LoginKioskActivity.class, null);
        // With the profile stored above, the employee ID field is hidden, so the name alone is
        // entered.
        assertEquals(View.GONE, a.findViewById(R.id.edt_employeeID).getVisibility());
        type(a, R.id.edt_name, "bob byrne");
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), next(a));
        // The typed name signs in as the matching account's short JID.
        assertEquals("bob@engage.local", creds.getShortJID());
    }

    @Test
    public void ssoClaimSignsIn() throws Exception {
        LoginSSOActivity a = start(LoginSSOActivity.class, null);
        type(a, R.id.edt_domain, "sso.example.com");
        a.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The intent the SSO screen started is used both to open the IdP screen and, later, to
        // return its result.
        Intent request = shadowOf(a).getNextStartedActivity();
        LogonSSOIDPActivity idp = start(LogonSSOIDPActivity.class, request);
        WebView web = idp.findViewById(R.id.web_view);
        // Finishing the loading page is what makes the IdP screen load the SSO address.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/sso_login_loading_page.html");
        // The resource is the messaging token that LoginSSOActivity got, as in a start run.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://sso\\.example\\.com/login/sso\\?environment=mobile&resource=[\\w-]+"));
        // The IdP's last page holds the sign-in reply.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://sso.example.com/login/sso/saml");
        JsonObject granted = login(app, "alice");
        ((LogonSSOIDPActivity.ScanBodyJSInterface) shadowOf(web).getJavascriptInterface("EsHtmlExtract"))
                .parseClaim("<html><body><pre>" + granted + "</pre></body></html>");
        // Hands the IdP screen's result back to the SSO screen, as Android would when the IdP
        // screen finishes.
        shadowOf(a).receiveResult(request, shadowOf(idp).getResultCode(), shadowOf(idp).getResultIntent());
        assertEquals(MainActivity.class.getName(), next(a));
        // The token stored must be the one in the claim.
        assertEquals(granted.get("token").getAsString(), creds.getToken());
        assertEquals("Alice Murphy", ((UserDetailsStore) creds).getFullName());
    }

    @Test
    public void ssoReplyFromAnotherHostIsRefused() {
        // The domain matches the page below; the third argument is passed as it stands.
        LogonSSOIDPActivity idp = start(LogonSSOIDPActivity.class, LogonSSOIDPActivity.createIntent(app, "sso.example.com", "ZmNt"));
        WebView web = idp.findViewById(R.id.web_view);
        // The address differs from the one the SSO test uses only in its http scheme, and the
        // screen is expected to finish without returning a JID.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://sso.example.com/login/sso/saml");
        assertTrue(idp.isFinishing());
        assertNull(shadowOf(idp).getResultIntent().getStringExtra(LogonSSOIDPActivity.JID));
    }
}
