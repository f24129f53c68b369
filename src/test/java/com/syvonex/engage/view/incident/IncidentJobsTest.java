package com.syvonex.engage.view.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.view.LoginActivity;
import com.syvonex.engage.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Incident jobs as a user does them, against the server's replacement (SeededApp). */
@RunWith(RobolectricTestRunner.class)
public class IncidentJobsTest {
    static final UUID DUBLIN = UUID.fromString("216c5d39-b122-5d2b-b316-1e344758673a");
    static final UUID INCIDENT_FLOW = UUID.fromString("cb4e55ad-f643-57b3-ae72-44217ed5c1e9");

    static final List<ActivityController<?>> open = new ArrayList<>();

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in on the login screen, then opens the main screen, whose sync-all fetches the forms. */
    static MainActivity signIn(String user) throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((TextView) login.findViewById(R.id.edt_username)).setText(user);
        ((TextView) login.findViewById(R.id.edt_password)).setText(user + "-pass");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Broadcast receivers outlive a test: screens are closed as the finished ones would be.
        controller.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        open.add(main);
        await(() -> !FormStoreSQL.getInstance().fetchActive("incident").isEmpty());
        return main.get();
    }

    @After
    public void close() {
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        open.clear();
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.isEnabled()) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void newIncidentIsCapturedOnTheNextSync() throws Exception {
        MainActivity main = signIn("alice");
        IncidentDetailActivity detail = Robolectric.buildActivity(IncidentDetailActivity.class,
                IncidentDetailActivity.createNewIntent(main, DUBLIN, INCIDENT_FLOW)).setup().get();
        View form = detail.findViewById(R.id.document_layout);
        first(form, Spinner.class).setSelection(1);
        first(form, EditText.class).setText("Forklift hit a rack");
        detail.findViewById(R.id.btn_submit).performClick();
        // The list gets the result as from its launcher: it syncs, which sends capture/v2.
        incidentList(main).onActivityResultOperations(shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        await(() -> DocumentDAO.getInstance().fetch(DataProvider.getDocTypes("incident")).get(0).getReference() != null);
        Document stored = DocumentDAO.getInstance().fetch(DataProvider.getDocTypes("incident")).get(0);
        assertTrue(stored.getReference().startsWith("INC-"));
        assertEquals("[Forklift hit a rack]", String.valueOf(stored.getValue("core.description")));
    }

    static IncidentListFragment incidentList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getClass() == IncidentListFragment.class) return (IncidentListFragment) f;
        throw new AssertionError("no incident tab");
    }
}
