/*
 * ORM model of a t_batch_task row. It holds the five schedule fields that ScheduleCalculateFactory
 * parses, the calcount and schedule_delete_sec counts, and two relations loaded on first access.
 * getParam turns the t_batch_param rows into a map keyed by parameter name, and getBatchSchedule
 * collects the t_batch_schedule rows. Both load only while isLoaded reports the relation as not
 * loaded, and both add to the existing collection of their field.
 */
package jp.valsarel.common.batch.db.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * バッチタスク。「分 時 日 月 曜日」の各項目で実行日時を指定する。<br/>
 * calcount は先に登録しておくスケジュールの件数、schedule_delete_sec は終了したスケジュールを残す秒数。
 */
@SqlModel(name = "t_batch_task", datasource = "batchDataSource")
public class BatchTask extends DefaultModel<BatchTask> {

	private static final long serialVersionUID = -1893052722719046641L;

	private long batchTaskId;
	private long batchId;
	private String scheduleMinute;
	private String scheduleHour;
	private String scheduleDay;
	private String scheduleMonth;
	private String scheduleWeek;
	private int calcount;
	private int scheduleDeleteSec;
	/**
	 * A HashMap, so iteration order is unspecified.
	 */
	private Map<String, BatchParam> param = new HashMap<String, BatchParam>();
	private List<BatchSchedule> batchSchedule = new ArrayList<BatchSchedule>();

	/**
	 * Primary key from the named sequence; BatchParam and the schedule relation match on this
	 * value.
	 */
	@KeyColumn(name = "batch_task_id", number = 1, sequenceName = "t_batch_task_batch_task_id_seq")
	public long getBatchTaskId() {
		return batchTaskId;
	}

	public void setBatchTaskId(long batchTaskId) {
		this.batchTaskId = batchTaskId;
	}

	@Column(name = "batch_id")
	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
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

	@Column(name = "schedule_month")
	public String getScheduleMonth() {
		return scheduleMonth;
	}

	public void setScheduleMonth(String scheduleMonth) {
		this.scheduleMonth = scheduleMonth;
	}

	@Column(name = "schedule_week")
	public String getScheduleWeek() {
		return scheduleWeek;
	}

	public void setScheduleWeek(String scheduleWeek) {
		this.scheduleWeek = scheduleWeek;
	}

	@Column(name = "calcount")
	public int getCalcount() {
		return calcount;
	}

	public void setCalcount(int calcount) {
		this.calcount = calcount;
	}

	@Column(name = "schedule_delete_sec")
	public int getScheduleDeleteSec() {
		return scheduleDeleteSec;
	}

	public void setScheduleDeleteSec(int scheduleDeleteSec) {
		this.scheduleDeleteSec = scheduleDeleteSec;
	}

	/**
	 * パラメータ名をキーとするタスクのパラメータ(読み込み専用)。<br/>
	 * @return
	 */
	@ReleatedColumn(queryTableName = "t_batch_param", releatedColumnName = "batch_task_id")
	public Map<String, BatchParam> getParam() {
		if (!isLoaded("param")) {
			for (BatchParam p : OnDemandLoadModelFactory.<BatchParam>loadReleated(this, "param")) {
				// Rows are keyed by getParamName, so if two loaded rows share a name, the map
				// keeps the one loaded last.
				param.put(p.getParamName(), p);
			}
		}
		return param;
	}

	/**
	 * タスクのスケジュール(読み込み専用)。<br/>
	 * @return
	 */
	@ReleatedColumn(queryTableName = "t_batch_schedule", releatedColumnName = "batch_task_id")
	public List<BatchSchedule> getBatchSchedule() {
		if (!isLoaded("batchSchedule")) {
			// Schedules are appended in the order loadReleated returns them.
			batchSchedule.addAll(OnDemandLoadModelFactory.<BatchSchedule>loadReleated(this, "batchSchedule"));
		}
		return batchSchedule;
	}
}
