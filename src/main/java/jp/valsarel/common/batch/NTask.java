/*
 * Runs the jobs of one batch task and keeps its schedule rows in the database in step. NBatch
 * calls execute(id) when a BatchSchedule is due. executeBefore builds fresh jobs and marks the row
 * "start", and the jobs then run in order. executeAfter records "end", or "error" with a stack
 * trace, and cancels the ID in NBatch; getNextBatchSchedule then finds or creates the next row to
 * queue. A named task has only a name and caller-added jobs, and NBatch runs it through execute()
 * and the overridable executeBefore and executeAfter hooks.
 */
package jp.valsarel.common.batch;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.calculate.ScheduleCalculate;
import jp.valsarel.common.batch.calculate.ScheduleCalculateFactory;
import jp.valsarel.common.batch.db.model.Batch;
import jp.valsarel.common.batch.db.model.BatchParam;
import jp.valsarel.common.batch.db.model.BatchSchedule;
import jp.valsarel.common.batch.db.model.BatchTask;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.SqlStatementCreater;
import jp.valsarel.common.util.CalendarUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * バッチ処理タスク。<br/>
 */
public class NTask {
  /**
   * Shared by every NTask; its getCalendar results are the reference times in the schedule queries
   * below.
   */
  private static final CalendarUtility calUtil = new CalendarUtility();
  private boolean verbose = false;
  private NBatch nBatch;
  private Batch batch;
  private BatchTask batchTask;
  /**
   * 名前付きタスクの名前。バッチタスクのタスクでは null。
   */
  private String name;
  /**
   * Rebuilt on every scheduled run by executeBefore; for a named task it holds whatever callers
   * added through getJobs.
   */
  private List<NJob> jobs = new ArrayList<NJob>();

  protected NTask(NBatch nBatch, Batch batch, BatchTask batchTask) {
    this.nBatch = nBatch;
    this.batch = batch;
    this.batchTask = batchTask;
  }

  /**
   * 名前付きタスクを生成します。ジョブは getJobs() に追加し、NBatch#schedule(NTask, Date) で登録します。<br/>
   * @param name タスク名
   */
  protected NTask(String name) {
    this.name = name;
  }

  /**
   * スケジュールに基づいてタスクを実行。<br/>
   * @param batchScheduleId
   * @throws NyxException
   */
  protected void execute(long batchScheduleId) throws NyxException {
    // A missing schedule row skips the jobs, but the task still asks for its next schedule so it
    // stays on the timer.
    if (!executeBefore(batchScheduleId)) {
      nBatch.schedule(this, getNextBatchSchedule());
      return;
    }

    String status = "end";
    String lastMessage = "Complate Task Schedule. BatchName="
        + batch.getBatchName();
    Exception e = executeJobs();
    if (e != null) {
      status = "error";

      // The message becomes the full stack trace: if the second of three jobs throws, its trace is
      // recorded and the third job never runs.
      StringWriter out = new StringWriter();
      e.printStackTrace(new PrintWriter(out));
      lastMessage = out.toString();
    }

    executeAfter(batchScheduleId, status, lastMessage);
    // Queued after executeAfter has freed this run's ID in NBatch, so each task normally holds a
    // single pending timer entry.
    nBatch.schedule(this, getNextBatchSchedule());
  }

  /**
   * 名前付きタスクを実行。executeBefore、ジョブ、executeAfter の順に呼び出します。<br/>
   * @throws NyxException
   */
  protected void execute() throws NyxException {
    if (!executeBefore()) return;
    Exception e = executeJobs();
    if (e != null) {
      // Job errors are only logged; executeAfter still runs after a failed job.
      NyxException.logger.error("Task execute error. name=" + getName(), e);
    }
    executeAfter();
  }

  /**
   * ジョブを順に実行します。例外が発生した場合、残りのジョブは実行しません。<br/>
   * @return 発生した例外、すべて正常に終了した場合は null
   */
  private Exception executeJobs() {
    try {
      for (NJob job : jobs) {
        // Null entries in the list are skipped rather than failing the run.
        if (job == null) continue;
        // Each job takes on the task's verbose flag just before it runs.
        job.setVerbose(verbose);
        NyxException.logger.debug("Job execute start. name="
            + job.getClass());
        if (verbose) {
        }
          job.execute();
          if (verbose) {
              NyxException.logger.debug("Job execute end. name="
                  + job.getClass());
          }

      }
    } catch (Exception e) {
      // Only Exception is caught; an Error leaves execute, skips executeAfter, and is logged by
      // the TimerTask in NBatch.
      return e;
    }
    return null;
  }

  /**
   * 名前付きタスクのジョブを実行する前に呼び出されます。<br/>
   * @return false の場合、ジョブと executeAfter() は実行しません
   * @throws NyxException
   */
  protected boolean executeBefore() throws NyxException {
    return true;
  }

  /**
   * 名前付きタスクのジョブを実行した後に呼び出されます。<br/>
   * @return
   * @throws NyxException
   */
  protected boolean executeAfter() throws NyxException {
    return true;
  }

