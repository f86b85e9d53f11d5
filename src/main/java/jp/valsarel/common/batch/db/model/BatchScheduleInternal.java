/*
 * Parses a five-field "minute hour day month weekday" text into one ascending integer list per
 * field, and offers membership tests and a next-value lookup over those lists. Each field text
 * goes through parseTimeValueSet, which accepts "*", single values, a-b ranges and comma lists,
 * each with an optional /step. It checks each listed value against the field's bounds and throws
 * BatchScheduleInternalException on a bad shape. The no-argument constructor fills every field
 * with its full range.
 */
package jp.valsarel.common.batch.db.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.valsarel.NyxException;

/**
 * 「分 時 日 月 曜日」の5項目からなるスケジュール文字列を解析し、各項目の値をソート済みリストとして保持する。
 * <p>
 * 各項目の指定例:
 * <ul>
 * <li>00-09
 * <li>00-09,12-17
 * <li>58-59,0-4
 * <li>00-09/2
 * <li>*&#47;2
 * </ul>
 * </p>
 */
public class BatchScheduleInternal {

	public class BatchScheduleInternalException extends NyxException {

		private static final long serialVersionUID = 187298387836772050L;

		public BatchScheduleInternalException(String message) {
			super(message);
		}

	}

	private List<Integer> minutes;
	private List<Integer> hours;
	private List<Integer> days;
	private List<Integer> months;
	private List<Integer> weeks;

	public BatchScheduleInternal(String scheduleText) throws BatchScheduleInternalException {

		// Fields must be separated by single spaces; a doubled or leading space adds an empty
		// token, and any count other than 5 throws.
		String[] tokens = scheduleText.split(" ");
		if (tokens.length != 5) throw new BatchScheduleInternalException("parse error");
		setMinutesByToken(tokens[0]);
		setHoursByToken(tokens[1]);
		setDaysByToken(tokens[2]);
		setMonthsByToken(tokens[3]);
		setWeeksByToken(tokens[4]);

	}

	public BatchScheduleInternal() throws BatchScheduleInternalException {

		setMinutesByToken("*");
		setHoursByToken("*");
		setDaysByToken("*");
		setMonthsByToken("*");
		setWeeksByToken("*");

	}

	public void setMinutesByToken(String token) throws BatchScheduleInternalException {
		// Bounds are 0 to 59; getNextValue relies on this list being in ascending order.
		this.minutes = new ArrayList<>(parseTimeValue(token, 0, 59));
		Collections.sort(this.minutes);
	}

	protected boolean isMatchToMinutes(int minute) {
		return this.minutes.contains(minute);
	}

	protected int getNextMinutes(int now, boolean[] isUp) {
		return getNextValue(now, isUp, this.minutes);
	}

	public void setHoursByToken(String token) throws BatchScheduleInternalException {
		this.hours = parseTimeValue(token, 0, 23);
	}

	protected boolean isMatchToHours(int hour) {
		return this.hours.contains(hour);
	}

	protected int getNextHour(int now, boolean[] isUp) {
		return getNextValue(now, isUp, this.hours);
	}

	public void setDaysByToken(String token) throws BatchScheduleInternalException {
		this.days = parseTimeValue(token, 1, 31);
	}

	protected boolean isMatchToDays(int day) {
		return this.days.contains(day);
	}

	public void setMonthsByToken(String token) throws BatchScheduleInternalException {
		this.months = parseTimeValue(token, 1, 12);
	}

	protected boolean isMatchToMonths(int month) {
		return this.months.contains(month);
	}

	public void setWeeksByToken(String token) throws BatchScheduleInternalException {
		Set<Integer> ret = parseTimeValueSet(token, 0, 7);
		// 7は日曜日として0に寄せる
		if (ret.contains(7)) {
			ret.add(0);
			ret.remove(7);
		}
		this.weeks = setToSortedList(ret);
	}

	protected boolean isMatchToWeeks(int week) {
		return this.weeks.contains(week);
	}

	/**
	 * Both ends are inclusive; a start greater than the end gives an empty set, so a reversed
	 * range such as "58-4" adds no values.
	 */
	protected static Set<Integer> createDefaultSet(int start, int end) {
		Set<Integer> ret = new HashSet<>();
		for (int i = start; i <= end; ++i) {
			ret.add(i);
		}
		return ret;
	}

