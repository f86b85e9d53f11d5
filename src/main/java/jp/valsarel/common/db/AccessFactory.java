/*
 * Creates an Access object of the given class through its no-arg constructor. Any reflective
 * failure becomes an IllegalArgumentException that carries the class name and the original cause.
 */
package jp.valsarel.common.db;

import jp.valsarel.common.db.spec.Access;

/**
 * アクセス権限の生成クラス
 */
public class AccessFactory {

	/**
	 * アクセス権限を生成します。
	 * @param accessClass アクセス権限クラス
	 * @return 新しいアクセス権限
	 */
	public static <A extends Access> A createAccess(Class<A> accessClass) {
		try {
			return accessClass.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(accessClass.getName(), e);
		}
	}
}
