// Stand-in for Capacitor.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Stands for the page's script calling a plugin method. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) throws ReflectiveOperationException {
        // Invokes the method at once on the caller's thread, unlike Capacitor, which runs plugin
        // methods on its own background thread.
        Plugin plugin = plugins.get(pluginName);
        plugin.getClass().getMethod(methodName, PluginCall.class).invoke(plugin, call);
    }
}
