/*
 * Loads, validates and saves the alert settings in shared preferences, and plays alert events as
 * raw audio resources or ToneGenerator tones. read builds an Options from stored keys, applying
 * defaults and migrating legacy keys, and validate rejects out-of-range fields and parses custom
 * moments. Player.play skips silent or disabled events, takes one ownership slot shared by all
 * players through claim, and clears earlier media. It then routes timer notices and GPS changes to
 * voice or tone resources with a ToneGenerator fallback, and every other event to tone pulses that
 * a main-looper handler repeats. mark records how long the sound keeps the slot, so a non-live
 * player cannot interrupt a live one during that time.
 */
package ru.zalsavo.wbspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Reads and saves alert preferences and plays alerts through tones and audio resources. */
final class AlertAudio {
    /**
     * Mutable set of alert settings; most field defaults equal the defaults read uses when a key
     * is missing.
     */
    static final class Options {
        boolean enabled = true, timer = true, gps = true, custom = false, urgent = true, emergency = true;
        int volume = 90, style = 0, lead = 15, period = 2, repeat = 0, repeatDuration = 3;
        int gpsMode = 0, timerStartMode = 0, timerResetMode = 0;
        /**
         * Filled only by validate: the parsed custom moments, or null when custom is off.
         */
        String moments = "1:00, 2:00, 2:30"; int[] points;

        /**
         * One combined check throws IllegalArgumentException for any out-of-range field; mode
         * limits come from the array lengths, so adding an entry to TIMER_NOTICE_MODES, GPS_MODES
         * or SOUNDS widens what passes. For example, lead 4 or period 6 fails.
         */
        void validate() {
            if (timerStartMode < 0 || timerStartMode >= TIMER_NOTICE_MODES.length
                    || timerResetMode < 0 || timerResetMode >= TIMER_NOTICE_MODES.length
                    || gpsMode < 0 || gpsMode >= GPS_MODES.length
                    || volume < 0 || volume > 100 || style < 0 || style >= SOUNDS.length
                    || lead < 5 || lead > 60 || period < 1 || period > 5
                    || repeat < 0 || repeat > 3600 || repeatDuration < 0 || repeatDuration > 3600) throw new IllegalArgumentException();
            // Recomputed on every call, so points always reflect the current moments text; any
            // exception from AlertSchedule.parse passes out of validate unchanged.
            points = custom ? AlertSchedule.parse(moments) : null;
        }

        /**
         * Every custom moment must be strictly below limit: with limit 150, a moment of 150
         * (shown by format as 2:30) is rejected while 149 passes. Returns the synchronous commit
         * result, which is false if the write fails.
         */
        boolean save(Context context, int limit) {
            validate();
            if (points != null) for (int value : points) if (value >= limit) throw new IllegalArgumentException();
            // alert_lead_v2 is written as true so later reads skip the lead migration; moments are
            // stored as the raw text, not as parsed points.
            return LocalAccess.prefs(context).edit().putBoolean("sound", enabled).putBoolean("alert_timer", timer)
                    .putBoolean("alert_gps", gps).putInt("alert_gps_mode", gpsMode)
                    .putInt("alert_timer_start_mode", timerStartMode).putInt("alert_timer_reset_mode", timerResetMode)
                    .putBoolean("alert_custom", custom).putBoolean("alert_urgent", urgent)
                    .putBoolean("alert_emergency", emergency).putInt("alert_volume", volume)
                    .putInt("alert_style", style).putInt("alert_lead", lead).putBoolean("alert_lead_v2", true)
                    .putInt("alert_period", period).putInt("alert_repeat", repeat)
                    .putInt("alert_repeat_duration", repeatDuration).putString("alert_moments", moments).commit();
        }
    }

    static final String[] TIMER_NOTICE_MODES = {
            "Голосовое уведомление", "Звуковой сигнал", "Отключено"
    }; // Внимание: индекс режима таймера хранится в SharedPreferences.
    static final String[] GPS_MODES = {
            "Голосовые уведомления", "Звуковые сигналы"
    }; // Внимание: индекс режима GPS-уведомлений хранится в SharedPreferences.
    static final String[] SOUNDS = {"Стандартный", "Короткий", "Электронный"};

