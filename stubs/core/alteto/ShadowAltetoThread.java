/*
 * STAND-IN for the SDK's native core (libalteto.so): the native thread's loop, which runs the
 * callbacks queued by Support.runInNativeThread until AltetoSDK.dispose().
 */
package alteto;

import alteto.bind.Support;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AltetoSDK.AltetoThread.class)
public class ShadowAltetoThread {
    @Implementation
    protected static void nativeThreadLoop() {
        while (ShadowAltetoSDK.sThreadRunning) {
            Support.runNativeRunnables();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
