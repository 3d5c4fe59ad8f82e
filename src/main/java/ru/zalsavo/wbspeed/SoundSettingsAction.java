/*
 * Holds an activity, sound options and dialog controls so that applying sound settings can run
 * later as a Runnable. run forwards them all to MainActivity.applySoundSettings. The constructor
 * and run take interval before gpsOnce, unlike the field declarations.
 */
package ru.zalsavo.wbspeed;

import android.widget.CheckBox;
import android.widget.EditText;

public final class SoundSettingsAction implements Runnable {
    public final MainActivity activity;
    public final AlertAudio.Options options;
    public final CheckBox speed, alternate, timer, timerOnce, timerReset, gps, gpsOnce;
    public final EditText interval, percent, limit;

    public SoundSettingsAction(MainActivity activity, AlertAudio.Options options,
            CheckBox speed, CheckBox alternate, CheckBox timer, CheckBox timerOnce,
            CheckBox timerReset, CheckBox gps, EditText interval, CheckBox gpsOnce,
            EditText percent, EditText limit) {
        this.activity = activity; this.options = options;
        this.speed = speed; this.alternate = alternate; this.timer = timer;
        this.timerOnce = timerOnce; this.timerReset = timerReset; this.gps = gps;
        this.interval = interval; this.gpsOnce = gpsOnce;
        this.percent = percent; this.limit = limit;
    }
    @Override public final void run() {
        activity.applySoundSettings(options, speed, alternate, timer,
                timerOnce, timerReset, gps, interval, gpsOnce,
                percent, limit);
    }
}
