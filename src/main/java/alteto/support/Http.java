/*
 * Adapts HttpRequest to callback-style calls. sendHttpRequest flattens a completed request into a
 * map, while download passes a file name and reports only the local file url. Both build the
 * request with its listener and then call execute.
 */
package alteto.support;

import android.util.Base64;
import android.util.Log;

import alteto.bind.Support;
import alteto.support.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class Http {
    public static void sendHttpRequest(Map<String, Object> httpRequestSpec, final Support.Func1<Map<String, Object>, Void> done) {
        HttpRequest httpRequest = new HttpRequest(httpRequestSpec, null, new HttpRequest.Listener() {
            @Override
            public void onComplete(int status, String errorMessage, String content, byte[] binaryContent, String localFileUrl, Map<String, String> headers) {
                Map<String, Object> response = new HashMap<>();
                response.put("status", status);
                // The error key exists only for status 400 and above; below that the map has no
                // error entry at all.
                if (status >= 400) {
                    response.put("error", errorMessage);
                }
                response.put("content", content);
                // Binary bodies are Base64 encoded without line breaks so they fit in a single map
                // string; absent bodies stay null.
                response.put("binaryContent", binaryContent != null ? Base64.encodeToString(binaryContent, Base64.NO_WRAP) : null);
                response.put("headers", headers);
                done.run(response);
            }
        });
        httpRequest.execute();
    }

    /** Downloads to a file and passes its local url */
    public static void download(Map<String, Object> httpRequestSpec, String urlFileName, final Support.Func1<String, Void> done) {
        HttpRequest httpRequest = new HttpRequest(httpRequestSpec, urlFileName, new HttpRequest.Listener() {
            @Override public void onComplete(int status, String errorMessage, String content, byte[] binaryContent, String localFileUrl, Map<String, String> headers) {
                if (status >= 400) {
                    // Failures are only logged; done still runs, with whatever localFileUrl the
                    // request reported.
                    Log.e("ALTETO", status + " / " + errorMessage);
                }
                done.run(localFileUrl);
            }
        });
        httpRequest.execute();
    }
}
