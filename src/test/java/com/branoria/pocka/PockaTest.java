/*
 * Tests the PockaLjud plugin and PockaTjanst under Robolectric, each against a fresh activity
 * whose listeners collect events by name. The shadow microphone returns one constant sample on
 * every read until grans reads have been served. The shadow encoder puts a running counter byte
 * before each buffer, so tests can count frames and check their order. vanta polls for a
 * condition, and ner stops any recording so none carries into the next test.
 */
package com.branoria.pocka;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PockaTest {
  /**
   * Counts the reads the shadow microphone has served, per call and not per byte.
   */
  private final AtomicInteger lasta = new AtomicInteger();
  /**
   * Counts the buffers encoded so far; its value before the increment is the byte written ahead of
   * each frame.
   */
  private final AtomicInteger kodade = new AtomicInteger();
  /**
   * Listeners add from the recording thread while the test thread reads, hence the concurrent map
   * and the copy-on-write lists.
   */
  private final Map<String, List<JSObject>> handelser = new ConcurrentHashMap<>();
  // Mikrofonen ger så många läsningar, sedan tystnad
  private volatile int grans = Integer.MAX_VALUE;
  private MainActivity sida;
  private Application app;

  @Before
  public void upp() {
    // Ett konstant prov på 16384, lågbyte först
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
        // Stops on the read count, so grans = 60 gives 60 full reads and then only empty ones.
        if (lasta.get() >= grans) return 0;
        // The bytes 0x00, 0x40 read little-endian give 0x4000 = 16384, which is 16384 / 32768 =
        // 0.5 of full scale, the rms checked in nivaFranRaPcmHogstVar150ms.
        for (int i = 0; i < size; i++) buf[off + i] = (byte) (i % 2 == 0 ? 0 : 0x40);
        lasta.incrementAndGet();
        return size;
      }
    });
    // Kodaren lägger ramens nummer före PCM-datat
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384,
      (in, ut) -> ut.put((byte) kodade.getAndIncrement()).put(in)));
    sida = ny();
    app = sida.getApplication();
  }

  @After
  public void ner() {
    // Runs even when nothing is recording; its result is not checked, so a rejection here fails no
    // test.
    anropa("stoppa", null);
  }

  private MainActivity ny() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String h : new String[] { "bit", "niva", "fel" }) {
      a.lyssna("PockaLjud", h, d -> handelser(h).add(d));
    }
    return a;
  }

  /**
   * Creates the list on first use, so a test may hold it before any event arrives and still see
   * later ones.
   */
  private List<JSObject> handelser(String namn) {
    return handelser.computeIfAbsent(namn, n -> new CopyOnWriteArrayList<>());
  }

  private PluginCall starta(String lage) {
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    return anropa("starta", lage);
  }

  /**
   * Goes to the current sida, so after a second ny() the calls reach the new activity.
   */
  private PluginCall anropa(String metod, String lage) {
    JSObject val = new JSObject();
    if (lage != null) val.put("lage", lage);
    return sida.anropa("PockaLjud", metod, val);
  }

  private static void vanta(BooleanSupplier villkor) throws InterruptedException {
    // Polls every 5 ms for up to 5 seconds; the condition is tested before the deadline, so one
    // that turns true in time passes.
    long slut = System.currentTimeMillis() + 5000;
    while (!villkor.getAsBoolean()) {
      assertTrue("väntade förgäves", System.currentTimeMillis() < slut);
      Thread.sleep(5);
    }
  }

  @Test
  public void startRegistrerarPlugin() {
    assertNotNull(anropa("pausa", null).svar);
  }

  @Test
  public void startaSpelarInOchAvvisarEnAndraStart() throws Exception {
    JSObject svar = starta("bakgrund").svar;
    assertEquals("audio/aac", svar.optString("mimetyp"));
    assertEquals("bakgrund", svar.optString("lage"));
    Intent tjanst = shadowOf(app).getNextStartedService();
    assertEquals(PockaTjanst.STARTA, tjanst.getAction());
    assertEquals(PockaTjanst.class.getName(), tjanst.getComponent().getClassName());
    vanta(() -> lasta.get() > 0);
    assertEquals("Spelar redan in", anropa("starta", null).fel);
    anropa("stoppa", null);
    assertEquals("session", anropa("starta", null).svar.optString("lage"));
  }

  @Test
  public void startaUtanMikrofonFragarForst() throws Exception {
    PluginCall nekad = anropa("starta", null);
    assertEquals(RECORD_AUDIO, shadowOf(sida).getLastRequestedPermission().requestedPermissions[0]);
    assertNull(nekad.svar);
    // The microphone is still not granted, and that state is what the plugin's callback reads.
    sida.onRequestPermissionsResult(1, new String[] { RECORD_AUDIO },
      new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals("Mikrofonen nekades", nekad.fel);
    assertNull(shadowOf(app).getNextStartedService());

    // Android tar en fråga i taget per aktivitet
    sida = ny();
    PluginCall tillaten = anropa("starta", null);
    // Granted before the result is delivered, because the callback reads the permission state
    // rather than the answer array.
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    sida.onRequestPermissionsResult(1, new String[] { RECORD_AUDIO },
      new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals("audio/aac", tillaten.svar.optString("mimetyp"));
    assertEquals(PockaTjanst.STARTA, shadowOf(app).getNextStartedService().getAction());
    vanta(() -> lasta.get() > 0);
  }

  @Test
  public void inspelningSkickarAdtsRamarIBitar() throws Exception {
    // Sixty reads, each encoded into one frame.
    grans = 60;
    starta(null);
    vanta(() -> kodade.get() == 60);
    List<JSObject> bitar = handelser("bit");
    // One bit was already sent while recording, holding 48 frames.
    assertEquals(1, bitar.size());
    anropa("stoppa", null);
    assertEquals(2, bitar.size());
    // 2049 byte från kodaren + 7 byte rubrik = 2056: LC, index 8, mono
    byte[] rubrik = { (byte) 0xFF, (byte) 0xF1, 0x60, 0x41, 0x01, 0x1F, (byte) 0xFC };
    byte[] ram = new byte[2056];
    System.arraycopy(rubrik, 0, ram, 0, 7);
    // Index 7 holds the counter, set per frame below; from index 8 on, the PCM pairs are 0x00,
    // 0x40.
    for (int i = 8; i < ram.length; i += 2) ram[i + 1] = 0x40;
    int nummer = 0;
    byte[] data = null;
    for (JSObject bit : bitar) {
      data = Base64.decode(bit.optString("data"), Base64.NO_WRAP);
      assertEquals(data.length, bit.optInt("byte"));
      // Stops before the last 8 bytes, the shorter end frame checked at the bottom.
      for (int i = 0; i + 8 < data.length; i += ram.length) {
        // Counters must run from 0 to 59 across both bits, so a lost or reordered frame fails.
        ram[7] = (byte) nummer++;
        assertArrayEquals(ram, Arrays.copyOfRange(data, i, i + ram.length));
      }
    }
    assertEquals(48 * 2056, bitar.get(0).optInt("byte"));
    assertEquals(60, nummer);
    // Vid slutflaggan lämnar kodaren sin sista ram, 1 byte
    byte[] sista = { (byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 0x01, 0x1F, (byte) 0xFC, 60 };
    // The same header with length 8 (0x40 & 3 = 0, 0x01 << 3 = 8), followed by the counter 60 as
    // its only byte.
    assertArrayEquals(sista, Arrays.copyOfRange(data, data.length - 8, data.length));
  }

  @Test
  public void nivaFranRaPcmHogstVar150ms() throws Exception {
    long start = System.currentTimeMillis();
    starta(null);
    vanta(() -> handelser("niva").size() >= 3);
    // There is at most one level per 150 ms, so a third one comes no sooner than 300 ms after the
    // start.
    assertTrue(System.currentTimeMillis() - start >= 300);
    assertEquals(0.5, handelser("niva").get(0).optDouble("rms"), 1e-9);
  }

  @Test
  public void felAvslutarInspelningen() throws Exception {
    // Robolectrics egen kodare har 512 byte stora buffertar, och 2048 byte PCM ryms inte
    ShadowMediaCodec.clearCodecs();
    starta(null);
    vanta(() -> !handelser("fel").isEmpty());
    assertEquals("null", handelser("fel").get(0).optString("fel"));
    int n = lasta.get();
    Thread.sleep(50);
    // No read during 50 ms shows that the read loop ended with the error.
    assertEquals(n, lasta.get());
    // Retries until the plugin accepts a new start; ner stops this new recording.
    vanta(() -> anropa("starta", null).svar != null);
    // Discards the first start's intent; the one after it must be the stop that the error queued.
    shadowOf(app).getNextStartedService();
    assertEquals(PockaTjanst.STOPPA, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void pausaMaterMenKodarInte() throws Exception {
    starta(null);
    vanta(() -> kodade.get() > 0);
    anropa("pausa", null);
    // Läsningen efter pausen kommer först när varvet före den är kodat klart
    int lastaVidPaus = lasta.get();
    vanta(() -> lasta.get() > lastaVidPaus);
    int kodadeVidPaus = kodade.get();
    int nivaer = handelser("niva").size();
    // Two more levels during the pause show that reading went on while no buffer was encoded.
    vanta(() -> handelser("niva").size() > nivaer + 1);
    assertEquals(kodadeVidPaus, kodade.get());
    anropa("fortsatt", null);
    vanta(() -> kodade.get() > kodadeVidPaus);
  }

  @Test
  public void stoppaSvararOchStopparTjansten() throws Exception {
    starta(null);
    shadowOf(app).getNextStartedService();
    // The answer holds only the MIME type; Android's org.json writes / as \/.
    assertEquals("{\"mimetyp\":\"audio\\/aac\"}", anropa("stoppa", null).svar.toString());
    assertEquals(PockaTjanst.STOPPA, shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void tjanstVisarNotisenMedanDenSpelarIn() {
    ServiceController<PockaTjanst> styr = Robolectric.buildService(PockaTjanst.class).create();
    PockaTjanst tjanst = styr.get();
    ShadowService skugga = shadowOf(tjanst);
    tjanst.onStartCommand(null, 0, 1);
    styr.withIntent(new Intent(PockaTjanst.STARTA)).startCommand(0, 2);
    List<NotificationChannel> kanaler =
      shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels();
    assertEquals(1, kanaler.size());
    assertEquals("pocka-inspelning", kanaler.get(0).getId());
    assertEquals(NotificationManager.IMPORTANCE_LOW, kanaler.get(0).getImportance());
    Notification notis = skugga.getLastForegroundNotification();
    assertEquals(4711, skugga.getLastForegroundNotificationId());
    assertEquals("pocka spelar in", notis.extras.getCharSequence(Notification.EXTRA_TITLE));
    assertTrue((notis.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, tjanst.getForegroundServiceType());
    Intent oppna = shadowOf(notis.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), oppna.getComponent().getClassName());

    styr.withIntent(new Intent(PockaTjanst.STOPPA)).startCommand(0, 3);
    assertTrue(skugga.isForegroundStopped());
    assertTrue(skugga.getNotificationShouldRemoved());
    assertTrue(skugga.isStoppedBySelf());
  }
}
