/*
 * The app's start: plays the device's part under Robolectric. It sets ANDROID_ID, starts the
 * licence stand-in, launches MainActivity, runs the main looper past the splash, prints every
 * text, hint, button and the latest toast on screen and writes target/screenshot.png. It passes
 * no licence check.
 */
package ru.zalsavo.wbspeed;

import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static MainActivity start() throws Exception {
        Class.forName("LicenceServer").getMethod("start", String.class).invoke(null, "stubs");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
        return activity;
    }

    /** Lets worker threads finish and runs what they post back to the main looper. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
    }

    /** Every text view under view, in layout order. */
    static List<TextView> textViews(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                textViews(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The first text view under root showing exactly text, or null. */
    static TextView find(View root, String text) {
        for (TextView view : textViews(root, new ArrayList<>()))
            if (text.contentEquals(view.getText())) return view;
        return null;
    }

    static List<String> texts(View root, List<String> out) {
        for (TextView text : textViews(root, new ArrayList<>())) {
            String kind = text instanceof android.widget.Button ? "[button] "
                    : text instanceof android.widget.EditText ? "[field] " : "";
            out.add(kind + text.getText() + (text.getHint() != null ? " (hint: " + text.getHint() + ")" : ""));
        }
        return out;
    }

    @Test public void launch() throws Exception {
        View window = start().getWindow().getDecorView();
        for (String line : texts(window, new ArrayList<>())) System.out.println(line);
        System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
