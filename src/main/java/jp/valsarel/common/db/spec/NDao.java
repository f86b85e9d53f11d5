/*
 * Runs SQL for one model class through Spring's NamedParameterJdbcTemplate, taking statements and
 * parameter sources from SqlStatementCreater and column metadata from the class's Analysiser.
 * Reads go from load to query, which appends dialect paging and maps each row through ModelMapper
 * into a fresh model whose setters match the result labels. save assigns sequence keys, checks for
 * an existing row with count(*), then issues an update or an insert; delete removes rows by key or
 * by extra conditions. DBType picks the Postgres or Derby form of paging and sequence calls, and
 * verbose together with createSt decides how SQL is logged.
 */
package jp.valsarel.common.db.spec;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.TextUtility;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * <p>データアクセスオブジェクト</p>
 * <pre>
 * SqlStatementCreater が組み立てたSQLを実行し、行をモデルのSetterに写します。
 * offset/limit によるページングとシーケンスの採番は PostgreSQL と Derby に対応します。
 * </pre>
 * @see NManager
 */
public class NDao<T> {

	/** データベース種別 */
	public enum DBType {
		Postgres,
		Derby;

		/**
		 * JDBCドライバクラス名からデータベース種別を返します。
		 * @param driverClass JDBCドライバクラス名
		 * @return データベース種別、該当しない場合は null
		 */
		public static DBType newDBType(String driverClass) {
			// Matches by driver package prefix; for example, org.postgresql.Driver gives Postgres.
			// Any other driver gives null, and every branch below that tests for Derby then takes
			// the Postgres form.
			if (driverClass == null) {
				return null;
			}
			if (driverClass.startsWith("org.postgresql.")) {
				return Postgres;
			}
			if (driverClass.startsWith("org.apache.derby.")) {
				return Derby;
			}
			return null;
		}
	}

	private static final TextUtility txtUtil = new TextUtility();

	private final Class<T> modelClass;
	private final Analysiser<T> analysiser;
	private final NamedParameterJdbcTemplate template;
	private final DBType dbType;
	/** 詳細出力(SQLのログ出力と値の埋め込み) */
	private boolean verbose = false;
	/** マスク表示 */
	private String maskedDisplay = "********";

	@SuppressWarnings("unchecked")
	public NDao(Class<T> modelClass, DataSource dataSource, DBType dbType) throws NyxException {
		this.modelClass = modelClass;
		this.analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(modelClass);
		this.template = new NamedParameterJdbcTemplate(dataSource);
		this.dbType = dbType;
	}

	public Analysiser<T> getAnalysiser() {
		return analysiser;
	}

	public int queryDataCount(ConditionList conditions, boolean createSt) throws NyxException {
		// Builds a count query aliased cnt, then adds the same where clause and named parameters
		// that load would use.
		return queryInteger(SqlStatementCreater.generateSelectCountStatement(modelClass, "cnt", verbose), conditions, createSt);
	}

	public int queryInteger(String baseSql, ConditionList conditions, boolean createSt) {
		return queryInteger(SqlStatementCreater.appendWhereStatement(baseSql, conditions, verbose),
				SqlStatementCreater.generateSqlParameterSource(conditions), createSt);
	}

	public int queryInteger(String sql, MapSqlParameterSource source, boolean createSt) {
		log(sql, createSt);
		// A null count value maps to 0.
		Number ret = template.queryForObject(sql, source, Number.class);
		return ret == null ? 0 : ret.intValue();
	}

	public long queryMaxLong(String column, String tableName, boolean createSt) {
		String sql = "select max(" + column + ") from " + tableName;
		log(sql, createSt);
		Number ret = template.queryForObject(sql, new MapSqlParameterSource(), Number.class);
		// A table with no rows yields a null max, returned as 0.
		return ret == null ? 0L : ret.longValue();
	}

	public long currSequence(String sequenceName, boolean createSt) {
		// Derby keeps unquoted sequence names in upper case, so the name is upper-cased for the
		// peek call.
		if (dbType == DBType.Derby) {
			// Derbyは次に払い出す値を返すので、その一つ前が現在値
			return querySequence("values SYSCS_UTIL.SYSCS_PEEK_AT_SEQUENCE(CURRENT SCHEMA, :seq)", sequenceName.toUpperCase(), createSt) - 1;
		}
		// On Postgres, currval only answers after nextval has run for that sequence in the same
		// session.
		return querySequence("select currval(:seq)", sequenceName, createSt);
	}