  /**
   * ジョブを生成し、スケジュールを開始状態に更新します。<br/>
   * @param batchScheduleId
   * @return
   * @throws NyxException
   */
  private boolean executeBefore(long batchScheduleId) throws NyxException {
    // Cleared first so that jobs from an earlier run are not executed again.
    jobs.clear();

    for (NJob job : new NTaskMaster(batch).newJobInstances()) {
      job.setBatch(nBatch);
      job.setTask(this);
      // Every job gets the same parameter map from the BatchTask.
      job.setParamMap(batchTask.getParam());
      jobs.add(job);
    }

    NManager<BatchSchedule> nManager =
        NManagerFactory.getNManager(BatchSchedule.class);
    BatchSchedule schedule =
        OnDemandLoadModelFactory.loadInstance(BatchSchedule.class,
            "batch_schedule_id", batchScheduleId, false);
    if (schedule == null) {
      NyxException.logger
          .warn("Task executeBefore. Not Found Schedule. ID=" + batchScheduleId);
      return false;
    }

    // "start" is not in ('end','warn','error') and is not "ready", so schedule() neither deletes
    // this row nor marks it "warn" while the jobs run.
    schedule.setBatchStatus("start");
    schedule.setLastUpdate(calUtil.getCalendar());

    nManager.save(schedule);

    if (isVerbose()) {
        NyxException.logger.debug("Task executeBefore. name="
                + batch.getBatchName());
    }

    return true;
  }

  /**
   * スケジュールに実行結果を記録し、タイマーから外します。<br/>
   * @param batchScheduleId
   * @param status
   * @param lastMessage
   * @return
   * @throws NyxException
   */
  private boolean executeAfter(long batchScheduleId, String status,
      String lastMessage) throws NyxException {
    NManager<BatchSchedule> nManager =
        NManagerFactory.getNManager(BatchSchedule.class);
    BatchSchedule schedule =
        OnDemandLoadModelFactory.loadInstance(BatchSchedule.class,
            "batch_schedule_id", batchScheduleId, false);
    if (schedule == null) {
      NyxException.logger
          .warn("Task executeAfter. Not Found Schedule. ID=" + batchScheduleId);
      return false;
    }

    schedule.setBatchStatus(status);
    schedule.setBatchLastMessage(lastMessage);
    schedule.setLastUpdate(calUtil.getCalendar());

    nManager.save(schedule);

    // Removes the ID from NBatch's taskMap; createTimerTask rejects IDs still in that map, so
    // without this the ID could not be queued again.
    nBatch.cancel(schedule);

    if (isVerbose()) {
        NyxException.logger.debug("Task executeAfter. name="
                + batch.getBatchName());
    }

    return true;
  }

