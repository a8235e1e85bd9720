/*
 * Drives a whole recording the way the page would: a file is fed to the microphone, and every
 * emitted bit is appended to an output file. The shadow source and the pass-through encoder are
 * installed before the activity is built. starta is answered by granting or denying the
 * microphone, and only a resolved start goes on to the service. The service is built from the
 * intent the plugin queued, and the test waits until every byte has been read. It then calls
 * stoppa and delivers the next queued intent to the service.
 */
package com.branoria.pocka;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Startar pocka under Robolectric och spelar webbsidans roll:
 *   mvn test -Dtest=Exempel -Dljud=tal.raw -Dut=ut.aac [-Dlage=...] [-Dneka=true]
 * -Dljud är rå PCM (16 bit little-endian, mono, 16 kHz) som mikrofonen ger i realtid. Kodaren är
 * en stand-in för enhetens AAC-kodare som lämnar PCM vidare: ramarna bär ingen riktig AAC.
 */
@RunWith(RobolectricTestRunner.class)
public class Exempel {

  @Test
  public void kor() throws Exception {
    byte[] ljud = Files.readAllBytes(Paths.get(System.getProperty("ljud")));
    // Counts the bytes handed out so far; it is shared by the recorder's read thread and the
    // test's wait loop.
    AtomicInteger last = new AtomicInteger();
    // Som en riktig mikrofon: 2048 byte per 64 ms
    ShadowAudioRecord.AudioRecordSource kalla = new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
        int n = Math.min(size, ljud.length - last.get());
        if (n <= 0) return 0;
        try {
          // 16,000 samples of 2 bytes make 32 bytes per millisecond, so a full 2048-byte read
          // sleeps 64 ms.
          Thread.sleep(n / 32);
        } catch (InterruptedException e) {
          // An interrupted read returns 0 before copying, so those bytes stay unread for the next
          // call.
          return 0;
        }
        System.arraycopy(ljud, last.get(), buf, off, n);
        last.addAndGet(n);
        return n;
      }
    };
    ShadowAudioRecord.setSourceProvider(rec -> kalla);
    // Output buffers are as large as input buffers, so copying a whole input buffer through
    // unchanged fits.
    ShadowMediaCodec.addEncoder("audio/mp4a-latm",
      new ShadowMediaCodec.CodecConfig(16384, 16384, (in, ut) -> ut.put(in)));

    MainActivity sida = Robolectric.buildActivity(MainActivity.class).setup().get();
    Application app = sida.getApplication();
    FileOutputStream fil = new FileOutputStream(System.getProperty("ut"));
    // Listeners run on the recording thread, and a Consumer cannot throw IOException, so a failed
    // write is rethrown unchecked.
    sida.lyssna("PockaLjud", "bit", h -> {
      byte[] data = Base64.decode(h.optString("data"), Base64.NO_WRAP);
      StringBuilder rubrik = new StringBuilder();
      // Prints the seven bytes of an ADTS header without CRC, so each bit must hold at least that
      // many.
      for (int i = 0; i < 7; i++) rubrik.append(String.format("%02x ", data[i]));
      System.out.println("bit: " + h.optInt("byte") + " byte, ADTS " + rubrik.toString().trim());
      try {
        fil.write(data);
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    });
    sida.lyssna("PockaLjud", "niva", h -> System.out.println("niva: " + h.optDouble("rms")));
    sida.lyssna("PockaLjud", "fel", h -> System.out.println("fel: " + h.optString("fel")));

    JSObject val = new JSObject();
    if (System.getProperty("lage") != null) val.put("lage", System.getProperty("lage"));
    PluginCall start = sida.anropa("PockaLjud", "starta", val);
    // Robolectric has granted nothing yet, so starta has asked for the microphone and left the
    // call waiting.
    String[] fragade = shadowOf(sida).getLastRequestedPermission().requestedPermissions;
    System.out.println("frågar efter: " + String.join(", ", fragade));
    boolean neka = Boolean.getBoolean("neka");
    // The callback is handed only the call, not the answer array below, so the shadow permission
    // state set here is what decides.
    if (neka) {
      shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    } else {
      shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }
    sida.onRequestPermissionsResult(1, fragade, new int[] {
      neka ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED });
    System.out.println("starta: " + (start.svar != null ? start.svar : "avvisad: " + start.fel));
    if (start.svar == null) {
      fil.close();
      return;
    }

    // Robolectric only records started services, so PockaTjanst is created from the plugin's
    // intent and run with start id 1.
    ServiceController<PockaTjanst> tjanst = Robolectric.buildService(
      PockaTjanst.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    Notification notis = shadowOf(tjanst.get()).getLastForegroundNotification();
    System.out.println("notis: " + notis.extras.getCharSequence(Notification.EXTRA_TITLE));

    while (last.get() < ljud.length) Thread.sleep(50);
    // The wait above ends when the last byte has been read, not when it has been encoded. The
    // remaining frames arrive as a bit during stoppa, so the file is closed only after it.
    PluginCall stopp = sida.anropa("PockaLjud", "stoppa", new JSObject());
    System.out.println("stoppa: " + stopp.svar);
    fil.close();
    // Delivers the stop intent queued by stoppa, with start id 2.
    tjanst.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    System.out.println("notisen borta: " + shadowOf(tjanst.get()).getNotificationShouldRemoved());
  }
}
