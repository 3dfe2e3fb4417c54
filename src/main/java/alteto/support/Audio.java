/*
 * Static entry points that map integer resource ids to AudioResource instances found through
 * Resource.getInstance, plus a device volume query. load registers a new id and wires its progress
 * and error callbacks. play, pause, volume and release then find the resource by id; when it is
 * absent they do nothing or report failure.
 */
package alteto.support;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import alteto.bind.Support;
import alteto.support.audio.AudioResource;
import alteto.support.resource.Resource;

public class Audio {
    /** Loads an audio resource */
    public static void load(final int resourceId, String audioUrl, boolean autoplay, final Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress, final Support.Func1<String, Void> onWarning, final Support.Func2<String, Integer, Void> onError) {
        // Each id may be loaded once; a second load with a live id throws instead of replacing the
        // resource.
        if (Resource.getInstance(resourceId) != null) {
            throw new RuntimeException("Cannot request the same audio resource id: " + resourceId);
        }

        // The onWarning parameter is never forwarded, so it is never called for audio.
        new AudioResource(resourceId, Support.getContext()).load(audioUrl, autoplay, new AudioResource.Listener() {
            @Override public void onProgress(boolean playing, boolean complete, double position, double duration) {onProgress.run(playing, complete, position, duration);}
            @Override public void onError(String error, int kind) {onError.run(error, kind);}
        });
    }

    /** Plays the audio associated with a resourceId */
    public static void play(int resourceId) {
        // An unknown id is ignored; an id held by a different resource type makes this cast throw
        // ClassCastException.
        AudioResource res = (AudioResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.play();
        }
    }

    /** Pauses the audio associated with a resourceId */
    public static void pause(int resourceId) {
        AudioResource res = (AudioResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.pause();
        }
    }

    /** Sets the volume and pan of the audio associated with a resourceId */
    public static void setAudioVolumeAndPan(int resourceId, double volume, double pan) {
        AudioResource res = (AudioResource) Resource.getInstance(resourceId);
        if (res != null) {
            // Narrowed to float for AudioResource; the values are passed through without range
            // checks here.
            res.setAudioVolumeAndPan((float) volume, (float) pan);
        }
    }

    /** Releases the resources associated with a resourceId */
    public static void release(int resourceId, Support.Func2<Boolean, String, Void> callback) {
        AudioResource res = (AudioResource) Resource.getInstance(resourceId);
        // The callback runs synchronously on every branch: true with null on success, and false
        // with a message if destroy throws or the id is unknown.
        if (res != null) {
            try {
                res.destroy();
                callback.run(true, null);
            } catch (Throwable e) {
                e.printStackTrace();
                callback.run(false, "Failed to release audio resource #" + resourceId + ": " + e);
            }
        } else {
            callback.run(false, "No audio resource to release associated with resource id #" + resourceId);
        }
    }

    /** Passes the current device media volume as a fraction of its maximum */
    public static void resolveDeviceAudioVolume(final Support.Func1<Double, Void> callback) {
        double audioVolume = 0;
        try {
            AudioManager audioManager = (AudioManager) ((Activity) Support.getContext()).getSystemService(Context.AUDIO_SERVICE);
            int currentAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (maxAudioVolume > 0) {
                // Fraction of the music stream's maximum: for example, 7 of 15 gives about 0.467.
                // A zero maximum keeps the 0.0 default.
                audioVolume = 1.0 * currentAudioVolume / maxAudioVolume;
            }
        } catch (Throwable t) {
            // Default to 0.0
        }

        final double finalAudioVolume = audioVolume;
        // Posted rather than called directly, so the callback always runs later on the UI thread.
        Support.getUIThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.run(finalAudioVolume);
            }
        });
    }
}
