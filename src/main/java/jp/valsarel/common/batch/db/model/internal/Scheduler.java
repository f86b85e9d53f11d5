/*
 * Holds the allowed minutes, hours, days of month, months (Calendar's 0-11) and days of week
 * (Calendar's 1-7) of a cron-like schedule, and computes the next matching time after a given
 * calendar. The setters record which search paths apply: a month/day chain, a weekday chain, or
 * both. Each search builds a doubly linked chain of field objects from highest to lowest. Walking
 * down, the first field whose current value is not allowed moves to its next allowed value,
 * carrying into higher fields through up, and resets every lower field to its smallest allowed
 * value. getNextValue reads each list as sorted ascending and non-empty, as
 * IntegerListBuilder.toList produces them.
 */
package jp.valsarel.common.batch.db.model.internal;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.valsarel.common.util.CalendarUtility;

public class Scheduler
{
	/**
	 * Shared by all instances and used only to obtain the calendar for the month/day check.
	 */
	private static CalendarUtility calUtil = new CalendarUtility();

	private List<Integer> minutes = null;
	private List<Integer> hours = null;
	private List<Integer> days = null;
	private List<Integer> months = null;
	private List<Integer> weeks = null;

	public List<Integer> getMinutes()
	{
		return minutes;
	}

	public void setMinutes(List<Integer> minutes)
	{
		this.minutes = minutes;
	}

	public List<Integer> getHours()
	{
		return hours;
	}

	public void setHours(List<Integer> hours)
	{
		this.hours = hours;
	}

	public List<Integer> getDays()
	{
		return days;
	}

	/**
	 * Rejects a days list that falls on no real date in any allowed month; the check passes while
	 * months is still null.
	 */
	public void setDays(List<Integer> days) throws SchedulerException
	{
		this.days = days;
		if (!isValidMonthsDaysCombination())
		{
			throw new SchedulerException("bad combination[days, months]");
		}
		updatePathTypeSet();
	}

	public List<Integer> getMonths()
	{
		return months;
	}

	public void setMonths(List<Integer> months) throws SchedulerException
	{
		this.months = months;
		if (!isValidMonthsDaysCombination())
		{
			throw new SchedulerException("bad combination[days, months]");
		}
		updatePathTypeSet();
	}

	public List<Integer> getWeeks()
	{
		return weeks;
	}

	public void setWeeks(List<Integer> weeks)
	{
		this.weeks = weeks;
		updatePathTypeSet();
	}

	/**
	 * 次回日時の探索に使う経路(月日 / 曜日).
	 */
	private EnumSet<FieldChainPathType> pathTypeSet = EnumSet
			.noneOf(FieldChainPathType.class);

	protected enum FieldChainPathType
	{
		MonthDay,
		Week,
	}

	public Scheduler() throws SchedulerException
	{
		// Order matters. Days and months are only checked against each other once both are set,
		// and the search paths are only computed after weeks is set as the last list. With every
		// range full, the paths end up as MonthDay alone.
		this.setMinutes((new IntegerListBuilder()).add(0, 59).toList());
		this.setHours((new IntegerListBuilder()).add(0, 23).toList());
		this.setDays((new IntegerListBuilder()).add(1, 31).toList());
		this.setMonths((new IntegerListBuilder()).add(0, 11).toList());
		this.setWeeks((new IntegerListBuilder()).add(1, 7).toList());
	}

	/**
	 * 与えられた日付(month)と日(day)の組み合わせが実在するかチェック.
	 * 
	 * @return {@code false} 与えられた日付(month)と日(day)の組み合わせが実在しない.
	 */
	protected boolean isValidMonthsDaysCombination()
	{
		if (months == null)
		{
			return true;
		}
		if (days == null)
		{
			return true;
		}
		Calendar cal = calUtil.getCalendar();

		// Year 2000 is a leap year, so February counts 29 days and day 29 with month 1 passes;
		// keeping day 1 stops the month from rolling over when it is set.
		cal.set(2000, Calendar.JANUARY, 1);
		for (int month : months)
		{
			cal.set(Calendar.MONTH, month);
			for (int day : days)
			{
				int min = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
				int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (min <= day && day <= max)
				{
					// One real pair is enough: days [31] with months [3, 4] passes because month 4
					// has 31 days, while days [30] with months [1] alone fails.
					return true;
				}
			}
		}
		return false;
	}

