package jp.valsarel.common.util;

/**
 * 数値変換ユーティリティクラス
 * <pre>
 * Numberはその値を、それ以外は toString().trim() を数値として読み込む。
 * </pre>
 */
public class NumberUtility {

	/**
	 * int値に変換する。
	 * @param o 値
	 * @return 変換できない場合は0
	 */
	public int parseInt(Object o) {
		return parseInt(o, 0);
	}

	/**
	 * int値に変換する。
	 * @param o 値
	 * @param def 変換できない場合の値
	 * @return int値
	 */
	public int parseInt(Object o, int def) {
		if (o == null) {
			return def;
		}
		if (o instanceof Number) {
			return ((Number)o).intValue();
		}
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * int値に変換する。
	 * @param s 文字列
	 * @return 変換できない場合は0
	 */
	public int parseInt(String s) {
		return parseInt((Object)s, 0);
	}

	/**
	 * int値に変換する。
	 * @param s 文字列
	 * @param def 変換できない場合の値
	 * @return int値
	 */
	public int parseInt(String s, int def) {
		return parseInt((Object)s, def);
	}

	/**
	 * Long値に変換する。
	 * @param o 値
	 * @return 変換できない場合はnull
	 */
	public Long parseLong(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return ((Number)o).longValue();
		}
		try {
			return Long.valueOf(o.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * long値に変換する。
	 * @param o 値
	 * @param def 変換できない場合の値
	 * @return long値
	 */
	public long parseLong(Object o, long def) {
		Long ret = parseLong(o);
		return ret == null ? def : ret;
	}

	/**
	 * Long値に変換する。
	 * @param s 文字列
	 * @return 変換できない場合はnull
	 */
	public Long parseLong(String s) {
		return parseLong((Object)s);
	}

	/**
	 * long値に変換する。
	 * @param s 文字列
	 * @param def 変換できない場合の値
	 * @return long値
	 */
	public long parseLong(String s, long def) {
		return parseLong((Object)s, def);
	}
}
