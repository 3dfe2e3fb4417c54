/*
 * Creates an ImageResource for a new id, sizes its bitmap, asks for a render and starts loading
 * the image. Load, bitmap and error events are forwarded to the callbacks, and release destroys
 * the resource by id.
 */
package alteto.support;

import android.graphics.Bitmap;

import alteto.bind.Support;
import alteto.support.image.ImageResource;
import alteto.support.resource.Resource;

public class Image {
    public static void load(int resourceId, String imageUrl, int width, int height, final int bitmapFormat, final Support.Func0<Void> onImageLoaded, final Support.Func3<Integer, Integer, Integer, Void> onBitmapReady, Support.Func1<String, Void> onWarning, Support.Func2<String, Integer, Void> onError) {
        // Unlike video, an image id cannot be reused while its resource exists; the repeat call
        // throws.
        if (Resource.getInstance(resourceId) != null) {
            throw new RuntimeException("Cannot request the same image resource id: " + resourceId);
        }

        final ImageResource imageResource = new ImageResource(resourceId, width, height);
        // Only the RGB_565 constant selects RGB_565; every other format value falls back to
        // ARGB_8888, and the raw value is also handed on to initBitmap.
        imageResource.initBitmap((bitmapFormat == Resource.ALTETO_BITMAP_FORMAT_RGB_565) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, bitmapFormat);
        imageResource.requestBitmapRender();
        // Load the image
        imageResource.load(imageUrl, new ImageResource.Listener() {
            // onWarning is accepted but not wired into this listener.
            @Override public void onImageLoaded() {onImageLoaded.run();}
            // Reports the resource's target format, not the oldFormat the listener received.
            @Override public void onBitmapReady(Bitmap.Config oldFormat, int defaultWidth, int defaultHeight) {onBitmapReady.run(imageResource.getTargetBitmapFormat(), defaultWidth, defaultHeight);}
            @Override public void onError(String error, int kind) {onError.run(error, kind);}
        });
    }

    /** Releases the resources associated with a resourceId */
    public static void release(int resourceId, Support.Func2<Boolean, String, Void> callback) {
        // Unknown ids report false with a message rather than throwing; destroy failures are
        // caught and reported the same way.
        ImageResource res = (ImageResource) Resource.getInstance(resourceId);
        if (res != null) {
            try {
                res.destroy();
                callback.run(true, null);
            } catch (Throwable e) {
                e.printStackTrace();
                callback.run(false, "Failed to release image resource #" + resourceId + ": " + e);
            }
        } else {
            callback.run(false, "No image resource to release associated with resource id #" + resourceId);
        }
    }
}
