/*
 * Tests Support's JSON conversion in both directions and the queue that holds runnables for the
 * native thread.
 */
package alteto.bind;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void jsonBecomesMapsAndListsAndBack() {
        // The input mixes a nested object, a nested array and JSON nulls, both inside an array and
        // as a field value.
        Map<String, Object> request = (Map<String, Object>) Support.fromJSONString(
                "{\"url\":\"u\",\"binary\":true,\"retries\":2,\"headers\":{\"A\":\"b\"},\"sizes\":[1,[2.5],null],\"body\":null}");
        assertEquals("u", request.get("url"));
        assertEquals(true, request.get("binary"));
        // Whole numbers stay Integer, so they compare equal to a boxed 2.
        assertEquals(2, request.get("retries"));
        assertEquals(Map.of("A", "b"), request.get("headers"));
        // Arrays.asList is used because List.of rejects null elements.
        assertEquals(Arrays.asList(1, List.of(2.5), null), request.get("sizes"));
        // A JSON null field stays in the map as a key with a null value.
        assertEquals(true, request.containsKey("body"));

        // A LinkedHashMap keeps insertion order, so the written JSON can be compared as a fixed
        // string.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", 200);
        response.put("content", null);
        response.put("headers", Map.of("ETag", "\"v1\""));
        response.put("list", Arrays.asList("a", null, 1.5));
        // The quotes in the header value come out escaped, and the null map value is written as
        // null.
        assertEquals("{\"status\":200,\"content\":null,\"headers\":{\"ETag\":\"\\\"v1\\\"\"},\"list\":[\"a\",null,1.5]}",
                Support.toJSONString(response));
        assertEquals("\"text\"", Support.toJSONString("text"));
        assertEquals("null", Support.toJSONString(null));
    }

    @Test
    public void nativeRunnablesWaitForTheCoreOnlyWithTheStackOn() {
        List<Integer> ran = new ArrayList<>();
        // The flag is static and shared, so the test sets it explicitly before each half.
        Support.setUseNativeRunnableStack(false);
        Support.runInNativeThread(() -> ran.add(1));
        assertEquals(List.of(1), ran);

        Support.setUseNativeRunnableStack(true);
        Support.runInNativeThread(() -> ran.add(2));
        Support.runInNativeThread(() -> ran.add(3));
        // With the stack on, queued runnables do not run until runNativeRunnables drains them in
        // order.
        assertEquals(List.of(1), ran);
        Support.runNativeRunnables();
        assertEquals(List.of(1, 2, 3), ran);
    }
}
