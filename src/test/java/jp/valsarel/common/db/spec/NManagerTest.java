/*
 * Integration tests of NManager against the database that BatchTestDb.init prepares, through the
 * "ssoDataSource" factory. They cover saving a User together with its ext, access-user and
 * access-context rows, paged loads, the read-only refusal, transaction frames, the cached
 * NyxSetting and sequence numbering. Every test runs between deletes of the rows whose user_id
 * starts with dbt_. Loads go through a FullAccess viewer with personal admin set. Row counts come
 * from a separate connection, so they show only what was committed.
 */
package jp.valsarel.common.db.spec;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.*;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.BatchTestDb;
import jp.valsarel.common.batch.db.model.BatchSchedule;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.*;

import org.junit.*;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.TransactionStatus;

public class NManagerTest {
	/**
	 * cleanUp deletes from these tables in this order, with m_user last.
	 */
	private static final String[] TABLES = { "m_user_ext", "m_access_user", "m_access_context", "m_user" };
	private final NManager<User> users;
	/**
	 * Models loaded through load() carry this viewer, and a later save stamps its id, dbt_v, as
	 * the update uid.
	 */
	private final FullAccess viewer = new FullAccess();

	public NManagerTest() throws NyxException {
		users = NManagerFactory.getNManager(User.class);
		User v = new User();
		v.setUserId("dbt_v");
		viewer.setSelf(v);
		viewer.setPersonalAdmin(true);
	}

	@BeforeClass
	public static void initDerby() throws Exception {
		BatchTestDb.init();
	}

	@Before
	@After
	public void cleanUp() throws Exception {
		for (String t : TABLES) {
			users.update("delete from " + t + " where user_id like 'dbt_%'", new MapSqlParameterSource());
		}
	}

