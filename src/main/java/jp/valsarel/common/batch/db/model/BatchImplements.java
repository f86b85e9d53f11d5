/*
 * ORM model of one t_batch_implements row, a job class name attached to a batch through batch_id.
 * NTaskMaster.newJobInstances reads batchJobClass from each row and creates that class by
 * reflection.
 */
package jp.valsarel.common.batch.db.model;

import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * バッチで実行するジョブクラス(NJobの実装クラス名)。<br/>
 */
@SqlModel(name = "t_batch_implements", datasource = "batchDataSource")
public class BatchImplements extends DefaultModel<BatchImplements> {

	private static final long serialVersionUID = 6529816133458815276L;

	private long batchImplementsId;
	private long batchId;
	private String batchJobClass;

	@KeyColumn(name = "batch_implements_id", number = 1, sequenceName = "t_batch_implements_batch_implements_id_seq")
	public long getBatchImplementsId() {
		return batchImplementsId;
	}

	public void setBatchImplementsId(long batchImplementsId) {
		this.batchImplementsId = batchImplementsId;
	}

	/**
	 * A plain column, not a key, and the column that Batch's ReleatedColumn matches to load these
	 * rows.
	 */
	@Column(name = "batch_id")
	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	/**
	 * Must be a fully qualified name that Class.forName can load, for a class that implements NJob
	 * and has a public no-arg constructor.
	 */
	@Column(name = "batch_job_class")
	public String getBatchJobClass() {
		return batchJobClass;
	}

	public void setBatchJobClass(String batchJobClass) {
		this.batchJobClass = batchJobClass;
	}
}
