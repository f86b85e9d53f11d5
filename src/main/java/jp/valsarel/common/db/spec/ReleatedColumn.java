package jp.valsarel.common.db.spec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Getterに付けて関連する行(OnDemandLoad参照型)を指定します。
 * <p>
 * 関連する行は queryTableName から releatedColumnName = 親の keyColumnName の値 で読み込み、
 * registTableName (空なら queryTableName) に登録します。
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReleatedColumn {
	/** 読み込むテーブル名(副問い合わせも可) */
	String queryTableName();

	/** 登録するテーブル名 */
	String registTableName() default "";

	/** 登録するカラム名(空なら全カラム) */
	String[] registColumnName() default {};

	/** 登録しないカラム名 */
	String[] readOnlyColumnName() default {};

	/** 関連先のカラム名 */
	String[] releatedColumnName();

	/** 値を取る親のカラム名(空なら releatedColumnName と同じ) */
	String[] keyColumnName() default {};
}
