package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Getterに付けてキーカラムを指定します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KeyColumn {
	/** カラム名 */
	String name();

	/** キーの順番 */
	int number();

	/** 値が未設定のときに採番するシーケンス名 */
	String sequenceName() default "";
}
