/*
 * Builds SQL text (select, count, insert, update, delete and where clauses) from the column
 * analysis of a model class, and the Spring MapSqlParameterSource holding the matching
 * named-parameter values. Each generator gets an Analysiser for the model class from
 * OnDemandLoadModelFactory and walks its column results in index order, usually skipping RELEATED
 * columns. appendValueStatement writes each value as a ":propName" placeholder or as an inline
 * literal. Where text and the parameter source for a ConditionList must each be built with a fresh
 * name counter, so that the numbered names (propName, propName_2, ...) match.
 */
package jp.valsarel.common.db.spec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.rowset.serial.SerialBlob;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.WebUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

public class SqlStatementCreater {

	/**
	 * Shared by every static method for emptiness checks, number parsing, date formatting and
	 * stream piping.
	 */
	private static final WebUtility webUtil = new WebUtility();

	public static <T> String generateSelectCountStatement(Class<T> modelClass, String columnAlias, boolean verbose) throws NyxException {

		@SuppressWarnings("unchecked")
		final Analysiser<T> analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(modelClass);
		final int n = analysiser.size();
		for (int i = 0; i < n; i++) {
			final Analysiser<T>.Result r = analysiser.getResult(i);
			if (r.getType() == Analysiser.ColumnType.RELEATED || r.getType() == Analysiser.ColumnType.KEY) {

			}
		}

		// The count statement has no column list and never uses verbose. For example, alias "cnt"
		// and table "users" give "select count(*) as cnt from users".
		final StringBuilder ret = new StringBuilder("select count(*) as ");
		ret.append(columnAlias);
		ret.append(" from ");
		ret.append(analysiser.getTableName());
		return ret.toString();
	}

	public static <T> String generateSelectStatement(Class<T> modelClass, boolean verbose) throws NyxException {
		// Passing a null table name makes the analyser's own table name apply.
		return generateSelectStatement(modelClass, null, verbose);
	}

	/**
	 * select column list <br/>
	 * @param modelClass
	 * @param repTableName (nullable)
	 */
	protected static <T> String generateSelectStatement(Class<T> modelClass, String repTableName, boolean verbose) throws NyxException {

		@SuppressWarnings("unchecked")
		final Analysiser<T> analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(modelClass);
		final int n = analysiser.size();
		final StringBuilder selectCol = new StringBuilder();

		// The flag puts a comma before every selected column after the first, so the list follows
		// analyser index order with no trailing comma.
		boolean selectSet = false;
		for (int i = 0; i < n; i++) {
			final Analysiser<T>.Result r = analysiser.getResult(i);
			if (r.getType() != Analysiser.ColumnType.RELEATED) {
				if (selectSet) {
					selectCol.append(',');
				}
				selectCol.append(r.getColumn());
				selectSet = true;
			}
		}
		// A model whose columns are all RELEATED would give "select  from t", so this case is
		// rejected instead.
		if (selectCol.length() <= 0) {
			throw new NyxException("Not Found select column.");
		}

		final StringBuilder ret = new StringBuilder("select ");
		ret.append(selectCol.toString());
		ret.append(" from ");
		// A null or empty replacement name falls back to the table name from the analysis.
		if (webUtil.textUtil.isEmpty(repTableName)) {
			ret.append(analysiser.getTableName());
		} else {
			ret.append(repTableName);
		}

		return ret.toString();
	}

	public static <T> String generateInsertStatement(OnDemandLoad<T> model, boolean verbose) throws NyxException {
		return generateInsertStatement(model, null, null, null, null, verbose);
	}

