/*
 * STAND-IN for the SDK's native core (libalteto.so), which cannot be had here: a Robolectric shadow
 * of AltetoSDK's natives. It keeps the handlers' callback ids, calls the handle* methods back by
 * name as JNI does, counts ids, copies bitmaps, runs the native thread's queue and records what the
 * bind_* callN_* natives receive. Every other native keeps Robolectric's default (does nothing).
 */
package alteto;

import android.graphics.Bitmap;

import alteto.bind.Support;
import alteto.support.resource.Resource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(AltetoSDK.class)
public class ShadowAltetoSDK {
    public static final String SDK_VERSION = "stand-in-core-1.0";

    private static final Map<String, List<Integer>> sCallbackIds = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextListenerId = new AtomicInteger(1);
    private static final AtomicInteger sNextResourceId = new AtomicInteger(1);
    private static final AtomicInteger sNextRequestId = new AtomicInteger(1);
    private static final List<List<Object>> sReceived = new CopyOnWriteArrayList<>();
    static volatile boolean sThreadRunning = false;
    private static Thread sThread = null;

    /** Forgets everything and stops the native thread, so that no test sees another's state. */
    public static void reset() {
        dispose();
        if (sThread != null) {
            try {
                sThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            sThread = null;
        }
        // Callbacks still queued belong to the test that ends
        Support.runNativeRunnables();
        sCallbackIds.clear();
        sNextListenerId.set(1);
        sNextResourceId.set(1);
        sNextRequestId.set(1);
        sReceived.clear();
    }

    /** Records a callN_* call: the handle, then the values, in order. */
    public static void receive(String handle, Object... values) {
        List<Object> call = new ArrayList<>();
        call.add(handle);
        call.addAll(Arrays.asList(values));
        sReceived.add(call);
    }

    /** The values of each callN_* call received for the handle, oldest first. */
    public static List<List<Object>> received(String handle) {
        List<List<Object>> calls = new ArrayList<>();
        for (List<Object> call : sReceived) {
            if (call.get(0).equals(handle)) {
                calls.add(call.subList(1, call.size()));
            }
        }
        return calls;
    }

    /** Calls AltetoSDK.handle{event} for each callback id registered for the event. */
    public static void emit(String event, Object... args) {
        for (Method method : AltetoSDK.class.getDeclaredMethods()) {
            if (!method.getName().equals("handle" + event)) {
                continue;
            }
            method.setAccessible(true);
            for (int callbackId : sCallbackIds.getOrDefault(event, new ArrayList<Integer>())) {
                Object[] callArgs = new Object[args.length + 1];
                callArgs[0] = callbackId;
                System.arraycopy(args, 0, callArgs, 1, args.length);
                try {
                    method.invoke(null, callArgs);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static int register(String event, int callbackId) {
        sCallbackIds.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(callbackId);
        return sNextListenerId.getAndIncrement();
    }

    @Implementation protected static int nativeOnReady(int callbackId) { return register("Ready", callbackId); }
    @Implementation protected static int nativeOnImpression(int callbackId) { return register("Impression", callbackId); }
    @Implementation protected static int nativeOnSetPlacement(int callbackId) { return register("SetPlacement", callbackId); }
    @Implementation protected static int nativeOnRemovePlacement(int callbackId) { return register("RemovePlacement", callbackId); }
    @Implementation protected static int nativeOnUpdatePlacementDisplay(int callbackId) { return register("UpdatePlacementDisplay", callbackId); }
    @Implementation protected static int nativeOnCreateAdContent(int callbackId) { return register("CreateAdContent", callbackId); }
    @Implementation protected static int nativeOnAdContentPlacements(int callbackId) { return register("AdContentPlacements", callbackId); }
    @Implementation protected static int nativeOnAdContentEvent(int callbackId) { return register("AdContentEvent", callbackId); }
    @Implementation protected static int nativeOnRemoveAdContent(int callbackId) { return register("RemoveAdContent", callbackId); }
    @Implementation protected static int nativeOnAltetoSdkVersion(int callbackId) { return register("AltetoSdkVersion", callbackId); }
    @Implementation protected static int nativeOnAudioAdStatus(int callbackId) { return register("AudioAdStatus", callbackId); }
    @Implementation protected static int nativeOnResourceRelease(int callbackId) { return register("ResourceRelease", callbackId); }
    @Implementation protected static int nativeOnBitmapReady(int callbackId) { return register("BitmapReady", callbackId); }

    @Implementation
    protected static int init() {
        emit("Ready");
        emit("AltetoSdkVersion", SDK_VERSION);
        return 0;
    }

    @Implementation
    protected static void setPlacement(int placementId, int adFormat, int loadingMode, boolean loadOnCreation, int fallbackTextureMode, String viewClass, int textureFormat) {
        emit("SetPlacement", placementId, adFormat, loadingMode, loadOnCreation, fallbackTextureMode, viewClass, textureFormat);
    }

    @Implementation
    protected static void removePlacement(int placementId) {
        emit("RemovePlacement", placementId);
    }

    @Implementation
    protected static int nextResourceId() {
        return sNextResourceId.getAndIncrement();
    }

    @Implementation
    protected static int nextRequestId() {
        return sNextRequestId.getAndIncrement();
    }

    @Implementation
    protected static boolean fetchBitmapBuffer(int resourceId, ByteBuffer buffer) {
        Bitmap bitmap = Resource.tryLockBitmap(resourceId);
        if (bitmap == null) {
            return false;
        }
        boolean copied = buffer.remaining() >= bitmap.getByteCount();
        if (copied) {
            bitmap.copyPixelsToBuffer(buffer);
        }
        Resource.unlockBitmap(resourceId, copied);
        return copied;
    }

    @Implementation
    protected static void createThread() {
        sThreadRunning = true;
        sThread = new AltetoSDK.AltetoThread();
        sThread.start();
    }

    @Implementation
    protected static void dispose() {
        sThreadRunning = false;
    }

    @Implementation
    protected static void update(double deltaTime) {
        Support.runNativeRunnables();
    }
}
