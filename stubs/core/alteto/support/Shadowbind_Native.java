/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_Native's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_Native.class)
public class Shadowbind_Native {
    @Implementation protected static void callN_StringStringVoid(String handle, String value1, String value2) { ShadowAltetoSDK.receive(handle, value1, value2); }
    @Implementation protected static void callN_StringVoid(String handle, String value) { ShadowAltetoSDK.receive(handle, value); }
    @Implementation protected static void callN_BooleanVoid(String handle, int value) { ShadowAltetoSDK.receive(handle, value); }
}
