/*
 * Converts a saved server timestamp plus local monotonic progress into trusted seconds. It rejects
 * progress that crosses a reboot or that disagrees with the wall clock.
 */
package ru.zalsavo.wbspeed;

final class TrialClock {
    private static final long MAX = 4102444800000L;
    // Derives the current server time in seconds from a stored server timestamp and the elapsed time since then; returns 0 if the clocks cannot be trusted.
    static long now(long server, long startElapsed, long startWall, long elapsed, long wall, long startBoot, long bootNow) {
        if(server < 1700000000L || server > 4102444800L || startElapsed < 0 || elapsed < startElapsed || elapsed > MAX) return 0;
        long delta=elapsed-startElapsed;
        if(startBoot < 0 && bootNow < 0) {
            if(startWall <= 0 || startWall > MAX || wall <= 0 || wall > MAX) return 0;
            // With no boot counts, the wall and elapsed deltas must agree within 120 s, and the
            // larger one is used. For example, 60000 ms elapsed and 90000 ms wall yields 90 s.
            long wallDelta=wall-startWall; if(Math.abs(wallDelta-delta) > 120000) return 0; delta=Math.max(delta,wallDelta);
        } else if(startBoot != bootNow) return 0;
        return server + delta/1000;
    }
}
