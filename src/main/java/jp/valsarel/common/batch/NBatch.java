/*
 * Runs batch tasks on one daemon Timer and tracks the pending TimerTasks so they can be cancelled.
 * The constructor loads every enabled Batch and queues the next BatchSchedule of each of its
 * BatchTasks. When a run finishes, NTask cancels its schedule here and asks for the next one, so
 * each task normally has one pending entry. Schedule-based entries live in taskMap by schedule ID
 * and named tasks in namedTaskMap. The schedule and cancel methods are synchronized, so both maps
 * change under one lock.
 */
package jp.valsarel.common.batch;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.Batch;
import jp.valsarel.common.batch.db.model.BatchSchedule;
import jp.valsarel.common.batch.db.model.BatchTask;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

/**
 * バッチ処理。<br/>
 */
public class NBatch implements NBatchMBean {
  /**
   * Created once by init; passing true makes its thread a daemon, so it does not keep the JVM
   * alive by itself.
   */
  private Timer timer = null;
  /**
   * Keyed by batch schedule ID; an ID present here counts as already queued, which stops the same
   * schedule going onto the timer twice.
   */
  private Map<Long, TimerTask> taskMap = new HashMap<Long, TimerTask>();
  /**
   * 名前付きタスクごとに、実行待ちの TimerTask を一つだけ保持します。cancel(NTask) で外します。
   */
  private Map<NTask, TimerTask> namedTaskMap = new HashMap<NTask, TimerTask>();

  public NBatch() throws NyxException {
    init();
  }

  /**
   * 有効なバッチを読み込み、各タスクの次回スケジュールを登録します。<br/>
   * @throws NyxException
   */
  private void init() throws NyxException {
    if (timer != null) return;

    timer = new Timer("NyxBatch", true);

    NyxException.logger.info("Nyx Batch Schedule loading..");
    ConditionList cond = new ConditionList();
    cond.add(new Condition(Batch.class, "enable", "t"));
    List<Batch> batchs =
        OnDemandLoadModelFactory.loadInstance(Batch.class, cond, false, 0, -1);
    for (Batch batch : batchs) {
      // A batch without tasks is only logged, and none of its schedules are loaded.
      if (batch.getBatchTasks().size() <= 0) {
        NyxException.logger
            .warn("Not found Nyx Batch Task. name='" + batch.getBatchName() + "'");
        continue;
      }
      for (BatchTask task : batch.getBatchTasks()) {
        NTask ntask = new NTask(this, batch, task);
        ntask.setVerbose(NManagerFactory.isVerbose());
        // A null next schedule makes schedule return false, leaving that task off the timer.
        schedule(ntask, ntask.getNextBatchSchedule());
      }
    }
  }

  @Override
  public synchronized boolean cancel(BatchSchedule batchSchedule) {
    // The entry is removed first, so the ID can be queued again even when its TimerTask has
    // already run and cancel returns false.
    TimerTask t = taskMap.remove(batchSchedule.getBatchScheduleId());
    if (t == null) return false;

    NyxException.logger
        .info("Cancel Schedule ID '" + batchSchedule.getBatchScheduleId() + "'");

    return t.cancel();
  }

  @Override
  public synchronized boolean schedule(NTask task, BatchSchedule batchSchedule) {
    if (batchSchedule == null) return false;
    TimerTask t = createTimerTask(task, batchSchedule);
    if (t == null) return false;

    // One-shot run at batchNext; a time already past runs as soon as the timer thread is free.
    timer.schedule(t, batchSchedule.getBatchNext());

    NyxException.logger
        .info("Scheduled Batch Name='" + task.getBatch().getBatchName() + "'/"
            + "Schedule ID='" + batchSchedule.getBatchScheduleId() + "'/"
            + "Next=" + batchSchedule.getBatchNext() + "'");

    return true;
  }

  /**
   * 名前付きタスクの実行日時を登録します。実行待ちのタスクは登録しません。<br/>
   * @param task
   * @param time 実行日時
   * @return 登録した場合 true
   */
  public synchronized boolean schedule(final NTask task, Date time) {
    if (time == null || namedTaskMap.containsKey(task)) return false;
    TimerTask t = new TimerTask() {
      @Override
      public void run() {
        try {
          task.execute();
        } catch (Throwable t) {
          NyxException.logger.error(t.getMessage(), t);
        }
      }
    };
    namedTaskMap.put(task, t);
    timer.schedule(t, time);

    NyxException.logger.info("Scheduled Task Name='" + task.getName() + "'/Next=" + time);

    return true;
  }

  /**
   * 名前付きタスクの実行待ちを取り消します。<br/>
   * @param task
   * @return 実行待ちを取り消した場合 true
   */
  public synchronized boolean cancel(NTask task) {
    TimerTask t = namedTaskMap.remove(task);
    if (t == null) return false;

    NyxException.logger.info("Cancel Task Name='" + task.getName() + "'");

    return t.cancel();
  }

  /**
   * TimerTaskを生成。<br/>
   * @param task
   * @param batchSchedule
   * @return
   */
  private TimerTask createTimerTask(final NTask task,
      final BatchSchedule batchSchedule) {
    // A duplicate ID yields null, which schedule turns into false.
    if (taskMap.containsKey(batchSchedule.getBatchScheduleId())) {
      return null;
    }

    TimerTask t = new TimerTask() {
      @Override
      public void run() {
        try {
          task.execute(batchSchedule.getBatchScheduleId());
        } catch (Throwable t) {
          NyxException.logger.error(t.getMessage(), t);
        }
      }
    };
    //スケジュールIDごとにTimerTaskを保持
    taskMap.put(batchSchedule.getBatchScheduleId(), t);

    return t;
  }

  @Override
  public int purge() {
    return timer.purge();
  }

}
