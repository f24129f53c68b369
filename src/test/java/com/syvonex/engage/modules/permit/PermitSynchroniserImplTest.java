package com.syvonex.engage.modules.permit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.forms.FormStoreSQL;
import com.syvonex.engage.core.forms.elements.Flow;
import com.syvonex.engage.model.AttachmentDAO;
import com.syvonex.engage.model.DocumentDAO;
import com.syvonex.engage.network.CTPPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermitSynchroniserImplTest {
    @Test
    public void fetchReplyIsStoredInDocumentDAO() throws Exception {
        String id = "0b3d6f0e-1111-4222-8333-944455556666", flow = "179b6022-669b-528e-b747-0e2823d590c2";
        DocumentDAO.getInstance().initialize(SQLiteDatabase.create(null));
        FormStoreSQL.getInstance().initialize(SQLiteDatabase.create(null));
        FormStoreSQL.getInstance().store(new Flow(flow, "", true, "ptw", "d2cce122-ef5e-567b-910c-e0bd185bc9fc", "eng", "Permit"));
        Map<String, ServerInitiatedAction> handlers = new HashMap<>();
        PermitSynchroniserImpl.getInstance(new CTPRequestProcessor() {
            public void processRequest(CTPPacket request) {}
            public void processRequestList(List<CTPPacket> requests) {}
            public void register(String channel, ServerInitiatedAction action) {}
            public void register(String channel, String code, ServerInitiatedAction action) { handlers.put(channel, action); }
        }, null, DocumentDAO.getInstance(), jids -> {}, AttachmentDAO.getInstance(), null, null, FormStoreSQL.getInstance(), "eng");

        CTPPacket reply = new CTPPacket();
        reply.fromJson("{\"to\":\"permit.sync.example/fetch/v2\",\"tid\":\"1\",\"error\":false}", "[{\"_id\":[\"" + id
                + "\"],\"_revision\":[2],\"_doctype\":[\"d2cce122-ef5e-567b-910c-e0bd185bc9fc\"],\"_flow\":[\"" + flow
                + "\"],\"_folder\":[\"" + flow + "\"],\"status\":[\"issued\"]}]");
        handlers.get("permit.sync.example/fetch/v2").fromCTP(reply);

        assertEquals("issued", DocumentDAO.getInstance().fetch(UUID.fromString(id)).getStatus());
    }
}