	public long nextSequence(String sequenceName, boolean createSt) {
		if (dbType == DBType.Derby) {
			// Derby takes the sequence name inline in the statement text; Postgres receives it as
			// the :seq parameter to nextval.
			return querySequence("values next value for " + sequenceName, sequenceName, createSt);
		}
		return querySequence("select nextval(:seq)", sequenceName, createSt);
	}

	private long querySequence(String sql, String sequenceName, boolean createSt) {
		log(sql, createSt);
		return template.queryForObject(sql, new MapSqlParameterSource("seq", sequenceName), Number.class).longValue();
	}

	public List<Map<String, Object>> queryForList(String sql, MapSqlParameterSource source, boolean createSt) {
		log(sql, createSt);
		return template.queryForList(sql, source);
	}

	public List<Map<String, Object>> query(String sql, boolean createSt) {
		return queryForList(sql, new MapSqlParameterSource(), createSt);
	}

	public List<T> query(String sql, MapSqlParameterSource source, Access accessSource, boolean readOnly,
			int offset, int limit, boolean createSt) {
		// A limit of 0 returns an empty list without touching the database; a negative limit means
		// no limit, as appendPaging shows.
		if (limit == 0) {
			return new ArrayList<T>();
		}
		String pagedSql = appendPaging(sql, offset, limit);
		log(pagedSql, createSt);
		return template.query(pagedSql, source, new ModelMapper(accessSource, readOnly));
	}

	public T load(ConditionList conditions, Access accessSource, boolean readOnly, boolean createSt) throws NyxException {
		// Offset 0, limit 1 and a null table name fetch at most one row; with several matches, the
		// first one under the conditions' orderby wins.
		List<T> ret = load(conditions, accessSource, null, readOnly, 0, 1, createSt);
		return ret.isEmpty() ? null : ret.get(0);
	}

	public List<T> load(ConditionList conditions, Access accessSource, String tableName, boolean readOnly,
			int offset, int limit, boolean createSt) throws NyxException {
		String sql = SqlStatementCreater.generateSelectStatement(modelClass, tableName, verbose);
		sql = SqlStatementCreater.appendWhereStatement(sql, conditions, verbose);
		// order by is added only for non-null conditions with a non-empty orderby, and after the
		// where clause, so the paging appended in query stays last.
		if (conditions != null && !txtUtil.isEmpty(conditions.getOrderby())) {
			sql += " order by " + conditions.getOrderby();
		}
		return query(sql, SqlStatementCreater.generateSqlParameterSource(conditions), accessSource, readOnly, offset, limit, createSt);
	}

	/**
	 * キーで行があれば更新、無ければ登録します。未設定のキーはシーケンスから採番します。
	 */
	public void save(OnDemandLoad<T> model, boolean createSt) throws NyxException {
		// removeCashedInstance runs for the model class before anything else, including the early
		// return below.
		OnDemandLoadModelFactory.removeCashedInstance(model.getClass());
		if (!hasColumn()) {
			// 関連する行だけのモデルには自身の行がない
			return;
		}
		// preset() is called before keys are built, so anything it sets is part of the key
		// conditions and the statement.
		model.preset();
		ConditionList keys = generateKeyConditions(model, createSt);
		// With no key conditions the existence check is skipped and an insert is always issued.
		// Otherwise an update runs only when count(*) on the keys is above zero. For example, a
		// Tieup with code 5 updates an existing row 5 and inserts when there is none.
		if (!keys.isEmpty() && exists(analysiser.getTableName(), keys, createSt)) {
			String sql = SqlStatementCreater.appendWhereStatement(SqlStatementCreater.generateUpdateStatement(model, verbose), keys, verbose);
			update(sql, SqlStatementCreater.generateSqlParameterSource(model, keys), createSt);
		} else {
			update(SqlStatementCreater.generateInsertStatement(model, verbose), SqlStatementCreater.generateSqlParameterSource(model, null), createSt);
		}
	}

