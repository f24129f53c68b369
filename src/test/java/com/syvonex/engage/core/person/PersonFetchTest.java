package com.syvonex.engage.core.person;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.syvonex.engage.core.ctp.CTPRequestProcessor;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.DAOPersonManager;
import com.syvonex.engage.platform.PrefsCredProvider;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.platform.UserDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The post-login person/self fetch: the reply is stored through DAOPersonManager and the user's
 * details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersonFetchTest {

    @Test
    public void selfReplyIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.create(null);
        UserDAO.getInstance().initialize(db);
        UserDAO.getInstance().createTable(db);
        DAOPersonManager store = DAOPersonManager.getInstance(null, null, null);
        PrefsCredProvider creds = new PrefsCredProvider(app);
        Map<String, ServerInitiatedAction> handlers = new HashMap<>();
        List<CTPPacket> sent = new ArrayList<>();
        CTPRequestProcessor processor = new CTPRequestProcessor() {
            public void processRequest(CTPPacket request) { sent.add(request); }
            public void processRequestList(List<CTPPacket> requests) { sent.addAll(requests); }
            public void register(String to, ServerInitiatedAction action) { handlers.put(to, action); }
            public void register(String to, String channel, ServerInitiatedAction action) { handlers.put(to, action); }
        };
        PersonSynchroniserImpl.getInstance(processor, SingleThreadDispatcher.getInstance(app), store, creds)
                .fetch(Collections.singletonList("self"));
        assertEquals("metadata.effective.ie/person/self", sent.get(0).getTo());

        UUID id = UUID.randomUUID();
        CTPPacket reply = new CTPPacket();
        reply.fromJson("{\"to\":\"metadata.effective.ie/person/self\",\"tid\":\"" + sent.get(0).getTransId() + "\",\"error\":false}",
                "{\"id\":\"" + id + "\",\"e-mail\":\"ann@x.ie\",\"name\":\"Ann Lee\",\"job\":\"Fitter\"}");
        handlers.get(PersonSynchroniserImpl.SERVICE_PERSON_FETCH).fromCTP(reply).perform(app);

        assertEquals("Ann Lee", store.getUser(id, app).getName());
        assertEquals(id, creds.getUUID());
        assertEquals("Fitter", creds.getJobTitle());
    }
}