	protected void updatePathTypeSet()
	{
		if (months == null)
		{
			return;
		}
		if (days == null)
		{
			return;
		}
		if (weeks == null)
		{
			return;
		}

		// A list counts as all when it holds every value of the range, so extra values do not
		// change the result.
		boolean isMonthsAll = months.containsAll(createDefaultSet(0, 11));
		boolean isDaysAll = days.containsAll(createDefaultSet(1, 31));
		boolean isWeeksAll = weeks.containsAll(createDefaultSet(1, 7));
		pathTypeSet = EnumSet.noneOf(FieldChainPathType.class);
		// Restricting months or days selects the month/day path, and restricting weekdays selects
		// the week path. With neither restricted, the month/day path alone is used, since every
		// date then matches.
		if (!isMonthsAll || !isDaysAll)
		{
			pathTypeSet.add(FieldChainPathType.MonthDay);
		}
		if (!isWeeksAll)
		{
			pathTypeSet.add(FieldChainPathType.Week);
		}
		if (pathTypeSet.isEmpty())
		{
			pathTypeSet.add(FieldChainPathType.MonthDay);
		}
	}

	protected static Set<Integer> createDefaultSet(int start, int end)
	{
		Set<Integer> ret = new HashSet<Integer>();
		for (int i = start; i <= end; ++i)
		{
			ret.add(i);
		}
		return ret;
	}

	public Calendar getNextCalendar(Calendar now) throws SchedulerException
	{
		if (pathTypeSet.contains(FieldChainPathType.MonthDay)
				&& pathTypeSet.contains(FieldChainPathType.Week))
		{
			Calendar result_monthday = getNextCalendarDayMonth(now);
			Calendar result_week = getNextCalendarWeek(now);
			// Both searches start from the same now. The earlier result wins, so a time matching
			// either the days or the weekdays qualifies; on a tie the week result is returned.
			return result_monthday.before(result_week) ? result_monthday
					: result_week;
		}
		else if (pathTypeSet.contains(FieldChainPathType.MonthDay))
		{
			return getNextCalendarDayMonth(now);
		}
		else if (pathTypeSet.contains(FieldChainPathType.Week))
		{
			return getNextCalendarWeek(now);
		}
		else
		{
			throw new SchedulerException("must not reach");
		}
	}

	private Calendar getNextCalendarDayMonth(Calendar now) throws SchedulerException
	{
		// Works on a clone, so the caller's calendar is left unchanged.
		Calendar ret = (Calendar) now.clone();
		ScheduleField first = new ScheduleFieldFirst();
		// Each setChainLower returns the field just linked, so the calls build the chain top to
		// bottom. The year field absorbs month carries by adding a year.
		first.setChainLower(new ScheduleFieldYear())
				.setChainLower(
						new ScheduleFieldConcrete(ScheduleFieldType.MONTH,
								months))
				.setChainLower(
						new ScheduleFieldConcrete(ScheduleFieldType.DAY, days))
				.setChainLower(
						new ScheduleFieldConcrete(ScheduleFieldType.HOUR, hours))
				.setChainLower(
						new ScheduleFieldConcrete(ScheduleFieldType.MINUTE,
								minutes)).setChainLower(new ScheduleFieldSecond())
				.setChainLower(new ScheduleFieldMilisecond())
				.setChainLower(new ScheduleFieldLast());
		first.getNextCalendar(ret);
		return ret;
	}

	private Calendar getNextCalendarWeek(Calendar now) throws SchedulerException
	{
		Calendar ret = (Calendar) now.clone();
		ScheduleField first = new ScheduleFieldFirst();
		// The weekday field sits directly under the first field and moves by whole days, so it
		// needs no month or year fields above it.
		first.setChainLower(new ScheduleFieldConcreteWeek(weeks))
				.setChainLower(
						new ScheduleFieldConcrete(ScheduleFieldType.HOUR, hours))
				.setChainLower(
						new ScheduleFieldConcrete(ScheduleFieldType.MINUTE,
								minutes)).setChainLower(new ScheduleFieldSecond())
				.setChainLower(new ScheduleFieldMilisecond())
				.setChainLower(new ScheduleFieldLast());
		first.getNextCalendar(ret);
		return ret;
	}

	protected enum ScheduleFieldType
	{
		MINUTE(Calendar.MINUTE),
		HOUR(Calendar.HOUR_OF_DAY),
		DAY(Calendar.DAY_OF_MONTH),
		WEEK(Calendar.DAY_OF_WEEK),
		MONTH(Calendar.MONTH),
		;

		protected int calendarType;

		public int getCalendarType()
		{
			return calendarType;
		}

		ScheduleFieldType(int type)
		{
			calendarType = type;
		}

