/*
 * ORM model of an m_access_context row. Its single key column, verify_context_code, names a
 * context that is allowed access, and the row has no other columns.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * アクセスを許可したコンテキストクラス(m_access_context)
 */
@SqlModel(name = "m_access_context", datasource = "ssoDataSource")
public class AccessContext extends DefaultModel<AccessContext> {
	private static final long serialVersionUID = -6025371145902367459L;

	private long	verifyContextCode;	// 許可するコンテキストコード

	/**
	 * The only key column, so the row's identity is the context code itself.
	 */
	@KeyColumn(name = "verify_context_code", number = 1)
	public long getVerifyContextCode() {
		return verifyContextCode;
	}
	public void setVerifyContextCode(long verifyContextCode) {
		this.verifyContextCode = verifyContextCode;
	}
}
