/*
 * Base state for an on-demand loaded model of type T. getAccessMode combines the access and access
 * source, and an instance with no access is treated as OPEN. The deleteInsert, sessionDisable and
 * createSt flags and the analysiser are stored and returned as set, with no logic here. A map of
 * loaded columns, keyed by lower-cased column name, lets isLoaded and setLoaded agree regardless
 * of the caller's letter case. getOriginal returns this instance, and equals relies on it when
 * comparing against other OnDemandLoad objects.
 */
package jp.valsarel.common.db.spec;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractOnDemandLoad<T> implements OnDemandLoad<T> {
    /** 解析結果。 transient として扱う。 */
    private transient Analysiser<T> analysiser = null;
    /** アクセス権限。 */
    private Access access;
    /** 参照結果を生成元アクセス権限。 */
    private Access accessSource;
    /** deleteInsertフラグ */
    private boolean deleteInsert = false;

    /** セッションへの参照を不可とするフラグ */
    private boolean sessionDisable = false;

    /** createStフラグ */
    private boolean createSt = false;

    /** ロード実行したカラム名をキーとする連想配列です。 */
    private Map<String, Boolean> loadeds = new HashMap<String, Boolean>();

    /**
     * ハッシュ値で比較します。OnDemandLoad の場合はオリジナルのハッシュ値と比較します。
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument is rejected first, so the hashCode calls below never run on null.
        if (obj == null) {
            return false;
        }
        // For another OnDemandLoad, the comparison uses the hash of whatever that object reports
        // as its original, not the object itself; only hash codes are compared, never fields.
        if (obj instanceof OnDemandLoad) {
            return this.hashCode() == ((OnDemandLoad<?>) obj).getOriginal().hashCode();
        } else {
            return this.hashCode() == obj.hashCode();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.valsarel.common.db.spec.OnDemandLoad#getAccess()
     */
    @Override
    public Access getAccess() { return this.access; }

    /*
     * (非 Javadoc)
     *
     * @see jp.valsarel.common.db.spec.OnDemandLoad#setAccess(jp.valsarel.common.db.spec.Access)
     */
    @Override
    public void setAccess(final Access access) { this.access = access; }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.valsarel.common.db.spec.OnDemandLoad#getAccessSource()
     */
    @Override
    public Access getAccessSource() {
        return this.accessSource;
    }

    /**
     * 参照結果を生成元アクセス権限を設定します。
     *
     * @param accessource
     *            アクセス権限
     */
    @Override
    public void setAccessSource(final Access accessource) {
        this.accessSource = accessource;
    }

    /**
     * アクセスに対するマスク制限を参照します。
     *
     * @return アクセスに対するマスク制限
     */
    @Override
    public Access.Mode getAccessMode() {
        // Without an access object the model is unrestricted; otherwise the access decides, given
        // accessSource. For example, a DenyAccess yields HIDDEN whatever the source.
        if (this.access == null) {
            return Access.Mode.OPEN;
        }
        return this.access.getAccessMode(this.accessSource);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.valsarel.common.db.spec.OnDemandLoad#getAnalysiser()
     */
    @Override
    public Analysiser<T> getAnalysiser() {
        return this.analysiser;
    }

    /**
     * The base implementation is its own original, so equals between two plain instances compares
     * their own hash codes.
     */
    @Override
    public OnDemandLoad<T> getOriginal() {
        return this;
    }

    @Override
    public boolean isDeleteInsert() {
        return this.deleteInsert;
    }

    @Override
    public void setDeleteInsert(final boolean deleteInsert) {
        this.deleteInsert = deleteInsert;
    }

    @Override
    public boolean isSessionDisable() {
        return this.sessionDisable;
    }

    @Override
    public void setAnalysiser(final Analysiser<T> analysiser) {
        this.analysiser = analysiser;
    }

    @Override
    public void setSessionDisable(final boolean sessionDisable) {
        this.sessionDisable = sessionDisable;
    }

    /**
     * Empty hook in the base class; nothing here depends on it being called.
     */
    @Override
    public void preset() {
    }

    /**
     * 指定カラムが既にロード済みかどうかを確認します。
     * <p>
     * カラム名は小文字にして比較します。
     * @param columnName カラム名
     * @return ロード済みの場合 true
     */
    @Override
    public boolean isLoaded(final String columnName) {
        // Lower-casing makes "USER_ID" and "user_id" the same key; a null column name throws
        // NullPointerException here.
        final Boolean loaded = this.loadeds.get(columnName.toLowerCase());
        if (loaded == null) {
            // A column never passed to setLoaded counts as not loaded.
            return Boolean.FALSE;
        } else {
            return loaded;
        }
    }

    /** ロード処理後の状態を格納します。<p>
     * カラム名は小文字にして格納します。
     * @param columnName カラム名
     * @param loaded ロード済みの場合 true
     */
    @Override
    public void setLoaded(String columnName, final boolean loaded) {
        // Storing false keeps the key, but isLoaded then answers false exactly as for an absent
        // column.
        this.loadeds.put(columnName.toLowerCase(), loaded);
    }

    @Override
    public boolean isCreateSt() { return this.createSt; }

    @Override
    public void setCreateSt(final boolean createSt) { this.createSt = createSt; }
}
