// Capacitor stand-in: only what this app calls.
package com.getcapacitor;

public @interface PluginMethod {
}
