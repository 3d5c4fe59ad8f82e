/*
 * Checks a remote manifest for a newer build of this app, downloads the APK and hands it to the
 * system installer, all driven from one Activity. check fetches and validates the manifest on a
 * background thread, then offers a dialog on the UI thread; accepting it calls download, which
 * saves the APK under the files directory, runs verify, and offers install. The busy flag, cleared
 * only on the UI thread, allows one check or download at a time. While the install gate is closed,
 * prompts are parked in deferred and replayed later by autoCheck or check.
 */
package ru.zalsavo.wbspeed.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

import ru.zalsavo.wbspeed.core.UpdateTransport;

public final class Updater {

    /**
     * gate decides whether any update work runs at all; installGate decides whether prompts may
     * appear and whether install may proceed.
     */
    public interface Gate { boolean allowed(); }

    private final Activity activity;
    private final Gate gate, installGate;
    private final String kind;
    /**
     * autoChecked limits autoCheck to one fetch per instance, unless a later UI callback finds the
     * activity not ready and resets it; busy blocks overlapping work.
     */
    private boolean autoChecked, busy;
    /**
     * Holds at most one pending prompt, and a newer deferral replaces the older one;
     * deferredInstall marks the post-download install prompt, which a manual check cannot force
     * open.
     */
    private Runnable deferred;
    private boolean deferredInstall;

    public Updater(Activity activity, String kind, Gate gate) {
        // With a single gate, prompting and installing follow the same condition as checking.
        this(activity, kind, gate, gate);
    }

    public Updater(Activity activity, String kind, Gate gate, Gate installGate) {
        this.activity = activity;
        this.kind = kind;
        this.gate = gate;
        this.installGate = installGate;
    }

    private boolean ready() {
        // Window focus is needed for checks and prompts; download and install use only allowed,
        // because they start from a dialog click.
        return allowed() && activity.hasWindowFocus();
    }

    private boolean allowed() {
        return !activity.isFinishing() && !activity.isDestroyed() && gate.allowed();
    }

    private void msg(String s) { Toast.makeText(activity, s, Toast.LENGTH_LONG).show(); }

    public void autoCheck() {
        // Returns early when work is running, when the single automatic check is spent with
        // nothing pending, or when the activity isn't ready; a pending prompt is shown only once
        // installGate opens.
        if (busy || (autoChecked && deferred == null) || !ready()) return;
        if (deferred != null) { if (installGate.allowed()) showDeferred(); return; }
        if (autoChecked) return;
        autoChecked = true;
        check(false);
    }

    private void showDeferred() {
        // The pending slot is cleared before the action runs, so it is already empty even if the
        // action throws.
        Runnable action = deferred;
        deferred = null;
        deferredInstall = false;
        action.run();
    }

    // Runs the prompt now, or keeps it until the install gate opens.
    private void present(Runnable action, boolean installation, boolean manual) {
        // A manual check shows the update-available dialog even with the gate closed; the install
        // prompt (installation true) and every automatic prompt wait until installGate allows
        // them.
        if (!installGate.allowed() && (!manual || installation)) {
            deferred = action;
            deferredInstall = installation;
        } else {
            action.run();
        }
    }

    private UpdateTransport transport() throws Exception {
        // The CA is looked up by name at runtime; without that raw resource the id is 0, so every
        // check and download ends in failed.
        int id = activity.getResources()
                .getIdentifier("wb_update_ca", "raw", activity.getPackageName());
        if (id == 0) throw new IllegalStateException("CA missing");
        try (InputStream ca = activity.getResources().openRawResource(id)) {
            return new UpdateTransport(ca);
        }
    }

    public void check(boolean manual) {
        if (!ready() || busy) return;
        if (deferred != null) {
            // A manual check may open a pending update-available dialog, but a pending install
            // prompt still waits for installGate and only produces a toast.
            if (installGate.allowed() || (manual && !deferredInstall)) showDeferred();
            else if (manual) msg("Обновление скачано. Установите после остановки");
            return;
        }
        // Both flags are set before the thread starts, so autoCheck calls made during the fetch
        // return without starting a second one.
        autoChecked = true;
        busy = true;
        if (manual) msg("Проверяем обновления…");
        new Thread(() -> {
            try {
                JSONObject info = new JSONObject(new String(
                        transport().manifest(kind), StandardCharsets.UTF_8));
                PackageManager packages = activity.getPackageManager();
                int current = packages.getPackageInfo(
                        activity.getPackageName(), 0).versionCode;
                int code = info.getInt("versionCode");
                long size = info.getLong("size");
                String hash = info.getString("sha256");
                String signer = info.getString("signerSha256");
                // A mismatch in schema, package name, the "test" channel, the fixed signer digest
                // or the expected APK URL rejects the manifest; the catch reports it only on
                // manual checks.
                if (info.getInt("schema") != 1
                        || !activity.getPackageName().equals(info.getString("package"))
                        || !"test".equals(info.getString("channel"))
                        || !UpdateTransport.TEST_SIGNER.equals(signer)
                        || !UpdateTransport.url(kind, true)
                                .equals(info.getString("apkUrl"))) {
                    throw new SecurityException();
                }
                // With versionCode 41 installed, a manifest code of 42 counts as newer, while 41
                // or lower only reports the current version on a manual check; a false result from
                // offer is rejected like a mismatch.
                boolean newer = code > current;
                if (newer && !UpdateTransport.offer(kind,
                        info.getString("package"), current, code,
                        Build.VERSION.SDK_INT, info.getInt("minSdk"), size, hash,
                        signer, info.getString("channel"), info.getString("apkUrl"))) {
                    throw new SecurityException();
                }
                activity.runOnUiThread(() -> {
                    busy = false;
                    // If focus was lost during the fetch, autoChecked is reset so the next
                    // autoCheck repeats the whole fetch.
                    if (!ready()) { autoChecked = false; return; }
                    if (!newer) {
                        if (manual) msg("Установлена актуальная версия");
                        return;
                    }
                    // The dialog is wrapped in a Runnable so that present can either show it now
                    // or store it.
                    present(() -> new AlertDialog.Builder(activity)
                            .setTitle("Доступно обновление")
                            .setMessage("Новая версия: " + info.optString(
                                    "versionName", String.valueOf(code)))
                            .setNegativeButton("Позже", null)
                            .setPositiveButton("Скачать", (d, w) ->
                                    download(code, size, hash))
                            .show(), false, manual);
                });
            } catch (Exception e) { failed(manual); }
        }, "wb-update-check").start();
    }

