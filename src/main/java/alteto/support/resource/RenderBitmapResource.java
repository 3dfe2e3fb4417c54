package alteto.support.resource;

import android.graphics.Bitmap;

/** A resource that renders into a bitmap whose pixels the native side fetches. */
public interface RenderBitmapResource {
    /** Returns the bitmap and holds it until unlockBitmap, or null while it is unavailable. */
    Bitmap tryLockBitmap();

    int getTargetBitmapFormat();

    /**
     * Ends the hold taken by a tryLockBitmap that returned a bitmap.
     */
    void unlockBitmap(boolean pixelsFetched);

    void requestBitmapRender();
}
