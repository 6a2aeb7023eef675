/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes each of the 16 digest bytes as two
 * lowercase hex digits; & 0xff maps a negative byte into 0..255 first.
 */
package bridelio.framework.utils;

import java.security.MessageDigest;

public class MD5Util {
	/** 32位小写十六进制的MD5 */
	public static String getMD5String(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
