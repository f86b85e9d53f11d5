/*
 * Looks up an enabled batch by name and turns its job class names into new job objects. get
 * filters on batch_name and enable='t', keeps at most the first Batch loaded, and wraps it.
 * newJobInstances then walks that batch's implementation rows and creates each named class by
 * reflection.
 */
package jp.valsarel.common.batch;

import java.util.ArrayList;
import java.util.List;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.Batch;
import jp.valsarel.common.batch.db.model.BatchImplements;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

/**
 * 名前付きタスクが実行するジョブの定義。バッチ名で有効なバッチを参照する。<br/>
 * @see jp.valsarel.common.batch.db.model.BatchSchedule#createNTask(NBatch)
 */
public class NTaskMaster {
  private Batch batch;

  /**
   * Package-private, so outside this package instances come only from get.
   */
  NTaskMaster(Batch batch) {
    this.batch = batch;
  }

  /**
   * バッチ名から有効なバッチのタスクマスタを取得します。<br/>
   * @param name バッチ名
   * @return タスクマスタ、有効なバッチが無い場合は null
   * @throws NyxException
   */
  public static NTaskMaster get(String name) throws NyxException {
    ConditionList cond = new ConditionList();
    cond.add(new Condition(Batch.class, "batch_name", name));
    cond.add(new Condition(Batch.class, "enable", "t"));
    List<Batch> batchs =
        OnDemandLoadModelFactory.loadInstance(Batch.class, cond, true, 0, 1);
    // With no enabled batch of that name the list is empty and null is returned; otherwise only
    // the first row is used.
    return batchs.isEmpty() ? null : new NTaskMaster(batchs.get(0));
  }

  /**
   * バッチのジョブクラスを生成します。各ジョブクラスには引数の無い public コンストラクタが必要です。<br/>
   * @return 新しいジョブのリスト
   * @throws NyxException ジョブクラスを生成できない場合
   */
  public List<NJob> newJobInstances() throws NyxException {
    List<NJob> jobs = new ArrayList<NJob>();
    for (BatchImplements impl : batch.getBatchImplements()) {
      try {
        // Each name must denote an NJob class that has a public no-arg constructor. A missing
        // class, a failed construction or a failed cast is wrapped in NyxException and ends the
        // loop, so a partly built list is never returned.
        jobs.add((NJob) Class.forName(impl.getBatchJobClass()).newInstance());
      } catch (Exception e) {
        throw new NyxException(e);
      }
    }
    // Jobs follow the order of getBatchImplements, and the list is empty when the batch has no
    // implementation rows.
    return jobs;
  }
}
