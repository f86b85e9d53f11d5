/*
 * Declares the contract a lazily loaded model keeps: its access rights and their source, the
 * per-class Analysiser that OnDemandLoadModelFactory.newInstance attaches, per-property loaded
 * flags, and flags for delete-insert, session and statement creation.
 */
package jp.valsarel.common.db.spec;

import java.io.Serializable;

/**
 * オンデマンドロード参照型のモデル。
 * <p>
 * {@link ReleatedColumn} を付けたGetterは、初めて呼ばれたときに関連する行を読み込みます。
 * </p>
 * @see AbstractOnDemandLoad
 */
public interface OnDemandLoad<T> extends Serializable {

	public Access getAccess();

	public void setAccess(Access access);

	public Access getAccessSource();

	public void setAccessSource(Access accessSource);

	public Access.Mode getAccessMode();

	public Analysiser<T> getAnalysiser();

	public void setAnalysiser(Analysiser<T> analysiser);

	public OnDemandLoad<T> getOriginal();

	public boolean isDeleteInsert();

	public void setDeleteInsert(boolean deleteInsert);

	public boolean isSessionDisable();

	public void setSessionDisable(boolean sessionDisable);

	/** 保存の直前に呼ばれます。 */
	public void preset();

	/**
	 * loadReleated sets a property's flag to true before it queries and sets it back to false if
	 * the query throws, so a failed load leaves the property unloaded.
	 */
	public boolean isLoaded(String columnName);

	public void setLoaded(String columnName, boolean loaded);

	public boolean isCreateSt();

	public void setCreateSt(boolean createSt);
}
