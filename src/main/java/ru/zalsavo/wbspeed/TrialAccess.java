/*
 * Requests, stores and re-checks a signed one-day trial lease for this device. request posts
 * hashed device values over a connection that trusts only a bundled root, validates the returned
 * lease against a bundled RSA key at a time derived by TrialClock, then commits the token with its
 * server-time, elapsed-realtime, wall-clock and boot-count anchors. active later replays those
 * anchors through TrialClock to get a trusted current time and verifies the token again. When no
 * v2 token is stored, it falls back to the older trial_license check.
 */
package ru.zalsavo.wbspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

import ru.zalsavo.wbspeed.core.Licenses;

final class TrialAccess {
    /**
     * Reads the whole stream into memory and closes it, throwing before any chunk would push the
     * total past max; exactly max bytes is accepted. For example, with max 4096, reads of 3072 and
     * then 1024 bytes pass, but one more byte throws.
     */
    static byte[] read(InputStream in, int max) throws IOException { try(InputStream source=in; ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] buffer = new byte[1024]; int count; while((count = source.read(buffer)) != -1) { if(output.size()+count > max) throw new IOException("Response too large"); output.write(buffer, 0, count); } return output.toByteArray(); } }

    /**
     * The asset holds a DER X.509 SubjectPublicKeyInfo RSA key, read with a 1024-byte cap.
     */
    static PublicKey publicKey(Context c) throws Exception { return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(c.getAssets().open("trial-public.der"), 1024))); }

    /**
     * Throws through TrialIdentity.from when ANDROID_ID is missing or not acceptable.
     */
    private static TrialIdentity identity(Context c) throws Exception { return TrialIdentity.from(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)); }
    /**
     * Returns -1 when the boot count is absent, unparseable or negative. TrialClock treats -1 on
     * both sides as having no boot count and falls back to comparing wall-clock time.
     */
    private static long boot(Context c) { try { long value = Long.parseLong(Settings.Global.getString(c.getContentResolver(), Settings.Global.BOOT_COUNT)); return value >= 0 ? value : -1; } catch (Exception ignored) { return -1; } }
    /**
     * A trial may be requested only when there is no paid license, no stored license or legacy
     * trial, and the v2 trial is not flagged expired.
     */
    static boolean eligible(Context c) { SharedPreferences p = LocalAccess.prefs(c); return !PaidAccess.hasLicense(c) && p.getString("license", "").isEmpty() && p.getString("trial_license", "").isEmpty() && !p.getBoolean("trial_v2_expired", false); }

    static boolean active(Context c) {
        try {
            // The expired flag wins over any stored token.
            SharedPreferences p=LocalAccess.prefs(c); if(p.getBoolean("trial_v2_expired", false)) return false;
            String token=p.getString("trial_v2_license", ""); if(token.isEmpty()) return legacyActive(c);
            // The anchors are the ones saved by request. After a reboot, the elapsed time restarts
            // or the boot count changes, so TrialClock returns 0 and the trial reads as inactive
            // until it is requested again.
            long now=TrialClock.now(p.getLong("trial_v2_server", 0), p.getLong("trial_v2_elapsed", -1), p.getLong("trial_v2_wall", 0), SystemClock.elapsedRealtime(), System.currentTimeMillis(), p.getLong("trial_v2_boot", -1), boot(c));
            // The token is checked at trusted server-derived seconds rather than the device clock.
            // Any exception, including a missing key asset or identity, makes this return false.
            return now > 0 && Licenses.verify(publicKey(c), identity(c).device, token, now);
        } catch(Exception ignored) { return false; }
    }
    /**
     * Legacy tokens are bound to LocalAccess.id and checked against the device wall clock in
     * seconds.
     */
    private static boolean legacyActive(Context c) { try { String token=LocalAccess.prefs(c).getString("trial_license", ""); return !token.isEmpty() && Licenses.verify(publicKey(c), LocalAccess.id(c), token, System.currentTimeMillis()/1000); } catch(Exception ignored) { return false; } }
    /**
     * Keeps a stored value that is 64 lowercase hex characters. Otherwise it builds one from two
     * Licenses.id draws and persists it with commit, so a failed write throws instead of returning
     * an unsaved value. The synchronized method keeps concurrent callers from generating different
     * values.
     */
    static synchronized String proof(Context c) { SharedPreferences p=LocalAccess.prefs(c); String value=p.getString("trial_proof", ""); if(!value.matches("[a-f0-9]{64}")) { SecureRandom random=new SecureRandom(); value=Licenses.id(random)+Licenses.id(random); if(!p.edit().putString("trial_proof", value).commit()) throw new IllegalStateException("Storage"); } return value; }
    // Trusts only the bundled root certificate and restricts sockets to TLSv1.2.
    static SSLSocketFactory tls(Context c) throws Exception {
        KeyStore keys=KeyStore.getInstance(KeyStore.getDefaultType()); keys.load(null, null); try(InputStream input=c.getAssets().open("trial-root.pem")) { keys.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(input)); }
        // Every socket the wrapper creates, including unconnected ones, has its enabled protocols
        // narrowed to TLSv1.2 through a cast to SSLSocket.
        TrustManagerFactory factory=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); factory.init(keys); SSLContext context=SSLContext.getInstance("TLSv1.2"); context.init(null, factory.getTrustManagers(), null); final SSLSocketFactory f=context.getSocketFactory(); return new SSLSocketFactory() { private Socket configure(java.net.Socket s){ ((SSLSocket)s).setEnabledProtocols(new String[]{"TLSv1.2"}); return s; } public String[] getDefaultCipherSuites(){return f.getDefaultCipherSuites();} public String[] getSupportedCipherSuites(){return f.getSupportedCipherSuites();} public java.net.Socket createSocket()throws IOException{return configure(f.createSocket());} public java.net.Socket createSocket(java.net.Socket s,String h,int p,boolean a)throws IOException{return configure(f.createSocket(s,h,p,a));} public java.net.Socket createSocket(String h,int p)throws IOException{return configure(f.createSocket(h,p));} public java.net.Socket createSocket(String h,int p,InetAddress a,int l)throws IOException{return configure(f.createSocket(h,p,a,l));} public java.net.Socket createSocket(InetAddress h,int p)throws IOException{return configure(f.createSocket(h,p));} public java.net.Socket createSocket(InetAddress h,int p,InetAddress a,int l)throws IOException{return configure(f.createSocket(h,p,a,l));} };
    }

    /**
     * Returns null on success or a user-facing message when refused. Storage, protocol and
     * signature failures are thrown instead.
     */
    static String request(Context c) throws Exception {
        if(!eligible(c)) return "Бесплатный период недоступен";
        TrialIdentity trial; try { trial=identity(c); } catch(Exception ignored) { return "Не удалось определить устройство для пробного доступа"; }
        // The anchors are captured before the network call. The round trip therefore counts as
        // elapsed time, so trusted time is never earlier than the server's reported time.
        String device=trial.device; long start=SystemClock.elapsedRealtime(), wall=System.currentTimeMillis(), boot=boot(c);
        byte[] body=new JSONObject().put("device", device).put("proof", trial.proof).put("protocol", 2).toString().getBytes("UTF-8");
        // Redirects are disabled, timeouts are 5 s to connect and 7 s to read, and the body is
        // sent with a fixed length.
        HttpsURLConnection connection=(HttpsURLConnection)new URL("https://trial.example/v1/driver/trial").openConnection(); try { connection.setSSLSocketFactory(tls(c)); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(7000); connection.setUseCaches(false); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type","application/json"); connection.setFixedLengthStreamingMode(body.length); try(OutputStream output=connection.getOutputStream()) { output.write(body); }
            // A non-200 response leaves stored state untouched.
            if(connection.getResponseCode()!=200) return "Пробный доступ недоступен. Проверьте соединение или обратитесь к администратору.";
            // The response is capped at 4096 bytes, and ok=false is treated as a failure rather
            // than a message.
            JSONObject response=new JSONObject(new String(read(connection.getInputStream(),4096), "UTF-8")); if(!response.getBoolean("ok")) throw new IOException("Denied"); JSONObject data=response.getJSONObject("data"); String state=data.getString("state");
            // Only expired or blocked are accepted as non-active states. Both remove the v2 token,
            // but only expired sets the flag, so a blocked result leaves eligible free to allow
            // another request.
            if(!"active".equals(state)) { if(!"expired".equals(state)&&!"blocked".equals(state)) throw new IOException("Invalid state"); if(!LocalAccess.prefs(c).edit().remove("trial_v2_license").putBoolean("trial_v2_expired","expired".equals(state)).commit()) throw new IOException("Storage"); return "Пробный доступ уже закончился или заблокирован."; }
            // The lease must last exactly one day and be valid at both server time and locally derived time.
            String token=data.getString("lease"); long serverNow=data.getLong("server_now"), elapsed=SystemClock.elapsedRealtime(), wallNow=System.currentTimeMillis(), bootNow=boot(c); long trusted=TrialClock.now(serverNow,start,wall,elapsed,wallNow,boot,bootNow); String[] parts=token.split("\\.", -1); long expires=data.getLong("expires"), activated=data.getLong("activated"); if(parts.length==4&&Long.toString(expires).equals(parts[2])&&expires-activated==24*60*60&&serverNow>=activated&&serverNow<expires&&trusted>0&&trusted<expires&&Licenses.verify(publicKey(c),device,token,trusted)) { if(!LocalAccess.prefs(c).edit().putString("trial_v2_license",token).putLong("trial_v2_server",serverNow).putLong("trial_v2_elapsed",start).putLong("trial_v2_wall",wall).putLong("trial_v2_boot",boot).putBoolean("trial_v2_expired",false).commit()) throw new IOException("Storage"); } else throw new GeneralSecurityException("Invalid trial");
            // Null signals that a lease was stored.
            return null;
        } finally { connection.disconnect(); }
    }
}
