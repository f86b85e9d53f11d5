package jp.valsarel.common.db;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * 設定マネージャ
 * <pre>
 * m_setting の全行を設定名の順に持つ。自身の行は持たない。
 * 保存すると m_setting を洗い替える(deleteInsert)ため、一覧から除いた設定は削除される。
 * </pre>
 * @see Setting
 */
@SqlModel(name = "m_setting", datasource = "ssoDataSource")
public class NyxSetting extends AbstractOnDemandLoad<NyxSetting> {
	private static final long serialVersionUID = 6350814479120965438L;

	/** 管理者のユーザIDの一覧(カンマ区切り)の設定名 */
	private static final String ADMIN_USERS_KEY = "kernel_admin_users";
	/** 個人情報の管理者のユーザIDの一覧(カンマ区切り)の設定名 */
	private static final String PERSONAL_ADMIN_USERS_KEY = "kernel_personal_admin_users";

	private Map<String, Setting> settingMap = new TreeMap<String, Setting>();

	/**
	 * 設定マネージャを構築する。
	 */
	public NyxSetting() {
		setDeleteInsert(true);
	}

	/**
	 * 設定名をキーとする設定の一覧を参照する。
	 * @return 設定の一覧
	 */
	@ReleatedColumn(queryTableName = "m_setting", releatedColumnName = {})
	public Map<String, Setting> getSettingMap() {
		if (!isLoaded("settingMap")) {
			for (Setting s : OnDemandLoadModelFactory.<Setting>loadReleated(this, "settingMap")) {
				settingMap.put(s.getName(), s);
			}
		}
		return settingMap;
	}
	public void setSettingMap(Map<String, Setting> settingMap) {
		this.settingMap = settingMap;
	}

	/**
	 * 設定値を参照する。
	 * @param name 設定名
	 * @return 設定値、設定が無い場合はnull
	 */
	public String getSettingValue(String name) {
		Setting s = getSettingMap().get(name);
		return s == null ? null : s.getValue();
	}

	/**
	 * 書き込みモードを参照する。
	 * @param name 設定名
	 * @return 書き込みモード、設定が無い場合はnull
	 */
	public String getSettingMode(String name) {
		Setting s = getSettingMap().get(name);
		return s == null ? null : s.getMode();
	}

	/**
	 * カテゴリを参照する。
	 * @param name 設定名
	 * @return カテゴリ、設定が無い場合はnull
	 */
	public String getSettingParent(String name) {
		Setting s = getSettingMap().get(name);
		return s == null ? null : s.getParent();
	}

	/**
	 * 設定値を変更する。
	 * @param name 設定名
	 * @param value 設定値
	 * @throws SQLException 設定が無い場合
	 */
	public void setSettingValue(String name, String value) throws SQLException {
		getSetting(name).setValue(value);
	}

	/**
	 * 表示名を変更する。
	 * @param name 設定名
	 * @param display 表示名
	 * @throws SQLException 設定が無い場合
	 */
	public void setSettingDisplay(String name, String display) throws SQLException {
		getSetting(name).setDisplay(display);
	}

	/**
	 * 書き込みモードを変更する。
	 * @param name 設定名
	 * @param mode 書き込みモード
	 * @throws SQLException 設定が無い場合
	 */
	public void setSettingMode(String name, String mode) throws SQLException {
		getSetting(name).setMode(mode);
	}

	/**
	 * カテゴリを変更する。
	 * @param name 設定名
	 * @param parent カテゴリ
	 * @throws SQLException 設定が無い場合
	 */
	public void setSettingParent(String name, String parent) throws SQLException {
		getSetting(name).setParent(parent);
	}

	/**
	 * 入力形式を変更する。
	 * @param name 設定名
	 * @param modify 入力形式
	 * @throws SQLException 設定が無い場合
	 */
	public void setSettingModify(String name, String modify) throws SQLException {
		getSetting(name).setModify(modify);
	}

	/**
	 * 設定を一覧から除く。(保存すると行が削除される)
	 * @param name 設定名
	 */
	public void removeSetting(String name) {
		getSettingMap().remove(name);
	}

	/**
	 * 設定を一覧に加える。
	 * @param setting 設定
	 * @return 加えた場合はtrue、同じ名前の設定が既にある場合はfalse
	 */
	public boolean addSettingValue(Setting setting) {
		Map<String, Setting> map = getSettingMap();
		if (map.containsKey(setting.getName())) {
			return false;
		}
		map.put(setting.getName(), setting);
		return true;
	}

	/**
	 * 管理者かを判定する。
	 * @param userId ユーザID
	 * @return kernel_admin_users に含まれる場合はtrue
	 */
	public boolean isAdmin(String userId) {
		return contains(ADMIN_USERS_KEY, userId);
	}

	/**
	 * 個人情報の管理者かを判定する。
	 * @param userId ユーザID
	 * @return kernel_personal_admin_users に含まれる場合はtrue
	 */
	public boolean isPersonalAdmin(String userId) {
		return contains(PERSONAL_ADMIN_USERS_KEY, userId);
	}

	/**
	 * カンマ区切りの設定値にユーザIDが含まれるかを判定する。
	 * @param name 設定名
	 * @param userId ユーザID
	 * @return 含まれる場合はtrue
	 */
	private boolean contains(String name, String userId) {
		if (userId == null || userId.trim().length() == 0) {
			return false;
		}
		String users = getSettingValue(name);
		if (users == null) {
			return false;
		}
		for (String u : users.split(",")) {
			if (u.trim().equals(userId.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 設定を参照する。
	 * @param name 設定名
	 * @return 設定
	 * @throws SQLException 設定が無い場合
	 */
	private Setting getSetting(String name) throws SQLException {
		Setting s = getSettingMap().get(name);
		if (s == null) {
			throw new SQLException("Not found name.(" + name + ")");
		}
		return s;
	}
}