    /**
     * Each stored integer is passed through DashboardFormat.bound or a range test before validate
     * runs. If validate still throws, only custom moments are switched off, so a bad moments
     * string never makes the whole read fail.
     */
    static Options read(Context context) {
        SharedPreferences p = LocalAccess.prefs(context);
        Options o = new Options();
        o.enabled = p.getBoolean("sound", true);
        o.timer = p.getBoolean("alert_timer", true);
        o.gps = p.getBoolean("alert_gps", true);
        // Внимание: старый ключ выключения уведомлений таймера используется
        // как значение по умолчанию, пока нет отдельных настроек запуска и сброса.
        int previousNoticeMode = p.getBoolean("alert_timer_notice", true)
                ? DashboardFormat.bound(p.getInt("alert_timer_notice_mode", 0), 0, 1)
                : TimerNotice.OFF;
        // Missing start and reset keys inherit the legacy setting: with alert_timer_notice false
        // and no new keys, both modes become 2, the last entry of TIMER_NOTICE_MODES.
        o.timerStartMode = DashboardFormat.bound(p.getInt("alert_timer_start_mode", previousNoticeMode), 0, 2);
        o.timerResetMode = DashboardFormat.bound(p.getInt("alert_timer_reset_mode", previousNoticeMode), 0, 2);
        o.gpsMode = DashboardFormat.bound(p.getInt("alert_gps_mode", 0), 0, GPS_MODES.length - 1);
        o.custom = p.getBoolean("alert_custom", false);
        o.urgent = p.getBoolean("alert_urgent", true);
        o.emergency = p.getBoolean("alert_emergency", true);
        o.volume = DashboardFormat.bound(p.getInt("alert_volume", 90), 0, 100);
        o.style = DashboardFormat.bound(p.getInt("alert_style", 0), 0, SOUNDS.length - 1);
        int lead = p.getInt("alert_lead", 15);
        // Saves made before alert_lead_v2 have a lead of 20 migrated to 15.
        if (!p.getBoolean("alert_lead_v2", false) && lead == 20) lead = 15;
        o.lead = DashboardFormat.bound(lead, 5, 60);
        o.period = DashboardFormat.bound(p.getInt("alert_period", 2), 1, 5);
        int repeat = p.getInt("alert_repeat", 0);
        // Out-of-range repeat values become 0 rather than being limited, so a stored 5000 reads
        // back as 0.
        o.repeat = repeat >= 1 && repeat <= 3600 ? repeat : 0;
        // The default duration depends on repeat: 0 when a repeat is set, 3 otherwise.
        o.repeatDuration = DashboardFormat.bound(p.getInt("alert_repeat_duration",
                o.repeat > 0 ? 0 : 3), 0, 3600);
        o.moments = p.getString("alert_moments", "1:00, 2:00, 2:30");
        try { o.validate(); } catch (IllegalArgumentException e) { o.custom = false; o.points = null; }
        return o;
    }

    /**
     * Each point is rendered as minutes and two-digit seconds and joined with a comma and a space,
     * so {60, 150} gives "1:00, 2:30" and an empty array gives an empty string; Locale.US keeps
     * the digits ASCII.
     */
    static String format(int[] points) {
        StringBuilder b = new StringBuilder();
        for (int n : points) {
            if (b.length() > 0) b.append(", ");
            b.append(String.format(Locale.US, "%d:%02d", n / 60, n % 60));
        }
        return b.toString();
    }

    /**
     * Milliseconds the player holds ownership after a GPS sound; mode 0 uses longer holds, for
     * example 4050 ms for a loss versus 1550 ms in mode 1. Any event other than GPS_LOST gets the
     * recovery values.
     */
    static int gpsHold(Options options, int event) {
        if (event == AlertDispatch.GPS_LOST) return options.gpsMode == 0 ? 4050 : 1550;
        return options.gpsMode == 0 ? 2950 : 820;
    }

    /**
     * When TimerNotice.mode returns VOICE, the start notice holds 2181 ms and the reset notice
     * holds 1841 ms; every other mode holds 400 ms.
     */
    static int timerNoticeHold(Options options, int event) {
        if (TimerNotice.mode(event, options.timerStartMode, options.timerResetMode)
                == TimerNotice.VOICE) return event == TimerNotice.START ? 2181 : 1841;
        return 400;
    }

