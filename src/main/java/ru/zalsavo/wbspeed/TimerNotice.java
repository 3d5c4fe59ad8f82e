/*
 * Turns the timer's active and inactive changes into a single pending notice, START on activation
 * and RESET on deactivation, that the service tick takes. The static helpers map an event to its
 * configured mode or flag.
 */
package ru.zalsavo.wbspeed;

final class TimerNotice {
    static final int START = 11;
    static final int RESET = 12;
    static final int VOICE = 0;
    static final int TONE = 1;
    static final int OFF = 2;
    private boolean active;
    private int pending;

    /**
     * An unknown event or mode value gives OFF; for example, mode(START, 1, 0) gives TONE and
     * mode(START, 7, 0) gives OFF.
     */
    static int mode(int event, int start, int reset) {
        int m = event == START ? start
                : event == RESET ? reset : OFF;
        return m == VOICE || m == TONE ? m : OFF;
    }

    static boolean allowed(int event, boolean start, boolean reset) {
        return event == START ? start : event == RESET && reset;
    }

    /**
     * Repeating the same state does nothing. A new change overwrites an untaken notice, so
     * activating and then deactivating before take leaves RESET.
     */
    void accepted(boolean next) {
        if (next == active) return;
        active = next;
        pending = next ? START : RESET;
    }

    void clearPending() { pending = 0; }

    // Отдаёт отложенное событие только при исправном GPS; в любом случае сбрасывает его.
    int take(boolean gpsValid) {
        int result = gpsValid ? pending : 0;
        pending = 0;
        return result;
    }
}
