package app.security;

import org.mindrot.jbcrypt.BCrypt;

/**
 * bcrypt hashing of the PIN, handed on to jBCrypt.
 */
public final class PasswordHasher {
	/**
	 * bcrypt's 64-symbol alphabet: '.' and '/' first, then A-Z, a-z and 0-9, so every 6-bit value
	 * from 0 to 63 indexes it.
	 */
	private static final char[] BASE64 =
			"./ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	private PasswordHasher() {
	}

	/** Hashes the password with the salt (or a whole stored hash, whose salt is then used). */
	public static String hashPassword(String password, String salt) {
		return BCrypt.hashpw(password, salt);
	}

	/** bcrypt's own base64 of the first length bytes, as used in a salt. */
	public static String encodeBase64(byte[] bytes, int length) {
		StringBuilder out = new StringBuilder();
		// Each 3 bytes give 4 symbols, with no padding. A trailing single byte gives 2 symbols and
		// two bytes give 3, so 16 bytes give 22. length must not exceed bytes.length.
		for (int i = 0; i < length; i += 3) {
			int c = bytes[i] & 0xff;
			out.append(BASE64[c >> 2]);
			c = (c & 0x03) << 4;
			if (i + 1 >= length) {
				out.append(BASE64[c]);
				break;
			}
			int c2 = bytes[i + 1] & 0xff;
			out.append(BASE64[c | (c2 >> 4)]);
			c = (c2 & 0x0f) << 2;
			if (i + 2 >= length) {
				out.append(BASE64[c]);
				break;
			}
			int c3 = bytes[i + 2] & 0xff;
			out.append(BASE64[c | (c3 >> 6)]);
			out.append(BASE64[c3 & 0x3f]);
		}
		return out.toString();
	}
}
