// Stand-in for Capacitor's BridgeActivity: builds the Bridge and hands the activity's lifecycle to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, pluginClasses);
  }

  /**
   * Only resume and destroy reach plugins here; Capacitor also forwards start, pause and stop.
   */
  @Override
  protected void onResume() {
    super.onResume();
    for (Plugin plugin : bridge.plugins.values()) plugin.handleOnResume();
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : bridge.plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }

  public Bridge getBridge() {
    return bridge;
  }
}