		/**
		 * Bounds come from the calendar's current state, so DAY in a 30-day month accepts 1 to 30
		 * and rejects 31.
		 */
		protected boolean isValid(int value, Calendar now)
		{
			return now.getActualMinimum(calendarType) <= value
					&& value <= now.getActualMaximum(calendarType);
		}

		@Override
		public String toString()
		{
			return this.name();
		}
	}

	protected abstract class ScheduleField
	{
		@Override
		public String toString()
		{
			return this.getClass().getName();
		}


		/**
		 * 
		 * @param field
		 * @return <code>this の下位に連結した field.(fluent interface)</code>
		 */
		protected ScheduleField setChainLower(ScheduleField field)
		{
			field.setHigher(this);
			this.setLower(field);
			return field;
		}

		protected void setHigher(ScheduleField higher)
		{
			this.higher = higher;
		}

		protected ScheduleField getHigher()
		{
			return higher;
		}

		protected void setLower(ScheduleField lower)
		{
			this.lower = lower;
		}

		protected ScheduleField getLower()
		{
			return lower;
		}

		/**
		 * Default walk passes the search to the next lower field; concrete fields override it to
		 * stop where the value is not allowed.
		 */
		protected void getNextCalendar(Calendar cal) throws SchedulerException
		{
			this.getLower().getNextCalendar(cal);
		}

		protected void setMinValueToLower(Calendar cal)
				throws SchedulerException
		{
			this.getLower().setMinValueToLower(cal);
		}

		/**
		 * Default carry hands the increment to the next higher field.
		 */
		protected void up(Calendar cal) throws SchedulerException
		{
			this.getHigher().up(cal);
		}

		private ScheduleField higher;
		private ScheduleField lower;
	}

	protected class ScheduleFieldFirst extends ScheduleField
	{
		protected ScheduleFieldFirst()
		{
		}

		/**
		 * A carry reaching the top of the chain is reported as an error; in the month/day chain
		 * the year field stops carries before they get here.
		 */
		@Override
		protected void up(Calendar cal) throws SchedulerException
		{
			throw new SchedulerException("must not reach");
		}
	}

	protected class ScheduleFieldYear extends ScheduleField
	{
		protected ScheduleFieldYear()
		{
		}

		@Override
		protected void up(Calendar cal)
		{
			cal.add(Calendar.YEAR, 1);
		}
	}

	protected class ScheduleFieldSecond extends ScheduleField
	{
		protected ScheduleFieldSecond()
		{
		}

		@Override
		protected void setMinValueToLower(Calendar cal)
				throws SchedulerException
		{
			// Seconds are not scheduled, so they are zeroed whenever lower fields are reset to
			// their minimum.
			cal.set(Calendar.SECOND, 0);
			super.setMinValueToLower(cal);
		}

		@Override
		protected void up(Calendar cal) throws SchedulerException
		{
			super.up(cal);
		}
	}

	protected class ScheduleFieldMilisecond extends ScheduleField
	{
		protected ScheduleFieldMilisecond()
		{
		}

		@Override
		protected void setMinValueToLower(Calendar cal)
				throws SchedulerException
		{
			cal.set(Calendar.MILLISECOND, 0);
			super.setMinValueToLower(cal);
		}

		@Override
		protected void up(Calendar cal) throws SchedulerException
		{
			super.up(cal);
		}
	}

	/**
	 * この辺で空回りしていたらエラーだな.
	 */
	protected class ScheduleFieldLast extends ScheduleField
	{
		protected ScheduleFieldLast()
		{
		}

		/**
		 * Ends the reset walk at the bottom of the chain.
		 */
		@Override
		protected void setMinValueToLower(Calendar cal)
		{
		}

		@Override
		protected void getNextCalendar(Calendar cal) throws SchedulerException
		{
			// Reaching here means every field already matches. Forcing a carry from the bottom
			// moves the minute to its next allowed value, so the result is later than now; the
			// second and millisecond start again from zero, as after any other carry.
			this.up(cal);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
	}

	protected class ScheduleFieldConcrete extends ScheduleField
	{
		private ScheduleFieldType fieldType;
		private List<Integer> allowedValues;

		protected ScheduleFieldType getFieldType()
		{
			return fieldType;
		}

		protected ScheduleFieldConcrete(ScheduleFieldType fieldType_,
				List<Integer> allowedValues_)
		{
			fieldType = fieldType_;
			allowedValues = allowedValues_;
		}

