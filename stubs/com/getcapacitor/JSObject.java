// Capacitor stand-in: only what this app calls.
package com.getcapacitor;

import org.json.JSONObject;

public class JSObject extends JSONObject {
}