	// counted on a connection of its own, which sees committed rows only
	private static int rows(String table, String userId) throws Exception {
		try (Connection c = NManagerFactory.getInstance("ssoDataSource").getDataSource().getConnection()) {
			ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table + " where user_id = '" + userId + "'");
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Builds an unsaved User named "name " plus the id, with one Ext per given name, keyed by that
	 * name and valued "v-" plus the name.
	 */
	private static User user(String id, String... extNames) throws NyxException {
		User u = OnDemandLoadModelFactory.newInstance(User.class);
		u.setUserId(id);
		u.setUserName("name " + id);
		for (String p : new String[] { "ext", "accessUser", "accessContext", "contextLink" }) {
			u.setLoaded(p, true);
		}
		for (String f : extNames) {
			Ext e = OnDemandLoadModelFactory.newInstance(Ext.class);
			e.setFieldName(f);
			e.setFieldValue("v-" + f);
			u.getExt().put(f, e);
		}
		return u;
	}

	/**
	 * Clears both grant lists first, so the user ends up with exactly one listed user and one
	 * context code.
	 */
	private static void grant(User u, String userId, long contextCode) throws NyxException {
		u.getAccessUser().clear();
		u.getAccessContext().clear();
		AccessUser au = OnDemandLoadModelFactory.newInstance(AccessUser.class);
		au.setVerifyUserId(userId);
		u.getAccessUser().add(au);
		AccessContext ac = OnDemandLoadModelFactory.newInstance(AccessContext.class);
		ac.setVerifyContextCode(contextCode);
		u.getAccessContext().add(ac);
	}

	/**
	 * Joins the grants with a space after each one; for example, grant(u, "dbt_b", 7) gives "dbt_b
	 * 7 " with a trailing space.
	 */
	private static String granted(User u) {
		String ret = "";
		for (AccessUser a : u.getAccessUser()) ret += a.getVerifyUserId() + " ";
		for (AccessContext a : u.getAccessContext()) ret += a.getVerifyContextCode() + " ";
		return ret;
	}

	/**
	 * Returns null when no row matches, which is what the delete check at the end of the first
	 * test relies on.
	 */
	private User load(String id) throws NyxException {
		return OnDemandLoadModelFactory.loadInstance(User.class, "user_id", id, viewer, false);
	}

	@Test
	public void saveReplacesRelatedRowsAndDeleteRemovesThem() throws Exception {
		User u = user("dbt_a", "self", "email");
		grant(u, "dbt_b", 7);
		users.save(u);

		User loaded = load("dbt_a");
		assertEquals("name dbt_a", loaded.getUserName());
		assertEquals(new HashSet<String>(Arrays.asList("self", "email")), loaded.getExt().keySet());
		assertEquals("v-email", loaded.getExt().get("email").getFieldValue());
		assertEquals("dbt_b 7 ", granted(loaded));

		// The second save renames the user, drops the email Ext, edits self and swaps the grants.
		// The reload then shows that save replaces the related rows rather than adding to them.
		loaded.setUserName("renamed");
		loaded.getExt().remove("email");
		loaded.getExt().get("self").setFieldValue("x");
		grant(loaded, "dbt_c", 8);
		users.save(loaded);

		User reloaded = load("dbt_a");
		assertEquals("renamed", reloaded.getUserName());
		// The update uid comes from the viewer the model was loaded with, and the children get the
		// same value.
		assertEquals("dbt_v", reloaded.getUpdateUid());
		assertEquals(Collections.singleton("self"), reloaded.getExt().keySet());
		assertEquals("x", reloaded.getExt().get("self").getFieldValue());
		assertEquals("children carry the viewer", "dbt_v", reloaded.getExt().get("self").getUpdateUid());
		assertEquals("dbt_c 8 ", granted(reloaded));

		users.delete(reloaded);
		assertNull(load("dbt_a"));
		// Deleting the user also removes its rows from every child table.
		for (String t : TABLES) {
			assertEquals(t, 0, rows(t, "dbt_a"));
		}
	}

	@Test
	public void loadsPagesInOrderAndReadOnlyRefusesSave() throws Exception {
		users.save(user("dbt_a"));
		users.save(user("dbt_b", "self"));
		users.save(user("dbt_c"));
		// Sorted descending, the rows are dbt_c, dbt_b, dbt_a. Offset 1 with limit 1 gives dbt_b,
		// limit -1 gives everything from offset 1 (dbt_b, dbt_a), and limit 0 gives nothing. The
		// true argument loads the models read-only.
		ConditionList cond = ConditionList.newInstance(User.class, "user_id", "dbt_%", "like");
		cond.setOrderby("user_id desc");
		assertEquals(3, users.queryDataCount(cond));
		List<User> page = users.load(cond, viewer, true, 1, 1);
		assertEquals(1, page.size());
		assertEquals("dbt_b", page.get(0).getUserId());
		page = users.load(cond, viewer, true, 1, -1);
		assertEquals(2, page.size());
		assertEquals("dbt_a", page.get(1).getUserId());
		assertTrue(users.load(cond, viewer, true, 0, 0).isEmpty());

		// This is dbt_b, the first row of the limit -1 page, and its Ext children are read-only
		// too.
		User ro = page.get(0);
		assertTrue("children inherit read-only", ro.getExt().get("self").isSessionDisable());
		ro.setUserName("changed");
		try {
			users.save(ro);
			fail("read-only model saved");
		} catch (NyxException e) {
			// refused
		}
		// The stored name is unchanged, so the refused save wrote nothing.
		assertEquals("name dbt_b", load("dbt_b").getUserName());
	}

	@Test
	public void outerFrameDecidesAndFailedSaveLeavesNothing() throws Exception {
		// A save inside a frame opened by begin joins that frame: it can be read inside, and the
		// rollback removes both its user row and its ext row.
		TransactionStatus tx = users.begin();
		try {
			users.save(user("dbt_a", "self"));
			assertNotNull("visible inside the frame", load("dbt_a"));
		} finally {
			users.rollback(tx);
		}
		assertEquals(0, rows("m_user", "dbt_a"));
		assertEquals(0, rows("m_user_ext", "dbt_a"));

		tx = users.begin();
		users.save(user("dbt_b"));
		// The inner save does not commit on its own; only commit of the outer frame makes the row
		// visible to another connection.
		assertEquals("not committed by the inner save", 0, rows("m_user", "dbt_b"));
		users.commit(tx);
		assertEquals(1, rows("m_user", "dbt_b"));

		User bad = user("dbt_c", "self");
		// An Ext with no field name breaks a not-null column. The user row is missing too, so the
		// whole save failed as one unit.
		bad.getExt().put("broken", OnDemandLoadModelFactory.newInstance(Ext.class));
		try {
			users.save(bad);
			fail("ext without a field name saved");
		} catch (NyxException e) {
			// not null violation
		}
		assertEquals(0, rows("m_user", "dbt_c"));
		assertEquals(0, rows("m_user_ext", "dbt_c"));
		// A later save commits straight away, so the failed save left no frame open.
		users.save(user("dbt_d"));
		assertEquals("the failure left no frame open", 1, rows("m_user", "dbt_d"));
	}

	@Test
	public void cachedSettingIsReadAgainAfterSave() throws Exception {
		NyxSetting cached = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		// The cached instance stays the same object until a save; after the save, a fresh read
		// sees the new value.
		assertSame(cached, OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class));
		NManager<NyxSetting> m = NManagerFactory.getNManager(NyxSetting.class);
		NyxSetting s = OnDemandLoadModelFactory.newInstance(NyxSetting.class);
		Setting add = OnDemandLoadModelFactory.newInstance(Setting.class);
		add.setName("dbt_setting");
		add.setValue("v1");
		assertTrue(s.addSettingValue(add));
		try {
			m.save(s);
			assertEquals("v1", OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class).getSettingValue("dbt_setting"));
		} finally {
			// The finally removes the setting and saves again, so the cached copy no longer has
			// it.
			s.removeSetting("dbt_setting");
			m.save(s);
		}
		assertNull(OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class).getSettingValue("dbt_setting"));
	}

	@Test
	public void derbyNumbersFromSequenceAndPages() throws Exception {
		NManager<BatchSchedule> m = NManagerFactory.getNManager(BatchSchedule.class);
		String clear = "delete from t_batch_schedule where batch_task_name = 'dbt_page'";
		long[] ids = new long[3];
		// Each save takes the next id from a sequence, so the three ids are consecutive and
		// currSequence returns the last one.
		for (int i = 0; i < ids.length; i++) {
			BatchSchedule s = OnDemandLoadModelFactory.newInstance(BatchSchedule.class);
			s.setBatchTaskName("dbt_page");
			m.save(s);
			ids[i] = s.getBatchScheduleId();
		}
		try {
			assertEquals(ids[0] + 1, ids[1]);
			assertEquals(ids[1] + 1, ids[2]);
			assertEquals(ids[2], m.currSequence("m_batch_schedule_batch_schedule_id_seq", false));
			ConditionList cond = ConditionList.newInstance(BatchSchedule.class, "batch_task_name", "dbt_page");
			cond.setOrderby("batch_schedule_id desc");
			assertEquals(3, m.queryDataCount(cond));
			// A null viewer is accepted, and paging works here as in the user test: offset 1 with
			// limit 1 gives the middle id.
			List<BatchSchedule> page = m.load(cond, null, true, 1, 1);
			assertEquals(1, page.size());
			assertEquals(ids[1], page.get(0).getBatchScheduleId());
			page = m.load(cond, null, true, 1, -1);
			assertEquals(2, page.size());
			assertEquals(ids[0], page.get(1).getBatchScheduleId());
		} finally {
			m.update(clear, new MapSqlParameterSource());
		}
	}
}
