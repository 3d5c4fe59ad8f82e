/*
 * Foreground service that feeds GPS fixes into a shared SpeedTimer and turns its state into status
 * text, spoken alerts, a notification, trip stats and history records. onStartCommand checks
 * permission and access, goes foreground, registers GPS updates and starts the tick.
 * onLocationChanged converts each fix to km/h and samples the timer, while the tick reads a
 * snapshot every 250 ms to drive alerts and the notification. The timer, stats, status and running
 * flag are static volatile fields; onDestroy clears them so the service ends stopped.
 */
package ru.zalsavo.wbspeed;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import ru.zalsavo.wbspeed.core.SpeedTimer;

public final class SpeedService extends Service implements LocationListener {
    /**
     * True only between a successful start and onDestroy. While it is false, the tick, fixes and
     * recovery requests are ignored.
     */
    static volatile boolean running;
    /**
     * Written by every tick and by start failures, and kept after the service stops, so the last
     * reason remains readable.
     */
    static volatile String status = "Контроль не запущен";
    /**
     * Created in onCreate and set to null in onDestroy; every use checks it for null first.
     */
    static volatile SpeedTimer timer;
    static volatile TripStats stats;

    private static final String CHANNEL = "monitor";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AlertSchedule alerts = new AlertSchedule();
    private final AlertDispatch dispatch = new AlertDispatch();
    private final AlertAudio.Player audio = new AlertAudio.Player(this, true);
    private final GpsNotice gpsNotice = new GpsNotice();
    private final TimerNotice timerNotice = new TimerNotice();
    /**
     * Cached automatic alert points for audioLimit, recomputed only when the limit in whole
     * seconds changes.
     */
    private int[] automaticPoints;
    private AlertAudio.Options audioOptions;
    /**
     * -1 matches no real limit, so the first tick always computes automaticPoints.
     */
    private int audioLimit = -1;
    /**
     * Null when the store could not be opened or after any history call throws; history work is
     * then skipped.
     */
    private HistoryRecorder history;
    private ViolationTracker.Config historyConfig;
    private LocationManager lm;
    /**
     * Elapsed time of the last access check; the tick checks again once 5 s have passed.
     */
    private long checked;
    /**
     * -1 means no notification has been posted yet, so the first tick posts at once.
     */
    private long lastNotification = -1;
    static final String ACTION_RECOVER =
            "ru.zalsavo.wbspeed.RECOVER_GPS";

    /**
     * Runs a history operation only while a recorder exists. Any RuntimeException reports the
     * failure and drops the recorder for the rest of this service's life, so speed control keeps
     * running without history.
     */
    private void safeHistory(Runnable operation) {
        if (history == null) return;
        try {
            operation.run();
        } catch (RuntimeException e) {
            ViolationStore.reportFailure();
            history = null;
        }
    }

    private void historyTick(long now, SpeedTimer.Snapshot snap) {
        safeHistory(() -> history.tick(
                now, System.currentTimeMillis(), snap, historyConfig));
    }

    private void historyGap() {
        safeHistory(() -> history.gap());
    }

