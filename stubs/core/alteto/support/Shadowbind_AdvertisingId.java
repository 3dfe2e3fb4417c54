/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_AdvertisingId's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_AdvertisingId.class)
public class Shadowbind_AdvertisingId {
    @Implementation protected static void callN_StringIntegerStringVoid(String handle, String id, int status, String error) { ShadowAltetoSDK.receive(handle, id, status, error); }
}
