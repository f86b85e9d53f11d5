/*
 * Maps the m_tieup table, keyed by tieup_code, which describes a link to an external server. Type,
 * server, use and modifier are stored as raw strings. The TiupType and TiupUse enums only hold the
 * string each constant stores in those columns, so a column value is compared with getValue() of a
 * constant. Neither enum offers a lookup from the stored string back to a constant.
 */
package jp.valsarel.common.db.model;

import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * 外部サーバとの連携クラス(m_tieup)
 */
@SqlModel(name = "m_tieup", datasource = "ssoDataSource")
public class Tieup extends DefaultModel<Tieup> {
	private static final long serialVersionUID = -3372618804147795312L;

	/**
	 * 連携の方式(m_tieup.tieup_type)
	 */
	public enum TiupType {
		/** 連携先のサーバに問い合わせる */
		QUERY("query");

		private final String value;

		private TiupType(String value) {
			this.value = value;
		}

		/**
		 * tieup_type に格納する値を返す。
		 * @return 方式の値
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * 連携で確認する内容(m_tieup.tieup_use)
	 */
	public enum TiupUse {
		/** コンテキストの所属ユーザか(tieup_modify にカンマ区切りのコンテキストコード) */
		CONTEXT("context"),
		/** アカウントが有効か */
		ACCOUNT("account");

		private final String value;

		private TiupUse(String value) {
			this.value = value;
		}

		/**
		 * tieup_use に格納する値を返す。
		 * @return 確認内容の値
		 */
		public String getValue() {
			return value;
		}
	}

	/**
	 * Key column held as a primitive long, so an unset code reads as 0.
	 */
	private long	tieupCode;		// 連携コード
	private String	tieupType;		// 連携の方式
	private String	tieupServer;	// 連携先のサーバ(XML-RPCのURL)
	private String	tieupUse;		// 確認する内容
	/**
	 * Held as one string; for CONTEXT the enum doc gives it as comma-separated context codes, and
	 * nothing in this class splits it.
	 */
	private String	tieupModify;	// 確認内容ごとの修飾値

	@KeyColumn(name = "tieup_code", number = 1)
	public long getTieupCode() {
		return tieupCode;
	}
	public void setTieupCode(long tieupCode) {
		this.tieupCode = tieupCode;
	}
	@Column(name = "tieup_type")
	public String getTieupType() {
		return tieupType;
	}
	public void setTieupType(String tieupType) {
		this.tieupType = tieupType;
	}
	@Column(name = "tieup_server")
	public String getTieupServer() {
		return tieupServer;
	}
	public void setTieupServer(String tieupServer) {
		this.tieupServer = tieupServer;
	}
	@Column(name = "tieup_use")
	public String getTieupUse() {
		return tieupUse;
	}
	public void setTieupUse(String tieupUse) {
		this.tieupUse = tieupUse;
	}
	@Column(name = "tieup_modify")
	public String getTieupModify() {
		return tieupModify;
	}
	public void setTieupModify(String tieupModify) {
		this.tieupModify = tieupModify;
	}
}
