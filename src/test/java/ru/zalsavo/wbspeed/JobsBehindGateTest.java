/*
 * Tests reach the jobs behind the licence gate: SpeedService's tick, ViolationStore paging, the
 * dashboard render, alert scheduling and dispatch, settings storage, formatting helpers and
 * licence rules. No licence is held at any point. Small reflection helpers read and write private
 * fields, including static ones when given a Class, and invoke private no-argument page methods of
 * MainActivity. Static state that outlives a test (the ViolationStore singleton and
 * SpeedService.timer) is reset before or after use, so each test sees its own.
 */
package ru.zalsavo.wbspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import ru.zalsavo.wbspeed.core.Licenses;
import ru.zalsavo.wbspeed.core.SpeedTimer;

/** The jobs behind the licence gate, driven through their own classes while the gate stays closed. */
@RunWith(RobolectricTestRunner.class)
public class JobsBehindGateTest {
    /**
     * When target is a Class, the field is looked up on that class and read as static with a null
     * receiver. Only fields declared on the exact runtime class are found, not inherited ones.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    /**
     * Same lookup as field; passing a Class writes a static field, which is how the ViolationStore
     * singleton is cleared.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    /**
     * Only private no-argument methods on MainActivity itself can be named. An exception thrown
     * inside arrives wrapped in InvocationTargetException.
     */
    static void open(MainActivity activity, String page) throws Exception {
        Method m = MainActivity.class.getDeclaredMethod(page);
        m.setAccessible(true);
        m.invoke(activity);
    }

    /**
     * Speeds are in metres per second: 20 m/s is 72 km/h and 30 m/s is 108 km/h. Each fix is
     * stamped with the current elapsed time, so advancing ShadowSystemClock between calls spaces
     * the fixes apart.
     */
    static Location fix(float metresPerSecond) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setSpeed(metresPerSecond);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A fresh store for this test's application; the singleton would keep an earlier test's. */
    static ViolationStore store(Context context) throws Exception {
        set(ViolationStore.class, "instance", null);
        set(ViolationStore.class, "failed", false);
        // Both static fields are cleared first, so get builds a new store on this test's
        // application.
        return ViolationStore.get(context);
    }

