/*
 * Derives two hex values from the Android ID: a 32-character device id and a 64-character proof,
 * each a SHA-256 of a distinct prefix plus the normalized ID.
 */
package ru.zalsavo.wbspeed;

import java.security.MessageDigest;
import java.util.Locale;

final class TrialIdentity {
    final String device, proof;
    private TrialIdentity(String device,String proof){this.device=device;this.proof=proof;}
    /**
     * The ID is lowercased and left-padded to 16 digits, so "AbC" becomes thirteen zeros followed
     * by "abc". All-zero, all-f and one fixed value are rejected.
     */
    static TrialIdentity from(String value) throws Exception { if(value==null||!value.matches("[0-9a-fA-F]{1,16}")) throw new IllegalArgumentException("Android ID unavailable"); String id="0000000000000000"+value.toLowerCase(Locale.US); id=id.substring(id.length()-16); if(id.equals("0000000000000000")||id.equals("ffffffffffffffff")||id.equals("9774d56d682e549c")) throw new IllegalArgumentException("Android ID unavailable"); return new TrialIdentity(hash("WB-SPEED-TRIAL-DEVICE-V2:"+id).substring(0,32),hash("WB-SPEED-TRIAL-PROOF-V2:"+id)); }
    private static String hash(String value) throws Exception { byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); StringBuilder out=new StringBuilder(); for(byte b:bytes) out.append(String.format(Locale.US,"%02x",b&0xff)); return out.toString(); }
}