    /** Uses MediaPlayer only for timer notices and GPS state changes, ToneGenerator otherwise. */
    static final class Player {
        private final Context context;
        /**
         * A live player can keep the slot against non-live players until its hold ends.
         */
        private final boolean live;
        private ToneGenerator tone;
        private MediaPlayer media;
        /**
         * The pending repeat Runnable; the runnables compare themselves with this field to learn
         * whether they were cancelled.
         */
        private Runnable preview;
        /**
         * -1 means no generator exists, which forces a new ToneGenerator on the next tone.
         */
        private int currentVolume = -1;
        /**
         * Event code of the current media or fallback sound, 0 when none; cancelTimerNotice and
         * cancelRecovery read it.
         */
        private int gpsPlaying;
        private final Handler previewHandler = new Handler(Looper.getMainLooper());
        /**
         * Static, so one owner is shared by every Player instance; the weak reference does not
         * keep a discarded player reachable.
         */
        private static WeakReference<Player> ownerRef = new WeakReference<>(null);
        private long ownerUntil;
        Player(Context c, boolean liveAlerts) {
            context = c;
            live = liveAlerts;
        }

        /**
         * Grants the slot when it is free or already ours. A non-live caller is refused while a
         * live owner's hold has not passed. Otherwise the current owner is stopped, which through
         * relinquish clears the shared reference.
         */
        private boolean claim() {
            Player owner = ownerRef.get();
            if (owner == null || owner == this) return true;
            if (!live && owner.live
                    && SystemClock.elapsedRealtime() < owner.ownerUntil) return false;
            owner.stop();
            return true;
        }

        /**
         * Called after a sound starts, so ownership and its deadline begin at the start of
         * playback.
         */
        private void mark(int hold) {
            ownerRef = new WeakReference<>(this);
            ownerUntil = SystemClock.elapsedRealtime() + hold;
        }

        /**
         * The field is cleared before release, so completion and error listeners that compare
         * media with their player see a mismatch and do nothing. gpsPlaying is reset even when the
         * sound was a tone fallback.
         */
        private void stopMedia() {
            MediaPlayer m = media; media = null;
            if (m != null) try { m.release(); } catch (Exception ignored) { }
            gpsPlaying = 0;
        }

        /**
         * The reference is cleared only when this player owns it, so stopping a non-owner never
         * drops another player's claim.
         */
        private void relinquish() {
            stopMedia();
            if (ownerRef.get() == this) ownerRef.clear();
            ownerUntil = 0L;
        }

        /**
         * Stops a start notice once the timer is not running or still is false, and a reset notice
         * once the timer runs again or still is false.
         */
        void cancelTimerNotice(boolean running, boolean still) {
            if ((gpsPlaying == TimerNotice.START && (!running || !still))
                    || (gpsPlaying == TimerNotice.RESET && (running || !still)))
                stop();
        }

        void cancelRecovery() { if (gpsPlaying == AlertDispatch.GPS_RECOVERED) stop(); }

        /**
         * Reuses the generator unless the volume changed. tone and currentVolume are reset before
         * the constructor runs, so a failing constructor leaves no stale generator, and the catch
         * closes everything. Tones last 600 ms for a loss, 300 ms for a recovery and 250 ms for
         * timer notices.
         */
        private void gpsToneFallback(Options options, int event) {
            if (options.volume <= 0) return;
            try {
                if (tone == null || currentVolume != options.volume) {
                    if (tone != null) try { tone.release(); } catch (Exception ignored) { }
                    tone = null; currentVolume = -1;
                    tone = new ToneGenerator(AudioManager.STREAM_MUSIC, options.volume);
                    currentVolume = options.volume;
                }
                tone.stopTone();
                tone.startTone(event == TimerNotice.START
                                ? ToneGenerator.TONE_DTMF_2
                                : event == TimerNotice.RESET
                                ? ToneGenerator.TONE_DTMF_0
                                : event == AlertDispatch.GPS_LOST ? ToneGenerator.TONE_PROP_NACK
                                : ToneGenerator.TONE_PROP_ACK,
                        event == AlertDispatch.GPS_LOST ? 600 : event == AlertDispatch.GPS_RECOVERED ? 300 : 250);
                gpsPlaying = event;
            } catch (Exception e) { close(); }
        }

