/*
 * Permission answers reach the waiting plugin through onRequestPermissionsResult, with their code,
 * permissions and results ignored, whereas Capacitor delivers them to the plugin's activity-result
 * launcher.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for Capacitor's BridgeActivity, with no WebView. onCreate creates the registered
 * plugins; the page's side calls them with anropa and hears their events with lyssna.
 */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> klasser = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();
  private Plugin fragar;

  public void registerPlugin(Class<? extends Plugin> klass) {
    klasser.add(klass);
  }

  @Override
  public void onCreate(Bundle sparat) {
    super.onCreate(sparat);
    for (Class<? extends Plugin> k : klasser) {
      String namn = k.getAnnotation(CapacitorPlugin.class).name();
      if (plugins.containsKey(namn)) continue;
      try {
        Plugin p = k.getDeclaredConstructor().newInstance();
        p.ladda(this);
        plugins.put(namn, p);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** Calls a plugin's @PluginMethod as the page would; the returned call tells how it ended. */
  public PluginCall anropa(String plugin, String metod, JSObject data) {
    PluginCall anrop = new PluginCall(data);
    if (!plugins.get(plugin).kor(metod, PluginMethod.class, anrop)) {
      anrop.reject(plugin + "." + metod + " finns inte");
    }
    return anrop;
  }

  public void lyssna(String plugin, String event, Consumer<JSObject> l) {
    plugins.get(plugin).lyssna(event, l);
  }

  void fraga(Plugin p, String[] rattigheter) {
    fragar = p;
    requestPermissions(rattigheter, 1);
  }

  @Override
  public void onRequestPermissionsResult(int kod, String[] rattigheter, int[] svar) {
    Plugin p = fragar;
    fragar = null;
    if (p != null) p.kor(p.aterkallning, PermissionCallback.class, p.vantande);
  }
}
