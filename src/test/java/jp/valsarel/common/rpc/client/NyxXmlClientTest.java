/*
 * Tests how NyxXmlClient reads the nyx header, a list of name=value pairs joined by "&".
 * parseNyxHeader decodes form encoding, turning '+' into a space and decoding percent escapes. It
 * returns null for an absent name or a null header. parseServerUrl returns the xmlrpc value
 * wherever that pair sits and throws NyxException when it is missing.
 */
package jp.valsarel.common.rpc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.valsarel.NyxException;

import org.junit.Test;

public class NyxXmlClientTest {

	private final NyxXmlClient client = new NyxXmlClient();

	@Test
	public void parseNyxHeader() {
		String header = "xmlrpc=http://localhost:8080/portal/xmlrpc&self=%E5%B1%B1+a";
		assertEquals("\u5c71 a", client.parseNyxHeader(header, "self"));
		assertNull(client.parseNyxHeader(header, "other"));
		assertNull(client.parseNyxHeader(null, "self"));
	}

	@Test
	public void parseServerUrl() throws NyxException {
		assertEquals("http://localhost:8080/portal/xmlrpc", client.parseServerUrl("self=u&xmlrpc=http://localhost:8080/portal/xmlrpc"));
	}

	@Test(expected = NyxException.class)
	public void parseServerUrlMissing() throws NyxException {
		client.parseServerUrl("self=u");
	}
}
