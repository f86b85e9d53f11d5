/*
 * Operations that JMX exposes for a registered NBatch under the standard MBean naming rule.
 */
package jp.valsarel.common.batch;

import jp.valsarel.common.batch.db.model.BatchSchedule;

public interface NBatchMBean {
  public boolean cancel(BatchSchedule batchSchedule);

  public boolean schedule(NTask task, BatchSchedule batchSchedule);

  public int purge();
}
