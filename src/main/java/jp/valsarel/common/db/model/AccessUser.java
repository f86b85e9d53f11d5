/*
 * ORM model of an m_access_user row, whose single key column, verify_user_id, names a user allowed
 * access.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * アクセスを許可したユーザクラス(m_access_user)
 */
@SqlModel(name = "m_access_user", datasource = "ssoDataSource")
public class AccessUser extends DefaultModel<AccessUser> {
	private static final long serialVersionUID = 1187542630965521734L;

	private String	verifyUserId;	// 許可するユーザID

	/**
	 * The whole key is this user ID string, stored as text, unlike the numeric code in
	 * AccessContext.
	 */
	@KeyColumn(name = "verify_user_id", number = 1)
	public String getVerifyUserId() {
		return verifyUserId;
	}
	public void setVerifyUserId(String verifyUserId) {
		this.verifyUserId = verifyUserId;
	}
}
