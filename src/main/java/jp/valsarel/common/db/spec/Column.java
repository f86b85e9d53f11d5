package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Getterに付けてカラムを指定します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Column {
	/** LOBの扱い */
	public enum TypeLob {
		/** LOBではない */
		NONE,
		/** メモリ上に読み込んで登録 */
		HEEP_BLOB,
		/** サイズ項目の長さでストリームから登録 */
		CONTENT_BLOB
	}

	/** カラム名 */
	String name();

	/** LOBの扱い */
	TypeLob typeLob() default TypeLob.NONE;

	/** CONTENT_BLOBの長さを持つカラム名 */
	String sizeLobName() default "";
}
