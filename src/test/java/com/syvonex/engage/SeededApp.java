package com.syvonex.engage;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.preference.PreferenceManager;

import com.syvonex.engage.server.StubServer;
import com.syvonex.engage.view.EngageApp;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The app with its server preferences written before it starts, as a pre-seeded preferences file
 * would, on a device on Wi-Fi. The start names the server in the property engage.server; tests get
 * the server's replacement (stubs/server), started once on 127.0.0.1 with a fresh copy of its data.
 */
public class SeededApp extends EngageApp {

    /**
     * Static, so every app built in this JVM shares the one server.
     */
    static String host;
    /**
     * Scanned once per JVM and reused by every later app.
     */
    static List<String> singletons;

    @Override
    public void onCreate() {
        // The device is on Wi-Fi (Robolectric's default network is cellular, where sync waits).
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Committed synchronously before super.onCreate, so the app reads these values as it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("host_name", server() + "/webclient").putString("s3p_host_name", server() + "/s3p").commit();
        // Must run before super.onCreate, so the app builds new singletons instead of reusing an
        // earlier test's.
        dropSingletons();
        super.onCreate();
    }

    /**
     * A test's app starts as a new process would: the singletons (static "instance") that an earlier
     * test's app made, holding its preferences and files, are dropped.
     */
    void dropSingletons() {
        try {
            // Paths are relative to the working directory. A file such as
            // com/syvonex/engage/X.java becomes the class name com.syvonex.engage.X.
            if (singletons == null)
                try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
                    singletons = new ArrayList<>();
                    for (Path f : (Iterable<Path>) files::iterator)
                        if (f.toString().endsWith(".java") && Pattern.compile("static (volatile )?\\w+ instance\\b").matcher(Files.readString(f)).find())
                            singletons.add(Path.of("src/main/java").relativize(f).toString().replace(".java", "").replace('/', '.'));
                }
            for (String name : singletons) {
                // initialize=false clears the field without running the class's static
                // initializers. The app's class loader is used because the sandbox holds its own
                // copies of the classes.
                Field instance = Class.forName(name, false, getClassLoader()).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The server given to the start, else the replacement's, started on first use. */
    static synchronized String server() {
        // A server named in the property always wins over starting the stub.
        if (host == null && System.getProperty("engage.server") != null)
            host = System.getProperty("engage.server");
        if (host == null) {
            // Port 0 asks the system for a free port. The socket is closed so the stub server can
            // bind that port.
            try (ServerSocket socket = new ServerSocket(0); Stream<Path> files = Files.walk(Path.of("stubs/server/data"))) {
                Path data = Files.createTempDirectory("engage-server");
                // Files.walk lists each directory before its contents, so directories exist before
                // their files are copied. REPLACE_EXISTING lets the walk's root land on the
                // already-created temp directory. state.json and s3p entries are skipped, so the
                // server starts from the seed data alone.
                for (Path f : (Iterable<Path>) files::iterator)
                    if (!f.toString().contains("state.json") && !f.toString().contains("s3p"))
                        Files.copy(f, data.resolve(Path.of("stubs/server/data").relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
                int port = socket.getLocalPort();
                socket.close();
                StubServer.main(new String[]{String.valueOf(port), data.toString()});
                host = "http://127.0.0.1:" + port;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return host;
    }
}
