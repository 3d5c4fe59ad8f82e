/*
 * Times how long speed stays above a threshold, using GPS samples and hysteresis between an upper
 * start speed and a lower reset speed, both in tenths of km/h. sample drives the start and reset,
 * and snapshot reports elapsed and remaining time against the limit. configure and invalidate mark
 * a running timer uncertain when continuity is lost. Timestamps and now must share one millisecond
 * clock, because elapsed is now minus a sample timestamp.
 */
package ru.zalsavo.wbspeed.core;

public final class SpeedTimer {
  public static final long STALE_MS = 4_000;

  /**
   * -1 means none; watermark only grows and holds the newest accepted or invalidated time.
   */
  private long last = -1, start = -1, watermark = -1;
  private double gps;
  private int offsetTenths, upperTenths = 960, lowerTenths = 950;
  private long limitMs = 180_000;
  private boolean uncertain;

  public synchronized void configure(int offset, int upper, int lower, int seconds) {
    if (offset < -200 || offset > 200 || lower < 0 || upper > 2000 || upper <= lower || seconds < 10 || seconds > 3600) throw new IllegalArgumentException("Invalid settings");
    if (offset != offsetTenths || upper != upperTenths || lower != lowerTenths) {
      if (start >= 0) uncertain = true;
      last = -1; // changed calibration: the next sample counts as a gap
    }
    offsetTenths = offset; upperTenths = upper; lowerTenths = lower; limitMs = seconds * 1000L;
  }

  private boolean fresh(long now) { return last >= 0 && now >= last && now - last < STALE_MS; }

  private double corrected() {
    return Math.max(0, gps + offsetTenths / 10d);
  }

  public synchronized void invalidate() {
    if (start >= 0) uncertain = true;
    last = -1;
  }

  /** Raises the invalidation watermark so samples at or before it are rejected. */
  public synchronized void invalidateAt(long now) {
    if (now < 0) throw new IllegalArgumentException("Invalid monotonic time");
    watermark = Math.max(watermark, now);
    invalidate();
  }

  public synchronized boolean sample(double kmh, long timestamp, long now) {
    // Rejects samples from the future, samples 4 s old or older, duplicates and out-of-order
    // samples at or before the watermark, and speeds outside 0..300.
    if (timestamp < 0 || timestamp > now || now - timestamp >= STALE_MS || timestamp <= watermark || Double.isNaN(kmh) || Double.isInfinite(kmh) || kmh < 0 || kmh > 300) return false;
    boolean gap = !fresh(timestamp);
    if (gap && start >= 0) uncertain = true;
    gps = kmh; last = timestamp; watermark = timestamp;
    long shown = Math.round(corrected() * 10);
    // With the defaults and offset 5, 95.2 km/h becomes 95.7, shown as 957. That neither starts
    // the timer (below 960) nor resets it (above 950), so the current state holds.
    if (shown <= lowerTenths) { start = -1; uncertain = false; }
    else if (shown >= upperTenths && start < 0) { start = timestamp; uncertain = gap; }
    return true;
  }

  public static final class Snapshot {
    public final boolean gpsValid, active, uncertain; public final double gps, corrected; public final long elapsedMs, remainingMs, limitMs;
    Snapshot(boolean gpsValid, boolean active, boolean uncertain, double gps, double corrected, long elapsedMs, long remainingMs, long limitMs) {
      this.gpsValid = gpsValid; this.active = active; this.uncertain = uncertain; this.gps = gps; this.corrected = corrected;
      this.elapsedMs = elapsedMs; this.remainingMs = remainingMs; this.limitMs = limitMs;
    }
  }
  /**
   * Not a pure read: a stale GPS reading here sets the uncertain flag, which stays set until a
   * reset.
   */
  public synchronized Snapshot snapshot(long now) {
    boolean valid = fresh(now); if (!valid && start >= 0) uncertain = true; // stale GPS marks a running timer as uncertain
    long elapsed = start < 0 ? 0 : Math.max(0, now - start); boolean active = start >= 0;
    return new Snapshot(valid, active, uncertain, gps, Math.round(corrected() * 10) / 10d, elapsed, Math.max(0, limitMs - elapsed), limitMs);
  }
}