	/**
	 * insert statement <br/>
	 * @param model
	 * @param tableName (nullable)
	 * @param registColumnName (nullable)
	 * @param readOnlyColumnName (nullable)
	 * @param exConditions (nullable)
	 */
	protected static <T> String generateInsertStatement(OnDemandLoad<T> model, String tableName, String[] registColumnName, String[] readOnlyColumnName, ConditionList exConditions, boolean verbose) throws NyxException {

		// Holds the column names already written, so a name repeated in registColumnName or again
		// in exConditions is emitted once and its first occurrence wins.
		final Set<String> cnSet = new HashSet<>();
		@SuppressWarnings("unchecked")
		final Analysiser<T> analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(model.getClass());

		boolean insertSet = false;
		final StringBuilder insertCol = new StringBuilder();
		final StringBuilder insertVal = new StringBuilder();

		try {
			// With an explicit list, each name must resolve through indexOf or the call fails.
			// RELEATED, read-only and caller-listed read-only columns are dropped without error.
			if (registColumnName != null && registColumnName.length > 0) {
				for (int i = 0; i < registColumnName.length; i++) {
					final int ri = analysiser.indexOf(registColumnName[i]);
					if (ri < 0) {
						throw new NyxException("Not Found '" + registColumnName[i] + "' column in '" + model.getClass().getName() + "' class.");
					}
					final Analysiser<T>.Result r = analysiser.getResult(ri);
					if (r.getType() == Analysiser.ColumnType.RELEATED || r.isReadOnly() || isReadOnlyColumnAtReleated(registColumnName[i], readOnlyColumnName)) {
						continue;
					}
					if (cnSet.add(registColumnName[i])) {
						if (insertSet) {
							insertCol.append(',');
							insertVal.append(',');
						}
						insertSet = true;
						insertCol.append(registColumnName[i]);
						// The placeholder uses the property name, not the column name, because
						// generateSqlParameterSource keys model values by property name. Column
						// "user_name" with property "userName" is written as ":userName".
						appendValueStatement(insertVal, r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), false, verbose);
					}
				}
			} else {
				// With no explicit list, every column that is not RELEATED, not read-only and not
				// named in readOnlyColumnName is inserted.
				final int n = analysiser.size();
				for (int i = 0; i < n; i++) {
					final Analysiser<T>.Result r = analysiser.getResult(i);
					if (r.getType() == Analysiser.ColumnType.RELEATED || r.isReadOnly()) {
						continue;
					}
					final String cn = r.getColumn();
					if (isReadOnlyColumnAtReleated(cn, readOnlyColumnName)) {
						continue;
					}
					if (cnSet.add(cn)) {
						if (insertSet) {
							insertCol.append(',');
							insertVal.append(',');
						}
						insertSet = true;
						insertCol.append(cn);
						appendValueStatement(insertVal, r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), false, verbose);
					}
				}
			}
		} catch (final Exception e) {
			// Getter invocation failures inside the loop are rethrown as NyxException.
			throw new NyxException(e);
		}

		// Extra conditions add columns after the model's own. Their value follows the condition's
		// useValiable flag, so an expression value can be written inline rather than as a
		// placeholder.
		if (exConditions != null) {
			for (final Condition c : exConditions) {
				if (cnSet.add(c.getColumnName())) {
					if (insertSet) {
						insertCol.append(',');
						insertVal.append(',');
					}
					insertSet = true;
					insertCol.append(c.getColumnName());
					appendValueStatement(insertVal, c.getPropName(), c.getColumnValue(), c.isUseValiable(), verbose);
				}
			}
		}
		if (insertVal.length() <= 0 || insertCol.length() <= 0) {
			throw new NyxException("Not Found insert column.");
		}
		final StringBuilder ret = new StringBuilder("insert into ");
		// For example, columns id and name on table t give "insert into t(id,name) values
		// (:id,:name)" when verbose is false.
		ret.append(webUtil.textUtil.nvl(tableName, analysiser.getTableName()));
		ret.append("(");
		ret.append(insertCol);
		ret.append(") values (");
		ret.append(insertVal);
		ret.append(")");
		return ret.toString();
	}

	public static <T> String generateDeleteStatement(OnDemandLoad<T> model, boolean verbose) throws NyxException {
		return generateDeleteStatement(model, null, verbose);
	}

	/**
	 * Only the model's class is used, to find its table name. The statement has no where clause,
	 * so it affects every row unless one is appended.
	 */
	protected static <T> String generateDeleteStatement(OnDemandLoad<T> model, String repTableName, boolean verbose) throws NyxException {
		@SuppressWarnings("unchecked")
		final Analysiser<T> analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(model.getClass());
		final StringBuilder ret = new StringBuilder("delete from ");
		if (webUtil.textUtil.isEmpty(repTableName)) {
			ret.append(analysiser.getTableName());
		} else {
			ret.append(repTableName);
		}

		return ret.toString();
	}

	public static <T> String generateUpdateStatement(OnDemandLoad<T> model, boolean verbose) throws NyxException {
		return generateUpdateStatement(model, null, null, null, verbose);
	}

	/**
	 * @param model
	 * @param tableName (nullable)
	 * @param registColumnName (nullable)
	 * @param readOnlyColumnName (nullable)
	 */
	protected static <T> String generateUpdateStatement(OnDemandLoad<T> model, String tableName, String[] registColumnName, String[] readOnlyColumnName, boolean verbose) throws NyxException {

		@SuppressWarnings("unchecked")
		final Analysiser<T> analysiser = (Analysiser<T>) OnDemandLoadModelFactory.getAnalyser(model.getClass());

		// Accumulates "col=value" pairs. updateColSet puts a comma before each pair after the
		// first.
		final StringBuilder update = new StringBuilder();
		boolean updateColSet = false;

		try {
			if (registColumnName != null && registColumnName.length > 0) {
				for (int i = 0; i < registColumnName.length; i++) {
					final int ri = analysiser.indexOf(registColumnName[i]);
					if (ri < 0) {
						throw new NyxException("Not Found '" + registColumnName[i] + "' column in '" + model.getClass().getName() + "' class.");
					}
					final Analysiser<T>.Result r = analysiser.getResult(ri);
					if (r.getType() == Analysiser.ColumnType.RELEATED || r.isReadOnly() || isReadOnlyColumnAtReleated(registColumnName[i], readOnlyColumnName)) {
						continue;
					}
					if (updateColSet) {
						update.append(',');
					}
					// Every value goes through appendSetStatement with useValiable false, so it
					// becomes ":propName" unless verbose output is asked for.
					appendSetStatement(update, registColumnName[i], r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), false, verbose);
					updateColSet = true;
				}
			} else {
				final int n = analysiser.size();
				for (int i = 0; i < n; i++) {
					final Analysiser<T>.Result r = analysiser.getResult(i);
					if (r.getType() == Analysiser.ColumnType.RELEATED || r.isReadOnly()) {
						continue;
					}
					final String cn = r.getColumn();
					if (isReadOnlyColumnAtReleated(cn, readOnlyColumnName)) {
						continue;
					}
					if (updateColSet) {
						update.append(',');
					}
					appendSetStatement(update, cn, r.getPropName(), r.getGetter().invoke(model, Analysiser.GETTER_PARAM), false, verbose);
					updateColSet = true;
				}
			}
		} catch (final Exception e) {
			throw new NyxException(e);
		}

		// Fails rather than emit "update t set " when every column was skipped.
		if (update.length() <= 0) {
			throw new NyxException("Not Found update column.");
		}
		// No where clause is added here. The result looks like "update t set name=:name,age=:age".
		final StringBuilder ret = new StringBuilder("update ");
		ret.append(webUtil.textUtil.nvl(tableName, analysiser.getTableName()));
		ret.append(" set ");
		ret.append(update);
		return ret.toString();
	}

	/**
	 * Uses an exact, case-sensitive match with a linear scan. A null list means no column is
	 * excluded.
	 */
	private static boolean isReadOnlyColumnAtReleated(String column, String[] readOnlyColumnName) {
		if (readOnlyColumnName == null) {
			return false;
		}
		for (int j = 0; j < readOnlyColumnName.length; j++) {
			if (column.equals(readOnlyColumnName[j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects KEY columns only, with each condition holding the getter's current value.
	 */
	public static <T> ConditionList generateConditionList(OnDemandLoad<T> model) throws NyxException {
		final Analysiser<T> analysiser = model.getAnalysiser();
		// Keyed by key number, so the result comes out in ascending key order whatever the field
		// order. Keys numbered 2 on "code" and 1 on "id" give [id, code].
		final TreeMap<Integer, Condition> condMap = new TreeMap<Integer, Condition>();
		final int n = analysiser.size();
		for (int i = 0; i < n; i++) {
			final Analysiser<?>.Result r = analysiser.getResult(i);
			if (r.getType() == Analysiser.ColumnType.KEY) {
				final int keyNumber = r.getKeyNumber();
				// Two KEY columns with the same number are rejected, since one would overwrite the
				// other in the map.
				if (condMap.containsKey(keyNumber)) {
					throw new NyxException("Aleady defined KeyColumn number. (" + analysiser.getTableName() + "." + r.getColumn() + "=" + keyNumber + ")");
				}
				final Condition cond = new Condition();
				cond.setColumnName(r.getColumn());
				try {
					cond.setColumnValue(r.getGetter().invoke(model, Analysiser.GETTER_PARAM));
				} catch (final Exception e) {
					throw new NyxException(e);
				}
				cond.setPropName(r.getPropName());
				condMap.put(keyNumber, cond);
			}
		}
		final ConditionList ret = new ConditionList();
		ret.addAll(condMap.values());
		return ret;
	}

	/**
	 * add " where ..." built from the conditions <br/>
	 * @param baseStatement
	 * @param conditions
	 */
	public static String appendWhereStatement(String baseStatement, ConditionList conditions, boolean verbose) {
		final String where = generateWhereStatement(conditions, verbose);
		// If the conditions give no text, the base statement comes back unchanged. Otherwise
		// "select ... from t" becomes "select ... from t where id = :id".
		return baseStatement + ("".equals(where) ? where : " where " + where);
	}

	public static String generateWhereStatement(ConditionList conditions, boolean verbose) {
		// A fresh counter map restarts parameter numbering at each top-level call. The parameter
		// source must be built the same way for the names to match.
		return generateWhereStatement(conditions, verbose, new HashMap<String, Integer>());
	}

	/**
	 * The same names map is passed into nested lists, so numbering runs across the whole tree in
	 * traversal order.
	 */
	private static String generateWhereStatement(ConditionList conditions, boolean verbose, Map<String, Integer> names) {
		final StringBuilder where = new StringBuilder();
		if (conditions != null) {
			for (final Condition c : conditions) {
				// Null conditions and conditions without a column name are skipped here and in the
				// parameter-source walker, which keeps the two numberings aligned.
				if (c == null) {
					continue;
				}

				if (c.getNest() != null) {
					// an empty and-list adds nothing, an empty or-list matches nothing
					final String nest = generateWhereStatement(c.getNest(), verbose, names);
					if ("".equals(nest) && !c.getNest().isOr()) {
						continue;
					}
					// The joiner depends on the enclosing list's isOr, not on the nested list's,
					// which only affects its own inner joins.
					if (where.length() > 0) {
						where.append(conditions.isOr() ? " or " : " and ");
					}
					where.append("(");
					where.append("".equals(nest) ? "1=0" : nest);
					where.append(")");
					continue;
				}

				// Leaf conditions are written as "column operator value", with the operator text
				// taken from the condition as it is.
				final String columnName = c.getColumnName();
				if (columnName == null || "".equals(columnName)) {
					continue;
				}
				if (where.length() > 0) {
					where.append(conditions.isOr() ? " or " : " and ");
				}
				where.append(columnName);
				where.append(" ");
				where.append(c.getOperate());
				where.append(" ");

				// parameterName is only called for conditions that are actually written, so
				// skipped ones do not use up a number.
				appendValueStatement(where, parameterName(c, names), c.getColumnValue(), c.isUseValiable(), verbose);
			}
		}
		return where.toString();
	}

	/**
	 * The parameter name of a condition: its property name, numbered from the second use on
	 * (contextCode, contextCode_2, ...), so that conditions on the same column, such as an or-list,
	 * keep their own values. The where text and the parameter source count in the same order.
	 */
	private static String parameterName(Condition c, Map<String, Integer> names) {
		// The map counts uses per property name. The first "code" gives "code" and stores 1; the
		// second sees 1, stores 2 and gives "code_2".
		final Integer n = names.get(c.getPropName());
		names.put(c.getPropName(), n == null ? 1 : n + 1);
		return n == null ? c.getPropName() : c.getPropName() + "_" + (n + 1);
	}

	/**
	 * generate bean-map.<br/>
	 * @param <T>
	 * @param model
	 * @param conditions
	 */
	protected static <T> MapSqlParameterSource generateSqlParameterSource(OnDemandLoad<T> model, ConditionList conditions) throws NyxException {

		// Condition values go in first. The hasValue check below then keeps a condition's value
		// when a model property has the same name.
		final MapSqlParameterSource source = (conditions == null) ? new MapSqlParameterSource() : generateSqlParameterSource(conditions);

		final Analysiser<T> analysiser = model.getAnalysiser();
		final DefaultLobHandler handler = new DefaultLobHandler();

		final int n = analysiser.size();
		for (int i = 0; i < n; i++) {
			final Analysiser<T>.Result r = analysiser.getResult(i);
			// RELEATED and TABLE entries have no bindable value, so they are left out.
			if (r.getType() == Analysiser.ColumnType.RELEATED || r.getType() == Analysiser.ColumnType.TABLE) {
				continue;
			}

			try {
				final Object value = r.getGetter().invoke(model, Analysiser.GETTER_PARAM);
				final Class<?> retType = r.getGetter().getReturnType();
				final String propName = r.getPropName();

				if (source.hasValue(propName)) {
					continue;
				}

				// The SQL type comes from the getter's declared return type, so null values are
				// still typed. Return types not listed here, such as java.util.Date, are added
				// without a type.
				if (Timestamp.class.isAssignableFrom(retType)) {
					source.addValue(propName, value, Types.TIMESTAMP);

				} else if (CharSequence.class.isAssignableFrom(retType)) {
					source.addValue(propName, value, Types.VARCHAR);

				} else if (Long.class.isAssignableFrom(retType)) {
					source.addValue(propName, value, Types.BIGINT);

				} else if (Double.class.isAssignableFrom(retType)) {
					source.addValue(propName, value, Types.DOUBLE);

				} else if (Float.class.isAssignableFrom(retType)) {
					source.addValue(propName, value, Types.FLOAT);

				} else if (Integer.class.isAssignableFrom(retType)) {
					source.addValue(propName, value, Types.INTEGER);

				} else if (InputStream.class.isAssignableFrom(retType)) {

					// A null stream is bound as a typed null BLOB, whatever the LOB kind.
					if (value == null) {
						source.addValue(propName, null, Types.BLOB);
					} else if (Column.TypeLob.HEEP_BLOB == r.getTypeLOB()) {
						// HEEP_BLOB copies the whole stream into memory and binds it as a
						// SerialBlob.
						final ByteArrayOutputStream bout = new ByteArrayOutputStream();
						webUtil.pipe((InputStream) value, bout);
						source.addValue(propName, new SerialBlob(bout.toByteArray()), Types.BLOB);

					} else if (Column.TypeLob.CONTENT_BLOB == r.getTypeLOB()) {
						// the stream length is read from the column named by getSizeLOBName()
						final Analysiser<T>.Result cr = analysiser.getResult(analysiser.indexOf(r.getSizeLOBName()));
						final Object length = cr.getGetter().invoke(model, Analysiser.GETTER_PARAM);
						// The length column's value is converted with numUtil.parseInt.
						// SqlLobValue with DefaultLobHandler then binds the stream for that many
						// bytes.
						final int cSize = webUtil.numUtil.parseInt(length);
						source.addValue(propName, new SqlLobValue((InputStream) value, cSize, handler), Types.BLOB);

					} else {
						// Other LOB kinds are bound as the raw stream with no SQL type.
						source.addValue(propName, value);
					}

				} else {
					source.addValue(propName, value);
				}

			} catch (final Exception e) {
				throw new NyxException(e);
			}
		}
		return source;
	}

	/**
	 * Public entry point with a fresh counter map. It must receive the same ConditionList as
	 * generateWhereStatement so that the names line up.
	 */
	public static MapSqlParameterSource generateSqlParameterSource(ConditionList conditions) {
		final MapSqlParameterSource source = new MapSqlParameterSource();
		generateSqlParameterSource(conditions, source, new HashMap<String, Integer>());
		return source;
	}

	private static void generateSqlParameterSource(ConditionList conditions, MapSqlParameterSource source, Map<String, Integer> names) {
		if (conditions != null) {
			for (final Condition c : conditions) {
				if (c == null) {
					continue;
				}

				// Nested lists are walked recursively with the shared counter map, as in the where
				// walker. An empty nested or-list becomes "1=0" there and adds no parameters here.
				if (c.getNest() != null) {
					generateSqlParameterSource(c.getNest(), source, names);
					continue;
				}

				final String columnName = c.getColumnName();
				if (columnName == null || "".equals(columnName)) {
					continue;
				}
				// Condition values are added without an SQL type, unlike model values.
				source.addValue(parameterName(c, names), c.getColumnValue());
			}
		}
	}

	/**
	 * Writes "col=" followed by the placeholder or literal, for example "name=:name".
	 */
	private static void appendSetStatement(StringBuilder st, String colName, String propName, Object value, boolean useValiable, boolean verbose) {
		st.append(colName);
		st.append('=');
		appendValueStatement(st, propName, value, useValiable, verbose);
	}

	private static void appendValueStatement(StringBuilder st, String propName, Object value, boolean useValiable, boolean verbose) {
		// named parameter, unless the value is written inline (verbose output or a raw expression)
		if (value instanceof Calendar) {
			// Converting a Calendar first lets the Date branch format it like any other date.
			value = ((Calendar) value).getTime();
		}
		// Placeholders are used unless the value is inline (useValiable) or verbose is set. A
		// stream always becomes a placeholder, since it cannot be written as SQL text.
		if ((useValiable == false && verbose == false) || value instanceof InputStream) {
			st.append(":");
			st.append(propName);
		} else {
			// In literal form, null becomes the keyword NULL and dates are quoted in "yyyy-MM-dd
			// HH:mm:ss" format.
			if (value == null) {
				st.append("NULL");
			} else if (value instanceof Date) {
				st.append("'");
				st.append(webUtil.calUtil.formatCalendar((Date) value, "yyyy-MM-dd HH:mm:ss", true));
				st.append("'");
			} else if (useValiable == false && value instanceof CharSequence) {
				st.append("'");
				st.append(value.toString().replace("'", "''"));
				st.append("'");
			} else {
				st.append(value);
			}
		}
	}
}
