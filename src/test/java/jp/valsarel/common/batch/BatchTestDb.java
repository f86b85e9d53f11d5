/*
 * Points the batch data source at an in-memory Derby database and creates its tables from the
 * Derby SQL bundle. Helpers register a batch whose one implementation is RecordJob and reload a
 * schedule by id. With create=true, a second init in the same JVM connects to the database already
 * there instead of failing.
 */
package jp.valsarel.common.batch;

import java.util.ResourceBundle;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.db.model.Batch;
import jp.valsarel.common.batch.db.model.BatchImplements;
import jp.valsarel.common.batch.db.model.BatchSchedule;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

/**
 * テスト用のバッチデータベース (Derby のメモリデータベース)。<br/>
 */
public class BatchTestDb {

  public static void init() throws NyxException {
    NManagerFactory.getInstance("batchDataSource").init("org.apache.derby.jdbc.EmbeddedDriver",
        "jdbc:derby:memory:nyxbatchtest;create=true", null, null);
    NManagerFactory.initTables(Batch.class,
        ResourceBundle.getBundle("jp.valsarel.common.batch.db.model.batch_sql_derby"));
  }

  /** RecordJob を実行するバッチを登録します。 */
  public static Batch newBatch(String name, boolean enable) throws NyxException {
    Batch batch = OnDemandLoadModelFactory.newInstance(Batch.class);
    batch.setBatchName(name);
    batch.setEnable(enable);
    // The batch is saved before its implementation row, which needs the batch id.
    NManagerFactory.getNManager(Batch.class).save(batch);
    BatchImplements impl = OnDemandLoadModelFactory.newInstance(BatchImplements.class);
    impl.setBatchId(batch.getBatchId());
    impl.setBatchJobClass(RecordJob.class.getName());
    NManagerFactory.getNManager(BatchImplements.class).save(impl);
    return batch;
  }

  public static BatchSchedule load(long batchScheduleId) throws NyxException {
    // The schedule id is the lookup key; NTaskTest expects null here once the row has been
    // deleted.
    return OnDemandLoadModelFactory.loadInstance(BatchSchedule.class, "batch_schedule_id",
        batchScheduleId, false);
  }
}
