/*
 * Maps the m_site table, keyed only by site_id, and carries two enums that turn stored strings
 * into typed values. SiteType names the role a site plays in an authentication rule. SiteParamType
 * names each kind of m_site_param.field_type entry and the roles that may use it. getSiteParamType
 * maps a stored string back to its constant, and isSupportSiteType checks that constant against a
 * role.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * サイトクラス(m_site)
 */
@SqlModel(name = "m_site", datasource = "ssoDataSource")
public class Site extends DefaultModel<Site> {
	private static final long serialVersionUID = 2950431867731042956L;

	/**
	 * 認証ルールの中でのサイトの役割
	 */
	public enum SiteType {
		/** 接続元(トリガー)サイト */
		TRIGGER("trigger"),
		/** 接続先(有効)サイト */
		VALID("valid"),
		/** 認証失敗時のサイト */
		FAILER("failer"),
		/** 通知サイト */
		INFORM("inform");

		private final String value;

		private SiteType(String value) {
			this.value = value;
		}

		/**
		 * 役割の値を返す。
		 * @return 役割の値
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * サイトのパラメータ種別(m_site_param.field_type)
	 */
	public enum SiteParamType {
		/** 固定値 */
		VALUE("value"),
		/** 接続元のパラメータを引き継ぐ */
		PIPE("pipe"),
		/** ユーザID */
		UID("uid"),
		/** パスワード */
		UPW("upw"),
		/** ユーザの拡張項目 */
		USEREXT("userext"),
		/** 認証の拡張項目 */
		AUTHEXT("authext"),
		/** 通知のヘッダーをパラメータへ(接続先サイトのみ) */
		INFORMHEADER2PARAM("informheader2param", SiteType.VALID),
		/** 引き継いだパラメータを削除 */
		LOSEVALUE("losevalue"),
		/** 許可するHTTPメソッド(接続元サイトのみ) */
		HTTPMETHODACCEPTS("httpmethodaccepts", SiteType.TRIGGER),
		/** 拒否するHTTPメソッド(接続元サイトのみ) */
		HTTPMETHODDENIES("httpmethoddenies", SiteType.TRIGGER);

		private final String value;
		/** 使用できるサイトの役割(空の場合はすべて) */
		private final SiteType[] supports;

		private SiteParamType(String value, SiteType... supports) {
			this.value = value;
			this.supports = supports;
		}

		/**
		 * field_type に格納する値を返す。
		 * @return 種別の値
		 */
		public String getValue() {
			return value;
		}

		/**
		 * 格納された値からパラメータ種別を返す。
		 * @param value field_type の値
		 * @return パラメータ種別、該当しない場合はnull
		 */
		public static SiteParamType getSiteParamType(String value) {
			// Linear scan comparing with t.value.equals, so a null argument never matches and
			// yields null, and an unknown string such as "foo" also yields null.
			for (SiteParamType t : values()) {
				if (t.value.equals(value)) {
					return t;
				}
			}
			return null;
		}

		/**
		 * 指定の役割のサイトで使用できるパラメータかを判定する。
		 * @param siteType サイトの役割
		 * @return 使用できる場合はtrue
		 */
		public boolean isSupportSiteType(SiteType siteType) {
			// A null role is rejected even for constants that carry no role restriction.
			if (siteType == null) {
				return false;
			}
			// Constants declared without roles get an empty varargs array, so they pass for any
			// non-null role. For example, PIPE accepts VALID, while HTTPMETHODACCEPTS accepts only
			// TRIGGER and returns false for VALID.
			if (supports.length == 0) {
				return true;
			}
			for (SiteType s : supports) {
				if (s == siteType) {
					return true;
				}
			}
			return false;
		}
	}

	private long	siteId;		// サイトID

	@KeyColumn(name = "site_id", number = 1)
	public long getSiteId() {
		return siteId;
	}
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}
}
