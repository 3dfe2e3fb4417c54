package alteto.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import alteto.ShadowAltetoSDK;

import com.sun.net.httpserver.HttpServer;

import eu.evrezo.speedball.MainActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** Plays the native core's side in tests: starts the app and waits for what reaches the core. */
final class NativeSide {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private NativeSide() {}

    /** Launches the app as Android does; it binds the SDK and starts the native thread. */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the core has received `count` calls for the handle. */
    static List<List<Object>> await(String handle, int count) {
        // Gives up after 10 seconds. The failure message lists what did arrive for the handle, so
        // a wrong or missing call shows in the report.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAltetoSDK.received(handle).size() < count) {
            if (System.currentTimeMillis() > end) {
                fail("the core received " + ShadowAltetoSDK.received(handle) + " for " + handle);
            }
            // Idling runs work posted to the main thread. The short sleep lets other threads
            // deliver their calls before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Returns every call for the handle, oldest first, which may be more than count.
        return ShadowAltetoSDK.received(handle);
    }

    /**
     * The fail above throws before get(0) could find an empty list, so this always returns the
     * first call's values.
     */
    static List<Object> await(String handle) {
        return await(handle, 1).get(0);
    }

    /** An HTTP server on 127.0.0.1 that answers every path with the same response. */
    static final class Server implements AutoCloseable {
        final HttpServer server;
        volatile String lastRequest;

        Server(int status, String contentType, byte[] body) throws IOException {
            // Port 0 takes any free port, which url() reads back. A backlog of 0 leaves the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The handler runs on the server's thread, so lastRequest is volatile. A missing
                // X-Game header shows as "null".
                lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
                        + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                exchange.getResponseHeaders().add("Content-Type", contentType);
                // A length of -1 sends no body. A length of 0 would start a chunked one.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops without waiting for open exchanges.
            server.stop(0);
        }
    }
}
