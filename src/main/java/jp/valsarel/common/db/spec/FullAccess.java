/*
 * Access that gives OPEN for every request. Unlike DenyAccess, its mask and admin flags start
 * false and can be changed through the setters, but getAccessMode does not read them.
 */
package jp.valsarel.common.db.spec;

/**
 * 内部アクセス＝完全アクセス
 *
 */
public class FullAccess implements Access {

    /** 操作権 */
    private Object self;

    /** マスクフラグ */
    private boolean mask = false;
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

    @Override
    public void setAdmin(final boolean admin) {
        this.admin = admin;
    }

    @Override
    public void setMask(final boolean mask) {
        this.mask = mask;
    }

    @Override
    public void setPersonalAdmin(final boolean personalAdmin) { this.personalAdmin = personalAdmin; }

    @Override
    public void setSelf(final Object self) { this.self = self; }

    /**
     * The source access and this object's flags are ignored, so the result is always OPEN.
     */
    @Override
    public Mode getAccessMode(final Access sourceAccess) { return Mode.OPEN; }
}
