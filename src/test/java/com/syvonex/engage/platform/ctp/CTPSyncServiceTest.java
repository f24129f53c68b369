/*
 * Checks CTPSyncService's transport against a loopback HttpServer. The stored token goes out in
 * X-CTPToken, and reply packets reach the handlers registered for their "to" address. The x-token
 * reply header replaces the stored token, and statuses other than 200 become broadcasts on the
 * handler's channel. setUp builds a separate service through its non-public constructor, stores
 * token t1 and listens on probe.channel. handler registers a recording action, and waitFor drains
 * the main looper until a condition holds.
 */
package com.syvonex.engage.platform.ctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.syvonex.engage.core.ctp.ServerInitiatedAction;
import com.syvonex.engage.core.user.CredProvider;
import com.syvonex.engage.network.CTPPacket;
import com.syvonex.engage.platform.Dispatcher;
import com.syvonex.engage.platform.NopAction;
import com.syvonex.engage.platform.SingleThreadDispatcher;
import com.syvonex.engage.utils.NetworkHelper;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.view.EngageApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * CTP transport rules of CTPSyncService, against a local server whose status, x-token and reply
 * the test sets (the app's singleton is bound to the server's replacement, so a second service is
 * built here).
 */
@RunWith(RobolectricTestRunner.class)
public class CTPSyncServiceTest {
    private final EngageApp app = (EngageApp) RuntimeEnvironment.getApplication();
    private final CredProvider creds = app.getCredProvider();
    /**
     * sent gets one "token body" string per request the server saw; errors gets one "code message"
     * string per broadcast on probe.channel.
     */
    private final List<String> sent = new ArrayList<>(), errors = new ArrayList<>();
    private HttpServer server;
    private CTPSyncService ctp;
    /**
     * status and reply are read on each request, so a test can change them between calls.
     */
    private int status = 200;
    private String reply = "[]";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // Joining the header value and the body in one string lets a single assertion check
            // both the token sent and the packet's encoding.
            sent.add(x.getRequestHeaders().getFirst("X-CTPToken") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Every reply carries the token "rotated", which the first test expects the service to
            // store in place of t1.
            x.getResponseHeaders().set("x-token", "rotated");
            x.sendResponseHeaders(status, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        // The constructor is looked up by its exact parameter types and made accessible, so it
        // need not be public.
        Constructor<CTPSyncService> c = CTPSyncService.class.getDeclaredConstructor(Dispatcher.class, String.class, CredProvider.class, NetworkHelper.class);
        c.setAccessible(true);
        ctp = c.newInstance(SingleThreadDispatcher.getInstance(app), "http://127.0.0.1:" + server.getAddress().getPort() + "/webclient", creds, NetworkHelperImpl.getInstance());
        // Token t1 is what the first request must carry; the 401 case later expects this token to
        // be cleared.
        app.getCredStore().storeCreds("ann@x/r", "t1", 0);
        // Errors for handlers registered with probe.channel arrive here; the test reads them only
        // through errors.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getIntExtra("error_code", 0) + " " + intent.getStringExtra("error_msg"));
            }
        }, new IntentFilter("probe.channel"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> handler(String to) {
        List<String> got = new ArrayList<>();
        // Registers the address with probe.channel as its error channel; fromCTP records "address
        // docID" for each packet delivered to this handler.
        ctp.register(to, "probe.channel", new ServerInitiatedAction() {
            public NopAction perform(Context context) { return new NopAction(); }
            public NopAction fromCTP(CTPPacket p) {
                got.add(p.getTo() + " " + p.getDocID());
                return new NopAction();
            }
        });
        return got;
    }

    @Test
    public void replyPacketsGoToExactThenLongestPrefixHandlerWithDocIdAndTokenRotates() throws Exception {
        // One exact address, a short prefix and a longer prefix, to show how each reply address is
        // matched.
        List<String> exact = handler("probe/a"), prefix = handler("probe/"), longer = handler("probe/b/");
        CTPPacket request = CTPPacket.encodeRequest("probe/a", "{\"n\":1}");
        request.setDocID("doc-1");
        // The reply array alternates header and payload, giving four packets. "PROBE/A" carries
        // the request's tid and reaches the exact handler despite its case. "probe/b/c" matches
        // both prefixes and goes to the longer "probe/b/". "probe/x" goes to "probe/", and "other"
        // matches none, so the count waited for is 3.
        reply = "[{\"to\":\"PROBE/A\",\"tid\":\"" + request.getTransId() + "\",\"error\":false},{},"
                + "{\"to\":\"probe/b/c\",\"tid\":\"x\",\"error\":false},{},{\"to\":\"probe/x\",\"tid\":\"y\",\"error\":false},{},"
                + "{\"to\":\"other\",\"tid\":\"z\",\"error\":false},{}]";
        ctp.processRequest(request);
        waitFor(() -> exact.size() + prefix.size() + longer.size() == 3);
        // The request is sent as a two-element array, header then payload, with t1 in the header.
        assertEquals("t1 [{\"to\":\"probe/a\",\"tid\":\"" + request.getTransId() + "\",\"error\":false},{\"n\":1}]", sent.get(0));
        // Only the reply whose tid matches the request gets its doc id; the others show null.
        assertEquals("[PROBE/A doc-1]", exact.toString());
        assertEquals("[probe/b/c null]", longer.toString());
        assertEquals("[probe/x null]", prefix.toString());
        assertEquals("rotated", creds.getToken());
    }

    @Test
    public void unauthorizedClearsTokenOtherStatusIsAnErrorAndNoTokenSendsNothing() throws Exception {
        // A handler on probe/e is needed so that errors for this address have a channel to be
        // broadcast on.
        handler("probe/e");
        status = 500;
        ctp.processRequest(CTPPacket.encodeRequest("probe/e", "{}"));
        waitFor(() -> errors.size() == 1);
        // A 500 status is reported with 500 as its code.
        assertTrue(errors.get(0).startsWith("500 "));
        status = 401;
        ctp.processRequest(CTPPacket.encodeRequest("probe/e", "{}"));
        waitFor(() -> errors.size() == 2);
        // A 401 is reported as the HttpUnauthorized value rather than 401, and the stored token is
        // cleared.
        assertTrue(errors.get(1).startsWith(Dispatcher.Result.HttpUnauthorized.toValue() + " "));
        assertEquals("", creds.getToken());
        // With the token now empty, a third request still produces an error broadcast, but the
        // server sees nothing, so sent stays at 2.
        ctp.processRequest(CTPPacket.encodeRequest("probe/e", "{}"));
        waitFor(() -> errors.size() == 3);
        assertEquals(2, sent.size());
    }

    /**
     * At most 200 rounds of a looper drain plus 50 ms, about 10 s, then the condition is asserted
     * once more, so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
