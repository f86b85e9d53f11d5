/*
 * ORM model of an m_context row: a named, typed group of users with an owner, plus three relations
 * loaded on first access. getBridge reads contexts joined through m_context_bridge on
 * parent_context_code, and getUser reads users joined through m_context_user. getOwner looks up
 * the m_user row whose user_id equals owner_user_id. ContextType lists the stored type codes with
 * their labels, and its static helpers return the visible types in declaration order.
 */
package jp.valsarel.common.db.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * コンテキスト(グループ・部署・プロジェクトなどユーザの集まり)クラス(m_context)
 */
@SqlModel(name = "m_context", datasource = "ssoDataSource")
public class Context extends DefaultModel<Context> {
	private static final long serialVersionUID = 7317842906630513542L;

	/**
	 * コンテキスト種別
	 */
	public enum ContextType {
		/** グループ */
		GROUP("group", "グループ", true),
		/** 部署 */
		SECTION("section", "部署", true),
		/** プロジェクト */
		PROJECT("project", "プロジェクト", true),
		/** システム(画面には表示しない) */
		SYSTEM("system", "システム", false);

		/**
		 * value is what context_type stores, display is the label, and visible decides whether the
		 * type appears in visibleValues.
		 */
		private final String value;
		private final String display;
		private final boolean visible;

		private ContextType(String value, String display, boolean visible) {
			this.value = value;
			this.display = display;
			this.visible = visible;
		}

		/**
		 * context_type に格納する値を返す。
		 * @return 種別の値
		 */
		public String getValue() {
			return value;
		}

		/**
		 * 画面に表示する種別かを返す。
		 * @return 表示する場合はtrue
		 */
		public boolean isVisible() {
			return visible;
		}

		/**
		 * 画面に表示する種別を定義順に返す。
		 * @return 表示する種別
		 */
		public static ContextType[] visibleValues() {
			List<ContextType> ret = new ArrayList<ContextType>();
			for (ContextType t : values()) {
				// SYSTEM is the only type with visible false, so the result is GROUP, SECTION,
				// PROJECT in that order.
				if (t.visible) {
					ret.add(t);
				}
			}
			// A new array is built on every call, so a caller that changes it does not affect
			// later results.
			return ret.toArray(new ContextType[ret.size()]);
		}

		/**
		 * 画面に表示する種別の値と表示名を定義順に返す。
		 * @return 種別の値をキー、表示名を値とする連想配列
		 */
		public static Map<String, String> getVisibleMap() {
			// LinkedHashMap keeps declaration order, so the keys come out as group, section,
			// project.
			Map<String, String> ret = new LinkedHashMap<String, String>();
			for (ContextType t : visibleValues()) {
				ret.put(t.value, t.display);
			}
			return ret;
		}
	}

	private long	contextCode;		// コンテキストコード
	private String	contextName;		// コンテキスト名
	/**
	 * Holds a ContextType value string such as "group"; the setter accepts any string without
	 * checking it against the enum.
	 */
	private String	contextType;		// コンテキスト種別
	private String	ownerUserId;		// 所有者のユーザID

	/**
	 * The relation fields start empty and are filled in place on first access; owner stays null
	 * until getOwner loads it.
	 */
	private Set<Context> bridge = new HashSet<Context>();
	private Set<User> user = new HashSet<User>();
	private User owner = null;

	/**
	 * The key comes from the named sequence, and getBridge matches this code against
	 * parent_context_code in its query.
	 */
	@KeyColumn(name = "context_code", number = 1, sequenceName = "m_context_context_code_seq")
	public long getContextCode() {
		return contextCode;
	}
	public void setContextCode(long contextCode) {
		this.contextCode = contextCode;
	}
	@Column(name = "context_name")
	public String getContextName() {
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
	@Column(name = "context_type")
	public String getContextType() {
		return contextType;
	}
	public void setContextType(String contextType) {
		this.contextType = contextType;
	}
	@Column(name = "owner_user_id")
	public String getOwnerUserId() {
		return ownerUserId;
	}
	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	/**
	 * このコンテキストにブリッジされたコンテキストの一覧を参照する。(読み込み専用)
	 * @return ブリッジされたコンテキスト
	 */
	@ReleatedColumn(queryTableName = "(select c.*, b.parent_context_code from m_context c join m_context_bridge b on (c.context_code=b.context_code)) cb",
			releatedColumnName = "parent_context_code", keyColumnName = "context_code")
	public Set<Context> getBridge() {
		// A context counts as bridged when its m_context_bridge row has this context's
		// context_code as parent_context_code.
		if (!isLoaded("bridge")) {
			bridge.addAll(OnDemandLoadModelFactory.<Context>loadReleated(this, "bridge"));
		}
		return bridge;
	}

	/**
	 * このコンテキストに所属するユーザの一覧を参照する。(読み込み専用)
	 * @return 所属ユーザ
	 */
	@ReleatedColumn(queryTableName = "(select u.*, cu.context_code from m_user u join m_context_user cu on (u.user_id=cu.user_id)) cu",
			releatedColumnName = "context_code")
	public Set<User> getUser() {
		if (!isLoaded("user")) {
			// Members are matched on the context_code of each m_context_user row, the same rows
			// that ContextLink models.
			user.addAll(OnDemandLoadModelFactory.<User>loadReleated(this, "user"));
		}
		return user;
	}

	/**
	 * このコンテキストの所有者を参照する。(読み込み専用)
	 * @return 所有者、存在しない場合はnull
	 */
	@ReleatedColumn(queryTableName = "m_user", releatedColumnName = "user_id", keyColumnName = "owner_user_id")
	public User getOwner() {
		if (!isLoaded("owner")) {
			List<User> ret = OnDemandLoadModelFactory.<User>loadReleated(this, "owner");
			// When owner_user_id matches no m_user row the owner is null; if several rows came
			// back, only the first would be kept.
			owner = ret.isEmpty() ? null : ret.get(0);
		}
		return owner;
	}
}
