package jp.valsarel.common.batch.calculate;

import java.util.Calendar;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.internal.Scheduler;
import jp.valsarel.common.util.CalendarUtility;

/**
 * バッチタスクの次回実行日時を計算する。<br/>
 * @see ScheduleCalculateFactory
 */
public class ScheduleCalculate {
  private static final CalendarUtility calUtil = new CalendarUtility();
  private Scheduler scheduler;

  protected ScheduleCalculate(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  /**
   * cal と now の遅い方より後で、タスクの「分 時 日 月 曜日」に合う最初の日時を返します。<br/>
   * 秒とミリ秒は 0 になります。
   * @param cal 前回の計算結果
   * @param now 基準日時
   * @return 次回実行日時
   * @throws NyxException
   */
  public Calendar calculateNextCalender(Calendar cal, Calendar now) throws NyxException {
    // Matches fall on whole minutes, so the next match after the truncated base is also the next
    // one after the base itself.
    Calendar base = calUtil.getCalendar();
    base.setTimeInMillis(Math.max(cal.getTimeInMillis(), now.getTimeInMillis()));
    base.set(Calendar.SECOND, 0);
    base.set(Calendar.MILLISECOND, 0);
    return scheduler.getNextCalendar(base);
  }

}