	protected static boolean isInRange(int value, int start, int end) {
		if (value < start) {
			return false;
		}
		if (value > end) {
			return false;
		}
		return true;
	}

	/**
	 * 現在値より大きい最初の値をリストから返す。最大値を超えていた場合は最小値が返る。
	 *
	 * @param now
	 *        時刻の現在値
	 * @param isUp
	 *        最小値に戻った場合はtrue
	 * @return 次の値
	 */
	protected static int getNextValue(int now, boolean[] isUp, List<Integer> target_list) {
		// isUp is a one-element array used as an out parameter, and the list must be non-empty and
		// ascending. With [0, 15, 30, 45], now 10 gives 15; now 50 finds nothing larger, sets
		// isUp[0] and returns 0.
		isUp[0] = false;
		int x0 = target_list.get(0);
		if (now < x0) {
			return x0;
		}
		for (int i = 0; i < target_list.size(); ++i) {
			int x = target_list.get(i);
			if (now < x) {
				return x;
			}
		}
		// すべての値が現在値以下だった場合
		isUp[0] = true;
		// リストの中の最小値を返す
		return x0;
	}

	protected List<Integer> setToSortedList(Set<Integer> set) {
		List<Integer> ret = new ArrayList<>(set);
		Collections.sort(ret);
		return ret;
	}

	protected List<Integer> parseTimeValue(String token, int start, int end) throws BatchScheduleInternalException {
		return setToSortedList(parseTimeValueSet(token, start, end));
	}

	/**
	 * @return トークンが表す値の集合
	 * @throws BatchScheduleInternalException
	 */
	protected Set<Integer> parseTimeValueSet(String token, int start, int end) throws BatchScheduleInternalException {

		// At most one "/" is allowed, and the text after it is the step. A trailing "/" is dropped
		// by split, so "5/" reads as plain 5, while a lone "/" splits to nothing and throws.
		String[] parts = token.split("/");
		if (parts.length == 0 || parts.length > 2) {
			throw new BatchScheduleInternalException("parse error");
		}

		String enum_part = parts[0];
		String interval_part = null;
		if (parts.length != 1) {
			interval_part = parts[1];
		}

		Set<Integer> target_times = new HashSet<>();
		// min_value starts at 999, above every field's end, so the first value or range start
		// lowers it; stepping begins from the smallest start found.
		Integer min_value = 999;
		// 「-」「,」で分割して生の値を得る
		for (String en : enum_part.split(",")) {

			// A "*" anywhere in the list replaces the whole set with the full range and ends the
			// loop, so "5,*" equals "*".
			if (en.equals("*")) {
				// 特別な値、ワイルドカードの場合
				min_value = start;
				target_times = createDefaultSet(start, end);
				// 他の指定は無視
				break;

			} else {

				// Non-numeric text makes Integer.parseInt throw NumberFormatException rather than
				// BatchScheduleInternalException, and more than one "-" throws.
				String[] bounds = en.split("-");
				if (bounds.length == 1) {
					// 単一の値の場合

					Integer x = Integer.parseInt(bounds[0]);
					if (!isInRange(x, start, end)) {
						throw new BatchScheduleInternalException("parse error");
					}
					if (x < min_value) {
						min_value = x;
					}
					target_times.add(x);

				} else if (bounds.length == 2) {
					// 範囲の値の場合

					Integer sx = Integer.parseInt(bounds[0]);
					if (!isInRange(sx, start, end)) {
						throw new BatchScheduleInternalException("parse error");
					}
					Integer ex = Integer.parseInt(bounds[1]);
					if (!isInRange(ex, start, end)) {
						throw new BatchScheduleInternalException("parse error");
					}
					if (sx < min_value) {
						min_value = sx;
					}
					target_times.addAll(createDefaultSet(sx, ex));

				} else {
					throw new BatchScheduleInternalException("parse error");
				}

			}
		}

		if (interval_part == null) {
			return target_times;
		} else {

			int interval_part_num = Integer.parseInt(interval_part);
			if (interval_part_num <= 0) {
				throw new BatchScheduleInternalException("parse error");
			}
			Set<Integer> final_result = new HashSet<>();
			// 指定された最小値から間隔ごとに取り出す
			for (int x = min_value; x <= end; x += interval_part_num) {
				if (target_times.contains(x)) {
					final_result.add(x);
				}
			}
			return final_result;
		}

	}

}
