/*
 * Decides whether a check is due, in seconds. It is not due within a day of a check; otherwise it
 * is due with no attempt, a future attempt, or one an hour old.
 */
package ru.zalsavo.wbspeed;

/** Due check: a full day after the last check, an hour after the last attempt. */
final class DailyLeasePolicy {
    static final long DAY = 86_400L;
    static final long RETRY = 3_600L;

    static boolean due(long now, long checkedAt, long tried) {
        if (now <= 0L) return false;
        if (checkedAt > 0L && checkedAt <= now && now - checkedAt < DAY) return false;
        return tried <= 0L || tried > now || now - tried >= RETRY;
    }
}
