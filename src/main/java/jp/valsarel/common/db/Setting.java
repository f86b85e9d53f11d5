/*
 * ORM model of one m_setting row, keyed by setting name, with value, display name, write mode,
 * parent category and input form as plain columns. NyxSetting loads every row into a map keyed by
 * name and changes rows through these setters before saving.
 */
package jp.valsarel.common.db;

import jp.valsarel.common.db.model.DefaultModel;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * 設定の一項目クラス(m_setting)
 * <pre>
 * mode は書き込みの可否(rw,w,r)またはカテゴリ見出し(title)、
 * parent は所属するカテゴリの設定名、modify は入力の形式を表す。
 * </pre>
 * @see NyxSetting
 */
@SqlModel(name = "m_setting", datasource = "ssoDataSource")
public class Setting extends DefaultModel<Setting> {
	private static final long serialVersionUID = -5581472047393925860L;

	/**
	 * Every field is a String that may be null. NyxSetting's getters pass null through, so a
	 * caller sees null both for a missing setting and for a setting whose value is null.
	 */
	private String	name;		// 設定名
	private String	value;		// 設定値
	private String	display;	// 表示名
	private String	mode;		// 書き込みモード
	private String	parent;		// カテゴリ
	private String	modify;		// 入力形式

	/**
	 * The name is the only key column, and NyxSetting keys its map by it, so addSettingValue
	 * refuses a second setting with the same name.
	 */
	@KeyColumn(name = "name", number = 1)
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Column(name = "value")
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Column(name = "display")
	public String getDisplay() {
		return display;
	}
	public void setDisplay(String display) {
		this.display = display;
	}
	@Column(name = "mode")
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	@Column(name = "parent")
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	@Column(name = "modify")
	public String getModify() {
		return modify;
	}
	public void setModify(String modify) {
		this.modify = modify;
	}
}
