/*
 * Decides on each periodic call to next which single alert event should sound, and queues
 * timer-end, GPS-loss, GPS-recovery and timer start or reset notices while another sound holds the
 * channel. The state is a set of pending items, the event last started in playing, and the
 * busyUntil deadline. next first drops pending items that no longer apply and cuts the current
 * hold short when a higher-priority item waits. It then picks one event in fixed priority: loss,
 * end, recovery, timer notice, then the running timer's events. The reset methods drop items and
 * report whether the sound in progress should be stopped.
 */
package ru.zalsavo.wbspeed;

/**
 * Event codes besides the named ones: AlertSchedule's timer codes and TimerNotice's START and
 * RESET.
 */
final class AlertDispatch {
    static final int GPS_LOST = 4, EMERGENCY = 5, MINUTE_TWO = 6, MINUTE_ONE = 7, HALF_MINUTE = 8;
    static final int GPS_RECOVERED = 10;

    private boolean endPending, gpsPending;
    /**
     * timerPending holds TimerNotice.START, TimerNotice.RESET or 0; playing is the event last
     * returned, 0 after a silent call.
     */
    private int playing, timerPending;
    /**
     * timerUntil expires a pending notice after 5 s; recoveryUntil keeps a recovery announcement
     * eligible for 15 s.
     */
    private long busyUntil, timerUntil, recoveryUntil;
    /**
     * Only NORMAL is graded by remaining milliseconds: 45,000 gives MINUTE_ONE, exactly 30,000
     * gives HALF_MINUTE, and 150,000 stays NORMAL.
     */
    static int normalEvent(long remaining, int event) {
        if (event != AlertSchedule.NORMAL) return event;
        if (remaining <= 30_000L) return HALF_MINUTE;
        if (remaining <= 60_000L) return MINUTE_ONE;
        if (remaining <= 120_000L) return MINUTE_TWO;
        return event;
    }

    static boolean graded(int event) { return event >= MINUTE_TWO && event <= HALF_MINUTE; }

    /**
     * Graded holds therefore last 400 ms for MINUTE_TWO and 600 ms for the other two graded
     * events.
     */
    static int pulseCount(int event) {
        return event == MINUTE_TWO ? 2 : event == MINUTE_ONE || event == HALF_MINUTE ? 3 : 1;
    }

    /**
     * For example, 8,000 ms left turns HALF_MINUTE into EMERGENCY, while 0 ms left or END keeps
     * the event unchanged.
     */
    static int finalEvent(boolean enabled, boolean live, long remaining, int event) {
        // Within the last ten seconds of a running timer every event except the end
        // becomes the emergency pulse.
        return enabled && live && remaining > 0L && remaining <= 10_000L && event != AlertSchedule.END
                ? EMERGENCY : event;
    }

    /**
     * Returns true when a notice was the sound in progress, so the caller knows to stop it; its
     * hold is ended.
     */
    boolean resetTimerNotice() {
        timerPending = 0; timerUntil = 0L;
        if (playing == TimerNotice.START || playing == TimerNotice.RESET) {
            busyUntil = 0L; playing = 0; return true;
        }
        return false;
    }

    void clear() {
        timerPending = 0; timerUntil = 0L; endPending = gpsPending = false;
        recoveryUntil = 0L; busyUntil = 0L; playing = 0;
    }

    boolean resetGpsNotice() {
        gpsPending = false;
        recoveryUntil = 0L;
        if (playing == GPS_LOST || playing == GPS_RECOVERED) {
            busyUntil = 0L;
            playing = 0;
            return true;
        }
        return false;
    }

    /**
     * Drops a pending end and a pending start notice but keeps a reset notice. Returns true only
     * when a timer sound other than the reset notice is playing.
     */
    boolean resetTimer() {
        endPending = false;
        if (timerPending == TimerNotice.START) timerPending = 0;
        if (playing == 0 || playing == GPS_LOST || playing == GPS_RECOVERED
                || playing == TimerNotice.RESET) return false;
        busyUntil = 0L;
        playing = 0;
        return true;
    }

    /**
     * Maps a lost fix to GPS_LOST and uses 650 ms holds for both GPS events.
     */
    int next(long now, boolean running, boolean elapsed, boolean valid, boolean gpsLost,
            boolean sound, boolean timerAlerts, boolean gpsAlerts, int criticalEvent) {
        return next(now, running, elapsed, valid, gpsLost ? GPS_LOST : 0, sound,
                timerAlerts, gpsAlerts, criticalEvent, 650, 650);
    }

    int next(long now, boolean running, boolean elapsed, boolean valid, int gpsNotice,
            boolean sound, boolean timerAlerts, boolean gpsAlerts, int criticalEvent,
            int gpsLostHold, int recoveryHold) {
        // Passes no timer notice, with both notice kinds disabled.
        return next(now, running, elapsed, valid, gpsNotice, sound, timerAlerts, gpsAlerts,
                criticalEvent, gpsLostHold, recoveryHold, 0, false, 0, 0);
    }

    int next(long now, boolean running, boolean elapsed, boolean valid, int gpsNotice,
            boolean sound, boolean timerAlerts, boolean gpsAlerts, int criticalEvent,
            int gpsLostHold, int recoveryHold, int timerNotice, boolean enabled,
            int timerStartHold, int timerResetHold) {
        // One flag enables both start and reset notices.
        return next(now, running, elapsed, valid, gpsNotice, sound, timerAlerts, gpsAlerts,
                criticalEvent, gpsLostHold, recoveryHold, timerNotice, enabled, enabled,
                timerStartHold, timerResetHold);
    }

