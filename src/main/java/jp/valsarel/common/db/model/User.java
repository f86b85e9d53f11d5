/*
 * Maps m_user, keyed by user_id, plus four related collections that are filled on first access:
 * context links, permitted users, permitted contexts, and extension fields keyed by field name.
 * The constructor gives every instance a PersonalAccess whose self is the user and marks the model
 * for delete-then-insert. Each related getter checks isLoaded and, if it reports false, adds the
 * rows from OnDemandLoadModelFactory.loadReleated into the collection already held. getExt
 * afterwards empties the map unless getAccessMode is OPEN.
 */
package jp.valsarel.common.db.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * ユーザクラス(m_user)
 * <pre>
 * ユーザ自身をselfとする個人アクセス権限(PersonalAccess)を持ち、
 * 参照元のアクセス権限によって拡張項目の表示を制限する。
 * 保存時はアクセス許可の一覧と拡張項目を洗い替える。
 * </pre>
 */
@SqlModel(name = "m_user", datasource = "ssoDataSource")
public class User extends DefaultModel<User> {
	private static final long serialVersionUID = -2486305728115943811L;

	private String	userId;				// ユーザID
	private String	userName;			// ユーザ名
	private String	passwd;				// パスワード(ダイジェスト)
	private String	userType;			// ユーザ種別
	private String	modificationValue;	// 種別ごとの修飾値

	/**
	 * Each collection starts empty and is filled in place by its getter; the setters replace the
	 * collection object outright.
	 */
	private Set<ContextLink> contextLink = new HashSet<ContextLink>();
	private Set<AccessUser> accessUser = new HashSet<AccessUser>();
	private Set<AccessContext> accessContext = new HashSet<AccessContext>();
	private Map<String, Ext> ext = new HashMap<String, Ext>();

	/**
	 * ユーザを構築する。
	 * <pre>
	 * このユーザをselfとする個人アクセス権限を設定し、
	 * 保存時に関連する行を削除してから登録(deleteInsert)する。
	 * </pre>
	 */
	public User() {
		// The access object's self is this very user, which ties the later mode check to the user
		// being built.
		PersonalAccess access = AccessFactory.createAccess(PersonalAccess.class);
		access.setSelf(this);
		setAccess(access);
		setDeleteInsert(true);
	}

	/**
	 * ユーザIDのハッシュ値を返す。(ユーザIDが同じユーザは同一とみなす)
	 * @return ハッシュ値
	 */
	@Override
	public int hashCode() {
		// Only hashCode is overridden in this class. Two users with the same userId hash alike,
		// and a user with no id yet falls back to the inherited hash.
		return userId == null ? super.hashCode() : userId.hashCode();
	}

	@KeyColumn(name = "user_id", number = 1)
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	@Column(name = "user_name")
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	@Column(name = "passwd")
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	@Column(name = "user_type")
	public String getUserType() {
		return userType;
	}
	public void setUserType(String userType) {
		this.userType = userType;
	}
	@Column(name = "modification_value")
	public String getModificationValue() {
		return modificationValue;
	}
	public void setModificationValue(String modificationValue) {
		this.modificationValue = modificationValue;
	}

	/**
	 * 所属するコンテキストの一覧を参照する。(読み込み専用)
	 * @return コンテキストとの関連
	 */
	@ReleatedColumn(queryTableName = "m_context_user", releatedColumnName = "user_id")
	public Set<ContextLink> getContextLink() {
		if (!isLoaded("contextLink")) {
			// addAll into the existing set rather than replacing it, so elements already added in
			// memory stay, and duplicates collapse by each element's own equality.
			contextLink.addAll(OnDemandLoadModelFactory.<ContextLink>loadReleated(this, "contextLink"));
		}
		return contextLink;
	}

	/**
	 * アクセスを許可したユーザの一覧を参照する。
	 * @return アクセス許可ユーザ
	 */
	@ReleatedColumn(queryTableName = "m_access_user", releatedColumnName = "user_id")
	public Set<AccessUser> getAccessUser() {
		if (!isLoaded("accessUser")) {
			accessUser.addAll(OnDemandLoadModelFactory.<AccessUser>loadReleated(this, "accessUser"));
		}
		return accessUser;
	}
	public void setAccessUser(Set<AccessUser> accessUser) {
		this.accessUser = accessUser;
	}

	/**
	 * アクセスを許可したコンテキストの一覧を参照する。
	 * @return アクセス許可コンテキスト
	 */
	@ReleatedColumn(queryTableName = "m_access_context", releatedColumnName = "user_id")
	public Set<AccessContext> getAccessContext() {
		if (!isLoaded("accessContext")) {
			accessContext.addAll(OnDemandLoadModelFactory.<AccessContext>loadReleated(this, "accessContext"));
		}
		return accessContext;
	}
	public void setAccessContext(Set<AccessContext> accessContext) {
		this.accessContext = accessContext;
	}

	/**
	 * 項目名をキーとする拡張項目を参照する。
	 * <pre>
	 * 参照元に対するアクセスモードが公開(OPEN)でない場合は、拡張項目を返さない。
	 * (アクセスモードの判定自体が拡張項目の"self"を参照するため、読み込んでから判定する)
	 * </pre>
	 * @return 拡張項目
	 */
	@ReleatedColumn(queryTableName = "m_user_ext", releatedColumnName = "user_id")
	public Map<String, Ext> getExt() {
		if (!isLoaded("ext")) {
			for (Ext e : OnDemandLoadModelFactory.<Ext>loadReleated(this, "ext")) {
				// Keyed by getFieldName, so a later row with the same field name overwrites the
				// earlier one.
				ext.put(e.getFieldName(), e);
			}
			// For MASK, HIDDEN or any other non-OPEN mode, the loaded entries are dropped and
			// callers get an empty map, never null.
			if (getAccessMode() != Access.Mode.OPEN) {
				ext.clear();
			}
		}
		return ext;
	}
	public void setExt(Map<String, Ext> ext) {
		this.ext = ext;
	}
}
