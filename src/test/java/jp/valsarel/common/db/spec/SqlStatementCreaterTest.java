/*
 * Checks the SQL text that SqlStatementCreater builds from an AccessUser model and from condition
 * lists, and the duplicate rule of ConditionList. When the last flag is false, values become named
 * parameters taken from property names; when it is true, they become quoted literals. The where
 * clause tests cover nested or-lists and and-lists, values inserted as written, parameter names
 * repeated inside one clause, and empty groups.
 */
package jp.valsarel.common.db.spec;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.User;

import org.junit.Test;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class SqlStatementCreaterTest {

	/**
	 * The id holds a quote, to show the quote doubled in literals. The dates show the literal
	 * timestamp format.
	 */
	private static AccessUser model() throws Exception {
		AccessUser a = OnDemandLoadModelFactory.newInstance(AccessUser.class);
		a.setVerifyUserId("o'k");
		a.setLastUpdate(new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5));
		a.setVerifyStartdate(Timestamp.valueOf("2024-01-01 00:00:00"));
		a.setVerifyEnddate(Timestamp.valueOf("2124-01-01 00:00:00"));
		return a;
	}

	@Test
	public void statementsForAModel() throws Exception {
		AccessUser a = model();
		// This is the fixed column order for m_access_user; the select and the literal insert both
		// follow it.
		String cols = "verify_user_id,enable,last_update,regist_uid,update_uid,verify_enddate,verify_startdate";
		assertEquals("select " + cols + " from m_access_user", SqlStatementCreater.generateSelectStatement(AccessUser.class, false));
		// With no condition, the delete has no where clause.
		assertEquals("delete from m_access_user", SqlStatementCreater.generateDeleteStatement(a, false));
		// The enable column binds to :enableString, not to a property named enable.
		assertEquals("update m_access_user set verify_user_id=:verifyUserId,enable=:enableString,last_update=:lastUpdate,"
				+ "regist_uid=:registUid,update_uid=:updateUid,verify_enddate=:verifyEnddate,verify_startdate=:verifyStartdate",
				SqlStatementCreater.generateUpdateStatement(a, false));
		// With literals, the unset regist and update uids become empty strings, enable becomes 't'
		// and the quote is doubled to 'o''k'.
		assertEquals("insert into m_access_user(" + cols + ") values ('o''k','t','2024-01-02 03:04:05','','',"
				+ "'2124-01-01 00:00:00','2024-01-01 00:00:00')", SqlStatementCreater.generateInsertStatement(a, true));

		// a child row: the parent's link column added, a read-only column left out
		ConditionList link = ConditionList.newInstance(User.class, "user_id", "dbt_a");
		// The excluded last_update is dropped, and user_id is added at the end as :userId from the
		// link list.
		assertEquals("insert into m_access_user(verify_user_id,enable,regist_uid,update_uid,verify_enddate,verify_startdate,user_id)"
				+ " values (:verifyUserId,:enableString,:registUid,:updateUid,:verifyEnddate,:verifyStartdate,:userId)",
				SqlStatementCreater.generateInsertStatement(a, null, null, new String[] { "last_update" }, link, false));
	}

	@Test
	public void whereClauses() throws Exception {
		Analysiser<?> an = OnDemandLoadModelFactory.getAnalyser(Context.class);
		// indexOf ignores an alias prefix and letter case, and returns -1 for a column the model
		// does not have.
		assertEquals(an.indexOf("context_code"), an.indexOf("cu.CONTEXT_CODE"));
		assertEquals(-1, an.indexOf("cu.no_such"));

		ConditionList or = new ConditionList();
		or.setOr(true);
		or.add(new Condition(User.class, "user_name", "a%", "like"));
		// The trailing true inserts the value as written: null becomes "is NULL" with no
		// parameter, and "(select 'x')" on the next user_type condition is pasted in unchanged.
		or.add(new Condition(User.class, "passwd", null, "is", true));
		Calendar cal = new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5);
		ConditionList c = new ConditionList();
		c.add(new Condition(Context.class, "cu.context_code", 5L, ">="));
		c.add(new Condition(or));
		// The second argument names the parameter directly, so it binds as :since, not under a
		// name taken from the column.
		c.add(new Condition("last_update", "since", cal, "<"));
		c.add(new Condition(User.class, "user_type", "(select 'x')", "=", true));

		// cu.context_code binds as :contextCode, and the nested or-list becomes a group in
		// parentheses joined by "or".
		assertEquals("select 1 from t where cu.context_code >= :contextCode and (user_name like :userName or passwd is NULL)"
				+ " and last_update < :since and user_type = (select 'x')",
				SqlStatementCreater.appendWhereStatement("select 1 from t", c, false));
		c.add(new Condition(User.class, "user_id", "o'k"));
		// toString inlines every value: numbers bare, strings quoted with quotes doubled, and the
		// Calendar as a timestamp.
		assertEquals("cu.context_code >= 5 and (user_name like 'a%' or passwd is NULL) and last_update < '2024-01-02 03:04:05'"
				+ " and user_type = (select 'x') and user_id = 'o''k'", c.toString());
		// An empty list leaves the statement unchanged and adds no " where".
		assertEquals("select 1", SqlStatementCreater.appendWhereStatement("select 1", new ConditionList(), false));

		MapSqlParameterSource p = SqlStatementCreater.generateSqlParameterSource(c);
		assertEquals(5L, p.getValue("contextCode"));
		assertEquals("a%", p.getValue("userName"));
		// The Calendar is bound as the same object, not converted.
		assertSame(cal, p.getValue("since"));

		// an or-list on one column keeps each value (a user in several contexts)
		ConditionList codes = new ConditionList();
		codes.setOr(true);
		codes.add(new Condition(Context.class, "cu.context_code", 1L));
		codes.add(new Condition(Context.class, "cu.context_code", 2L));
		c = ConditionList.newInstance(Context.class, "enable", "t");
		c.add(new Condition(codes));
		// When a parameter name is used again, it gets a suffix, here contextCode_2, so both
		// values stay bound.
		assertEquals("enable = :enableString and (cu.context_code = :contextCode or cu.context_code = :contextCode_2)",
				SqlStatementCreater.generateWhereStatement(c, false));
		p = SqlStatementCreater.generateSqlParameterSource(c);
		assertEquals(2L, p.getValue("contextCode_2"));
		assertEquals(1L, p.getValue("contextCode"));
	}

	@Test
	public void emptyNestedLists() throws Exception {
		// a user in no context: the or-list of its codes matches nothing, an empty and-list adds nothing
		ConditionList none = new ConditionList();
		none.setOr(true);
		ConditionList c = ConditionList.newInstance(Context.class, "enable", "t");
		c.add(new Condition(new ConditionList()));
		c.add(new Condition(none));
		// An empty or-list becomes (1=0), and an empty and-list is dropped, so enableString is the
		// only parameter.
		assertEquals("enable = :enableString and (1=0)", SqlStatementCreater.generateWhereStatement(c, false));
		assertEquals(Collections.singleton("enableString"), SqlStatementCreater.generateSqlParameterSource(c).getValues().keySet());
	}

	@Test
	public void conditionListDropsDuplicates() {
		// Two conditions count as equal when their column, value and operator match. add returns
		// false for a duplicate, and the indexed add drops it without a word, which leaves three
		// entries here: x, x with <>, and y.
		ConditionList l = new ConditionList();
		Condition a = new Condition(User.class, "user_id", "x");
		Condition b = new Condition(User.class, "user_name", "n");
		Condition d = new Condition(User.class, "passwd", "p");
		assertTrue(l.add(a));
		assertFalse(l.add(new Condition(User.class, "user_id", "x")));
		assertFalse("useValiable is not compared", l.add(new Condition(User.class, "user_id", "x", "=", true)));
		assertTrue(l.add(new Condition(User.class, "user_id", "x", "<>")));
		assertTrue(l.add(new Condition(User.class, "user_id", "y")));
		l.add(0, new Condition(User.class, "user_id", "y"));
		assertEquals(3, l.size());

		// addAll skips the duplicate x and inserts the rest in order, so b lands at index 1 and d
		// at index 2.
		assertTrue(l.addAll(1, Arrays.asList(b, new Condition(User.class, "user_id", "x"), d)));
		assertEquals(5, l.size());
		assertSame(b, l.get(1));
		assertSame(d, l.get(2));

		ConditionList groups = new ConditionList();
		// Groups are compared as objects, not by content, so two empty groups both stay, while
		// adding the same group again is refused.
		groups.add(new Condition(new ConditionList()));
		groups.add(new Condition(new ConditionList()));
		assertEquals("nested groups are never duplicates", 2, groups.size());
		Condition group = groups.get(0);
		assertFalse("the same group is", groups.add(group));
		assertTrue(groups.remove(group));
		assertEquals(1, groups.size());
	}
}
