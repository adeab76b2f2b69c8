/*
 * Records microphone audio on a background thread and hands it to done as a WAV byte array. It
 * stops when stop clears recording or the size cap is reached. done gets null if permission is
 * missing, recording fails, stop asked to discard, or no bytes were read.
 */
package com.calnenex.linglong;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;

final class Voice {
  /**
   * stop writes discard before clearing recording, so the thread sees it once the loop ends.
   */
  private volatile boolean discard;
  private volatile boolean recording = true;

  void stop(boolean discard) {
    this.discard = discard;
    recording = false;
  }

  void start(Context context, Runnable started, Consumer<byte[]> done) {
    new Thread(() -> {
      AudioRecord recorder = null;
      try {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          done.accept(null);
          return;
        }
        var minimum = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        var buffer = new byte[Math.max(4096, minimum)];
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length);
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
        // If stop ran before the recorder started, started is skipped and the loop never runs.
        // Zero bytes yields null.
        if (recording) started.run();
        var audio = new ByteArrayOutputStream();
        // Cap is 16000 × 2 bytes × 120 s = 3,840,000 bytes. The last read can overshoot by one
        // buffer.
        while (recording && audio.size() < 16000 * 2 * 120) {
          var read = recorder.read(buffer, 0, buffer.length);
          if (read <= 0) throw new IllegalStateException();
          audio.write(buffer, 0, read);
        }
        recorder.stop();
        var dataSize = audio.size();
        // 44-byte WAV header for 16 kHz mono 16-bit PCM; chunk ids are written little-endian
        var wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + data bytes, the whole length minus 8.
        wav.putInt(0x46464952).putInt(36 + dataSize).putInt(0x45564157).putInt(0x20746D66).putInt(16);
        // Byte rate is 16000 × 2 = 32000 and block align is 2.
        wav.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        wav.putInt(0x61746164).putInt(dataSize).put(audio.toByteArray());
        done.accept(discard || dataSize == 0 ? null : wav.array());
      } catch (RuntimeException ignored) {
        done.accept(null);
      } finally {
        // Runs on every path once the recorder exists, including after exceptions.
        if (recorder != null) recorder.release();
      }
    }, "LinglongVoice").start();
  }
}
