/*
 * Reflects once over a model class to build the column metadata the data access code uses. It
 * reads the @SqlModel table, data source and manager, and makes one Result per public, no-argument
 * get method annotated with @KeyColumn, @Column or @ReleatedColumn. Results are sorted by column
 * type and then by property name, so indexes are stable: keys first, then columns, then related
 * rows. Related results are resolved in a second pass, because they look up parent getters by
 * column name through indexOf, which needs every result already in the list.
 */
package jp.valsarel.common.db.spec;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valsarel.NyxException;

/**
 * モデルクラスの解析結果。
 * <p>
 * {@link SqlModel} と、Getterの {@link Column}、{@link KeyColumn}、{@link ReleatedColumn} を一度だけ読み込みます。
 * プロパティ名はGetterのBean名です。(getEnableString → enableString)
 * </p>
 */
public class Analysiser<T> {

	/** Getterの呼び出し引数 */
	public static final Object[] GETTER_PARAM = new Object[0];

	/** カラム種別 */
	public enum ColumnType {
		/** テーブル */
		TABLE,
		/** キーカラム */
		KEY,
		/** カラム */
		COLUMN,
		/** 関連する行 */
		RELEATED
	}

	private final SqlModel sqlModel;
	private final List<Result> results = new ArrayList<Result>();

	public Analysiser(Class<T> modelClass) throws NyxException {
		sqlModel = modelClass.getAnnotation(SqlModel.class);
		if (sqlModel == null) {
			throw new NyxException("Not found @SqlModel. " + modelClass.getName());
		}
		for (Method m : modelClass.getMethods()) {
			// Bridge methods are skipped so a generic override is not counted twice. Only
			// zero-argument names starting with get qualify, so is-prefixed boolean getters are
			// never picked up.
			if (m.isBridge() || m.getParameterTypes().length != 0 || !m.getName().startsWith("get")) {
				continue;
			}
			Column col = m.getAnnotation(Column.class);
			KeyColumn key = m.getAnnotation(KeyColumn.class);
			ReleatedColumn rel = m.getAnnotation(ReleatedColumn.class);
			// Precedence is key, then column, then related. A getter carrying both @KeyColumn and
			// @Column becomes KEY only, and @ReleatedColumn counts only when neither column
			// annotation is present.
			if (key != null) {
				results.add(new Result(modelClass, ColumnType.KEY, key.name(), m, key.number(), key.sequenceName(), null));
			} else if (col != null) {
				results.add(new Result(modelClass, ColumnType.COLUMN, col.name(), m, 0, null, col));
			} else if (rel != null) {
				results.add(new Result(modelClass, ColumnType.RELEATED, null, m, 0, null, null));
			}
		}
		// Orders by enum declaration and then by property name. For example, Tieup yields
		// tieupCode (KEY) first, then tieupModify, tieupServer, tieupType and tieupUse as COLUMN.
		Collections.sort(results, new Comparator<Result>() {
			@Override
			public int compare(Result a, Result b) {
				int c = a.type.compareTo(b.type);
				return c != 0 ? c : a.propName.compareTo(b.propName);
			}
		});
		// Runs after sorting so that indexOf sees the full, final list when resolving each related
		// result's key getters.
		for (Result r : results) {
			if (r.type == ColumnType.RELEATED) {
				r.initReleated(r.getter.getAnnotation(ReleatedColumn.class));
			}
		}
	}

	public int size() {
		return results.size();
	}

	public Result getResult(int index) {
		return results.get(index);
	}

