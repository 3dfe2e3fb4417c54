/*
 * STAND-IN for the SDK's native core (libalteto.so): records what bind_Audio's callN_* natives receive,
 * through ShadowAltetoSDK.receive.
 */
package alteto.support;

import alteto.ShadowAltetoSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(bind_Audio.class)
public class Shadowbind_Audio {
    @Implementation protected static void callN_BooleanBooleanDoubleDoubleVoid(String handle, int playing, int complete, double position, double duration) { ShadowAltetoSDK.receive(handle, playing, complete, position, duration); }
    @Implementation protected static void callN_StringVoid(String handle, String value) { ShadowAltetoSDK.receive(handle, value); }
    @Implementation protected static void callN_StringIntegerVoid(String handle, String value, int errorType) { ShadowAltetoSDK.receive(handle, value, errorType); }
    @Implementation protected static void callN_BooleanStringVoid(String handle, int released, String error) { ShadowAltetoSDK.receive(handle, released, error); }
    @Implementation protected static void callN_DoubleVoid(String handle, double value) { ShadowAltetoSDK.receive(handle, value); }
}
