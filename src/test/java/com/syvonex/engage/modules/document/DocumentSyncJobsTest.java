/*
 * Feeds hand-built CTP replies to the incident fetch, capture and permissions server-initiated
 * actions, then checks what the stores hold afterwards. A recording Dispatcher collects each
 * posted action instead of running it, so a test can run the actions later on the application
 * context. The fetch and capture tests use the app's DocumentDAO, AttachmentDAO and FormStoreSQL
 * singletons. The permissions test builds its own in-memory Room database.
 */
package com.syvonex.engage.modules.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.room.Room;

import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.FormSynchroniser;
import com.syvonex.engage.core.forms.IFlowStore;
import com.syvonex.engage.core.permissions.FetchV3SIAction;
import com.syvonex.engage.core.permissions.PermissionStoreImpl;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.Document;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.modules.incident.FetchSIAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Action;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.Listener;
import com.syvonex.engage.room.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Replies of the document jobs handled by their server-initiated actions, on the app's own stores. */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: the app singletons these tests make stay away from tests that make their own.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentSyncJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    final List<Action> posted = new ArrayList<>();
    /**
     * Both post overloads record the action and drop any listener. The notify calls do nothing.
     */
    final Dispatcher dispatcher = new Dispatcher() {
        public void post(Action action) { posted.add(action); }
        public void post(Action action, Listener listener) { posted.add(action); }
        public void notify(String channel) {}
        public void notify(String channel, int errorCode, String errorMessage) {}
        public void notify(String channel, Map<String, String> details) {}
    };

    /**
     * Builds a successful reply with a fixed tid of 1. The payload is passed as the packet body.
     */
    static CTPPacket reply(String to, String payload) throws Exception {
        CTPPacket p = new CTPPacket();
        p.fromJson("{\"to\":\"" + to + "\",\"tid\":\"1\",\"error\":false}", payload);
        return p;
    }

    @Test
    public void fetchedIncidentAsksForItsUnknownFlowAndPeople() throws Exception {
        String id = UUID.randomUUID().toString(), flow = UUID.randomUUID().toString();
        List<UUID> flowsAsked = new ArrayList<>();
        // A one-element array lets the lambda below store the jid set it receives, since a lambda
        // cannot assign a local variable.
        Set<String>[] jids = new Set[1];
        // The stub records only fetchOne calls. A full fetch does nothing.
        FormSynchroniser forms = new FormSynchroniser() {
            public void fetch(IFlowStore store, List<String> modules, String lang) {}
            public void fetchOne(UUID flowID, String lang) { flowsAsked.add(flowID); }
        };
        // The flow id is freshly random, so the form store has no flow by that id.
        new FetchSIAction(dispatcher, "c", DocumentDAO.getInstance(), new DocumentSerdeJson(), j -> jids[0] = j,
                AttachmentDAO.getInstance(), forms, FormStoreSQL.getInstance(), "eng")
                .fromCTP(reply("incident.sync.example/fetch/v2", "[{\"_id\":[\"" + id + "\"],\"_revision\":[3],\"_flow\":[\"" + flow
                        + "\"],\"status\":[\"new\"],\"core.witness\":[\"~#user\",\"" + UUID.randomUUID() + "\",\"bob@engage.local\"]}]"));

        // The document is already stored before any posted action runs.
        assertEquals("new", DocumentDAO.getInstance().fetch(UUID.fromString(id)).getStatus());
        // Running the posted actions is what calls the stub and the jid lambda. Before this, both
        // are still empty.
        for (Action a : posted) a.perform(RuntimeEnvironment.getApplication());
        // Exactly one flow is asked for, and it is the one named in _flow.
        assertEquals(Collections.singletonList(UUID.fromString(flow)), flowsAsked);
        // The jid set holds the address taken from the user value in core.witness.
        assertEquals(Collections.singleton("bob@engage.local"), jids[0]);
    }

    @Test
    public void refusedCaptureMarksTheDocumentByItsError() throws Exception {
        Document doc = new Document(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "ann@x");
        doc.setStatus("new");
        doc.updateRevision();
        DocumentDAO.getInstance().store(doc);
        CaptureSIAction capture = new CaptureSIAction(dispatcher, "c", DocumentDAO.getInstance(), AttachmentDAO.getInstance(), null, new DocumentSerdeJson());
        CTPPacket refusal = new CTPPacket();
        refusal.fromJson("{\"to\":\"incident.sync.example/capture/v2\",\"tid\":\"1\",\"error\":true}", "{\"error\":\"incompatible revisions: server has 4\"}");
        // The refusal's body names no document, so the packet is tied to the stored one by its id.
        refusal.setDocID(doc.getUUID().toString());
        capture.fromCTP(refusal);
        // This refusal's error text leaves sync error 3 on the stored document.
        assertEquals(3, DocumentDAO.getInstance().fetch(doc.getUUID()).getSyncError());

        // The same packet is reused with a different error text. That leaves the document marked
        // as needing submission again.
        refusal.fromJson("{\"to\":\"incident.sync.example/capture/v2\",\"tid\":\"1\",\"error\":true}", "{\"error\":\"timeout\"}");
        capture.fromCTP(refusal);
        assertTrue(DocumentDAO.getInstance().fetch(doc.getUUID()).needsSubmision());
    }

    @Test
    public void permissionsReplyReplacesTheStoredOnes() throws Exception {
        // Robolectric runs the test on the main thread, where Room otherwise refuses queries.
        AppDatabase db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class).allowMainThreadQueries().build();
        PermissionStoreImpl store = new PermissionStoreImpl(db);
        // The reply holds two entries for doctype d, in folders f and g. Only the first one
        // matches the fetch for folder f.
        new FetchV3SIAction(dispatcher, store).fromCTP(reply("permissions.vendor.example/fetch/v3",
                "{\"7\":[{\"OnDoctype\":\"d\",\"Folder\":\"f\",\"Repr\":\"permit.issue\"},{\"OnDoctype\":\"d\",\"Folder\":\"g\",\"Repr\":\"permit.close\"}]}"));
        assertEquals("permit.issue", store.fetchPermissions("f", "d").get(0).permission);
        // An empty reply leaves no permissions for f and d, so a reply replaces the stored set
        // rather than adding to it.
        new FetchV3SIAction(dispatcher, store).fromCTP(reply("permissions.vendor.example/fetch/v3", "{}"));
        assertEquals(0, store.fetchPermissions("f", "d").size());
    }
}
