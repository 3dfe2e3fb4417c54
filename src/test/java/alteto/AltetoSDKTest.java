/*
 * Tests the AltetoSDK facade under Robolectric, with a freshly set-up activity bound before every
 * test. One test dispatches calls through ShadowAltetoSDK.emit to handlers registered under their
 * returned ids. Another uses reflection to check that every public static constant in a nested
 * class maps back to its own name through the matching stringFromX method. The last echoes
 * placement calls to their handlers and checks the resource and request id counters.
 */
package alteto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AltetoSDKTest {
    @Before
    public void bind() {
        // setup() drives the activity through its creation lifecycle, so the SDK is bound to a
        // live, resumed activity.
        AltetoSDK.bind(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void handlersGetTheCoresCallsUnderTheirIds() {
        List<Object> got = new ArrayList<>();
        int impressions = AltetoSDK.onImpression((settingsId, name, adSystem, platform, type, revenue, format, mediaType, lineItemType) ->
                got.add(List.of(settingsId, name, adSystem, platform, type, revenue, format, mediaType, lineItemType)));
        int placements = AltetoSDK.onAdContentPlacements((adContentId, placementIds) -> got.add(placementIds));
        // Each registration returns an id, and two different registrations must not share one.
        assertNotEquals(impressions, placements);

        // The first value after the event name becomes the handler's first argument, so 4 arrives
        // as settingsId here and 9 as adContentId below.
        ShadowAltetoSDK.emit("Impression", 4, "Spring promo", "direct", "android", "banner", 0.25, AltetoSDK.AdFormat.Banner300x250, "Image", AltetoSDK.LineItemType.Direct);
        ShadowAltetoSDK.emit("AdContentPlacements", 9, new int[] {1, 2});
        // Enum-typed arguments arrive as plain ints: the expected list shows Banner300x250 as 3
        // and LineItemType.Direct as 3.
        assertEquals(List.of(4, "Spring promo", "direct", "android", "banner", 0.25, 3, "Image", 3), got.get(0));
        assertArrayEquals(new int[] {1, 2}, (int[]) got.get(1));
    }

    @Test
    public void everyEnumValueHasItsNameAndOthersNone() throws Exception {
        int checked = 0;
        // Nested classes without a public stringFromX(int) are skipped, so only the enum-like
        // classes are checked.
        for (Class<?> enumClass : AltetoSDK.class.getDeclaredClasses()) {
            Method stringFrom;
            try {
                stringFrom = AltetoSDK.class.getMethod("stringFrom" + enumClass.getSimpleName(), int.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            for (Field value : enumClass.getFields()) {
                if (Modifier.isStatic(value.getModifiers())) {
                    assertEquals(value.getName(), stringFrom.invoke(null, value.getInt(null)));
                    checked++;
                }
            }
            // 99 must map to null in every enum class.
            assertNull(stringFrom.invoke(null, 99));
        }
        // The total breaks when constants are added or removed without this count being changed.
        assertEquals(71, checked);
        assertNull(AltetoSDK.stringFromAdFormat(0));
    }

    @Test
    public void placementsAreEchoedToTheirHandlersAndIdsCount() {
        List<String> echoed = new ArrayList<>();
        AltetoSDK.onSetPlacement((placementId, adFormat, loadingMode, loadOnCreation, fallbackTextureMode, viewClass, textureFormat) ->
                echoed.add(placementId + " " + adFormat + " " + loadingMode + " " + loadOnCreation + " " + fallbackTextureMode + " " + viewClass + " " + textureFormat));
        AltetoSDK.onRemovePlacement(placementId -> echoed.add("removed " + placementId));

        AltetoSDK.setGameId("speedball");
        AltetoSDK.setGdprApplies(AltetoSDK.OptionalBool.Undefined);
        AltetoSDK.setPlacementPosition(7, 1.0, 2.0, 3.0);
        AltetoSDK.setPlacement(7, AltetoSDK.AdFormat.Video16x9, AltetoSDK.PlacementLoadingMode.Standalone, true,
                AltetoSDK.FallbackTextureMode.AfterNoAd, "Billboard", AltetoSDK.TextureFormat.Rgba8888);
        AltetoSDK.update(0.016);
        AltetoSDK.removePlacement(7);
        // The echo shows each enum as its int (Video16x9 2, Standalone 2, AfterNoAd 1, Rgba8888
        // 2), while the boolean and the view class name pass through as given.
        assertEquals(List.of("7 2 2 true 1 Billboard 2", "removed 7"), echoed);

        // Both counters are expected to start at 1 here, and the request counter does not move
        // when resource ids are taken.
        assertEquals(1, AltetoSDK.nextResourceId());
        assertEquals(2, AltetoSDK.nextResourceId());
        assertEquals(1, AltetoSDK.nextRequestId());
    }
}
