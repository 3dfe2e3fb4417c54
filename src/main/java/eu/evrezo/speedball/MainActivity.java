package eu.evrezo.speedball;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import alteto.AltetoSDK;

/**
 * The app's start. It stands in for the game engine's side, which binds the SDK, registers its
 * handlers, initializes the SDK and starts its thread, and disposes of it at the end.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AltetoSDK.bind(this);
        // Handlers are registered before init and createThread, so they are in place for the first
        // callbacks.
        AltetoSDK.onReady(new AltetoSDK.OnReadyHandler() {
            @Override
            public void onReady() {
                Log.i("ALTETO", "SDK ready");
            }
        });
        AltetoSDK.onAltetoSdkVersion(new AltetoSDK.OnAltetoSdkVersionHandler() {
            @Override
            public void onAltetoSdkVersion(String sdkVersion) {
                Log.i("ALTETO", "SDK version: " + sdkVersion);
            }
        });
        AltetoSDK.init();
        AltetoSDK.createThread();
    }

    @Override
    protected void onDestroy() {
        // Disposed of before super.onDestroy, while the activity is still alive.
        AltetoSDK.dispose();
        super.onDestroy();
    }
}
