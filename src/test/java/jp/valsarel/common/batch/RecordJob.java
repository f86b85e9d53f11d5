/*
 * Test job that counts its runs and keeps, in static fields, the task and the word parameter of
 * its latest run for tests to read; it throws when fail is set.
 */
package jp.valsarel.common.batch;

import java.util.concurrent.atomic.AtomicInteger;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.BatchParam;

/**
 * 実行されたことを記録するテスト用のジョブ。fail が true のときは例外を投げる。<br/>
 */
public class RecordJob extends AbstractJob {
  public static final AtomicInteger runs = new AtomicInteger();
  public static volatile NTask task;
  public static volatile String word;
  public static volatile boolean fail;

  @Override
  public void execute() throws NyxException {
    runs.incrementAndGet();
    task = getTask();
    BatchParam p = getParamMap().get("word");
    // A task without a word parameter leaves word null.
    word = p == null ? null : p.getParamValue();
    if (fail) throw new NyxException("RecordJob failed");
  }
}
