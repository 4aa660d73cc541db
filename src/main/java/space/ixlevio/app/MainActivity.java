/*
 * Android entry activity that hosts the Capacitor bridge, runs an update check and adds two app
 * plugins to the bridge.
 */
package space.ixlevio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Runs the update guard, then registers the plugins explicitly
     * before super.onCreate() sets up the Capacitor bridge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate() creates the bridge and its WebView.
        IxlevioUpdateGuard.check(this);

        // Plugins registered after super.onCreate() would not be part of the bridge it builds, so
        // these calls must stay above it.
        registerPlugin(IxlevioHealthPlugin.class);
        registerPlugin(IxlevioUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
