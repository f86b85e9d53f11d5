/*
 * Stores the NBatch, NTask, verbose flag and parameter map that NTask sets on each job before
 * calling execute, which subclasses still have to supply.
 */
package jp.valsarel.common.batch;

import java.util.HashMap;
import java.util.Map;

import jp.valsarel.common.batch.db.model.BatchParam;

/**
 * Jobクラスを生成するためのAbstractクラス。
 * このクラスはNyxKernelの機能を継承しません。<br/>
 * @see jp.valsarel.common.batch.NJob
 */
public abstract class AbstractJob implements NJob {
  private NBatch batch;
  private NTask task;
  private boolean verbose = false;
  /**
   * Starts as an empty map, so getParamMap returns a usable map before setParamMap runs;
   * setParamMap replaces the reference with the caller's map instead of copying entries into it.
   */
  private Map<String, BatchParam> paramMap = new HashMap<String, BatchParam>();

  @Override
  public boolean isVerbose() {
    return verbose;
  }

  @Override
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  @Override
  public NBatch getBatch() {
    return batch;
  }

  @Override
  public void setBatch(NBatch batch) {
    this.batch = batch;
  }

  @Override
  public NTask getTask() {
    return task;
  }

  @Override
  public void setTask(NTask task) {
    this.task = task;
  }

  @Override
  public void setParamMap(Map<String, BatchParam> paramMap) {
    this.paramMap = paramMap;
  }

  protected Map<String, BatchParam> getParamMap() {
    return paramMap;
  }


}
