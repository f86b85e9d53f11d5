/*
 * Access that gives HIDDEN for every request, whatever the source access. Its mask stays true and
 * both admin flags stay false, because their setters ignore the argument. Only self can be
 * changed.
 */
package jp.valsarel.common.db.spec;

/**
 * 内部アクセス＝拒否アクセス
 *
 *  すべてのアクセスに対して、非表示(HIDDEN)を返します。
 */
public class DenyAccess implements Access {

    /** 操作権 */
    private Object self;

    /** マスクフラグ */
    private boolean mask = true;
    /** 管理者権限フラグ */
    private boolean admin = false;
    /** 個別管理権限フラグ */
    private boolean personalAdmin = false;

    @Override
    public Object getSelf() { return this.self; }

    @Override
    public boolean isAdmin() {
        return this.admin;
    }

    @Override
    public boolean isMask() {
        return this.mask;
    }

    @Override
    public boolean isPersonalAdmin() { return this.personalAdmin; }

    /** 権限は変更できないため、何もしません。 */
    @Override
    public void setAdmin(final boolean admin) {
    }

    /** マスクは変更できないため、何もしません。 */
    @Override
    public void setMask(final boolean mask) {
    }

    /** 権限は変更できないため、何もしません。 */
    @Override
    public void setPersonalAdmin(final boolean personalAdmin) {
    }

    @Override
    public void setSelf(final Object self) { this.self = self; }

    /**
     * The source access is ignored, so no caller setting can open a model that uses this access.
     */
    @Override
    public Mode getAccessMode(final Access sourceAccess) { return Mode.HIDDEN; }
}
