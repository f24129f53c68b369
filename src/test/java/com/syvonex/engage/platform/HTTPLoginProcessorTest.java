/*
 * Runs an HTTPLoginProcessor against an in-process HttpServer whose reply body the test sets, then
 * reads the error code that the processor broadcasts. The test sets reply first. run then builds
 * the processor with an endpoint on the server's free port and posts the action on the shared
 * dispatcher. Finally it drains the main looper until a broadcast arrives on the channel or about
 * five seconds pass.
 */
package com.syvonex.engage.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.syvonex.engage.core.user.PinCheckAction;
import com.syvonex.engage.utils.NetworkHelperImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/** A kiosk key that the login server refuses, against a server on 127.0.0.1 (the other replies: SignInJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class HTTPLoginProcessorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsCredProvider creds = new PrefsCredProvider(app);
    private HttpServer server;
    /**
     * Body returned to every request; it starts empty, and an empty body is sent as no body at
     * all.
     */
    private String reply = "";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which run reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Each request body is read in full and ignored, so the reply never depends on what
            // was posted.
            x.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no response body and 0 would mean chunked, so an empty
            // reply uses -1 and any other reply uses its exact byte count.
            x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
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
        // -1 means nothing has been received yet, and -2 means a broadcast came without
        // error_code. An array lets the anonymous receiver write the result.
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
        // At most 500 rounds of 10 ms plus a looper drain, about 5 s; LocalBroadcastManager
        // delivers on the main looper, so without the idle call no code would arrive and -1 would
        // be returned.
        for (int i = 0; i < 500 && code[0] == -1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code[0];
    }

    @Test
    public void refusedKeyIsReportedAs500() throws Exception {
        reply = "{\"success\":false}";
        assertEquals(500, run("/pin-layout", "com.syvonex.engage.pincheck", p -> new PinCheckAction(p, "BADKEY00")));
        // A refused key must leave the stored identifier at its default of 0.
        assertEquals(0, creds.getLigIdentifier());
    }
}
