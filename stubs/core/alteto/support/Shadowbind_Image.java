/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_Image's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_Image.class)
public class Shadowbind_Image {
    @Implementation protected static void callN_Void(String handle) { ShadowAltetoSDK.receive(handle); }
    @Implementation protected static void callN_IntegerIntegerIntegerVoid(String handle, int bitmapFormat, int width, int height) { ShadowAltetoSDK.receive(handle, bitmapFormat, width, height); }
    @Implementation protected static void callN_StringVoid(String handle, String value) { ShadowAltetoSDK.receive(handle, value); }
    @Implementation protected static void callN_StringIntegerVoid(String handle, String value, int errorType) { ShadowAltetoSDK.receive(handle, value, errorType); }
    @Implementation protected static void callN_BooleanStringVoid(String handle, int released, String error) { ShadowAltetoSDK.receive(handle, released, error); }
}
