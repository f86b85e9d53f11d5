/*
 * Maps one row of t_batch_schedule to a bean and turns it into a runnable NTask whose next run
 * time comes from five cron-like strings: minute, hour, day, month and weekday. createNTask builds
 * the task from the jobs of the NTaskMaster registered under batchTaskName, works out batchNext
 * with resetNextCalender and saves the row. After each run, the task's executeAfter repeats that
 * computation, saves the row again and reschedules itself on the batch at the new time.
 * resetNextCalender passes the five fields through nextCalender in a fixed order, each moving the
 * same Calendar forward and carrying into the next larger field on overflow.
 */
package jp.valsarel.common.batch.db.model;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.NBatch;
import jp.valsarel.common.batch.NJob;
import jp.valsarel.common.batch.NTask;
import jp.valsarel.common.batch.NTaskMaster;
import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoad;
import jp.valsarel.common.db.spec.SqlModel;

@SqlModel(name = "t_batch_schedule", datasource = "batchDataSource")
public class BatchSchedule extends DefaultModel<BatchSchedule> {

	private static final long serialVersionUID = 5774146405223651532L;

	private long batchScheduleId;
	private long batchTaskId;
	private String batchTaskName;
	private String batchStatus;
	private String batchLastMessage;
	private Timestamp batchNext;
	private String scheduleMinute;
	private String scheduleHour;
	private String scheduleDay;
	private String scheduleWeek;
	private String scheduleMonth;
	private boolean editable;

	/**
	 * Two objects are equal when their hash codes, the id cast to int, match. An OnDemandLoad
	 * argument is compared through its getOriginal() instead.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OnDemandLoad) {
			return hashCode() == ((OnDemandLoad) obj).getOriginal().hashCode();
		} else {
			return hashCode() == obj.hashCode();
		}
	}

	@Override
	public int hashCode() {
		return (int) batchScheduleId;
	}

	@KeyColumn(name = "batch_schedule_id", number = 1, sequenceName = "m_batch_schedule_batch_schedule_id_seq")
	public long getBatchScheduleId() {
		return batchScheduleId;
	}

	public void setBatchScheduleId(long batchScheduleId) {
		this.batchScheduleId = batchScheduleId;
	}

	@Column(name = "batch_task_id")
	public long getBatchTaskId() {
		return batchTaskId;
	}

	public void setBatchTaskId(long batchTaskId) {
		this.batchTaskId = batchTaskId;
	}

	/**
	 * 実行状態。ready(実行待ち)、start(実行中)、end(正常終了)、error(異常終了)、warn(未実行)。<br/>
	 * @return
	 */
	@Column(name = "batch_status")
	public String getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(String batchStatus) {
		this.batchStatus = batchStatus;
	}

	/**
	 * 最後の実行結果のメッセージ。異常終了ではスタックトレース。<br/>
	 * @return
	 */
	@Column(name = "batch_last_message")
	public String getBatchLastMessage() {
		return batchLastMessage;
	}

	public void setBatchLastMessage(String batchLastMessage) {
		this.batchLastMessage = batchLastMessage;
	}

	@Column(name = "batch_task_name")
	public String getBatchTaskName() {
		return batchTaskName;
	}

	public void setBatchTaskName(String batchTaskName) {
		this.batchTaskName = batchTaskName;
	}

	@Column(name = "batch_next")
	public Timestamp getBatchNext() {
		return batchNext;
	}

	public void setBatchNext(Timestamp batchNext) {
		this.batchNext = batchNext;
	}

	/**
	 * Converts through epoch millis, so the stored instant does not depend on the Calendar's time
	 * zone.
	 */
	public void setBatchNext(Calendar batchNext) {
		this.batchNext = new Timestamp(batchNext.getTimeInMillis());
	}

	@Column(name = "schedule_minute")
	public String getScheduleMinute() {
		return scheduleMinute;
	}

	public void setScheduleMinute(String scheduleMinute) {
		this.scheduleMinute = scheduleMinute;
	}

	@Column(name = "schedule_hour")
	public String getScheduleHour() {
		return scheduleHour;
	}