    /**
     * A null key is ignored. Sound and alert keys reload audio options and silence any pending or
     * playing output.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settings =
            (p, key) -> {
        if (key == null) return;
        if (key.equals("sound") || key.startsWith("alert_")) {
            audioOptions = AlertAudio.read(this);
            audio.stop();
            dispatch.clear();
            timerNotice.clearPending();
        }
        // A timer setting first records a history tick under the old settings, then reconfigures.
        // An offset or threshold change also breaks continuity: stats get a gap, GPS and timer
        // notices are reset, and the timer is invalidated. A limit change alone keeps the current
        // count.
        if (timer != null
                && (key.equals("offset") || key.equals("upper")
                || key.equals("lower") || key.equals("limit"))) {
            long now = SystemClock.elapsedRealtime();
            if (running && history != null) historyTick(now, timer.snapshot(now));
            configure();
            if (!key.equals("limit")) {
                if (stats != null) stats.gap();
                alerts.resetGps();
                gpsNotice.reset();
                timerNotice.clearPending();
                // Audio stops only when the dispatcher reports that it cleared a notice.
                if (dispatch.resetTimerNotice()) audio.stop();
                if (dispatch.resetGpsNotice()) audio.stop();
                historyGap();
                timer.invalidateAt(SystemClock.elapsedRealtime());
            }
            if (running && history != null) {
                // Time is read again after the invalidation, so the closing tick reflects the new
                // settings.
                now = SystemClock.elapsedRealtime();
                historyTick(now, timer.snapshot(now));
            }
        }
    };

    /**
     * Runs on the main looper and reposts itself only at its very end. Any early return, such as
     * not running, no timer or failed access, ends the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running || timer == null) return;
            long now = SystemClock.elapsedRealtime();
            // Every 5 s access is renewed and checked. A failed check sets the status and stops
            // the service, and onDestroy does the cleanup.
            if (now - checked >= 5_000) {
                checked = now;
                PaidAccess.renewSoon(SpeedService.this);
                if (!LocalAccess.active(SpeedService.this)) {
                    status = "Лицензия недействительна";
                    stopSelf();
                    return;
                }
            }
            SpeedTimer.Snapshot s = timer.snapshot(now);
            // While GPS is invalid, each tick adds a gap to the trip stats, so the chart breaks
            // there.
            if (!s.gpsValid && stats != null) stats.gap();
            if (!s.gpsValid) {
                status = "GPS недоступен — контроль не гарантирован";
            } else if (s.uncertain && s.active) {
                status = "Отсчёт приблизительный: был перерыв GPS";
            } else status = s.active
                    ? "Превышение" : "Контроль активен";
            AlertAudio.Options options = audioOptions != null
                    ? audioOptions
                    : (audioOptions = AlertAudio.read(SpeedService.this));
            // The limit in whole seconds; for example, 180000 ms gives 180.
            int limit = (int) (s.limitMs / 1_000);
            if (audioLimit != limit) {
                audioLimit = limit;
                automaticPoints = AlertSchedule.automatic(limit);
            }
            int gpsEvent = gpsNotice.update(s.gpsValid, now);
            // Lost GPS cancels any pending recovery audio before new events are chosen.
            if (!s.gpsValid) audio.cancelRecovery();
            audio.cancelTimerNotice(s.active, s.gpsValid);
            // Custom points from settings replace the automatic ones derived from the limit.
            int event = alerts.tick(s.active, s.elapsedMs,
                    s.limitMs,
                    options.custom ? options.points : automaticPoints,
                    options.urgent, options.lead, options.period,
                    options.repeat, options.repeatDuration);
            event = AlertDispatch.normalEvent(s.remainingMs, event);
            int critical = AlertDispatch.finalEvent(options.emergency,
                    s.active, s.remainingMs, event);
            // Any unknown mode becomes OFF, which turns off the start or reset flag passed to the
            // dispatcher.
            int starting = TimerNotice.mode(
                    TimerNotice.START, options.timerStartMode,
                    options.timerResetMode);
            int resetting = TimerNotice.mode(
                    TimerNotice.RESET, options.timerStartMode,
                    options.timerResetMode);
            // Chooses at most one sound to play, and 0 means silence. timerNotice.take consumes
            // the pending start or reset event even when GPS is invalid.
            int speech = dispatch.next(now, s.active,
                    s.remainingMs == 0, s.gpsValid, gpsEvent,
                    options.enabled && options.volume > 0,
                    options.timer, options.gps, critical,
                    AlertAudio.gpsHold(options, AlertDispatch.GPS_LOST),
                    AlertAudio.gpsHold(options, AlertDispatch.GPS_RECOVERED),
                    timerNotice.take(s.gpsValid),
                    starting != TimerNotice.OFF,
                    resetting != TimerNotice.OFF,
                    AlertAudio.timerNoticeHold(
                            options, TimerNotice.START),
                    AlertAudio.timerNoticeHold(
                            options, TimerNotice.RESET));
            if (speech != 0) audio.play(options, speech);
            // Уведомление обновляется не чаще раза в две секунды.
            if (lastNotification < 0
                    || now - lastNotification >= 2_000) {
                lastNotification = now;
                // Сбой уведомления не должен отменить GPS-наблюдение.
                if (Build.VERSION.SDK_INT < 33
                        || checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Uses id 180, the same as startForeground, so it replaces the foreground
                    // notification text.
                    try {
                        ((NotificationManager) getSystemService(
                                NOTIFICATION_SERVICE)).notify(180,
                                notification(status));
                    } catch (Exception ignored) {
                    }
                }
            }
            // History receives every tick, including ticks without valid GPS.
            historyTick(now, s);
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Re-registers the GPS listener only while running with valid access, while the timer reports
     * invalid GPS, and when permission is granted and the provider is enabled. Removing updates
     * first avoids a second registration of the same listener. Failure only shows a toast, and the
     * service keeps running.
     */
    private void recoverGps() {
        if (!running || timer == null || lm == null
                || !LocalAccess.active(this)) return;
        if (timer.snapshot(SystemClock.elapsedRealtime()).gpsValid) return;
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
            lm.removeUpdates(this);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f,
                    this, Looper.getMainLooper());
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось повторно подключить GPS",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires timer to be set. The limit is read in seconds and passed to the history config in
     * milliseconds, so 180 becomes 180000.
     */
    private void configure() {
        SharedPreferences p = LocalAccess.prefs(this);
        int offset = p.getInt("offset", 0),
                upper = p.getInt("upper", 960),
                lower = p.getInt("lower", 950),
                limit = p.getInt("limit", 180);
        timer.configure(offset, upper, lower, limit);
        historyConfig = new ViolationTracker.Config(
                offset, upper, lower, limit * 1_000L);
    }

