// Stand-in for Capacitor's JSArray: a JSONArray that can be read as a list.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

  public List<Object> toList() throws JSONException {
    List<Object> items = new ArrayList<>();
    for (int i = 0; i < length(); i++) items.add(get(i));
    return items;
  }
}
