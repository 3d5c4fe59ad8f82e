/*
 * Builds every screen of the app in code on one scrolling root: a splash, activation, the live
 * speed dashboard, violation history and several settings pages. Each screen starts with base(),
 * which tears down the previous view tree, reloads the saved palette and clears the page flags.
 * The dashboard reads SpeedService's static timer, stats and status on a 250 ms handler loop and
 * paints dials, tiles, a graph and a progress bar from them. Settings live in LocalAccess.prefs
 * and are written only by explicit save buttons. License state is checked on entry to most pages,
 * on resume and every five seconds while the dashboard renders.
 */
package ru.zalsavo.wbspeed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ru.zalsavo.wbspeed.core.SpeedTimer;
import ru.zalsavo.wbspeed.update.Updater;

/**
 * Single activity that swaps whole view trees instead of starting other activities. The flags
 * dashboard, settingsPage and historyPage record which kind of page is shown, and render,
 * onBackPressed and onConfigurationChanged all depend on them.
 */
public final class MainActivity extends Activity {

    /**
     * These colour fields are not final because applyPalette overwrites BG, PANEL, WHITE, MUTED,
     * PURPLE, BORDER and CONTROL from the saved theme each time a screen is built. The literals
     * here apply only until the first base() call.
     */
    private int BG = 0xFF101017;
    private int WHITE = 0xFFF2EFF7;
    private int MUTED = 0xFFB4ADBF;
    private int PURPLE = 0xFFC084FC;
    private int GREEN = 0xFF4ADE80;
    private int YELLOW = 0xFFFBBF24;
    private int RED = 0xFFFB7185;
    private int PANEL = 0xFF1D1C28;
    private int BORDER = 0xFF353144;
    private int CONTROL = 0xFF30283E;

    /**
     * Preference keys for the optional dashboard parts, indexed by position. Indices 0 to 4 are
     * the value tiles and line up with infoViews and the names array in buildExtras. Index 5 is
     * the speed graph and index 6 is the GPS detail line. WIDGET_NAMES must stay in the same
     * order, because showWidgetSettings pairs the two arrays by index.
     */
    private static final String[] WIDGET_KEYS = {
            "ui_average", "ui_maximum", "ui_moving", "ui_clock", "ui_license", "ui_graph", "ui_gps_detail"
    };
    private static final String[] WIDGET_NAMES = {
            "Средняя скорость", "Максимальная скорость", "Время движения",
            "Текущее время", "Состояние подписки", "График скорости",
            "GPS-скорость и поправка"
    };

