/*
 * Follows one speeding episode at a time from SpeedTimer snapshots, deciding when it becomes a
 * violation and measuring its duration and distance. sample takes GPS fixes and returns a finished
 * Record when the timer goes inactive; tick advances qualification between fixes; current gives a
 * live record without ending the episode; stop closes it as interrupted. All times are on the
 * elapsed clock, and wallStart is derived once per episode in begin. The state is plain fields
 * shared by these methods, with no synchronization.
 */
package ru.zalsavo.wbspeed;

import ru.zalsavo.wbspeed.core.SpeedTimer;

final class ViolationTracker {
    static final class Config {
        final int offset;
        final int upper;
        final int lower;
        final long limitMs;

        Config(int offset, int upper, int lower, long limitMs) {
            this.offset = offset;
            this.upper = upper;
            this.lower = lower;
            this.limitMs = limitMs;
        }

        /**
         * same includes limitMs, while speedSame ignores it, so a change of only the time limit
         * does not break distance integration.
         */
        boolean same(Config other) {
            return offset == other.offset && upper == other.upper
                    && lower == other.lower && limitMs == other.limitMs;
        }

        boolean speedSame(Config other) {
            return offset == other.offset && upper == other.upper && lower == other.lower;
        }
    }

    static final class Record {
        final long wallStart;
        final long totalMs;
        final long overMs;
        final double distanceKm;
        final double overKm;
        final double maximum;
        final Config config;
        final boolean incomplete;
        final boolean settingsChanged;
        final boolean interrupted;

        Record(long wallStart, long totalMs, long overMs, double distanceKm, double overKm,
               double maximum, Config config, boolean incomplete, boolean settingsChanged,
               boolean interrupted) {
            this.wallStart = wallStart;
            this.totalMs = totalMs;
            this.overMs = overMs;
            this.distanceKm = distanceKm;
            this.overKm = overKm;
            this.maximum = maximum;
            this.config = config;
            this.incomplete = incomplete;
            this.settingsChanged = settingsChanged;
            this.interrupted = interrupted;
        }
    }

    private long start = -1L;
    private long wallStart;
    private long limitSince;
    private long reached = -1L;
    private long previous = -1L;
    private long lastStamp = -1L;
    private Config config;
    /**
     * This is the config in force when the episode qualified, and it is the one stored with the
     * record even if settings change later.
     */
    private Config fixed;
    private double distance;
    private double overDistance;
    private double previousGps;
    private double maximum;
    private boolean settingsChanged;
    private boolean incomplete;

    private void begin(long snapshotStart, long elapsedNow, long wallNow, Config config) {
        start = snapshotStart;
        // Example: elapsedNow 10000, snapshotStart 7000 and wallNow 1000000 give wallStart 997000.
        wallStart = wallNow - (elapsedNow - snapshotStart);
        limitSince = snapshotStart;
        this.config = config;
        fixed = null;
        reached = -1L;
        previous = -1L;
        maximum = 0.0d;
        distance = 0.0d;
        overDistance = 0.0d;
        settingsChanged = false;
        incomplete = false;
    }

    private void configure(Config next, long stamp) {
        if (config.same(next)) return;
        settingsChanged = true;
        if (!config.speedSame(next)) gap();
        // Moving limitSince to the change time keeps a shorter new limit from qualifying the
        // episode in the past: with start 0 and the limit changed from 5000 to 3000 at 4000, the
        // boundary is max(3000, 4000) = 4000.
        if (config.limitMs != next.limitMs) {
            limitSince = stamp;
        }
        config = next;
    }

    // Moment from which the episode counts as a violation.
    private long boundary() {
        return reached >= 0L ? reached : Math.max(start + config.limitMs, limitSince);
    }

    private void qualify(long stamp) {
        if (reached < 0L && stamp >= boundary()) {
            reached = boundary();
            fixed = config;
        }
    }

    /**
     * Also called from outside. It marks an open episode incomplete and drops previous, so the
     * next fix does not integrate across the gap.
     */
    void gap() {
        if (start >= 0L) incomplete = true;
        previous = -1L;
    }

    private void integrate(long stamp) {
        if (previous < 0L) return;
        long delta = stamp - previous;
        if (delta <= 0L) return;
        // A step of 4 s or more counts as a lost signal and is not integrated.
        if (delta >= 4000L) {
            gap();
            return;
        }
        // km/h times milliseconds gives kilometres after dividing by 3.6e6.
        distance += previousGps * delta / 3600000.0d;
        // Only the part of the step after the boundary is over distance: 90 km/h from 9000 to
        // 11000 with the boundary at 10000 adds 0.05 km to distance and 0.025 km to overDistance.
        long from = Math.max(previous, boundary());
        long overlap = Math.max(0L, stamp - from);
        overDistance += previousGps * overlap / 3600000.0d;
    }

    private Record record(long now, boolean interrupted) {
        // There is no record before qualification; incomplete in the record also covers
        // interruption.
        if (reached < 0L || now < reached) return null;
        return new Record(wallStart, now - start, now - reached, distance, overDistance,
                maximum, fixed, incomplete || interrupted, settingsChanged, interrupted);
    }

    private Record finish(long stamp, boolean interrupted) {
        qualify(stamp);
        Record record = record(stamp, interrupted);
        // lastStamp is not reset, so stamps must keep increasing across episodes; the counters are
        // cleared in begin.
        start = -1L;
        previous = -1L;
        reached = -1L;
        config = null;
        fixed = null;
        return record;
    }

    private static void validate(SpeedTimer.Snapshot snapshot, Config config) {
        if (snapshot.limitMs != config.limitMs) {
            throw new IllegalArgumentException("Configuration mismatch");
        }
    }

    Record sample(long stamp, long elapsedNow, long wallNow,
                  SpeedTimer.Snapshot snapshot, Config config) {
        validate(snapshot, config);
        if (stamp < 0L || stamp > elapsedNow || stamp <= lastStamp || !snapshot.gpsValid) {
            return null;
        }
        lastStamp = stamp;
        // An inactive timer closes the episode after integrating its last step; the result is null
        // if the episode never qualified.
        if (!snapshot.active) {
            if (start < 0L) return null;
            configure(config, stamp);
            integrate(stamp);
            return finish(stamp, false);
        }
        long timerStart = elapsedNow - snapshot.elapsedMs;
        if (start < 0L) begin(timerStart, elapsedNow, wallNow, config);
        // A different start means the timer restarted without an inactive sample in between.
        if (start != timerStart) throw new IllegalStateException("Timer episode mismatch");
        // configure runs before integrate, so a speed-setting change resets previous and the step
        // across it is not counted.
        configure(config, stamp);
        if (snapshot.uncertain) incomplete = true;
        integrate(stamp);
        qualify(stamp);
        previous = stamp;
        previousGps = snapshot.gps;
        maximum = Math.max(maximum, snapshot.corrected);
        return null;
    }

    void tick(long elapsedNow, long wallNow,
              SpeedTimer.Snapshot snapshot, Config config) {
        validate(snapshot, config);
        if (!snapshot.active || start < 0L) return;
        if (start != elapsedNow - snapshot.elapsedMs) {
            throw new IllegalStateException("Timer episode mismatch");
        }
        configure(config, elapsedNow);
        if (!snapshot.gpsValid) gap();
        if (snapshot.uncertain) incomplete = true;
        qualify(elapsedNow);
    }

    Record current(long now) {
        return start < 0L ? null : record(now, false);
    }

    Record stop(long now) {
        return start < 0L ? null : finish(Math.max(start, now), true);
    }
}
