/*
 * Covers only String, int and double; Capacitor's JSObject covers more types.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Capacitor: a JSONObject whose put throws no checked exception. */
public class JSObject extends JSONObject {
  public JSObject put(String key, String value) {
    return satt(key, value);
  }

  @Override
  public JSObject put(String key, int value) {
    return satt(key, value);
  }

  @Override
  public JSObject put(String key, double value) {
    return satt(key, value);
  }

  private JSObject satt(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}
