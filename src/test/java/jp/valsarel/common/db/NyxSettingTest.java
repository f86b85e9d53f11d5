/*
 * Tests NyxSetting on an in-memory map of four settings that is rebuilt before each test. It
 * covers reading modes, parents and values, the exceptions for setting a missing name, adding and
 * removing settings, and the comma-separated admin lists.
 */
package jp.valsarel.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

public class NyxSettingTest {

	private NyxSetting setting;

	@Before
	public void setUp() {
		// Settings are keyed by their names, the same names NyxSetting reads by.
		Map<String, Setting> map = new TreeMap<String, Setting>();
		map.put("kernel", setting("kernel", "", "title", null));
		map.put("kernel_log_max_day", setting("kernel_log_max_day", "365", "rw", "kernel"));
		map.put("kernel_admin_users", setting("kernel_admin_users", "admin, root", "rw", "kernel"));
		map.put("kernel_personal_admin_users", setting("kernel_personal_admin_users", "", "rw", "kernel"));
		setting = new NyxSetting();
		setting.setSettingMap(map);
	}

	private static Setting setting(String name, String value, String mode, String parent) {
		Setting s = new Setting();
		s.setName(name);
		s.setValue(value);
		s.setMode(mode);
		s.setParent(parent);
		return s;
	}

	@Test
	public void modesAndParents() throws SQLException {
		assertEquals("title", setting.getSettingMode("kernel"));
		assertEquals("kernel", setting.getSettingParent("kernel_log_max_day"));
		// A missing name yields null instead of an exception.
		assertNull(setting.getSettingMode("missing"));
		assertNull(setting.getSettingValue("missing"));

		setting.setSettingMode("kernel_log_max_day", "r");
		setting.setSettingValue("kernel_log_max_day", "30");
		assertEquals("r", setting.getSettingMode("kernel_log_max_day"));
		assertEquals("30", setting.getSettingValue("kernel_log_max_day"));
	}

	@Test
	public void setOnMissingNameThrows() {
		try {
			// Setting a value or modifier on a missing name throws SQLException and does not add
			// the name.
			setting.setSettingValue("missing", "x");
			fail();
		} catch (SQLException e) {
			// 存在しない名前
		}
		try {
			setting.setSettingModify("missing", "text");
			fail();
		} catch (SQLException e) {
			// 存在しない名前
		}
		assertFalse(setting.getSettingMap().containsKey("missing"));
	}

	@Test
	public void addAndRemove() {
		// Adding an existing name returns false and keeps the old value, 365.
		assertFalse(setting.addSettingValue(setting("kernel_log_max_day", "1", "rw", "kernel")));
		assertEquals("365", setting.getSettingValue("kernel_log_max_day"));
		assertTrue(setting.addSettingValue(setting("kernel_new", "v", "rw", "kernel")));
		assertEquals("v", setting.getSettingValue("kernel_new"));

		setting.removeSetting("kernel_new");
		assertNull(setting.getSettingValue("kernel_new"));
		// Once removed, the same name can be added again.
		assertTrue(setting.addSettingValue(setting("kernel_new", "w", "rw", "kernel")));
	}

	@Test
	public void adminLists() {
		// "admin, root" is split on commas with surrounding spaces ignored; "adm" does not match,
		// because whole names are compared.
		assertTrue(setting.isAdmin("admin"));
		assertTrue(setting.isAdmin("root"));
		assertFalse(setting.isAdmin("adm"));
		assertFalse(setting.isAdmin(null));
		assertFalse(setting.isAdmin(""));
		// An empty list matches no one, not even an empty or null name.
		assertFalse(setting.isPersonalAdmin("admin"));
		assertFalse(setting.isPersonalAdmin(""));
		assertFalse(setting.isPersonalAdmin(null));

		// With the list entry gone, isAdmin returns false and does not throw.
		setting.getSettingMap().remove("kernel_admin_users");
		assertFalse(setting.isAdmin("admin"));
	}
}
