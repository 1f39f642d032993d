/*
 * Raises the level of quiet speech in 16-bit PCM frames, in place, and records each frame's level
 * after gain. Each call first updates a noise-floor estimate from the frame peak. When a frame is
 * loud enough to count as speech, a decaying peak hold sets the target gain. Gain falls at once
 * and rises slowly, so it does not pump. The samples are only rewritten when the gain is at least
 * 0.05 dB.
 */
package app.voice;

public final class AudioGainLimiter {
  public double smoothedDb;
  public double holdDb;
  public double gainDb;
  /** Level of the last frame after the gain. */
  public double level;

  public void feed(byte[] pcm, double peakDb) {
    // ① 估计底噪：下降时立即跟随，上升时每帧最多 0.2 dB
    if (Double.isNaN(smoothedDb) || peakDb < smoothedDb) smoothedDb = peakDb;
    else smoothedDb = Math.min(peakDb, smoothedDb + 0.2);
    // ② 比底噪高 10 dB（且高于 -55 dB）才按讲话处理：峰值每帧衰减 0.3 dB，由峰值定目标增益（0~12 dB）
    if (peakDb > Math.max(smoothedDb + 10.0, -55.0)) {
      holdDb = Math.max(peakDb, holdDb - 0.3);
      // Target gain lifts the held peak toward -22 dB. A hold of -30 dB gives 8 dB of gain, and a
      // hold of -40 dB gives 18, which is clamped to 12.
      double ceilingDb = -22.0 - holdDb;
      double gainByHold = Math.max(0, Math.min(12.0, ceilingDb));
      // ③ 增益下降立即生效，上升每帧最多 1 dB
      if (gainByHold < gainDb) gainDb = gainByHold;
      else gainDb = Math.min(gainByHold, gainDb + 1.0);
    } else {
      // 非讲话帧：增益每帧回落 0.02 dB
      gainDb = Math.max(0, gainDb - 0.02);
    }
    // Below 0.05 dB the samples are left as they are, and the input peak serves as the output
    // level.
    if (gainDb < 0.05) {
      level = peakDb;
      return;
    }
    double factor = Math.pow(10.0, gainDb / 20.0);
    int nSamples = pcm.length / 2;
    for (int i = 0; i < nSamples; i++) {
      int off = i * 2;
      // Little-endian sample: the low byte is masked to unsigned and the high byte keeps its sign.
      // Results past the 16-bit range are clamped below instead of wrapping.
      short s = (short) ((pcm[off] & 0xFF) | (pcm[off + 1] << 8));
      long v = Math.round(s * factor);
      if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
      if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
      pcm[off] = (byte) v;
      pcm[off + 1] = (byte) (v >> 8);
    }
    // The level is measured again on the amplified samples, so it reflects the applied gain.
    level = MicRecorder.levelDb(pcm);
  }
}
