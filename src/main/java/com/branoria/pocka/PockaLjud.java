/*
 * Captures 16 kHz mono microphone PCM on a background thread, encodes it to AAC-LC, puts an ADTS
 * header before each encoded frame and streams the result to JavaScript as base64 chunks through
 * Capacitor events. starta gets the microphone permission if needed, then starts PockaTjanst and
 * the loop thread. pausa and fortsatt only flip a flag that the loop reads. stoppa clears the run
 * flag, waits for the loop to flush the encoder, then stops the service. The volatile flags kor
 * and pausad are the only state shared between plugin calls and the loop thread.
 */
package com.branoria.pocka;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.ByteBuffer;

/**
 * Mikrofon-plugin för pocka -- Android-sidan.
 *
 * Spelar in med AudioRecord, kodar till AAC-LC med MediaCodec och
 * lägger en ADTS-rubrik före varje ram.
 *
 * Events till JS:
 *   - "bit"     { data: base64 (ADTS-ramar med AAC-LC), byte: antalByte }
 *   - "niva"    { rms: 0..1 }   nivåmätning från rå-PCM, ~varje 150 ms
 *   - "fel"     { fel: förklaring }
 */
@CapacitorPlugin(
  name = "PockaLjud",
  permissions = {
    @Permission(alias = "mikrofon", strings = { "android.permission.RECORD_AUDIO" }),
  }
)
public class PockaLjud extends Plugin {

  // Sample rate in Hz for both capture and encoder; skrivAdts hardcodes the matching ADTS rate
  // index, so the two must change together.
  private static final int FREKVENS = 16000;
  // Requested bit rate: 24000 bit/s is 3000 byte/s, so one BIT_BYTE chunk holds roughly 98304 /
  // 3000 ≈ 32 seconds of audio.
  private static final int BITFART = 24000;
  // antal byte som samlas innan en bit skickas till JS
  private static final int BIT_BYTE = 98304;

  // Written from plugin calls and read by the loop thread, hence volatile; kor stays true from
  // start until stoppa or the loop's own finally clears it.
  private volatile boolean kor = false;
  private volatile boolean pausad = false;
  private Thread trad;
  // Only echoed back in starta's reply.
  private String lage = "session";

  @PluginMethod
  public void starta(PluginCall anrop) {
    if (getPermissionState("mikrofon") != PermissionState.GRANTED) {
      // The call is kept pending and resumed in efterMikrofon once the user has answered the
      // permission prompt.
      requestPermissionForAlias("mikrofon", anrop, "efterMikrofon");
      return;
    }
    startaPaRiktigt(anrop);
  }

  @PermissionCallback
  private void efterMikrofon(PluginCall anrop) {
    if (getPermissionState("mikrofon") != PermissionState.GRANTED) {
      anrop.reject("Mikrofonen nekades");
      return;
    }
    startaPaRiktigt(anrop);
  }

  private void startaPaRiktigt(PluginCall anrop) {
    // A second start while the loop is running is rejected instead of opening a second microphone
    // and encoder.
    if (kor) {
      anrop.reject("Spelar redan in");
      return;
    }
    lage = anrop.getString("lage", "session");

    Intent tjanst = new Intent(getContext(), PockaTjanst.class);
    tjanst.setAction(PockaTjanst.STARTA);
    // On Android 8+ startForegroundService obliges the service to call startForeground soon after,
    // which PockaTjanst does in onStartCommand.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      getContext().startForegroundService(tjanst);
    } else {
      getContext().startService(tjanst);
    }

    // kor must be true before the thread starts, or the loop's first while check would end it at
    // once.
    kor = true;
    pausad = false;
    trad = new Thread(this::slinga, "pocka-ljud");
    trad.start();

