/*
 * Persists speeding-episode records in a local SQLite table and reads them back newest first, one
 * page at a time. All database work (opening, recovery, writes and reads) runs on one
 * single-thread executor, so tasks run in submission order and the recovered flag needs no
 * locking. The constructor queues the open first, so rows left open by an earlier process are
 * closed before any save queued later. Writes and reads never throw to the caller: any runtime
 * failure sets a process-wide flag that hasFailure reports, and page results are delivered on the
 * main thread.
 */
package ru.zalsavo.wbspeed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ViolationStore implements HistoryRecorder.Sink {
    /**
     * Called on the main thread; on a read failure rows is empty, hasMore is false and
     * storageFailed is true.
     */
    interface PageCallback {
        void loaded(List<Row> rows, boolean hasMore, boolean storageFailed);
    }

    /**
     * One stored episode; open is true while its last save had finished false and recovery has not
     * closed it.
     */
    static final class Row {
        final String id;
        final ViolationTracker.Record record;
        final boolean open;

        Row(String id, ViolationTracker.Record record, boolean open) {
            this.id = id;
            this.record = record;
            this.open = open;
        }
    }

    static final int PAGE_SIZE = 25;
    private static ViolationStore instance;
    /**
     * Volatile because it is set on the worker thread and read from any thread; once set it stays
     * set for the process.
     */
    private static volatile boolean failed;

    private final Helper helper;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean recovered;

    private ViolationStore(Context context) {
        helper = new Helper(context);
        // Queued here so the open and the recovery update run before any save or load queued
        // afterwards.
        worker.execute(() -> {
            try {
                database();
            } catch (RuntimeException ignored) {
                reportFailure();
            }
        });
    }

    /**
     * Creates one store per process from the application context; synchronized so two threads
     * cannot build two helpers and executors.
     */
    static synchronized ViolationStore get(Context context) {
        if (instance == null) instance = new ViolationStore(context.getApplicationContext());
        return instance;
    }

    static boolean hasFailure() {
        return failed;
    }

    static void reportFailure() {
        failed = true;
        Log.w("WBHistory", "Local history operation failed");
    }

    /**
     * Recovery runs on the first successful call only; if it throws, recovered stays false and the
     * next task tries again.
     */
    private SQLiteDatabase database() {
        SQLiteDatabase writable = helper.getWritableDatabase();
        if (recovered) return writable;
        // Rows still open from a previous process were cut short; close them as interrupted.
        ContentValues closed = new ContentValues();
        closed.put("open", 0);
        closed.put("incomplete", 1);
        closed.put("interrupted", 1);
        writable.update("violations", closed, "open=1", null);
        recovered = true;
        return writable;
    }

    @Override
    public void save(String id, ViolationTracker.Record record, boolean finished) {
        worker.execute(() -> {
            try {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("wall_start", record.wallStart);
                values.put("total_ms", record.totalMs);
                values.put("over_ms", record.overMs);
                values.put("distance_km", record.distanceKm);
                values.put("over_km", record.overKm);
                values.put("maximum", record.maximum);
                values.put("offset_tenths", record.config.offset);
                values.put("upper_tenths", record.config.upper);
                values.put("lower_tenths", record.config.lower);
                values.put("limit_ms", record.config.limitMs);
                values.put("incomplete", record.incomplete ? 1 : 0);
                values.put("settings_changed", record.settingsChanged ? 1 : 0);
                values.put("interrupted", record.interrupted ? 1 : 0);
                values.put("open", finished ? 0 : 1);
                // Rows are keyed by id with CONFLICT_REPLACE, so repeated saves of one episode
                // overwrite a single row, and a finished save flips open to 0. A return of -1
                // means the insert failed and is turned into an exception so it reaches
                // reportFailure.
                if (database().insertWithOnConflict("violations", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                    throw new IllegalStateException("History write failed");
                }
            } catch (RuntimeException ignored) {
                reportFailure();
            }
        });
    }

    /**
     * Pass null for the first page and the last row of the previous page afterwards; order is
     * wall_start DESC, id DESC.
     */
    void loadPage(Row after, PageCallback callback) {
        worker.execute(() -> {
            List<Row> rows = new ArrayList<>();
            boolean hasMore = false;
            boolean storageFailed = false;
            Cursor cursor = null;
            try {
                String selection = null;
                String[] args = null;
                if (after != null) {
                    // Keyset pagination: continue strictly after the last row of the previous page.
                    selection = "(wall_start < ?) OR (wall_start = ? AND id < ?)";
                    args = new String[]{
                            Long.toString(after.record.wallStart),
                            Long.toString(after.record.wallStart),
                            after.id
                    };
                }
                // One extra row is fetched to tell whether another page exists.
                cursor = database().query("violations", new String[]{"id", "wall_start",
                                "total_ms", "over_ms", "distance_km", "over_km", "maximum",
                                "offset_tenths", "upper_tenths", "lower_tenths", "limit_ms",
                                "incomplete", "settings_changed", "interrupted", "open"},
                        selection, args, null, null, "wall_start DESC, id DESC",
                        Integer.toString(PAGE_SIZE + 1));
                while (cursor.moveToNext()) {
                    // With a limit of 26, finding a 26th row sets hasMore and leaves that row out
                    // of this page.
                    if (rows.size() == PAGE_SIZE) {
                        hasMore = true;
                        break;
                    }
                    // Column indices follow the projection order: 0 is id, 1 to 6 the record
                    // values, 7 to 10 the config, 11 to 14 the flags.
                    ViolationTracker.Config config = new ViolationTracker.Config(
                            cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
                            cursor.getLong(10));
                    ViolationTracker.Record record = new ViolationTracker.Record(
                            cursor.getLong(1), cursor.getLong(2), cursor.getLong(3),
                            cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6),
                            config, cursor.getInt(11) != 0, cursor.getInt(12) != 0,
                            cursor.getInt(13) != 0);
                    rows.add(new Row(cursor.getString(0), record, cursor.getInt(14) != 0));
                }
            } catch (RuntimeException ignored) {
                // A partial page is discarded so the callback never sees half a result.
                rows.clear();
                hasMore = false;
                storageFailed = true;
                reportFailure();
            } finally {
                if (cursor != null) cursor.close();
            }
            // The posted lambda may only capture effectively final locals, so the results are
            // copied here.
            boolean more = hasMore;
            boolean readFailed = storageFailed;
            new Handler(Looper.getMainLooper()).post(() -> callback.loaded(rows, more,
                    readFailed));
        });
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "wb_speed_history.sqlite", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE violations ("
                    + "id TEXT PRIMARY KEY NOT NULL,"
                    + "wall_start INTEGER NOT NULL,"
                    + "total_ms INTEGER NOT NULL,"
                    + "over_ms INTEGER NOT NULL,"
                    + "distance_km REAL NOT NULL,"
                    + "over_km REAL NOT NULL,"
                    + "maximum REAL NOT NULL,"
                    + "offset_tenths INTEGER NOT NULL,"
                    + "upper_tenths INTEGER NOT NULL,"
                    + "lower_tenths INTEGER NOT NULL,"
                    + "limit_ms INTEGER NOT NULL,"
                    + "incomplete INTEGER NOT NULL,"
                    + "settings_changed INTEGER NOT NULL,"
                    + "interrupted INTEGER NOT NULL,"
                    + "open INTEGER NOT NULL)");
            // The descending index backs the newest-first ordering and the wall_start range used
            // by loadPage.
            db.execSQL("CREATE INDEX violations_date ON violations(wall_start DESC)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change makes opening throw, which the worker tasks catch and report as a
            // storage failure.
            throw new IllegalStateException("History migration required");
        }
    }
}
