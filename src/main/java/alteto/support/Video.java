/*
 * Static entry points that drive one VideoResource per integer id through Resource.getInstance. On
 * the first call for an id, load creates the resource and its bitmap. Later calls reuse it and
 * only start a new load. play, pause, volume, render requests and release find the resource by id
 * and ignore ids that are absent.
 */
package alteto.support;

import android.app.Activity;
import android.graphics.Bitmap;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.video.VideoResource;

public class Video {
    /**
     * onWarning is never forwarded to the video listener.
     */
    public static void load(int resourceId, final int width, final int height, final int bitmapFormat, String videoUrl, boolean autoplay, final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress, final Support.Func3<Integer, Integer, Integer, Void> onBitmapReady, final Support.Func1<String, Void> onWarning, final Support.Func2<String, Integer, Void> onError) {
        // Unlike image and audio, a live id is allowed here and marks a repeat load.
        VideoResource res = (VideoResource) Resource.getInstance(resourceId);
        final VideoResource videoResource;
        if (res == null) { // Initialization
            videoResource = new VideoResource(resourceId, (Activity) Support.getContext(), width, height);
        } else { // Repeated invocation
            // Texture size is fixed by the first call, so a different width or height on a repeat
            // throws; bitmapFormat is ignored on repeats.
            if (res.getWidth() != width || res.getHeight() != height) {
                throw new RuntimeException("Requesting a texture size different from the initial call for the same resource id: " + resourceId);
            }
            // Null here makes the steps below skip bitmap setup, so only the first call creates
            // the bitmap.
            videoResource = null;
        }
        // After this, res refers to the resource either way: the existing one or the one just
        // created.
        if (res == null) {
            res = videoResource;
        }

        // Initialize video resource
        if (videoResource != null) { // 1st time
            videoResource.initBitmap((bitmapFormat == Resource.ALTETO_BITMAP_FORMAT_RGB_565) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, bitmapFormat);
            videoResource.requestBitmapRender();
        }

        // Load
        final VideoResource loadedResource = res;
        // The second argument is always true here; autoplay comes from the caller, and a fresh
        // listener is passed on every call.
        res.loadVideo(videoUrl, true, autoplay, new VideoResource.Listener() {
            @Override public void onProgress(boolean playing, boolean complete, double position, double duration) {onProgress.run(playing, complete, position, duration);}
            // loadedResource is captured because res is reassigned and so cannot be used in the
            // listener; the format passed on is the resource's target format.
            @Override public void onBitmapReady(Bitmap.Config oldFormat, int defaultWidth, int defaultHeight) {onBitmapReady.run(loadedResource.getTargetBitmapFormat(), defaultWidth, defaultHeight);}
            @Override public void onError(String error, int kind) {onError.run(error, kind);}
            // Reset events are dropped without reaching any callback.
            @Override public void onReset() {}
        });
    }

    /** Plays the video associated with a resourceId */
    public static void play(int resourceId) {
        VideoResource res = (VideoResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.play();
        }
    }

    /** Pauses the video associated with a resourceId */
    public static void pause(int resourceId) {
        VideoResource res = (VideoResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.pause();
        }
    }

    /** Sets the volume and pan of the audio associated with a resourceId */
    public static void setAudioVolumeAndPan(int resourceId, double volume, double pan) {
        VideoResource res = (VideoResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.setAudioVolumeAndPan((float) volume, (float) pan);
        }
    }

    /** Releases the resources associated with a resourceId */
    public static void release(int resourceId, Support.Func2<Boolean, String, Void> callback) {
        VideoResource res = (VideoResource) Resource.getInstance(resourceId);
        // The callback runs synchronously: true on success, and false with a message when destroy
        // throws or no video has this id.
        if (res != null) {
            try {
                res.destroy();
                callback.run(true, null);
            } catch (Throwable e) {
                e.printStackTrace();
                callback.run(false, "Failed to release video resource #" + resourceId + ": " + e);
            }
        } else {
            callback.run(false, "No video resource to release associated with resource id #" + resourceId);
        }
    }

    /** Requests a bitmap render of the video associated with a resourceId */
    public static void requestBitmapRender(int resourceId) {
        VideoResource res = (VideoResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.requestBitmapRender();
        }
    }
}
