/*
 * ORM model of an m_user_ext row: one named extra field of a user, with its value, visibility
 * setting and display name. The only key column here is field_name. As the class note says, the
 * user ID is not a property of this class and comes from the parent user when rows are written.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * ユーザの拡張項目クラス(m_user_ext)
 * <pre>
 * ユーザIDの列は持たず、登録時に親のユーザから引き継ぐ。
 * </pre>
 */
@SqlModel(name = "m_user_ext", datasource = "ssoDataSource")
public class Ext extends DefaultModel<Ext> {
	private static final long serialVersionUID = 3806613292847265190L;

	private String	fieldName;		// 項目名
	private String	fieldValue;		// 値
	private String	fieldModify;	// 公開の設定
	private String	fieldDisplay;	// 表示名

	/**
	 * In this class field_name is the only key, so two Ext objects with the same name differ only
	 * by the user they are saved under.
	 */
	@KeyColumn(name = "field_name", number = 1)
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	@Column(name = "field_value")
	public String getFieldValue() {
		return fieldValue;
	}
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
	@Column(name = "field_modify")
	public String getFieldModify() {
		return fieldModify;
	}
	public void setFieldModify(String fieldModify) {
		this.fieldModify = fieldModify;
	}
	@Column(name = "field_display")
	public String getFieldDisplay() {
		return fieldDisplay;
	}
	public void setFieldDisplay(String fieldDisplay) {
		this.fieldDisplay = fieldDisplay;
	}
}
