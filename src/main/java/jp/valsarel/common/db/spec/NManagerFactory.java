/*
 * Keeps one NManagerFactory per data source name in a static map and builds per-model managers on
 * top of it. getNManager reads the model's @SqlModel through the analyser and fetches that data
 * source's factory. It connects the factory lazily from NyxConfigure properties if init was not
 * called first, then builds an NDao and calls the manager class's (NDao,
 * DataSourceTransactionManager) constructor. initTables runs table-creation SQL from a
 * ResourceBundle for tables that the database metadata does not report.
 */
package jp.valsarel.common.db.spec;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.sql.DataSource;

import jp.valsarel.NyxConfigure;
import jp.valsarel.NyxException;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * <p>データソースごとのマネージャ生成クラス</p>
 * <pre>
 * getInstance(データソース名) がそのデータソースの唯一のファクトリです。
 * init されていないファクトリは nyx.conf の
 * &lt;データソース名&gt;.driver / .url / .user / .pass から接続します。
 * </pre>
 */
public class NManagerFactory {
	/**
	 * Accessed through the synchronized getInstance; entries are never removed.
	 */
	private static final Map<String, NManagerFactory> factories = new HashMap<String, NManagerFactory>();
	/** 詳細出力 */
	private static boolean verbose = false;

	private final String name;
	private DataSource dataSource;
	private DataSourceTransactionManager transactionManager;
	/**
	 * Set from the driver class name in init; stays null for unknown drivers, and NDao then uses
	 * its Postgres forms.
	 */
	private NDao.DBType dbType;

	private NManagerFactory(String name) {
		this.name = name;
	}

	/**
	 * データソースのファクトリを返します。
	 * @param name データソース名
	 * @return ファクトリ
	 */
	public static synchronized NManagerFactory getInstance(String name) {
		// The same name always returns the same object, so every manager for ssoDataSource shares
		// one data source and transaction manager.
		NManagerFactory factory = factories.get(name);
		if (factory == null) {
			factory = new NManagerFactory(name);
			factories.put(name, factory);
		}
		return factory;
	}

	/**
	 * データソースに接続します。
	 * @param driver JDBCドライバクラス名
	 * @param url 接続URL
	 * @param user ユーザ(null可)
	 * @param pass パスワード(null可)
	 * @throws NyxException ドライバが見つからない場合
	 */
	public synchronized void init(String driver, String url, String user, String pass) throws NyxException {
		// Spring's DriverManagerDataSource opens a new connection on each getConnection, without
		// pooling.
		DriverManagerDataSource ds = new DriverManagerDataSource(url, user, pass);
		try {
			// setDriverClassName loads the driver class and throws IllegalStateException when it
			// cannot, which is wrapped in NyxException.
			ds.setDriverClassName(driver);
		} catch (IllegalStateException e) {
			throw new NyxException(e);
		}
		// Calling init again replaces the data source and transaction manager; managers built
		// earlier keep the old ones.
		this.dataSource = ds;
		this.transactionManager = new DataSourceTransactionManager(ds);
		this.dbType = NDao.DBType.newDBType(driver);
	}

	/**
	 * データソースを返します。未接続なら nyx.conf の設定で接続します。
	 * @return データソース
	 * @throws NyxException 設定が読めない場合
	 */
	public synchronized DataSource getDataSource() throws NyxException {
		if (dataSource == null) {
			try {
				// Reads <name>.driver, .url, .user and .pass, for example ssoDataSource.url; an
				// IOException from reading the configuration becomes NyxException.
				init(NyxConfigure.getProperty(name + ".driver"), NyxConfigure.getProperty(name + ".url"),
						NyxConfigure.getProperty(name + ".user"), NyxConfigure.getProperty(name + ".pass"));
			} catch (IOException e) {
				throw new NyxException(e);
			}
		}
		return dataSource;
	}

	/**
	 * モデルクラスのマネージャを生成します。(@SqlModel の manager クラス)
	 * @param modelClass モデルクラス
	 * @return マネージャ
	 * @throws NyxException 生成に失敗した場合
	 */
	@SuppressWarnings("unchecked")
	public static <T> NManager<T> getNManager(Class<T> modelClass) throws NyxException {
		Analysiser<?> analysiser = OnDemandLoadModelFactory.getAnalyser(modelClass);
		NManagerFactory factory = getInstance(analysiser.getDataSourceName());
		DataSource ds = factory.getDataSource();
		// A new NDao is built on every call; dbType is read after getDataSource, so it reflects
		// any init that call just made.
		NDao<T> dao = new NDao<T>(modelClass, ds, factory.dbType);
		// The static flag is copied when the DAO is created, so later setVerbose calls leave
		// existing DAOs unchanged.
		dao.setVerbose(verbose);
		try {
			// The manager class needs a public constructor taking exactly (NDao,
			// DataSourceTransactionManager); any reflection failure is wrapped in NyxException.
			return analysiser.getManagerClass().getConstructor(NDao.class, DataSourceTransactionManager.class)
					.newInstance(dao, factory.transactionManager);
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	/**
	 * モデルクラスのデータソース名を返します。
	 * @param modelClass モデルクラス
	 * @return データソース名
	 * @throws NyxException 解析に失敗した場合
	 */
	public static String getDataSourceName(Class<?> modelClass) throws NyxException {
		return OnDemandLoadModelFactory.getAnalyser(modelClass).getDataSourceName();
	}

	/**
	 * モデルクラスのデータソースに、無いテーブルを作ります。
	 * <pre>
	 * sql の tables にテーブル名をカンマ区切りで並べ、テーブル名のキーに「;」区切りのSQLを書きます。
	 * </pre>
	 * @param modelClass モデルクラス
	 * @param sql SQLリソース
	 * @throws NyxException SQLの実行に失敗した場合
	 */
	public static void initTables(Class<?> modelClass, ResourceBundle sql) throws NyxException {
		DataSource ds = getInstance(getDataSourceName(modelClass)).getDataSource();
		JdbcTemplate template = new JdbcTemplate(ds);
		try {
			// tables holds comma-separated names, each trimmed. Each table's own key holds
			// statements split on semicolons, and blank pieces are skipped, so a trailing
			// semicolon does no harm.
			for (String table : sql.getString("tables").split(",")) {
				table = table.trim();
				// Tables that already exist are left untouched; only missing tables get their
				// script.
				if (existsTable(ds, table)) {
					continue;
				}
				NyxException.logger.info("Create table '" + table + "'");
				for (String st : sql.getString(table).split(";")) {
					if (st.trim().length() > 0) {
						template.execute(st.trim());
					}
				}
			}
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}

	private static boolean existsTable(DataSource ds, String table) throws SQLException {
		Connection con = ds.getConnection();
		try {
			// Tries both lower and upper case, since Postgres folds unquoted names to lower case
			// and Derby to upper case.
			for (String t : new String[] { table.toLowerCase(), table.toUpperCase() }) {
				// No catalog, schema or type filter is given, so a table of that name in any
				// schema counts as existing; the name is a pattern in which _ matches any single
				// character.
				ResultSet rs = con.getMetaData().getTables(null, null, t, null);
				try {
					if (rs.next()) {
						return true;
					}
				} finally {
					rs.close();
				}
			}
			return false;
		} finally {
			// The finally blocks close the result set and the connection even on an early return
			// from inside the loop.
			con.close();
		}
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static void setVerbose(boolean verbose) {
		// Applies only to managers created after the call.
		NManagerFactory.verbose = verbose;
	}
}
