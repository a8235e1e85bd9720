/*
 * Hosts the app's Capacitor web bridge and registers PockaLjud before super.onCreate builds the
 * bridge.
 */
package com.branoria.pocka;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle sparat) {
    registerPlugin(PockaLjud.class);
    super.onCreate(sparat);
  }
}
