/*
 * Starts the Capacitor bridge activity with M3uVideoPlugin registered before super.onCreate builds
 * the bridge.
 */
package com.dalridor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(M3uVideoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
