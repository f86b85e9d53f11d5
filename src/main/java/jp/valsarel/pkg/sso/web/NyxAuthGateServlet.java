/*
 * Judges each request with AccessValidaterUtility.valid against the SSO data source, then chooses
 * where to send the client. A request that passed goes to the valid site if that site has a URL;
 * otherwise the client goes to the failure site if it has one; failing both, the client gets an
 * authentication challenge. The chosen site's parameters are appended to its URL. One log line of
 * space-free fields is written per request before the response is sent. The utility and data
 * source are created once in init and shared by all requests.
 */
package jp.valsarel.pkg.sso.web;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 認証ゲート
 * <pre>
 * リクエストを AccessValidaterUtility.valid で判定し、有効サイト、失敗サイトへリダイレクトするか、
 * どちらも無ければ認証を求める。判定ごとに Log.LogManager.saveLog が読む形式で1行ログを書く。
 * </pre>
 */
public class NyxAuthGateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** ユーザ認証ユーティリティ */
	private AccessValidaterUtility util;
	private DataSource ssoDs = null;

	@Override
	public void init() throws ServletException {
		try {
			util = new AccessValidaterUtility();
			// The data source bean is looked up under the name registered for the User model; only
			// a NyxException is turned into a ServletException here.
			ssoDs = (DataSource) WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
					.getBean(NManagerFactory.getDataSourceName(User.class));
		} catch (NyxException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		// The result holder is created before the check, so any values filled in before a failure
		// still reach the log line.
		AccessValidaterUtility.AuthValue ret = util.new AuthValue();
		boolean valid = false;
		try {
			valid = util.valid(ssoDs, request, ret);
		} catch (NyxException e) {
			NyxException.logger.error(e.getMessage(), e);
			// A failure leaves valid false and marks the cause, so the failure site can still be
			// chosen.
			ret.getLog().append("[Error]");
		}
		AccessValidaterUtility.AuthSite site = null;
		// Example: a request that passed but whose valid site has no URL falls through to the
		// failure site, or to the challenge if that has no URL either.
		if (valid && ret.getValidSite() != null && ret.getValidSite().getUrl() != null) {
			site = ret.getValidSite();
		} else if (ret.getFailerSite() != null && ret.getFailerSite().getUrl() != null) {
			site = ret.getFailerSite();
		}
		// Whether the request parameters were loaded decides if the site's own query string is
		// kept.
		String location = site == null ? null : createLocation(site, ret.isLoadedRequestParam());

		// Each field goes through logValue, so the line splits on spaces into name=value items,
		// with "-" for empty ones.
		NyxException.logger.info("gate:" + (System.currentTimeMillis() - start) + "ms"
				+ " Type=" + logValue(ret.getAuthType())
				+ " Use=" + logValue(ret.getAuthUse())
				+ " User=" + logValue(ret.getUserId())
				+ " Client=" + logValue(ret.getClientAddress())
				+ " Trigger=[" + logValue(request.getMethod()) + "]" + logValue(ret.getTriggerSite() == null ? null : ret.getTriggerSite().getUrl())
				+ " ValidSite=" + logValue(location)
				+ " Cause=" + logValue(ret.getLog())
				+ " Session=" + logValue(ret.getSessionId()));

		if (location != null) {
			response.sendRedirect(location);
		} else {
			// No site URL was available, so the client is asked to authenticate.
			util.sendAuthenticate(request, response, null);
		}
	}

	/**
	 * サイトのURLにパラメータを付ける
	 * (リクエストパラメータを読み込んだ場合、それはパラメータに含まれるので、URLの問い合わせ文字列は付けない)
	 */
	private String createLocation(AccessValidaterUtility.AuthSite site, boolean loadedRequestParam) throws IOException {
		String url = site.getUrl().toString();
		if (loadedRequestParam && site.getUrl().getQuery() != null) {
			url = url.substring(0, url.indexOf('?'));
		}
		StringBuilder sb = new StringBuilder(url);
		// A URL that keeps its query gets the extra pairs joined with '&'; otherwise the first
		// pair starts with '?'.
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> e : site.getParam().entrySet()) {
			Object v = e.getValue();
			// A String[] value gives one pair per element; a null value gives "key=" with an empty
			// value.
			String[] values = v instanceof String[] ? (String[]) v : new String[] { v == null ? "" : v.toString() };
			if (v instanceof AccessValidaterUtility.AuthSiteParamReserve) {
				// ヘッダーへの転記はプロキシ用なので付けない
				continue;
			}
			for (String value : values) {
				// Keys and values are form-encoded as UTF-8, so a space becomes '+'.
				sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
				sep = '&';
			}
		}
		return sb.toString();
	}

	/**
	 * ログの1項目 (空白を含まない、空は "-")
	 */
	private String logValue(Object value) {
		String s = value == null ? "" : value.toString().trim();
		// Example: "  a b\tc " gives "a_b_c"; null or blank gives "-".
		return s.length() == 0 ? "-" : s.replaceAll("\\s+", "_");
	}
}
