/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_Video's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_Video.class)
public class Shadowbind_Video {
    @Implementation protected static void callN_BooleanBooleanDoubleDoubleVoid(String handle, int playing, int completed, double time, double duration) { ShadowAltetoSDK.receive(handle, playing, completed, time, duration); }
    @Implementation protected static void callN_BooleanStringVoid(String handle, int released, String error) { ShadowAltetoSDK.receive(handle, released, error); }
    @Implementation protected static void callN_IntegerIntegerIntegerVoid(String handle, int bitmapFormat, int width, int height) { ShadowAltetoSDK.receive(handle, bitmapFormat, width, height); }
    @Implementation protected static void callN_StringIntegerVoid(String handle, String error, int kind) { ShadowAltetoSDK.receive(handle, error, kind); }
    @Implementation protected static void callN_StringVoid(String handle, String warning) { ShadowAltetoSDK.receive(handle, warning); }
}
