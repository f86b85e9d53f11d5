/*
 * Maps one m_portal_setting row in the ssoDataSource data source as a name/value pair, with name
 * as the only key column and value as a plain column, both read and written through the annotated
 * getters and their setters.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * ポータルの設定クラス(m_portal_setting)
 */
@SqlModel(name = "m_portal_setting", datasource = "ssoDataSource")
public class PortalSetting extends DefaultModel<PortalSetting> {
	private static final long serialVersionUID = 4473081925260718361L;

	private String	name;		// 設定名
	private String	value;		// 設定値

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
}
