// Stand-in for Capacitor's Bridge: shows the WebView and routes the web side's calls to plugin methods.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

  final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final WebView webView;

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    webView = new WebView(activity);
    activity.setContentView(webView);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      Plugin plugin;
      try {
        plugin = pluginClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException(error);
      }
      plugin.activity = activity;
      plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
  }

  public WebView getWebView() {
    return webView;
  }

  /** The web side's way in: calls the named plugin's @PluginMethod method with the call. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
      if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) method = candidate;
    }
    if (method == null) {
      call.reject("No method " + methodName + " in plugin " + pluginName);
      return;
    }
    try {
      // Runs the plugin method at once on the caller's thread, where Capacitor posts plugin calls
      // to a background handler.
      method.invoke(plugin, call);
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }
}
