/*
 * Downloads synthesized speech for one text, voice and speed from the given host and saves it to
 * outFile. The future is completed with the file on success and with the error otherwise, so a
 * waiter can rely on it finishing.
 */
package app.voice;

import app.net.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/** 向云端请求合成语音，校验为 WAV 后写入 outFile，结果经 future 交付。 */
public final class TtsFetchTask implements Runnable {
  public final String text;
  public final int voice;
  public final float speed;
  public final String host;
  public final File outFile;
  public final CompletableFuture future;

  public TtsFetchTask(String text, int voice, float speed, String host, File outFile, CompletableFuture future) {
    this.text = text;
    this.voice = voice;
    this.speed = speed;
    this.host = host;
    this.outFile = outFile;
    this.future = future;
  }

  @Override
  public void run() {
    try {
      byte[] wav = ApiClient.postBytes(5000, "/voice/tts", host,
          new JSONObject().put("text", text).put("voice", voice).put("speed", speed));
      // 内容须以 "RIFF" 开头，否则不是 WAV
      if (wav.length < 100 || wav[0] != 'R' || wav[1] != 'I'
          || wav[2] != 'F' || wav[3] != 'F') {
        throw new IOException("云端给的声音不对");
      }
      try (FileOutputStream os = new FileOutputStream(outFile)) {
        os.write(wav);
      }
      // The stream is closed before the future completes, so a waiter reading outFile sees the
      // whole file.
      future.complete(outFile);
    } catch (Throwable e) {
      future.completeExceptionally(e);
    }
  }
}
