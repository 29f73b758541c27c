// Stand-in for Capacitor.
package com.getcapacitor;

import android.app.Activity;

public class Plugin {
    Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    /**
     * Typed Activity here, where Capacitor returns AppCompatActivity.
     */
    public Activity getActivity() {
        return bridge.getActivity();
    }
}