	/**
	 * カラム名から位置を返します。別名付きの名前(cu.context_code)も探します。
	 * @param columnName カラム名
	 * @return 位置、見つからない場合は -1
	 */
	public int indexOf(String columnName) {
		if (columnName == null) {
			return -1;
		}
		// Strips any alias prefix up to the last dot and trims, then matches ignoring case. For
		// example, "cu.CONTEXT_CODE " becomes CONTEXT_CODE and matches context_code. RELEATED
		// results have a null column and never match, and the first match wins.
		String name = columnName.substring(columnName.lastIndexOf('.') + 1).trim();
		for (int i = 0; i < results.size(); i++) {
			if (name.equalsIgnoreCase(results.get(i).column)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * プロパティ名から解析結果を返します。
	 * @param propName プロパティ名
	 * @return 解析結果、見つからない場合は null
	 */
	public Result getResultByPropName(String propName) {
		for (Result r : results) {
			// Exact, case-sensitive match on the bean property name.
			if (r.propName.equals(propName)) {
				return r;
			}
		}
		return null;
	}

	public String getTableName() {
		return sqlModel.name();
	}

	public String getDataSourceName() {
		return sqlModel.datasource();
	}

	@SuppressWarnings("rawtypes")
	public Class<? extends NManager> getManagerClass() {
		return sqlModel.manager();
	}

	/**
	 * 一つのGetterの解析結果
	 */
	public class Result {
		private final ColumnType type;
		private final String column;
		private final String propName;
		private final Method getter;
		private final Method setter;
		private final int keyNumber;
		private final String sequenceName;
		private final Column.TypeLob typeLOB;
		private final String sizeLOBName;
		private String[] releatedColumn = new String[0];
		private Method[] releatedColumnGetter = new Method[0];
		private String[] releatedPropName = new String[0];

		private Result(Class<T> modelClass, ColumnType type, String column, Method getter, int keyNumber, String sequenceName, Column col) {
			this.type = type;
			this.column = column;
			this.getter = getter;
			// Drops the get prefix and applies bean decapitalization, so getSiteId gives siteId
			// while getURL stays URL.
			this.propName = Introspector.decapitalize(getter.getName().substring(3));
			this.keyNumber = keyNumber;
			this.sequenceName = sequenceName;
			// Non-@Column results get TypeLob.NONE and a null size column name; for @Column the
			// default sizeLobName is an empty string, not null.
			this.typeLOB = col == null ? Column.TypeLob.NONE : col.typeLob();
			this.sizeLOBName = col == null ? null : col.sizeLobName();
			Method s = null;
			try {
				// The setter must be public, named set plus the same suffix, and take exactly the
				// getter's return type. User.getContextLink has no such setter, so it is
				// read-only.
				s = modelClass.getMethod("set" + getter.getName().substring(3), getter.getReturnType());
			} catch (NoSuchMethodException e) {
				// Setterが無い項目は読み込み専用
			}
			this.setter = s;
		}

		private void initReleated(ReleatedColumn rel) throws NyxException {
			releatedColumn = rel.releatedColumnName();
			// A non-empty keyColumnName names the parent's own columns; otherwise the related
			// column names are looked up in the parent. With an empty keyColumnName, user_id on
			// User.getExt resolves to getUserId and property userId.
			String[] keys = rel.keyColumnName().length > 0 ? rel.keyColumnName() : releatedColumn;
			releatedColumnGetter = new Method[keys.length];
			releatedPropName = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				int keyIndex = indexOf(keys[i]);
				// A name that matches no KEY or COLUMN of this model makes the Analysiser
				// constructor throw NyxException.
				if (keyIndex < 0) {
					throw new NyxException("Not found '" + keys[i] + "' column for " + getter);
				}
				releatedColumnGetter[i] = results.get(keyIndex).getter;
				releatedPropName[i] = results.get(keyIndex).propName;
			}
		}

		public ColumnType getType() {
			return type;
		}

		public String getColumn() {
			return column;
		}

		public String getPropName() {
			return propName;
		}

		public Method getGetter() {
			return getter;
		}

		public Method getSetter() {
			return setter;
		}

		/** Setterが無い項目は読み込み専用です。 */
		public boolean isReadOnly() {
			return setter == null;
		}

		public int getKeyNumber() {
			return keyNumber;
		}

		public String getSequenceName() {
			return sequenceName;
		}

		/** 関連先のカラム名 */
		public String[] getReleatedColumn() {
			return releatedColumn;
		}

		/** 関連先のカラムの値を返す親のGetter */
		public Method[] getReleatedColumnGetter() {
			return releatedColumnGetter;
		}

		/** 関連先のカラムの値を返す親のプロパティ名 */
		public String[] getReleatedPropName() {
			return releatedPropName;
		}

		public Column.TypeLob getTypeLOB() {
			return typeLOB;
		}

		public String getSizeLOBName() {
			return sizeLOBName;
		}
	}
}
