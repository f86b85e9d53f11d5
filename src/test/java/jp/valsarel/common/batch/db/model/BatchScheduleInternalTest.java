/*
 * Tests BatchScheduleInternal parsing five-field text into sorted value lists and its rejection of
 * malformed text. getNextMinutes and getNextHour return the following allowed value and set up[0]
 * when they wrap past the end.
 */
package jp.valsarel.common.batch.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jp.valsarel.NyxException;

import org.junit.Test;

public class BatchScheduleInternalTest {

	@Test
	public void parsesFiveFieldsIntoSortedLists() throws Exception {
		BatchScheduleInternal in = new BatchScheduleInternal("58-59,0-4/2 12,3 1 * 7");
		boolean[] up = new boolean[1];
		// Example: after 0 the next allowed minute is 2, and after 4 it is 58; after 58 the value
		// wraps to 0 and up[0] is set.
		assertEquals(2, in.getNextMinutes(0, up));
		assertEquals(58, in.getNextMinutes(4, up));
		assertFalse(up[0]);
		assertEquals(0, in.getNextMinutes(58, up));
		assertTrue(up[0]);
		// Hours are given as "12,3" but are looked up in sorted order, so 3 is followed by 12, and
		// 12 wraps to 3.
		assertEquals(12, in.getNextHour(3, up));
		assertEquals(3, in.getNextHour(12, up));
		assertTrue(in.isMatchToDays(1) && !in.isMatchToDays(2));
		assertTrue(in.isMatchToMonths(12) && !in.isMatchToMonths(0));
		// 7 is Sunday and is kept as 0.
		assertTrue(in.isMatchToWeeks(0) && !in.isMatchToWeeks(7));
	}

	@Test(timeout = 10000)
	public void badTextThrows() {
		// Each of these must throw: four fields, hour 24, day 0, month 13, weekday 8, a double
		// range and a zero step.
		for (String text : new String[] { "* * * *", "60 * * * *", "* 24 * * *", "* * 0 * *", "* * * 13 *",
				"* * * * 8", "1-2-3 * * * *", "*/0 * * * *" }) {
			try {
				new BatchScheduleInternal(text);
				fail(text);
			} catch (NyxException expected) {
			}
		}
	}
}
