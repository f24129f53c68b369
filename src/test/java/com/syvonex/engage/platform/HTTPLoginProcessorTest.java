package com.syvonex.engage.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.syvonex.engage.core.user.LoginAction;
import com.syvonex.engage.core.user.PinCheckAction;
import com.syvonex.engage.utils.NetworkHelperImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/** Sign-in and kiosk key check against a login server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPLoginProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsCredProvider creds = new PrefsCredProvider(app);
    private HttpServer server;
    private int status = 200;
    private String reply = "";
    private JsonObject request;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            request = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Posts the action as LoginAuth/PinCheck do and returns the error_code broadcast on the channel. */
    private int run(String path, String channel, Function<HTTPLoginProcessor, Action> action) throws InterruptedException {
        int[] code = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = intent.getIntExtra("error_code", -2);
            }
        }, new IntentFilter(channel));
        Dispatcher dispatcher = SingleThreadDispatcher.getInstance(app);
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        dispatcher.post(action.apply(new HTTPLoginProcessor(dispatcher, creds, endpoint, channel, NetworkHelperImpl.getInstance(app))));
        for (int i = 0; i < 500 && code[0] == -1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code[0];
    }

    @Test
    public void signInStoresTheGrantedCredentials() throws Exception {
        reply = "{\"success\":true,\"JID\":\"ann@x/res\",\"token\":\"t1\",\"timeout\":60}";
        assertEquals(0, run("/login", "com.syvonex.engage.AUTH_SERVICE", p -> new LoginAction(p, "ann", "pw", "res")));
        assertEquals("pw", request.get("password").getAsString());
        assertTrue(creds.SignedIn());
        assertEquals("ann@x/res", creds.getJID());
        assertEquals("t1", creds.getToken());
        assertEquals(60, creds.getSessionTimeout());
    }

    @Test
    public void unauthorisedSignInStoresNothing() throws Exception {
        status = 401;
        assertEquals(401, run("/login", "com.syvonex.engage.AUTH_SERVICE", p -> new LoginAction(p, "1234", "Ann", "", "", "", "")));
        assertEquals("1234", request.get("pin").getAsString());
        assertFalse(creds.SignedIn());
        assertEquals("", creds.getToken());
    }

    @Test
    public void pinLayoutReplyIsStored() throws Exception {
        reply = "{\"success\":true,\"identifier\":5,\"requireAll\":true,\"suspended\":true}";
        assertEquals(0, run("/pin-layout", "com.syvonex.engage.pincheck", p -> new PinCheckAction(p, "KEY12345")));
        assertEquals("KEY12345", request.get("pin").getAsString());
        assertEquals(5, creds.getLigIdentifier());
        assertTrue(creds.getLigRequireAll());
        assertTrue(creds.getLigSuspended());
    }

    @Test
    public void refusedKeyIsReportedAs500() throws Exception {
        reply = "{\"success\":false}";
        assertEquals(500, run("/pin-layout", "com.syvonex.engage.pincheck", p -> new PinCheckAction(p, "BADKEY00")));
        assertEquals(0, creds.getLigIdentifier());
    }
}
