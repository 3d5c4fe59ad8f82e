/*
 * update takes each speed sample with its time in ms. The first valid sample only arms it, and the
 * first invalid one after that gives LOST once. RECOVERED needs one continuous second of valid
 * samples; an invalid sample or backward time restarts the wait.
 */
package ru.zalsavo.wbspeed;

/** Reports a GPS loss once after a valid fix, and recovery after a second of valid data. */
final class GpsNotice {
    static final int NONE = 0, LOST = 4, RECOVERED = 10;
    private static final long RECOVERY_MS = 1_000L;
    private boolean seen, lost;
    private long validSince = -1L;

    void reset() { seen = false; lost = false; validSince = -1L; }

    int update(boolean valid, long at) {
        if (!valid) {
            validSince = -1L;
            if (!seen || lost) return NONE;
            lost = true;
            return LOST;
        }
        if (!seen) {
            seen = true;
            return NONE;
        }
        if (!lost) return NONE;
        if (validSince < 0L || at < validSince) validSince = at;
        if (at - validSince < RECOVERY_MS) return NONE;
        lost = false;
        validSince = -1L;
        return RECOVERED;
    }
}
