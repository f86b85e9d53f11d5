/*
 * Parses a batch task's five cron-style schedule fields into value lists for a Scheduler and wraps
 * that Scheduler in a ScheduleCalculate. Each field passes through parse. parse reads a blank
 * field as "*", expands the text within the field's range and rejects an empty result. It then
 * shifts every value so that it matches java.util.Calendar numbering.
 */
package jp.valsarel.common.batch.calculate;

import java.util.ArrayList;
import java.util.List;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.BatchTask;
import jp.valsarel.common.batch.db.model.internal.IntegerListBuilder;
import jp.valsarel.common.batch.db.model.internal.Scheduler;
import jp.valsarel.common.batch.db.model.internal.SchedulerException;

/**
 * バッチタスクの「分 時 日 月 曜日」から ScheduleCalculate を生成する。<br/>
 * 各項目は「*」「1,3,5」「0-30」「*&#47;10」などで指定し、空の項目は「*」とする。
 * 月は 1-12、曜日は 0-7 (0 と 7 は日曜日) で指定する。
 */
public class ScheduleCalculateFactory {

  /**
   * バッチタスクのスケジュール項目を解析して ScheduleCalculate を生成します。<br/>
   * @param batchTask バッチタスク
   * @return ScheduleCalculate
   * @throws NyxException 項目を解析できない場合 (SchedulerException)
   */
  public static ScheduleCalculate createScheduleCalculate(BatchTask batchTask)
      throws NyxException {
    Scheduler scheduler = new Scheduler();
    scheduler.setMinutes(parse(batchTask.getScheduleMinute(), 0, 59, 0));
    scheduler.setHours(parse(batchTask.getScheduleHour(), 0, 23, 0));
    // Day of month needs no shift because Calendar.DAY_OF_MONTH also starts at 1.
    scheduler.setDays(parse(batchTask.getScheduleDay(), 1, 31, 0));
    // Calendar.MONTH counts from 0.
    scheduler.setMonths(parse(batchTask.getScheduleMonth(), 1, 12, -1));
    // Sunday is 0 or 7 in the field and 1 in Calendar.DAY_OF_WEEK.
    IntegerListBuilder weeks = new IntegerListBuilder();
    for (int week : parse(batchTask.getScheduleWeek(), 0, 7, 0)) {
      // Example: 0 and 7 both become 1 (Calendar.SUNDAY) and 6 becomes 7 (Calendar.SATURDAY), so
      // both spellings of Sunday map to the same day.
      weeks.add(week % 7 + 1);
    }
    scheduler.setWeeks(weeks.toList());
    return new ScheduleCalculate(scheduler);
  }

  /**
   * 項目を解析し、各値に offset を加えた昇順のリストを返します。<br/>
   */
  private static List<Integer> parse(String field, int min, int max, int offset)
      throws SchedulerException {
    // A null, empty or all-space field means every value in the range.
    String text = field == null || field.trim().length() == 0 ? "*" : field.trim();
    List<Integer> values;
    try {
      values = new IntegerListBuilder(text, min, max).toList();
    } catch (NumberFormatException e) {
      // Only NumberFormatException from the builder becomes a SchedulerException; other exceptions
      // pass through unchanged.
      throw new SchedulerException("parse error '" + text + "'");
    }
    if (values.isEmpty()) {
      // A text that parses but yields no value inside min-max is rejected here, so no field list
      // handed to the Scheduler by this factory is empty.
      throw new SchedulerException("no value in " + min + "-" + max + " '" + text + "'");
    }
    List<Integer> ret = new ArrayList<Integer>();
    for (int v : values) {
      // Example: month text "3" with offset -1 gives 2, which is Calendar.MARCH.
      ret.add(v + offset);
    }
    return ret;
  }
}
