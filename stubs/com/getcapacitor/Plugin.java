/*
 * kor invokes page methods and the permission callback directly on the calling thread, whereas
 * Capacitor runs plugin methods on its own handler thread. getPermissionState here answers DENIED
 * for anything not granted, where Capacitor can also answer PROMPT.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for Capacitor: the base of a plugin. BridgeActivity creates it and hands it the page's
 * listeners; permission answers come back through the activity.
 */
public class Plugin {
  private BridgeActivity bro;
  private final Map<String, List<Consumer<JSObject>>> lyssnare = new ConcurrentHashMap<>();
  // Anropet som väntar på Android, och metoden som då ska köras
  PluginCall vantande;
  String aterkallning;

  void ladda(BridgeActivity bro) {
    this.bro = bro;
  }

  public Context getContext() {
    return bro;
  }

  public PermissionState getPermissionState(String alias) {
    for (String r : rattigheter(alias)) {
      if (bro.checkSelfPermission(r) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    vantande = call;
    aterkallning = callbackName;
    bro.fraga(this, rattigheter(alias));
  }

  // Kör pluginets metod med den markeringen; false när ingen sådan finns
  boolean kor(String metod, Class<? extends Annotation> markering, PluginCall anrop) {
    for (Method m : getClass().getDeclaredMethods()) {
      if (m.getName().equals(metod) && m.isAnnotationPresent(markering)) {
        try {
          m.setAccessible(true);
          m.invoke(this, anrop);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
        return true;
      }
    }
    return false;
  }

  // Runs on the calling thread, so listeners hear the recording thread directly.
  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> l : lyssnare.getOrDefault(eventName, List.of())) l.accept(data);
  }

  void lyssna(String eventName, Consumer<JSObject> l) {
    lyssnare.computeIfAbsent(eventName, e -> new CopyOnWriteArrayList<>()).add(l);
  }

  private String[] rattigheter(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) return p.strings();
    }
    return new String[0];
  }
}
