/*
 * Tests bind_Http end to end against a local server. Each request is sent as JSON, and the
 * response JSON the core receives is parsed back into a map. The tests cover a POST with headers
 * and body, a binary body returned as base64, a 404 with its reason and body, a server that is
 * gone, and downloads that keep their bytes at the target or leave no file on failure.
 */
package alteto.support;

import static alteto.support.NativeSide.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alteto.bind.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * The request text doubles as its own callback id, so each call's result is found under the
     * text that caused it.
     */
    private static Map<String, Object> send(String request) {
        bind_Http.sendHttpRequest(request, request);
        return (Map<String, Object>) Support.fromJSONString((String) await(request).get(0));
    }

    @Test
    public void requestReachesTheServerAndItsResponseReachesTheCore() throws Exception {
        NativeSide.start();
        try (NativeSide.Server server = new NativeSide.Server(200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8))) {
            Map<String, Object> response = send("{\"url\":\"" + server.url("/ping") + "\",\"method\":\"POST\","
                    + "\"headers\":{\"X-Game\":\"speedball\"},\"content\":\"ping\"}");
            // The server records the method, the X-Game header and the body, joined by spaces.
            assertEquals("POST speedball ping", server.lastRequest);
            assertEquals(200, response.get("status"));
            assertEquals("pong", response.get("content"));
            // binaryContent is present with a null value, while error below is left out entirely.
            assertTrue(response.containsKey("binaryContent"));
            assertNull(response.get("binaryContent"));
            assertFalse(response.containsKey("error"));
            // The header name is looked up exactly as the map holds it.
            assertEquals("text/plain", ((Map<String, Object>) response.get("headers")).get("Content-type"));
        }
    }

    @Test
    public void binaryBodiesComeInBase64AndFailuresCarryTheirStatus() throws Exception {
        NativeSide.start();
        try (NativeSide.Server server = new NativeSide.Server(200, "image/png", new byte[] {0, 1, 2, (byte) 255})) {
            Map<String, Object> response = send("{\"url\":\"" + server.url("/logo.png") + "\",\"binary\":true}");
            // No method gives GET; no header and no body show as null and an empty text.
            assertEquals("GET null ", server.lastRequest);
            // The four served bytes come back as base64 text, and content stays null.
            assertEquals("AAEC/w==", response.get("binaryContent"));
            assertNull(response.get("content"));
        }
        try (NativeSide.Server server = new NativeSide.Server(404, "text/plain", "no such ad".getBytes(StandardCharsets.UTF_8))) {
            Map<String, Object> response = send("{\"url\":\"" + server.url("/gone") + "\"}");
            assertEquals(404, response.get("status"));
            assertEquals("Not Found", response.get("error"));
            // A 404 still delivers its body as content next to the reason phrase.
            assertEquals("no such ad", response.get("content"));
        }
        String closed;
        // The server is closed before use, so the url points at nothing.
        try (NativeSide.Server server = new NativeSide.Server(200, "text/plain", new byte[0])) {
            closed = server.url("/closed");
        }
        Map<String, Object> response = send("{\"url\":\"" + closed + "\"}");
        assertEquals(0, response.get("status"));
        // With no response at all, status is 0 and headers stays null.
        assertNull(response.get("headers"));
    }

    @Test
    public void downloadLeavesTheServedBytesAtTheTarget() throws Exception {
        NativeSide.start();
        // The cache subfolder does not exist yet, so the download must create it.
        File target = new File(Files.createTempDirectory("alteto").toFile(), "cache/ad.mp4");
        try (NativeSide.Server server = new NativeSide.Server(200, "video/mp4", new byte[] {7, 8, 9})) {
            bind_Http.download("{\"url\":\"" + server.url("/ad.mp4") + "\"}", target.getPath(), "saved");
            assertEquals(target.getPath(), await("saved").get(0));
            assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(target.toPath()));
        }
        File missing = new File(target.getParentFile(), "missing.mp4");
        try (NativeSide.Server server = new NativeSide.Server(404, "text/plain", new byte[0])) {
            bind_Http.download("{\"url\":\"" + server.url("/missing.mp4") + "\"}", missing.getPath(), "not saved");
            // A failed download reports a null path and leaves no file behind.
            assertNull(await("not saved").get(0));
            assertFalse(missing.exists());
        }
    }
}
