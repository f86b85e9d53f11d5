package jp.valsarel.common.db.spec;

import java.io.Serializable;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.TextUtility;

/**
 * 検索条件です。<br>
 * columnName と columnValue に対して、 operate で演算子を指定します。
 * useValiable が true の場合、columnValue をバインド変数として使用します。
 */
public class Condition implements Serializable {
    private static final long serialVersionUID = 1L;

    /** テキストユーティリティ */
    private static final TextUtility txtUtil = new TextUtility();

    /** カラム名。 */
    private String columnName;

    /** プロパティ名 */
    private String propName;

    /** 値。 */
    private Object columnValue;

    /** 演算子 */
    private String operate = "=";

    /** 値をバインドとするフラグ。 */
    private boolean useValiable = false;

    /** 一段ネストする場合に使用されます。 */
    private ConditionList nest;

    /**
     * 何も指定しないインスタンスを生成します。
     */
    public Condition() {
    }

    /**
     *
     * @param nest
     */
    public Condition(final ConditionList nest) {
        // A nesting-only condition: column name, value and property name stay null, and operate
        // keeps its default "=".
        this.nest = nest;
    }

    /**
     *
     * @param modelClass
     * @param columnName
     * @param columnValue
     */
    public Condition(final Class<?> modelClass, final String columnName, final Object columnValue) {
        // Defaults to "=" with the value not bound as a variable.
        this(modelClass, columnName, columnValue, "=", false);
    }

    /**
     *
     * @param modelClass
     * @param columnName
     * @param columnValue
     * @param operate
     */
    public Condition(final Class<?> modelClass, final String columnName, final Object columnValue, final String operate) {
        this(modelClass, columnName, columnValue, operate, false);
    }

    /**
     *
     * @param modelClass
     * @param columnName
     *            カラム名
     * @param columnValue
     *            値
     * @param operate
     *            演算子
     * @param useValiable
     *            値をバインド変数化使用する場合 true
     */
    public Condition(final Class<?> modelClass, final String columnName, final Object columnValue, final String operate, final boolean useValiable) {
        // Fields are set before the lookup, so a failed lookup still leaves a usable condition.
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.operate = operate;
        this.useValiable = useValiable;

        // Property name comes from the model's analysis. If the column is not found, or
        // NyxException is thrown, propName stays null.
        try {
            final Analysiser<?> analysiser = OnDemandLoadModelFactory.getAnalyser(modelClass);
            final int ri = analysiser.indexOf(columnName);
            if (ri >= 0) {
                this.propName = analysiser.getResult(ri).getPropName();
            }
        } catch (final NyxException e) {
        }
    }

    /**
     *
     * @param columnName
     * @param propName
     * @param columnValue
     */
    public Condition(final String columnName, final String propName, final Object columnValue) {
        this(columnName, propName, columnValue, "=", false);
    }

    /**
     *
     * @param columnName
     * @param propName
     * @param columnValue
     * @param operate
     */
    public Condition(final String columnName, final String propName, final Object columnValue, final String operate) {
        this(columnName, propName, columnValue, operate, false);
    }

    /**
     *
     * @param columnName
     * @param propName
     * @param columnValue
     * @param operate
     * @param useValiable
     */
    public Condition(final String columnName, final String propName, final Object columnValue, final String operate, final boolean useValiable) {
        // Property name is taken as given; no model lookup is made here.
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.operate = operate;
        this.useValiable = useValiable;

        this.propName = propName;
    }

    /*
     * (非 Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Compares column name, operator, property name, nest and value. useValiable takes no
        // part, so conditions differing only there are equal. nest is compared by identity, so
        // two separate nested groups are never equal.
        if (!(obj instanceof Condition)) {
            return false;
        }

        final Condition cond = (Condition) obj;
        // Both sides' strings pass through nvl, so null and "" are equal.
        if (!txtUtil.nvl(this.columnName).equals(txtUtil.nvl(cond.columnName))) {
            return false;
        }
        if (!txtUtil.nvl(this.operate).equals(txtUtil.nvl(cond.operate))) {
            return false;
        }
        if (!txtUtil.nvl(this.propName).equals(txtUtil.nvl(cond.propName))) {
            return false;
        }
        if (this.nest != cond.nest) {
            return false;
        }
        // Both values null means equal. Only this side null means not equal.
        if ((this.columnValue == null) && (cond.columnValue == null)) {
            return true;
        } else if (this.columnValue == null) {
            return false;
        }
        if (!this.columnValue.equals(cond.columnValue)) {
            return false;
        }
        return true;
    }

    /**
     * カラム名 を引きます。
     *
     * @return カラム名
     */
    public String getColumnName() {
        return this.columnName;
    }

    /**
     * カラム名 を挿します。
     *
     * @param columnName
     *            カラム名
     */
    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    /**
     * 値 を引きます。
     *
     * @return 値
     */
    public Object getColumnValue() {
        return this.columnValue;
    }

    /**
     * 値 を挿します。
     *
     * @param columnValue
     *            値
     */
    public void setColumnValue(final Object columnValue) {
        this.columnValue = columnValue;
    }

    /**
     * 演算子 を引きます。
     *
     * @return 演算子
     */
    public String getOperate() {
        return this.operate;
    }

    /**
     * 演算子 を挿します。
     *
     * @param operate
     *            演算子
     */
    public void setOperate(final String operate) {
        this.operate = operate;
    }

    /**
     * 値をバインドとするフラグ を引きます。
     *
     * @return 値をバインドとするフラグ
     */
    public boolean isUseValiable() {
        return this.useValiable;
    }

    /**
     * 値をバインドとするフラグ を挿します。
     *
     * @param useValiable
     *            値をバインドとするフラグ
     */
    public void setUseValiable(final boolean useValiable) {
        this.useValiable = useValiable;
    }

    /**
     * プロパティ名 を引きます。
     *
     * @return プロパティ名
     */
    public String getPropName() {
        return this.propName;
    }

    /**
     * プロパティ名 を挿します。
     *
     * @param propName
     *            プロパティ名
     */
    public void setPropName(final String propName) {
        this.propName = propName;
    }

    /**
     * ネスト を引きます。
     *
     * @return ネスト
     */
    public ConditionList getNest() {
        return this.nest;
    }

    /**
     * ネスト を挿します。
     *
     * @param nest
     *            ネスト
     */
    public void setNest(final ConditionList nest) {
        this.nest = nest;
    }
}
