package jp.valsarel.common.db.spec;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.WebUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;

/**
 * <p>Database I/O for a fully generic-based option.</p>
 * <pre>目的：
 * ArrayListなどの[集合型(java.util.Collection)]
 * HashMapなどの[連想型(java.util.Map)]
 * を使いつつ、
 * Getterに@ReleatedColumn のアノテーションを付加することで
 * 関連する[OnDemandLoad参照型]もまとめてデータベースI/Oができるように
 * するためのクラスです。
 * </pre>
 *
 * @see OnDemandLoad
 */
public class NManager<T> {
	/**	便利クラスのwebUtil static instance facility. */
	protected static final WebUtility webUtil = new WebUtility();

	/** データソーストランザクションマネージャ. */
	private DataSourceTransactionManager transactionManager;
	/** データアクセスオブジェクト. */
	private NDao<T> dao;
	/** トランザクションの多重呼び出しプロテクト機構用. */
	private static ThreadLocal<TransactionCounter> transactionCounter = new ThreadLocal<>();

	/**
	 * <pre>コンストラクタ
	 * - DataSourceTransactionManagerを使用しています。
	 * </pre>
	 * @param dao NDao
	 * @param transactionManager データソースマネージャ
	 */
	public NManager(NDao<T> dao, DataSourceTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
		this.dao = dao;
	}