	/**
	 * 親の関連カラム(exConditions)を付けて、指定テーブルに更新または登録します。
	 */
	public void save(OnDemandLoad<T> model, String tableName, String[] registColumnName,
			String[] readOnlyColumnName, ConditionList exConditions, boolean createSt) throws NyxException {
		// Unlike the other save, this one neither calls removeCashedInstance nor checks hasColumn.
		model.preset();
		ConditionList keys = generateKeyConditions(model, createSt);
		// The existence check and the update filter on keys plus parent conditions, while the
		// insert's parameter source is built from the model and exConditions alone.
		ConditionList where = new ConditionList();
		where.addAll(keys);
		if (exConditions != null) {
			where.addAll(exConditions);
		}
		if (!keys.isEmpty() && exists(tableName, where, createSt)) {
			String sql = SqlStatementCreater.generateUpdateStatement(model, tableName, registColumnName, readOnlyColumnName, verbose);
			sql = SqlStatementCreater.appendWhereStatement(sql, where, verbose);
			update(sql, SqlStatementCreater.generateSqlParameterSource(model, where), createSt);
		} else {
			String sql = SqlStatementCreater.generateInsertStatement(model, tableName, registColumnName, readOnlyColumnName, exConditions, verbose);
			update(sql, SqlStatementCreater.generateSqlParameterSource(model, exConditions), createSt);
		}
	}

	/**
	 * キーで行を削除します。
	 */
	public void delete(OnDemandLoad<T> model, boolean createSt) throws NyxException {
		OnDemandLoadModelFactory.removeCashedInstance(model.getClass());
		ConditionList keys = SqlStatementCreater.generateConditionList(model);
		if (keys.isEmpty()) {
			// キーの無いモデルには削除する自身の行がない
			return;
		}
		String sql = SqlStatementCreater.appendWhereStatement(SqlStatementCreater.generateDeleteStatement(model, verbose), keys, verbose);
		update(sql, SqlStatementCreater.generateSqlParameterSource(keys), createSt);
	}

	/**
	 * 指定テーブルから exConditions に合う行を削除します。
	 */
	public void delete(OnDemandLoad<T> model, String tableName, ConditionList exConditions, boolean createSt) throws NyxException {
		// The model is not consulted here; only tableName and exConditions shape the statement.
		String sql = "delete from " + tableName;
		sql = SqlStatementCreater.appendWhereStatement(sql, exConditions, verbose);
		update(sql, SqlStatementCreater.generateSqlParameterSource(exConditions), createSt);
	}

	public int update(String sql, MapSqlParameterSource source, boolean createSt) {
		log(sql, createSt);
		return template.update(sql, source);
	}

	private boolean hasColumn() {
		// True once any KEY or COLUMN result exists; a model whose getters are all @ReleatedColumn
		// has no row of its own.
		for (int i = 0; i < analysiser.size(); i++) {
			if (analysiser.getResult(i).getType() != Analysiser.ColumnType.RELEATED) {
				return true;
			}
		}
		return false;
	}

	private boolean exists(String tableName, ConditionList where, boolean createSt) {
		return queryInteger("select count(*) from " + tableName, where, createSt) > 0;
	}

	/**
	 * 未設定(null または 0)でシーケンス名を持つキーを採番してから、キーの条件を返します。
	 */
	private ConditionList generateKeyConditions(OnDemandLoad<T> model, boolean createSt) throws NyxException {
		try {
			for (int i = 0; i < analysiser.size(); i++) {
				Analysiser<T>.Result r = analysiser.getResult(i);
				// Candidates are writable KEY results with a non-empty sequenceName; a read-only
				// key has no setter to receive a number, so it is left as is.
				if (r.getType() != Analysiser.ColumnType.KEY || txtUtil.isEmpty(r.getSequenceName()) || r.isReadOnly()) {
					continue;
				}
				Object value = r.getGetter().invoke(model, Analysiser.GETTER_PARAM);
				// Null or a numeric zero counts as unset, so a long key of 0 gets the next
				// sequence value while 7 is kept. A String key of "" is not treated as unset.
				if (value == null || (value instanceof Number && ((Number) value).longValue() == 0)) {
					long seq = nextSequence(r.getSequenceName(), createSt);
					// The sequence value is converted to the setter's parameter type, for example
					// through intValue for an int or toString for a String.
					r.getSetter().invoke(model, convert(seq, r.getSetter().getParameterTypes()[0]));
				}
			}
		} catch (Exception e) {
			// Reflection failures and database errors alike are wrapped in NyxException.
			throw new NyxException(e);
		}
		return SqlStatementCreater.generateConditionList(model);
	}

