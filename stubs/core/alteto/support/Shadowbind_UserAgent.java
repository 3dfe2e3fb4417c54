/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_UserAgent's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_UserAgent.class)
public class Shadowbind_UserAgent {
    @Implementation protected static void callN_StringVoid(String handle, String value) { ShadowAltetoSDK.receive(handle, value); }
}
