// Capacitor stand-in: only what this app calls.
package com.getcapacitor;

import android.app.Activity;

public class Plugin {
    Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
