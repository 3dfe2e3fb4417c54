/*
 * Keeps a process-wide registry that maps integer resource IDs to live Resource objects, held in a
 * ConcurrentHashMap. Each instance adds itself in the constructor, and a second instance for an ID
 * that is already taken is refused. The static bitmap helpers look a resource up by ID and pass
 * the call on only when it implements RenderBitmapResource. Otherwise they fall back to null, 0 or
 * doing nothing.
 */
package alteto.support.resource;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

/** Base resource, registered and looked up by resource ID. */
public class Resource {
    // ---- Enums ----

    public static final int ALTETO_NETWORK_ERROR = 1;
    public static final int ALTETO_DECODING_ERROR = 2;
    public static final int ALTETO_RESOURCE_UNAVAILABLE_ERROR = 3;

    /**
     * Bitmap format codes that a render resource records as its target format. A value of 0 means
     * no format has been set.
     */
    public static final int ALTETO_BITMAP_FORMAT_RGB_565 = 1;
    public static final int ALTETO_BITMAP_FORMAT_RGBA_8888 = 2;
    public static final int ALTETO_BITMAP_FORMAT_BGRA_8888 = 3;
    public static final int ALTETO_BITMAP_FORMAT_ARGB_8888 = 4;
    public static final int ALTETO_BITMAP_FORMAT_ABGR_8888 = 5;

    // ---- Class ----

    public static Resource getInstance(int resourceId) {
        // Returns null when no instance is registered under the ID.
        return sInstances.get(resourceId);
    }

    /** Returns previous value for given resource ID. */
    public static Resource addInstance(int resourceId, Resource instance) {
        // Unlike the constructor, this overwrites an existing entry without complaint.
        return sInstances.put(resourceId, instance);
    }

    public static Resource removeInstance(int resourceId) {
        return sInstances.remove(resourceId);
    }

    public static Bitmap tryLockBitmap(int resourceId) {
        Resource resource = getInstance(resourceId);
        // An unknown ID or a resource without render-bitmap support yields null, so the caller has
        // no lock to release.
        if (resource != null && resource instanceof RenderBitmapResource) {
            return ((RenderBitmapResource) resource).tryLockBitmap();
        }

        return null;
    }

    public static int getTargetBitmapFormat(int resourceId) {
        Resource resource = getInstance(resourceId);
        if (resource != null && resource instanceof RenderBitmapResource) {
            return ((RenderBitmapResource) resource).getTargetBitmapFormat();
        }

        // Same as the value a render resource reports before any format is set.
        return 0;
    }

    public static void unlockBitmap(int resourceId, boolean pixelsFetched) {
        Resource resource = getInstance(resourceId);
        if (resource != null && resource instanceof RenderBitmapResource) {
            ((RenderBitmapResource) resource).unlockBitmap(pixelsFetched);
        }
    }

    // ---- Instance ----

    public int getResourceId() {
        return mResourceId;
    }

    /**
     * Subclasses register themselves on construction, so each ID may have only one live instance.
     * A duplicate throws and is not left to silently coexist; the live instance stays registered.
     */
    protected Resource(int resourceId) {
        mResourceId = resourceId;

        // putIfAbsent checks and inserts in one atomic step, so two threads constructing the same
        // ID cannot both succeed.
        Resource previousInstance = sInstances.putIfAbsent(resourceId, this);
        if (previousInstance != null) {
            throw new RuntimeException("An instance already exists for resource id: " + resourceId);
        }
    }

    protected int mResourceId;

    /**
     * Shared by every thread that creates, looks up or destroys resources.
     */
    private static ConcurrentHashMap<Integer, Resource> sInstances = new ConcurrentHashMap<>();
}
