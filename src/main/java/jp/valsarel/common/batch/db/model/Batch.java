/*
 * ORM model of a t_batch row in batchDataSource. It holds the batch name and two relations that
 * are fetched on first access: tasks from t_batch_task and job class rows from t_batch_implements,
 * both matched on batch_id. The relation getters fill their list fields through
 * OnDemandLoadModelFactory only while isLoaded reports the relation as not loaded.
 */
package jp.valsarel.common.batch.db.model;

import java.util.ArrayList;
import java.util.List;

import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * バッチ。タスク(実行スケジュール)と実行するジョブクラスを持つ。<br/>
 */
@SqlModel(name = "t_batch", datasource = "batchDataSource")
public class Batch extends DefaultModel<Batch> {

	private static final long serialVersionUID = -3417290554083624016L;

	private long batchId;
	private String batchName;
	/**
	 * The relation lists start empty and are filled in place, so every call returns the same list
	 * object.
	 */
	private List<BatchTask> batchTasks = new ArrayList<BatchTask>();
	private List<BatchImplements> batchImplements = new ArrayList<BatchImplements>();

	/**
	 * Primary key, tied to the named database sequence.
	 */
	@KeyColumn(name = "batch_id", number = 1, sequenceName = "t_batch_batch_id_seq")
	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	@Column(name = "batch_name")
	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	/**
	 * バッチのタスク一覧(読み込み専用)。<br/>
	 * @return
	 */
	@ReleatedColumn(queryTableName = "t_batch_task", releatedColumnName = "batch_id")
	public List<BatchTask> getBatchTasks() {
		if (!isLoaded("batchTasks")) {
			// The string given to isLoaded and to loadReleated is the field name. Both calls must
			// use the same string, or the check and the load refer to different relations.
			batchTasks.addAll(OnDemandLoadModelFactory.<BatchTask>loadReleated(this, "batchTasks"));
		}
		return batchTasks;
	}

	/**
	 * バッチで実行するジョブクラスの一覧(読み込み専用)。<br/>
	 * @return
	 */
	@ReleatedColumn(queryTableName = "t_batch_implements", releatedColumnName = "batch_id")
	public List<BatchImplements> getBatchImplements() {
		if (!isLoaded("batchImplements")) {
			// Same pattern as the task list: loaded rows are appended to the existing list, which
			// is not replaced.
			batchImplements.addAll(OnDemandLoadModelFactory.<BatchImplements>loadReleated(this, "batchImplements"));
		}
		return batchImplements;
	}
}
