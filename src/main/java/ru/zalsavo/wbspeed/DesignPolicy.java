/*
 * Maps speed and timer state to phase codes and resizes dials to fit the screen height.
 */
package ru.zalsavo.wbspeed;

/** Pure presentation state model for the dashboard renderer. */
final class DesignPolicy {
    static final int NORMAL = 0, NOTICE = 1, CAUTION = 2, DANGER = 3, URGENT = 4;

    static int speedPhase(boolean speedAvailable, boolean timerRolling) {
        // Any running timer or missing speed gives DANGER.
        return speedAvailable && !timerRolling ? NORMAL : DANGER;
    }

    static int timerPhase(boolean speedAvailable, boolean timerRolling, boolean approximate,
                          long elapsed, long limit) {
        if (!speedAvailable || approximate || limit <= 0L) return DANGER;
        if (!timerRolling) return NORMAL;
        if (elapsed >= limit) return URGENT;
        // The thresholds are thirds and five sixths: 45 s of 60 is 0.75, so CAUTION.
        double used = Math.max(0L, elapsed) / (double) limit;
        if (used >= 5.0 / 6.0) return DANGER;
        if (used >= 2.0 / 3.0) return CAUTION;
        if (used >= 1.0 / 3.0) return NOTICE;
        return NORMAL;
    }

    /** Spreads the height difference over the dials, rounding down. */
    static int fitDial(int current, int availableHeight, int requiredHeight,
                       int rings, int min, int max) {
        int delta = availableHeight - requiredHeight;
        // A negative delta rounds away from zero, so dials shrink enough: -7 over 3 rings gives
        // -3. rings must be positive.
        int step = delta >= 0 ? delta / rings : -((-delta + rings - 1) / rings);
        return Math.max(min, Math.min(max, current + step));
    }
}
