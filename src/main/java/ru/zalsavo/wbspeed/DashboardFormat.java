/*
 * Builds the dashboard's timer texts and progress value from elapsed and remaining milliseconds.
 * Countdown mode puts remaining time in the main text and elapsed in the secondary line, and plain
 * mode swaps them. A "~" prefix marks values without GPS or flagged approximate.
 */
package ru.zalsavo.wbspeed;

import java.util.Locale;

final class DashboardFormat {
    /**
     * 1 when the service is not running, else 0 while GPS is valid and 2 when it is not.
     */
    static int gpsAction(boolean running, boolean gpsValid) {
        if (!running) return 1;
        return gpsValid ? 0 : 2;
    }

    static String clock(long ms, boolean seconds) {
        ms = Math.max(0L, ms);
        // Only the seconds flag rounds up: 59001 ms shows "01:00" with it and "00:59" without.
        // Minutes never wrap, so 3600000 ms shows "60:00".
        long total = ms / 1000L + (seconds && ms % 1000L != 0L ? 1L : 0L);
        return String.format(Locale.US, "%02d:%02d", total / 60L, total % 60L);
    }

    static String main(boolean countdown, boolean gps, boolean rolling, boolean approximate, long elapsed, long left) {
        if (!gps && !rolling) return "\u2014";
        String value = gps && !approximate ? "" : "~";
        return value + clock(countdown ? left : elapsed, countdown);
    }

    static String secondary(boolean countdown, boolean gps, boolean rolling, boolean approximate, long elapsed, long left) {
        // With neither GPS nor a running timer, one fixed message replaces the line.
        if (!gps && !rolling) return "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u043d\u043e\u0439 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438";
        String value = (countdown ? "\u041f\u0440\u043e\u0448\u043b\u043e: " : "\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c: ")
                + (gps && !approximate ? "" : "~")
                + clock(countdown ? elapsed : left, !countdown);
        // Each status suffix is tested in order, and the limit suffix only shows when GPS is
        // present, the timer runs and left is exactly zero.
        if (!gps) return value + " \u00b7 GPS \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d";
        if (!rolling) return value + " \u00b7 \u0422\u0430\u0439\u043c\u0435\u0440 \u043e\u0431\u043d\u0443\u043b\u0451\u043d";
        return left == 0L ? value + " \u00b7 \u041b\u0438\u043c\u0438\u0442 \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442" : value;
    }

    /** Maps elapsed or remaining limit time to a stable progress-bar value. */
    static int progress(boolean countdown, long elapsed, long limit) {
        // Range 0 to 1000: elapsed 45000 of 60000 gives 750, or 250 in countdown.
        if (limit <= 0L) return 0;
        double done = Math.min(1.0, Math.max(0.0, elapsed / (double) limit));
        if (countdown) done = 1.0 - done;
        return (int) Math.round(done * 1000.0);
    }

    static int bound(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