        /**
         * Timer notices have only voice resources, so a tone request for either returns false at
         * once and the caller uses ToneGenerator. Returns false whenever no player could be
         * started.
         */
        private boolean gpsResource(Options options, int event, boolean voice) {
            if (!voice && (event == TimerNotice.START
                    || event == TimerNotice.RESET)) return false;
            int resource = event == TimerNotice.START
                    ? (voice ? R.raw.timer_voice_start : 0)
                    : event == TimerNotice.RESET
                    ? (voice ? R.raw.timer_voice_reset : 0)
                    : event == AlertDispatch.GPS_LOST
                    ? (voice ? R.raw.gps_voice_lost : R.raw.gps_tone_lost)
                    : (voice ? R.raw.gps_voice_recovered : R.raw.gps_tone_recovered);
            MediaPlayer created = null;
            try {
                created = MediaPlayer.create(context, resource);
                // MediaPlayer.create returns null on failure, which sends the caller to its
                // fallback.
                if (created == null) return false;
                media = created;
                gpsPlaying = event;
                float gain = options.volume / 100f;
                created.setVolume(gain, gain);
                // Releases on completion only if this player is still current, so a newer sound is
                // not cut off.
                created.setOnCompletionListener(mp -> {
                    if (media == mp) stopMedia();
                });
                // After a failed voice file this tries the tone resource, then ToneGenerator;
                // returning true reports the error as handled.
                created.setOnErrorListener((mp, what, extra) -> {
                    if (media == mp) {
                        stopMedia();
                        if (!voice || !gpsResource(options, event, false)) gpsToneFallback(options, event);
                    }
                    return true;
                });
                created.start();
                return true;
            } catch (Exception ignored) {
                if (media == created) stopMedia();
                else if (created != null) try { created.release(); } catch (Exception ignored2) { }
                return false;
            }
        }

        /**
         * Mode OFF for a timer notice returns before claiming, so a disabled notice never stops
         * another sound. Timer notices in mode VOICE try voice; any other mode or a failed voice
         * falls back to tones. GPS changes in mode 0 try voice, then the tone resource, then
         * ToneGenerator.
         */
        void play(Options options, int event) {
            if (event == 0 || options.volume <= 0) return;
            if ((event == TimerNotice.START || event == TimerNotice.RESET)
                    && TimerNotice.mode(event, options.timerStartMode, options.timerResetMode)
                    == TimerNotice.OFF) return;
            if (!claim()) return;
            stopMedia();
            if (event == TimerNotice.START || event == TimerNotice.RESET) {
                // Also cancels pending pulses and releases ownership; mark takes the slot back
                // after the new sound starts.
                stop(); // Stops any earlier sound before the timer notice.
                if (TimerNotice.mode(event, options.timerStartMode, options.timerResetMode)
                        != TimerNotice.VOICE
                        || !gpsResource(options, event, true)) gpsToneFallback(options, event);
                mark(timerNoticeHold(options, event));
                return;
            }
            if (event == AlertDispatch.GPS_LOST || event == AlertDispatch.GPS_RECOVERED) {
                stop(); // GPS state announcements cannot overlap one another.
                if ((options.gpsMode != 0 || !gpsResource(options, event, true))
                        && !gpsResource(options, event, false)) gpsToneFallback(options, event);
                mark(gpsHold(options, event));
                return;
            }
            playLegacy(options, event);
            // The same hold lengths that AlertDispatch.next uses, for example 3 pulses of a graded
            // event hold 600 ms.
            mark(event == AlertSchedule.END || event == AlertSchedule.REPEAT ? 850
                    : event == AlertDispatch.EMERGENCY ? 250
                    : AlertDispatch.graded(event) ? AlertDispatch.pulseCount(event) * 200 : 300);
        }

        /**
         * Plays 8 emergency pulses 250 ms apart: the last starts at 1750 ms and lasts 180 ms,
         * ending at 1930 ms, inside the 2100 ms hold.
         */
        void previewEmergency(Options options) {
            if (options.volume <= 0 || !claim()) return;
            previewEmergencyLegacy(options);
            mark(2100);
        }

