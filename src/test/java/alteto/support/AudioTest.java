/*
 * Tests bind_Audio against the NativeSide harness, serving audio from a local server while
 * ShadowMediaPlayer stands in for real playback. It follows one resource through load, volume,
 * play, pause, timed progress reports, completion and a repeated release. It also covers a failed
 * download and the device volume report. The last test holds up player creation on its own thread
 * until a release has already been answered, then checks that the player ends released and never
 * reaches the started state.
 */
package alteto.support;

import static alteto.support.NativeSide.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Before
    public void registerMedia() {
        // Every source the player is given is a two-second clip, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @Test
    public void downloadedAudioPlaysToTheEndAndIsReleased() throws Exception {
        NativeSide.start();
        // The bytes are never decoded, since the media info provider above gives every source a
        // two-second length.
        try (NativeSide.Server server = new NativeSide.Server(200, "audio/mpeg", new byte[4096])) {
            bind_Audio.load(31, server.url("/jingle.mp3"), 0, "progress", "warning", "error");
            // The last value is the two-second length in seconds. The expectations below show the
            // first two values changing to 1,0 while playing and 0,1 once finished.
            assertEquals(List.of(0, 0, 0.0, 2.0), await("progress"));
        }
        bind_Audio.setAudioVolumeAndPan(31, 0.8, 0.5);
        bind_Audio.play(31);
        // get(1) is the second progress report, the one sent after play.
        assertEquals(List.of(1, 0, 0.0, 2.0), await("progress", 2).get(1));
        bind_Audio.pause(31);
        bind_Audio.play(31);

        // Advancing the main looper by the clip's 2000 ms lets the timed progress polls run and
        // playback finish.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Polled every 250 ms while playing, then completed
        List<List<Object>> progress = await("progress", 10);
        // 1.75 s is the last poll before the end; the tenth report then shows completion at the
        // full 2.0 s.
        assertEquals(List.of(1, 0, 1.75, 2.0), progress.get(8));
        assertEquals(List.of(0, 1, 2.0, 2.0), progress.get(9));

        bind_Audio.release(31, "released");
        assertEquals(Arrays.asList(1, null), await("released"));
        bind_Audio.release(31, "released again");
        // A second release of the same id reports 0 with a message instead of failing.
        assertEquals(Arrays.asList(0, "No audio resource to release associated with resource id #31"), await("released again"));
    }

    @Test
    public void failedDownloadsAndDeviceVolumeReachTheCore() throws Exception {
        Activity activity = NativeSide.start();
        try (NativeSide.Server server = new NativeSide.Server(404, "text/plain", new byte[0])) {
            bind_Audio.load(32, server.url("/gone.mp3"), 0, "gone progress", "gone warning", "failed");
            // A 404 download reaches the error callback with the url in its message and 1 as its
            // second value.
            assertEquals(List.of("Failed to download audio from url: " + server.url("/gone.mp3"), 1), await("failed"));
        }

        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).setStreamMaxVolume(15);
        shadowOf(audioManager).setStreamVolume(7);
        bind_Audio.resolveDeviceAudioVolume("volume");
        // The reported volume is the stream volume over its maximum, here 7/15.
        assertEquals(7 / 15.0, (double) await("volume").get(0), 1e-9);
    }

    @Test
    public void audioReleasedWhileItsPlayerIsSetUpIsReleasedUnplayed() throws Exception {
        NativeSide.start();
        // The player is created on the pool thread only once the release has run
        CountDownLatch released = new CountDownLatch(1);
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // Blocks the thread creating the player until the latch opens, so the release below is
        // answered first.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            try {
                released.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            player.set(shadow);
        });
        bind_Audio.load(33, "https://ads.example/late.mp3", 1, "progress", "warning", "error");
        bind_Audio.release(33, "released");
        assertEquals(Arrays.asList(1, null), await("released"));
        // Only now may the player be created, after its resource has been released.
        released.countDown();

        // Idles the main looper for up to 10 s until the player reaches END or STARTED; STARTED
        // would mean it played after the release.
        long end = System.currentTimeMillis() + 10000;
        while ((player.get() == null || !Arrays.asList(State.END, State.STARTED).contains(player.get().getState()))
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(State.END, player.get().getState());
    }
}
