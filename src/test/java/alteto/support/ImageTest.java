/*
 * Tests bind_Image with PNGs built in memory and served by a local server. After a load reports
 * its format and size, the pixels are fetched through AltetoSDK.fetchBitmapBuffer, which refuses a
 * buffer that is too small or a released resource. It also checks that a large image is scaled
 * into its bounds and that a failed download reaches the error callback.
 */
package alteto.support;

import static alteto.support.NativeSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import alteto.AltetoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    /** A PNG of one colour, given as 0xAARRGGBB. */
    static byte[] png(int width, int height, int argb) throws Exception {
        // TYPE_INT_ARGB takes the 0xAARRGGBB value as given, alpha included.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    public void imageLoadsAndItsPixelsReachTheCore() throws Exception {
        NativeSide.start();
        int resourceId = AltetoSDK.nextResourceId();
        try (NativeSide.Server server = new NativeSide.Server(200, "image/png", png(4, 2, 0xFF3366CC))) {
            // The 4x2 image fits the 64x64 bounds, so it keeps its size.
            bind_Image.load(resourceId, server.url("/ad.png"), 64, 64, AltetoSDK.TextureFormat.Rgba8888, "loaded", "ready", "warning", "error");
            await("loaded");
            assertEquals(List.of(AltetoSDK.TextureFormat.Rgba8888, 4, 2), await("ready"));
        }
        // 8 bytes cannot hold 4*2 pixels at 4 bytes each, so the fetch fails.
        assertFalse(AltetoSDK.fetchBitmapBuffer(resourceId, ByteBuffer.allocateDirect(8)));
        ByteBuffer pixels = ByteBuffer.allocateDirect(4 * 2 * 4);
        assertTrue(AltetoSDK.fetchBitmapBuffer(resourceId, pixels));
        // A successful fetch fills all 32 bytes and leaves the position after them.
        assertEquals(32, pixels.position());
        // The first and last pixels match and are not zero; their byte order is not checked.
        assertEquals(pixels.getInt(0), pixels.getInt(28));
        assertNotEquals(0, pixels.getInt(28));

        bind_Image.release(resourceId, "released");
        assertEquals(Arrays.asList(1, null), await("released"));
        // Once released, the resource has no pixels left to fetch.
        assertFalse(AltetoSDK.fetchBitmapBuffer(resourceId, pixels));
        bind_Image.release(resourceId, "released again");
        assertEquals(Arrays.asList(0, "No image resource to release associated with resource id #" + resourceId), await("released again"));
    }

    @Test
    public void largeImagesAreScaledIntoTheirBoundsAndFailuresReported() throws Exception {
        NativeSide.start();
        try (NativeSide.Server server = new NativeSide.Server(200, "image/png", png(200, 100, 0xFF00FF00))) {
            bind_Image.load(21, server.url("/wide.png"), 50, 50, AltetoSDK.TextureFormat.Rgb565, "wide loaded", "scaled", "wide warning", "wide error");
            // 200x100 scaled into 50x50 keeps its 2:1 shape, giving 50x25.
            assertEquals(List.of(AltetoSDK.TextureFormat.Rgb565, 50, 25), await("scaled"));
            // Rgb565 takes 2 bytes per pixel, so 50*25*2 = 2500 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(50 * 25 * 2);
            assertTrue(AltetoSDK.fetchBitmapBuffer(21, pixels));
            assertEquals(50 * 25 * 2, pixels.position());
        }
        try (NativeSide.Server server = new NativeSide.Server(404, "text/plain", new byte[0])) {
            bind_Image.load(22, server.url("/gone.png"), 50, 50, AltetoSDK.TextureFormat.Rgba8888, "gone loaded", "gone ready", "gone warning", "failed");
            assertEquals(List.of("Failed to download bitmap from url: " + server.url("/gone.png"), 1), await("failed"));
        }
    }
}
