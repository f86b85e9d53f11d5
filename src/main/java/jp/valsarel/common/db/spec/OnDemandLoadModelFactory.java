/*
 * Creates models that implement OnDemandLoad, attaches to each one the Analysiser cached for its
 * class, and runs lookups through the NManager that NManagerFactory returns for the class. Related
 * rows are read when a model's getter calls loadReleated. loadReleated builds conditions from the
 * parent's key getters and queries the manager of the related class. A second static map keeps one
 * shared instance per class, whose RELEATED getters are all invoked before it is stored.
 * removeCashedInstance drops that instance, so the next getCashedInstance call builds it again.
 */
package jp.valsarel.common.db.spec;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.valsarel.NyxException;

/**
 * <p>OnDemandLoad参照型モデルの生成・読み込みクラス</p>
 * <pre>
 * 関連する行はバイトコードのプロキシを使わず、モデルの @ReleatedColumn のGetterが
 * 初めて呼ばれたときに loadReleated で読み込みます。
 * getCashedInstance は関連する行を読み込み済みのインスタンスを保持し、
 * そのクラスを NManager で保存すると次の呼び出しで読み込み直します。
 * </pre>
 */
public class OnDemandLoadModelFactory<T> {
	/**
	 * Shared by all factories and keyed by model class; getAnalyser fills it lazily and nothing in
	 * this class removes entries.
	 */
	private static final Map<Class<?>, Analysiser<?>> analysers = new ConcurrentHashMap<Class<?>, Analysiser<?>>();
	/**
	 * Shared instances, one per model class; initCashedInstance fills it and removeCashedInstance
	 * clears it.
	 */
	private static final Map<Class<?>, Object> cashed = new ConcurrentHashMap<Class<?>, Object>();

	private final Class<T> modelClass;

	private OnDemandLoadModelFactory(Class<T> modelClass) {
		this.modelClass = modelClass;
	}

	public static <T> OnDemandLoadModelFactory<T> getInstance(Class<T> modelClass) {
		return new OnDemandLoadModelFactory<T>(modelClass);
	}

	public T newInstance() throws NyxException {
		return newInstance(modelClass);
	}

	/**
	 * 解析結果を設定した新しいモデルを生成します。
	 * @param modelClass モデルクラス
	 * @return モデル
	 * @throws NyxException 生成に失敗した場合
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> modelClass) throws NyxException {
		try {
			// Needs an accessible no-argument constructor. A class that does not implement
			// OnDemandLoad fails the cast on the next line with ClassCastException, which ends up
			// wrapped in NyxException.
			T model = modelClass.newInstance();
			((OnDemandLoad<T>) model).setAnalysiser((Analysiser<T>) getAnalyser(modelClass));
			return model;
		} catch (NyxException e) {
			throw e;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * モデルクラスの解析結果を返します。(一度だけ解析します)
	 * @param modelClass モデルクラス
	 * @return 解析結果
	 * @throws NyxException 解析に失敗した場合
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Analysiser<?> getAnalyser(Class<?> modelClass) throws NyxException {
		Analysiser<?> ret = analysers.get(modelClass);
		// If the Analysiser constructor throws, nothing is stored and the next call tries the
		// analysis again.
		if (ret == null) {
			ret = new Analysiser(modelClass);
			analysers.put(modelClass, ret);
		}
		return ret;
	}

	public static <T> T loadInstance(Class<T> modelClass, String columnName, Object value, boolean readOnly) throws NyxException {
		return loadInstance(modelClass, columnName, value, null, readOnly);
	}

	/**
	 * 一つのカラムの値で一件読み込みます。
	 * @return モデル、無い場合は null
	 */
	public static <T> T loadInstance(Class<T> modelClass, String columnName, Object value, Access accessSource, boolean readOnly) throws NyxException {
		// The four-argument overload above reaches this with accessSource null.
		return NManagerFactory.getNManager(modelClass).load(ConditionList.newInstance(modelClass, columnName, value), accessSource, readOnly);
	}

	public static <T> List<T> loadInstance(Class<T> modelClass, ConditionList conditions, boolean readOnly, int offset, int limit) throws NyxException {
		return loadInstance(modelClass, conditions, null, readOnly, offset, limit);
	}

	/**
	 * 条件で読み込みます。limit &lt; 0 は全件です。
	 */
	public static <T> List<T> loadInstance(Class<T> modelClass, ConditionList conditions, Access accessSource, boolean readOnly, int offset, int limit) throws NyxException {
		// offset and limit go to the manager unchanged; loadReleated passes 0 and -1 to read every
		// row.
		return NManagerFactory.getNManager(modelClass).load(conditions, accessSource, readOnly, offset, limit);
	}

