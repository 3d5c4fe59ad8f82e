/*
 * Turns history values into display text: durations as clock strings, distance and speed with the
 * Russian locale and units, and timestamps as day-first dates in the default time zone.
 */
package ru.zalsavo.wbspeed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class HistoryFormat {
    private static final Locale RU = new Locale("ru", "RU");

    static String duration(long ms) {
        // Negative input is clamped to zero and truncated to whole seconds. For example, 3,725,000
        // ms gives "1:02:05" and 65,000 ms gives "01:05".
        long total = Math.max(0L, ms) / 1000L;
        long hours = total / 3600L;
        long minutes = total / 60L % 60L;
        long seconds = total % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    static String distance(double km) {
        // NaN, infinite or negative input shows a dash. The Russian locale uses a decimal comma,
        // so 3.5 gives "3,50 км".
        if (Double.isNaN(km) || Double.isInfinite(km) || km < 0d) return "—";
        return String.format(RU, "%.2f км", km);
    }

    static String speed(double kmh) {
        if (Double.isNaN(kmh) || Double.isInfinite(kmh) || kmh < 0d) return "—";
        return String.format(RU, "%.1f км/ч", kmh);
    }

    static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss", RU).format(new Date(time));
    }
}
