package alteto.bind;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Binding runtime shared by the bind_* classes: threads, callback handles and JSON. */
public class Support {
    public interface Func0<R> {
        R run();
    }

    public interface Func1<A, R> {
        R run(A a);
    }

    public interface Func2<A, B, R> {
        R run(A a, B b);
    }

    public interface Func3<A, B, C, R> {
        R run(A a, B b, C c);
    }

    public interface Func4<A, B, C, D, R> {
        R run(A a, B b, C c, D d);
    }

    /** A native callback handle; its address goes back to the native side with the result. */
    public static class HObject {
        /**
         * Kept as given; a handle is told apart only by this address.
         */
        public final String address;

        public HObject(String address) {
            this.address = address;
        }
    }

    /** A result handed from the UI thread to a waiting thread. */
    public static class BindResult {
        /**
         * Used together with resolved, because null can be a real result.
         */
        public Object value = null;
        /**
         * The flag, not value, tells whether a result has arrived, since null is a valid result.
         */
        public boolean resolved = false;
    }

    private static Context sContext;
    private static Handler sUIThreadHandler;
    /**
     * Off by default, so runnables run at once on the calling thread until this is turned on.
     */
    private static boolean sUseNativeRunnableStack = false;
    /**
     * A concurrent queue, so runnables can be added from any thread while the core's thread drains
     * it.
     */
    private static final ConcurrentLinkedQueue<Runnable> sNativeRunnables = new ConcurrentLinkedQueue<>();

    public static void setUseNativeRunnableStack(boolean useNativeRunnableStack) {
        sUseNativeRunnableStack = useNativeRunnableStack;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Must run before getUIThreadHandler, which returns null until then.
     */
    public static void init() {
        sUIThreadHandler = new Handler(Looper.getMainLooper());
    }

    public static Handler getUIThreadHandler() {
        return sUIThreadHandler;
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * With the native runnable stack on, the runnable waits for the native core's thread, which
     * runs the queue through runNativeRunnables; with it off it runs right away.
     */
    public static void runInNativeThread(Runnable runnable) {
        if (sUseNativeRunnableStack) {
            sNativeRunnables.add(runnable);
        } else {
            runnable.run();
        }
    }

    /** Called by the native core: runs every queued runnable on the calling thread, in order. */
    public static void runNativeRunnables() {
        Runnable runnable;
        // Polls until empty, so runnables queued while the queue drains also run in this call.
        while ((runnable = sNativeRunnables.poll()) != null) {
            runnable.run();
        }
    }

    /** JSON objects become maps and arrays lists, all the way down; JSON null becomes null. */
    public static Object fromJSONString(String json) {
        try {
            return fromJSON(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            // Parse errors become unchecked, with the offending text in the message.
            throw new IllegalArgumentException("Invalid JSON: " + json, e);
        }
    }

    private static Object fromJSON(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // A HashMap, so key order is not kept.
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJSON(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i)));
            }
            return list;
        }
        // Numbers stay as org.json parsed them, e.g. 2 as an Integer and 2.5 as a Double.
        // JSONObject.NULL becomes a plain null, so callers can test for null.
        return json == JSONObject.NULL ? null : json;
    }

    /** Maps, lists, strings, numbers, booleans and nulls as JSON text; nulls in maps are kept. */
    public static String toJSONString(Object value) {
        // org.json writes a value only inside an array, so the value is written as the one
        // element of an array and the brackets are cut off again.
        String array = new JSONArray(Collections.singletonList(value)).toString();
        // For example, ["x"] gives "x" and [null] gives null.
        return array.substring(1, array.length() - 1);
    }
}