    /**
     * The callback adds rows, the more flag and the failed flag, in that order, so a completed
     * page is a three-element list. The wait is up to 50 rounds of 50 ms (2.5 s), idling the main
     * looper so the posted callback can run. If it never runs, the list comes back empty.
     */
    static List<Object> page(ViolationStore store, ViolationStore.Row after) throws Exception {
        List<Object> out = new ArrayList<>();
        store.loadPage(after, (rows, more, failed) -> { out.add(rows); out.add(more); out.add(failed); });
        for (int i = 0; i < 50 && out.isEmpty(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        return out;
    }

    /**
     * A 10 s limit keeps the excess short: the timed fixes below go past it by 3 s.
     */
    @Test public void monitoringTimesFixesRecordsTheViolationAndStopsWithoutLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        LocalAccess.prefs(app).edit().putInt("limit", 10).commit();
        ViolationStore store = store(app);
        ServiceController<SpeedService> controller = Robolectric.buildService(SpeedService.class).create();
        SpeedService service = controller.get();
        // Without a licence the start command sets the activation-required status and the service
        // stops itself.
        controller.startCommand(0, 1);
        assertEquals("Требуется активация", SpeedService.status);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());

        // From here the service runs as after an accepted start; its own ticks still check access.
        SpeedService.running = true;
        // tick is the service's private Runnable and is run by hand here instead of through the
        // looper.
        Runnable tick = (Runnable) field(service, "tick");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixes come 1 s apart for 15 seconds: 72 km/h at seconds 0 and 1, then 108 km/h from
        // second 2 through 14.
        for (int second = 0; second <= 14; second++) {
            service.onLocationChanged(fix(second < 2 ? 20f : 30f));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        set(service, "checked", SystemClock.elapsedRealtime());
        tick.run();
        assertEquals("Превышение", SpeedService.status);
        // Notification 180 carries the same text as the service status.
        assertEquals("Превышение", Shadows.shadowOf(notifications).getNotification(180)
                .extras.getCharSequence("android.text").toString());
        // The maximum is 30 m/s × 3.6 = 108 km/h.
        assertEquals(108.0, SpeedService.stats.snapshot(SystemClock.elapsedRealtime()).maximum, 0.01);
        // One fix back at 72 km/h ends the excess: the status returns to active and the timer
        // stops.
        service.onLocationChanged(fix(20f));
        tick.run();
        assertEquals("Контроль активен", SpeedService.status);
        assertFalse(SpeedService.timer.snapshot(SystemClock.elapsedRealtime()).active);
        // With no fix for 5 s, the next tick reports GPS unavailable.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        set(service, "checked", SystemClock.elapsedRealtime());
        tick.run();
        assertEquals("GPS недоступен — контроль не гарантирован", SpeedService.status);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A recover request with no licence leaves no location listener registered.
        controller.withIntent(new android.content.Intent(SpeedService.ACTION_RECOVER)).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(lm).getLocationUpdateListeners().isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tick.run();
        assertEquals("Лицензия недействительна", SpeedService.status);
        // The limit written to preferences after the run shows up in the live timer as 60 s =
        // 60_000 ms.
        LocalAccess.prefs(app).edit().putInt("limit", 60).commit();
        assertEquals(60_000, SpeedService.timer.snapshot(SystemClock.elapsedRealtime()).limitMs);
        // Destroying the service clears the static timer, so later tests start without it.
        controller.destroy();
        assertNull(SpeedService.timer);

        // One closed record is expected. It runs from the first 108 km/h fix at second 2 to the 72
        // km/h fix at second 15: 13 s in total, 13 − 10 = 3 s over the limit, and 13 s × 30 m/s =
        // 390 m = 0.39 km.
        List<Object> first = page(store, null);
        @SuppressWarnings("unchecked") List<ViolationStore.Row> rows = (List<ViolationStore.Row>) first.get(0);
        assertEquals(1, rows.size());
        ViolationTracker.Record record = rows.get(0).record;
        assertFalse(rows.get(0).open);
        assertEquals(13_000, record.totalMs);
        assertEquals(3_000, record.overMs);
        assertEquals(0.39, record.distanceKm, 0.001);
        assertEquals(108.0, record.maximum, 0.01);
    }

    @Test public void historyPagesOlderAndBackOverMoreRowsThanAPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViolationStore store = store(app);
        ViolationTracker.Config config = new ViolationTracker.Config(0, 960, 950, 180_000);
        // PAGE_SIZE + 2 rows are saved, one minute apart, with ids counting up from id-100.
        // Because id-126 is expected as the newest, PAGE_SIZE is 25 and there are 27 rows.
        for (int i = 0; i < ViolationStore.PAGE_SIZE + 2; i++)
            store.save("id-" + (100 + i), new ViolationTracker.Record(1_700_000_000_000L + i * 60_000L,
                    200_000, 20_000, 3.5, 0.5, 110.0, config, false, false, false), true);
        // The first page is the 25 newest rows, id-126 down to id-102, with more set to true.
        List<Object> first = page(store, null);
        @SuppressWarnings("unchecked") List<ViolationStore.Row> newest = (List<ViolationStore.Row>) first.get(0);
        assertEquals(ViolationStore.PAGE_SIZE, newest.size());
        assertEquals("id-126", newest.get(0).id);
        assertEquals(true, first.get(1));
        // Paging after the oldest row shown (id-102) gives the remaining id-101 and id-100, with
        // more and failed both false.
        List<Object> older = page(store, newest.get(newest.size() - 1));
        @SuppressWarnings("unchecked") List<ViolationStore.Row> rest = (List<ViolationStore.Row>) older.get(0);
        assertEquals(2, rest.size());
        assertEquals("id-101", rest.get(0).id);
        assertEquals(false, older.get(1));
        assertEquals(false, older.get(2));
        // 200_000 ms is 3 min 20 s, written "03:20". 3_725_000 ms is 1 h 2 min 5 s, written
        // "1:02:05" with the hour unpadded. Distance uses a decimal comma and two places, and NaN
        // speed prints a dash.
        assertEquals("03:20", HistoryFormat.duration(200_000));
        assertEquals("1:02:05", HistoryFormat.duration(3_725_000));
        assertEquals("3,50 км", HistoryFormat.distance(3.5));
        assertEquals("—", HistoryFormat.speed(Double.NaN));

        // The history page itself is behind the gate.
        MainActivity activity = Launcher.start();
        // Opening the history page only shows the activation button.
        open(activity, "showHistory");
        assertNotNull(Launcher.find(activity.getWindow().getDecorView(), "Активировать"));
    }

