/*
 * Accumulates trip speed statistics from timestamped samples: moving time, the time-weighted
 * average and maximum of driver speed, and a 180-second per-second history. sample and gap update
 * state under the instance lock, and snapshot copies it out. Segment numbers rise at every
 * discontinuity, so a chart can break its line there.
 */
package ru.zalsavo.wbspeed;

import java.util.Arrays;

final class TripStats {
    static final int WINDOW = 180;
    // Ring buffer of per-second speed values, indexed by second modulo WINDOW.
    private final long[] buckets = new long[WINDOW];
    private final int[] segments = new int[WINDOW];
    private final double[] values = new double[WINDOW];
    /**
     * last holds the previous sample time in ms, or -1 after a gap. previous is the speed credited
     * over the following interval.
     */
    private long last = -1, movingMs; private double sum, maximum, previous; private int segment; private boolean moving;

    TripStats() { Arrays.fill(buckets, -1); }

    /**
     * Only the first gap after a sample starts a new segment, so repeated calls add one segment.
     */
    synchronized void gap() {
        if(last >= 0) {
            last = -1;
            segment++;
        }
    }

    synchronized void sample(long time, double rawMph, double driverMph) {
        // Samples at or before the last accepted time, non-finite or out-of-range speeds are
        // dropped without changing state.
        if(time < 0 || !finite(rawMph) || !finite(driverMph) || rawMph < 0 || rawMph > 300 || driverMph < 0 || driverMph > 320
                || (last >= 0 && time <= last)) return;
        if(last >= 0) {
            long gap = time - last;
            // Intervals of 4 s or more start a new segment and add no moving time.
            if(gap < 4000) {
                // The interval is credited at the previous sample's speed when that sample was
                // moving. For example, 30 mph over 2000 ms adds 60000 to sum and 2000 to movingMs.
                if(moving) { movingMs += gap; sum += previous * gap; }
            } else segment++;
        }
        last = time;
        previous = driverMph;
        moving = rawMph > 1;
        if(moving) maximum = Math.max(maximum, driverMph);
        // Samples in the same second overwrite one slot. The stored key lets snapshot detect slots
        // left over from older laps of the ring.
        long key = time / 1000; int index = (int)(key % WINDOW);
        buckets[index] = key; segments[index] = segment; values[index] = driverMph;
    }

    private static boolean finite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }

    Snapshot snapshot(long nowMs) {
        synchronized(this) {
            double[] series = new double[WINDOW]; int[] segs = new int[WINDOW]; Arrays.fill(series, Double.NaN);
            long newest = nowMs / 1000;
            for(int i = 0; i < WINDOW; i++) {
                // Slot i=0 is the oldest second and i=WINDOW-1 is nowMs's second. Missing seconds
                // stay NaN.
                long key = newest - WINDOW + 1 + i;
                if(key >= 0) {
                    int index = (int)(key % WINDOW);
                    if(buckets[index] == key) { series[i] = values[index]; segs[i] = segments[index]; }
                }
            }
            // Average is NaN until some moving time has accrued. The returned arrays are fresh, so
            // callers cannot alter the buffer.
            return new Snapshot(movingMs, movingMs == 0 ? Double.NaN : sum / movingMs, maximum, series, segs);
        }
    }

    static final class Snapshot {
        final long movingMs; final double average, maximum; final double[] values; final int[] segments;
        Snapshot(long movingMs, double average, double maximum, double[] values, int[] segments) {
            this.movingMs = movingMs; this.average = average; this.maximum = maximum; this.values = values; this.segments = segments;
        }
    }
}