	/**
	 * 関連する行を読み込み済みの共有インスタンスを返します。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getCashedInstance(Class<T> modelClass) throws NyxException {
		// Null means no shared instance exists yet or removeCashedInstance dropped it, so a fresh
		// one is built and stored.
		T ret = (T) cashed.get(modelClass);
		return ret != null ? ret : initCashedInstance(modelClass);
	}

	/**
	 * 共有インスタンスを読み込み直します。
	 */
	public static <T> T initCashedInstance(Class<T> modelClass) throws NyxException {
		T model = newInstance(modelClass);
		Analysiser<?> analysiser = getAnalyser(modelClass);
		try {
			// Calling every RELEATED getter makes each one load its rows, so the instance is fully
			// loaded before it is shared.
			for (int i = 0; i < analysiser.size(); i++) {
				if (analysiser.getResult(i).getType() == Analysiser.ColumnType.RELEATED) {
					analysiser.getResult(i).getGetter().invoke(model, Analysiser.GETTER_PARAM);
				}
			}
		} catch (Exception e) {
			throw new NyxException(e);
		}
		// Stored only after all getters succeed; if one fails, any entry already in the map stays
		// in place.
		cashed.put(modelClass, model);
		return model;
	}

	/**
	 * Package-private. The class comment ties this to saving the class through NManager, after
	 * which getCashedInstance reloads.
	 */
	static void removeCashedInstance(Class<?> modelClass) {
		cashed.remove(modelClass);
	}

	/**
	 * 親モデルの @ReleatedColumn のGetterから呼び、関連する行を読み込みます。
	 * <pre>
	 * 関連する行は親の参照元アクセス権限と読み込み専用の設定を引き継ぎ、
	 * そのプロパティは読み込み済みになります。
	 * 直列化で解析結果を失ったモデル(XML-RPCで受け取ったモデル)はデータベースを読まず、空を返します。
	 * </pre>
	 * @param parent 親モデル
	 * @param propName Getterのプロパティ名
	 * @return 関連する行
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <C> List<C> loadReleated(OnDemandLoad<?> parent, String propName) {
		// Without an Analysiser there is no column metadata to build a query from. The property is
		// still marked loaded.
		if (parent.getAnalysiser() == null) {
			parent.setLoaded(propName, true);
			return new ArrayList<C>();
		}
		// Set before the query and reset in the catch below, so only a successful load leaves the
		// property marked loaded.
		parent.setLoaded(propName, true);
		try {
			Analysiser<?>.Result r = parent.getAnalysiser().getResultByPropName(propName);
			ReleatedColumn col = r.getGetter().getAnnotation(ReleatedColumn.class);
			ConditionList conditions = new ConditionList();
			String[] releatedColumn = r.getReleatedColumn();
			Method[] getters = r.getReleatedColumnGetter();
			// Pairs entries by index: for releatedColumn {"a","b"}, the values that getters[0] and
			// getters[1] return on the parent become the two conditions. getters and
			// getReleatedPropName must be at least as long as releatedColumn.
			for (int i = 0; i < releatedColumn.length; i++) {
				conditions.add(new Condition(releatedColumn[i], r.getReleatedPropName()[i], getters[i].invoke(parent, Analysiser.GETTER_PARAM)));
			}
			// The related class comes from the getter's generic return type, not from the
			// annotation.
			NManager manager = NManagerFactory.getNManager(getReleatedClass(r.getGetter()));
			// Reads from the annotation's queryTableName, from offset 0 with limit -1 (all rows),
			// passing the parent's access source and session flag.
			return manager.load(conditions, parent.getAccessSource(), col.queryTableName(), parent.isSessionDisable(), 0, -1);
		} catch (Exception e) {
			parent.setLoaded(propName, false);
			// Any failure, including a reflection error, becomes an unchecked exception that names
			// the property and the model class, so getters need no throws clause.
			throw new IllegalStateException("Failed to load '" + propName + "' of " + parent.getClass().getName(), e);
		}
	}

	/**
	 * Getterの戻り値の型引数から、最初の OnDemandLoad 型を返します。(Map&lt;String, Ext&gt; なら Ext)
	 */
	private static Class<?> getReleatedClass(Method getter) {
		Type rt = getter.getGenericReturnType();
		// A plain return type is checked itself. For List<Ext> or Map<String, Ext> the type
		// arguments are scanned in order, so String is skipped and Ext is returned. Wildcards and
		// nested generics are not Class instances and never match; null is returned when nothing
		// matches.
		Type[] types = rt instanceof ParameterizedType ? ((ParameterizedType) rt).getActualTypeArguments() : new Type[] { rt };
		for (Type t : types) {
			if (t instanceof Class && OnDemandLoad.class.isAssignableFrom((Class<?>) t)) {
				return (Class<?>) t;
			}
		}
		return null;
	}
}