    @Test public void dashboardShowsTheValuesRenderIsGiven() throws Exception {
        MainActivity activity = Launcher.start();
        SpeedTimer timer = new SpeedTimer();
        long now = SystemClock.elapsedRealtime();
        // Two samples 1 s apart, 50 then 100; the render is expected to show the latest speed,
        // 100.0.
        timer.sample(50.0, now - 1_000, now);
        timer.sample(100.0, now, now);
        SpeedService.timer = timer;
        try {
            open(activity, "showDashboard");
            set(activity, "lastLicenseCheck", SystemClock.elapsedRealtime());
            open(activity, "render");
            View screen = activity.getWindow().getDecorView();
            assertNotNull(Launcher.find(screen, "GPS: 100.0 · поправка +0.0"));
            // "03:00" is 180 s, the limit preference's default of 180.
            assertNotNull(Launcher.find(screen, "Осталось: 03:00"));
            // The speed view's private value field holds the same text as the screen.
            assertEquals("100.0", field(field(activity, "speed"), "value"));
        } finally {
            // SpeedService.timer is static, so it is cleared even when an assertion fails, keeping
            // it out of later tests.
            SpeedService.timer = null;
        }
        // At 59_001 ms, passing true gives "01:00" and false gives "00:59". An hour stays in
        // minutes, as "60:00".
        assertEquals("01:00", DashboardFormat.clock(59_001, true));
        assertEquals("00:59", DashboardFormat.clock(59_001, false));
        assertEquals("60:00", DashboardFormat.clock(3_600_000, false));
        assertEquals("~00:10", DashboardFormat.main(false, false, true, false, 10_000, 0));
        assertEquals("Осталось: 00:00 · Лимит достигнут", DashboardFormat.secondary(false, true, true, false, 180_000, 0));
        // Progress is per mille: 45 s of 60 s gives 45/60 × 1000 = 750. Passing true as the first
        // argument gives 0.
        assertEquals(750, DashboardFormat.progress(false, 45_000, 60_000));
        assertEquals(0, DashboardFormat.progress(true, 90_000, 60_000));
        // At 45 s of 60 s the phase is CAUTION, at 60 s of 60 s it is URGENT, and the third case
        // gives DANGER.
        assertEquals(DesignPolicy.CAUTION, DesignPolicy.timerPhase(true, true, false, 45_000, 60_000));
        assertEquals(DesignPolicy.URGENT, DesignPolicy.timerPhase(true, true, false, 60_000, 60_000));
        assertEquals(DesignPolicy.DANGER, DesignPolicy.timerPhase(true, false, true, 0, 60_000));
        assertEquals(-3 + 50, DesignPolicy.fitDial(50, 93, 100, 3, 10, 90));
    }

