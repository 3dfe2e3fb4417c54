/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_Web's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_Web.class)
public class Shadowbind_Web {
    @Implementation protected static void callN_BooleanStringVoid(String handle, int released, String error) { ShadowAltetoSDK.receive(handle, released, error); }
    @Implementation protected static void callN_IntegerIntegerIntegerVoid(String handle, int bitmapFormat, int width, int height) { ShadowAltetoSDK.receive(handle, bitmapFormat, width, height); }
    @Implementation protected static void callN_StringIntegerVoid(String handle, String error, int kind) { ShadowAltetoSDK.receive(handle, error, kind); }
    @Implementation protected static void callN_StringVoid(String handle, String data) { ShadowAltetoSDK.receive(handle, data); }
    @Implementation protected static void callN_Void(String handle) { ShadowAltetoSDK.receive(handle); }
}