  /**
   * 古いスケジュールを整理し、不足分の新しいスケジュールを登録します。<br/>
   * @throws NyxException
   */
  private void schedule() throws NyxException {
    NManager<BatchSchedule> nManager =
        NManagerFactory.getNManager(BatchSchedule.class);

    // Cutoff for deleting finished rows: with scheduleDeleteSec 86400, finished rows last updated
    // more than one day ago are removed.
    Calendar cal = calUtil.getCalendar();
    cal.add(Calendar.SECOND, -batchTask.getScheduleDeleteSec());

    // 古いスケジュールを削除
    {
      ConditionList cond = new ConditionList();
      cond.add(new Condition(BatchSchedule.class, "batch_task_id",
          batchTask.getBatchTaskId()));
      cond.add(new Condition(BatchSchedule.class, "batch_status",
          "('end','warn','error')", "in", true));
      cond.add(new Condition(BatchSchedule.class, "last_update", cal, "<"));
      cond.add(new Condition(BatchSchedule.class, "enable", "t"));
      String where =
          SqlStatementCreater.generateWhereStatement(cond, verbose);
      MapSqlParameterSource param =
          SqlStatementCreater.generateSqlParameterSource(cond);
      nManager.update("delete from t_batch_schedule where " + where, param);
    }

    // Readyのまま実行されなかったスケジュールをWarnに更新
    {
      ConditionList cond = new ConditionList();
      cond.add(new Condition(BatchSchedule.class, "batch_task_id",
          batchTask.getBatchTaskId()));
      // schedule() runs only after getNextBatchSchedule found no pending future row, so the
      // "ready" rows matched here are ones whose time passed without a run.
      cond.add(new Condition(BatchSchedule.class, "batch_status", "ready"));
      cond.add(new Condition(BatchSchedule.class, "last_update",
          calUtil.getCalendar(), "<"));
      cond.add(new Condition(BatchSchedule.class, "enable", "t"));
      String where =
          SqlStatementCreater.generateWhereStatement(cond, verbose);
      // Added after the WHERE text is built, so it only supplies the :batchLastMessage value for
      // the SET clause and does not filter rows.
      cond.add(new Condition(BatchSchedule.class, "batch_last_message",
          "Batch service did not start and it was not executed."));
      MapSqlParameterSource param =
          SqlStatementCreater.generateSqlParameterSource(cond);
      nManager
          .update("update t_batch_schedule set batch_status='warn', batch_last_message=:batchLastMessage, last_update=:lastUpdate where "
              + where, param);
    }

    ConditionList cond = new ConditionList();
    cond.add(new Condition(BatchSchedule.class, "batch_task_id",
        batchTask.getBatchTaskId()));
    cond.add(new Condition(BatchSchedule.class, "batch_status",
        "('end','warn','error')", "not in", true));
    cond.add(new Condition(BatchSchedule.class, "batch_next",
        calUtil.getCalendar(), ">"));
    cond.add(new Condition(BatchSchedule.class, "enable", "t"));
    List<BatchSchedule> scList =
        OnDemandLoadModelFactory.loadInstance(BatchSchedule.class, cond, true,
            0, -1);
    // Tops pending rows up to calcount: with calcount 5 and 2 pending rows, 3 new rows are
    // created, and nothing is added once calcount is reached.
    int count = batchTask.getCalcount() - scList.size();

    if (count <= 0) return;

    Calendar now = calUtil.getCalendar();
    if (scList.size() > 0) {
      // When pending rows exist, the first one's batchNext becomes the base time passed to the
      // calculator instead of the current time.
      now.setTime(scList.get(0).getBatchNext());
    }
    ScheduleCalculate calc =
        ScheduleCalculateFactory.createScheduleCalculate(batchTask);
    Calendar nextCal = calUtil.getCalendar();
    for (int i = 0; i < count; i++) {
      // Each result goes back in as the next call's first argument, so the computed times chain
      // from one to the next.
      nextCal = calc.calculateNextCalender(nextCal, now);

      BatchSchedule newSchedule =
          OnDemandLoadModelFactory.newInstance(BatchSchedule.class);
      newSchedule.setBatchTaskId(batchTask.getBatchTaskId());
      newSchedule.setBatchStatus("ready");
      newSchedule.setBatchNext(new Timestamp(nextCal.getTimeInMillis()));

      newSchedule.setVerifyStartdate(batchTask.getVerifyStartdate());
      newSchedule.setVerifyEnddate(batchTask.getVerifyEnddate());

      // New rows copy the audit fields, last update time and enable flag from the BatchTask rather
      // than taking the current time.
      newSchedule.setRegistUid(batchTask.getRegistUid());
      newSchedule.setUpdateUid(batchTask.getUpdateUid());
      newSchedule.setLastUpdate(batchTask.getLastUpdate());
      newSchedule.setEnable(batchTask.isEnable());

      nManager.save(newSchedule);
      // Also appended to the task's in-memory schedule list.
      batchTask.getBatchSchedule().add(newSchedule);
    }
  }

  /**
   * 次に実行するスケジュールを取得します。無ければ生成してから取得します。<br/>
   * @return
   * @throws NyxException
   */
  protected BatchSchedule getNextBatchSchedule() throws NyxException {
    ConditionList cond = new ConditionList();
    cond.add(new Condition(BatchSchedule.class, "batch_task_id",
        batchTask.getBatchTaskId()));
    cond.add(new Condition(BatchSchedule.class, "batch_status",
        "('end','warn','error')", "not in", true));
    cond.add(new Condition(BatchSchedule.class, "batch_next",
        calUtil.getCalendar(), ">"));
    cond.add(new Condition(BatchSchedule.class, "enable", "t"));
    // Ordering by batch_next with a limit of one yields the earliest pending future row.
    cond.setOrderby("batch_next");
    List<BatchSchedule> scList =
        OnDemandLoadModelFactory.loadInstance(BatchSchedule.class, cond, true,
            0, 1);

    if (scList.size() > 0) {
      return scList.get(0);
    }

    // Rows are created only when none is pending, and then the same query runs again; null means
    // no future row came out, and NBatch then leaves the task unqueued.
    schedule();

    scList =
        OnDemandLoadModelFactory.loadInstance(BatchSchedule.class, cond, true,
            0, 1);
    if (scList.size() > 0) {
      return scList.get(0);
    }

    return null;
  }

  public boolean isVerbose() {
    return verbose;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  protected Batch getBatch() {
    return batch;
  }

  protected BatchTask getBatchTask() {
    return batchTask;
  }

  /**
   * タスク名を取得します。バッチタスクのタスクではバッチ名です。<br/>
   * @return
   */
  public String getName() {
    // A named task has no Batch, so the name field is used only when batch is null.
    return batch == null ? name : batch.getBatchName();
  }

  /**
   * 実行するジョブのリストを取得します。<br/>
   * @return
   */
  public List<NJob> getJobs() {
    return jobs;
  }

  /**
   * スケジュールに紐づくパラメータを取得します。<br/>
   * @param paramName
   * @return
   */
  public BatchParam getBatchParamValue(String paramName) {
    // Looks up the same map that executeBefore hands to every job.
    return batchTask.getParam().get(paramName);
  }
}
