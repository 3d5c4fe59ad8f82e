/*
 * Feeds GPS samples and timer ticks into a ViolationTracker and hands the resulting record to a
 * Sink under a random id. The id lasts until that record is saved as finished. Unfinished records
 * are saved again under the same id, at most once every CHECKPOINT_MS of elapsed time. A finished
 * save always goes through, then clears the id so the next record gets a new one.
 */
package ru.zalsavo.wbspeed;

import java.util.UUID;

import ru.zalsavo.wbspeed.core.SpeedTimer;

final class HistoryRecorder {
    static final long CHECKPOINT_MS = 5_000L;

    interface Sink {
        void save(String id, ViolationTracker.Record record, boolean finished);
    }

    private final Sink sink;
    private final ViolationTracker tracker = new ViolationTracker();
    private String id;
    private long lastSaved = -1L;

    HistoryRecorder(Sink sink) {
        this.sink = sink;
    }

    // Unfinished records are checkpointed at most once per CHECKPOINT_MS.
    private void save(ViolationTracker.Record record, long elapsed, boolean finished) {
        if (record == null) return;
        // The first save of a record always passes because id is null. After a save at 10,000 ms,
        // the next checkpoint is no earlier than 15,000 ms.
        if (!finished && id != null && elapsed - lastSaved < CHECKPOINT_MS) return;
        if (id == null) id = UUID.randomUUID().toString();
        sink.save(id, record, finished);
        lastSaved = elapsed;
        if (finished) {
            id = null;
            lastSaved = -1L;
        }
    }

    void sample(long stamp, long elapsed, long wall, SpeedTimer.Snapshot snapshot,
                ViolationTracker.Config config) {
        ViolationTracker.Record stopped = tracker.sample(
                stamp, elapsed, wall, snapshot, config);
        // A record the tracker closed is saved as finished. Otherwise the open record is
        // checkpointed only while the snapshot is active with valid GPS.
        if (stopped != null) {
            save(stopped, elapsed, true);
        } else if (snapshot.active && snapshot.gpsValid) {
            save(tracker.current(stamp), elapsed, false);
        }
    }

    void tick(long elapsed, long wall, SpeedTimer.Snapshot snapshot,
              ViolationTracker.Config config) {
        tracker.tick(elapsed, wall, snapshot, config);
        ViolationTracker.Record record = tracker.current(elapsed);
        // A tick starts saving a record only once its overMs reaches 4,000 ms. After an id exists,
        // every tick may checkpoint, subject to the interval.
        if (record != null && (id != null || record.overMs >= 4_000L)) {
            save(record, elapsed, false);
        }
    }

    void gap() {
        tracker.gap();
    }

    void stop(long elapsed) {
        // A null record from the tracker is ignored by save.
        save(tracker.stop(elapsed), elapsed, true);
    }
}
