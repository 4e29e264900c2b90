// Stand-in for Capacitor's Plugin base class: lifecycle hooks, context and event listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

  Activity activity;
  private final Map<String, List<PluginCall>> listeners = new HashMap<>();

  public void load() {}

  protected void handleOnResume() {}

  protected void handleOnDestroy() {}

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /** Resolves each call kept by addListener for the event with the data. */
  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, new ArrayList<>())) call.resolve(data);
  }

  @PluginMethod
  public void addListener(PluginCall call) {
    listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
  }
}
