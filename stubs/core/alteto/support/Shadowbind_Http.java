/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_Http's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_Http.class)
public class Shadowbind_Http {
    @Implementation protected static void callN_MapVoid(String handle, String value) { ShadowAltetoSDK.receive(handle, value); }
    @Implementation protected static void callN_StringVoid(String handle, String value) { ShadowAltetoSDK.receive(handle, value); }
}