    /**
     * Runs on the UI thread so that busy is only changed there; the failure toast is shown only
     * when notify is set and the activity is ready.
     */
    private void failed(boolean notify) {
        activity.runOnUiThread(() -> {
            busy = false;
            if (notify && ready()) msg("Обновление недоступно или не прошло проверку");
        });
    }

    /**
     * Checks the downloaded file on its own: it must parse, carry this package name and exactly
     * the offered versionCode, and be newer than the installed build.
     */
    private void verify(File apk, int code) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(
                activity.getPackageName(), PackageManager.GET_SIGNATURES);
        @SuppressWarnings("deprecation")
        PackageInfo archive = pm.getPackageArchiveInfo(
                apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || archive.versionCode != code
                || code <= installed.versionCode) {
            throw new SecurityException();
        }
        Signature[] own = installed.signatures;
        Signature[] downloaded = archive.signatures;
        // The installed app and the archive must each have exactly one signature, and the two must
        // be equal.
        if (own == null || downloaded == null || own.length != 1
                || downloaded.length != 1 || !own[0].equals(downloaded[0])) {
            throw new SecurityException();
        }
        // The SHA-256 of the signature bytes must match the same fixed hex string that the
        // manifest signer was compared against.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(downloaded[0].toByteArray());
        if (!UpdateTransport.TEST_SIGNER.equals(UpdateTransport.hex(digest))) {
            throw new SecurityException();
        }
    }

    private void download(int code, long size, String hash) {
        if (!allowed() || busy) return;
        busy = true;
        msg("Скачиваем и проверяем APK…");
        new Thread(() -> {
            // The random UUID gives each download its own file, and the cleanup pattern below
            // matches this naming so it only touches earlier downloads.
            File out = new File(activity.getFilesDir(), "wb-update-" +
                    UUID.randomUUID() + ".apk");
            try {
                File[] old = activity.getFilesDir().listFiles();
                // Update files older than 86,400,000 ms (24 hours) are deleted; if listFiles
                // returns null, cleanup is skipped.
                if (old != null) for (File stale : old) {
                    if (stale.getName().matches("wb-update-[0-9a-f-]{36}\\.apk")
                            && System.currentTimeMillis()
                            - stale.lastModified() > 86_400_000L) {
                        stale.delete();
                    }
                }
                // A failure in the transfer or in verify goes to the catch, which deletes the file
                // before reporting.
                transport().download(kind, out, size, hash);
                verify(out, code);
                activity.runOnUiThread(() -> {
                    busy = false;
                    // If readiness is lost, the verified file is discarded, so the next attempt
                    // downloads again.
                    if (!ready()) { out.delete(); return; }
                    // With installation true, this prompt is deferred whenever installGate is
                    // closed; every way of dismissing it deletes the file.
                    present(() -> new AlertDialog.Builder(activity)
                            .setTitle("Обновление проверено")
                            .setMessage("driver".equals(kind)
                                    ? "Подтвердите установку в Android. Настройки и лицензия сохраняются. Во время установки GPS-контроль временно недоступен. Водителю следует выполнять установку на стоянке."
                                    : "Подтвердите установку в Android. Данные приложения сохраняются.")
                            .setNegativeButton("Позже", (d, w) -> out.delete())
                            .setOnCancelListener(d -> out.delete())
                            .setPositiveButton("Установить", (d, w) -> install(out))
                            .show(), true, false);
                });
            } catch (Exception e) {
                out.delete();
                failed(true);
            }
        }, "wb-update-download").start();
    }

    private void install(File apk) {
        // Both conditions are checked again at click time, because a replayed dialog may be
        // clicked much later; each refusal deletes the APK.
        if (!allowed()) { apk.delete(); return; }
        if (!installGate.allowed()) {
            apk.delete();
            msg("Установка доступна после остановки");
            return;
        }
        try {
            // From API 26 the app needs its own unknown-sources permission; without it the file is
            // deleted and the settings screen opens, so the user must run the check again.
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                apk.delete();
                msg("Разрешите установку из этого приложения и повторите проверку");
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                // From API 24 a file URI cannot be passed to another app, so a content URI under
                // the package's .wbupdates authority is built from the file name.
                uri = Uri.parse("content://" + activity.getPackageName()
                        + ".wbupdates/" + apk.getName());
            } else {
                // On older versions the installer reads the file path directly, so the file is
                // made world-readable; if that fails, the catch reports it.
                if (!apk.setReadable(true, false)) throw new SecurityException();
                uri = Uri.fromFile(apk);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI without holding its own permission for it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            apk.delete();
            msg("Системный установщик недоступен");
        }
    }
}
