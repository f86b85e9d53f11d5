/*
 * A Spring controller base that builds a ModelAndView for the configured view name. It seeds the
 * view with empty status and res maps, the shared NyxSetting instance, the Basic-auth user name
 * and paging values taken from the request. The typed getters read these entries back by fixed
 * keys, so they only work on a ModelAndView built by handleRequestInternal. Admin checks combine
 * the setting's admin test with a password check against the data source registered for User.
 */
package jp.valsarel.common.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * 画面コントローラの基底クラス
 * <pre>
 * Beanに設定したビューで ModelAndView を生成し、画面に渡す status と res の連想配列、
 * 設定マネージャ、リクエストのユーザ、ページング(offset/limit/rowcount)を格納する。
 * </pre>
 */
public class DefaultController extends AbstractController {
	/** 1ページの既定の件数 */
	public static final int DEFAULT_LIMIT = 20;

	/**	便利クラスのwebUtil */
	protected final WebUtility webUtil = new WebUtility();

	/** ビュー名 */
	private String viewName;

	/*
	 * Springよりコールバック
	 */
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = new ModelAndView(viewName);
		mv.addObject("status", new HashMap<String, String>());
		mv.addObject("res", new HashMap<String, Object>());
		// This is the shared cached instance with related rows preloaded. Every request gets the
		// same object until removeCashedInstance drops it.
		mv.addObject("settingManager", OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class));
		// Null when the request has no Basic Authorization header. A header that fails to decode
		// throws IOException out of the handler.
		mv.addObject("remoteUser", webUtil.parseRequestUser(request));
		// Negative or non-numeric offsets become 0: offset=-5 gives 0, and offset=abc gives 0.
		mv.addObject("offset", Math.max(webUtil.numUtil.parseInt(request.getParameter("offset"), 0), 0));
		// limit is not clamped. A missing or non-numeric value gives 20, but 0 or -1 pass through
		// unchanged.
		mv.addObject("limit", webUtil.numUtil.parseInt(request.getParameter("limit"), DEFAULT_LIMIT));
		return mv;
	}

	/**
	 * リクエストのユーザが管理者か判定する
	 * @param request リクエスト
	 * @return 管理者の場合true
	 * @throws Exception 設定の読み込みに失敗した場合
	 */
	protected boolean isAdminUser(HttpServletRequest request) throws Exception {
		NyxSetting settingMgr = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		String userId = webUtil.parseRequestUser(request);
		// The admin test runs first, so the SSO data source is read only for users it accepts. A
		// request without Basic auth passes null as userId.
		return settingMgr.isAdmin(userId) && checkRequestPasswd(request, userId);
	}

	/**
	 * Basic認証のパスワードがユーザのものか判定する
	 * @param request リクエスト
	 * @param userId リクエストのユーザID
	 * @return 有効なユーザでパスワードが一致する場合true
	 * @throws Exception SSOデータベースの読み込みに失敗した場合
	 */
	protected boolean checkRequestPasswd(HttpServletRequest request, String userId) throws Exception {
		// Looks up the bean by the data source name NManagerFactory reports for User, so that name
		// must be registered in the application context.
		DataSource ds = (DataSource) getApplicationContext().getBean(NManagerFactory.getDataSourceName(User.class));
		return new AccessValidaterUtility().checkUserPasswd(ds, userId, webUtil.parseRequestPasswd(request));
	}

	@SuppressWarnings("unchecked")
	protected Map<String, String> getStatus(ModelAndView mv) {
		return (Map<String, String>) mv.getModel().get("status");
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> getRes(ModelAndView mv) {
		return (Map<String, Object>) mv.getModel().get("res");
	}

	protected NyxSetting getSettingManager(ModelAndView mv) {
		return (NyxSetting) mv.getModel().get("settingManager");
	}

	protected String getRemoteUser(ModelAndView mv) {
		return (String) mv.getModel().get("remoteUser");
	}

	protected int getOffset(ModelAndView mv) {
		// Unboxing throws NullPointerException if the ModelAndView was not built by
		// handleRequestInternal.
		return (Integer) mv.getModel().get("offset");
	}

	protected int getLimit(ModelAndView mv) {
		return (Integer) mv.getModel().get("limit");
	}

	/**
	 * handleRequestInternal does not seed rowcount; it is present only after this is called.
	 */
	protected void setRowcount(ModelAndView mv, int rowcount) {
		mv.addObject("rowcount", rowcount);
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
}
