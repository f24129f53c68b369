/*
 * Tests the forms layer in three ways: it parses a flow document into its model, stores a fetch
 * reply through FormStoreSQL and reads it back, and checks that fetch and get replies that bring
 * no flow are posted as errors. The XML constant drives both the parsing test and the storage
 * test. The error test records posts through a Proxy dispatcher instead of a real one.
 */
package com.syvonex.engage.core.forms;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.syvonex.engage.core.ctp.CTPError;
import com.syvonex.engage.core.forms.elements.*;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowTest {
    static final String ID = "6f1c2b9e-8f3a-4c55-9d2e-0a1b2c3d4e5f";
    /**
     * The lookup name kinds appears twice here, once on the body map and once on the select field,
     * and parts appears once.
     */
    static final String XML = "<flow module='ptw' doctype='1e0c7f4a-2b3c-4d5e-8f90-a1b2c3d4e5f6' language='eng' label='Hot work'>"
            + "<form id='0'><section label='Details' ns='core'>"
            + "<field type='input' binding='title' label='Title' required='true' attachments='true' minlines='3'/>"
            + "<field type='body-map' binding='injuries' lookup-bodypart='parts' lookup-injurytype='kinds'/>"
            + "<static value='Read this'/></section>"
            + "<repeatable label='Witnesses' ns='witness' required='true'><summary id='s'><field type='user' binding='who'/></summary>"
            + "<field type='select-single' binding='kind' lookup='kinds'/></repeatable>"
            + "<variant binding='status' value='[\"draft\"]'><action label='Submit' permission='Submit'>"
            + "<assign binding='status' value='[\"new\"]'/><field type='input' binding='why'/><signoff label='Submitted'/></action></variant>"
            + "</form></flow>";

    @Test
    public void parsesTheModelDocumentViewWalks() throws Exception {
        Flow flow = new Flow(ID, null, true);
        flow.inflateFromWire(XML);
        assertEquals(Arrays.asList("ptw", "Hot work"), Arrays.asList(flow.module, flow.label));
        // Lookups come back in document order with no duplicates, so kinds is listed only once
        // even though two fields use it.
        assertEquals(Arrays.asList("parts", "kinds"), flow.getLookups());
        List<Object> elements = flow.forms.get("0").elements;

        Section section = (Section) elements.get(0);
        Field title = (Field) section.elements.get(0);
        // The test builds the full binding itself by joining the section's ns with the field's
        // suffix. That gives core.title, and the attachment binding is expected to be that value
        // plus .attachments.
        title.setBinding(section.ns + "." + title.getBindingSuffix());
        assertEquals("core.title.attachments", title.getAttachmentBinding());
        assertTrue(title.getRequired() && !title.getReadonly());
        // The minlines attribute overrides the default of 1 passed here.
        assertEquals(3, title.getAsInt("minlines", 1));
        // A field with no hint attribute gives an empty string, not null.
        assertEquals("", title.getHint());
        assertEquals("Read this", ((Static) section.elements.get(2)).value);

        RepeatableSection rs = (RepeatableSection) elements.get(1);
        assertTrue(rs.required);
        assertEquals("who", ((Field) rs.summary.elements.get(0)).getBindingSuffix());
        // The summary's user field is not counted among the repeatable's elements. Only the select
        // field is.
        assertEquals(1, rs.elements.size());

        Variant variant = (Variant) elements.get(2);
        // As with the title, the binding is set by hand before the suffix is read.
        variant.binding = "x." + variant.getBindingSuffix();
        assertEquals("status", variant.getBindingSuffix());
        Action action = (Action) variant.elements.get(0);
        assertEquals("[\"new\"]", ((Assign) action.elements.get(0)).value);
        assertTrue(action.elements.get(1) instanceof Field);
        assertEquals("Submitted", ((Signoff) action.elements.get(2)).label);
    }

    @Test
    public void fetchReplyIsStoredAndReadBack() throws Exception {
        FormStoreSQL store = FormStoreSQL.getInstance();
        // SQLiteDatabase.create(null) opens an in-memory database, so the store starts empty on
        // each run.
        store.initialize(SQLiteDatabase.create(null));
        CTPPacket reply = new CTPPacket();
        // The flow XML travels Base64-encoded with NO_WRAP, which keeps line breaks out of the
        // JSON string.
        reply.fromJson("{\"to\":\"forms.sync.example/fetch\",\"tid\":\"1\",\"error\":false}", "[{\"id\":\"" + ID
                + "\",\"content\":\"" + Base64.encodeToString(XML.getBytes(), Base64.NO_WRAP) + "\",\"current\":true}]");
        // The dispatcher is null, so this test passes only if a good reply is stored without using
        // it.
        new FetchSIAction(null, "forms", store).fromCTP(reply);

        Flow flow = store.fetchActive("ptw").get(0);
        assertEquals("1e0c7f4a-2b3c-4d5e-8f90-a1b2c3d4e5f6", flow.docType);
        flow.inflateFromDB();
        // The label is compared only when form 0 has its three top-level elements after inflating
        // from the database. Otherwise null fails the comparison.
        assertEquals("Hot work", flow.forms.get("0").elements.size() == 3 ? flow.label : null);
    }

    @Test
    public void repliesWithoutAFlowArePostedAsErrors() {
        List<Object> posted = new ArrayList<>();
        // The proxy records the first argument of each post call and returns null for every
        // method.
        Dispatcher dispatcher = (Dispatcher) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Dispatcher.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("post")) posted.add(args[0]);
                    return null;
                });
        CTPPacket empty = new CTPPacket(), refused = new CTPPacket();
        // A fetch reply with an empty payload carries no flow at all.
        empty.fromJson("{\"to\":\"forms.sync.example/fetch\",\"tid\":\"1\",\"error\":false}", "");
        // The error flag is set and the payload holds only an error message.
        refused.fromJson("{\"to\":\"forms.sync.example/get/v2\",\"tid\":\"2\",\"error\":true}", "{\"error\":\"unknown form\"}");
        new FetchSIAction(dispatcher, "forms", FormStoreSQL.getInstance()).fromCTP(empty);
        new GetSIAction(dispatcher, "forms", FormStoreSQL.getInstance()).fromCTP(refused);
        // Each of the two replies posts one CTPError, so the list holds exactly two.
        assertEquals(2, posted.size());
        assertTrue(posted.get(0) instanceof CTPError && posted.get(1) instanceof CTPError);
    }
}
