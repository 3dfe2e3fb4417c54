/*
 * Runs one HTTP request with HttpURLConnection and reports the outcome to a listener on the main
 * looper. execute lazily creates a shared thread pool and hands perform to it. perform sends the
 * method, headers and body from the spec, then reads the status and headers. It then takes the
 * body from the error stream (status 400 and up) or the normal stream, and keeps it as text, as
 * bytes or in the target file. Results build up in locals, so a Throwable part way through still
 * reports whatever was reached before it, and all of them go to the listener in one post.
 */
package alteto.support.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request, built from the spec the native core sends: "url", "method" (GET when absent),
 * "headers", "content" (the body as text) and "binary" (the response body as bytes). With a target
 * file, a 2xx body is written there instead.
 */
public class HttpRequest {
    /**
     * At most one of content, binaryContent and localFileUrl is non-null. headers is null when no
     * response code was read, and errorMessage is set for status 400 and up or after any
     * Throwable.
     */
    public interface Listener {
        void onComplete(int status, String errorMessage, String content, byte[] binaryContent, String localFileUrl, Map<String, String> headers);
    }

    /**
     * Created on the first execute and then reused by every later request; a cached pool reuses
     * idle threads and adds new ones when all are busy.
     */
    private static ExecutorService sExecutor = null;

    private Map<String, Object> mSpec;
    private String mTargetFile;
    private Listener mListener;
    /**
     * Bound to the main looper, so the listener runs on the main thread whichever thread built or
     * executed the request.
     */
    private Handler mHandler;

    public HttpRequest(Map<String, Object> spec, String targetFile, Listener listener) {
        mSpec = spec;
        mTargetFile = targetFile;
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /** Runs the request on a background thread; the listener is called once, on the main looper. */
    public void execute() {
        if (null == sExecutor) {
            sExecutor = Executors.newCachedThreadPool();
        }

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    /**
     * Blocks the calling thread until the whole exchange ends, then posts the result. The defaults
     * below are what the listener gets for any value the request never reached.
     */
    void perform() {
        int status = 0;
        String errorMessage = null;
        String content = null;
        byte[] binaryContent = null;
        String localFileUrl = null;
        Map<String, String> headers = null;
        File file = null;

        try {
            // A missing or malformed url, or a spec value of the wrong type, throws here or at a
            // later cast and ends in the catch with status 0.
            HttpURLConnection connection = (HttpURLConnection) new URL((String) mSpec.get("url")).openConnection();
            String method = (String) mSpec.get("method");
            connection.setRequestMethod(method != null ? method : "GET");
            Map<String, Object> requestHeaders = (Map<String, Object>) mSpec.get("headers");
            if (requestHeaders != null) {
                for (Map.Entry<String, Object> header : requestHeaders.entrySet()) {
                    // String.valueOf lets non-text values, such as numbers parsed from JSON, be
                    // sent as header text; a null value is sent as the text null.
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            String body = (String) mSpec.get("content");
            if (body != null) {
                // Must come before getOutputStream, which refuses to open a body stream otherwise.
                connection.setDoOutput(true);
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes(StandardCharsets.UTF_8));
                output.close();
            }

            // The request is actually sent here, and this blocks until the status line arrives.
            status = connection.getResponseCode();
            headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null key
                if (header.getKey() != null) {
                    // getHeaderField returns only the last value of a repeated header, so such a
                    // header reaches the listener once.
                    headers.put(header.getKey(), connection.getHeaderField(header.getKey()));
                }
            }

            InputStream input;
            // getInputStream throws for error statuses, so their body has to come from
            // getErrorStream, which can be null when there is no body. For a 404 the message is
            // the reason phrase, such as Not Found.
            if (status >= 400) {
                errorMessage = connection.getResponseMessage();
                input = connection.getErrorStream();
            } else {
                input = connection.getInputStream();
            }

            // Only a 2xx body is written to the target. A 404 with a target file still comes back
            // as content, and no file is created.
            if (mTargetFile != null && status >= 200 && status < 300) {
                file = new File(mTargetFile);
                if (file.getParentFile() != null) {
                    // Creates missing parent folders, for example cache/ in a target of
                    // cache/ad.mp4.
                    file.getParentFile().mkdirs();
                }
                OutputStream output = new FileOutputStream(file);
                copy(input, output);
                output.close();
                localFileUrl = file.getPath();
            } else if (input != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                copy(input, output);
                // Only a real Boolean true selects bytes; the text "true" or a missing value gives
                // text.
                if (Boolean.TRUE.equals(mSpec.get("binary"))) {
                    binaryContent = output.toByteArray();
                } else {
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    content = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            if (input != null) {
                input.close();
            }
            connection.disconnect();
        } catch (Throwable e) {
            // Status stays 0 when no response came at all
            errorMessage = e.toString();
            // file is set only once the 2xx target branch was entered, so only that target is
            // removed. Even a fully written file is deleted, and its path cleared, if closing the
            // input or disconnecting throws afterwards.
            if (file != null) {
                file.delete();
            }
            localFileUrl = null;
        }

        // The anonymous Runnable can only capture effectively final locals, so each result is
        // copied once here.
        final int finalStatus = status;
        final String finalErrorMessage = errorMessage;
        final String finalContent = content;
        final byte[] finalBinaryContent = binaryContent;
        final String finalLocalFileUrl = localFileUrl;
        final Map<String, String> finalHeaders = headers;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onComplete(finalStatus, finalErrorMessage, finalContent, finalBinaryContent, finalLocalFileUrl, finalHeaders);
            }
        });
    }

    /**
     * Reads until input.read returns -1 at the end of the stream. Neither stream is closed here;
     * each caller closes its own.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
    }
}