    int next(long now, boolean running, boolean elapsed, boolean valid, int gpsNotice,
            boolean sound, boolean timerAlerts, boolean gpsAlerts, int criticalEvent,
            int gpsLostHold, int recoveryHold, int timerNotice, boolean startEnabled,
            boolean resetEnabled, int timerStartHold, int timerResetHold) {
        // With sound off every queued item is wiped, so nothing stale sounds when sound returns.
        if (!sound) { clear(); return 0; }
        // A timer end waits only while the timer runs, has elapsed and timer alerts are on.
        if (!running || !elapsed || !timerAlerts) endPending = false;
        if (valid || !gpsAlerts) gpsPending = false;
        if (gpsAlerts && gpsNotice == GPS_LOST && !valid) gpsPending = true;
        // Recovery stays eligible for 15 s: a recovery at now 100,000 may sound until 115,000,
        // unless the fix is lost again first.
        if (!gpsAlerts || !valid || now >= recoveryUntil) recoveryUntil = 0L;
        if (gpsAlerts && valid && gpsNotice == GPS_RECOVERED) {
            recoveryUntil = now + 15_000L;
        }
        // A recovery announcement is cut short by a lost fix, a waiting loss or end, the final
        // emergency or the timer end.
        if (playing == GPS_RECOVERED && (!valid || gpsPending || endPending
                || timerAlerts && running && !elapsed && criticalEvent == EMERGENCY
                || timerAlerts && running && elapsed && criticalEvent == AlertSchedule.END)) {
            busyUntil = now;
        }
        if (timerAlerts && running && elapsed && criticalEvent == AlertSchedule.END) endPending = true;
        if (timerAlerts && running && !elapsed && criticalEvent == EMERGENCY
                && (playing == AlertSchedule.NORMAL || playing == AlertSchedule.URGENT
                || graded(playing))) busyUntil = now;
        if (playing == EMERGENCY && (gpsPending || endPending)) busyUntil = now;
        if (graded(playing) && (gpsPending || endPending || timerAlerts && running
                && criticalEvent == AlertSchedule.URGENT)) busyUntil = now;
        if (playing == AlertSchedule.REPEAT && (gpsPending || endPending)) busyUntil = now;
        // A pending notice expires after 5 s, on an invalid fix, or when the timer state no longer
        // fits: start needs a running, not elapsed timer, reset needs a stopped one.
        if (!timerAlerts || !TimerNotice.allowed(timerPending, startEnabled, resetEnabled)
                || !valid || now >= timerUntil
                || timerPending == TimerNotice.START && (!running || elapsed)
                || timerPending == TimerNotice.RESET && running) timerPending = 0;
        if (timerAlerts && TimerNotice.allowed(timerNotice, startEnabled, resetEnabled) && valid
                && (timerNotice == TimerNotice.START && running && !elapsed
                || timerNotice == TimerNotice.RESET && !running)) {
            timerPending = timerNotice;
            timerUntil = now + 5_000L;
        }
        // A notice in progress ends early when it no longer applies or anything more urgent waits.
        if ((playing == TimerNotice.START || playing == TimerNotice.RESET)
                && (!timerAlerts || !TimerNotice.allowed(playing, startEnabled, resetEnabled)
                || !valid || gpsPending
                || endPending || recoveryUntil > now
                || playing == TimerNotice.START && (!running || elapsed)
                || playing == TimerNotice.RESET && running
                || timerAlerts && running && (criticalEvent == EMERGENCY
                || criticalEvent == AlertSchedule.URGENT))) {
            busyUntil = now;
        }
        // During a hold nothing sounds, and pending items stay queued for a later call.
        if (now < busyUntil) return 0;
        int event = 0;
        if (gpsPending) { gpsPending = false; event = GPS_LOST; }
        else if (endPending) { endPending = false; event = AlertSchedule.END; }
        else if (recoveryUntil > now && (!timerAlerts || !running || elapsed
                || criticalEvent != EMERGENCY)) {
            recoveryUntil = 0L;
            event = GPS_RECOVERED;
        }
        else if (timerPending != 0 && (!timerAlerts || !running || elapsed || criticalEvent != EMERGENCY
                && criticalEvent != AlertSchedule.URGENT)) {
            event = timerPending;
            timerPending = 0;
        }
        else if (timerAlerts && running && elapsed && criticalEvent == AlertSchedule.REPEAT)
            event = criticalEvent;
        else if (timerAlerts && running && !elapsed && (criticalEvent == AlertSchedule.NORMAL
                || criticalEvent == AlertSchedule.URGENT || criticalEvent == EMERGENCY
                || graded(criticalEvent))) event = criticalEvent;
        playing = event;
        // Holds match Player.play's marks, for example 600 ms for MINUTE_ONE; with the first
        // overload a GPS loss holds 650 ms.
        if (event != 0) busyUntil = now + (event == GPS_LOST ? gpsLostHold
                : event == GPS_RECOVERED ? recoveryHold
                : event == TimerNotice.START ? timerStartHold
                : event == TimerNotice.RESET ? timerResetHold
                : event == AlertSchedule.END || event == AlertSchedule.REPEAT ? 850
                : event == EMERGENCY ? 250 : graded(event) ? pulseCount(event) * 200 : 300);
        return event;
    }
}
