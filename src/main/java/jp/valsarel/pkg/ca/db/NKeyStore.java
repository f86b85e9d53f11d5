/*
 * Recreates the CA keystore table in the data source registered under
 * BaseSettingController.ATTR_CADATASOURCE and stores one new, empty keystore in it. The keystore
 * is protected by the password read from the settings under ca_keystore_pass. It is serialized in
 * memory and written as a single row under the fixed name, together with its type and the current
 * time.
 */
package jp.valsarel.pkg.ca.db;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.sql.Timestamp;

import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.web.BaseSettingController;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * CAのキーストア
 * <pre>
 * キーストアはCAデータベース(caDataSource)の ca_keystore テーブルに保存する。
 * </pre>
 */
public class NKeyStore {
	/** キーストアのテーブル */
	private static final String TABLE = "ca_keystore";
	/** キーストアの名前 */
	private static final String KEYSTORE_NAME = "nyx";
	/** キーストアのパスワードの設定名 */
	private static final String KEYSTORE_PASS_KEY = "ca_keystore_pass";

	/**
	 * CAデータベースのキーストアを初期化する。再実行すると作り直す。
	 * @param appCtx アプリケーションコンテキスト
	 * @param settingMgr 設定マネージャ
	 * @throws NyxException 初期化に失敗した場合
	 */
	public void initKeyStore(ApplicationContext appCtx, NyxSetting settingMgr) throws NyxException {
		try {
			DataSource ds = (DataSource) appCtx.getBean(BaseSettingController.ATTR_CADATASOURCE);
			JdbcTemplate template = new JdbcTemplate(ds);
			// The table is dropped first so the method can be rerun; any keystore already stored
			// there is lost.
			template.execute("drop table if exists " + TABLE);
			template.execute("create table " + TABLE + " (keystore_name varchar(64) primary key, keystore_type varchar(16) not null, keystore_data bytea not null, last_update timestamp not null)");

			// A missing setting makes getSettingValue return null, and the resulting
			// NullPointerException is wrapped by the catch below.
			char[] pass = settingMgr.getSettingValue(KEYSTORE_PASS_KEY).toCharArray();
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading from a null stream gives a new, empty keystore of the platform default type.
			store.load(null, pass);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The same password that initialized the store also protects its serialized bytes.
			store.store(out, pass);

			template.update("insert into " + TABLE + " (keystore_name, keystore_type, keystore_data, last_update) values (?, ?, ?, ?)",
					KEYSTORE_NAME, store.getType(), out.toByteArray(), new Timestamp(System.currentTimeMillis()));
			NyxException.logger.info("CA keystore initialized. type=" + store.getType());
		} catch (Exception e) {
			// Every checked and runtime failure, including SQL errors, reaches the caller as a
			// NyxException.
			throw new NyxException(e);
		}
	}
}
