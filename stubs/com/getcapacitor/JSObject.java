// Stand-in for Capacitor's JSObject: a JSONObject whose put throws nothing.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException ignored) {
      // Only a null name or a non-finite number is refused; the value is left out.
    }
    return this;
  }
}
