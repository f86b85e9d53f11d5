/*
 * Sends real HTTP requests to /gate/<path> on the test server without following redirects. Each
 * rule's outcome is read as the host in the Location header, or as 401 plus the challenge. The
 * field last keeps the latest connection, so a test can inspect its headers after gate returns.
 * The final test copies the live log into a dated file, runs importLog, and finds the row by a
 * query marker.
 */
package jp.valsarel.pkg.sso.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import jp.valsarel.NyxException;
import jp.valsarel.NyxTestServer;
import jp.valsarel.common.db.model.Log;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.log.LoggerUtil;

import org.junit.Test;

/**
 * One request a kind of auth rule through NyxAuthGateServlet (/portal/gate/*) of the test server.
 */
public class NyxAuthGateServletTest {
	/**
	 * Every gate call replaces this, so read its headers before the next call.
	 */
	private HttpURLConnection last;

	/**
	 * Sends a request to the gate: Basic auth when user ("id:pass") is given, a POSTed form when body is
	 * given. Returns the redirect's host, or "401 " and the challenge.
	 */
	private String gate(String path, String user, String body, String cookie) throws Exception {
		// The path may carry a query string, for example param?key=k1.
		last = (HttpURLConnection) new URL(NyxTestServer.url() + "/gate/" + path).openConnection();
		// Redirects are not followed, so a 302's Location header stays readable.
		last.setInstanceFollowRedirects(false);
		if (user != null) {
			// The credentials "tuser1:pass1" are Base64-encoded as given and sent as Basic auth.
			last.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		if (cookie != null) {
			last.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			// setDoOutput makes HttpURLConnection send a POST instead of a GET.
			last.setDoOutput(true);
			last.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = last.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Asking for the status is what actually sends the request.
		int status = last.getResponseCode();
		// Only a 302 counts as a redirect; a 200 would come back as "200 null".
		if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
			return new URL(last.getHeaderField("Location")).getHost();
		}
		return status + " " + last.getHeaderField("WWW-Authenticate");
	}

	private String gate(String path, String user) throws Exception {
		return gate(path, user, null, null);
	}

	/**
	 * This is the reply to expect when a rule asks the client for Basic credentials again.
	 */
	private static final String ASK = "401 Basic realm=\"Nyx\"";

	@Test
	public void contextRule() throws Exception {
		assertEquals("valid.example", gate("plain", "tuser1:pass1"));
		assertEquals("valid.example", gate("plain", "tuser4:pass4"));
		assertEquals("fail.example", gate("plain", "tuser2:pass2"));
		assertEquals("fail.example", gate("plain", "tuser3:pass3"));
		// Sending no credentials at all also leads to the failure site.
		assertEquals("fail.example", gate("plain", null));
	}

	@Test
	public void userRuleWithoutFailureSiteAsksAgain() throws Exception {
		assertEquals("valid.example", gate("user", "tuser2:pass2"));
		// This rule has no failure site, so a refused user gets the challenge instead of a
		// redirect.
		assertEquals(ASK, gate("user", "tuser1:pass1"));
	}

	@Test
	public void formRuleKeepsTheUserInTheSession() throws Exception {
		assertEquals("valid.example", gate("form", null, "nyx_uid=tuser1&nyx_upw=pass1", null));
		// Only the name=value part of the session cookie is kept and replayed on the next request.
		String cookie = last.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals("valid.example", gate("form", null, null, cookie));
		// Without the cookie the session user is gone, so the request fails.
		assertEquals("fail.example", gate("form", null, null, null));
		assertEquals("fail.example", gate("form", null, "nyx_uid=tuser2&nyx_upw=pass2", null));
	}

	@Test
	public void paramRuleFillsTheValidSiteParams() throws Exception {
		assertEquals("param.example", gate("param", "tuser1:pass1", "key=k1&q=hello", null));
		String query = new URL(last.getHeaderField("Location")).getQuery();
		String mail = NyxTestServer.sso().queryForObject("select field_value from m_user_ext where user_id='tuser1' and field_name='email'", String.class);
		// The mail value is URL-encoded here so that it matches the form it takes in the query.
		for (String p : new String[] {"app=nyx", "from=hello", "uid=tuser1", "upw=pass1", "mail=" + URLEncoder.encode(mail, "UTF-8"), "aext=A1", "q=hello"}) {
			// Wrapping the query in & on both sides means q=hello matches only as a whole
			// parameter, not as part of aq=hello2.
			assertTrue(query, ("&" + query + "&").contains("&" + p + "&"));
		}
		// The key parameter selects the rule and is not passed on to the valid site.
		assertTrue(query, !("&" + query).contains("&key="));

		assertEquals("fail.example", gate("param", "tuser2:pass2", "key=k1", null));
		assertEquals(ASK, gate("param", "tuser1:pass1", "key=other", null));
		// a GET's query is read too
		assertEquals(ASK, gate("param?key=other", "tuser1:pass1"));
		assertEquals("fail.example", gate("param?key=k1", "tuser2:pass2"));
		assertEquals("param.example", gate("param?key=k1&q=hi", "tuser1:pass1"));
		query = new URL(last.getHeaderField("Location")).getQuery();
		// The q=hi from the GET query must appear once, not twice.
		assertTrue(query, !("&" + query).contains("&key=") && query.indexOf("q=hi") == query.lastIndexOf("q=hi"));
	}

	@Test
	public void listenRuleLetsRightAndWrongUsersThrough() throws Exception {
		assertEquals("valid.example", gate("listen", null, "u=tuser1&p=pass1", null));
		// The posted user name is carried on to the valid site's query.
		assertTrue(last.getHeaderField("Location"), new URL(last.getHeaderField("Location")).getQuery().contains("u=tuser1"));
		// The listen rule redirects to the valid site even for a user other rules refuse.
		assertEquals("valid.example", gate("listen", null, "u=tuser2&p=pass2", null));
		// a rule without a failure site
		assertEquals("valid.example", gate("nofail", null, "u=tuser2&p=pass2", null));
	}

	@Test
	public void passedRuleNeedsNoUser() throws Exception {
		assertEquals("valid.example", gate("passed", null));
	}

	@Test
	public void tieupRulesAskTheServer() throws Exception {
		assertEquals("valid.example", gate("tieup", "tuser2:pass2"));
		// The same user with a wrong password is sent to the failure site.
		assertEquals("fail.example", gate("tieup", "tuser2:pass1"));

		assertEquals("valid.example", gate("ctxtieup", "tuser2:pass2"));
		assertEquals("fail.example", gate("ctxtieup", "tuser1:pass1"));
	}

	@Test
	public void methodLimitRefusesPost() throws Exception {
		assertEquals("valid.example", gate("method", "tuser1:pass1"));
		// The same credentials sent with a POST body get the challenge.
		assertEquals(ASK, gate("method", "tuser1:pass1", "a=1", null));
	}

	@Test
	public void ticketUserOnItsOwnUrl() throws Exception {
		assertEquals("valid.example", gate("ticket", "tticket:ticket"));
		assertEquals(ASK, gate("ticket", "tticket:wrong"));
	}

	@Test
	public void gateLineIsImportedIntoTheLogTable() throws Exception {
		String mark = String.valueOf(System.nanoTime());
		assertEquals("valid.example", gate("plain?mark=" + mark, "tuser1:pass1"));
		File dir = LoggerUtil.getLogDir(NyxException.logger);
		// The date and mark suffix follow the dated-file naming that the import reads.
		File dated = new File(dir, "nyx.kernel.log." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-" + mark);
		// The current log is copied, so the import sees the line just written by the gate.
		Files.copy(new File(dir, "nyx.kernel.log").toPath(), dated.toPath());
		// before is the highest seq, or 0 on an empty table, so only rows above it belong to this
		// test.
		long before = NyxTestServer.sso().queryForObject("select coalesce(max(seq), 0) from t_log", Long.class);
		try {
			((Log.LogManager) NManagerFactory.getNManager(Log.class)).importLog();
			// queryForMap needs exactly one row whose trigger_url ends with this test's mark.
			Map<String, Object> row = NyxTestServer.sso().queryForMap("select * from t_log where seq>? and trigger_url like ?", before, "%mark=" + mark);
			assertEquals("gate", row.get("act"));
			assertEquals("BASIC_AUTH", row.get("auth_type"));
			assertEquals("tuser1", row.get("auth_user_id"));
			assertEquals("GET", row.get("trigger_method"));
			assertTrue(row.toString(), row.get("valid_url").toString().startsWith("http://valid.example"));
			assertTrue(row.toString(), row.get("cause").toString().contains("[Auth-Success]"));
		} finally {
			dated.delete();
			// Every row above before is removed, including any other lines imported from the
			// copied log.
			NyxTestServer.sso().update("delete from t_log where seq>?", before);
		}
	}
}
