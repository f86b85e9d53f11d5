package jp.valsarel.common.batch.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.valsarel.common.batch.BatchTestDb;
import jp.valsarel.common.batch.NBatch;
import jp.valsarel.common.batch.NTask;
import jp.valsarel.common.batch.NTaskMaster;
import jp.valsarel.common.batch.RecordJob;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class BatchScheduleTest {

	@BeforeClass
	public static void initDb() throws Exception {
		BatchTestDb.init();
	}

	@Test
	public void namedTaskRunsMasterJobsAndReschedules() throws Exception {
		// Enabled but without tasks, so NBatch itself never times it.
		BatchTestDb.newBatch("Master", true);
		assertNull(NTaskMaster.get("Missing"));
		NBatch nBatch = new NBatch();

		BatchSchedule schedule = OnDemandLoadModelFactory.newInstance(BatchSchedule.class);
		schedule.setBatchTaskName("Master");
		NTask task = schedule.createNTask(nBatch);
		assertEquals(1, task.getJobs().size());
		Timestamp first = BatchTestDb.load(schedule.getBatchScheduleId()).getBatchNext();

		RecordJob.fail = false;
		int runs = RecordJob.runs.get();
		assertTrue(nBatch.schedule(task, new Date()));
		long end = System.currentTimeMillis() + 10000;
		// The run has ended once its executeAfter has timed the next run, which cancel then removes.
		while (RecordJob.runs.get() == runs || !nBatch.cancel(task)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		assertEquals(runs + 1, RecordJob.runs.get());
		assertSame(task, RecordJob.task);
		assertTrue(BatchTestDb.load(schedule.getBatchScheduleId()).getBatchNext().after(first));
	}

	/** fields are "minute hour day month week" */
	private static String next(String fields, String from) throws Exception {
		String[] f = fields.split(" ");
		BatchSchedule schedule = OnDemandLoadModelFactory.newInstance(BatchSchedule.class);
		schedule.setScheduleMinute(f[0]);
		schedule.setScheduleHour(f[1]);
		schedule.setScheduleDay(f[2]);
		schedule.setScheduleMonth(f[3]);
		schedule.setScheduleWeek(f[4]);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar cal = Calendar.getInstance();
		cal.setTime(format.parse(from));
		schedule.resetNextCalender(cal, (Calendar) cal.clone());
		return format.format(cal.getTime());
	}

	@Test
	public void nextRunFromTheFields() throws Exception {
		// months count from 1, and a carry into the next year starts again in January
		assertEquals("2021-03-01 00:00", next("0 0 1 3 *", "2021-01-15 10:00"));
		assertEquals("2022-01-01 00:00", next("0 0 1 1 *", "2021-03-15 10:00"));
		// an earlier weekday is in the following week: Sunday after Wednesday 2021-06-02
		assertEquals("2021-06-06 00:00", next("0 0 * * 1", "2021-06-02 10:00"));
		// a stepped range steps from its start and starts again past its end
		assertEquals("2021-06-01 12:10", next("10-50/15 * * * *", "2021-06-01 12:05"));
		assertEquals("2021-06-01 12:25", next("10-50/15 * * * *", "2021-06-01 12:10"));
		assertEquals("2021-06-01 13:10", next("10-50/15 * * * *", "2021-06-01 12:40"));
	}
}
