/*
 * Holds the enabled m_tieup rows in a map keyed by tieup code, filled on the first call to
 * getTieupMap. The ReleatedColumn query filters on enable='t' and gives an empty
 * releatedColumnName list, in line with the class note that the manager has no row of its own.
 */
package jp.valsarel.common.db;

import java.util.HashMap;
import java.util.Map;

import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.ReleatedColumn;
import jp.valsarel.common.db.spec.SqlModel;

/**
 * 連携マネージャ
 * <pre>
 * 有効な連携(m_tieup)を連携コードで引けるように持つ。自身の行は持たない。
 * </pre>
 * @see Tieup
 */
@SqlModel(name = "m_tieup", datasource = "ssoDataSource")
public class TieupManager extends AbstractOnDemandLoad<TieupManager> {
	private static final long serialVersionUID = -1948207735364181092L;

	/**
	 * A HashMap, so iteration order is unspecified; if rows share a tieup code, only the one
	 * loaded last remains.
	 */
	private Map<Long, Tieup> tieupMap = new HashMap<Long, Tieup>();

	/**
	 * 連携コードをキーとする有効な連携の一覧を参照する。(読み込み専用)
	 * @return 連携の一覧
	 */
	@ReleatedColumn(queryTableName = "(select * from m_tieup where enable='t') t", releatedColumnName = {})
	public Map<Long, Tieup> getTieupMap() {
		if (!isLoaded("tieupMap")) {
			for (Tieup t : OnDemandLoadModelFactory.<Tieup>loadReleated(this, "tieupMap")) {
				tieupMap.put(t.getTieupCode(), t);
			}
		}
		return tieupMap;
	}
}
