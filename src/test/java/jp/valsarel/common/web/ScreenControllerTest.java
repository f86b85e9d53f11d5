/*
 * Calls the screen controllers as beans from NyxTestServer.screens(), the way a dispatcher would.
 * Each call builds a mock GET request with Basic credentials and name/value parameters, and keeps
 * the response for status checks. The tests read the ModelAndView's "res" and "status" maps and
 * check database rows through NyxTestServer.sso(). Data changed by a test is restored in a finally
 * block.
 */
package jp.valsarel.common.web;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxTestServer;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * The screens' controllers as the DispatcherServlet's Spring context joins them.
 */
public class ScreenControllerTest {
	private MockHttpServletResponse response;

	/** user is "id:password" */
	private ModelAndView call(String bean, String user, String... params) throws Exception {
		// The request path is "/portal" followed by the bean name, which starts with "/".
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/portal" + bean);
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		// Parameters alternate name and value.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		// The response is kept in a field so a test can check its status after the call returns.
		response = new MockHttpServletResponse();
		return ((Controller) NyxTestServer.screens().getBean(bean)).handleRequest(request, response);
	}

	@SuppressWarnings("unchecked")
	private static <T> T res(ModelAndView mv, String key) {
		return (T) ((Map<String, Object>) mv.getModel().get("res")).get(key);
	}

	private static String status(ModelAndView mv, String key) {
		return ((Map<?, ?>) mv.getModel().get("status")).get(key).toString();
	}

