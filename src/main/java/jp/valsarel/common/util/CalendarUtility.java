package jp.valsarel.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日付操作ユーティリティクラス
 */
public class CalendarUtility {

	/**
	 * 現在日時を取得する。
	 * @return 現在日時のカレンダー
	 */
	public Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * 日付を書式化する。
	 * @param date 日付
	 * @param pattern 書式（SimpleDateFormat）
	 * @return 書式化した文字列、dateがnullの場合はnull
	 */
	public String formatCalendar(Date date, String pattern) {
		return formatCalendar(date, pattern, false);
	}

	/**
	 * カレンダーを書式化する。
	 * @param cal カレンダー
	 * @param pattern 書式（SimpleDateFormat）
	 * @return 書式化した文字列、calがnullの場合はnull
	 */
	public String formatCalendar(Calendar cal, String pattern) {
		return formatCalendar(cal == null ? null : cal.getTime(), pattern, false);
	}

	/**
	 * 日付を書式化する。
	 * @param date 日付
	 * @param pattern 書式（SimpleDateFormat）
	 * @param nvl trueの場合、dateがnullなら空文字を返す
	 * @return 書式化した文字列、dateがnullの場合は空文字またはnull
	 */
	public String formatCalendar(Date date, String pattern, boolean nvl) {
		if (date == null) {
			return nvl ? "" : null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 文字列をカレンダーに変換する。
	 * @param text 文字列
	 * @param pattern 書式（SimpleDateFormat）
	 * @return カレンダー、変換できない場合はnull
	 */
	public Calendar parseCalendar(String text, String pattern) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(text));
			return cal;
		} catch (ParseException e) {
			return null;
		}
	}
}
