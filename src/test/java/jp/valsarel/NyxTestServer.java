/*
 * Starts the web application found in the directory named by the nyx.webapp system property, in an
 * embedded Jetty at /portal. The server starts on the first call to any accessor, after
 * testdata.sql is loaded into the SSO database, and later calls reuse it. url is synchronized so
 * concurrent callers start only one server. The other accessors call url first so the server and
 * its servlet context exist before they are read.
 */
package jp.valsarel;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Scanner;

import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.TieupManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * The web application (WEB-INF/web.xml, with its JSPs) in an embedded Jetty at /portal, started once per test JVM,
 * with the made-up SSO data of testdata.sql in the PostgreSQL database of conf/nyx.conf.
 */
public class NyxTestServer {
	private static WebAppContext webapp;
	private static int port;

	public static synchronized String url() throws Exception {
		if (webapp == null) {
			// Binding to port 0 makes the system pick a free port, which is released and then
			// given to the connector. The port is known before the data load so it can replace
			// ${port} in testdata.sql.
			ServerSocket probe = new ServerSocket(0);
			port = probe.getLocalPort();
			probe.close();
			loadTestData();
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setPort(port);
			server.addConnector(connector);
			webapp = new WebAppContext(System.getProperty("nyx.webapp"), "/portal");
			// Parent loader priority makes the webapp resolve classes from the test classpath
			// first.
			webapp.setParentLoaderPriority(true);
			// Registers the Jasper initializer so the application's JSPs can be compiled and
			// served.
			webapp.addBean(new ServletContextHandler.Initializer(webapp, new JettyJasperInitializer()), true);
			server.setHandler(webapp);
			server.start();
		}
		return "http://localhost:" + port + "/portal";
	}

	public static String xmlrpcHeader() throws Exception {
		return "xmlrpc=" + url() + "/xmlrpc";
	}

	/** The Spring context of the screens (DispatcherServlet "nyx"). */
	public static WebApplicationContext screens() throws Exception {
		url();
		// This is the attribute under which the DispatcherServlet named nyx publishes its Spring
		// context.
		return (WebApplicationContext) webapp.getServletContext().getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.nyx");
	}

	public static JdbcTemplate sso() throws NyxException {
		return new JdbcTemplate(NManagerFactory.getInstance("ssoDataSource").getDataSource());
	}

	private static void loadTestData() throws Exception {
		InputStream in = NyxTestServer.class.getResourceAsStream("testdata.sql");
		// The "\A" delimiter reads the whole stream as one token. Whole-line "--" comments are
		// removed before the split, so a ';' inside a comment does not end a statement.
		String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("${port}", String.valueOf(port)).replaceAll("(?m)^--.*$", "");
		in.close();
		JdbcTemplate jdbc = sso();
		// Statements are split on every ';', so none may contain a ';' inside a literal; blank
		// pieces are skipped.
		for (String st : sql.split(";")) {
			if (st.trim().length() > 0) {
				jdbc.execute(st.trim());
			}
		}
		// The cached setting and tie-up instances are reloaded so they reflect the rows just
		// inserted.
		OnDemandLoadModelFactory.initCashedInstance(NyxSetting.class);
		OnDemandLoadModelFactory.initCashedInstance(TieupManager.class);
	}
}
