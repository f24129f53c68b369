/*
 * Robolectric tests sign in through the login screen and drive incident and permit documents
 * through the main screen's lists and IncidentDetailActivity, checking DocumentDAO rows and
 * visible views. Documents that seem to come from another device are made by posting straight to
 * the host root over HTTP: a login for a token, then a capture/v2 message to /webclient. await
 * idles the main looper between polls, for up to 600 rounds of 50 ms. Screens recorded in the
 * static open list are paused, stopped and destroyed after each test.
 */
package com.syvonex.engage.view.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import com.syvonex.engage.R;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.model.DataProvider;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.view.LoginActivity;
import com.syvonex.engage.view.EngageApp;
import com.syvonex.engage.view.MainActivity;
import com.syvonex.engage.view.document.DocumentListFragment;
import com.syvonex.engage.view.widget.RepeatableItemActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Incident jobs as a user does them, against the server's replacement (SeededApp). */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the app singletons these tests make stay away from tests that make their own.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncidentJobsTest {
    /**
     * Folder and flow UUIDs given to new documents and to those captured on the server.
     */
    static final UUID DUBLIN = UUID.fromString("216c5d39-b122-5d2b-b316-1e344758673a");
    static final UUID INCIDENT_FLOW = UUID.fromString("cb4e55ad-f643-57b3-ae72-44217ed5c1e9");

    /**
     * Static, so it is shared by every test in the class; close empties it after each one.
     */
    static final List<ActivityController<?>> open = new ArrayList<>();

    /**
     * Up to 600 rounds of 50 ms, about 30 seconds; the final assert checks the condition once
     * more, so one that turns true on the last round still passes.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in on the login screen, then opens the main screen, whose sync-all fetches the forms. */
    static MainActivity signIn(String user) throws InterruptedException {
        // The login screen is built with no intent of its own, unlike the hazard tests.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((TextView) login.findViewById(R.id.edt_username)).setText(user);
        ((TextView) login.findViewById(R.id.edt_password)).setText(user + "-pass");
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Broadcast receivers outlive a test: screens are closed as the finished ones would be.
        controller.pause().stop().destroy();
        // A fresh MainActivity is built with a default intent, not the one the login started.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        open.add(main);
        // The main screen's sync-all must store at least one active incident form before any test
        // builds a detail screen.
        await(() -> !FormStoreSQL.getInstance().fetchActive("incident").isEmpty());
        return main.get();
    }

    @After
    public void close() {
        // Each screen is paused, stopped and destroyed, then the list is cleared, so the next test
        // starts with none.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        open.clear();
    }

    /**
     * Depth-first in layout order, it collects enabled views of the given type into found; a
     * disabled view is skipped but its children are still searched. Indexes such as get(0) and
     * get(2) depend on that order.
     */
    static <T extends View> List<T> all(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v) && v.isEnabled()) found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    @Test
    public void newIncidentIsCapturedOnTheNextSync() throws Exception {
        MainActivity main = signIn("alice");
        // The new incident is opened with DUBLIN as its folder and INCIDENT_FLOW as its flow.
        IncidentDetailActivity detail = Robolectric.buildActivity(IncidentDetailActivity.class,
                IncidentDetailActivity.createNewIntent(main, DUBLIN, INCIDENT_FLOW)).setup().get();
        View form = detail.findViewById(R.id.document_layout);
        List<Spinner> lists = all(form, Spinner.class, new ArrayList<>());
        // Severity's choices come from the lookup collection subscribed to after the forms fetch.
        assertEquals(4, lists.get(2).getAdapter().getCount());
        // The first enabled spinner is set to its second entry, and the first enabled text field
        // takes the description.
        lists.get(0).setSelection(1);
        all(form, EditText.class, new ArrayList<>()).get(0).setText("Forklift hit a rack");
        // An injury is added on the body map: a part and a type, then the add button.
        ((Spinner) form.findViewById(R.id.injured_part_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.injury_type_spinner)).setSelection(1);
        // Idling lets the spinners' selection listeners run before the add button reads them.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.button_add_element_bodymap).performClick();
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.recycler_view_bodymap)).getAdapter().getItemCount());
        detail.findViewById(R.id.btn_submit).performClick();
        // The list gets the result as from its launcher: it syncs, which sends capture/v2.
        list(main, IncidentListFragment.class).onActivityResultOperations(shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // A one-element array lets the lambda record the document it finds.
        Document[] stored = new Document[1];
        // Scans the stored incident documents for one with a description, and waits until it also
        // has a reference.
        await(() -> {
            for (Document d : DocumentDAO.getInstance().fetch(DataProvider.getDocTypes("incident")))
                if (d.getValue("core.description") != null) stored[0] = d;
            return stored[0] != null && stored[0].getReference() != null;
        });
        // The "INC-" reference shows the server accepted the capture.
        assertTrue(stored[0].getReference().startsWith("INC-"));
        // Values are stored as lists, so the description reads back in brackets.
        assertEquals("[Forklift hit a rack]", String.valueOf(stored[0].getValue("core.description")));
        // The single injury yields two values under the "core.injuries." prefix, one for its part
        // and one for its type.
        assertEquals(2, stored[0].getValueMap("core.injuries.").size());
    }

    @Test
    public void anotherUsersIncidentIsListedAfterSync() throws Exception {
        // Both documents are captured as alice, so bob sees them only through sync; the second has
        // no flow member at all.
        String id = onServer("incident", "9836219b-7710-52a7-8b6c-845c4b677ad3", INCIDENT_FLOW);
        // One that carries no flow is listed too.
        String flowless = onServer("incident", "9836219b-7710-52a7-8b6c-845c4b677ad3", null);
        MainActivity main = signIn("bob");
        RecyclerView list = list(main, IncidentListFragment.class).getView().findViewById(R.id.recycler_view);
        // Both documents must be stored locally and both must appear as list rows.
        await(() -> DocumentDAO.getInstance().fetch(UUID.fromString(id)) != null && DocumentDAO.getInstance().fetch(UUID.fromString(flowless)) != null
                && list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void permitIsListedWithTheVariantsTheUserMayUse() throws Exception {
        // A permit with its own doc type and flow, captured in the DUBLIN folder.
        String id = onServer("permit", "d2cce122-ef5e-567b-910c-e0bd185bc9fc", UUID.fromString("179b6022-669b-528e-b747-0e2823d590c2"));
        MainActivity main = signIn("alice");
        // The permit tab is found by its exact fragment class.
        RecyclerView list = list(main, DocumentListFragment.class).getView().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() > 0);
        // The card's subtitle is the folder's name, as on an incident card.
        await(() -> shows(list, "Dublin Site"));
        IncidentDetailActivity detail = Robolectric.buildActivity(IncidentDetailActivity.class,
                IncidentDetailActivity.createEditIntent(main, id)).setup().get();
        // Alice holds permit.issue in the folder: the variant gated by it shows.
        assertTrue(shows(detail.findViewById(R.id.document_layout), "Check the isolations and gas tests before issuing."));
    }

    @Test
    public void reopenedDraftShowsAndKeepsItsValues() throws Exception {
        // A draft with a date, a people count of 1000, a classification with a note, injury i1
        // with part and type, injury i2 with a part only, and an injuries-note entry for i3.
        String id = onServer("incident", "9836219b-7710-52a7-8b6c-845c4b677ad3", INCIDENT_FLOW, "\"status\":[\"draft\"],"
                + "\"core.incident-date\":[\"2026-01-05T00:00:00Z\",0],\"core.people\":[1000],\"core.classification.c1\":[\"c1\"],"
                + "\"core.classification-note\":[\"n1\"],\"core.injuries.i1.bodypart\":[\"730132d2-087d-525c-aa2b-987bff4f43a7\"],"
                + "\"core.injuries.i1.type\":[\"3c108093-8e3d-5e98-bc7d-8fb0cfa5615f\"],\"core.injuries.i2.bodypart\":[\"eb567b62-aeff-5f20-af8b-7ff6798c0d2a\"],"
                + "\"core.injuries-note.i3.bodypart\":[\"9ea48dea-9255-5425-bc27-c63e058d0dd6\"]");
        MainActivity main = signIn("alice");
        await(() -> DocumentDAO.getInstance().fetch(UUID.fromString(id)) != null);
        // The default locale is JVM-wide, so it is saved here and restored in the finally block
        // even when an assertion fails.
        Locale locale = Locale.getDefault();
        // A device whose locale writes numbers in its own digits.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            ActivityController<IncidentDetailActivity> c = Robolectric.buildActivity(IncidentDetailActivity.class,
                    IncidentDetailActivity.createEditIntent(main, id)).setup();
            open.add(c);
            IncidentDetailActivity detail = c.get();
            // Only the fields' own values are shown; the notes next to them are not claimed.
            assertEquals("Unknown", ((TextView) detail.findViewById(R.id.text_multiple_select)).getText().toString());
            // A row that showed a typed injury shows no type for an untyped one.
            RecyclerView injuries = detail.findViewById(R.id.recycler_view_bodymap);
            // Only i1 and i2 are rows; the injuries-note key does not add a third.
            assertEquals(2, injuries.getAdapter().getItemCount());
            // One holder is bound to the typed injury and then to the untyped one, so a type left
            // over from the first bind would show.
            RecyclerView.ViewHolder row = injuries.getAdapter().createViewHolder(injuries, 0);
            injuries.getAdapter().bindViewHolder(row, 0);
            injuries.getAdapter().bindViewHolder(row, 1);
            assertEquals("", ((TextView) row.itemView.findViewById(R.id.injury_type_text)).getText().toString());
            // A stored 1000 shows as text that parses, so typing after it is kept (checked once saved).
            ((EditText) detail.findViewById(R.id.edit_text_editNumber)).append("1");
            // A witness whose required person is cleared again cannot be saved.
            detail.findViewById(R.id.add_button).performClick();
            // The witness editor is built from the intent the add button started.
            ActivityController<RepeatableItemActivity> w = Robolectric.buildActivity(RepeatableItemActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup();
            open.add(w);
            TextView person = w.get().findViewById(R.id.textView);
            person.setText("Al");
            // Text typed and then cleared leaves the required person empty, which must keep save
            // disabled.
            person.setText("");
            assertFalse(w.get().findViewById(R.id.repeatable_save).isEnabled());
            detail.findViewById(R.id.btn_save).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        // Read after the locale is restored; the number comes back as a list holding 10001.0, and
        // the date list is unchanged.
        Document saved = DocumentDAO.getInstance().fetch(UUID.fromString(id));
        assertEquals("[10001.0]", String.valueOf(saved.getValue("core.people")));
        assertEquals("[2026-01-05T00:00:00Z, 0]", String.valueOf(saved.getValue("core.incident-date")));
    }

    /** Alice's new document in Dublin, captured on the server as from another device; a null flow leaves it out. */
    static String onServer(String module, String docType, UUID flow) throws IOException {
        // Captures a document whose only value is status "new".
        return onServer(module, docType, flow, "\"status\":[\"new\"]");
    }

    /** The same with the given values (JSON members) in place of the new status. */
    static String onServer(String module, String docType, UUID flow, String values) throws IOException {
        // A random document id; the host root comes from the signed-in app's preferences.
        String id = UUID.randomUUID().toString(), root = ((EngageApp) RuntimeEnvironment.getApplication()).getUserPreferences().getHostRoot();
        // The capture is always made as alice, whoever the test signs in as; the token is read
        // from the login reply's JSON.
        String token = JsonParser.parseString(post(root + "/login", "{\"user\":\"alice\",\"password\":\"alice-pass\",\"resource\":\"\"}", ""))
                .getAsJsonObject().get("token").getAsString();
        // The message is a header naming the module's capture/v2 target, then one document whose
        // members are one-element arrays. The _flow member is spliced in only when flow is
        // non-null, and the given values are appended last.
        post(root + "/webclient", "[{\"to\":\"" + module + ".sync.example/capture/v2\",\"tid\":\"1\",\"error\":false},{\"_id\":[\"" + id
                + "\"],\"_revision\":[1],\"_doctype\":[\"" + docType + (flow == null ? "" : "\"],\"_flow\":[\"" + flow) + "\"],\"_folder\":[\"" + DUBLIN
                + "\"],\"_owner\":[\"alice@engage.local\"]," + values + "}]", token);
        return id;
    }

    /**
     * Writing a body makes HttpURLConnection send a POST; the token goes in X-CTPToken (empty for
     * the login call), and the whole reply is read as UTF-8.
     */
    static String post(String url, String body, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-CTPToken", token);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Depth-first check for a shown TextView whose text equals the given string exactly.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Matches the exact fragment class, not subclasses, and fails the test naming the class when
     * no such tab is attached.
     */
    static IncidentListFragment list(MainActivity main, Class<? extends IncidentListFragment> tab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getClass() == tab) return (IncidentListFragment) f;
        throw new AssertionError("no tab " + tab);
    }
}