	public void setScheduleHour(String scheduleHour) {
		this.scheduleHour = scheduleHour;
	}

	@Column(name = "schedule_day")
	public String getScheduleDay() {
		return scheduleDay;
	}

	public void setScheduleDay(String scheduleDay) {
		this.scheduleDay = scheduleDay;
	}

	@Column(name = "schedule_week")
	public String getScheduleWeek() {
		return scheduleWeek;
	}

	public void setScheduleWeek(String scheduleWeek) {
		this.scheduleWeek = scheduleWeek;
	}

	@Column(name = "schedule_month")
	public String getScheduleMonth() {
		return scheduleMonth;
	}

	public void setScheduleMonth(String scheduleMonth) {
		this.scheduleMonth = scheduleMonth;
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * The editable flag is persisted through this "t"/"f" string form; isEditable carries no
	 * column mapping.
	 */
	@Column(name = "editable")
	public String getEditableString() {
		return editable ? "t" : "f";
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Null reads as true, and any text other than "t" reads as false.
	 */
	public void setEditableString(String editable) {
		this.editable = editable == null || "t".equals(editable);
	}

	public NTask createNTask(NBatch batch) throws NyxException {

		NTask task = new NTask(batchTaskName) {

			// Runs after each execution: it recomputes batchNext from the current time, saves this
			// row, then cancels the task's pending entry on the batch and schedules it again at
			// the new time.
			@Override
			protected boolean executeAfter() throws NyxException {
				// cal is the calendar that gets moved forward; now stays fixed as the reference
				// that nextCalender compares against.
				Calendar cal = BatchSchedule.calUtil.getCalendar();
				Calendar now = BatchSchedule.calUtil.getCalendar();
				BatchSchedule.this.resetNextCalender(cal, now);
				NManager<BatchSchedule> nManager = NManagerFactory.getNManager(BatchSchedule.class);
				nManager.save(BatchSchedule.this);

				batch.cancel(this);
				batch.schedule(this, cal.getTime());
				if (isVerbose()) NyxException.logger.debug("Task executeAfter. name=" + BatchSchedule.this.batchTaskName + "/next=" + BatchSchedule.calUtil.formatCalendar(cal, "yyyy/MM/dd-HH:mm:ss"));
				return true;
			}

			@Override
			protected boolean executeBefore() throws NyxException {
				if (isVerbose()) NyxException.logger.debug("Task executeBefore. name=" + BatchSchedule.this.batchTaskName);
				return true;
			}

		};

		// The task name must be registered; otherwise this throws before any job is attached or
		// the row is saved.
		NTaskMaster tm = NTaskMaster.get(getBatchTaskName());
		if (tm == null) throw new NyxException("Not found Nyx Batch Taskname '" + getBatchTaskName() + "'.");

		task.setVerbose(NManagerFactory.isVerbose());
		// Each fresh job instance is bound to this batch and this task before it joins the task's
		// job list.
		for (NJob job : tm.newJobInstances()) {
			job.setBatch(batch);
			job.setTask(task);
			task.getJobs().add(job);
		}

		// The first batchNext is computed and saved here, before any run; this method returns the
		// task without scheduling it.
		Calendar cal = calUtil.getCalendar();
		Calendar now = calUtil.getCalendar();
		resetNextCalender(cal, now);
		NManager<BatchSchedule> nManager = NManagerFactory.getNManager(BatchSchedule.class);
		nManager.save(this);

		return task;

	}

	/**
	 * The field order matters: minute, hour, day, month, then weekday, so a carry made by a
	 * smaller field (minute 59 stepping into the next hour) is seen by the larger ones. Each call
	 * reports whether its field set a new value.
	 */
	protected void resetNextCalender(Calendar cal, Calendar now) throws NyxException {

		// Weekdays run Sunday 1 to Saturday 7, so a week starts on Sunday.
		cal.setFirstDayOfWeek(Calendar.SUNDAY);
		boolean minute = nextCalender(scheduleMinute, SchedulePartType.MINUTE, cal, now);
		boolean hour = nextCalender(scheduleHour, SchedulePartType.HOUR, cal, now);
		boolean day = nextCalender(scheduleDay, SchedulePartType.DAY, cal, now);
		boolean month = nextCalender(scheduleMonth, SchedulePartType.MONTH, cal, now);
		boolean week = nextCalender(scheduleWeek, SchedulePartType.WEEK, cal, now);

		// When the smallest field that moved is above minute, exactly one field below it is reset.
		// An hour match starts at minute 0, a day match at hour 0 and a month match on day 1. A
		// weekday-only match moves to Saturday of the current week (from Wednesday, 7 - 4 = 3 days
		// on). Month is tested before week, so with both set only the date is reset.
		if (!minute & hour) {
			cal.set(Calendar.MINUTE, 0);
		} else if (!minute & !hour & day) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
		} else if (!minute & !hour & !day & month) {
			cal.set(Calendar.DATE, 1);
		} else if (!minute & !hour & !day & week) {
			cal.add(Calendar.DAY_OF_WEEK, Calendar.SATURDAY - cal.get(Calendar.DAY_OF_WEEK));
		}

		// If every field is "*" or already inside its range, the next run is one minute later.
		if ((!minute & !hour & !day & !month & !week)) {
			cal.add(Calendar.MINUTE, 1);
		}

		setBatchNext(cal);

	}

	/**
	 * Applies one schedule field to cal and returns true when any token set a new value. A null
	 * field counts as "*", and comma-separated tokens are applied one after another to the same
	 * cal. Tokens with "/" take the step branch and others the value or range branch. A token in
	 * which neither pattern is found throws.
	 */
	private boolean nextCalender(String token, SchedulePartType type, Calendar cal, Calendar now) throws NyxException {

		boolean change = false;
		String[] tokens = txtUtil.nvl(token, "*").split(",");
		Pattern bwPat = Pattern.compile("([0-9]+)(-?)([0-9]*)");
		Pattern itPat = Pattern.compile("([0-9\\*]+)(-?)([0-9]*)(/)([0-9]*)");

		for (int i = 0; i < tokens.length; i++) {

			if ("*".equals(tokens[i])) {
			} else {

				Matcher itMt = itPat.matcher(tokens[i]);
				if (itMt.find()) {

					String g1 = itMt.group(1);
					String g3 = itMt.group(3);
					String g5 = itMt.group(5);
					// dt is in the schedule's own numbering; offset turns Calendar's 0-based month
					// into 1 to 12.
					int dt = cal.get(type.type) + type.offset;
					if ("*".equals(g1) && !txtUtil.isEmpty(g5)) {
						int step = numUtil.parseInt(g5);
						step = step == 0 ? 1 : step;
						dt = dt - (dt % step) + step;
						if (type.endValue < dt && type.endValue > 0) {
							dt = type.startValue;
							cal.add(type.parentType, 1);
						}
						change = true;
					} else {
						// Any other stepped token needs the full start-end/step form; start/step
						// alone throws.
						if (txtUtil.isEmpty(g1) || txtUtil.isEmpty(g3) || txtUtil.isEmpty(g5)) throw new NyxException("Schedule parse error.'" + token + "'");
						int rangeStart = numUtil.parseInt(g1);
						int rangeEnd = numUtil.parseInt(g3);
						int step = numUtil.parseInt(g5);
						step = step == 0 ? 1 : step;
						int d = -1;
						// A dt before or after the range restarts at rangeStart, and being after
						// it carries into the parent. For example, 10-20/5 gives 10 of the next
						// hour at minute 25, but 10 of the same hour at minute 5.
						if (rangeStart < rangeEnd && (rangeEnd <= dt || dt < rangeStart)) {
							d = rangeStart;
							if (d < dt) cal.add(type.parentType, 1);
						} else if (rangeEnd < rangeStart && rangeEnd <= dt && dt < rangeStart) {
							d = rangeStart;
						} else {
							// Steps count from the range start; a step past the range end starts it again.
							d = dt - Math.floorMod(dt - rangeStart, step) + step;
							// For example, 10-20/5 at 12 gives floorMod(2, 5) = 2, so d = 15. With
							// 10-20/7 at 18 the next step is 24, which is past 20, so d falls back
							// to 10 and the hour goes up.
							if (dt < rangeEnd && rangeEnd < d) {
								d = rangeStart;
								if (d <= dt) cal.add(type.parentType, 1);
							}
						}
						dt = d;
						if (type.endValue < dt && type.endValue > 0) {
							dt = type.startValue;
							cal.add(type.parentType, 1);
						}
						change = true;
					}
					cal.set(type.type, dt - type.offset);

				} else {

					Matcher bwMt = bwPat.matcher(tokens[i]);
					if (bwMt.find()) {

						String g1 = bwMt.group(1);
						String g3 = bwMt.group(3);
						int dt = cal.get(type.type) + type.offset;
						// For a single value, the parent is carried if the value is behind dt, or
						// equal to dt while cal has not yet moved past now. Minute "30" at 10:30
						// gives 11:30. With minute "45" and hour "10" at 10:30, the minute step
						// already puts cal after now, so the equal hour stays and the result is
						// 10:45 today.
						if (!txtUtil.isEmpty(g1) && txtUtil.isEmpty(g3)) {
							int d = numUtil.parseInt(g1);
							if (d < dt || (d == dt && !cal.after(now))) cal.add(type.parentType, 1);
							dt = d;
							change = true;
						} else if (txtUtil.isEmpty(g1) || txtUtil.isEmpty(g3)) {
							throw new NyxException("Schedule parse error.'" + token + "'");
						} else {
							int rangeStart = numUtil.parseInt(g1);
							int rangeEnd = numUtil.parseInt(g3);
							int d = -1;
							// Without a step, a range only moves cal when dt lies outside it; a dt
							// inside the range leaves both the field and change as they are.
							if (rangeStart < rangeEnd && (rangeEnd <= dt || dt < rangeStart)) {
								d = rangeStart;
								if (d < dt) cal.add(type.parentType, 1);
								dt = d;
								if (type.endValue < dt && type.endValue > 0) {
									dt = type.startValue;
									cal.add(type.parentType, 1);
								}
								change = true;
							} else if (rangeEnd < rangeStart && rangeEnd <= dt && dt < rangeStart) {
								dt = rangeStart;
								if (type.endValue < dt && type.endValue > 0) {
									dt = type.startValue;
									cal.add(type.parentType, 1);
								}
								change = true;
							}
						}
						cal.set(type.type, dt - type.offset);

					} else throw new NyxException("Schedule parse error.'" + token + "'");

				}

			}

		}

		return change;

	}

	/**
	 * type is the Calendar field that is set, parentType the field carried into on overflow, and
	 * startValue to endValue the wrap range, in the schedule's own numbers (months 1 to 12; offset
	 * turns them into the Calendar's). WEEK carries into the following week.
	 */
	protected static enum SchedulePartType {

		MINUTE(Calendar.MINUTE, Calendar.HOUR_OF_DAY, 0, 59),
		HOUR(Calendar.HOUR_OF_DAY, Calendar.DATE, 0, 23),
		/**
		 * endValue -1 makes the wrap checks in nextCalender skip DAY, so a day value goes to
		 * cal.set without wrapping.
		 */
		DAY(Calendar.DATE, Calendar.MONTH, 1, -1),
		/**
		 * Weekday numbers here are Calendar's own 1 to 7, unlike the 0 to 7 that
		 * BatchScheduleInternal accepts.
		 */
		WEEK(Calendar.DAY_OF_WEEK, Calendar.WEEK_OF_YEAR, 1, 7),
		/**
		 * For example, schedule month 3 is written as Calendar.MONTH 2, and Calendar.MONTH 2 is
		 * read back as 3.
		 */
		MONTH(Calendar.MONTH, Calendar.YEAR, 1, 12, 1),
		;

		private int type;
		private int parentType;
		private int startValue;
		private int endValue;
		private int offset;

		private SchedulePartType(int type, int parentType, int startValue, int endValue) {
			this(type, parentType, startValue, endValue, 0);
		}

		private SchedulePartType(int type, int parentType, int startValue, int endValue, int offset) {
			this.type = type;
			this.parentType = parentType;
			this.startValue = startValue;
			this.endValue = endValue;
			this.offset = offset;
		}

	}

}
