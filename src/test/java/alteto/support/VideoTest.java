/*
 * Drives the video resource through its Java binding and checks what reaches the core. The first
 * test loads an MP4 from a local HTTP server and hands the TextureView a surface texture. It then
 * checks, in order, the progress poll, the ready report, frame fetches that each yield a frame
 * only once, and then pause and release. The second test shows that a fetch made before a video
 * has its bitmap fails without spoiling later fetches. Each test first starts MainActivity, so
 * that the SDK is bound and its native thread is running.
 */
package alteto.support;

import static alteto.support.NativeSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import alteto.AltetoSDK;
import alteto.support.resource.Resource;
import alteto.support.video.VideoResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Before
    public void registerMedia() {
        // Every source given to a player reports a duration of 3000 ms and no preparation delay.
        // This is why each progress record below ends with a duration of 3.0 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void videoPlaysIntoItsTextureWhoseFrameReachesTheCore() throws Exception {
        NativeSide.start();
        // The local server answers any path with status 200 and 4096 zero bytes typed video/mp4.
        // Try-with-resources stops the server once the frame checks are done.
        try (NativeSide.Server server = new NativeSide.Server(200, "video/mp4", new byte[4096])) {
            // The handles progress, ready, warning and error name the records that the later await
            // calls read back for resource 41.
            bind_Video.load(41, 32, 16, AltetoSDK.TextureFormat.Rgba8888, server.url("/ad.mp4"), 1, "progress", "ready", "warning", "error");

            // The host hands the view its surface texture; the load waits for it
            TextureView view = ((VideoResource) Resource.getInstance(41)).getTextureView();
            SurfaceTexture surfaceTexture = new SurfaceTexture(0);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 32, 16);
            // Advancing the main looper's clock by 32 ms lets the first progress poll run. Its
            // record reads playing 1, completed 0, time 0.0 s and duration 3.0 s.
            ShadowLooper.idleMainLooper(32, TimeUnit.MILLISECONDS);
            assertEquals(List.of(1, 0, 0.0, 3.0), await("progress"));

            view.getSurfaceTextureListener().onSurfaceTextureUpdated(surfaceTexture);
            // The ready record only arrives after a texture update, and carries the format and the
            // 32x16 texture size.
            assertEquals(List.of(AltetoSDK.TextureFormat.Rgba8888, 32, 16), await("ready"));
            // 32 * 16 pixels at 4 bytes each is 2048 bytes, exactly one RGBA frame. A fetch copies
            // only when the buffer's remaining space holds the whole frame.
            ByteBuffer pixels = ByteBuffer.allocateDirect(32 * 16 * 4);
            assertTrue(AltetoSDK.fetchBitmapBuffer(41, pixels));
            // Each frame is read once; the next one comes with the texture's next update
            pixels.clear();
            // The clear above reset the position after the copy had filled the buffer. So this
            // false comes from the frame having already been read, not from a lack of space.
            assertFalse(AltetoSDK.fetchBitmapBuffer(41, pixels));
            view.getSurfaceTextureListener().onSurfaceTextureUpdated(surfaceTexture);
            // A fresh texture update makes a frame available again.
            assertTrue(AltetoSDK.fetchBitmapBuffer(41, pixels));
        }
        bind_Video.setAudioVolumeAndPan(41, 0.5, -0.5);
        bind_Video.pause(41);
        // The next poll reports the video as paused
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // With a count of 2, await keeps idling until a second progress record exists. Index 1 is
        // that second record, and it reads playing 0 after the pause.
        assertEquals(List.of(0, 0, 0.0, 3.0), await("progress", 2).get(1));
        bind_Video.requestBitmapRender(41);
        bind_Video.release(41, "released");
        // The record [1, null] means released 1 with no error.
        assertEquals(Arrays.asList(1, null), await("released"));
    }

    @Test
    public void aFetchBeforeTheVideoHasItsBitmapLeavesItFetchable() {
        Activity activity = NativeSide.start();
        // The resource is built directly, with no load and no bitmap yet.
        VideoResource video = new VideoResource(42, activity, 8, 8);
        ByteBuffer pixels = ByteBuffer.allocateDirect(8 * 8 * 4);
        // This fails because there is no bitmap to lock; the assertion after initBitmap shows the
        // failure leaves the resource fetchable.
        assertFalse(AltetoSDK.fetchBitmapBuffer(42, pixels));
        video.initBitmap(Bitmap.Config.ARGB_8888, AltetoSDK.TextureFormat.Rgba8888);
        assertTrue(AltetoSDK.fetchBitmapBuffer(42, pixels));
        video.destroy();
    }
}