    /**
     * Created on the main thread with the activity, so the refresh loop and the splash delay both
     * run on the UI thread. onDestroy clears every callback posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Plays unsaved sound settings as previews. It is closed whenever base() rebuilds a screen and
     * on pause and destroy, so a preview never keeps playing on another page.
     */
    private final AlertAudio.Player previewAudio = new AlertAudio.Player(this, false);
    private Updater updater;
    private LinearLayout root;
    private boolean settingsPage;
    /**
     * When true, Back returns through open() instead of finishing the activity. base() clears both
     * flags, and each settings or history builder sets its own flag afterwards.
     */
    private boolean historyPage;
    /**
     * True only while the dashboard is shown. base() reads it to choose FitScroll, and render,
     * startMonitor and recoverMonitor return early when it is false.
     */
    private boolean dashboard;
    private DashboardUi.Options appearance;
    private DashboardUi.Dial speed;
    private DashboardUi.Dial time;
    private SpeedGraph speedGraph;
    private LinearLayout gpsActions;
    private TextView gpsAction;
    private TextView gps;
    private TextView remaining;
    private TextView status;
    private ProgressBar bar;
    /**
     * paidBusy and trialBusy keep license and trial network requests mutually exclusive. Each
     * request checks both flags and returns if either is set.
     */
    private boolean paidBusy;
    private boolean trialBusy;
    /**
     * These make the automatic trial check and the automatic restore run at most once per activity
     * instance, even though showActivation can be rebuilt many times.
     */
    private boolean trialAttempted;
    private boolean restoreAttempted;
    /**
     * Caches the colour currently baked into the progress bar drawable, so render rebuilds the
     * drawable only when the timer colour actually changes.
     */
    private int barColor;
    /**
     * Starts at 0, so the first render tick always performs the five-second license check, because
     * elapsedRealtime is already larger than 5000 by then.
     */
    private long lastLicenseCheck;
    /**
     * Starts at -1000, so the first renderExtras call always passes the one-second gate (now -
     * (-1000) >= 1000 for any non-negative now). buildExtras resets it to the same value.
     */
    private long lastExtras = -1000;
    /**
     * One slot per value tile: 0 is the average, 1 the maximum, 2 the moving time, 3 the clock and
     * 4 the subscription. A slot stays null when its tile is hidden, and putInfo skips null slots.
     */
    private final TextView[] infoViews = new TextView[5];
    /**
     * Self-rescheduling tick that keeps running while the activity is resumed, whatever page is
     * shown. render returns at once off the dashboard, so the loop costs little there.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 1.5, 5 dp
     * gives 7.5 + 0.5 = 8 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * setTextSize with a single argument uses sp units, so the sizes passed throughout are scaled
     * by the user's font setting.
     */
    private TextView text(String value, int sp, int color) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(sp);
        item.setTextColor(color);
        item.setGravity(Gravity.CENTER);
        return item;
    }

    /**
     * Every child added this way spans the parent's width and takes its own height, which is why
     * most pages are a single vertical stack.
     */
    private void add(LinearLayout layout, View view) {
        layout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rounded rectangle used for panels, buttons and fields. A stroke of 0 means no border, and
     * the border is always 1 dp wide.
     */
    private GradientDrawable surface(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * StateListDrawable picks the first matching state set, so the disabled entry must come before
     * pressed and focused. The empty set goes last as the fallback.
     */
    private void styleButton(Button button) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                surface(PANEL, 12, BORDER));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                surface(BORDER, 12, PURPLE));
        drawable.addState(new int[]{android.R.attr.state_focused},
                surface(CONTROL, 12, PURPLE));
        drawable.addState(new int[]{},
                surface(CONTROL, 12, BORDER));
        button.setBackground(drawable);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{MUTED, WHITE}));
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
    }

    /**
     * Wraps the Runnable in a click listener so callers can pass method references such as
     * this::showSettings.
     */
    private Button button(String label, Runnable action) {
        Button item = new Button(this);
        item.setText(label);
        styleButton(item);
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * Adds a 1 px wide invisible view whose height is the given dp, used as vertical spacing
     * between stacked children.
     */
    private void space(LinearLayout layout, int dp) {
        View view = new View(this);
        layout.addView(view, new LinearLayout.LayoutParams(1, dp(dp)));
    }

    private void styleField(EditText edit) {
        edit.setTextColor(WHITE);
        edit.setHintTextColor(MUTED);
        edit.setBackground(surface(PANEL, 12, BORDER));
        edit.setPadding(dp(12), dp(8), dp(12), dp(8));
        edit.setMinHeight(dp(48));
    }

    /**
     * Vertical container with the rounded panel surface, used for dashboard cards and history
     * cards.
     */
    private LinearLayout panel() {
        LinearLayout layout = col();
        layout.setBackground(surface(PANEL, 16, BORDER));
        layout.setPadding(dp(10), dp(8), dp(10), dp(8));
        return layout;
    }

    /**
     * The second layer is a ClipDrawable, so ProgressBar reveals only a fraction of the coloured
     * fill that matches its progress level. The background and progress ids let ProgressBar find
     * the two layers. render calls this again with a new colour when the timer phase changes.
     */
    private void styleProgress(ProgressBar view, int progress) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                surface(BORDER, 4, 0),
                new ClipDrawable(surface(progress, 4, 0), Gravity.LEFT, ClipDrawable.HORIZONTAL)
        });
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        view.setProgressDrawable(drawable);
    }

    /**
     * Base vertical layout: children are centred horizontally and the layout has padding on all
     * sides.
     */
    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(12), dp(6), dp(12), dp(6));
        return layout;
    }

    /**
     * Reads the saved options on every screen build, so appearance changes saved on one page show
     * on the next page built. Palette positions 0 to 6 map to background, panel, text, muted text,
     * accent, border and control colours. The options object is kept in appearance for later use
     * by render and CheckMark.
     */
    private void applyPalette() {
        appearance = DashboardUi.read(this);
        int[] palette = appearance.palette();
        BG = palette[0];
        PANEL = palette[1];
        WHITE = palette[2];
        MUTED = palette[3];
        PURPLE = palette[4];
        BORDER = palette[5];
        CONTROL = palette[6];
    }

    /**
     * Immersive fullscreen and the brightness override apply only to the dashboard. Other pages
     * get flags 0 and BRIGHTNESS_OVERRIDE_NONE. Saved brightness is a percentage, so 60 becomes
     * 0.6f, and 0 means follow the system.
     */
    private void windowMode(boolean dashboard) {
        int visibility = dashboard && appearance.fullscreen
                ? View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = dashboard && appearance.brightness > 0
                ? appearance.brightness / 100f
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
    }

    /**
     * Every page builder calls this first. The dashboard flag must already be set, because it
     * chooses between FitScroll and a plain ScrollView. Non-dashboard pages fill the viewport so
     * short content still gets the background colour. base() always leaves the window in
     * non-dashboard mode, which showDashboard then switches back.
     */
    private void base() {
        previewAudio.close();
        applyPalette();
        settingsPage = false;
        historyPage = false;
        windowMode(false);
        ScrollView scroll = dashboard ? new FitScroll() : new ScrollView(this);
        scroll.setFillViewport(!dashboard);
        scroll.setBackgroundColor(BG);
        if (dashboard)
            scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        root = col();
        root.setBackgroundColor(BG);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * The Updater receives canUpdate as a gate, so update checks depend on an active license.
     * Keeping the screen on applies to the whole activity, not only the dashboard.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        updater = new Updater(this, "driver", this::canUpdate, () -> true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showSplash();
    }

    /**
     * Shows a branded screen for 800 ms, then routes through open(). onDestroy removes the pending
     * post if the activity goes away first.
     */
    private void showSplash() {
        dashboard = false;
        base();
        root.setGravity(Gravity.CENTER);
        TextView logo = text("WB SPEED", 42, PURPLE);
        logo.setTypeface(null, Typeface.BOLD);
        add(root, logo);
        add(root, text("GPS • Контроль скорости", 18, WHITE));
        add(root, text("DemoDev\nПетров Пётр Петрович", 14, MUTED));
        handler.postDelayed(this::open, 800);
    }

    /**
     * Shared routing point for the splash, Back and the Back buttons: the dashboard if the local
     * license is active, otherwise activation. The isFinishing check covers the delayed splash
     * post firing after finish.
     */
    private void open() {
        if (isFinishing()) return;
        if (LocalAccess.active(this)) showDashboard();
        else showActivation();
    }

    /**
     * Puts plain text on the system clipboard under the given label and confirms with a short
     * toast.
     */
    private void copy(String label, String value) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the speed service first, so no monitoring continues without a license, then builds the
     * key field and buttons. Pressing Activate tries local verification first. It falls back to a
     * server request only when the key fails locally or cannot be stored.
     */
    private void showActivation() {
        dashboard = false;
        stopService(new Intent(this, SpeedService.class));
        base();
        add(root, text("WB Speed", 32, PURPLE));
        add(root, text("Требуется активация", 24, WHITE));
        EditText token = new EditText(this);
        styleField(token);
        token.setHint("Ключ активации");
        token.setSingleLine(true);
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        add(root, token);
        Button activate = new Button(this);
        activate.setText("Активировать");
        styleButton(activate);
        activate.setOnClickListener(view -> {
            String value = token.getText().toString().trim();
            // The key is stored only after LocalAccess.verify accepts it, and commit is
            // synchronous. The dashboard opens only when both succeed. Otherwise the same value
            // goes to paidRequest.
            if (LocalAccess.verify(this, value)
                    && LocalAccess.prefs(this).edit().putString("license", value).commit()) {
                showDashboard();
                return;
            }
            paidRequest(activate, value, false);
        });
        add(root, activate);
        // When a trial is available, the trial button clicks itself once per activity instance,
        // unless a paid request is already running.
        if (TrialAccess.eligible(this)) {
            Button trial = trialButton(activate);
            add(root, trial);
            if (!trialAttempted && !paidBusy) {
                trialAttempted = true;
                trial.performClick();
            }
        }
        // With a stored license, a restore request starts automatically once, and the button
        // allows manual retries later.
        if (PaidAccess.hasLicense(this)) {
            Button restore = new Button(this);
            restore.setText("Восстановить доступ");
            styleButton(restore);
            restore.setOnClickListener(view -> paidRequest(restore, "", true));
            add(root, restore);
            if (!restoreAttempted) {
                restoreAttempted = true;
                paidRequest(restore, "", true);
            }
        }
        author();
    }

    /**
     * Runs PaidAccess.activate or restore on a worker thread and returns to the UI thread with the
     * result. A null result means no error message. The dashboard then opens only if LocalAccess
     * now reports active, otherwise a generic invalid-license toast appears. Any exception becomes
     * a connection-failure message.
     */
    private void paidRequest(Button button, String token, boolean restore) {
        if (paidBusy || trialBusy) return;
        paidBusy = true;
        button.setEnabled(false);
        View screen = root;
        new Thread(() -> {
            String result;
            try {
                result = restore
                        ? PaidAccess.restore(getApplicationContext())
                        : PaidAccess.activate(getApplicationContext(), token);
            } catch (Exception ignored) {
                result = "Не удалось связаться с сервером лицензий";
            }
            String message = result;
            runOnUiThread(() -> {
                paidBusy = false;
                // paidBusy is cleared before the screen check, so a result that arrives after the
                // user left this screen, or after it was rebuilt, is dropped without blocking
                // later requests.
                if (isFinishing() || isDestroyed() || root != screen) return;
                button.setEnabled(true);
                if (message == null && LocalAccess.active(this)) showDashboard();
                else Toast.makeText(this, message == null ? "Лицензия недействительна" : message,
                        Toast.LENGTH_LONG).show();
            });
        }, "wb-speed-activate").start();
    }

    /**
     * Builds the trial button. A click disables both the trial and Activate buttons while
     * TrialAccess.request runs off the UI thread. The result handling mirrors paidRequest: null
     * plus an active license opens the dashboard, and anything else shows a toast.
     */
    private Button trialButton(Button activate) {
        Button trial = new Button(this);
        trial.setText("Проверить пробный доступ");
        styleButton(trial);
        trial.setOnClickListener(view -> {
            if (paidBusy || trialBusy) return;
            trialBusy = true;
            trial.setEnabled(false);
            activate.setEnabled(false);
            trial.setText("Проверяем бесплатный доступ...");
            View screen = root;
            new Thread(() -> {
                String result;
                try {
                    result = TrialAccess.request(getApplicationContext());
                } catch (Exception ignored) {
                    result = "Не удалось получить пробный доступ. Проверьте интернет.";
                }
                String message = result;
                runOnUiThread(() -> {
                    trialBusy = false;
                    if (isFinishing() || isDestroyed() || root != screen) return;
                    activate.setEnabled(true);
                    trial.setEnabled(true);
                    trial.setText("Проверить пробный доступ");
                    // When the request uses up eligibility, the trial button is hidden but the
                    // rest of the screen stays.
                    if (!TrialAccess.eligible(this)) trial.setVisibility(View.GONE);
                    if (message == null && LocalAccess.active(this)) showDashboard();
                    else Toast.makeText(this, message == null
                            ? "Пробный доступ недействителен" : message, Toast.LENGTH_LONG).show();
                });
            }, "wb-speed-trial").start();
        });
        return trial;
    }

    /**
     * Appends the shared credits line in small muted text at the bottom of several pages.
     */
    private void author() {
        add(root, text("Создатель: Петров Пётр Петрович\nDemoDev • © 2026",
                12, MUTED));
    }

    /**
     * Removing the font padding packs the dashboard labels tighter, which leaves more height for
     * FitScroll to give to the dials.
     */
    private TextView dashText(String value, int sp, int color) {
        TextView item = text(value, sp, color);
        item.setIncludeFontPadding(false);
        return item;
    }

    private LinearLayout dashPanel() {
        LinearLayout item = panel();
        item.setPadding(dp(7), dp(5), dp(7), dp(5));
        return item;
    }

    /**
     * DashboardFormat.gpsAction maps the service state and GPS validity to 0 (hide), 1 (start
     * label) or any other value (recover label). Text and visibility change only when they differ,
     * because this runs on every 250 ms tick.
     */
    private void updateGpsAction(boolean valid) {
        if (gpsActions == null || gpsAction == null) return;
        int action = DashboardFormat.gpsAction(SpeedService.running, valid);
        int visibility = action == 0 ? View.GONE : View.VISIBLE;
        if (action != 0) {
            String label = action == 1
                    ? "Запустить GPS" : "Восстановить GPS";
            if (!label.contentEquals(gpsAction.getText())) gpsAction.setText(label);
        }
        if (gpsActions.getVisibility() != visibility)
            gpsActions.setVisibility(visibility);
    }

    /**
     * Handles the GPS button in order. If the service is not running, it starts the monitor. If
     * the live snapshot already has valid GPS, it does nothing. If fine location is missing, it
     * routes to startMonitor, which asks for it. If the GPS provider is off, it shows a toast.
     * Otherwise it sends the service its ACTION_RECOVER.
     */
    private void recoverMonitor() {
        if (!dashboard || !LocalAccess.active(this)) return;
        if (!SpeedService.running) {
            startMonitor();
            return;
        }
        SpeedTimer current = SpeedService.timer;
        if (current != null && current.snapshot(SystemClock.elapsedRealtime()).gpsValid)
            return;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            startMonitor();
            return;
        }
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (manager == null || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(this, "Включите GPS в настройках устройства",
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent recover = new Intent(this, SpeedService.class);
            recover.setAction(SpeedService.ACTION_RECOVER);
            startService(recover);
            Toast.makeText(this, "Повторный запрос GPS", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "Не удалось восстановить GPS", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lays out the dashboard from the current screen size in dp, defaulting to 360 by 480 when the
     * configuration reports zero. A screen is wide when it is at least 480 dp wide and wider than
     * tall. Columns also need 700 dp and at least one optional part. For example, 800 by 400 gives
     * wide with columns, 600 by 360 gives wide only, and 360 by 640 gives a vertical stack.
     */
    private void showDashboard() {
        dashboard = true; base(); windowMode(true);
        Configuration config = getResources().getConfiguration();
        int widthDp = config.screenWidthDp > 0 ? config.screenWidthDp : 360;
        int heightDp = config.screenHeightDp > 0 ? config.screenHeightDp : 480;
        boolean wide = widthDp >= 480 && widthDp > heightDp;
        // hasInfo is true when the graph or any of the five tiles is enabled. The GPS detail line
        // (index 6) does not count, because it sits inside the speed panel.
        boolean hasInfo = widget(5);
        for (int index = 0; index < 5 && !hasInfo; index++)
            hasInfo = widget(index);
        boolean columns = wide && widthDp >= 700 && hasInfo;
        // Starting dial height only. FitScroll.onMeasure later resizes both dials to fit the
        // visible height.
        int dialHeight = 76;
        root.setPadding(dp(8), dp(4), dp(8), dp(4));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = dashText("WB SPEED", 22, PURPLE);
        brand.setTypeface(null, Typeface.BOLD);
        brand.setGravity(Gravity.CENTER);
        brand.setSingleLine(true);
        brand.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(headerButton(HeaderIcon.HISTORY, "История нарушений", this::showHistory),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(brand,
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(headerButton(HeaderIcon.SETTINGS, "Настройки", this::showSettings),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(root, header); space(root, 3);
        status = dashText("Ожидание GPS", 13, MUTED);
        add(root, status); space(root, 4);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // By default the extras go straight under root and major is the dial area itself. In
        // column mode the dial area takes weight 1.6 and the extras column weight 1, which is
        // about 62% to 38% and matches the width passed to buildExtras.
        LinearLayout extras = root;
        LinearLayout major = content;
        if (columns) {
            major = new LinearLayout(this);
            major.setOrientation(LinearLayout.HORIZONTAL);
            major.setGravity(Gravity.TOP);
            add(root, major);
            major.addView(content, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.6f));
            extras = new LinearLayout(this);
            extras.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            side.leftMargin = dp(5);
            major.addView(extras, side);
        } else {
            add(root, content);
        }
        LinearLayout left = dashPanel(), right = dashPanel();
        // Style 2 replaces the panel drawable with a flat background colour, which drops the
        // rounded border too.
        if (appearance.style == 2) {
            left.setBackgroundColor(BG);
            right.setBackgroundColor(BG);
        }
        if (wide) {
            content.addView(left, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.leftMargin = dp(5);
            content.addView(right, params);
        } else {
            add(content, left); space(content, 4); add(content, right);
        }
        add(left, dashText("РАСЧЁТНАЯ СКОРОСТЬ", 12, MUTED));
        speed = new DashboardUi.Dial(this, appearance,
                "Расчётная скорость, км/ч");
        left.addView(speed, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(dialHeight)));
        add(left, dashText("км/ч", 14, WHITE));
        gps = dashText("GPS: —", 12, MUTED); add(left, gps);
        gps.setVisibility(widget(6) ? View.VISIBLE : View.GONE);
        String clockLabel = appearance.reverse
                ? "ОСТАВШЕЕСЯ ВРЕМЯ" : "ВРЕМЯ ПРЕВЫШЕНИЯ";
        add(right, dashText(clockLabel, 12, MUTED));
        time = new DashboardUi.Dial(this, appearance, clockLabel);
        right.addView(time, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(dialHeight)));
        remaining = dashText("Ожидание GPS", 12, MUTED);
        add(right, remaining); space(right, 4);
        // A maximum of 1000 lets the bar use the same per-mille progress that
        // DashboardFormat.progress returns. render divides the same value by 1000 for the timer
        // dial.
        bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        barColor = PURPLE;
        styleProgress(bar, barColor);
        bar.setMax(1000);
        right.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6)));
        // In column mode the extras are stacked (wide is false) and get 38% of the width, for
        // example 304 dp on an 800 dp screen. Otherwise they get the real wide flag and the full
        // width.
        buildExtras(!columns && wide, columns ? widthDp * 38 / 100 : widthDp,
                extras);
        gpsActions = new LinearLayout(this);
        gpsActions.setOrientation(LinearLayout.VERTICAL);
        space(gpsActions, 4);
        gpsAction = button("Запустить GPS", this::recoverMonitor);
        add(gpsActions, gpsAction);
        add(root, gpsActions);
        space(root, 3); add(root, dashText("WB Speed • XT 3.0", 11, MUTED));
        // The cast holds because dashboard was set to true before base(), so base() created a
        // FitScroll as root's parent.
        FitScroll bounds = (FitScroll) root.getParent();
        // root becomes FitScroll's content, the dial area its main and major its body. FitScroll
        // measures the height outside major to work out how much room the dials can take.
        bounds.configure(root, content, major, speed, time, speedGraph, wide, columns);
        // render runs once immediately, so the first frame shows real state instead of
        // placeholders until the next tick.
        startMonitor(); render();
    }

    /**
     * A missing key counts as enabled, so a fresh install shows every optional part.
     */
    private boolean widget(int index) {
        return LocalAccess.prefs(this).getBoolean(WIDGET_KEYS[index], true);
    }

    /**
     * Builds the graph and value tiles into parent. It first resets infoViews, speedGraph and
     * lastExtras, so renderExtras writes into the new views on its next call. The graph sits
     * beside the tiles only when wide, at least 700 dp and both parts exist. Tiles use 2 columns
     * beside the graph or below 600 dp, otherwise 3. For example, five tiles at 360 dp give rows
     * of 2, 2 and 1.
     */
    private void buildExtras(boolean wide, int width,
                             LinearLayout parent) {
        Arrays.fill(infoViews, null); speedGraph = null; lastExtras = -1000;
        int visibleCount = 0;
        for (int index = 0; index < 5; index++)
            if (widget(index)) visibleCount++;
        // With no tiles and no graph, nothing is added and infoViews and speedGraph stay null.
        if (visibleCount == 0 && !widget(5)) return;
        // The spacer is needed only when the extras stack under the dials in root, not when they
        // sit in the side column.
        if (parent == root) space(root, 4);
        boolean sideBySide = wide && width >= 700 && widget(5) && visibleCount > 0;
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        add(parent, container);
        if (widget(5)) {
            LinearLayout chart = dashPanel();
            add(chart, dashText("ГРАФИК СКОРОСТИ · км/ч", 10, MUTED));
            speedGraph = new SpeedGraph(this, appearance);
            chart.addView(speedGraph, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(58)));
            if (sideBySide)
                container.addView(chart, new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            else add(container, chart);
        }
        if (visibleCount == 0) return;
        LinearLayout values = new LinearLayout(this);
        values.setOrientation(LinearLayout.VERTICAL);
        if (sideBySide) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.leftMargin = dp(4);
            container.addView(values, params);
        } else {
            if (widget(5)) space(container, 4);
            add(container, values);
        }
        int columns = sideBySide ? 2 : width >= 600 ? 3 : 2;
        int placed = 0;
        LinearLayout row = null;
        // Short tile captions, in the same order as WIDGET_KEYS 0 to 4 and infoViews.
        String[] names = {
                "СРЕДНЯЯ · км/ч", "МАКСИМУМ · км/ч", "ВРЕМЯ ДВИЖЕНИЯ",
                "ЧАСЫ", "ПОДПИСКА"
        };
        for (int index = 0; index < infoViews.length; index++) {
            if (!widget(index)) continue;
            // placed counts only visible tiles, so hidden ones leave no gaps. A new row starts
            // every columns tiles.
            if (placed % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                if (placed > 0) space(values, 3);
                add(values, row);
            }
            LinearLayout item = dashPanel();
            item.setPadding(dp(4), dp(3), dp(4), dp(3));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Only tiles after the first in a row get a left margin, so the row edges stay aligned
            // with the panels above.
            if (placed % columns != 0) params.leftMargin = dp(3);
            row.addView(item, params);
            add(item, dashText(names[index], 10, MUTED));
            // The subscription tile holds a word rather than a number, so it uses a smaller size.
            TextView value = dashText("—", index == 4 ? 14 : 19, WHITE);
            value.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            add(item, value);
            infoViews[index] = value;
            placed++;
        }
    }

    /**
     * Skips hidden tiles and unchanged text, which avoids a relayout every second.
     */
    private void putInfo(int index, String value) {
        TextView view = infoViews[index];
        if (view != null && !value.contentEquals(view.getText()))
            view.setText(value);
    }

    /**
     * Refreshes the tiles and graph at most once per second of elapsed time. Missing stats show
     * dashes. An average of NaN shows a dash. The maximum shows a dash until either it or the
     * moving time is nonzero. Moving time is hours and minutes, so 3,900,000 ms gives 65 minutes
     * and "01:05".
     */
    private void renderExtras(long now) {
        if (now - lastExtras < 1000) return;
        lastExtras = now;
        TripStats trip = SpeedService.stats;
        TripStats.Snapshot stats = trip == null ? null : trip.snapshot(now);
        String empty = "—";
        if (stats == null) {
            putInfo(0, empty); putInfo(1, empty); putInfo(2, empty);
        } else {
            putInfo(0, Double.isNaN(stats.average) ? empty
                    : String.format(Locale.US, "%.1f", stats.average));
            putInfo(1, stats.maximum != 0 || stats.movingMs != 0
                    ? String.format(Locale.US, "%.1f", stats.maximum) : empty);
            long minutes = stats.movingMs / 60000;
            putInfo(2, String.format(Locale.US, "%02d:%02d",
                    minutes / 60, minutes % 60));
        }
        // The clock follows the device's 12 or 24 hour setting through DateFormat.
        if (infoViews[3] != null)
            putInfo(3, DateFormat.getTimeFormat(this).format(new Date()));
        if (infoViews[4] != null) {
            boolean active = LocalAccess.active(this);
            putInfo(4, active ? "Активна" : "Нет доступа");
            infoViews[4].setTextColor(active ? appearance.green() : appearance.red());
        }
        // The graph gets the saved start threshold, stored in tenths of km/h, so the default 960
        // becomes 96.0. It also gets null stats when no trip exists.
        if (speedGraph != null)
            speedGraph.update(stats, LocalAccess.prefs(this).getInt("upper", 960) / 10d);
    }

    /**
     * One checkbox per WIDGET_KEYS entry, preset from the saved values. The show-all and
     * basic-only buttons change only the checkboxes. Nothing is stored until Save commits all
     * seven flags together and rebuilds the dashboard.
     */
    private void showWidgetSettings() {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); settingsPage = true;
        add(root, text("Приборная панель", 26, PURPLE));
        add(root, text("Выберите дополнительные показатели", 14, MUTED));
        space(root, 10);
        add(root, text("Скорость, таймер и состояние GPS отображаются всегда.", 13, MUTED));
        space(root, 8);
        CheckBox[] checks = new CheckBox[WIDGET_KEYS.length];
        for (int index = 0; index < WIDGET_KEYS.length; index++) {
            CheckBox check = new CheckBox(this);
            check.setText(WIDGET_NAMES[index]);
            styleCheck(check);
            check.setChecked(widget(index));
            add(root, check);
            checks[index] = check;
        }
        space(root, 8);
        add(root, text("Статистика считается за текущий сеанс контроля. "
                + "Недостоверные интервалы GPS исключаются.",
                13, MUTED));
        space(root, 8);
        add(root, button("Сохранить", () -> {
            // The license is checked again at save time, because this page can stay open after
            // access lapses.
            if (!LocalAccess.active(this)) { showActivation(); return; }
            SharedPreferences.Editor editor = LocalAccess.prefs(this).edit();
            for (int index = 0; index < checks.length; index++)
                editor.putBoolean(WIDGET_KEYS[index], checks[index].isChecked());
            if (editor.commit()) showDashboard();
            else Toast.makeText(this,
                    "Не удалось сохранить показатели", Toast.LENGTH_LONG).show();
        }));
        add(root, button("Показать все", () -> {
            for (CheckBox check : checks) check.setChecked(true);
        }));
        add(root, button("Только основные показатели", () -> {
            for (CheckBox check : checks) check.setChecked(false);
        }));
        add(root, button("Назад без сохранения", this::showSettings));
    }

    /**
     * Works through its preconditions in order and returns at the first missing one. First it asks
     * for fine location with request code 11. Then, on API 33 and above, it asks once for
     * notifications with code 12. Then it starts the service, as a foreground service on API 26
     * and above, unless the service is already running. onRequestPermissionsResult calls back into
     * this method, so each step is revisited.
     */
    private void startMonitor() {
        if (!dashboard || !LocalAccess.active(this)) return;
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !LocalAccess.prefs(this).getBoolean("notification_asked", false)) {
            // The asked flag is stored before the request, so a denial is never asked again and
            // the next call goes straight on to start the service.
            LocalAccess.prefs(this).edit()
                    .putBoolean("notification_asked", true).apply();
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12);
            return;
        }
        try {
            Intent intent = new Intent(this, SpeedService.class);
            if (!SpeedService.running) {
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
                else startService(intent);
            }
        } catch (Exception ignored) {
            Toast.makeText(this, "Не удалось запустить GPS",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For code 11, fine location must now be granted, and a coarse-only grant stops with a toast.
     * For code 12, the monitor continues whatever the answer. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
                                           int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code == 11) {
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Нужна точная геолокация",
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else if (code != 12) return;
        startMonitor();
    }

    /**
     * Formats milliseconds as minutes and seconds without capping minutes. With ceil, 1001 ms
     * rounds up to "00:02", and without it rounds down to "00:01". 3600 s gives "60:00".
     */
    private String clock(long ms, boolean ceil) {
        long seconds = ceil ? (ms + 999) / 1000 : ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Paints one dashboard frame from SpeedService.timer. Each tick also lets the updater run its
     * automatic check and, every five seconds, rechecks the license and leaves for activation if
     * it lapsed. The extras update before the timer is read, so tiles refresh even when no timer
     * exists. The offset is stored in tenths, so 15 shows as "+1.5".
     */
    private void render() {
        if (!dashboard || speed == null) return;
        if (updater != null) updater.autoCheck();
        long monotonic = SystemClock.elapsedRealtime();
        if (monotonic - lastLicenseCheck >= 5_000) {
            lastLicenseCheck = monotonic;
            if (!LocalAccess.active(this)) { showActivation(); return; }
        }
        renderExtras(monotonic);
        SpeedTimer current = SpeedService.timer;
        int offset = LocalAccess.prefs(this).getInt("offset", 0);
        String correction = String.format(Locale.US, "%+.1f", offset / 10.0);
        status.setText(SpeedService.status);
        // Without a timer, every display falls back to dashes in red, the dials get -1 instead of
        // a fraction, and the bar is emptied.
        if (current == null) {
            updateGpsAction(false);
            speed.data("—", appearance.red(), -1);
            time.data("—", appearance.red(), -1);
            gps.setText("GPS: — · поправка " + correction);
            remaining.setText("Контроль не запущен");
            status.setTextColor(appearance.red());
            bar.setProgress(0);
            return;
        }
        SpeedTimer.Snapshot snapshot = current.snapshot(monotonic);
        updateGpsAction(snapshot.gpsValid);
        int speedColor = appearance.phase(
                DesignPolicy.speedPhase(snapshot.gpsValid, snapshot.active));
        int clockColor = appearance.phase(DesignPolicy.timerPhase(
                snapshot.gpsValid, snapshot.active, snapshot.uncertain,
                snapshot.elapsedMs, snapshot.limitMs));
        // The speed dial's fraction is the corrected speed over 140, so 70 km/h fills it halfway.
        // Invalid GPS shows a dash and -1.
        speed.data(snapshot.gpsValid
                        ? String.format(Locale.US, "%.1f", snapshot.corrected)
                        : "—",
                speedColor,
                snapshot.gpsValid ? (float) (snapshot.corrected / 140.0) : -1);
        gps.setText("GPS: " + (snapshot.gpsValid
                ? String.format(Locale.US, "%.1f", snapshot.gps) : "—")
                + " · поправка " + correction);
        // Progress counts only while GPS is valid or the timer is active. Otherwise the bar drops
        // to 0 and the timer dial gets -1, the same value used when there is no timer.
        int progress = snapshot.gpsValid || snapshot.active
                ? DashboardFormat.progress(appearance.reverse,
                snapshot.elapsedMs, snapshot.limitMs) : 0;
        time.data(DashboardFormat.main(appearance.reverse,
                        snapshot.gpsValid, snapshot.active, snapshot.uncertain,
                        snapshot.elapsedMs, snapshot.remainingMs),
                clockColor,
                !snapshot.gpsValid && !snapshot.active ? -1 : progress / 1000f);
        remaining.setText(DashboardFormat.secondary(appearance.reverse,
                snapshot.gpsValid, snapshot.active, snapshot.uncertain,
                snapshot.elapsedMs, snapshot.remainingMs));
        remaining.setTextColor(clockColor);
        // The status line is red whenever GPS is invalid or uncertain, even if the speed colour
        // says otherwise.
        status.setTextColor(snapshot.gpsValid && !snapshot.uncertain
                ? speedColor : appearance.red());
        // Rebuilding the layered drawable each tick is avoided by comparing against the cached
        // colour.
        if (barColor != clockColor) {
            barColor = clockColor;
            styleProgress(bar, clockColor);
        }
        bar.setProgress(progress);
    }

    /**
     * The removal before posting keeps repeated resumes from starting a second 250 ms chain. The
     * license is checked again because it may have lapsed while paused.
     */
    @Override
    public void onResume() {
        super.onResume(); handler.removeCallbacks(refresh);
        handler.post(refresh);
        if (dashboard && !LocalAccess.active(this)) showActivation();
    }

    /**
     * Stops the refresh loop and any preview sound while the activity is in the background.
     */
    @Override
    public void onPause() {
        previewAudio.close();
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    /**
     * Clears the refresh loop and any pending splash-to-open post, so nothing touches the views
     * after destruction.
     */
    @Override
    public void onDestroy() {
        previewAudio.close();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only the dashboard is rebuilt, so its wide and column layout follows the new size. Other
     * pages keep their current tree.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (dashboard) showDashboard();
    }

    /**
     * From settings or history, Back goes through open(), which also rechecks the license. From
     * the dashboard or activation, it falls through to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (settingsPage || historyPage) open();
        else super.onBackPressed();
    }

    /**
     * Square icon button for the dashboard header. kind goes to HeaderIcon, HISTORY or SETTINGS
     * here. The state list has no disabled entry, since these buttons are never disabled.
     */
    private ImageButton headerButton(int kind, String description,
                                     Runnable action) {
        ImageButton item = new ImageButton(this);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed},
                surface(BORDER, 12, PURPLE));
        state.addState(new int[]{android.R.attr.state_focused},
                surface(CONTROL, 12, PURPLE));
        state.addState(new int[]{},
                surface(CONTROL, 12, BORDER));
        item.setBackground(state);
        item.setImageDrawable(new HeaderIcon(kind, PURPLE, dp(24)));
        item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        item.setPadding(dp(10), dp(10), dp(10), dp(10));
        item.setContentDescription(description);
        item.setFocusable(true);
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * One label and value line of a history card. Weights of 1.35 to 1 give the label about 57% of
     * the width.
     */
    private void historyValue(LinearLayout target, String label,
                              String value, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        TextView description = text(label, 13, MUTED);
        description.setGravity(Gravity.LEFT);
        TextView amount = text(value, 15, color);
        amount.setGravity(Gravity.RIGHT);
        amount.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        row.addView(description, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.35f));
        row.addView(amount, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        add(target, row);
    }

    /**
     * Renders one stored violation. Durations, distances and speed go through HistoryFormat. The
     * two thresholds are stored in tenths and shown with a Russian locale, so 960 and 950 appear
     * as "96,0 / 95,0". Each record flag adds its own warning line below the values.
     */
    private void historyCard(LinearLayout parent,
                             ViolationStore.Row entry) {
        ViolationTracker.Record record = entry.record;
        LinearLayout card = panel();
        TextView date = text(HistoryFormat.date(record.wallStart), 17, WHITE);
        date.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        add(card, date);
        add(card, text("Начало превышения", 12, MUTED));
        space(card, 8);
        historyValue(card, "Установленный лимит",
                HistoryFormat.duration(record.config.limitMs), WHITE);
        historyValue(card, "Общее время",
                HistoryFormat.duration(record.totalMs), WHITE);
        historyValue(card, "Сверх лимита",
                HistoryFormat.duration(record.overMs), appearance.red());
        historyValue(card, "Расстояние за эпизод",
                HistoryFormat.distance(record.distanceKm), WHITE);
        historyValue(card, "Расстояние сверх лимита",
                HistoryFormat.distance(record.overKm), WHITE);
        historyValue(card, "Максимальная скорость",
                HistoryFormat.speed(record.maximum), WHITE);
        historyValue(card, "Пороги запуска / сброса",
                String.format(new Locale("ru", "RU"), "%.1f / %.1f",
                        record.config.upper / 10d, record.config.lower / 10d),
                WHITE);
        if (entry.open)
            add(card, text("Нарушение продолжается. Показано последнее сохранённое состояние.",
                    12, appearance.red()));
        if (record.incomplete)
            add(card, text("Неполные данные: возможен перерыв GPS или остановка контроля.",
                    12, appearance.yellow()));
        if (record.settingsChanged)
            add(card, text("Настройки изменялись во время эпизода.", 12, appearance.yellow()));
        if (record.interrupted)
            add(card, text("Контроль прерван. Запись сохранена не полностью.",
                    12, appearance.yellow()));
        add(parent, card);
        space(parent, 8);
    }

    /**
     * A null key asks the store for the newest page.
     */
    private void showHistory() {
        showHistoryPage(null);
    }

    /**
     * Shows one page of history, older than beforeKey or the newest when it is null. A loading
     * line is shown until the loadPage callback replaces the list. A read failure, a stored
     * earlier failure, an empty page, and paging back or to the newest page each get their own
     * message or button.
     */
    private void showHistoryPage(ViolationStore.Row beforeKey) {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); historyPage = true;
        LinearLayout screen = root;
        add(root, text("История нарушений", 26, PURPLE));
        add(root, text("Данные хранятся на устройстве", 13, MUTED));
        space(root, 10);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(button("Назад", this::open),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        refreshParams.leftMargin = dp(8);
        actions.addView(button("Обновить", this::showHistory), refreshParams);
        add(root, actions);
        space(root, 10);
        LinearLayout list = col();
        list.setPadding(0, 0, 0, 0);
        add(root, list);
        add(list, text("Загрузка истории…", 15, MUTED));
        try {
            ViolationStore.get(this).loadPage(beforeKey, (page, hasMore, failed) -> {
                // Results are dropped if the user has left this page or rebuilt it since the
                // request, or if the activity is finishing.
                if (isFinishing() || isDestroyed() || !historyPage || root != screen) return;
                list.removeAllViews();
                if (failed) {
                    add(list, text("Не удалось прочитать историю. Попробуйте обновить.",
                            15, appearance.red()));
                    return;
                }
                if (ViolationStore.hasFailure()) {
                    add(list, text("Была обнаружена ошибка локального хранилища. "
                                    + "История может быть неполной.",
                            13, appearance.yellow()));
                    space(list, 8);
                }
                if (page.isEmpty()) {
                    add(list, text(beforeKey == null
                            ? "Нарушений пока нет" : "Более ранних записей нет", 18, WHITE));
                    return;
                }
                for (ViolationStore.Row row : page) historyCard(list, row);
                if (hasMore) {
                    // The last row of the page is the oldest, and it becomes the key for the next
                    // older page.
                    ViolationStore.Row oldest = page.get(page.size() - 1);
                    add(list, button("Более ранние нарушения",
                            () -> showHistoryPage(oldest)));
                    space(list, 8);
                }
                if (beforeKey != null) {
                    add(list, button("К последним нарушениям", this::showHistory));
                    space(list, 8);
                }
                add(list, text("Расстояние рассчитано приблизительно по данным GPS. "
                        + "Интервалы без достоверных замеров исключены.", 12, MUTED));
            });
        } catch (RuntimeException ignored) {
            ViolationStore.reportFailure();
            list.removeAllViews();
            add(list, text("История недоступна", 15, appearance.red()));
        }
    }

    /**
     * Menu of the settings sub-pages. Most of them recheck the license on entry. The speed page
     * checks for valid GPS instead, and About has no check.
     */
    private void showSettings() {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); settingsPage = true;
        add(root, text("Настройки", 26, PURPLE));
        add(root, text("WB Speed • XT 3.0", 13, MUTED));
        space(root, 12);
        add(root, button("Внешний вид", this::showAppearance));
        space(root, 8);
        add(root, button("Приборная панель и показатели", this::showWidgetSettings));
        space(root, 8);
        add(root, button("Звук и уведомления", this::showSoundSettings));
        space(root, 8);
        add(root, button("Скорость и GPS", this::showControlSettings));
        space(root, 8); add(root, button("Подписка", this::showSubscriptionSettings));
        space(root, 8); add(root, button("О приложении", this::showAboutSettings));
        space(root, 8); add(root, button("Обновления", this::showUpdateSettings));
        space(root, 12);
        add(root, button("На главный экран", this::open));
        space(root, 12); author();
    }

    /**
     * Replaces the platform checkbox graphic with CheckMark, so the box follows the current
     * palette.
     */
    private void styleCheck(CheckBox check) {
        check.setButtonDrawable(new CheckMark());
        check.setTextColor(WHITE);
        check.setTextSize(15);
        check.setMinHeight(dp(48));
        check.setPadding(dp(4), dp(4), dp(4), dp(4));
        check.setCompoundDrawablePadding(dp(8));
        check.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * mutate() gives this SeekBar its own copy of the progress layers before they are tinted, so
     * the colour filters do not carry over to other instances sharing the drawable. The 22 dp
     * thumb with a 12 dp radius is a full circle, and the 11 dp offset centres it on the track
     * ends.
     */
    private void styleSeek(SeekBar bar) {
        Drawable drawable = bar.getProgressDrawable();
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layered = (LayerDrawable) drawable.mutate();
            Drawable background = layered.findDrawableByLayerId(android.R.id.background);
            Drawable progress = layered.findDrawableByLayerId(android.R.id.progress);
            Drawable secondary = layered.findDrawableByLayerId(
                    android.R.id.secondaryProgress);
            if (background != null)
                background.setColorFilter(BORDER, PorterDuff.Mode.SRC_IN);
            if (progress != null)
                progress.setColorFilter(PURPLE, PorterDuff.Mode.SRC_IN);
            if (secondary != null)
                secondary.setColorFilter(MUTED, PorterDuff.Mode.SRC_IN);
            bar.setProgressDrawable(layered);
        }
        GradientDrawable thumb = surface(PURPLE, 12, 0);
        thumb.setSize(dp(22), dp(22));
        bar.setThumb(thumb);
        bar.setThumbOffset(dp(11));
        bar.setMinimumHeight(dp(44));
        bar.setPadding(dp(12), dp(4), dp(12), dp(4));
    }

    /**
     * Left-aligned bold header in a small panel that starts each group on the sound settings page.
     */
    private void section(String title) {
        TextView item = text(title, 19, PURPLE);
        item.setTypeface(null, Typeface.BOLD);
        item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        item.setBackground(surface(PANEL, 10, BORDER));
        item.setPadding(dp(12), dp(8), dp(12), dp(8));
        add(root, item);
        space(root, 4);
    }

    /**
     * Button that shows "title: current value" and opens a list dialog. Picking an item calls
     * picked with its index, updates the label and runs onChange. Cancel changes nothing. selected
     * must be a valid index into values, or building the label throws.
     */
    private void choice(String title, String[] values, int selected,
                        Pick picked, Runnable onChange) {
        // The empty action is a placeholder: the next statement replaces the listener with one
        // that can reference item.
        Button item = button(title + ": " + values[selected], () -> { });
        item.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(values, (dialog, which) -> {
                    picked.set(which);
                    item.setText(title + ": " + values[which]);
                    onChange.run();
                })
                .setNegativeButton("Отмена", null)
                .show());
        add(root, item);
        space(root, 6);
    }

    /**
     * SeekBar from 0 to max that reports only user moves through picked. Callers shift or scale
     * the value, for example size = progress + 70. The listener is attached after setProgress, so
     * the initial value is not reported.
     */
    private void range(String title, int max, int value, Pick picked) {
        add(root, text(title, 14, WHITE));
        SeekBar item = new SeekBar(this);
        styleSeek(item);
        item.setMax(max); item.setProgress(value);
        item.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromUser) {
                if (fromUser) picked.set(progress);
            }

            public void onStartTrackingTouch(SeekBar seek) {
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }
        });
        add(root, item);
        space(root, 6);
    }

    private void showAppearance() {
        showAppearance(DashboardUi.read(this));
    }

    /**
     * Edits a draft of the appearance options and redraws a live preview after every change.
     * Nothing is stored until "Save" calls draft.save. The default-look button rebuilds the page
     * around new default Options, also unsaved.
     */
    private void showAppearance(DashboardUi.Options draft) {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); settingsPage = true;
        add(root, text("Внешний вид", 26, PURPLE));
        add(root, text("Предварительный просмотр", 14, MUTED));
        add(root, text("Демонстрационные показания, не данные GPS.",
                12, MUTED));
        space(root, 6);
        LinearLayout demo = panel();
        add(root, demo);
        TextView demoSpeedTitle = text("РАСЧЁТНАЯ СКОРОСТЬ", 12, MUTED);
        TextView demoTimerTitle = text("", 12, MUTED);
        TextView demoNotice = text("", 13, MUTED);
        DashboardUi.Dial demoSpeed =
                new DashboardUi.Dial(this, draft, "Пример скорости");
        DashboardUi.Dial demoTimer =
                new DashboardUi.Dial(this, draft, "Пример таймера");
        add(demo, demoSpeedTitle);
        demo.addView(demoSpeed, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(130)));
        add(demo, demoTimerTitle);
        demo.addView(demoTimer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(130)));
        add(demo, demoNotice);
        // Demo state index held in a one-element array, so the lambdas can change it. 0 is normal
        // speed, 1 to 5 step through the timer phases and 6 is GPS unavailable.
        int[]choice={0};String[]choices={
        "Нормальная скорость","Начало превышения","Предупреждение",
        "Приближение к лимиту","Последняя часть лимита",
        "Лимит достигнут","GPS недоступен"};
        // The saved limit in seconds, bounded to 10 to 3600 and defaulting to 180, so the preview
        // uses 180,000 ms by default.
        long demoLimit=DashboardFormat.bound(LocalAccess.prefs(this)
                .getInt("limit",180),10,3600)*1000L;
        // The thresholds are stored in tenths of km/h, so the defaults 950 and 960 become 95.0 and
        // 96.0.
        double demoLower=LocalAccess.prefs(this).getInt("lower",950)/10d;
        double demoUpper=LocalAccess.prefs(this).getInt("upper",960)/10d;
        // A one-element array lets the redraw lambda be created first and then passed to the
        // choice and range callbacks below.
        Runnable[]redraw=new Runnable[1];
        redraw[0]=()->{
        int[]palette=draft.palette();
        int mode=choice[0];
        // Mode 6 makes GPS untrusted and also sets the uncertain flag. Only mode 0 is inactive.
        boolean trusted=mode!=6,active=mode!=0;
        boolean invalid=!trusted;
        // With a 180,000 ms limit, modes 2 to 5 give 90,000, 135,000, 165,000 and 180,000 ms
        // elapsed. Mode 6 gives 90,000 and modes 0 and 1 give 0.
        long elapsed=mode==2?demoLimit/2:mode==3?demoLimit*3L/4
                :mode==4?demoLimit*11L/12:mode==5?demoLimit
                :mode==6?demoLimit/2:0;
        long remaining=Math.max(0,demoLimit-elapsed);
        int speedColor=draft.phase(DesignPolicy.speedPhase(trusted,active));
        int timerColor=draft.phase(DesignPolicy.timerPhase(trusted,
                active,invalid,elapsed,demoLimit));
        // Style 2 uses the page background colour (palette 0) for the demo panel, and other styles
        // use the panel colour (palette 1). Palette 5 is the border and palette 3 colours the
        // titles.
        demo.setBackground(surface(draft.style==2?palette[0]:palette[1],
                16,palette[5]));
        demoSpeedTitle.setTextColor(palette[3]);
        demoTimerTitle.setTextColor(palette[3]);
        demoNotice.setTextColor(timerColor);
        demoTimerTitle.setText(draft.reverse
                ?"ОСТАВШЕЕСЯ ВРЕМЯ":"ВРЕМЯ ПРЕВЫШЕНИЯ");
        demoSpeed.options(draft); demoTimer.options(draft);
        // Active demos show the start threshold and the inactive demo shows the reset threshold.
        // The dial fraction uses the same divide-by-140 scale as render.
        double sample=active?demoUpper:demoLower;
        demoSpeed.data(trusted?String.format(Locale.US,"%.1f",sample):"—",
        speedColor,trusted?(float)(sample/140):-1f);
        demoTimer.data(DashboardFormat.main(draft.reverse,trusted,
        active,invalid,elapsed,remaining),timerColor,
        DashboardFormat.progress(draft.reverse,elapsed,demoLimit)/1000f);
        demoNotice.setText(DashboardFormat.secondary(draft.reverse,trusted,
        active,invalid,elapsed,remaining));};
        redraw[0].run(); space(root,6);
        choice("Состояние для примера",choices,choice[0],value->choice[0]=value,redraw[0]);
        space(root, 4);
        choice("Цветовая тема", DashboardUi.THEMES, draft.theme,
                value -> draft.theme = value, redraw[0]);
        choice("Стиль панели", DashboardUi.STYLES, draft.style,
                value -> draft.style = value, redraw[0]);
        choice("Стиль цифр", DashboardUi.FONTS, draft.font,
                value -> draft.font = value, redraw[0]);
        choice("Основной таймер",
                new String[]{"Время превышения", "Оставшееся время"},
                draft.reverse ? 1 : 0, value -> draft.reverse = value == 1,
                redraw[0]);
        TextView dialSize = text("Размер цифр: " + draft.size + "%", 14, MUTED);
        add(root, dialSize);
        // The slider covers 0 to 55, mapped to 70 to 125 percent, so a position of 30 means 100%.
        range("Масштаб цифр", 55, draft.size - 70, value -> {
            draft.size = value + 70; dialSize.setText("Размер цифр: "
                    + draft.size + "%");redraw[0].run();
        });
        TextView light = text(draft.brightness == 0 ? "Яркость: системная"
                : "Яркость: " + draft.brightness + "%", 14, MUTED);
        add(root, light);
        // The slider covers 0 to 19. 0 means system brightness and every other position p means (p
        // + 1) * 5 percent, so 1 is 10% and 19 is 100%. A saved 50% starts the slider at 50 / 5 -
        // 1 = 9. Brightness only takes effect through windowMode on the dashboard after saving.
        range("Яркость главного экрана", 19,
                draft.brightness == 0 ? 0 : draft.brightness / 5 - 1, value -> {
            draft.brightness = value == 0 ? 0 : (value + 1) * 5;
            light.setText(draft.brightness == 0 ? "Яркость: системная"
                    : "Яркость: " + draft.brightness + "%");
        });
        CheckBox full = new CheckBox(this);
        full.setText("Полноэкранный режим"); styleCheck(full);
        full.setChecked(draft.fullscreen);
        full.setOnCheckedChangeListener((view, value) -> draft.fullscreen = value);
        add(root, full); space(root, 8);
        // A successful save returns to the dashboard, where base() reads the stored options into
        // the palette.
        add(root, button("Сохранить оформление", () -> {
            if (draft.save(this)) showDashboard();
            else Toast.makeText(this, "Не удалось сохранить настройки",
                    Toast.LENGTH_LONG).show();
        }));
        space(root, 6);
        add(root, button("Стандартное оформление",
                () -> showAppearance(new DashboardUi.Options())));
        space(root, 6); add(root, button("Назад без сохранения", this::showSettings));
    }

    /**
     * Creates a styled checkbox, sets its state, appends it to root and returns it so the save
     * handler can read it later.
     */
    private CheckBox alertCheck(String title, boolean value) {
        CheckBox item = new CheckBox(this);
        item.setText(title); styleCheck(item); item.setChecked(value);
        add(root, item); return item;
    }

    /**
     * Throws NumberFormatException on empty or non-integer text. The sound save handler catches it
     * and shows its validation toast.
     */
    private int alertInteger(EditText edit) {
        return Integer.parseInt(edit.getText().toString().trim());
    }

    /**
     * Edits a draft of the alert options. Every preview button plays from the draft, so unsaved
     * changes are heard, passing an event code to previewAudio. The automatic moments come from
     * the saved limit, bounded to 10 to 3600 seconds. An empty schedule is described as final
     * warnings only.
     */
    private void showSoundSettings() {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); settingsPage = true;
        AlertAudio.Options draft = AlertAudio.read(this);
        int limit = DashboardFormat.bound(LocalAccess.prefs(this)
                .getInt("limit", 180), 10, 3600);
        String automatic = AlertAudio.format(AlertSchedule.automatic(limit));
        add(root, text("Звук и уведомления", 26, PURPLE));
        add(root, text("Лимит таймера: " + DashboardFormat.clock(
                limit * 1000L, false), 15, MUTED));
        space(root, 8);
        section("Основные сигналы");
        CheckBox master = alertCheck("Звуковые предупреждения", draft.enabled);
        CheckBox timer = alertCheck("Сигналы таймера", draft.timer);
        TextView volume = text("Громкость: " + draft.volume + "%", 16, WHITE);
        add(root, volume);
        range("Громкость сигналов", 100, draft.volume, value -> {
            draft.volume = value; volume.setText("Громкость: "
                    + draft.volume + "%");
        });
        choice("Звуковой сигнал", AlertAudio.SOUNDS, draft.style,
                value -> draft.style = value, () -> { });
        add(root, button("Прослушать обычный сигнал",
                () -> previewAudio.play(draft, AlertSchedule.NORMAL)));
        space(root, 6); add(root, button("Прослушать частый сигнал",
                () -> previewAudio.play(draft, AlertSchedule.URGENT)));
        space(root, 12);
        section("Моменты предупреждений");
        add(root, text("Автоматически: " + (automatic.isEmpty()
                ? "только финальные предупреждения" : automatic), 14, MUTED));
        CheckBox custom = alertCheck(
                "Настроить моменты самостоятельно", draft.custom);
        EditText moments = new EditText(this); styleField(moments);
        moments.setSingleLine(false); moments.setInputType(
                InputType.TYPE_CLASS_TEXT); moments.setMinLines(2);
        moments.setMaxLines(5);
        // The moments field starts with the saved custom list when custom mode is on, otherwise
        // with the automatic schedule as a starting point.
        moments.setText(draft.custom ? draft.moments : automatic);
        moments.setHint("1:00, 1:30, 1:50"); add(root, moments);
        moments.setEnabled(draft.custom);
        custom.setOnCheckedChangeListener((view, value) ->
                moments.setEnabled(value));
        // Adding a moment switches to custom mode and asks for one time. The input must parse to
        // exactly one value below the limit. The new value is joined to the field text, then
        // parsed and formatted again, so the field holds the form AlertSchedule.parse and
        // AlertAudio.format produce. Any failure only shows a toast.
        add(root, button("Добавить момент", () -> {
            custom.setChecked(true);
            EditText value = new EditText(this);
            value.setSingleLine(true); value.setHint("1:40");
            new AlertDialog.Builder(this).setTitle("Минута:секунда")
                    .setView(value).setNegativeButton("Отмена", null)
                    .setPositiveButton("Добавить", (dialog, which) -> {
                        try {
                            int[] parsed = AlertSchedule.parse(
                                    value.getText().toString());
                            if (parsed.length != 1 || parsed[0] >= limit)
                                throw new IllegalArgumentException();
                            String old = moments.getText().toString().trim();
                            String combined = old.isEmpty()
                                    ? AlertAudio.format(parsed)
                                    : old + ", " + AlertAudio.format(parsed);
                            moments.setText(AlertAudio.format(
                                    AlertSchedule.parse(combined)));
                        } catch (Exception ignored) {
                            Toast.makeText(this,
                                    "Укажите момент внутри лимита",
                                    Toast.LENGTH_LONG).show();
                        }
                    }).show();
        }));
        space(root, 6);
        add(root, button("Подставить автоматические моменты", () -> {
            custom.setChecked(true); moments.setText(automatic);
        }));
        add(root, text("Моменты можно добавлять, удалять и редактировать. "
                + "Время указывается от запуска таймера. Все значения "
                + "должны быть меньше лимита.", 13, MUTED));
        space(root, 12);
        section("Частые предупреждения");
        CheckBox urgent = alertCheck(
                "Частые сигналы перед окончанием", draft.urgent);
        TextView leadText = text("Начинать за "
                + draft.lead + " сек.", 16, WHITE);
        add(root, leadText);
        // The lead slider covers 0 to 55, mapped to 5 to 60 seconds. The period slider below
        // covers 0 to 4, mapped to 1 to 5 seconds.
        range("Последние секунды", 55, draft.lead - 5, value -> {
            draft.lead = value + 5;
            leadText.setText("Начинать за " + draft.lead + " сек.");
        });
        TextView periodText = text("Повторять каждые "
                + draft.period + " сек.", 16, WHITE);
        add(root, periodText);
        range("Период сигнала", 4, draft.period - 1, value -> {
            draft.period = value + 1;
            periodText.setText("Повторять каждые "
                    + draft.period + " сек.");
        });
        add(root, text("Сигнал достижения лимита воспроизводится отдельно.", 13, MUTED));
        add(root, button("Прослушать сигнал окончания",
                () -> previewAudio.play(draft, AlertSchedule.END)));
        space(root, 12);
        section("Примеры предупреждений");
        add(root, button("3 минуты и больше",
                () -> previewAudio.play(draft, AlertSchedule.NORMAL)));
        add(root, button("2 минуты",
                () -> previewAudio.play(draft, AlertDispatch.MINUTE_TWO)));
        add(root, button("1 минута",
                () -> previewAudio.play(draft, AlertDispatch.MINUTE_ONE)));
        add(root, button("30 секунд",
                () -> previewAudio.play(draft, AlertDispatch.HALF_MINUTE)));
        space(root, 12);
        section("Экстренный сигнал");
        CheckBox emergency = alertCheck(
                "Последние 10 секунд", draft.emergency);
        add(root, text(
                "Резкий частый сигнал перед окончанием лимита. При отключении "
                        + "сохраняются обычные предупреждения.", 13, MUTED));
        add(root, button("Прослушать экстренный сигнал",
                () -> previewAudio.previewEmergency(draft)));
        space(root, 12);
        section("После окончания лимита");
        CheckBox repeatEnabled = alertCheck(
                "Повторять сигнал после окончания", draft.repeat > 0);
        add(root, text("Повторять каждые, секунд", 16, WHITE));
        // The repeat interval starts at 1 when repeating is off, so enabling it gives a valid
        // value. Both fields switch to plain integer input, without the decimal flag number()
        // sets.
        EditText repeat = number(String.valueOf(
                draft.repeat > 0 ? draft.repeat : 1),
                false);
        repeat.setInputType(InputType.TYPE_CLASS_NUMBER); add(root, repeat);
        add(root, text("Продолжительность повторения, секунд", 16, WHITE));
        EditText repeatDuration = number(String.valueOf(
                draft.repeatDuration), false);
        repeatDuration.setInputType(InputType.TYPE_CLASS_NUMBER);
        add(root, repeatDuration);
        repeat.setEnabled(repeatEnabled.isChecked());
        repeatDuration.setEnabled(repeatEnabled.isChecked());
        repeatEnabled.setOnCheckedChangeListener((view, value) -> {
            repeat.setEnabled(value); repeatDuration.setEnabled(value);
        });
        add(root, text("Интервал: от 1 до 3600 секунд. Продолжительность: "
                + "от 1 до 3600 секунд. 0 — повторять до сброса таймера. При "
                + "выключении остаётся только финальный сигнал.", 13, MUTED));
        space(root, 12);
        section("Запуск и обнуление таймера");
        choice("Отсчёт начался", AlertAudio.TIMER_NOTICE_MODES, draft.timerStartMode,
                value -> draft.timerStartMode = value, () -> previewAudio.stop());
        add(root, button("Прослушать запуск таймера",
                () -> previewAudio.play(draft, TimerNotice.START)));
        space(root, 6);
        choice("Таймер обнулён", AlertAudio.TIMER_NOTICE_MODES,
                draft.timerResetMode, value -> draft.timerResetMode = value,
                () -> previewAudio.stop());
        add(root, button("Прослушать обнуление таймера",
                () -> previewAudio.play(draft, TimerNotice.RESET)));
        space(root, 12);
        section("Связь со спутниками");
        CheckBox gps = alertCheck("Уведомления GPS", draft.gps);
        choice("Формат уведомлений", AlertAudio.GPS_MODES, draft.gpsMode,
                value -> draft.gpsMode = value, () -> previewAudio.stop());
        add(root, text("Отдельные уведомления о потере и "
                        + "восстановлении GPS. Первоначальный поиск спутников "
                        + "не вызывает тревогу. Восстановление подтверждается в "
                        + "течение одной секунды.", 13, MUTED));
        add(root, button("Прослушать потерю GPS",
                () -> previewAudio.play(draft, AlertDispatch.GPS_LOST)));
        space(root, 6);
        add(root, button("Прослушать восстановление GPS",
                () -> previewAudio.play(draft, AlertDispatch.GPS_RECOVERED)));
        space(root, 12);
        // Copies the checkbox and text states into the draft, then validates. When repeating is
        // on, the interval must be 1 to 3600 and the duration 0 to 3600. When it is off, repeat is
        // 0. save gets the raw saved limit, not the bounded one. A parse error, a range error or a
        // false save result all end in the same toast, and the page stays open.
        add(root, button("Сохранить настройки", () -> {
            if (!LocalAccess.active(this)) {
                previewAudio.close(); showActivation(); return;
            }
            try {
                draft.enabled = master.isChecked();
                draft.timer = timer.isChecked();
                draft.gps = gps.isChecked();
                draft.custom = custom.isChecked();
                draft.urgent = urgent.isChecked();
                draft.emergency = emergency.isChecked();
                draft.moments = moments.getText().toString();
                if (repeatEnabled.isChecked()) {
                    draft.repeat = alertInteger(repeat);
                    draft.repeatDuration = alertInteger(repeatDuration);
                    if (draft.repeat < 1
                            || draft.repeat > 3600
                            || draft.repeatDuration < 0
                            || draft.repeatDuration > 3600)
                        throw new IllegalArgumentException();
                } else draft.repeat = 0;
                int currentLimit = LocalAccess.prefs(this).getInt(
                        "limit", 180);
                if (draft.save(this, currentLimit)) {
                    previewAudio.close(); showSettings();
                } else throw new IllegalStateException();
            } catch (Exception ignored) {
                soundSettingsRefused();
            }
        }));
        space(root, 6);
        add(root, button("Назад без сохранения", () -> {
            previewAudio.close(); showSettings();
        }));
    }

    private void soundSettingsRefused() {
        Toast.makeText(this, "Проверьте моменты предупреждений. "
                + "Интервал повторения: 1–3600 секунд. "
                + "Продолжительность: 0–3600 секунд.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Applies sound controls held by a SoundSettingsAction: speed switches the warnings, alternate
     * the second signal style, timerOnce and timerReset the timer notices, gpsOnce voice GPS
     * notices, interval the repeat interval, percent the volume and limit the timer limit the
     * moments are checked against. Bad values end in the sound page's toast and nothing is saved.
     */
    void applySoundSettings(AlertAudio.Options options, CheckBox speed,
            CheckBox alternate, CheckBox timer, CheckBox timerOnce,
            CheckBox timerReset, CheckBox gps, EditText interval,
            CheckBox gpsOnce, EditText percent, EditText limit) {
        try {
            int repeat = alertInteger(interval), volume = alertInteger(percent);
            int seconds = alertInteger(limit);
            if (repeat < 1 || repeat > 3600 || volume < 0 || volume > 100
                    || seconds < 10 || seconds > 3600)
                throw new IllegalArgumentException();
            options.enabled = speed.isChecked(); options.timer = timer.isChecked();
            options.gps = gps.isChecked(); options.repeat = repeat;
            options.volume = volume;
            options.style = alternate.isChecked() ? Math.max(options.style, 1) : 0;
            options.timerStartMode = timerOnce.isChecked()
                    ? options.timerStartMode % 2 : TimerNotice.OFF;
            options.timerResetMode = timerReset.isChecked()
                    ? options.timerResetMode % 2 : TimerNotice.OFF;
            options.gpsMode = gpsOnce.isChecked() ? 0 : 1;
            if (!options.save(this, seconds)) throw new IllegalStateException();
            previewAudio.close(); showSettings();
        } catch (Exception ignored) {
            soundSettingsRefused();
        }
    }

    /**
     * Static page shown only while access is active, so it always reports an active subscription.
     */
    private void showSubscriptionSettings() {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); settingsPage = true;
        add(root, text("Подписка", 26, PURPLE));
        add(root, text("Доступ активен", 22, appearance.green()));
        add(root, text("Проверка серверной лицензии выполняется автоматически.",
                14, MUTED));
        add(root, text("Полный оплаченный срок пока не отображается.",
                13, MUTED));
        space(root, 10); add(root, button("Назад", this::showSettings));
    }

    /**
     * The manual check calls updater.check with true, separate from the automatic check render
     * runs on each tick.
     */
    private void showUpdateSettings() {
        if (!LocalAccess.active(this)) { showActivation(); return; }
        dashboard = false; base(); settingsPage = true;
        add(root, text("Обновления", 26, PURPLE));
        add(root, text("WB Speed • XT 3.0", 18, WHITE));
        add(root, text("Автоматическая проверка при запуске. "
                        + "Проверка и скачивание не зависят от GPS. При "
                        + "установке контроль скорости временно недоступен. "
                        + "Водителю следует устанавливать обновления на стоянке.",
                14, MUTED));
        space(root, 8);
        add(root, button("Проверить обновления",
                () -> updater.check(true)));
        space(root, 8); add(root, button("Назад", this::showSettings));
    }

    /**
     * Shows the app name, version line and credits. It has no license check, unlike the other
     * settings pages.
     */
    private void showAboutSettings() {
        dashboard = false; base(); settingsPage = true;
        add(root, text("WB Speed", 32, PURPLE));
        add(root, text("XT 3.0", 20, WHITE));
        add(root, text("GPS • Контроль скорости", 16, MUTED));
        space(root, 12); author(); space(root, 12);
        add(root, button("Назад", this::showSettings));
    }

    /**
     * Numeric field that always allows decimals. signed also allows a minus sign, as the speed
     * offset needs.
     */
    private EditText number(String value, boolean signed) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        styleField(edit);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER
                | (signed ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0)
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setText(value);
        return edit;
    }

    /**
     * True only while a service timer exists and its current snapshot has valid GPS. The speed
     * page uses it both to open and to save.
     */
    private boolean canAdjust() {
        SpeedTimer current = SpeedService.timer;
        return current != null && current.snapshot(
                SystemClock.elapsedRealtime()).gpsValid;
    }

    /**
     * Passed to the Updater in onCreate, so update checks follow the local license state.
     */
    private boolean canUpdate() {
        return LocalAccess.active(this);
    }

    /**
     * Edits the offset, start and reset thresholds (stored in tenths) and the limit in seconds.
     * Opening and saving both need valid GPS at that moment. The ±0.1 buttons adjust the offset
     * text in place.
     */
    private void showControlSettings() {
        if (!canAdjust()) {
            Toast.makeText(this, "Настройки доступны при достоверном GPS",
                    Toast.LENGTH_LONG).show();
            return;
        }
        dashboard = false; base(); settingsPage = true;
        SharedPreferences saved = LocalAccess.prefs(this);
        add(root, text("Настройки", 26, PURPLE));
        add(root, text("WB Speed • XT 3.0", 13, MUTED));
        add(root, text("Поправка GPS, км/ч (−20…+20)", 16, WHITE));
        EditText offset = number(
                String.valueOf(saved.getInt("offset", 0) / 10.0), true);
        add(root, offset);
        LinearLayout small = new LinearLayout(this);
        small.addView(button("− 0,1",
                () -> adjust(offset, -1)), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        small.addView(button("+ 0,1",
                () -> adjust(offset, 1)), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        add(root, small);
        add(root, text("Запуск / сброс, км/ч", 16, WHITE));
        EditText upper = number(String.valueOf(
                saved.getInt("upper", 960) / 10.0), false);
        EditText lower = number(String.valueOf(
                saved.getInt("lower", 950) / 10.0), false);
        add(root, upper); add(root, lower);
        add(root, text("Лимит, секунд", 16, WHITE));
        EditText limit = number(String.valueOf(
                saved.getInt("limit", 180)), false);
        add(root, limit);
        add(root, text("Автоматические сигналы учитывают новый лимит. Индивидуальные моменты за пределами лимита не "
                        + "воспроизводятся.",
                13, MUTED));
        add(root, button("Сохранить", () -> {
            if (!canAdjust()) {
                Toast.makeText(this, "Для сохранения нужен "
                        + "достоверный GPS", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                int nextOffset = tenth(offset), nextUpper = tenth(upper),
                        nextLower = tenth(lower),
                        nextLimit = Integer.parseInt(limit.getText().toString().trim());
                // The candidate values go into a throwaway SpeedTimer before anything is written.
                // An exception from it, or from parsing, skips the commit and shows the range
                // hint. A failed commit takes the same path.
                new SpeedTimer().configure(nextOffset, nextUpper, nextLower,
                        nextLimit);
                if (saved.edit().putInt("offset", nextOffset)
                        .putInt("upper", nextUpper).putInt("lower", nextLower)
                        .putInt("limit", nextLimit).commit()) {
                    showDashboard();
                } else throw new IllegalStateException();
            } catch (Exception ignored) {
                Toast.makeText(this,
                        "Проверьте значения: поправка ±20, "
                                + "пороги 0–200, лимит 10–3600",
                        Toast.LENGTH_LONG).show();
            }
        }));
        add(root, button("Назад без сохранения", this::showSettings));
        author();
    }

    /**
     * Parses a decimal with either comma or dot and returns it in tenths, rejecting NaN, infinity
     * and magnitudes above 10000. "96,5" gives 965, and "1.25" gives 12.5, which Math.round makes
     * 13.
     */
    private int tenth(EditText edit) {
        double value = Double.parseDouble(edit.getText().toString()
                .trim().replace(',', '.'));
        if (Double.isNaN(value) || Double.isInfinite(value)
                || Math.abs(value) > 10000) {
            throw new IllegalArgumentException();
        }
        return (int) Math.round(value * 10);
    }

    /**
     * Steps the offset text by delta tenths and clamps it to -200 to 200, so 19.9 plus one step
     * gives "20.0" and another step stays there. Text that does not parse is left as it is.
     */
    private void adjust(EditText edit, int delta) {
        try {
            int next = Math.max(-200, Math.min(200, tenth(edit) + delta));
            edit.setText(String.format(Locale.US, "%.1f", next / 10.0));
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback type that lets choice and range write a picked index or slider value into a draft
     * field.
     */
    private interface Pick { void set(int value); }

    /** Scroll view that grows the dashboard dials to fill the visible height. */
    private final class FitScroll extends ScrollView {
        /**
         * content is the dashboard root, main is the dial area and body is the major layout that
         * holds the dials and, in column mode, the side extras.
         */
        private LinearLayout content, main, body;
        private DashboardUi.Dial first, second;
        private SpeedGraph graph;
        private boolean wide, side;

        FitScroll() {
            super(MainActivity.this);
        }

        /**
         * Stores the views and flags from showDashboard and asks for a new layout, so onMeasure
         * resizes with them.
         */
        void configure(LinearLayout content, LinearLayout main,
                       LinearLayout body,
                       DashboardUi.Dial first,
                       DashboardUi.Dial second, SpeedGraph graph,
                       boolean wide, boolean side) {
            this.content = content;
            this.main = main;
            this.body = body;
            this.first = first;
            this.second = second;
            this.graph = graph;
            this.wide = wide;
            this.side = side;
            requestLayout();
        }

        /**
         * Returns true only when the height actually changed, which lets onMeasure stop once sizes
         * settle. A null view, such as a missing graph, counts as unchanged.
         */
        private boolean resize(View view, int height) {
            if (view == null) return false;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params.height == height) return false;
            params.height = height;
            view.setLayoutParams(params);
            return true;
        }

        /**
         * After a normal measure, sizes the graph and then the two dials to the visible height.
         * The graph gets available / slots, clamped to 58 to 92 dp. Each pass measures again after
         * a change, so the next pass works from current sizes.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            if (content == null || first == null || second == null) return;
            int available = getMeasuredHeight() - getPaddingTop()
                    - getPaddingBottom();
            if (available <= 0) return;

            // Beside the dials the graph gets one fifth of the height, and stacked one eleventh.
            // For example, 1100 px of height with 5 slots gives 220 px, which falls inside 160 to
            // 253 px at density 2.75.
            int slots = side ? 5 : 11;
            int graphHeight = Math.max(dp(58), Math.min(dp(92), available / slots));
            if (resize(graph, graphHeight))
                super.onMeasure(widthSpec, heightSpec);

            // The dial budget is the available height minus everything in root outside body.
            // DesignPolicy.fitDial picks a size between 76 and 520 dp for one row of dials on wide
            // screens or two when stacked. The loop stops once nothing changes and runs at most
            // three times, so it cannot keep re-measuring.
            for (int pass = 0; pass < 3; pass++) {
                int fixed = content.getMeasuredHeight() - body.getMeasuredHeight();
                int dialBudget = available - fixed;
                int requested = first.getLayoutParams().height;
                int reserve = main.getMeasuredHeight();
                int rows = wide ? 1 : 2;
                int size = DesignPolicy.fitDial(requested, dialBudget,
                        reserve, rows, dp(76), dp(520));
                boolean changed = resize(first, size);
                changed = resize(second, size) || changed;
                if (!changed) return;
                super.onMeasure(widthSpec, heightSpec);
            }
        }
    }

    /**
     * Checkbox graphic drawn from the outer palette fields at draw time. Checked boxes are filled
     * with the accent colour and show a tick. Unchecked boxes use the control colour with a muted
     * outline. Disabled boxes draw at 45% of the current alpha.
     */
    private final class CheckMark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean checked;
        private boolean enabled = true;
        private int opacity = 255;

        @Override
        public int getIntrinsicWidth() {
            return dp(28);
        }

        @Override
        public int getIntrinsicHeight() {
            return dp(28);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * Recomputes the checked and enabled state from the view's state set. It returns true only
         * on a change, which tells the framework to redraw.
         */
        @Override
        protected boolean onStateChange(int[] states) {
            boolean nextChecked = false;
            boolean nextEnabled = false;
            for (int state : states) {
                if (state == android.R.attr.state_checked)
                    nextChecked = true;
                if (state == android.R.attr.state_enabled)
                    nextEnabled = true;
            }
            boolean changed = nextChecked != checked
                    || nextEnabled != enabled;
            checked = nextChecked;
            enabled = nextEnabled;
            if (changed)
                invalidateSelf();
            return changed;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float side = Math.min(bounds.width(), bounds.height());
            float center = bounds.exactCenterX();
            float middle = bounds.exactCenterY();
            // The box is 76% of the shorter side, centred. At 28 dp and density 2 that is 56 px,
            // so half is about 21.3 px.
            float half = side * 0.38f;
            RectF box = new RectF(center - half, middle - half,
                    center + half, middle + half);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checked ? PURPLE : CONTROL);
            // With full opacity 255, a disabled box draws at 255 * 45 / 100 = 114.
            paint.setAlpha(enabled ? opacity : opacity * 45 / 100);
            canvas.drawRoundRect(box, dp(5), dp(5), paint);
            if (!checked) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                paint.setColor(MUTED);
                paint.setAlpha(enabled ? opacity : opacity * 45 / 100);
                canvas.drawRoundRect(box, dp(5), dp(5), paint);
            } else {
                // The tick is drawn in the background colour, except theme 4, which uses white.
                paint.setColor(appearance.theme == 4
                        ? 0xFFFFFFFF : BG);
                paint.setAlpha(enabled ? opacity : opacity * 45 / 100);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setStrokeCap(Paint.Cap.ROUND);
                // Two strokes from a point left of centre down to the bottom joint and up to the
                // upper right, sized in fractions of side so the tick scales with the box.
                canvas.drawLine(center - side * 0.19f, middle,
                        center - side * 0.05f, middle + side * 0.14f, paint);
                canvas.drawLine(center - side * 0.05f, middle + side * 0.14f,
                        center + side * 0.21f, middle - side * 0.17f, paint);
            }
        }

        /**
         * Stores the alpha and applies it at draw time, when it is combined with the disabled
         * factor.
         */
        @Override
        public void setAlpha(int alpha) {
            opacity = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Reported as translucent because only the rounded box is painted and the rest of the
         * bounds stays transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
