/*
 * Builds mock JSP page contexts, drives tag handlers through doStartTag and doEndTag, and reads
 * their markup back from the mock response. The cell tests check attribute escaping and how width
 * and height are merged into the style. The auth tests check that NCheckAuthTag either stops the
 * page with a 401 or lets it continue, depending on the request path. The last test checks the
 * same tag on the running server across several requests.
 */
package jp.valsarel.pkg.common.taglib;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.Tag;

import jp.valsarel.NyxTestServer;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * The tags on a page.
 */
public class NTagTest {

	/**
	 * Port 8080 is set on every request, and a null nyxAuthGate leaves the NyxAuthGate header off
	 * entirely.
	 */
	private static MockPageContext page(String uri, String nyxAuthGate) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setServerPort(8080);
		if (nyxAuthGate != null) {
			request.addHeader("NyxAuthGate", nyxAuthGate);
		}
		return new MockPageContext(new MockServletContext(), request, new MockHttpServletResponse());
	}

	private static String out(MockPageContext page) throws Exception {
		// The page writer is flushed first so that buffered tag output reaches the response body
		// before it is read.
		page.getOut().flush();
		return ((MockHttpServletResponse) page.getResponse()).getContentAsString();
	}

	@Test
	public void cells() throws Exception {
		MockPageContext page = page("/portal/x", null);
		NTdTag td = new NTdTag();
		td.setPageContext(page);
		td.setId("c1");
		// The quote is written as &quot; inside the class attribute.
		td.setClazz("a\"b");
		td.setStyle("color:red;");
		// A bare number gains px and a value with a unit is kept, so width 10 and height 2em give
		// width:10px;height:2em; after the given style.
		td.setWidth("10");
		td.setHeight("2em");
		td.setTitle("t");
		assertEquals(Tag.EVAL_BODY_INCLUDE, td.doStartTag());
		assertEquals(Tag.EVAL_PAGE, td.doEndTag());
		NThTag th = new NThTag();
		th.setPageContext(page);
		// With no attributes set, th still writes a td with a fixed class and a cursor style.
		th.doStartTag();
		th.doEndTag();
		assertEquals("<td id=\"c1\" class=\"a&quot;b\" style=\"color:red;width:10px;height:2em;\" title=\"t\"></td>"
				+ "<td class=\"ui-dialog-titlebar font-content\" style=\"cursor:auto;\"></td>", out(page));
	}

	@Test
	public void checkAuth() throws Exception {
		String header = NyxTestServer.xmlrpcHeader();
		MockPageContext page = page("/portal/gate/plain", header);
		NCheckAuthTag tag = new NCheckAuthTag();
		tag.setPageContext(page);
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		// SKIP_PAGE together with the 401 status means the rest of the JSP is not rendered.
		assertEquals(Tag.SKIP_PAGE, tag.doEndTag());
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, ((MockHttpServletResponse) page.getResponse()).getStatus());

		// A path the rule does not cover lets the page go on, even with the same header.
		page = page("/portal/uncovered", header);
		tag = new NCheckAuthTag();
		tag.setPageContext(page);
		tag.doStartTag();
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
	}

	private static int address(String nyxAuthGate) throws Exception {
		// Only the status code is read; the body is never fetched.
		HttpURLConnection c = (HttpURLConnection) new URL(NyxTestServer.url() + "/address.do?mode=searchdo").openConnection();
		c.setRequestProperty("NyxAuthGate", nyxAuthGate);
		return c.getResponseCode();
	}

	@Test
	public void checkAuthPerRequest() throws Exception {
		// the rule covers the address book's JSP; the page's pooled tag must not keep an earlier self
		String header = NyxTestServer.xmlrpcHeader();
		assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, address(header));
		assertEquals(HttpURLConnection.HTTP_OK, address(header + "&self=tuser1"));
		// Repeating the first request must give 401 again, which shows that the self from the
		// second request did not stay on the tag.
		assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, address(header));
	}
}