	@Test
	public void settings() throws Exception {
		// A non-admin still gets the setting view, but with status 401.
		assertEquals("setting", call("/setting.do", "tuser1:pass1", "mode", "sso_connect").getViewName());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response.getStatus());
		// a wrong password is answered as a non-admin, and nothing is saved
		call("/setting.do", "admin:wrong", "mode", "update", "name", "kernel_log_max_day", "value", "99");
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, response.getStatus());
		assertFalse("99".equals(NyxTestServer.sso().queryForObject("select value from m_setting where name='kernel_log_max_day'", String.class)));
		ModelAndView mv = call("/setting.do", "admin:admin", "mode", "sso_connect");
		assertEquals("success", status(mv, "status"));
		assertEquals("PostgreSQL", status(mv, "DatabaseProductName"));
		// the connection tests close their connections
		String idle = "select count(*) from pg_stat_activity where datname=current_database() and state='idle'";
		// Idle sessions are counted before and after the three connection tests; the count must
		// not grow.
		int before = NyxTestServer.sso().queryForObject(idle, Integer.class);
		for (String mode : new String[] {"ca_connect", "sso_connect", "app_connect"}) {
			assertEquals("success", status(call("/setting.do", "admin:admin", "mode", mode), "status"));
		}
		assertTrue(NyxTestServer.sso().queryForObject(idle, Integer.class) <= before);

		NyxSetting setting = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		// The original password is saved so the finally can put it back after the broken one has
		// made app_connect fail.
		String pass = setting.getSettingValue("app_jdbc_pass");
		try {
			assertEquals("success", status(call("/setting.do", "admin:admin", "mode", "update", "name", "app_jdbc_pass", "value", "wrong"), "status"));
			assertEquals("wrong", NyxTestServer.sso().queryForObject("select value from m_setting where name='app_jdbc_pass'", String.class));
			assertEquals("fail", status(call("/setting.do", "admin:admin", "mode", "app_connect"), "status"));
			// Updating an unknown name reports fail, while turning kernel_log_verbose on switches
			// NManagerFactory's verbose flag.
			assertEquals("fail", status(call("/setting.do", "admin:admin", "mode", "update", "name", "no_such_name", "value", "x"), "status"));
			call("/setting.do", "admin:admin", "mode", "update", "name", "kernel_log_verbose", "value", "on");
			assertTrue(NManagerFactory.isVerbose());
		} finally {
			call("/setting.do", "admin:admin", "mode", "update", "name", "app_jdbc_pass", "value", pass);
			call("/setting.do", "admin:admin", "mode", "update", "name", "kernel_log_verbose", "value", "off");
		}
		assertFalse(NManagerFactory.isVerbose());

		// Running ca_init twice succeeds both times and still leaves one keystore row.
		assertEquals("success", status(call("/setting.do", "admin:admin", "mode", "ca_init"), "status"));
		assertEquals("success", status(call("/setting.do", "admin:admin", "mode", "ca_init"), "status"));
		assertEquals(1, (int) NyxTestServer.sso().queryForObject("select count(*) from ca_keystore", Integer.class));
	}

	/**
	 * Only codes from 9000 to 9099 are kept, so other contexts in the database do not change the
	 * result.
	 */
	private static String codes(List<Context> contexts) {
		StringBuilder sb = new StringBuilder();
		for (Context c : contexts) {
			if (c.getContextCode() >= 9000 && c.getContextCode() < 9100) sb.append(c.getContextCode()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void contextChoice() throws Exception {
		// tuser1 sees only 9001, admin sees all three, the section flag narrows the list to 9002,
		// and an unknown user gets the "Infomation" status.
		assertEquals("9001", codes(res(call("/contextChoice.do", "tuser1:pass1", "mode", "search", "search_context", "Test"), "contexts")));
		// the visible types, enabled contexts only; checked types narrow them
		assertEquals("9001 9002 9003", codes(res(call("/contextChoice.do", "admin:admin", "mode", "search", "search_context", "Test"), "contexts")));
		assertEquals("9002", codes(res(call("/contextChoice.do", "admin:admin", "mode", "search", "search_context", "Test", "section", "true"), "contexts")));
		assertEquals("Infomation", status(call("/contextChoice.do", "nobody:x", "mode", "search"), "status"));
	}

	@Test
	public void userChoice() throws Exception {
		// A plain user's search returns only itself, while admin with limit 2 gets exactly two
		// users.
		List<User> users = res(call("/userChoice.do", "tuser4:pass4", "mode", "search", "search_user", "Test User"), "users");
		assertEquals(1, users.size());
		assertEquals("tuser4", users.get(0).getUserId());
		assertEquals(2, ((List<?>) res(call("/userChoice.do", "admin:admin", "mode", "search", "search_user", "Test User", "limit", "2"), "users")).size());
	}

	@Test
	public void address() throws Exception {
		// Before any grant, tuser2 viewing tuser1 gets a disabled form with the email masked.
		ModelAndView mv = call("/address.do", "tuser2:pass2", "mode", "view", "user_id", "tuser1");
		assertEquals(Boolean.TRUE, res(mv, "disable"));
		User user = res(mv, "user");
		assertEquals("********", user.getExt().get("email").getFieldValue());
		assertNotNull(res(mv, "skins"));

		JdbcTemplate sso = NyxTestServer.sso();
		// a wrong password is handled as no user: nothing is saved
		assertEquals("Infomation", status(call("/address.do", "tuser1:wrong", "mode", "editdo", "user_id", "tuser1", "email", "x@y"), "status"));
		assertEquals("t1@example.com", sso.queryForObject("select field_value from m_user_ext where user_id='tuser1' and field_name='email'", String.class));
		try {
			// The second edit replaces the grants from the first: no access-user row is left and
			// one context row holds 9002. Viewing as tuser2 then opens the form and shows the
			// email.
			call("/address.do", "tuser1:pass1", "mode", "editdo", "user_id", "tuser1", "email", "e@example.com", "email_check", "OPEN", "self_check", "OPEN", "user", "tuser2");
			call("/address.do", "tuser1:pass1", "mode", "editdo", "user_id", "tuser1", "email", "e@example.com", "email_check", "OPEN", "self_check", "OPEN", "context", "9002");
			assertEquals(0, (int) sso.queryForObject("select count(*) from m_access_user where user_id='tuser1'", Integer.class));
			assertEquals(9002L, (long) sso.queryForObject("select verify_context_code from m_access_context where user_id='tuser1'", Long.class));

			mv = call("/address.do", "tuser2:pass2", "mode", "view", "user_id", "tuser1");
			assertEquals(Boolean.FALSE, res(mv, "disable"));
			assertEquals("e@example.com", ((User) res(mv, "user")).getExt().get("email").getFieldValue());
		} finally {
			// Restores tuser1's rows: context grants and extra ext rows are deleted, and email and
			// self get their original values and modes back.
			sso.update("delete from m_access_context where user_id='tuser1'");
			sso.update("delete from m_user_ext where user_id='tuser1' and field_name not in ('email', 'self')");
			sso.update("update m_user_ext set field_value=case field_name when 'email' then 't1@example.com' else '' end, field_modify=case field_name when 'email' then 'OPEN' else 'HIDDEN' end where user_id='tuser1'");
		}

		// Searching by context name returns the matching users, and rowcount agrees with the size
		// of the list.
		mv = call("/address.do", "tuser1:pass1", "mode", "searchdo", "context_name_search", "Test Group");
		assertEquals(2, mv.getModel().get("rowcount"));
		assertEquals(2, ((List<?>) res(mv, "users")).size());
	}
}
