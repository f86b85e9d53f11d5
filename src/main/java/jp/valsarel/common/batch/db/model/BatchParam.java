/*
 * ORM model of a t_batch_param row: one named string value that belongs to a batch task.
 * BatchTask.getParam loads these rows by batch_task_id and keys them by paramName.
 */
package jp.valsarel.common.batch.db.model;

import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * バッチタスクのパラメータ。ジョブは AbstractJob#getParamMap() からパラメータ名で参照する。<br/>
 */
@SqlModel(name = "t_batch_param", datasource = "batchDataSource")
public class BatchParam extends DefaultModel<BatchParam> {

	private static final long serialVersionUID = 2260987415593427140L;

	private long batchTaskId;
	private String paramName;
	private String paramValue;

	/**
	 * First part of a two-column key; together with param_name it identifies one parameter of one
	 * task.
	 */
	@KeyColumn(name = "batch_task_id", number = 1)
	public long getBatchTaskId() {
		return batchTaskId;
	}

	public void setBatchTaskId(long batchTaskId) {
		this.batchTaskId = batchTaskId;
	}

	@KeyColumn(name = "param_name", number = 2)
	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * The value is kept as text, and any conversion is left to the job that reads it.
	 */
	@Column(name = "param_value")
	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
