package jp.valsarel.common.util;

/**
 * 文字列操作ユーティリティクラス
 */
public class TextUtility {

	/**
	 * nullを空文字に変換する。
	 * @param s 文字列
	 * @return sがnullの場合は空文字
	 */
	public String nvl(String s) {
		return nvl(s, "");
	}

	/**
	 * nullを既定値に変換する。
	 * @param s 文字列
	 * @param def sがnullの場合の値
	 * @return sがnullの場合はdef
	 */
	public String nvl(String s, String def) {
		return s == null ? def : s;
	}

	/**
	 * 空文字判定
	 * @param s 文字列
	 * @return nullまたは空文字の場合はtrue
	 */
	public boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 右側を空白で埋めて指定の長さにする。
	 * @param s 文字列（nullは空文字として扱う）
	 * @param len 長さ
	 * @return 空白で埋めた文字列（sがlen以上の場合はそのまま）
	 */
	public String addSpaceR(String s, int len) {
		return getSpace(s, len, ' ');
	}

	/**
	 * 文字列の後ろを指定の文字で埋めて指定の長さにする。
	 * @param base 文字列（nullは空文字として扱う）
	 * @param len 長さ
	 * @param c 埋める文字
	 * @return 埋めた文字列（baseがlen以上の場合はそのまま）
	 */
	public String getSpace(String base, int len, char c) {
		StringBuilder sb = new StringBuilder(nvl(base));
		while (sb.length() < len) {
			sb.append(c);
		}
		return sb.toString();
	}
}
