/*
 * Tests the enum helpers of the model classes. It covers which ContextTypes are visible and in
 * what order, SiteParamType lookup by its lowercase value, and which SiteTypes each parameter type
 * supports.
 */
package jp.valsarel.common.db.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import jp.valsarel.common.db.model.Context.ContextType;
import jp.valsarel.common.db.model.Site.SiteParamType;
import jp.valsarel.common.db.model.Site.SiteType;

import org.junit.Test;

public class ModelTypeTest {

	@Test
	public void visibleContextTypes() {
		assertArrayEquals(new ContextType[] { ContextType.GROUP, ContextType.SECTION, ContextType.PROJECT },
				ContextType.visibleValues());
		assertFalse(ContextType.SYSTEM.isVisible());
		Map<String, String> map = ContextType.getVisibleMap();
		// The map keeps the visible types in declaration order: group, section, project.
		assertEquals(Arrays.asList("group", "section", "project"), Arrays.asList(map.keySet().toArray()));
		assertFalse(map.containsKey(ContextType.SYSTEM.getValue()));
	}

	@Test
	public void siteParamTypeLookup() {
		for (SiteParamType t : SiteParamType.values()) {
			// Each constant's value is its lowercased name and maps back to the same constant;
			// unknown or null values give null.
			assertSame(t, SiteParamType.getSiteParamType(t.getValue()));
			assertEquals(t.name().toLowerCase(), t.getValue());
		}
		assertNull(SiteParamType.getSiteParamType("unknown"));
		assertNull(SiteParamType.getSiteParamType(null));
	}

	@Test
	public void siteParamTypeSupport() {
		assertTrue(SiteParamType.HTTPMETHODACCEPTS.isSupportSiteType(SiteType.TRIGGER));
		assertFalse(SiteParamType.HTTPMETHODDENIES.isSupportSiteType(SiteType.VALID));
		assertTrue(SiteParamType.INFORMHEADER2PARAM.isSupportSiteType(SiteType.VALID));
		assertFalse(SiteParamType.INFORMHEADER2PARAM.isSupportSiteType(SiteType.TRIGGER));
		for (SiteType s : SiteType.values()) {
			assertTrue(SiteParamType.VALUE.isSupportSiteType(s));
			assertTrue(SiteParamType.LOSEVALUE.isSupportSiteType(s));
		}
		// A null site type is unsupported even for VALUE, which supports every real SiteType.
		assertFalse(SiteParamType.VALUE.isSupportSiteType(null));
	}
}
