/*
 * Stores the result for the test, where Capacitor sends it to the WebView.
 */
package com.getcapacitor;

/**
 * Stand-in for Capacitor: one call from the page, with its options. It keeps how the call ended
 * (svar when resolved, fel when rejected) for the page to read.
 */
public class PluginCall {
  private final JSObject data;
  public volatile JSObject svar;
  public volatile String fel;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String key, String defaultValue) {
    return data.has(key) ? data.optString(key) : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject svar) {
    this.svar = svar;
  }

  public void reject(String fel) {
    this.fel = fel;
  }
}