	/**
	 * <pre>select count(*) from tbl where conditions</pre>
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @return select count
	 * @see ConditionList
	 * @throws NyxException ビジネス例外
	 */
	public int queryDataCount(ConditionList conditions) throws NyxException {
		return queryDataCount(conditions, false);
	}
	/**
	 * <pre>select count(*) from tbl where conditions</pre>
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return select count
	 * @throws NyxException ビジネス例外
	 */
	public int queryDataCount(ConditionList conditions, boolean createSt) throws NyxException {
		// Reads open a transaction but never commit. The rollback in finally ends it and keeps the
		// begin/rollback count balanced on success and on failure alike. The catch must not roll
		// back as well, or the depth would drop twice.
		TransactionStatus tx = begin();
		try {
			return dao.queryDataCount(conditions, createSt);
		} catch (Throwable e) {
			// Any Throwable, a NyxException included, is wrapped in a new NyxException, so callers
			// only ever see NyxException.
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select x[0] from tbl where conditions</pre>
	 * <pre>整数値型限定の一項目のみのselect句実行</pre>
	 *
	 * @param baseSql select句
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @return select x[0] 最初の行、最初の列
	 * @throws NyxException ビジネス例外
	 */
	public int queryInteger(String baseSql, ConditionList conditions) throws NyxException {
		return queryInteger(baseSql, conditions, false);
	}
	/**
	 * <pre>select x[0] from tbl where conditions</pre>
	 * <pre>整数値型限定の一項目のみのselect句実行</pre>
	 *
	 * @param baseSql select句
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return select x[0] 最初の行、最初の列
	 * @throws NyxException ビジネス例外
	 */
	public int queryInteger(String baseSql, ConditionList conditions, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			return dao.queryInteger(baseSql, conditions, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select max(column) from getTableName()</pre>
	 * @param column MAX対象項目
	 * @return MAX Value
	 * @throws NyxException ビジネス例外
	 */
	public long queryMaxLong(String column) throws NyxException {
		return queryMaxLong(column, false);
	}
	/**
	 * <pre>select max(column) from getTableName()</pre>
	 * @param column MAX対象項目
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return MAX Value
	 * @throws NyxException ビジネス例外
	 */
	public long queryMaxLong(String column, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			// The table is the one the DAO's analysiser reports, not a caller argument.
			return dao.queryMaxLong(column, dao.getAnalysiser().getTableName(), createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select :sequenceName.currval</pre>
	 * @param sequenceName シーケンス名称
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return カレントシーケンス
	 * @throws NyxException ビジネス例外
	 */
	public long currSequence(String sequenceName, boolean createSt) throws NyxException {
		// Sequence reads commit on success, unlike the other queries, and roll back only in the
		// catch. Adding a finally rollback here would lower the depth a second time.
		TransactionStatus tx = begin();
		try {
			long ret = dao.currSequence(sequenceName, createSt);
			commit(tx);
			return ret;
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}

	/**
	 * <pre>select :sequenceName.nextval</pre>
	 * @param sequenceName シーケンス名称
	 * @return ネクストシーケンス
	 * @throws NyxException ビジネス例外
	 */
	public long nextSequence(String sequenceName) throws NyxException {
		return nextSequence(sequenceName, false);
	}
	/**
	 * <pre>select :sequenceName.nextval</pre>
	 * @param sequenceName シーケンス名称
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return ネクストシーケンス
	 * @throws NyxException ビジネス例外
	 */
	public long nextSequence(String sequenceName, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			long ret = dao.nextSequence(sequenceName, createSt);
			commit(tx);
			return ret;
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}

	/**
	 * <pre>select *.* from tbl</pre>
	 * @param sql select sql
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return MapList for each record
	 * @throws NyxException ビジネス例外
	 */
	@Deprecated
	protected List<Map<String, Object>> queryForList(String sql,
			MapSqlParameterSource source, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			return dao.queryForList(sql, source, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select * from tbl</pre>
	 * @param sql select sql
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param readOnly true= Query data mapping is unmodified
	 * @param offset skip数
	 * @param limit  取得数
	 * @return 取得結果リスト
	 * @throws NyxException ビジネス例外
	 */
	public List<T> query(String sql, MapSqlParameterSource source,
			Access accessSource, boolean readOnly, int offset, int limit)
			throws NyxException {
		return query(sql, source, accessSource, readOnly, offset, limit, false);
	}
	/**
	 * <pre>select * from tbl</pre>
	 * @param sql select sql
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param readOnly true= Query data mapping is unmodified
	 * @param offset skip数
	 * @param limit  取得数
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return 取得結果リスト
	 * @throws NyxException ビジネス例外
	 */
	public List<T> query(String sql, MapSqlParameterSource source,
			Access accessSource, boolean readOnly, int offset, int limit,
			boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			return dao.query(sql, source, accessSource, readOnly, offset,limit, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select x[0] from tbl</pre>
	 * <pre>整数値型限定の一項目のみのselect句実行</pre>
	 *
	 * @param sql select句
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @return select x[0] 一行目の一列目の整数値
	 * @throws NyxException ビジネス例外
	 */
	public int queryInteger(String sql, MapSqlParameterSource source) throws NyxException {
		return queryInteger(sql, source, false);
	}
	/**
	 * <pre>select x[0] from tbl</pre>
	 * <pre>整数値型限定の一項目のみのselect句実行</pre>
	 *
	 * @param sql select句
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return select x[0] 一行目の一列目の整数値
	 * @throws NyxException ビジネス例外
	 */
	public int queryInteger(String sql, MapSqlParameterSource source, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			return dao.queryInteger(sql, source, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select *.* from tbl</pre>
	 * <pre>１対１で主に使う</pre>
	 *
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param readOnly true= Query data mapping is unmodified
	 * @return 取得結果
	 * @throws NyxException ビジネス例外
	 */
	protected T load(ConditionList conditions, Access accessSource, boolean readOnly) throws NyxException {
		return load(conditions, accessSource, readOnly, false);
	}
	/**
	 * <pre>select *.* from tbl</pre>
	 * <pre>１対１で主に使う</pre>
	 *
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param readOnly true= Query data mapping is unmodified
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return 取得結果
	 * @throws NyxException ビジネス例外
	 */
	protected T load(ConditionList conditions, Access accessSource, boolean readOnly, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			return dao.load(conditions, accessSource, readOnly, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>select * from tbl</pre>
	 * <pre>１対Ｎで主に使う</pre>
	 *
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param readOnly true= Query data mapping is unmodified
	 * @param offset skip数
	 * @param limit  取得数
	 * @return 取得結果リスト
	 * @throws NyxException ビジネス例外
	 */
	protected List<T> load(ConditionList conditions, Access accessSource,
			boolean readOnly, int offset, int limit) throws NyxException {
		// Unlike the other shorthand overloads, this one passes createSt as true.
		return load(conditions, accessSource, readOnly, offset, limit, true);
	}
	/**
	 * <pre>select * from tbl</pre>
	 * <pre>１対Ｎで主に使う</pre>
	 *
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param readOnly true= Query data mapping is unmodified
	 * @param offset skip数
	 * @param limit  取得数
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return 取得結果リスト
	 * @throws NyxException ビジネス例外
	 */
	protected List<T> load(ConditionList conditions, Access accessSource, boolean readOnly,
			int offset, int limit, boolean createSt) throws NyxException {
		return load(conditions, accessSource, null, readOnly, offset, limit, createSt);
	}
	/**
	 * <pre>select * from tbl</pre>
	 * <pre>１対Ｎで主に使う</pre>
	 *
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param tableName from tbl
	 * @param readOnly true= Query data mapping is unmodified
	 * @param offset skip数
	 * @param limit  取得数
	 * @return 取得結果リスト
	 * @throws NyxException ビジネス例外
	 */
	protected List<T> load(ConditionList conditions, Access accessSource, String tableName, boolean readOnly,
			int offset, int limit) throws NyxException {
		// This shorthand also passes createSt as true.
		return load(conditions, accessSource, tableName, readOnly, offset, limit, true);
	}

	/**
	 * <pre>select * from tbl</pre>
	 * @param conditions How ConditionList is used, read javadoc of ConditionList!
	 * @param accessSource one of Access.SESSION, Access.REQUST, etc
	 * @param tableName from tbl
	 * @param readOnly true= Query data mapping is unmodified
	 * @param offset skip数
	 * @param limit 取得数
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return 取得結果リスト
	 * @throws NyxException ビジネス例外
	 */
	protected List<T> load(ConditionList conditions, Access accessSource, String tableName, boolean readOnly,
			int offset, int limit, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			return dao.load(conditions, accessSource, tableName, readOnly, offset, limit, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}

	/**
	 * <pre>update tbl set x=y[, ...] where id=z</pre>
	 * @param targetModel save object of target
	 * @throws NyxException ビジネス例外
	 */
	public void save(OnDemandLoad<T> targetModel) throws NyxException {
		save(targetModel, false);
	}
	/**
	 * <pre>update tbl set x=y[, ...] where id=z</pre>
	 * @param targetModel save object of target
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @throws NyxException ビジネス例外
	 */
	public void save(OnDemandLoad<T> targetModel, boolean createSt) throws NyxException {
		// The parent row and every related child are saved inside this one transaction. Child
		// calls run through begin() and nest in it, so nothing is committed until this frame
		// commits.
		TransactionStatus tx = begin();
		try {
			// A model flagged session-disabled is refused before any SQL runs. The exception is
			// re-wrapped by the catch below.
			if (targetModel.isSessionDisable())
				throw new NyxException("This Object read only. " + targetModel.getClass().getName());
			// The parent is written first, then each related column of the model is handled in
			// analyser order.
			dao.save(targetModel, createSt);
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			for (int i=0, n=analysiser.size(); i<n; i++) {
				save(targetModel, analysiser.getResult(i), createSt);
			}
			commit(tx);
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}
	/**
	 * <pre>update tbl set x=y[, ...] where id=z</pre>
	 * @param targetModel save object of target
	 * @param tableName tbl
	 * @param registColumnName 登録対象項目名
	 * @param readOnlyColumnName 読み込み専用項目名
	 * @param exConditions 外部条件句
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @throws NyxException ビジネス例外
	 */
	protected void save(OnDemandLoad<T> targetModel, String tableName, String[] registColumnName,
			String[] readOnlyColumnName, ConditionList exConditions, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (targetModel.isSessionDisable())
				throw new NyxException("This Object read only. " + targetModel.getClass().getName());
			dao.save(targetModel, tableName, registColumnName, readOnlyColumnName, exConditions, createSt);
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			for (int i=0, n=analysiser.size(); i<n; i++) {
				save(targetModel, analysiser.getResult(i), createSt);
			}
			commit(tx);
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void save(OnDemandLoad<T> targetModel, Analysiser<?>.Result r, boolean createSt) throws NyxException {
		// Every Result opens a nested frame, so the early return must still call rollback() to
		// keep the depth balanced. Only non-read-only RELEATED columns are written.
		TransactionStatus tx = begin();
		try {
			if (Analysiser.ColumnType.RELEATED != r.getType() || r.isReadOnly()) {
				rollback(tx);
				return;
			}
			ConditionList conditions = new ConditionList();

			ReleatedColumn col = r.getGetter().getAnnotation(ReleatedColumn.class);
			String[] releatedColumn = r.getReleatedColumn();
			Method[] releatedColumnMethod = r.getReleatedColumnGetter();
			// The related value is read from targetModel, but the link conditions come from
			// getOriginal(), so children are matched on the key values the model held before any
			// edits.
			Object value = r.getGetter().invoke(targetModel, Analysiser.GETTER_PARAM);
			OnDemandLoad<T> original = targetModel.getOriginal();
			for (int j=0; j<releatedColumn.length; j++) {
				Object cv = releatedColumnMethod[j].invoke(original, Analysiser.GETTER_PARAM);
				conditions.add(new Condition(original.getClass(), releatedColumn[j], cv));
			}

			String registTableName = col.registTableName();
			// An empty or null registTableName falls back to queryTableName, so one table can be
			// used for both reading and writing.
			registTableName = (registTableName == null || "".equals(registTableName)) ? col.queryTableName() : registTableName;
			// With delete-insert on, every child row matching the link conditions is removed
			// before the current children are saved, so children dropped from the collection
			// disappear from the table.
			if (targetModel.isDeleteInsert()) {
				dao.delete(targetModel, registTableName, conditions, createSt);
			}
			String[] readOnlyColumnName = col.readOnlyColumnName();
			String[] registColumnName = col.registColumnName();
			// The child manager comes from the first OnDemandLoad type argument of the getter's
			// return type. For a getter returning List<Foo>, it is the manager for Foo.
			NManager nManager = getNManager(r.getGetter());
			// A value that is neither a Collection nor a Map, null included, saves no children.
			if (value instanceof Collection<?>) {
				for (OnDemandLoad<?> o : (Collection<OnDemandLoad<?>>) value) {
					nManager.save(o, registTableName, registColumnName, readOnlyColumnName, conditions, createSt);
				}
			}
			if (value instanceof Map<?, ?>) {
				Type[] pType = getGenericReturnParamType(r.getGetter());
				// キー側がOnDemandLoadならキーを、そうでなければ値を登録する
				if (OnDemandLoad.class.isAssignableFrom((Class<?>)pType[0])) {
					// For a Map, the keys are saved when the key type is an OnDemandLoad.
					// Otherwise the values are saved, so a map like Map<String, Foo> saves its Foo
					// values.
					for (Object o : ((Map<?, ?>)value).keySet())
					{
						nManager.save((OnDemandLoad) o, registTableName, registColumnName, readOnlyColumnName, conditions, createSt);
					}
				} else {
					for (Object o : ((Map<?, ?>)value).values())
					{
						nManager.save((OnDemandLoad) o, registTableName, registColumnName, readOnlyColumnName, conditions, createSt);
					}
				}
			}
			commit(tx);
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}

	/**
	 * <pre>delete from tbl where id=z</pre>
	 * @param targetModel delete object of target
	 * @throws NyxException ビジネス例外
	 */
	public void delete(OnDemandLoad<T> targetModel) throws NyxException {
		delete(targetModel, false);
	}
	/**
	 * <pre>delete from tbl where id=z</pre>
	 * @param targetModel delete object of target
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @throws NyxException ビジネス例外
	 */
	public void delete(OnDemandLoad<T> targetModel, boolean createSt) throws NyxException {
		// Delete runs in the reverse order of save. Related children are removed first and the
		// parent row last, so child rows never outlive the parent inside the committed result.
		TransactionStatus tx = begin();
		try {
			if (targetModel.isSessionDisable())
				throw new NyxException("This Object read only. " + targetModel.getClass().getName());
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			for (int i=0, n=analysiser.size(); i<n; i++) {
				delete(targetModel, analysiser, analysiser.getResult(i), createSt);
			}
			dao.delete(targetModel, createSt);
			commit(tx);
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}
	/**
	 * <pre>delete from tbl where id=z</pre>
	 * @param targetModel delete object of target
	 * @param tableName tbl
	 * @param exConditions 外部条件句
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @throws NyxException ビジネス例外
	 */
	protected void delete(OnDemandLoad<T> targetModel, String tableName, ConditionList exConditions, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			if (targetModel.isSessionDisable())
				throw new NyxException("This Object read only. " + targetModel.getClass().getName());
			Analysiser<?> analysiser = targetModel.getAnalysiser();
			for (int i=0, n=analysiser.size(); i<n; i++) {
				delete(targetModel, analysiser, analysiser.getResult(i), createSt);
			}
			// The parent is deleted from the caller's table with the caller's extra conditions,
			// after its own related children have been removed.
			dao.delete(targetModel, tableName, exConditions, createSt);
			commit(tx);
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void delete(OnDemandLoad<T> targetModel, Analysiser<?> analysiser,
			Analysiser<?>.Result r, boolean createSt) throws NyxException {
		TransactionStatus tx = begin();
		try {
			// As in the private save, skipped columns still need a rollback() to match the begin()
			// above.
			if (Analysiser.ColumnType.RELEATED != r.getType() || r.isReadOnly()) {
				rollback(tx);
				return;
			}
			ConditionList conditions = new ConditionList();

			ReleatedColumn col = r.getGetter().getAnnotation(ReleatedColumn.class);
			String[] releatedColumn = r.getReleatedColumn();
			Method[] releatedColumnMethod = r.getReleatedColumnGetter();
			Object value = r.getGetter().invoke(targetModel, Analysiser.GETTER_PARAM);
			OnDemandLoad<T> original = targetModel.getOriginal();
			for (int j=0; j<releatedColumn.length; j++) {
				Object cv = releatedColumnMethod[j].invoke(original, Analysiser.GETTER_PARAM);
				conditions.add(new Condition(original.getClass(), releatedColumn[j], cv));
			}

			String registTableName = col.registTableName();
			// The same fallback as in save applies. An empty registTableName means the rows are
			// deleted from queryTableName.
			registTableName = webUtil.textUtil.isEmpty(registTableName) ? col.queryTableName() : registTableName;
			NManager nManager = getNManager(r.getGetter());
			if (value instanceof Collection<?>) {
				for (OnDemandLoad<?> oo : (Collection<OnDemandLoad<?>>) value) {
					OnDemandLoad o = oo;
					// A child whose own table matches registTableName goes through its manager, so
					// that child's related columns are deleted recursively. Any other element,
					// null included, is deleted directly by this DAO using the parent's link
					// conditions.
					if (o != null && registTableName.equals(o.getAnalysiser().getTableName())) {
						nManager.delete(o, registTableName, conditions, createSt);
					} else {
						dao.delete(o, registTableName, conditions, createSt);
					}
				}
			}
			if (value instanceof Map<?, ?>) {
				Type[] pType = getGenericReturnParamType(r.getGetter());
				// キー側がOnDemandLoadならキーを、そうでなければ値を削除する
				if (OnDemandLoad.class.isAssignableFrom((Class<?>)pType[0])) {
					for (Object on : ((Map<?, ?>)value).keySet())
					{
						OnDemandLoad o = (OnDemandLoad) on;
						if (o != null && registTableName.equals(o.getAnalysiser().getTableName())) {
							nManager.delete(o, registTableName, conditions, createSt);
						} else {
							dao.delete(o, registTableName, conditions, createSt);
						}
					}
				} else {
					for (Object on : ((Map<?, ?>)value).values())
					{
						OnDemandLoad o = (OnDemandLoad) on;
						if (o != null && registTableName.equals(o.getAnalysiser().getTableName())) {
							nManager.delete(o, registTableName, conditions, createSt);
						} else {
							dao.delete(o, registTableName, conditions, createSt);
						}
					}
				}
			}
			commit(tx);
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}



	/**
	 * This returns the type arguments of a generic return type: List<Foo> gives [Foo] and Map<K,
	 * V> gives [K, V]. A plain return type comes back as a one-element array holding the type
	 * itself.
	 */
	private Type[] getGenericReturnParamType(Method method) {
		Type rt = method.getGenericReturnType();
		if (rt instanceof ParameterizedType) {
			return ((ParameterizedType) rt).getActualTypeArguments();
		}
		return new Type[]{rt};
	}
	/**
	 * The first type argument assignable to OnDemandLoad wins. Null is returned when there is
	 * none.
	 */
	private NManager<?> getNManager(Method method) throws NyxException {
		Type[] pType = getGenericReturnParamType(method);
		for (int i=0; i<pType.length; i++) {
			if (OnDemandLoad.class.isAssignableFrom((Class<?>)pType[i])) {
				return NManagerFactory.getNManager((Class<?>)pType[i]);
			}
		}
		return null;
	}

	/**
	 * <pre>execute sql based on DML</pre>
	 * @param sql update sql
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @return update行数
	 * @throws NyxException ビジネス例外
	 */
	public int update(String sql, MapSqlParameterSource source) throws NyxException {
		return update(sql, source, false);
	}

	/**
	 * <pre>execute sql based on DML</pre>
	 * @param sql update sql
	 * @param source How MapSqlParameterSource is used, read Spring JDBC javadoc!
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return update行数
	 * @throws NyxException ビジネス例外
	 */
	public int update(String sql, MapSqlParameterSource source, boolean createSt) throws NyxException {
		// DML commits on success and rolls back only in the catch. Nested inside another call, the
		// commit only lowers the depth.
		TransactionStatus tx = begin();
		try {
			int ret = dao.update(sql, source, createSt);
			commit(tx);
			return ret;
		} catch (Throwable e) {
			rollback(tx);
			throw new NyxException(e);
		}
	}

	/**
	 * <pre>select *.* from tbl</pre>
	 * @param sql select sql
	 * @return MapList for each record
	 * @throws NyxException ビジネス例外
	 */
	@Deprecated
	protected List<Map<String, Object>> query(String sql) throws NyxException {
		return query(sql, false);
	}
	/**
	 * <pre>select *.* from tbl</pre>
	 * @param sql select sql
	 * @param createSt if enabled then generated physical PreparedStatement
	 * @return MapList for each record
	 * @throws NyxException ビジネス例外
	 */
	@Deprecated
	protected List<Map<String, Object>> query(String sql, boolean createSt) throws NyxException {
		// This is the same read pattern as the other queries: the result is returned first, and
		// the finally rollback then closes the frame.
		TransactionStatus tx = begin();
		try {
			return dao.query(sql, createSt);
		} catch (Throwable e) {
			throw new NyxException(e);
		} finally {
			rollback(tx);
		}
	}
	/**
	 * トランザクション開始
	 * ※同一スレッドで開始済みの場合はそのステータスを共有する
	 * @return ステータスオブジェクト
	 */
	protected TransactionStatus begin() {
		// Only the outermost begin() on a thread opens a real transaction. Any later call before
		// it finishes gets the same status and raises the depth. Every begin() must be matched by
		// exactly one commit() or rollback(), or the depth never returns to zero.
		TransactionCounter counter = transactionCounter.get();
		if (counter == null) {
			counter = new TransactionCounter();
			transactionCounter.set(counter);
		}
		if (counter.counter > 0) {
			//nested
			counter.counter++;
			return counter.status;
		}
		// The real transaction is requested with PROPAGATION_NESTED, so an enclosing Spring
		// transaction, if one exists, decides how this one is handled.
		DefaultTransactionAttribute attr = new DefaultTransactionAttribute(TransactionDefinition.PROPAGATION_NESTED);
		TransactionStatus tx = transactionManager.getTransaction(attr);
		counter.counter = 1;
		counter.status = tx;
		return tx;
	}
	/**
	 * ロールバック
	 * @param tx ステータスオブジェクト
	 */
	protected void rollback(TransactionStatus tx) {
		// A missing counter means rollback() was called on this thread without begin(). A fresh
		// counter bound to tx is created so the checks below still run. Its depth drops to -1,
		// which is not above zero, so tx is rolled back.
		TransactionCounter counter = transactionCounter.get();
		if (counter == null) {
			counter = new TransactionCounter();
			counter.status = tx;
			transactionCounter.set(counter);
		}
		// An inner rollback() only lowers the depth and undoes nothing. Work done by nested calls
		// is kept or discarded by whatever the outermost frame does.
		counter.counter--;
		if (counter.counter > 0) {
			//nested
			return;
		}
		// The thread's status and the argument should be the same object when the depth reaches
		// zero. A mismatch is only logged, and tx, not the stored status, is rolled back.
		if (counter.status != tx) {
			NyxException.logger.warn("Illegal Argument! Transaction status objects. arg=" + tx + "/thread=" + counter.status);
		}
		// This resets the depth to exactly zero, also when it fell below zero, so the next begin()
		// opens a new transaction.
		counter.counter = 0;
		// The rollback is skipped if the transaction has already been committed or rolled back, so
		// a finally block can call this without tracking that.
		if (!tx.isCompleted())
			transactionManager.rollback(tx);
	}
	/**
	 * コミット
	 * @param tx ステータスオブジェクト
	 */
	protected void commit(TransactionStatus tx) {
		// This mirrors rollback(). Only the outermost commit() reaches transactionManager.commit.
		// An inner commit only lowers the depth, so nested work stays uncommitted until the outer
		// frame commits.
		TransactionCounter counter = transactionCounter.get();
		if (counter == null) {
			counter = new TransactionCounter();
			counter.status = tx;
			transactionCounter.set(counter);
		}
		counter.counter--;
		if (counter.counter > 0) {
			//nested
			return;
		}
		if (counter.status != tx) {
			NyxException.logger.warn("Illegal Argument! Transaction status objects. arg=" + tx + "/thread=" + counter.status);
		}
		counter.counter = 0;
		transactionManager.commit(tx);
	}
	/**
	 * トランザクションのカウンタ管理クラス
	 */
	private static class TransactionCounter {
		/** 0=未開始  >0=ネスト数 */
		private int counter = 0;
		/** トランザクションステータスオブジェクト */
		private TransactionStatus status;
	}

	/**
	 * <pre>DAOのマスク表示設定を返す。</pre>
	 * @return マスク表示設定
	 * @see jp.valsarel.common.db.spec.NDao#getMaskedDisplay()
	 */
	public String getMaskedDisplay() {
		return dao.getMaskedDisplay();
	}

	/**
	 * <pre>DAOのマスク表示設定を行う。</pre>
	 * @param maskedDisplay マスク表示設定
	 * @see jp.valsarel.common.db.spec.NDao#setMaskedDisplay(String)
	 */
	public void setMaskedDisplay(String maskedDisplay) {
		this.dao.setMaskedDisplay(maskedDisplay);
	}

	/**
	 * <pre>DAOの詳細出力設定を返す。</pre>
	 * @return true/false
	 * @see jp.valsarel.common.db.spec.NDao#isVerbose()
	 */
	public boolean isVerbose() {
		return dao.isVerbose();
	}

	/**
	 * <pre>DAOの詳細出力設定を行う。</pre>
	 * @param verbose true/false
	 * @see jp.valsarel.common.db.spec.NDao#setVerbose(boolean)
	 */
	public void setVerbose(boolean verbose) {
		this.dao.setVerbose(verbose);
	}

	public NDao.DBType getDbType() {
		return this.dao.getDbType();
	}
}
