package gran.tools;

import java.security.MessageDigest;

/**
 * MD5 digest of a string's UTF-8 bytes as 32 lowercase hex digits.
 */
public class MD5 {

	public static String encode(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < digest.length; i++) {
			// Two digits per byte, high nibble first. The masks drop the sign of negative bytes,
			// so byte -1 gives "ff".
			sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(digest[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