        private void cancelPreview() {
            if (preview != null) { previewHandler.removeCallbacks(preview); preview = null; }
        }

        private void previewEmergencyLegacy(Options options) {
            stop();
            if (options.volume <= 0) return;
            playOne(options, AlertDispatch.EMERGENCY);
            // If the generator could not be built, playOne closed everything and no repeats are
            // scheduled.
            if (tone == null) return;
            preview = new Runnable() {
                private int left = 7;

                @Override
                public void run() {
                    // Checked again after playOne because its catch may call close, which cancels
                    // this runnable.
                    if (preview != this) return;
                    playOne(options, AlertDispatch.EMERGENCY);
                    if (preview != this) return;
                    if (--left > 0) previewHandler.postDelayed(this, 250L);
                    else preview = null;
                }
            };
            previewHandler.postDelayed(preview, 250L);
        }

        /**
         * Earlier pulses are cancelled first. Graded events then repeat until pulseCount pulses
         * have sounded 200 ms apart; for example MINUTE_TWO has left 1, so one repeat gives 2
         * pulses.
         */
        private void playLegacy(Options options, int event) {
            cancelPreview();
            playOne(options, event);
            if (AlertDispatch.graded(event) && tone != null && options.volume > 0) {
                preview = new Runnable() {
                    private int left = AlertDispatch.pulseCount(event) - 1;

                    @Override
                    public void run() {
                        if (preview != this) return;
                        playOne(options, event);
                        if (preview != this) return;
                        if (--left > 0) previewHandler.postDelayed(this, 200L);
                        else preview = null;
                    }
                };
                previewHandler.postDelayed(preview, 200L);
            }
        }

        /**
         * A volume change rebuilds the generator through close, which also releases ownership;
         * play marks after playLegacy, so the slot is taken again. URGENT and any event without
         * its own branch choose their tone by style.
         */
        private void playOne(Options options, int event) {
            if (event == 0 || options.volume <= 0) return;
            try {
                if (tone == null || currentVolume != options.volume) {
                    close();
                    tone = new ToneGenerator(AudioManager.STREAM_MUSIC, options.volume);
                    currentVolume = options.volume;
                }
                int type, duration;
                if (event == AlertDispatch.MINUTE_TWO) { type = ToneGenerator.TONE_DTMF_1; duration = 100; }
                else if (event == AlertDispatch.MINUTE_ONE) { type = ToneGenerator.TONE_DTMF_3; duration = 130; }
                else if (event == AlertDispatch.HALF_MINUTE) { type = ToneGenerator.TONE_DTMF_6; duration = 170; }
                else if (event == AlertDispatch.EMERGENCY) { type = ToneGenerator.TONE_DTMF_9; duration = 180; }
                else if (event == AlertDispatch.GPS_LOST) { type = ToneGenerator.TONE_PROP_NACK; duration = 600; }
                else if (event == AlertSchedule.END || event == AlertSchedule.REPEAT) {
                    type = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD; duration = 800;
                } else if (event == AlertSchedule.URGENT) {
                    type = options.style == 1 ? ToneGenerator.TONE_PROP_BEEP2
                            : options.style == 2 ? ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
                            : ToneGenerator.TONE_PROP_BEEP;
                    duration = 200;
                } else {
                    type = options.style == 1 ? ToneGenerator.TONE_PROP_BEEP
                            : options.style == 2 ? ToneGenerator.TONE_PROP_ACK
                            : ToneGenerator.TONE_PROP_BEEP2;
                    duration = options.style == 1 ? 120 : 250;
                }
                tone.stopTone();
                tone.startTone(type, duration);
            } catch (Exception e) { close(); }
        }

        /**
         * Keeps the generator for reuse, while close releases it and resets currentVolume so the
         * next tone builds a new one.
         */
        void stop() {
            relinquish();
            cancelPreview();
            if (tone != null) try { tone.stopTone(); } catch (Exception ignored) { }
        }

        void close() {
            relinquish();
            cancelPreview();
            ToneGenerator old = tone; tone = null; currentVolume = -1;
            if (old != null) {
                try { old.stopTone(); } catch (Exception ignored) { }
                try { old.release(); } catch (Exception ignored) { }
            }
        }
    }
}
