/*
 * Keeps the app's private preferences and derives a stable device id from a stored random seed and
 * ANDROID_ID. A license token is checked with an embedded RSA public key against that id and the
 * current time in epoch seconds. active grants access when the stored license token, the trial or
 * the paid lease passes.
 */
package ru.zalsavo.wbspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import ru.zalsavo.wbspeed.core.Licenses;

final class LocalAccess {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wb_speed", Context.MODE_PRIVATE);
    }

    // Device id: first 16 bytes of SHA-256 over the installation seed and ANDROID_ID, as hex.
    static synchronized String id(Context c) {
        SharedPreferences p = prefs(c);
        String seed = p.getString("installation_seed", "");
        if (!Licenses.validId(seed)) {
            seed = Licenses.id(new SecureRandom());
            // commit writes synchronously. If storage fails, the method throws instead of
            // returning an id built from a seed that was never kept.
            if (!p.edit().putString("installation_seed", seed).commit())
                throw new IllegalStateException("Storage unavailable");
        }
        try {
            String android = Settings.Secure.getString(
                    c.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] b = MessageDigest.getInstance("SHA-256")
                    .digest((seed + ":" + android).getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // 16 bytes give 32 hex characters. The mask stops negative bytes from sign-extending.
            for (int i = 0; i < 16; i++) s.append(String.format(Locale.US, "%02x", b[i] & 0xff));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(Context c, String token) {
        try {
            // The key is parsed from the embedded X.509 Base64 text on every call. Flag 0 is
            // Base64.DEFAULT.
            PublicKey k = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(
"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqfXko7qZg5NOKGXbGH20UCjsAKhUJkc5UgcC41lDnAu9ixnzsDiPlWOoWgV5A7mcdwfn5o/V3p1a0kTvVMqec59w5T0aTnPo3s43nss0kd+u8oQAoZDvEhm5Vb/1/vIpEILHcRQrjW1fvU2MZwXRNSzzRCRz8j7El8tP7tz3sf5PqNu29UsEb4KUt6lYWQ/+LP635+BazPlnIIbslOSPzBhSiO5v6vslBp0SKPNZTvYLq6OLVce6tHaJU0FiaQKdXBLFddE5pBD0DJGYjidm/PocXNhtzT2Pa1BKD4+v6sgF5uitalERk9hxq6yR4/euPEDbgU2ISDO+9CMRpcuHhQIDAQAB",
                    0)));
            // Any exception, including one from id, makes the check return false.
            return Licenses.verify(k, id(c), token, System.currentTimeMillis() / 1000L);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean active(Context c) {
        // Short-circuit order: the stored license token is checked first, and trial and paid
        // access are consulted only if it fails.
        return verify(c, prefs(c).getString("license", "")) || TrialAccess.active(c) || PaidAccess.active(c);
    }
}
