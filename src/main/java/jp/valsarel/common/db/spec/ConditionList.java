/*
 * A list of search conditions that rejects duplicates on each add path shown here, using contains
 * and therefore Condition.equals. It also carries an order by string and an or flag, which are
 * only stored here. toString hands the whole list to the where-clause generator. The static
 * newInstance factories build a one-condition list, defaulting to the "=" operator and no bind
 * variable.
 */
package jp.valsarel.common.db.spec;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 検索条件リストです。<br>
 * 
 * 同じ条件は重複して追加されません。
 */
public class ConditionList extends ArrayList<Condition> {

	/** order by 句。 */
	private String orderby = null;

    /** フィルター条件の集合演算子。 */
    private boolean or = false;

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.util.AbstractCollection#toString()
	 */
	@Override
	public String toString() {
		// The printed form comes from the SQL generator, not from ArrayList's element listing.
		return SqlStatementCreater.generateWhereStatement(this, true);
	}

	@Override
	public boolean add(final Condition e) {
		// A duplicate leaves the list unchanged and returns false, as Collection.add does when
		// nothing is added.
		if (this.contains(e)) {
		    return false;
		}
		return super.add(e);
	}

	@Override
	public void add(final int index, final Condition element) {
        // This overload cannot report a refusal, so a duplicate is silently dropped.
        if (this.contains(element)) {
            return;
        }
		super.add(index, element);
	}

	@Override
	public boolean addAll(final Collection<? extends Condition> c) {
		boolean ret = false;
		// Each element goes through add, so duplicates inside c are also dropped, and the result
		// is true if at least one element was added.
		for (Condition cnd : c) {
			ret |= add(cnd);
		}
		return ret;
	}

	@Override
	public boolean addAll(int index, final Collection<? extends Condition> c) {
		boolean ret = false;
		for (Condition cnd : c) {
	        // The insertion index advances only for added elements, keeping them contiguous in c's
	        // order. For example, inserting [A, B, A] at 0 into [X] gives [A, B, X].
	        if (this.contains(cnd)) {
	            continue;
	        }
		    ret = true;
			super.add(index++, cnd);
		}
		return ret;
	}

	/**
	 * order by句 を引きます。
	 * 
	 * @return order by句
	 */
	public String getOrderby() {
		return this.orderby;
	}

	/**
	 * order by句 を挿します。
	 * 
	 * @param orderby
	 *            order by句
	 */
	public void setOrderby(final String orderby) {
		this.orderby = orderby;
	}

	public static ConditionList newInstance(Class<?> modelClass, final String columnName, final Object columnValue) {
		return newInstance(modelClass, columnName, columnValue, "=", false);
	}

	public static ConditionList newInstance(Class<?> modelClass, final String columnName, final Object columnValue, final String operate) {
		return newInstance(modelClass, columnName, columnValue, operate, false);
	}

	public static ConditionList newInstance(Class<?> modelClass, final String columnName, final Object columnValue, final String operate, final boolean useValiable) {
		final ConditionList cond = new ConditionList();
		// The Condition constructor looks up the property name from the model class's analyser.
		cond.add(new Condition(modelClass, columnName, columnValue, operate, useValiable));
		return cond;
	}

	public static ConditionList newInstance(final String columnName, final String propName, final Object columnValue) {
		return newInstance(columnName, propName, columnValue, "=", false);
	}

	public static ConditionList newInstance(final String columnName, final String propName, final Object columnValue, final String operate) {
		return newInstance(columnName, propName, columnValue, operate, false);
	}

	public static ConditionList newInstance(final String columnName, final String propName, final Object columnValue, final String operate, final boolean useValiable) {
		final ConditionList cond = new ConditionList();
		// The property name is taken as given, with no lookup.
		cond.add(new Condition(columnName, propName, columnValue, operate, useValiable));
		return cond;
	}

    /**
     * フィルター条件の集合演算子 を引きます。
     * @return フィルター条件の集合演算子
     */
    public boolean isOr() {
        return this.or;
    }

    /**
     * フィルター条件の集合演算子 を挿します。
     * @param or フィルター条件の集合演算子
     */
    public void setOr(final boolean or) {
        this.or = or;
    }
}