	private String appendPaging(String sql, int offset, int limit) {
		// Derby form: offset -1 with limit 10 gives " offset 0 rows fetch next 10 rows only", and
		// a negative limit leaves only the offset clause.
		if (dbType == DBType.Derby) {
			StringBuilder sb = new StringBuilder(sql);
			sb.append(" offset ").append(Math.max(offset, 0)).append(" rows");
			if (limit >= 0) {
				sb.append(" fetch next ").append(limit).append(" rows only");
			}
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder(sql);
		// Postgres form: offset 20 with limit 10 gives " limit 10 offset 20". A negative limit
		// drops the limit clause and offset 0 drops the offset clause, so offset 0 with limit -1
		// leaves the SQL unchanged.
		if (limit >= 0) {
			sb.append(" limit ").append(limit);
		}
		if (offset > 0) {
			sb.append(" offset ").append(offset);
		}
		return sb.toString();
	}

	private void log(String sql, boolean createSt) {
		// verbose logs every statement at info level; otherwise only statements with createSt set
		// are logged, at debug level and only when debug is enabled.
		if (verbose) {
			NyxException.logger.info("SQL: " + sql);
		} else if (createSt && NyxException.logger.isDebugEnabled()) {
			NyxException.logger.debug("SQL: " + sql);
		}
	}

	private static Object convert(Object value, Class<?> type) {
		// Returns the value unchanged when it is null, already fits the type, or no rule below
		// applies. For example, BigDecimal 12 for an int setter gives 12, and Integer 12 for a
		// String setter gives "12".
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == long.class || type == Long.class) return n.longValue();
			if (type == int.class || type == Integer.class) return n.intValue();
			if (type == double.class || type == Double.class) return n.doubleValue();
			if (type == float.class || type == Float.class) return n.floatValue();
			if (type == short.class || type == Short.class) return n.shortValue();
		}
		// Only the texts "t" and "true" give true, so Postgres's t maps to true while "TRUE", "1"
		// or the number 1 map to false.
		if (type == boolean.class || type == Boolean.class) {
			return "t".equals(value.toString()) || "true".equals(value.toString());
		}
		return value;
	}

	/**
	 * 行をモデルに写すマッパー
	 */
	private class ModelMapper implements RowMapper<T> {
		private final Access accessSource;
		private final boolean readOnly;

		private ModelMapper(Access accessSource, boolean readOnly) {
			this.accessSource = accessSource;
			this.readOnly = readOnly;
		}

		@Override
		public T mapRow(ResultSet rs, int rowNum) throws SQLException {
			try {
				// Each row gets a fresh instance from OnDemandLoadModelFactory.newInstance.
				T model = OnDemandLoadModelFactory.newInstance(modelClass);
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Matching by column label lets select aliases work; labels with no matching
					// result and read-only results are skipped.
					int ri = analysiser.indexOf(meta.getColumnLabel(i));
					if (ri < 0 || analysiser.getResult(ri).isReadOnly()) {
						continue;
					}
					Method setter = analysiser.getResult(ri).getSetter();
					Class<?> type = setter.getParameterTypes()[0];
					Object value;
					// Streams and timestamps use their own JDBC getters; every other type goes
					// through getObject and then convert.
					if (InputStream.class.isAssignableFrom(type)) {
						value = rs.getBinaryStream(i);
					} else if (Timestamp.class.isAssignableFrom(type)) {
						value = rs.getTimestamp(i);
					} else {
						value = convert(rs.getObject(i), type);
					}
					// A null column for a primitive setter is skipped, so the field keeps its
					// default, such as 0 for a long, instead of failing in invoke.
					if (value == null && type.isPrimitive()) {
						continue;
					}
					setter.invoke(model, value);
				}
				// The model is cast to OnDemandLoad; if the class does not implement it, the
				// ClassCastException becomes an SQLException below.
				OnDemandLoad<?> o = (OnDemandLoad<?>) model;
				o.setAccessSource(accessSource);
				o.setSessionDisable(readOnly);
				return model;
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				// Non-SQL failures, such as reflection errors, are wrapped in SQLException to fit
				// the RowMapper signature; SQLExceptions pass through as they are.
				throw new SQLException(e.getMessage(), e);
			}
		}
	}

	public String getMaskedDisplay() {
		return maskedDisplay;
	}

	public void setMaskedDisplay(String maskedDisplay) {
		this.maskedDisplay = maskedDisplay;
	}

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Affects only this DAO; NManagerFactory copies its static flag into each DAO it builds.
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public DBType getDbType() {
		return dbType;
	}
}