    @Test public void alertsComeInOrderAndNoticesFollowTheirModes() {
        assertArrayEquals(new int[] {30, 90, 120}, AlertSchedule.automatic(150));
        // "1:30" is 90 s, and the repeated 45 appears once, so the result is the sorted {45, 90}.
        // "1:60", 3601, a trailing comma and non-numbers each throw.
        assertArrayEquals(new int[] {45, 90}, AlertSchedule.parse("1:30, 45 45"));
        for (String bad : new String[] {"1:60", "3601", "1:00,", "x"}) {
            try { AlertSchedule.parse(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        // One timer run through the same steps as SpeedService's tick: limit 180 s, urgent 15 s
        // every 2 s, repeat every 10 s after the limit.
        AlertSchedule schedule = new AlertSchedule();
        // One dispatch instance carries state from step to step, as it would across the service's
        // ticks.
        AlertDispatch dispatch = new AlertDispatch();
        int[] points = AlertSchedule.automatic(180);
        List<Integer> order = new ArrayList<>();
        // The loop steps every 250 ms up to 200 s; remaining stays at 0 once 180 s have passed.
        for (long elapsed = 0; elapsed <= 200_000; elapsed += 250) {
            long remaining = Math.max(0, 180_000 - elapsed);
            int n = AlertDispatch.normalEvent(remaining, schedule.tick(true, elapsed, 180_000, points, true, 15, 2, 10, 0));
            int e = AlertDispatch.finalEvent(true, true, remaining, n);
            int played = dispatch.next(elapsed, true, remaining == 0, true, 0, true, true, true, e, 650, 650);
            // Only non-zero plays that differ from the last recorded one are kept, so an event
            // played on many steps counts once.
            if (played != 0 && (order.isEmpty() || order.get(order.size() - 1) != played)) order.add(played);
        }
        assertEquals(List.of(AlertDispatch.MINUTE_TWO, AlertDispatch.MINUTE_ONE, AlertDispatch.HALF_MINUTE,
                AlertSchedule.URGENT, AlertDispatch.EMERGENCY, AlertSchedule.END, AlertSchedule.REPEAT), order);
        // A GPS loss waits for no one.
        assertEquals(AlertDispatch.GPS_LOST, dispatch.next(300_000, true, true, false, GpsNotice.LOST, true, true, true, AlertSchedule.REPEAT, 650, 650));

        GpsNotice gps = new GpsNotice();
        // With no fix before, a missing fix at 0 is not a loss. The loss at 200 is reported once,
        // and a second miss at 300 gives NONE.
        assertEquals(GpsNotice.NONE, gps.update(false, 0));
        assertEquals(GpsNotice.NONE, gps.update(true, 100));
        assertEquals(GpsNotice.LOST, gps.update(false, 200));
        assertEquals(GpsNotice.NONE, gps.update(false, 300));
        assertEquals(GpsNotice.NONE, gps.update(true, 400));
        assertEquals(GpsNotice.NONE, gps.update(true, 1_399));
        // A fix returned at 400 is reported as RECOVERED only at 1_400, 1_000 ms later; at 1_399
        // it is still NONE.
        assertEquals(GpsNotice.RECOVERED, gps.update(true, 1_400));

        TimerNotice notice = new TimerNotice();
        assertEquals(TimerNotice.TONE, TimerNotice.mode(TimerNotice.START, 1, 0));
        assertEquals(TimerNotice.OFF, TimerNotice.mode(TimerNotice.START, 7, 0));
        assertEquals(TimerNotice.OFF, TimerNotice.mode(TimerNotice.RESET, 0, 2));
        // take hands out START once after an accepted start; after a refusal it gives 0, and 0
        // again on the next call.
        notice.accepted(true);
        assertEquals(TimerNotice.START, notice.take(true));
        notice.accepted(false);
        assertEquals(0, notice.take(false));
        assertEquals(0, notice.take(true));

        // The raw GPS sounds can't play here, so the player falls back to its tone.
        ShadowToneGenerator.reset();
        // Playback is through the app's saved sound options, read from preferences.
        new AlertAudio.Player(RuntimeEnvironment.getApplication(), true)
                .play(AlertAudio.read(RuntimeEnvironment.getApplication()), AlertDispatch.GPS_LOST);
        assertEquals(ToneGenerator.TONE_PROP_NACK, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test public void settingsPagesStayBehindTheGateAndSpeedPageNeedsGps() throws Exception {
        MainActivity activity = Launcher.start();
        View screen = activity.getWindow().getDecorView();
        // The about page is opened before each page, so every gated page is entered from the same
        // place and must show only the activation button.
        for (String page : new String[] {"showSettings", "showAppearance", "showWidgetSettings",
                "showSoundSettings", "showSubscriptionSettings", "showUpdateSettings"}) {
            open(activity, "showAboutSettings");
            open(activity, page);
            assertNotNull(page, Launcher.find(screen, "Активировать"));
        }
        open(activity, "showAboutSettings");
        assertNotNull(Launcher.find(screen, "XT 3.0"));
        assertNotNull(Launcher.find(screen, "Назад"));

        open(activity, "showControlSettings");
        // With no timer set, the control page refuses to open and shows the GPS toast.
        assertEquals("Настройки доступны при достоверном GPS", ShadowToast.getTextOfLatestToast());
        SpeedTimer timer = new SpeedTimer();
        long now = SystemClock.elapsedRealtime();
        timer.sample(50.0, now, now);
        SpeedService.timer = timer;
        try {
            open(activity, "showControlSettings");
            List<EditText> fields = new ArrayList<>();
            // The text fields are collected in layout order. From the saved keys they are offset,
            // upper, lower and limit.
            for (android.widget.TextView view : Launcher.textViews(screen, new ArrayList<>()))
                if (view instanceof EditText) fields.add((EditText) view);
            fields.get(0).setText("1,5");
            fields.get(1).setText("90");
            fields.get(2).setText("85");
            fields.get(3).setText("4000");
            Launcher.find(screen, "Сохранить").performClick();
            // A limit of 4000 is outside 10–3600, so nothing is saved and the limit reads as its
            // default of 180.
            assertEquals("Проверьте значения: поправка ±20, пороги 0–200, лимит 10–3600", ShadowToast.getTextOfLatestToast());
            assertEquals(180, LocalAccess.prefs(activity).getInt("limit", 180));
            fields.get(3).setText("120");
            Launcher.find(screen, "Сохранить").performClick();
            // "1,5" is stored as 15, so the offset is kept in tenths and a decimal comma is
            // accepted. The thresholds 90 and 85 are stored as 900 and 850.
            assertEquals(15, LocalAccess.prefs(activity).getInt("offset", 0));
            assertEquals(900, LocalAccess.prefs(activity).getInt("upper", 0));
            assertEquals(850, LocalAccess.prefs(activity).getInt("lower", 0));
            assertEquals(120, LocalAccess.prefs(activity).getInt("limit", 0));
        } finally {
            SpeedService.timer = null;
        }

        DashboardUi.Options look = DashboardUi.read(activity);
        look.theme = 4; look.size = 120; look.reverse = true;
        assertTrue(look.save(activity));
        DashboardUi.Options back = DashboardUi.read(activity);
        assertEquals(4, back.theme); assertEquals(120, back.size); assertTrue(back.reverse);
        // Stored out-of-range values 9 and 5 read back as theme 4 and brightness 10.
        LocalAccess.prefs(activity).edit().putInt("ui_theme", 9).putInt("ui_brightness", 5).commit();
        assertEquals(4, DashboardUi.read(activity).theme);
        assertEquals(10, DashboardUi.read(activity).brightness);

        AlertAudio.Options sound = AlertAudio.read(activity);
        sound.custom = true; sound.moments = "0:30, 1:59";
        // With a 120 s limit, "0:30, 1:59" saves as {30, 119}; "2:00" is 120, equal to the limit,
        // so it throws.
        assertTrue(sound.save(activity, 120));
        assertArrayEquals(new int[] {30, 119}, AlertAudio.read(activity).points);
        sound.moments = "0:30, 2:00";
        try { sound.save(activity, 120); fail("moment at the limit"); } catch (IllegalArgumentException expected) { }
    }

    @Test public void licenceRulesHoldAtTheirEdges() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String device = Licenses.id(new SecureRandom()), other = Licenses.id(new SecureRandom());
        String token = Licenses.issue(keys.getPrivate(), device, 2_000_000_000L);
        // A token issued to expire at 2_000_000_000 verifies one second earlier but not at
        // 2_000_000_000 itself, and not for another device id or with its last character changed.
        assertTrue(Licenses.verify(keys.getPublic(), device, token, 1_999_999_999L));
        assertFalse(Licenses.verify(keys.getPublic(), other, token, 1_999_999_999L));
        assertFalse(Licenses.verify(keys.getPublic(), device, token, 2_000_000_000L));
        char last = token.charAt(token.length() - 1);
        String changed = token.substring(0, token.length() - 1) + (last == '0' ? '1' : '0');
        assertFalse(Licenses.verify(keys.getPublic(), device, changed, 1_999_999_999L));
        // A token issued with 0 still verifies at 4_000_000_000.
        assertTrue(Licenses.verify(keys.getPublic(), device, Licenses.issue(keys.getPrivate(), device, 0), 4_000_000_000L));
        // The app's own key did not sign it, so the app refuses it.
        assertFalse(LocalAccess.verify(RuntimeEnvironment.getApplication(), token));

        long server = 1_800_000_000L;
        // Server + 90 is server plus (5_090_000 − 5_000_000) ms, which is 90 s. Raising that
        // argument to 5_300_000 gives 0 instead.
        assertEquals(server + 90, TrialClock.now(server, 1_000, 5_000_000, 61_000, 5_090_000, -1, -1));
        assertEquals(0, TrialClock.now(server, 1_000, 5_000_000, 61_000, 5_300_000, -1, -1));
        // With those arguments at 0 and both last arguments at 3, the result is server plus
        // (61_000 − 1_000) ms = 60 s. The result is 0 when the last arguments differ, or when
        // 61_000 and 1_000 swap places.
        assertEquals(server + 60, TrialClock.now(server, 1_000, 0, 61_000, 0, 3, 3));
        assertEquals(0, TrialClock.now(server, 1_000, 0, 61_000, 0, 3, 4));
        assertEquals(0, TrialClock.now(server, 61_000, 0, 1_000, 0, 3, 3));

        long day = DailyLeasePolicy.DAY;
        // A lease 60 before now is not due, while one a full DAY old is. A third argument 60
        // before now holds it back, one RETRY back lets it through, and one after now also lets it
        // through.
        assertFalse(DailyLeasePolicy.due(10 * day, 10 * day - 60, 0));
        assertTrue(DailyLeasePolicy.due(10 * day, 9 * day, 0));
        assertFalse(DailyLeasePolicy.due(10 * day, 9 * day, 10 * day - 60));
        assertTrue(DailyLeasePolicy.due(10 * day, 9 * day, 10 * day - DailyLeasePolicy.RETRY));
        assertTrue(DailyLeasePolicy.due(10 * day, 9 * day, 11 * day));

        // "abc" and "0000000000000ABC" give the same device, so short ids are zero-padded and case
        // is ignored. Each listed value, including null, empty and a 17-character id, throws.
        assertEquals(TrialIdentity.from("abc").device, TrialIdentity.from("0000000000000ABC").device);
        for (String bad : new String[] {null, "", "xyz", "0", "ffffffffffffffff", "9774d56d682e549c", "12345678901234567"}) {
            try { TrialIdentity.from(bad); fail(String.valueOf(bad)); } catch (IllegalArgumentException expected) { }
        }
    }
}
