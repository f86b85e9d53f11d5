package jp.valsarel.common.batch.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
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
		BatchTestDb.newBatch("Master21", true);
		assertNull(NTaskMaster.get("Missing21"));
		NBatch nBatch = new NBatch();

		BatchSchedule schedule = OnDemandLoadModelFactory.newInstance(BatchSchedule.class);
		schedule.setBatchTaskName("Master21");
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
}