		@Override
		public String toString()
		{
			return String
					.format("%s\r\nfieldType : %s\r\nallowedValues : %s\r\n",
							super.toString(), fieldType, allowedValues);
		}

		@Override
		protected void getNextCalendar(Calendar cal) throws SchedulerException
		{
			// If the current value is allowed, the search continues downward. Otherwise this field
			// moves to its next allowed value and every lower field restarts at its minimum,
			// giving the first matching time after now.
			if (!allowedValues.contains(cal.get(fieldType.calendarType)))
			{
				this.up(cal);
				this.getLower().setMinValueToLower(cal);
			}
			else
			{
				super.getNextCalendar(cal);
			}
		}

		protected List<Integer> getAllowedValues()
		{
			return allowedValues;
		}

		/**
		 * cal の {@link #fieldType} の値を, {@link #allowedValues} で許可された値で
		 * cal より未来の最小値に進める.
		 * 
		 * @param cal
		 */
		@Override
		protected void up(Calendar cal) throws SchedulerException
		{
			// Example with days [31] on 15 April: the next value 31 does not fit April, so the
			// loop searches again from 31, wraps, carries the month to May and then sets the 31st.
			int now = cal.get(fieldType.calendarType);
			while (true)
			{
				ResultIntBoolean r = getNextValue(now);
				if (r.isUp)
				{
					this.getHigher().up(cal);
				}
				if (fieldType.isValid(r.value, cal))
				{
					setValue(cal, r.value);
					return;
				}
				now = r.value;
			}
		}

		/**
		 * @param nowVal
		 * @return <code> allowedValues に含まれる次の値を nowVal から探索する
		 * <ul>
		 * <li>
		 * nowVal 及び allowedValues は，{@link Calendar} における
		 * {@link #fieldType} に合致する数値を取る．
		 * </li>
		 * </ul>
		 * </code>
		 */
		protected ResultIntBoolean getNextValue(int nowVal)
		{
			ResultIntBoolean ret = new ResultIntBoolean();
			ret.isUp = false;
			// Only values strictly greater than nowVal are taken, so the current value is never
			// returned. When none is greater, isUp tells the caller to carry and the smallest
			// value is used; for example, allowed [10, 20] with now 25 gives 10 with isUp set.
			int x0 = allowedValues.get(0);
			if (nowVal < x0)
			{
				ret.value = x0;
				return ret;
			}
			for (int i = 0; i < allowedValues.size(); ++i)
			{
				int x = allowedValues.get(i);
				if (nowVal < x)
				{
					ret.value = x;
					return ret;
				}
			}
			ret.isUp = true;
			ret.value = x0;
			return ret;
		}

		@Override
		protected void setMinValueToLower(Calendar cal)
				throws SchedulerException
		{
			// The smallest allowed value may not exist in the current period, such as day 31 in
			// February, so the higher field is carried until it fits before lower fields are reset
			// in turn.
			int x0 = allowedValues.get(0);
			while (true)
			{
				if (fieldType.isValid(x0, cal))
				{
					break;
				}
				this.getHigher().up(cal);
			}

			setValue(cal, x0);
			super.setMinValueToLower(cal);
		}

		/**
		 * 月を変える前は日を1日にする. (31日のまま短い月にすると翌月へ繰り越すため. 日は下位の項目が設定し直す)
		 */
		private void setValue(Calendar cal, int value)
		{
			if (fieldType == ScheduleFieldType.MONTH)
			{
				cal.set(Calendar.DAY_OF_MONTH, 1);
			}
			cal.set(fieldType.calendarType, value);
		}

		protected class ResultIntBoolean
		{
			protected int value;
			protected boolean isUp;
		}
	}

	protected class ScheduleFieldConcreteWeek
			extends
				Scheduler.ScheduleFieldConcrete
	{
		protected ScheduleFieldConcreteWeek(List<Integer> allowedValues_)
		{
			super(ScheduleFieldType.WEEK, allowedValues_);
		}

		@Override
		protected void up(Calendar cal)
		{
			// Turns the next allowed weekday into a day count. With allowed [2, 6] on a Friday
			// (6), the search wraps to 2, so 2 - 6 + 7 = 3 days ahead lands on Monday. Adding to
			// DAY_OF_YEAR lets the month and year roll over with it.
			ResultIntBoolean r = this.getNextValue(cal
					.get(this.getFieldType().getCalendarType()));
			int pass_days = r.value - cal.get(Calendar.DAY_OF_WEEK)
					+ (r.isUp ? 7 : 0);
			cal.add(Calendar.DAY_OF_YEAR, pass_days);
		}
	}

}
