/*
 * Drives the command line (RpcCommandManager) and the Sso XML-RPC handlers against the running
 * NyxTestServer. The cli helper captures what a command prints, and rpc sends one call through
 * NyxXmlClient. Each test then checks the printed text, the returned models, or rows read through
 * NyxTestServer.sso(). Tests that change settings, log rows or the access list restore them in
 * finally blocks, so later tests see the server's usual data.
 */
package jp.valsarel.common.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.XMLDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.NyxTestServer;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.log.LoggerUtil;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.pkg.cli.RpcCommandManager;

import org.apache.xmlrpc.client.XmlRpcHttpTransportException;
import org.junit.Before;
import org.junit.Test;

/**
 * The command line and the XML-RPC handlers, through NyxXmlRpcServlet of the test server.
 */
public class NyxXmlRpcServletTest {
	private String url;

	@Before
	public void start() throws Exception {
		url = NyxTestServer.url() + "/xmlrpc";
	}

	private Object rpc(String method, Object... params) throws NyxException {
		// Each call uses a new client aimed at the server's xmlrpc path.
		return new NyxXmlClient().xmlrpc(url, method, params);
	}

	/** Runs the command line against the test server and returns what it printed (out and err). */
	private static String cli(String... args) throws Exception {
		// The header arguments are added after the caller's own, so every command reaches this
		// test server.
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "-nyxheader";
		all[args.length + 1] = NyxTestServer.xmlrpcHeader();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard out and error both go into one UTF-8 buffer, and the finally puts the real
		// streams back even when a command throws.
		PrintStream out = System.out, err = System.err, p = new PrintStream(buf, true, "UTF-8");
		System.setOut(p);
		System.setErr(p);
		try {
			RpcCommandManager manager = new RpcCommandManager();
			manager.init(all);
			manager.execute(all);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString("UTF-8");
	}

	private static void assertPrints(String text, String printed) {
		assertTrue(printed, printed.contains(text));
	}

	/**
	 * Users give their id and anything else is read as a Context code; for example, two users give
	 * "tuser2 tuser3".
	 */
	private static String ids(Object[] models) {
		StringBuilder sb = new StringBuilder();
		for (Object m : models) {
			sb.append(m instanceof User ? ((User) m).getUserId() : String.valueOf(((Context) m).getContextCode())).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void getNyxPrintsTheSettingsTable() throws Exception {
		String out = cli("-getnyx");
		// (?s) lets the match run across lines; each column's text is padded with spaces up to the
		// next '|'.
		assertTrue(out, out.matches("(?s).*\\|edit *\\|category *\\|name *\\|value *\\|.*"));
		assertTrue(out, out.matches("(?s).*\\|rw *\\|kernel *\\|kernel_auth_realm *\\|Nyx *\\|.*"));
		assertPrints("Command successed.", out);
	}

	@Test
	public void setNyxSavesAndPrintsRefusals() throws Exception {
		try {
			// Adds t_cli, sets its value, then sets its mode to r. The table then shows it with
			// mode r and an empty category.
			assertPrints("Add Name Successed.", cli("-setnyx", "-name", "t_cli", "-value", "v1", "-mode", "addname"));
			assertPrints("Set Value Successed.", cli("-setnyx", "-name", "t_cli", "-value", "v2"));
			assertPrints("Set Mode Successed.", cli("-setnyx", "-name", "t_cli", "-value", "r", "-mode", "setmode"));
			String table = cli("-getnyx");
			assertTrue(table, table.matches("(?s).*\\|r *\\| *\\|t_cli *\\|v2 *\\|.*"));

			// Each refusal is printed: adding a name that exists, writing an entry whose mode is
			// r, writing a missing name, and writing the title entry kernel, which also prints
			// "Command failed.". The stored value stays v2.
			assertPrints("Found name.(t_cli)", cli("-setnyx", "-name", "t_cli", "-value", "x", "-mode", "addname"));
			assertPrints("Not write name.(t_cli)", cli("-setnyx", "-name", "t_cli", "-value", "x"));
			assertPrints("Not found name.(t_none)", cli("-setnyx", "-name", "t_none", "-value", "x"));
			String title = cli("-setnyx", "-name", "kernel", "-value", "x");
			assertPrints("This title name.(kernel)", title);
			assertPrints("Command failed.", title);
			assertEquals("v2", NyxTestServer.sso().queryForObject("select value from m_setting where name='t_cli'", String.class));
		} finally {
			NyxTestServer.sso().update("delete from m_setting where name='t_cli'");
			// Deleting the row is not enough on its own: the cached NyxSetting is reloaded so that
			// no later test sees t_cli.
			OnDemandLoadModelFactory.initCashedInstance(NyxSetting.class);
		}
	}

	@Test
	public void bkNyxWritesTheSettingsMapAsXml() throws Exception {
		File file = new File("target", "bknyx-test.xml");
		// The old file is deleted first, so only this run's output can be decoded.
		file.delete();
		assertPrints("Command successed.", cli("-bknyx", "-file", file.getPath()));
		XMLDecoder decoder = new XMLDecoder(new FileInputStream(file));
		// The file holds a single Map from setting name to Setting, which carries both the value
		// and the mode.
		Map<?, ?> map = (Map<?, ?>) decoder.readObject();
		decoder.close();
		file.delete();
		assertEquals("Nyx", ((Setting) map.get("kernel_auth_realm")).getValue());
		assertEquals("title", ((Setting) map.get("kernel")).getMode());
	}

	@Test
	public void logImportReadsDatedFilesAndDropsOldRows() throws Exception {
		// Nano-time values make the session mark and the file name unique, so only this run's rows
		// are matched.
		String mark = "cli" + System.nanoTime();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File log = new File(LoggerUtil.getLogDir(NyxException.logger), "nyx.kernel.log." + today + "-" + System.nanoTime());
		String line = "[INFO ] %s : gate:7ms Type=BASIC_AUTH Use=- User=tuser1 Client=127.0.0.1 Trigger=[GET]http://localhost/portal/gate/plain ValidSite=- Cause=test Session=%s\n";
		String now = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date());
		// The log holds a current entry, a continuation line, and an old entry whose session is
		// the mark plus "old". The query matches both marks, so the single result shows the old
		// entry was dropped and the continuation line did not break the import.
		Files.write(log.toPath(), (String.format(line, now, mark) + "a stack trace line\n" + String.format(line, "2001/02/03-04:05:06", mark + "old")).getBytes(StandardCharsets.UTF_8));
		try {
			assertPrints("Import nyxlog to database. : success", cli("-logimport"));
			// After a successful import, the log file is gone.
			assertFalse(log.exists());
			assertEquals("[" + mark + "]", NyxTestServer.sso().queryForList("select session from t_log where session like ? and auth_user_id='tuser1' and act_ms=7", String.class, mark + "%").toString());
		} finally {
			log.delete();
			NyxTestServer.sso().update("delete from t_log where session like ?", mark + "%");
		}

		// An unknown option prints the usage text.
		assertPrints("usage: Orbitgate cli", cli("-nosuchcommand"));
	}

	@Test
	public void unlistedClientIsForbidden() throws Exception {
		NyxSetting setting = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		String access = setting.getSettingValue("kernel_xmlrpc_access");
		// With a single address that is not the client's, the servlet answers 403, which arrives
		// as the cause of the NyxException. The finally restores the cached value.
		setting.setSettingValue("kernel_xmlrpc_access", "192.0.2.1");
		try {
			rpc("Sso.getPortalSetting", "t_portal");
			fail();
		} catch (NyxException e) {
			assertEquals(HttpServletResponse.SC_FORBIDDEN, ((XmlRpcHttpTransportException) e.getCause()).getStatusCode());
		} finally {
			setting.setSettingValue("kernel_xmlrpc_access", access);
		}
	}

	@Test
	public void checkUser() throws Exception {
		// Only a matching password gives true; a wrong password or an unknown user gives false.
		assertEquals(true, rpc("Sso.checkUser", "tuser1", "pass1"));
		assertEquals(true, rpc("Sso.checkUser", "tuser2", "pass2"));
		assertEquals(false, rpc("Sso.checkUser", "tuser1", "pass2"));
		assertEquals(false, rpc("Sso.checkUser", "tuser3", "pass3"));
	}

	@Test
	public void checkContextUser() throws Exception {
		// The context argument may list several codes separated by commas; tuser1 passes with
		// "9002,9001" but fails with 9003 alone.
		assertEquals(true, rpc("Sso.checkContextUser", "tuser1", "pass1", "9002,9001"));
		assertEquals(true, rpc("Sso.checkContextUser", "tuser2", "pass2", "9002"));
		assertEquals(true, rpc("Sso.checkContextUser", "tuser4", "pass4", "9001"));
		assertEquals(false, rpc("Sso.checkContextUser", "tuser1", "pass1", "9003"));
	}

	@Test
	public void getUser() throws Exception {
		// The returned model is the user named by the second id.
		User user = (User) rpc("Sso.getUser", "tuser1", "tuser2");
		assertEquals("tuser2", user.getUserId());
		assertEquals("Test User Two", user.getUserName());
	}

	@Test
	public void getUsersPages() throws Exception {
		ConditionList cond = ConditionList.newInstance(User.class, "user_id", "tuser%", "like");
		cond.setOrderby("user_id");
		// Sorted by id, offset 1 with limit 2 skips the first match and returns the next two.
		assertEquals("tuser2 tuser3", ids((Object[]) rpc("Sso.getUsers", cond, 1, 2)));
	}

	@Test
	public void getContextLoadsRelationsWhenAsked() throws Exception {
		// Without the fourth argument the relations stay unloaded; with "true", bridge, user and
		// owner are all loaded.
		Context plain = (Context) rpc("Sso.getContext", "admin", 9001L);
		assertEquals("Test Group A", plain.getContextName());
		assertFalse(plain.isLoaded("bridge"));

		Context context = (Context) rpc("Sso.getContext", "admin", 9001L, "true");
		assertTrue(context.isLoaded("bridge") && context.isLoaded("user") && context.isLoaded("owner"));
		assertEquals(9003L, context.getBridge().iterator().next().getContextCode());
		TreeSet<String> users = new TreeSet<String>();
		for (User u : context.getUser()) {
			users.add(u.getUserId());
		}
		assertEquals("[tuser1, tuser3]", users.toString());
		assertEquals("tuser1", context.getOwner().getUserId());

		try {
			// The code must arrive as a Long; a String is rejected with a type message.
			rpc("Sso.getContext", "admin", "9001");
			fail();
		} catch (NyxException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("isn't java.lang.Long type"));
		}
	}

	@Test
	public void getContextssPages() throws Exception {
		ConditionList cond = ConditionList.newInstance(Context.class, "context_name", "Test %", "like");
		cond.setOrderby("context_code");
		// The same paging applies: of the contexts whose names start with "Test ", sorted by code,
		// offset 1 with limit 2 gives the second and third.
		assertEquals("9002 9003", ids((Object[]) rpc("Sso.getContextss", cond, 1, 2)));
	}

	@Test
	public void getPortalSetting() throws Exception {
		assertEquals("portal value", ((PortalSetting) rpc("Sso.getPortalSetting", "t_portal")).getValue());
	}

	@Test
	public void checkAuthMatchesRulePaths() throws Exception {
		String base = NyxTestServer.url();
		// The gate/plain page falls under a rule and gives true, while the top page does not.
		assertEquals(true, rpc("Sso.checkAuth", base + "/gate/plain/page.jsp?a=1", "/portal/gate/plain/page.jsp", "a=1"));
		assertEquals(false, rpc("Sso.checkAuth", base + "/top.jsp", "/portal/top.jsp", ""));
	}
}
