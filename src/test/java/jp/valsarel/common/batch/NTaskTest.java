/*
 * Tests NBatch and NTask against the in-memory batch database. Constructing NBatch gives its seed
 * task three ready schedules at 03:00. A hand-built every-minute task runs RecordJob with its word
 * parameter and marks the schedule end on success and error on failure. A finished schedule older
 * than the task's delete limit is removed on a later run, and a new next schedule keeps appearing
 * after each run.
 */
package jp.valsarel.common.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import jp.valsarel.common.batch.db.model.Batch;
import jp.valsarel.common.batch.db.model.BatchParam;
import jp.valsarel.common.batch.db.model.BatchSchedule;
import jp.valsarel.common.batch.db.model.BatchTask;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class NTaskTest {

  @BeforeClass
  public static void initDb() throws Exception {
    BatchTestDb.init();
  }

  @Test
  public void seedBatchGetsItsDailySchedules() throws Exception {
    // Constructing NBatch is all it takes to create the schedules queried below.
    new NBatch();
    ConditionList cond = new ConditionList();
    cond.add(new Condition(BatchSchedule.class, "batch_task_id", 1L));
    cond.add(new Condition(BatchSchedule.class, "batch_status", "ready"));
    List<BatchSchedule> list =
        OnDemandLoadModelFactory.loadInstance(BatchSchedule.class, cond, true, 0, -1);
    assertEquals(3, list.size());
    for (BatchSchedule bs : list) {
      assertEquals("03:00", new SimpleDateFormat("HH:mm").format(bs.getBatchNext()));
    }
  }

  @Test
  public void runsJobsRecordsStatusAndReschedules() throws Exception {
    // Every schedule of this task falls on the next minute; keep that minute well ahead.
    long inMinute = System.currentTimeMillis() % 60000;
    if (inMinute > 50000) Thread.sleep(61000 - inMinute);

    // A disabled batch is left alone by NBatch's own loading, so only this test runs it.
    Batch batch = BatchTestDb.newBatch("Record", false);
    BatchTask bt = OnDemandLoadModelFactory.newInstance(BatchTask.class);
    bt.setBatchId(batch.getBatchId());
    // "*" runs every minute; finished schedules become removable after 3600 seconds.
    bt.setScheduleMinute("*");
    bt.setCalcount(1);
    bt.setScheduleDeleteSec(3600);
    NManagerFactory.getNManager(BatchTask.class).save(bt);
    BatchParam param = OnDemandLoadModelFactory.newInstance(BatchParam.class);
    param.setBatchTaskId(bt.getBatchTaskId());
    param.setParamName("word");
    param.setParamValue("hello");
    NManagerFactory.getNManager(BatchParam.class).save(param);

    NBatch nBatch = new NBatch();
    NTask task = new NTask(nBatch, batch, batch.getBatchTasks().get(0));
    BatchSchedule first = task.getNextBatchSchedule();
    assertEquals("ready", first.getBatchStatus());
    // The next run falls on a whole minute, with no seconds or milliseconds.
    assertEquals(0, first.getBatchNext().getTime() % 60000);

    RecordJob.fail = false;
    task.execute(first.getBatchScheduleId());
    assertSame(task, RecordJob.task);
    assertEquals("hello", RecordJob.word);
    BatchSchedule done = BatchTestDb.load(first.getBatchScheduleId());
    assertEquals("end", done.getBatchStatus());
    BatchSchedule second = task.getNextBatchSchedule();
    assertFalse(nBatch.schedule(task, second));
    assertTrue(nBatch.cancel(second));

    // Backdating the finished schedule by 7200 seconds puts it past the 3600-second limit, so the
    // next run is expected to delete it, as checked by the assertNull below.
    done.setLastUpdate(new Timestamp(System.currentTimeMillis() - 7200 * 1000L));
    NManagerFactory.getNManager(BatchSchedule.class).save(done);
    RecordJob.fail = true;
    // The finally block clears fail even when execute throws, so later runs of RecordJob succeed.
    try {
      task.execute(second.getBatchScheduleId());
    } finally {
      RecordJob.fail = false;
    }
    BatchSchedule failed = BatchTestDb.load(second.getBatchScheduleId());
    assertEquals("error", failed.getBatchStatus());
    // The stored message carries the exception class name and the text thrown by RecordJob.
    assertTrue(failed.getBatchLastMessage().contains("NyxException: RecordJob failed"));
    assertNull(BatchTestDb.load(first.getBatchScheduleId()));
    assertTrue(nBatch.cancel(task.getNextBatchSchedule()));
  }
}