    JSObject svar = new JSObject();
    svar.put("mimetyp", "audio/aac");
    svar.put("lage", lage);
    anrop.resolve(svar);
  }

  @PluginMethod
  public void pausa(PluginCall anrop) {
    // The loop keeps reading the microphone and sending level events while paused, but it feeds
    // nothing to the encoder.
    pausad = true;
    anrop.resolve();
  }

  @PluginMethod
  public void fortsatt(PluginCall anrop) {
    pausad = false;
    anrop.resolve();
  }

  @PluginMethod
  public void stoppa(PluginCall anrop) {
    // The loop ends after its current read. The join gives it up to 3 s to flush the encoder and
    // send the last "bit", so that event normally arrives before this call resolves. If nothing is
    // recording, trad is null and only the service stop runs.
    kor = false;
    try {
      if (trad != null) trad.join(3000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    trad = null;

    Intent tjanst = new Intent(getContext(), PockaTjanst.class);
    tjanst.setAction(PockaTjanst.STOPPA);
    getContext().startService(tjanst);

    JSObject svar = new JSObject();
    svar.put("mimetyp", "audio/aac");
    anrop.resolve(svar);
  }

  private void slinga() {
    AudioRecord mik = null;
    MediaCodec kodare = null;
    // Extra capacity over BIT_BYTE lets the frames that push the bucket past the threshold fit
    // without growing it.
    java.io.ByteArrayOutputStream hink = new java.io.ByteArrayOutputStream(BIT_BYTE + 8192);
    try {
      int minsta = AudioRecord.getMinBufferSize(
        FREKVENS, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // At least four times the platform minimum and at least 16000 bytes (half a second): e.g. a
      // minimum of 1280 gives 5120, so 16000 is used.
      int buffert = Math.max(minsta * 4, FREKVENS);
      AudioFormat pcmForm = new AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(FREKVENS)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .build();
      AudioRecord.Builder byggare = new AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.MIC)
        .setAudioFormat(pcmForm)
        .setBufferSizeInBytes(buffert);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        byggare.setPrivacySensitive(false);
      }
      mik = byggare.build();
      // The early return still goes through finally, which releases the recorder and, because kor
      // is still true, resets it and stops the service.
      if (mik.getState() != AudioRecord.STATE_INITIALIZED) {
        skickaFel("mikrofonen gick inte att öppna");
        return;
      }

      MediaFormat aacForm = MediaFormat.createAudioFormat("audio/mp4a-latm", FREKVENS, 1);
      aacForm.setInteger(MediaFormat.KEY_AAC_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      aacForm.setInteger(MediaFormat.KEY_BIT_RATE, BITFART);
      // Comfortably above the 2048 PCM bytes queued per read.
      aacForm.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
      kodare = MediaCodec.createEncoderByType("audio/mp4a-latm");
      kodare.configure(aacForm, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      kodare.start();

      mik.startRecording();

      byte[] pcm = new byte[2048]; // 64 ms per varv
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      long nivaSist = 0;
      while (kor) {
        int lasta = mik.read(pcm, 0, pcm.length);
        // Zero or negative results (error codes) skip the iteration; the loop keeps polling while
        // kor holds.
        if (lasta <= 0) continue;
        long nu = System.currentTimeMillis();
        // Level is measured before the pause check, so the meter keeps moving while paused; with
        // 64 ms reads this fires about every third read.
        if (nu - nivaSist > 150) {
          skickaNiva(pcm, lasta);
          nivaSist = nu;
        }
        if (pausad) continue;

        // PCM in i kodaren, sedan töms all färdig AAC-data ut
        int in = kodare.dequeueInputBuffer(10000);
        // If no input buffer frees up within 10 ms, this chunk is not queued. Presentation times
        // are wall-clock microseconds, so a pause leaves a gap in them.
        if (in >= 0) {
          ByteBuffer b = kodare.getInputBuffer(in);
          b.clear();
          b.put(pcm, 0, lasta);
          kodare.queueInputBuffer(in, 0, lasta, nu * 1000L, 0);
        }
        int ut;
        // A timeout of 0 drains only what is ready; any negative code ends the drain until the
        // next read.
        while ((ut = kodare.dequeueOutputBuffer(info, 0)) >= 0) {
          // Each ADTS header already repeats profile, rate and channels, so the codec config
          // buffer is not needed.
          if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            kodare.releaseOutputBuffer(ut, false); // konfigurationsdata skickas inte
            continue;
          }
          ByteBuffer b = kodare.getOutputBuffer(ut);
          b.position(info.offset);
          b.limit(info.offset + info.size);
          // The header length passed to skrivAdts includes the 7 header bytes, as the ADTS frame
          // length field requires.
          byte[] ram = new byte[info.size + 7]; // 7 byte ADTS-rubrik + AAC-ram
          skrivAdts(ram, ram.length);
          b.get(ram, 7, info.size);
          hink.write(ram);
          kodare.releaseOutputBuffer(ut, false);
          // A chunk is sent once the bucket reaches 96 KiB, so chunks end on frame boundaries and
          // are usually slightly larger.
          if (hink.size() >= BIT_BYTE) {
            skickaBit(hink.toByteArray());
            hink.reset();
          }
        }
      }
      // Slutflaggan tömmer kodaren, så att ramarna den ännu håller kommer med i sista biten
      int in = kodare.dequeueInputBuffer(10000);
      // An empty input buffer carrying only the end-of-stream flag.
      if (in >= 0) {
        kodare.queueInputBuffer(in, 0, 0, System.currentTimeMillis() * 1000L,
          MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      }
      int ut;
      // Waits up to 10 ms per dequeue; negative codes such as a format change are skipped. It
      // stops at the end-of-stream buffer or when nothing arrives in time.
      while ((ut = kodare.dequeueOutputBuffer(info, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (ut < 0) continue;
        if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
          ByteBuffer b = kodare.getOutputBuffer(ut);
          b.position(info.offset);
          b.limit(info.offset + info.size);
          byte[] ram = new byte[info.size + 7];
          skrivAdts(ram, ram.length);
          b.get(ram, 7, info.size);
          hink.write(ram);
        }
        kodare.releaseOutputBuffer(ut, false);
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
      }
      // The remainder is sent even when it is smaller than BIT_BYTE.
      if (hink.size() > 0) skickaBit(hink.toByteArray());
    } catch (Exception e) {
      // String.valueOf turns a null message into the text "null" instead of failing.
      skickaFel(String.valueOf(e.getMessage()));
    } finally {
      if (mik != null) {
        try {
          // stop is called only while recording; errors are swallowed so that the encoder below is
          // still released.
          if (mik.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) mik.stop();
          mik.release();
        } catch (Exception ignorera) {}
      }
      if (kodare != null) {
        try { kodare.stop(); kodare.release(); } catch (Exception ignorera) {}
      }
      // Bara ett fel lämnar kor sant här: då går det att starta igen, och notisen tas ner
      if (kor) {
        kor = false;
        getContext().startService(
          new Intent(getContext(), PockaTjanst.class).setAction(PockaTjanst.STOPPA));
      }
    }
  }

  // 7 byte ADTS-rubrik utan CRC
  private void skrivAdts(byte[] ram, int langd) {
    int profil = 0; // AAC LC (field=2 -> 1)
    int frekvens = 8; // 16 kHz
    int kanal = 1; // mono
    ram[0] = (byte) 0xFF;
    ram[1] = (byte) 0xF1;
    // Example: (1<<6) + (8<<2) + 0 = 96 = 0x60.
    ram[2] = (byte) (((profil + 1) << 6) + (frekvens << 2) + (kanal >> 2));
    // The 13-bit frame length is split across three bytes: its top 2 bits go here.
    ram[3] = (byte) (((kanal & 3) << 6) + (langd >> 11));
    ram[4] = (byte) ((langd & 0x7FF) >> 3);
    // Example: langd 207 gives byte 4 = 207 >> 3 = 25 and byte 5 = (7 << 5) + 0x1F = 255. The low
    // 5 bits here and the top 6 of byte 6 form buffer fullness 0x7FF.
    ram[5] = (byte) (((langd & 7) << 5) + 0x1F);
    // The last two bits are 0: one raw data block per frame.
    ram[6] = (byte) 0xFC;
  }

  private void skickaBit(byte[] data) {
    JSObject h = new JSObject();
    // NO_WRAP gives a single line of base64 with no newline characters.
    h.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
    h.put("byte", data.length);
    notifyListeners("bit", h);
  }

  private void skickaNiva(byte[] pcm, int langd) {
    long summa = 0;
    int prov = 0;
    // Little-endian 16-bit samples. The low byte is masked and the high byte sign-extends, giving
    // a signed value. An odd trailing byte is ignored.
    for (int i = 0; i + 1 < langd; i += 2) {
      short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
      summa += (long) s * s;
      prov++;
    }
    // Normalised to full scale: silence gives 0, and a constant sample of 16384 gives 16384 /
    // 32768 = 0.5.
    double rms = prov > 0 ? Math.sqrt((double) summa / prov) / 32768.0 : 0;
    JSObject h = new JSObject();
    h.put("rms", rms);
    notifyListeners("niva", h);
  }

  private void skickaFel(String text) {
    JSObject h = new JSObject();
    h.put("fel", text);
    notifyListeners("fel", h);
  }
}
