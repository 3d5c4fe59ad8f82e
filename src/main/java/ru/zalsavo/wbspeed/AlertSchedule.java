/*
 * Turns a running timer's elapsed milliseconds into at most one alert code per tick. The alert can
 * be the end at the limit, urgent pulses in a window before the limit, normal alerts at milestone
 * seconds, or repeats after the limit. parse and automatic build the sorted, de-duplicated
 * milestone seconds that tick reads. The object remembers the previous tick's time and limit, so
 * one instance must be fed each timer's ticks in order. A stopped timer or a backward time jump
 * clears that memory. The gps flags are separate and are only cleared by resetGps.
 */
package ru.zalsavo.wbspeed;

import java.util.TreeSet;

/** Plans timer alerts from the elapsed time, the limit and the alert points. */
final class AlertSchedule {
    /**
     * Codes returned by tick; REPEAT can only come from the nine-argument overload.
     */
    static final int NONE = 0, NORMAL = 1, URGENT = 2, END = 3, REPEAT = 9;
    /**
     * -1 means no tick seen yet: oldLimit -1 keeps the first tick from counting as a limit change.
     * previous -1 lets a first tick already at or past a target count as crossing it.
     */
    private long previous = -1L, oldLimit = -1L;
    private boolean gpsSeen, gpsLost;
    /**
     * Accepts up to 60 tokens of seconds or minutes:seconds, e.g. "1:30, 45 45" gives {45, 90}.
     * Input over 240 characters, a bad token or a value above 3600 throws.
     */
    static int[] parse(String input) {
        if (input == null || input.length() > 240) throw new IllegalArgumentException();
        if (input.trim().isEmpty()) return new int[0];
        // Separator runs collapse into one, but a leading or trailing comma still leaves an empty
        // token, which fails the pattern below.
        String[] parts = input.trim().split("[,;\\s]+", -1);
        if (parts.length > 60) throw new IllegalArgumentException();
        TreeSet<Integer> out = new TreeSet<>();
        for (String part : parts) {
            if (!part.matches("[0-9]{1,4}(:[0-5][0-9])?")) throw new IllegalArgumentException();
            String[] t = part.split(":");
            int sec = Integer.parseInt(t[0]);
            if (t.length == 2) sec = sec * 60 + Integer.parseInt(t[1]);
            // The pattern allows up to "9999:59", so this cap is what bounds the result.
            if (sec > 3600) throw new IllegalArgumentException();
            out.add(sec);
        }
        int[] ret = new int[out.size()];
        int k = 0;
        for (int value : out) ret[k++] = value;
        return ret;
    }
    /** Alerts at every whole minute before the limit and thirty seconds before it. */
    static int[] automatic(int limitSec) {
        // Example: limit 150 gives 90 and 30 from the minute loop plus 120 from the thirty-second
        // rule, returned as {30, 90, 120}.
        if (limitSec < 10 || limitSec > 3600) throw new IllegalArgumentException();
        TreeSet<Integer> out = new TreeSet<>();
        for (int left = 60; left < limitSec; left += 60) out.add(limitSec - left);
        if (limitSec > 30) out.add(limitSec - 30);
        int[] ret = new int[out.size()];
        int k = 0;
        for (int value : out) ret[k++] = value;
        return ret;
    }
    void reset() { previous = -1L; oldLimit = -1L; }
    void resetGps() { gpsSeen = false; gpsLost = false; }
    /** Reports only a fresh transition after at least one valid GPS speed was seen. */
    boolean gps(boolean valid) {
        if (valid) { gpsSeen = true; gpsLost = false; return false; }
        if (gpsSeen && !gpsLost) { gpsLost = true; return true; }
        return false;
    }
    private static boolean crossed(long prev, long cur, long target) { return prev < target && cur >= target; }
    /**
     * True when a multiple of interval counted from start lies in (prev, min(cur, endExclusive)].
     * Example: start 50000, interval 10000, prev 59000, cur 61000 gives last 60000, so true.
     */
    private static boolean periodic(long prev, long cur, long start, long endExclusive, long interval) {
        long value = Math.min(cur, endExclusive);
        if (value < start || value <= prev || interval <= 0L) return false;
        long last = start + ((value - start) / interval) * interval;
        return last > prev;
    }
    /** Runs without a repeat duration and reports repeats as END. */
    int tick(boolean rolling, long cur, long limitMs, int[] points, boolean alarmEnabled,
             int alarmSeconds, int intervalSeconds, int repeatEverySeconds) {
        int event = tick(rolling, cur, limitMs, points, alarmEnabled, alarmSeconds,
                intervalSeconds, repeatEverySeconds, 0);
        // With repeatForSeconds 0 the repeats are unbounded, and here they surface as END.
        return event == REPEAT ? END : event;
    }
    /** Plans alarm, milestones, and optional exceeded-limit repetitions in tick order. */
    int tick(boolean rolling, long cur, long limitMs, int[] points, boolean alarmEnabled,
             int alarmSeconds, int intervalSeconds, int repeatEverySeconds, int repeatForSeconds) {
        if (!rolling) { reset(); return NONE; }
        // A backward jump means the timer restarted, so milestones can fire again.
        if (cur < previous) reset();
        long prev = previous; boolean changed = oldLimit >= 0 && oldLimit != limitMs;
        previous = cur; oldLimit = limitMs;
        if (limitMs <= 0 || cur < 0) return NONE;
        // A limit moved to a point already reached ends at once instead of staying silent.
        if (crossed(prev, cur, limitMs) || (changed && cur >= limitMs)) return END;
        if (cur >= limitMs) {
            // Out-of-range repeat settings turn repeats off rather than throw.
            if (repeatEverySeconds < 1 || repeatEverySeconds > 3600
                    || repeatForSeconds < 0 || repeatForSeconds > 3600) return NONE;
            long every = repeatEverySeconds * 1000L;
            long first = limitMs + every;
            long last = repeatForSeconds == 0 ? Long.MAX_VALUE
                    : limitMs + repeatForSeconds * 1000L;
            long end = Math.min(cur, last);
            if (end < first) return NONE;
            long repeat = first + ((end - first) / every) * every;
            // Example: limit 60000, every 10000, prev 79800, cur 80200 gives repeat 80000 and
            // REPEAT. A repeat more than 500 ms old, e.g. after a gap in ticks, is dropped. Past
            // the repeatFor end, repeat stays at its last multiple, which is not above prev.
            return repeat > prev && cur - repeat <= 500L ? REPEAT : NONE;
        }
        // The urgent window opens alarmSeconds before the limit, clamped to zero.
        long start = Math.max(0L, limitMs - alarmSeconds * 1000L);
        if (alarmEnabled && alarmSeconds > 0 && intervalSeconds > 0
                && (periodic(prev, cur, start, limitMs - 1L, intervalSeconds * 1000L)
                || (changed && cur >= start))) return URGENT;
        // A limit under 10 s or over 3600 s makes automatic throw here.
        if (points == null) points = automatic((int) (limitMs / 1000L));
        for (int sec : points) {
            long target = sec * 1000L;
            // Points at or after the limit are ignored, and the first crossed point wins, so
            // several crossed in one tick give one NORMAL.
            if (sec >= 0 && target < limitMs && crossed(prev, cur, target)) return NORMAL;
        }
        return NONE;
    }
}
