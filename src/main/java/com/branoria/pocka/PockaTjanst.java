/*
 * Keeps a persistent, low-importance notification up as a foreground service while recording runs.
 * Every start command except STOPPA creates the channel if needed and calls startForeground;
 * STOPPA removes the notification and stops the service. It cannot be bound and returns
 * START_NOT_STICKY, so the system does not recreate it after killing it.
 */
package com.branoria.pocka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Förgrundstjänst som visar en stående notis medan pocka spelar in.
 *
 * Action STARTA (eller ingen action) startar den i förgrunden;
 * action STOPPA tar ner den.
 */
public class PockaTjanst extends Service {

  private static final String KANAL = "pocka-inspelning";
  private static final int NOTIS = 4711;
  public static final String STARTA = "pocka.STARTA";
  public static final String STOPPA = "pocka.STOPPA";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flaggor, int startId) {
    // A null intent is treated like STARTA.
    String handling = intent != null ? intent.getAction() : null;
    if (STOPPA.equals(handling)) {
      // true also removes the notification.
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    skapaKanal();
    Notification n = byggNotis();
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      // Android 10+ gets the microphone service type, which must match the type declared for the
      // service.
      startForeground(NOTIS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } else {
      startForeground(NOTIS, n);
    }
    return START_NOT_STICKY;
  }

  private void skapaKanal() {
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // The channel is created only once; later starts reuse it.
    if (nm.getNotificationChannel(KANAL) != null) return;
    NotificationChannel k = new NotificationChannel(
      KANAL, "Inspelning", NotificationManager.IMPORTANCE_LOW);
    k.setDescription("Visas medan pocka spelar in");
    k.setShowBadge(false);
    nm.createNotificationChannel(k);
  }

  private Notification byggNotis() {
    // Tryckning öppnar appen
    Intent oppna = new Intent(this, MainActivity.class);
    // NEW_TASK is needed to launch from a service context; CLEAR_TOP returns to the existing
    // activity instead of stacking a new one.
    oppna.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Android 12+ requires a mutability flag on every PendingIntent.
    PendingIntent pi = PendingIntent.getActivity(this, 0, oppna,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder b;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      b = new Notification.Builder(this, KANAL);
    } else {
      b = new Notification.Builder(this);
    }
    return b.setContentTitle("pocka spelar in")
      .setContentText("Ljudet laddas upp löpande.")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentIntent(pi)
      .setOngoing(true)
      .build();
  }
}
