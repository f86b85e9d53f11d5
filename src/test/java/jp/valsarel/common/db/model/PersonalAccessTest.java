/*
 * Tests how a User's PersonalAccess picks the mode another viewer gets, and how an access source
 * feeds Ext.preset. The user helper builds users in memory, with no database involved. It marks
 * each relation property as loaded, then fills in one listed user id and one context code. The
 * owner in the first test is matched against several such viewers. The later tests check
 * DenyAccess and FullAccess, and the uid stamping done by preset.
 */
package jp.valsarel.common.db.model;

import static org.junit.Assert.*;

import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Access.Mode;
import jp.valsarel.common.db.spec.DenyAccess;
import jp.valsarel.common.db.spec.FullAccess;

import org.junit.Test;

public class PersonalAccessTest {

	/**
	 * The id argument becomes the user id, listed becomes the only verify user id in its
	 * access-user list, and context becomes the only verify context code.
	 */
	private static User user(String id, String listed, long context) {
		User u = new User();
		u.setUserId(id);
		for (String p : new String[] { "ext", "accessUser", "accessContext", "contextLink" }) {
			u.setLoaded(p, true);
		}
		AccessUser au = new AccessUser();
		au.setVerifyUserId(listed);
		u.setAccessUser(java.util.Collections.singleton(au));
		AccessContext ac = new AccessContext();
		ac.setVerifyContextCode(context);
		u.getAccessContext().add(ac);
		return u;
	}

	@Test
	public void modesFollowTheViewersListsThenTheSelfExt() {
		// The owner lists only dbt_x and context 0, is linked to context 7, and has a "self" Ext
		// whose field modify is "mask".
		User owner = user("dbt_o", "dbt_x", 0);
		ContextLink link = new ContextLink();
		link.setContextCode(7);
		owner.getContextLink().add(link);
		Ext self = new Ext();
		self.setFieldModify("mask");
		owner.getExt().put("self", self);
		PersonalAccess pa = (PersonalAccess) owner.getAccess();

		// Each viewer opens in a different way: the first has the owner's own id, the second lists
		// dbt_o, and the third has context 7, which matches the owner's link.
		Access[] open = { user("dbt_o", "dbt_x", 8).getAccess(), user("dbt_l", "dbt_o", 8).getAccess(),
				user("dbt_c", "dbt_x", 7).getAccess() };
		for (Access a : open) {
			assertEquals(((User) a.getSelf()).getUserId(), Mode.OPEN, pa.getAccessMode(a));
			assertTrue(pa.canAccess(a));
		}

		// The stranger matches neither the id, the list nor the context, so the self Ext's "mask"
		// decides the mode, and canAccess is false for MASK.
		User stranger = user("dbt_s", "dbt_x", 8);
		assertEquals(Mode.MASK, pa.getAccessMode(stranger.getAccess()));
		assertFalse(pa.canAccess(stranger.getAccess()));
		owner.setAccessSource(stranger.getAccess());
		assertEquals(Mode.MASK, owner.getAccessMode());
		// With no self Ext the mode falls to HIDDEN, and the personal admin flag then overrides it
		// to OPEN.
		owner.getExt().clear();
		assertEquals(Mode.HIDDEN, owner.getAccessMode());
		stranger.getAccess().setPersonalAdmin(true);
		assertEquals(Mode.OPEN, owner.getAccessMode());
		assertTrue(pa.canAccess(stranger.getAccess()));

		FullAccess notAUser = new FullAccess();
		notAUser.setSelf("dbt_o");
		// A null access, or one whose self is a string rather than a User, is HIDDEN even when
		// that string equals the owner's id.
		for (Access a : new Access[] { null, notAUser }) {
			assertEquals(Mode.HIDDEN, pa.getAccessMode(a));
			assertFalse(pa.canAccess(a));
		}
	}

	@Test
	public void denyHidesAndFullOpensWhateverTheSource() {
		// Both fixed accesses ignore the source, whether it is null or a real user.
		for (Access source : new Access[] { null, user("dbt_v", "dbt_x", 0).getAccess() }) {
			assertEquals(Mode.HIDDEN, new DenyAccess().getAccessMode(source));
			assertEquals(Mode.OPEN, new FullAccess().getAccessMode(source));
		}
		// An Ext decides by its own access, not by its source: Deny as the source still gives
		// OPEN, while Deny as its own access gives HIDDEN.
		Ext ext = new Ext();
		ext.setAccessSource(new DenyAccess());
		assertEquals("no access of its own is open", Mode.OPEN, ext.getAccessMode());
		ext.setAccess(new DenyAccess());
		assertEquals(Mode.HIDDEN, ext.getAccessMode());
	}

	@Test
	public void presetStampsTheUpdatingUser() {
		// The editor's own regist uid must not be copied; only its user id is stamped.
		User editor = user("dbt_e", "dbt_x", 0);
		editor.setRegistUid("dbt_someone");

		Ext fresh = new Ext();
		fresh.setAccessSource(editor.getAccess());
		// On a fresh Ext, preset fills both the update and the regist uid from the source's user
		// id.
		fresh.preset();
		assertEquals("dbt_e", fresh.getUpdateUid());
		assertEquals("dbt_e", fresh.getRegistUid());

		Ext kept = new Ext();
		kept.setRegistUid("dbt_first");
		kept.setUpdateUid("dbt_first");
		kept.setAccessSource(editor.getAccess());
		// An existing regist uid is kept, while the update uid is always replaced by the editor's
		// id.
		kept.preset();
		assertEquals("dbt_e", kept.getUpdateUid());
		assertEquals("dbt_first", kept.getRegistUid());

		FullAccess system = new FullAccess();
		system.setSelf("dbt_system");
		// A source whose self is not a User, and then a null source, both leave the update uid at
		// dbt_e.
		kept.setAccessSource(system);
		kept.preset();
		kept.setAccessSource(null);
		kept.preset();
		assertEquals("dbt_e", kept.getUpdateUid());
	}
}
