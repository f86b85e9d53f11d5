package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * 認証ルールクラス(m_auth)
 */
@SqlModel(name = "m_auth", datasource = "ssoDataSource")
public class Auth extends DefaultModel<Auth> {
	private static final long serialVersionUID = -8216930387521490613L;

	/**
	 * 認証種別(定数名を m_auth.auth_type に格納する)
	 */
	public enum AuthType {
		/** BASIC認証 */
		BASIC_AUTH,
		/** フォーム認証 */
		FORM_AUTH,
		/** パラメータ認証 */
		PARAM_AUTH,
		/** リスン認証 */
		LISTEN_AUTH,
		/** 無条件に許可 */
		PASSED_AUTH,
		/** OpenID認証 */
		OPENID_AUTH;

		/**
		 * auth_type に格納する値を返す。
		 * @return 種別の値
		 */
		public String getValue() {
			return name();
		}

		/**
		 * OpenIDの認証種別かを判定する。
		 * @param type 認証種別
		 * @return OpenIDの場合はtrue
		 */
		public static boolean isOpenidType(AuthType type) {
			return type == OPENID_AUTH;
		}
	}

	/**
	 * 認証の利用方法(m_auth.auth_use)
	 */
	public enum AuthUse {
		/** リダイレクト */
		REDIRECT("redirect"),
		/** プロキシ */
		PROXY("proxy");

		private final String value;

		private AuthUse(String value) {
			this.value = value;
		}

		/**
		 * auth_use に格納する値を返す。
		 * @return 利用方法の値
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * 認証の拡張項目名(m_auth_ext.field_name)
	 */
	public enum AuthExtNames {
		/** プロキシで転送するリクエストパラメータの文字セット */
		PROXY_REQPARAM_CHARENCODE("proxy_reqparam_charencode");

		private final String value;

		private AuthExtNames(String value) {
			this.value = value;
		}

		/**
		 * field_name に格納する値を返す。
		 * @return 項目名
		 */
		public String getValue() {
			return value;
		}
	}

	private long	authId;		// 認証ID

	@KeyColumn(name = "auth_id", number = 1)
	public long getAuthId() {
		return authId;
	}
	public void setAuthId(long authId) {
		this.authId = authId;
	}
}
