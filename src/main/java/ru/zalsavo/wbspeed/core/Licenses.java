/*
 * Issues and checks signed license tokens of the form WBS1.id.expiry.signature. The id is 32
 * lowercase hex digits made from 16 random bytes, and the signature is SHA256withRSA over the
 * ASCII text before the last dot. issue and verify both build that signed text through payload, so
 * the two sides always sign and check the same string. verify also requires the token's id to
 * equal the one the caller expects.
 */
package ru.zalsavo.wbspeed.core;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;

public final class Licenses {
  private static final Charset ASCII = Charset.forName("US-ASCII");
  public static String id(SecureRandom rng) { byte[] b = new byte[16]; rng.nextBytes(b); return hex(b); }
  public static boolean validId(String id) { return id != null && id.matches("[0-9a-f]{32}"); }
  private static String payload(String id, long expiry) {
    // Expiry is in seconds; 0 passes here, and verify treats it as never expiring.
    if (!validId(id) || expiry < 0 || expiry > 253402300799L) throw new IllegalArgumentException("Invalid license fields");
    return "WBS1." + id + "." + expiry;
  }
  public static String issue(PrivateKey key, String id, long expiry) throws GeneralSecurityException {
    String p = payload(id, expiry); Signature s = Signature.getInstance("SHA256withRSA"); s.initSign(key); s.update(p.getBytes(ASCII));
    return p + "." + hex(s.sign());
  }
  public static boolean verify(PublicKey key, String expectedId, String token, long nowSeconds) {
    if (key == null || !validId(expectedId) || token == null || token.length() > 900 || nowSeconds < 0) return false;
    try {
      // The -1 split limit keeps trailing empty fields, so a token ending in a dot yields five
      // parts and fails. The expiry pattern rejects signs and leading zeros, which leaves one text
      // per token, and 512 hex digits mean a 256-byte signature.
      String[] p = token.split("\\.", -1); if (p.length != 4 || !p[0].equals("WBS1") || !p[1].equals(expectedId) || !p[2].matches("0|[1-9][0-9]{0,11}") || !p[3].matches("[0-9a-f]{512}")) return false;
      // A token is expired once now reaches its expiry: exp 1000 still passes at now 999 but fails
      // at now 1000.
      long exp = Long.parseLong(p[2]); String data = payload(p[1], exp); if (exp != 0 && nowSeconds >= exp) return false;
      Signature s = Signature.getInstance("SHA256withRSA"); s.initVerify(key); s.update(data.getBytes(ASCII)); return s.verify(unhex(p[3]));
    } catch (Exception ignored) { return false; }
  }
  private static String hex(byte[] b) { char[] h = "0123456789abcdef".toCharArray(); char[] out = new char[b.length * 2]; for (int i = 0; i < b.length; i++) { out[i*2] = h[(b[i] & 0xff) >>> 4]; out[i*2+1] = h[b[i] & 15]; } return new String(out); }
  /**
   * Only reached with strings already matched as even-length lowercase hex.
   */
  private static byte[] unhex(String s) { byte[] b = new byte[s.length() / 2]; for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i*2, i*2+2), 16); return b; }
}
