/*
 * Checks the fallback rules of NumberUtility and TextUtility, reached through the fields of a
 * WebUtility. It also checks the hex digests from DigestUtility and how Basic credentials are
 * split out of an Authorization header built by a proxied request.
 */
package jp.valsarel.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UtilityTest {

	private final WebUtility webUtil = new WebUtility();

	@Test
	public void numberFallbacks() {
		// parseInt gives 0 for null, the given default for bad text, trims spaces and truncates a
		// Double (3.9 becomes 3). Without a default, parseLong returns null rather than 0.
		NumberUtility n = webUtil.numUtil;
		assertEquals(0, n.parseInt((Object)null));
		assertEquals(7, n.parseInt("x", 7));
		assertEquals(12, n.parseInt(" 12 "));
		assertEquals(3, n.parseInt(Double.valueOf(3.9)));
		assertNull(n.parseLong((Object)null));
		assertNull(n.parseLong("abc"));
		assertEquals(Long.valueOf(5L), n.parseLong(Integer.valueOf(5)));
		assertEquals(-1L, n.parseLong("", -1L));
		assertEquals(42L, n.parseLong((Object)" 42", -1L));
	}

	@Test
	public void digestVectors() {
		// These are lowercase hex digests of "abc", and a null input gives null rather than
		// throwing.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtility.md5("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtility.sha1("abc"));
		assertNull(DigestUtility.md5(null));
	}

	@Test
	public void text() {
		TextUtility t = webUtil.textUtil;
		// nvl replaces only null; an empty string is kept even when a default is given.
		assertEquals("", t.nvl(null));
		assertEquals("d", t.nvl(null, "d"));
		assertEquals("", t.nvl("", "d"));
		// addSpaceR pads on the right up to the width but never cuts a longer string, and getSpace
		// with null builds the fill from the given character alone.
		assertEquals("ab  ", t.addSpaceR("ab", 4));
		assertEquals("abc", t.addSpaceR("abc", 2));
		assertEquals("---", t.getSpace(null, 3, '-'));
	}

	@Test
	public void basicAuthorization() throws Exception {
		// The decoded pair is split at the first colon only, so the password keeps its other
		// colons.
		HttpServletRequest req = request("Basic " + Base64.getEncoder().encodeToString("user:pa:ss".getBytes(StandardCharsets.UTF_8)));
		assertEquals("user", webUtil.parseRequestUser(req));
		assertEquals("pa:ss", webUtil.parseRequestPasswd(req));
		// A missing header, or a scheme other than Basic, yields null.
		assertNull(webUtil.parseRequestUser(request(null)));
		assertNull(webUtil.parseRequestPasswd(request("Bearer abc")));
	}

	/**
	 * Only getHeader("Authorization") returns the given value; every other call on the proxy
	 * returns null.
	 */
	private static HttpServletRequest request(final String authorization) {
		return (HttpServletRequest)Proxy.newProxyInstance(UtilityTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return "getHeader".equals(method.getName()) && "Authorization".equals(args[0]) ? authorization : null;
			}
		});
	}
}
