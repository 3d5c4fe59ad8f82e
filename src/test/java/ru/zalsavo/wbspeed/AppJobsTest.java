/*
 * Robolectric tests start MainActivity through Launcher.start() with no licence held. They check
 * that the activation screen appears and that trial and key activation are refused without storing
 * a licence. They also check that SoundSettingsAction saves sound options and refuses an empty
 * interval. The last test checks that PaidAccess refuses bad keys and drops a stored lease when
 * restore fails.
 */
package ru.zalsavo.wbspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    @Test public void activationScreenShowsWithoutLicence() throws Exception {
        MainActivity activity = Launcher.start();
        // The empty field shows as "[field]  (hint: …)" with two spaces, from "[field] " plus
        // empty text plus " (hint: ".
        List<String> shown = Launcher.texts(activity.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.contains("[button] Активировать"));
        assertTrue(shown.contains("[field]  (hint: Ключ активации)"));
        assertFalse(LocalAccess.active(activity));
    }

    @Test public void trialAndKeyButtonsAreRefusedAndGateStaysClosed() throws Exception {
        MainActivity activity = Launcher.start();
        View screen = activity.getWindow().getDecorView();
        String refused = "Пробный доступ уже закончился или заблокирован.";
        // This refusal is already the latest toast straight after start, before any click.
        // Resetting the toasts makes the later check depend on the click alone.
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        TextView trial = Launcher.find(screen, "Проверить пробный доступ");
        trial.performClick();
        Launcher.settle();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // After the refusal the device still counts as eligible, and the trial button stays
        // visible.
        assertTrue(TrialAccess.eligible(activity));
        assertEquals(View.VISIBLE, trial.getVisibility());
        // The key field is found by its empty text, so it must be the first text view under the
        // window whose text is exactly empty.
        EditText key = (EditText) Launcher.find(screen, "");
        // The two inputs are a long dotted token (the "WBS1." prefix, the device id, ".0.", then
        // 512 hex characters from "ab" repeated 256 times) and the empty string. Both must get the
        // 12-character message and leave no "license" preference.
        for (String value : new String[] {"WBS1." + LocalAccess.id(activity) + ".0." + "ab".repeat(256), ""}) {
            ShadowToast.reset();
            key.setText(value);
            Launcher.find(screen, "Активировать").performClick();
            Launcher.settle();
            assertEquals("Введите короткий ключ из 12 символов", ShadowToast.getTextOfLatestToast());
            assertFalse(LocalAccess.prefs(activity).contains("license"));
        }
        assertFalse(LocalAccess.active(activity));
    }

    @Test public void soundSettingsSaveAndRefuseEmptyInterval() throws Exception {
        MainActivity activity = Launcher.start();
        AlertAudio.Options options = AlertAudio.read(activity);
        CheckBox on = new CheckBox(activity), off = new CheckBox(activity);
        on.setChecked(true);
        EditText interval = new EditText(activity), percent = new EditText(activity), limit = new EditText(activity);
        interval.setText("30"); percent.setText("40"); limit.setText("600");
        // The six checkboxes go in as off, on, on, off, on, off. The saved repeat and volume come
        // from the interval text 30 and the percent text 40.
        new SoundSettingsAction(activity, options, off, on, on, off, on, off, interval, on, percent, limit).run();
        AlertAudio.Options saved = AlertAudio.read(activity);
        assertFalse(saved.enabled); assertEquals(30, saved.repeat); assertEquals(40, saved.volume);
        assertEquals(2, saved.timerStartMode); assertFalse(saved.gps); assertEquals(1, saved.style);
        interval.setText("");
        // Everything is checked this time but the interval is empty, so the save is refused and
        // the stored enabled flag stays false.
        new SoundSettingsAction(activity, options, on, on, on, on, on, on, interval, on, percent, limit).run();
        assertFalse(AlertAudio.read(activity).enabled);
    }

    @Test public void shortKeyAndRestoreAreRefusedByServer() throws Exception {
        MainActivity activity = Launcher.start();
        // "ABCD-EFGH-JKLM" is 12 letters plus two hyphens and gets the key-unavailable reply.
        // "abc" gets the 12-character message instead.
        assertEquals("Ключ недоступен или уже используется", PaidAccess.activate(activity, "ABCD-EFGH-JKLM"));
        assertEquals("Введите короткий ключ из 12 символов", PaidAccess.activate(activity, "abc"));
        // A 32-hex-digit paid id and a lease "x" are seeded; restore must report an expired or
        // blocked licence and remove paid_lease.
        LocalAccess.prefs(activity).edit().putString("paid_id", "0123456789abcdef0123456789abcdef")
                .putString("paid_lease", "x").commit();
        assertEquals("Срок лицензии закончился или лицензия заблокирована", PaidAccess.restore(activity));
        assertFalse(LocalAccess.prefs(activity).contains("paid_lease"));
    }
}
