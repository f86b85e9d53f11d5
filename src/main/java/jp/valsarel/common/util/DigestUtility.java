/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 through MessageDigest and returns the digest as
 * lowercase hex; null input returns null.
 */
package jp.valsarel.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ダイジェスト（パスワードハッシュ）ユーティリティクラス
 */
public class DigestUtility {

	/**
	 * MD5ダイジェストを取得する。
	 * @param s 文字列（UTF-8として扱う）
	 * @return 小文字16進数のダイジェスト、sがnullの場合はnull
	 */
	public static String md5(String s) {
		return digest("MD5", s);
	}

	/**
	 * SHA-1ダイジェストを取得する。
	 * @param s 文字列（UTF-8として扱う）
	 * @return 小文字16進数のダイジェスト、sがnullの場合はnull
	 */
	public static String sha1(String s) {
		return digest("SHA-1", s);
	}

	private static String digest(String algorithm, String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(d.length * 2);
			for (byte b : d) {
				// Each byte produces exactly two hex digits, high nibble first. Masking with 0x0f
				// after the shift discards sign extension, so byte 0xA5 gives "a5" and 0x0F gives
				// "0f".
				sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
