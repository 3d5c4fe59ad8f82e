/*
 * Tests cover the update path. UpdateTransport.offer is checked against one accepted manifest and
 * one changed argument at a time. checkedCopy must keep a file only when both its size and SHA-256
 * match. Updater's private install is invoked by reflection and must start an ACTION_VIEW intent
 * with read permission on a content URI, which UpdateFiles, registered under the same authority,
 * then serves byte for byte. The last test runs a manual check from a closed gate and expects it
 * to end in the error toast.
 */
package ru.zalsavo.wbspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import ru.zalsavo.wbspeed.core.UpdateTransport;
import ru.zalsavo.wbspeed.update.UpdateFiles;
import ru.zalsavo.wbspeed.update.Updater;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 64 lowercase hex digits, the shape of a SHA-256 hex digest that matches no content used
     * here.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String APK = UpdateTransport.url("driver", true), SIGNER = UpdateTransport.TEST_SIGNER;

    @Test public void offerAcceptsNewerOwnManifestAndRefusesEachRule() {
        String own = "ru.zalsavo.wbspeed";
        // Relative to this accepted call, each refusal below changes exactly one argument. The
        // admin call is accepted with its own package, URL and a 23 in place of 19.
        assertTrue(UpdateTransport.offer("driver", own, 21, 22, 35, 19, 1000, SHA, SIGNER, "test", APK));
        assertTrue(UpdateTransport.offer("admin", own + "admin", 21, 22, 35, 23, 1000, SHA, SIGNER, "test",
                UpdateTransport.url("admin", true)));
        assertFalse(UpdateTransport.offer("driver", "ru.example.wbspeed", 21, 22, 35, 19, 1000, SHA, SIGNER, "test", APK));
        // 21 raised to 22 now equals the next argument and is refused, as are 18 and 36 on either
        // side of the accepted 19 ≤ x ≤ 35 case.
        assertFalse(UpdateTransport.offer("driver", own, 22, 22, 35, 19, 1000, SHA, SIGNER, "test", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 18, 1000, SHA, SIGNER, "test", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 36, 1000, SHA, SIGNER, "test", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 19, 1000, SHA.toUpperCase(), SIGNER, "test", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 19, 1000, SHA, SHA, "test", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 19, 1000, SHA, SIGNER, "release", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 19, 1000, SHA, SIGNER, "test",
                UpdateTransport.url("admin", true)));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 19, 0, SHA, SIGNER, "test", APK));
        assertFalse(UpdateTransport.offer("driver", own, 21, 22, 35, 19, UpdateTransport.MAX_APK + 1L, SHA,
                SIGNER, "test", APK));
    }

    @Test public void downloadKeepsOnlyMatchingApkAndInstallReadsItThroughProvider() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] apk = "not really an apk".getBytes("UTF-8");
        String sha = UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        File file = new File(activity.getFilesDir(), "wb-update-" + UUID.randomUUID() + ".apk");
        // The three bad cases are one byte too many, one byte too few, and the wrong hash. Each
        // must throw IOException and leave no file behind.
        for (Object[] bad : new Object[][] {{apk.length + 1L, sha}, {(long) apk.length - 1, sha}, {(long) apk.length, SHA}}) {
            try {
                UpdateTransport.checkedCopy(new ByteArrayInputStream(apk), file, (Long) bad[0], (String) bad[1]);
                fail("kept a file with the wrong size or hash");
            } catch (java.io.IOException expected) {
                assertFalse(file.exists());
            }
        }
        UpdateTransport.checkedCopy(new ByteArrayInputStream(apk), file, apk.length, sha);

        // The shadow package manager is told installs may be requested before install is invoked.
        Shadows.shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Method install = Updater.class.getDeclaredMethod("install", File.class);
        install.setAccessible(true);
        // Updater gets the "driver" flavour and a check that always returns true.
        install.invoke(new Updater(activity, "driver", () -> true), file);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        Uri uri = started.getData();
        // The URI is the wbupdates authority plus the file name. The name is "wb-update-", a
        // 36-character UUID and ".apk", which is the form UpdateFiles accepts.
        assertEquals("content://ru.zalsavo.wbspeed.wbupdates/" + file.getName(), uri.toString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Registering UpdateFiles under the authority lets the content resolver route getType and
        // openInputStream to it.
        Robolectric.setupContentProvider(UpdateFiles.class, "ru.zalsavo.wbspeed.wbupdates");
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test public void manualCheckEndsInItsErrorMessage() throws Exception {
        MainActivity activity = Launcher.start();
        Method page = MainActivity.class.getDeclaredMethod("showUpdateSettings");
        page.setAccessible(true);
        // Opening the update page shows only the activation button, but the Updater below is
        // driven directly.
        page.invoke(activity);
        assertTrue(Launcher.find(activity.getWindow().getDecorView(), "Активировать") != null);
        // check(true) shows the checking toast at once; the error toast appears only after settle
        // lets the worker finish.
        new Updater(activity, "driver", () -> true).check(true);
        assertEquals("Проверяем обновления…", ShadowToast.getTextOfLatestToast());
        Launcher.settle();
        assertEquals("Обновление недоступно или не прошло проверку", ShadowToast.getTextOfLatestToast());
    }
}
