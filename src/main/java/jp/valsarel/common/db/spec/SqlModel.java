package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * モデルクラスのテーブル、データソース、マネージャを指定します。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SqlModel {
	/** テーブル名 */
	String name();

	/** データソース名 */
	String datasource();

	/** マネージャクラス */
	@SuppressWarnings("rawtypes")
	Class<? extends NManager> manager() default NManager.class;
}
