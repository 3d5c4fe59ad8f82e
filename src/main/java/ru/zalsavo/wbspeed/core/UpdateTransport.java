/*
 * Fetches update manifests and APKs over HTTPS from one fixed host. It trusts only one root
 * certificate, pinned by its SHA-256 fingerprint, and only TLS 1.2. The constructor builds the
 * pinned socket factory and connect opens a direct request with it. manifest reads a small body
 * into memory, while download streams the APK through checkedCopy, which keeps the file only if
 * its length and hash match what offer approved. offer only checks manifest fields and makes no
 * network call.
 */
package ru.zalsavo.wbspeed.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateTransport {
  public static final String HOST = "speed.example";
  public static final String ROOT_SHA = "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6";
  public static final String TEST_SIGNER = "806e04aba86030eb8a976ce8cba09f9d128e53daab4553962316af87febae8ed";
  public static final int MAX_MANIFEST = 16 * 1024, MAX_APK = 64 * 1024 * 1024;

  private final SSLSocketFactory tls;
  public UpdateTransport(InputStream root) throws Exception {
    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(root);
    // The fingerprint covers the DER encoding, so any other certificate is refused before a key
    // store is built.
    if (!ROOT_SHA.equals(hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()))))
      throw new GeneralSecurityException("unexpected CA");
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    // The key store holds only this certificate, so its trust managers accept only chains that end
    // at it, not the platform's default roots.
    store.load(null, null); store.setCertificateEntry("isrg-x1", certificate);
    TrustManagerFactory manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    manager.init(store);
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(null, manager.getTrustManagers(), null);
    // Wrapping the factory forces TLS 1.2 on every socket, not only when the context is chosen.
    tls = new Tls12(context.getSocketFactory());
  }

  public static String hex(byte[] data) {
    StringBuilder b = new StringBuilder(data.length * 2);
    for (byte x : data) { b.append(Character.forDigit((x & 0xff) >>> 4, 16)).append(Character.forDigit(x & 15, 16)); }
    return b.toString();
  }
  public static String url(String kind, boolean apk) {
    // Only the two known kinds map to a URL; any other value throws.
    if (!"admin".equals(kind) && !"driver".equals(kind)) throw new IllegalArgumentException("kind");
    return "https://" + HOST + "/updates/" + kind + (apk ? "/app.apk" : "/manifest.json");
  }
  public static boolean offer(String kind, String pkg, int current, int version, int sdk, int minSdk, long size, String sha, String signer, String channel, String apkUrl) {
    if (!"admin".equals(kind) && !"driver".equals(kind)) return false;
    String expectedPackage = "admin".equals(kind) ? "ru.zalsavo.wbspeedadmin" : "ru.zalsavo.wbspeed";
    int expectedMin = "admin".equals(kind) ? 23 : 19;
    // Needs a strictly newer version (current 5 with version 5 is refused), a minSdk at least the
    // kind's floor and no higher than the device sdk, a size in 1..MAX_APK, a 64-digit lowercase
    // hash, the pinned signer and channel, and an APK URL equal to url(kind, true).
    return expectedPackage.equals(pkg) && current > 0 && version > current && minSdk >= expectedMin && minSdk <= sdk
        && size > 0 && size <= MAX_APK && sha != null && sha.matches("[0-9a-f]{64}") && TEST_SIGNER.equals(signer)
        && "test".equals(channel) && url(kind, true).equals(apkUrl);
  }

  private HttpsURLConnection connect(String kind, boolean apk) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url(kind, apk)).openConnection(Proxy.NO_PROXY);
    // With redirects off, a 3xx reply fails the status check instead of being followed to another
    // host.
    connection.setSSLSocketFactory(tls); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
    // Identity encoding keeps the body byte for byte, so the counted length and the hash can match
    // the declared size and SHA-256.
    connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setRequestProperty("Accept-Encoding", "identity");
    // The connection is closed here on failure, because the caller never receives it.
    try { if (connection.getResponseCode() != 200) throw new IOException("HTTP status " + connection.getResponseCode()); return connection; }
    catch (IOException e) { connection.disconnect(); throw e; }
  }

  public byte[] manifest(String kind) throws Exception {
    HttpsURLConnection connection = connect(kind, false);
    try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      copy(input, out, MAX_MANIFEST); return out.toByteArray();
    } finally { connection.disconnect(); }
  }

  public static long copy(InputStream in, OutputStream out, long limit) throws IOException {
    if (limit < 1 || limit > MAX_APK) throw new IOException("invalid limit");
    byte[] buffer = new byte[8192]; long total = 0; int n;
    while ((n = in.read(buffer)) != -1) {
      // The total is checked before writing, so bytes past the limit never reach out. With limit
      // 10 and reads of 8 and 5 bytes, the second read fails at 13 after only 8 bytes were
      // written.
      if (n == 0) throw new IOException("empty read"); total += n; if (total > limit) throw new IOException("response too large");
      out.write(buffer, 0, n);
    }
    return total;
  }

  /** Copies into a newly created file and deletes it unless both size and SHA-256 match. */
  public static void checkedCopy(InputStream in, File destination, long size, String sha) throws Exception {
    if (size < 1 || size > MAX_APK || sha == null || !sha.matches("[0-9a-f]{64}")) throw new IOException("invalid metadata");
    // This throws before the try, so a file that already exists is never deleted.
    if (!destination.createNewFile()) throw new IOException("destination exists");
    // ok stays false on any exception, so the finally deletes the partial file.
    boolean ok = false;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (FileOutputStream fos = new FileOutputStream(destination);
           DigestOutputStream out = new DigestOutputStream(fos, digest)) {
        // Using size as the limit makes a longer body fail inside copy and a shorter one fail the
        // equality test.
        if (copy(in, out, size) != size || !sha.equals(hex(digest.digest()))) throw new IOException("APK integrity mismatch");
        // The file is synced to disk before ok is set, so a file that is kept is complete on disk.
        out.flush(); fos.getFD().sync();
      }
      ok = true;
    } finally { if (!ok) destination.delete(); }
  }

  public void download(String kind, File destination, long size, String sha) throws Exception {
    HttpsURLConnection c = connect(kind, true);
    // The connection is closed whether or not the copy succeeds.
    try (InputStream in = c.getInputStream()) { checkedCopy(in, destination, size, sha); } finally { c.disconnect(); }
  }

  /**
   * Every createSocket variant goes through fix, so none of them skips the protocol restriction;
   * cipher suites pass through unchanged.
   */
  private static final class Tls12 extends SSLSocketFactory {
    private final SSLSocketFactory delegate;
    Tls12(SSLSocketFactory delegate) { this.delegate = delegate; }
    private Socket fix(Socket socket) { ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"}); return socket; }
    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public Socket createSocket() throws IOException { return fix(delegate.createSocket()); }
    @Override public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { return fix(delegate.createSocket(s,h,p,a)); }
    @Override public Socket createSocket(String h, int p) throws IOException { return fix(delegate.createSocket(h,p)); }
    @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { return fix(delegate.createSocket(h,p,a,lp)); }
    @Override public Socket createSocket(InetAddress a, int p) throws IOException { return fix(delegate.createSocket(a,p)); }
    @Override public Socket createSocket(InetAddress a, int p, InetAddress l, int lp) throws IOException { return fix(delegate.createSocket(a,p,l,lp)); }
  }
}
