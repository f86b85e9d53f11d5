package jp.valsarel.common.db.spec;

import java.io.Serializable;

/**
 * モデルへのアクセス権限。
 * <p>
 * 操作するユーザ(self)と権限フラグを持ち、参照元のアクセス権限に対する表示モードを返します。
 * </p>
 */
public interface Access extends Serializable {

	/** 表示モード */
	public enum Mode {
		/** 公開 */
		OPEN,
		/** マスク表示 */
		MASK,
		/** 非表示 */
		HIDDEN;

		/**
		 * 名称から表示モードを得ます。該当しない場合は非表示(HIDDEN)です。
		 * @param mode モード名(大文字小文字は区別しない)
		 * @return 表示モード
		 */
		public static Mode getMode(String mode) {
			for (Mode m : values()) {
				if (m.name().equalsIgnoreCase(mode)) {
					return m;
				}
			}
			return HIDDEN;
		}
	}

	public Object getSelf();

	public void setSelf(Object self);

	public boolean isAdmin();

	public void setAdmin(boolean admin);

	public boolean isMask();

	public void setMask(boolean mask);

	public boolean isPersonalAdmin();

	public void setPersonalAdmin(boolean personalAdmin);

	/**
	 * 参照元のアクセス権限に対する表示モードを返します。
	 * @param sourceAccess 参照元
	 * @return 表示モード
	 */
	public Mode getAccessMode(Access sourceAccess);
}
