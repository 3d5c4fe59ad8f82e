/*
 * Handles the paid license: activating a short key, restoring or renewing a lease from the license
 * server, and checking the stored lease offline. activate and restore both go through request.
 * request posts JSON with the device id and proof, validates the reply, and stores paid_id,
 * paid_lease and paid_checked_at in one commit. active checks the stored lease with the trial
 * public key. renewSoon throttles background renewal, and the IO lock keeps network requests and
 * their writes one at a time.
 */
package ru.zalsavo.wbspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ru.zalsavo.wbspeed.core.Licenses;

final class PaidAccess {
    private static final Object IO = new Object();
    private static boolean refreshing;
    /**
     * Starts an hour in the past. Because elapsedRealtime is never negative, the first renewSoon
     * call is never throttled.
     */
    private static long lastAttempt = -3_600_000L;

    static boolean hasLicense(Context c) {
        return Licenses.validId(LocalAccess.prefs(c).getString("paid_id", ""));
    }

    // Lease tokens have four dot-separated parts; the third is the expiry in epoch seconds.
    private static long expiry(String token) {
        try {
            // A limit of -1 keeps trailing empty parts, so "a.b.c." counts as four parts. A null
            // token or a non-numeric third part yields 0.
            String[] v = token.split("\\.", -1);
            return v.length == 4 ? Long.parseLong(v[2]) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    static boolean active(Context c) {
        try {
            SharedPreferences p = LocalAccess.prefs(c);
            String token = p.getString("paid_lease", "");
            // Needs a stored paid id and a well-formed lease before the signature is checked
            // against this device and the current time.
            return hasLicense(c) && expiry(token) > 0L && Licenses.verify(
                TrialAccess.publicKey(c), LocalAccess.id(c), token,
                System.currentTimeMillis() / 1000L);
        } catch (Exception e) {
            return false;
        }
    }

    static String activate(Context c, String value) throws Exception {
        String code = value.trim();
        // Accepts twelve characters, or three hyphen-separated groups of four, from letters and
        // digits 2 to 9. For example, "abcd-efgh-jkmn" normalizes to "ABCDEFGHJKMN".
        if (!code.matches("[A-Za-z2-9]{12}|[A-Za-z2-9]{4}-[A-Za-z2-9]{4}-[A-Za-z2-9]{4}")) {
            return "Введите короткий ключ из 12 символов";
        }
        String normalized = code.replace("-", "").toUpperCase(Locale.US);
        if (!normalized.matches("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{12}")) {
            return "Неверный формат ключа";
        }
        synchronized (IO) {
            // expected is null, so any valid id the server returns is accepted.
            return request(c, "activate", new JSONObject().put("code", normalized), null);
        }
    }

    static String restore(Context c) throws Exception {
        synchronized (IO) {
            String id = LocalAccess.prefs(c).getString("paid_id", "");
            if (!Licenses.validId(id)) {
                return "Нет ранее активированного ключа";
            }
            // The stored id is passed as expected, so the server must answer for that same
            // license.
            return request(c, "status", new JSONObject().put("id", id), id);
        }
    }

    // Returns null on success, otherwise a message for the user.
    private static String request(Context c, String route, JSONObject body, String expected) throws Exception {
        String device = LocalAccess.id(c);
        // The caller's JSONObject is mutated to carry device and proof before it is serialized.
        byte[] data = body.put("device", device).put("proof", TrialAccess.proof(c)).toString().getBytes("UTF-8");
        SharedPreferences writePreferences = LocalAccess.prefs(c);
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://license.example/v1/driver/" + route)
                .openConnection();
        try {
            conn.setSSLSocketFactory(TrialAccess.tls(c));
            // Redirects are not followed, so a 3xx status falls through to the "server
            // unavailable" message.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(7_000);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(new String(TrialAccess.read(conn.getInputStream(), 4096), "UTF-8"));
                // A refusal inside a 200 reply throws instead of returning a message, so the
                // caller sees an exception.
                if (!json.getBoolean("ok")) throw new IOException("Denied");
                JSONObject d = json.getJSONObject("data");
                String id = d.getString("id");
                if (!Licenses.validId(id) || expected != null && !expected.equals(id)) throw new IOException("Invalid id");
                if (!"active".equals(d.getString("state"))) {
                    // Only on restore, where expected is set, is the stored lease removed, which
                    // makes active false. A failed activation leaves storage untouched.
                    if (expected != null && !writePreferences.edit().remove("paid_lease").commit()) throw new IOException("Storage");
                    return "Срок лицензии закончился или лицензия заблокирована";
                }
                String token = d.getString("lease");
                long exp = expiry(token);
                long now = System.currentTimeMillis() / 1000L;
                // The lease is rejected if it has already expired, if it outlasts the server's
                // expires field when present, or if its signature does not match this device now.
                // For example, expires 1000 with a lease expiry of 1200 throws.
                if (exp <= now || !d.isNull("expires") && exp > d.getLong("expires") ||
                    !Licenses.verify(TrialAccess.publicKey(c), device, token, now)
                ) {
                    throw new IOException("Invalid lease");
                }
                // One commit stores the id, lease and check time and clears the attempt marker, so
                // due counts from this success.
                if (!writePreferences.edit().putString("paid_id", id).putString("paid_lease", token)
                        .putLong("paid_checked_at", now).remove("paid_attempt_at").commit()
                ) {
                    throw new IOException("Storage");
                }
                return null;
            }
            // 403 means the key is refused or already taken. Any other status is treated as a
            // temporary server problem.
            return code == HttpURLConnection.HTTP_FORBIDDEN
                ? "Ключ недоступен или уже используется" : "Сервер лицензий временно недоступен";
        } finally {
            conn.disconnect();
        }
    }

    private static boolean due(Context c) {
        SharedPreferences p = LocalAccess.prefs(c);
        // Missing timestamps read as 0, meaning never checked or never attempted.
        return DailyLeasePolicy.due(
            System.currentTimeMillis() / 1000L,
            p.getLong("paid_checked_at", 0L),
            p.getLong("paid_attempt_at", 0L));
    }

    // Renews the paid lease in the background, at most once per hour of uptime.
    static void renewSoon(Context c) {
        Context app = c.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        // Only a currently valid lease that is due gets renewed here. An expired lease has to be
        // restored through restore.
        if (!active(app) || !due(app)) return;
        synchronized (PaidAccess.class) {
            // Checking and setting under the class lock lets concurrent callers start only one
            // thread. lastAttempt is set even if the attempt later fails.
            if (refreshing || now - lastAttempt < 3_600_000L) return;
            refreshing = true;
            lastAttempt = now;
        }
        new Thread(() -> {
            try {
                synchronized (IO) {
                    // Rechecks under IO because another thread may have renewed in the meantime.
                    // The attempt time is committed before the request, so failed attempts also
                    // count toward due.
                    if (active(app) && due(app) && LocalAccess.prefs(app).edit()
                            .putLong("paid_attempt_at", System.currentTimeMillis() / 1000L)
                            .commit()) {
                        restore(app);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared in finally so that an exception cannot leave renewal blocked for good.
                synchronized (PaidAccess.class) { refreshing = false; }
            }
        }, "wb-speed-license-renew").start();
    }
}
