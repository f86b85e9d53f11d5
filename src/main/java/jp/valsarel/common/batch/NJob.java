package jp.valsarel.common.batch;

import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.BatchParam;

/**
 * Jobクラスインターフェース。TaskクラスはジョブとしてNJobインターフェースを持ったクラスを実行する。<br/>
 * @see AbstractJob
 */
public interface NJob {
  /**
   * NBatchオブジェクトを取得。<br/>
   * @return
   */
  public NBatch getBatch();

  /**
   * NBatchオブジェクトに参照をセットします。<br/>
   * @param batch
   */
  public void setBatch(NBatch batch);

  /**
   * NTaskオブジェクトを取得します。<br/>
   * @return
   */
  public NTask getTask();

  /**
   * NTaskオブジェクトへの参照をセットします。<br/>
   * @param task
   */
  public void setTask(NTask task);

  /**
   * ジョブを実行します。<br/>
   * @throws NyxException
   */
  public void execute() throws NyxException;

  /**
   * Debugモードか否かを取得します。<br/>
   * @return
   */
  public boolean isVerbose();

  /**
   * Debugモードを設定します。<br/>
   * @param verbose
   */
  public void setVerbose(boolean verbose);

  /**
   * バッチタスクのパラメータマップをセットします。<br/>
   * @param paramMap
   */
  public void setParamMap(Map<String, BatchParam> paramMap);

}
