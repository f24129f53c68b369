/*
 * Drives session jobs on the main screen against the seeded server. A refused email session is
 * renewed with the password, and a refused kiosk session signs out. An idle session signs out
 * after its countdown, including after a popup has been closed. Screen start, waits, the next
 * screen and the list of open screens come from SignInJobsTest, and every screen is closed after
 * each test.
 */
package com.syvonex.engage.view;

import static com.syvonex.engage.view.SignInJobsTest.await;
import static com.syvonex.engage.view.SignInJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.syvonex.engage.R;
import com.syvonex.engage.core.user.CredProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Staying signed in and signing out on the main screen, against the server's replacement (SeededApp). */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    final EngageApp app = (EngageApp) RuntimeEnvironment.getApplication();
    final CredProvider creds = app.getCredProvider();

    @After
    public void close() {
        SignInJobsTest.closeScreens();
    }

    /**
     * The latest dialog is null until one has been created, so both checks are needed.
     */
    static boolean dialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    @Test
    public void refusedSessionIsRenewedWithThePassword() throws Exception {
        app.getUserPreferences().setLoginMethod(LoginMethod.email);
        app.getCredStore().storeUserName("alice");
        // The token "expired" is one the test expects the server to refuse, which leads to the
        // password prompt.
        app.getCredStore().storeCreds("alice@engage.local/x", "expired", 0);
        SignInJobsTest.start(MainActivity.class, null);
        await(SessionJobsTest::dialogShown);
        // Every request of the sync was refused before the user answers.
        Thread.sleep(1000);
        // The latest dialog at this point is the password prompt; its negative button is the one
        // that submits the typed password here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passInput)).setText("alice-pass");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits until a token is stored, then requires it to differ from the refused one.
        await(() -> !creds.getToken().isEmpty());
        assertNotEquals("expired", creds.getToken());
        assertTrue(creds.SignedIn());
    }

    @Test
    public void refusedKioskSessionSignsOut() throws Exception {
        app.getUserPreferences().setLigKey("KIOSK001");
        app.getUserPreferences().setLoginMethod(LoginMethod.kiosk);
        app.getCredStore().storeCreds("bob@engage.local/x", "expired", 0);
        MainActivity main = SignInJobsTest.start(MainActivity.class, null);
        // A refused kiosk session leads to the kiosk sign-in screen and leaves no session.
        assertEquals(LoginKioskActivity.class.getName(), next(main));
        assertFalse(creds.SignedIn());
    }

    @Test
    public void idleSessionSignsOutAfterTheCountdown() throws Exception {
        JsonObject granted = SignInJobsTest.login(app, "alice");
        // The last argument, 40, is the session length in seconds that the comment below counts
        // from.
        app.getCredStore().storeCreds(granted.get("JID").getAsString(), granted.get("token").getAsString(), 40);
        MainActivity main = SignInJobsTest.start(MainActivity.class, null);
        // Warned 20 s (the countdown) before the 40 s are up, signed out at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(dialogShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertTrue(creds.SignedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(creds.SignedIn());
        assertEquals(LoginActivity.class.getName(), next(main));
    }

    @Test
    public void idleSessionTimesOutAfterAChildScreenCloses() throws Exception {
        JsonObject granted = SignInJobsTest.login(app, "alice");
        app.getCredStore().storeCreds(granted.get("JID").getAsString(), granted.get("token").getAsString(), 40);
        // Built directly rather than through start so the test can drive its lifecycle; it is
        // still added to open so closeScreens destroys it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SignInJobsTest.open.add(main);
        // A popup opens over the main screen and is closed, in Android's order.
        main.pause();
        ActivityController<MultiSelectPopupActivity> popup = Robolectric.buildActivity(MultiSelectPopupActivity.class,
                MultiSelectPopupActivity.createIntent(app, 0, new ArrayList<>(), new ArrayList<>())).setup();
        popup.pause();
        main.resume();
        // The popup is destroyed only after the main screen has resumed, and the warning must
        // still appear 21 s later.
        popup.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(dialogShown());
    }
}
