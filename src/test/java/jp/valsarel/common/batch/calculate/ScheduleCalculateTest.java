/*
 * Tests next-run calculation from five space-separated fields (minute, hour, day, month, weekday)
 * set on a BatchTask. It covers ranges, lists, steps, month ends, weekdays and the later of two
 * bases, and checks that bad fields are rejected. assertNext passes the same time as both bases
 * and compares the result as formatted text.
 */
package jp.valsarel.common.batch.calculate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.valsarel.common.batch.db.model.BatchTask;
import jp.valsarel.common.batch.db.model.internal.Scheduler;
import jp.valsarel.common.batch.db.model.internal.SchedulerException;

import org.junit.Test;

public class ScheduleCalculateTest {
  private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static ScheduleCalculate calc(String fields) throws Exception {
    // Exactly five single-space-separated fields are expected.
    String[] f = fields.split(" ");
    BatchTask task = new BatchTask();
    task.setScheduleMinute(f[0]);
    task.setScheduleHour(f[1]);
    task.setScheduleDay(f[2]);
    task.setScheduleMonth(f[3]);
    task.setScheduleWeek(f[4]);
    return ScheduleCalculateFactory.createScheduleCalculate(task);
  }

  private static Calendar cal(String text) throws Exception {
    Calendar cal = Calendar.getInstance();
    cal.setTime(new SimpleDateFormat(FORMAT).parse(text));
    return cal;
  }

  private static void assertNext(String fields, String from, String expected) throws Exception {
    Calendar next = calc(fields).calculateNextCalender(cal(from), cal(from));
    assertEquals(fields, expected, new SimpleDateFormat(FORMAT).format(next.getTime()));
  }

  @Test
  public void rangesListsAndSteps() throws Exception {
    assertNext("* * * * *", "2021-06-01 12:15:30", "2021-06-01 12:16:00");
    // Minute 20 ends the range 10-20 and the result must come after the base, so the next run is
    // 13:10.
    assertNext("10-20 * * * *", "2021-06-01 12:20:00", "2021-06-01 13:10:00");
    assertNext("0 1,13 * * *", "2021-06-01 02:00:00", "2021-06-01 13:00:00");
    assertNext("0 1,13 * * *", "2021-06-01 13:00:00", "2021-06-02 01:00:00");
    assertNext("*/15 * * * *", "2021-06-01 12:16:00", "2021-06-01 12:30:00");
    // 0-30/10 allows minutes 0, 10, 20 and 30, all past at 12:31, so the next run is 13:00.
    assertNext("0-30/10 * * * *", "2021-06-01 12:31:00", "2021-06-01 13:00:00");
    // Empty fields mean "*".
    Calendar base = cal("2021-12-31 23:59:00");
    Calendar next = ScheduleCalculateFactory.createScheduleCalculate(new BatchTask())
        .calculateNextCalender(base, base);
    // A BatchTask with no fields behaves like all "*"; the minute after 23:59 on the last day of
    // the year is midnight of the next year.
    assertEquals(cal("2022-01-01 00:00:00"), next);
    // the scheduler itself starts the next minute at its first second
    assertEquals(cal("2021-06-01 12:16:00"), new Scheduler().getNextCalendar(cal("2021-06-01 12:15:30")));
  }

  @Test
  public void monthEnds() throws Exception {
    assertNext("0 3 * * *", "2021-03-31 03:00:00", "2021-04-01 03:00:00");
    // April has no 31st, so from March 31 the next day 31 falls in May.
    assertNext("0 0 31 * *", "2021-03-31 00:00:00", "2021-05-31 00:00:00");
    assertNext("0 0 30 * *", "2021-01-30 00:00:00", "2021-03-30 00:00:00");
    // February 29 exists only in leap years, and 2024 is the first after 2021.
    assertNext("0 0 29 2 *", "2021-03-01 00:00:00", "2024-02-29 00:00:00");
  }

  @Test
  public void weekdays() throws Exception {
    // 2021-06-02 is a Wednesday.
    assertNext("0 0 * * 7", "2021-06-02 00:00:00", "2021-06-06 00:00:00");
    // Weekday 0 and weekday 7 both mean Sunday.
    assertNext("0 0 * * 0", "2021-06-02 00:00:00", "2021-06-06 00:00:00");
    assertNext("0 9 * * 1-5", "2021-06-04 10:00:00", "2021-06-07 09:00:00");
    // A day and a weekday both restricted: whichever comes first.
    assertNext("0 0 13 * 5", "2021-06-01 00:00:00", "2021-06-04 00:00:00");
    assertNext("0 0 13 * 5", "2021-06-11 00:00:00", "2021-06-13 00:00:00");
  }

  @Test
  public void startsAfterTheLaterBase() throws Exception {
    ScheduleCalculate c = calc("*/10 * * * *");
    Calendar next = c.calculateNextCalender(cal("2021-06-01 12:00:00"), cal("2021-06-01 12:30:00"));
    assertEquals(cal("2021-06-01 12:40:00"), next);
    next = c.calculateNextCalender(next, cal("2021-06-01 12:30:00"));
    assertEquals(cal("2021-06-01 12:50:00"), next);
  }

  @Test
  public void badFieldsThrow() throws Exception {
    // The rejected fields are: minute 60, which is outside 0-59; a non-number; a double range;
    // February 31, which never exists; and weekday 8.
    for (String fields : new String[] { "60 * * * *", "a * * * *", "1-2-3 * * * *",
        "* * 31 2 *", "* * * * 8" }) {
      try {
        calc(fields);
        fail(fields);
      } catch (SchedulerException expected) {
      }
    }
  }
}