    /**
     * The options, stats and timer are created before configure, which writes into the timer. The
     * preference listener is registered last, after the state it changes exists.
     */
    @Override public void onCreate() {
        super.onCreate();
        audioOptions = AlertAudio.read(this);
        stats = new TripStats();
        timer = new SpeedTimer();
        configure();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Если базу открыть не удалось, контроль скорости всё равно
        // не блокируем: дальнейшие sample/tick будут безопасно пропущены.
        try {
            history = new HistoryRecorder(
                    ViolationStore.get(this));
        } catch (RuntimeException ignored) {
            ViolationStore.reportFailure();
        }
        LocalAccess.prefs(this)
                .registerOnSharedPreferenceChangeListener(settings);
    }

    /**
     * On API 26 and later the channel is created on every call; re-creating an existing channel is
     * harmless. The pending intent is immutable on API 23 and later.
     */
    private Notification notification(String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Контроль скорости",
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else b = new Notification.Builder(this);
        Intent i = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_IMMUTABLE : 0));
        return b.setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle("WB Speed").setContentText(text)
                .setContentIntent(pi).setOngoing(true).build();
    }

    /**
     * While running, a second start only acts on the recover action and never repeats setup. Every
     * path returns START_NOT_STICKY, so the system does not restart the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (running) {
            if (intent != null && ACTION_RECOVER.equals(intent.getAction()))
                recoverGps();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            status = "Нет разрешения на точную геолокацию";
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The service goes foreground before the access check, and an inactive result then
            // stops it.
            startForeground(180, notification("Ожидание GPS"));
            if (!LocalAccess.active(this)) {
                status = "Требуется активация";
                stopSelf();
                return START_NOT_STICKY;
            }
            // Resetting the check time delays the first access check in the tick by 5 s.
            checked = SystemClock.elapsedRealtime();
            // Set before registering for GPS and posting the tick, because both fixes and ticks
            // are ignored while it is false. Both catch blocks clear it again.
            running = true;
            status = "Ожидание GPS";
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0f, this, Looper.getMainLooper());
            handler.post(tick);
        } catch (SecurityException e) {
            status = "Нет разрешения на точную геолокацию";
            running = false;
            stopSelf();
        } catch (Exception e) {
            status = "GPS недоступен: проверьте разрешение и геолокацию";
            running = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onLocationChanged(Location l) {
        if (timer == null || !running) return;
        // A fix without speed, or one from a mock provider, counts as a GPS gap and invalidates
        // the timer rather than being sampled.
        if (!l.hasSpeed() || l.isFromMockProvider()) {
            if (stats != null) stats.gap();
            historyGap(); timer.invalidateAt(SystemClock.elapsedRealtime());
            return;
        }
        // The fix time in milliseconds on the same elapsed-realtime clock as now.
        long gpsNow = l.getElapsedRealtimeNanos() / 1_000_000L;
        long now = SystemClock.elapsedRealtime();
        // m/s to km/h: 25 m/s gives 90. The follow-up runs only when sample returns true.
        if (timer.sample(l.getSpeed() * 3.6, gpsNow, now)) {
            SpeedTimer.Snapshot s = timer.snapshot(now);
            timerNotice.accepted(s.active);
            audio.cancelTimerNotice(s.active, s.gpsValid);
            // An inactive timer restarts the alert schedule and silences any timer alert in
            // progress.
            if (!s.active) {
                alerts.reset();
                if (dispatch.resetTimer()) audio.stop();
            }
            if (stats != null) stats.sample(gpsNow, s.gps, s.corrected);
            safeHistory(() -> history.sample(gpsNow, now,
                    System.currentTimeMillis(), s, historyConfig));
        }
    }

    @Override public void onProviderDisabled(String provider) {
        historyGap();
        if (stats != null) stats.gap();
        if (timer != null)
            timer.invalidateAt(SystemClock.elapsedRealtime());
    }
    @Override public void onProviderEnabled(String provider) {}
    /**
     * Any status other than AVAILABLE is treated like a disabled provider.
     */
    @Override public void onStatusChanged(String provider, int state, Bundle extras) {
        if (state != LocationProvider.AVAILABLE) {
            historyGap();
            if (stats != null) stats.gap();
            if (timer != null)
                timer.invalidateAt(SystemClock.elapsedRealtime());
        }
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * History is stopped first, while the recorder still exists. Clearing running and removing the
     * handler callbacks ends the tick. The static timer and stats are set to null so readers see
     * no active session, and stopForeground(true) removes the notification.
     */
    @Override public void onDestroy() {
        safeHistory(() -> history.stop(
                SystemClock.elapsedRealtime()));
        history = null;
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (lm != null) try { lm.removeUpdates(this); } catch (Exception ignored) {}
        audio.close();
        LocalAccess.prefs(this)
                .unregisterOnSharedPreferenceChangeListener(settings);
        timer = null;
        stats = null;
        stopForeground(true);
        super.onDestroy();
    }
}
