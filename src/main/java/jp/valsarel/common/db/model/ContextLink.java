/*
 * ORM model of an m_context_user row linking one user to one context, where user_id and
 * context_code form a two-part key. Context.getUser reads the same table joined with m_user to
 * list a context's members.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * ユーザとコンテキストの関連クラス(m_context_user)
 */
@SqlModel(name = "m_context_user", datasource = "ssoDataSource")
public class ContextLink extends DefaultModel<ContextLink> {
	private static final long serialVersionUID = -4729416205361785217L;

	private String	userId;			// ユーザID
	private long	contextCode;	// コンテキストコード

	@KeyColumn(name = "user_id", number = 1)
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	/**
	 * Second key part; together with user_id it identifies one membership.
	 */
	@KeyColumn(name = "context_code", number = 2)
	public long getContextCode() {
		return contextCode;
	}
	public void setContextCode(long contextCode) {
		this.contextCode = contextCode;
	}
}
