/*
 * Decides, per HTTP request, whether the caller may pass a single-sign-on gate and which site it
 * goes to next. valid() looks up auth rules whose site_path is a prefix of the request path. It
 * reads credentials from the request, the session or configured form fields. Depending on the auth
 * type, it then checks HTTP method and parameter conditions (validParamMethodAuth, validParamAuth)
 * or user credentials (searchValidSite), using database views or a remote XML-RPC server. Results
 * go into a caller-supplied AuthValue: trigger, valid, failer and inform AuthSite objects get URLs
 * from loadSite and parameter maps from fillTargetParam, while a log buffer collects bracketed
 * outcome tags. Settings and the tieup manager come from reloadSetting, which the constructor and
 * each valid() call run, and checkUser, checkUserPasswd, checkContextUser and checkAuth query the
 * same tables directly.
 */
package jp.valsarel.pkg.sso.spec;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.TieupManager;
import jp.valsarel.common.db.model.Auth;
import jp.valsarel.common.db.model.Site;
import jp.valsarel.common.db.model.Tieup;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.common.util.WebUtility;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * 認証を提供するインターフェースユーティリティクラス
 */
public class AccessValidaterUtility extends WebUtility {
	
	/**
	 * ログオフ状態を保持するセッション属性名
	 */
	public static final String SESSION_LOGOFF = "nyx_logoff";
	/**
	 * リクエストに対し再ログインを許可
	 */
	public static final String REQUEST_PARAM_RELOGIN = "nyx_relogin";
	
	/** プロパティマネージャー */
	private NyxSetting settingManager;
	/** tieupManager */
	private TieupManager tieupManager;
	/** Xmlrpcクライアント **/
	private NyxXmlClient client = new NyxXmlClient();
	/** リクエストパラメータを読み込むContent-Lengthの上限 */
	private int siteparamPipemax = 4092;
	/** フォーム認証で展開するキー */
	private static final String NYX_FORMAUTH_SESSIONNAME_KEY = "kernel_formauth_sessionname";
	/** フォーム認証で展開するキー */
	private static final String NYX_FORMAUTH_UID_KEY = "kernel_formauth_uid";
	/** フォーム認証で展開するキー */
	private static final String NYX_FORMAUTH_UPW_KEY = "kernel_formauth_upw";
	
	/** settingの再読み込み日時 */
	private long lastReloadTime = 0L;
	
	
	/**
	 * コンストラクタ
	 * @throws NyxException
	 */
	public AccessValidaterUtility() throws NyxException {
		// Loads the settings, the tieup manager and the XML-RPC timeouts at construction, so
		// settingManager is already set when valid() first reads it.
		reloadSetting();
	}
	

	/**
	 * プロパティの再読み込み処理
	 * @throws NyxException
	 */
	private void reloadSetting() throws NyxException {
		// Skips the reload while lastReloadTime plus five minutes (300000 ms) is still later than
		// the current time; with lastReloadTime at 0 the condition is false and the reload runs.
		if (lastReloadTime + (5 * 60 * 1000) > System.currentTimeMillis()) {
			return;
		}
		settingManager = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		tieupManager = OnDemandLoadModelFactory.getCashedInstance(TieupManager.class);
		// Both XML-RPC timeouts use 15000 ms (15 seconds) as the fallback passed to numUtil; the
		// reply timeout is read from the key named retrytimeout.
		client.setConnectionTimeout(numUtil.parseInt(settingManager.getSettingValue("kernel_xmlrpc_connectiontimeout"), 1000 * 15));
		client.setReplyTimeout(numUtil.parseInt(settingManager.getSettingValue("kernel_xmlrpc_retrytimeout"), 1000 * 15));
		// siteparamPipemax is the largest Content-Length at which valid() still reads request
		// parameters for listen and param auth; 4092 is the fallback.
		siteparamPipemax = numUtil.parseInt(settingManager.getSettingValue("kernel_siteparam_pipemax"), 4092);
		// The realm setting is handed to the inherited setAuthRealm on every reload.
		setAuthRealm(settingManager.getSettingValue("kernel_auth_realm"));
	}
	
	
	/**
	 * ユーザーのアカウントチェック
	 * @param ds ds
	 * @param userId userId
	 * @param encPasswd encPasswd
	 * @return
	 * @throws NyxException
	 */
	public boolean checkUser(DataSource ds, String userId, String encPasswd) throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);
		try {
			// Counts rows whose stored passwd equals encPasswd exactly, with enable 't' and the
			// current time inside the verify window, where a null start or end date leaves that
			// side open; no hashing happens here, so encPasswd must already be in stored form.
			int urs = template.queryForInt("select count(*) from m_user where user_id=? and passwd=? and (verify_startdate is null or verify_startdate<=current_timestamp) and (verify_enddate is null or verify_enddate>=current_timestamp) and enable='t'", new Object[] {userId, encPasswd});
			// Any count of one or more is success, so duplicate user rows do not change the
			// answer.
			if (urs <= 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			// Database errors are wrapped in NyxException, so a broken connection surfaces as an
			// exception rather than as false.
			throw new NyxException(e);
		}
	}
	
	
	/**
	 * 平文のパスワードでユーザーのアカウントチェック（MD5、SHA-1 のいずれかで一致）
	 * @param ds ds
	 * @param userId userId
	 * @param passwd 平文のパスワード
	 * @return 有効なユーザーでパスワードが一致する場合はtrue
	 * @throws NyxException
	 */
	public boolean checkUserPasswd(DataSource ds, String userId, String passwd) throws NyxException {
		// The MD5 digest is tried first and the SHA-1 digest only if MD5 fails, so accounts stored
		// under either encoding pass; each attempt is a separate query.
		return checkUser(ds, userId, DigestUtility.md5(passwd)) || checkUser(ds, userId, DigestUtility.sha1(passwd));
	}
	
	
	/**
	 * アカウントが該当のコンテキストには許可されるユーザーか判断
	 * @param ds
	 * @param userId
	 * @param encPasswd
	 * @param contextCodes カンマ区切りのコンテキストコード
	 * @return 許可に関しては許可
	 * @throws NyxException 
	 */
	public boolean checkContextUser(DataSource ds, String userId, String encPasswd, String contextCodes) throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);
		try {
			// Same account check as checkUser; context membership is examined only after the user
			// and password match.
			int urs = template.queryForInt("select count(*) from m_user where user_id=? and passwd=? and (verify_startdate is null or verify_startdate<=current_timestamp) and (verify_enddate is null or verify_enddate>=current_timestamp) and enable='t'", new Object[] {userId, encPasswd});
			if (urs <= 0) {
				return false;
			}
			// contextCodes is split on commas and each entry trimmed, so "3, 7" checks 3 and then
			// 7, returning true at the first context that admits the user.
			for (String contextCode : textUtil.nvl(contextCodes).split(",")) {
				// An entry that does not parse becomes -1, which is still queried like any other
				// code.
				long cc = numUtil.parseLong(contextCode.trim(), -1);
				// Direct membership: an enabled m_context_user row for this context and user
				// inside its validity window.
				int cxs = template.queryForInt("select count(*) from m_context_user where context_code=? and user_id=? and (verify_startdate is null or verify_startdate<=current_timestamp) and (verify_enddate is null or verify_enddate>=current_timestamp) and enable='t'", new Object[] {cc, userId});
				if (cxs > 0) {
					return true;
				}
				// Bridged membership: the user belongs to a child context that m_context_bridge
				// links under this code as parent; only the child's user row is checked for
				// validity. Example: parent 3 bridged to child 9 with the user in 9 lets code 3
				// pass.
				int cxbs = template.queryForInt("select count(*) from m_context_bridge b inner join m_context_user u on (b.context_code=u.context_code) where b.parent_context_code=? and u.user_id=? and (u.verify_startdate is null or u.verify_startdate<=current_timestamp) and (u.verify_enddate is null or u.verify_enddate>=current_timestamp) and u.enable='t'", new Object[] {cc, userId});
				if (cxbs > 0) {
					return true;
				}
			}
			// Reached when no listed code admits the user.
			return false;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}
	
	
	/**
	 * 有効な認証項目が対象とするURLか判定
	 * @param ds DataSource
	 * @param url 接続URL
	 * @return 認証対象の場合はtrue
	 * @throws NyxException
	 */
	public boolean checkAuth(DataSource ds, String url) throws NyxException {
		try {
			// The URL string is parsed first, so a malformed URL ends up as NyxException;
			// otherwise any auth row whose site_path is a prefix of the URL path makes the result
			// true.
			return loadAuth(new SimpleJdbcTemplate(ds), new AuthSite(new URL(url))).size() > 0;
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}
	
	
	/**
	 * ログイン状態が正常か判定
	 * @param ds DataSource
	 * @param request リクエスト
	 * @param ret 認証結果の格納先
	 * @return true:正常 / false:未ログインでリダイレクト
	 * @throws NyxException
	 */
	public boolean valid(DataSource ds, HttpServletRequest request, AuthValue ret) throws NyxException {
		SimpleJdbcTemplate template = new SimpleJdbcTemplate(ds);
		try {
			// The trigger site holds the full request URL from the inherited createRequestURL; the
			// rule lookup, the target URLs and the ticket check all read it.
			ret.triggerSite = new AuthSite(createRequestURL(request));
			if (ret.triggerSite.url == null) {
				throw new IllegalArgumentException("param.getTrigger_site()==null");
			}
			// The session is created if missing, because the form-auth User and the logoff flag
			// are both kept in it.
			HttpSession session = request.getSession(true);
			
			//セッション中のログオフアクセスをチェック
			Object logoffAttribute = session.getAttribute(AccessValidaterUtility.SESSION_LOGOFF);
			// When present, the Boolean logoff attribute decides whether a stored login is ignored
			// and whether valid() ends with false.
			if (logoffAttribute != null) {
				ret.logoff = (Boolean)logoffAttribute;
			}
			ret.setSessionId(session.getId());
			// Name of the session attribute holding the form-auth User, read through
			// settingManager before this call's reload.
			String formAuthSessionName = settingManager.getSettingValue(NYX_FORMAUTH_SESSIONNAME_KEY);
			
			// reloadSetting may replace settingManager and the XML-RPC timeouts for the rest of
			// this call.
			reloadSetting(); // 設定をなるべく動的に運用可能にする
			
			//ヘッダー情報の格納
			ret.triggerMethod = request.getMethod();
			ret.clientAddress = request.getRemoteAddr();
			String contentType = request.getContentType();

			//接続元のURLから認証IDを取得項目を取得
			List<Map<String, Object>> result = loadAuth(template, ret.triggerSite);
			// Set only when a param-auth rule misses; afterwards a listen or param rule with a
			// different site_path ends the loop at the else branch below.
			String lastTriggerSitePath = null;
			for (Map<String, Object> row : result) {
				ret.authId = numUtil.parseLong(row.get("auth_id"));
				ret.authName = (String)row.get("auth_name");
				// valueOf throws IllegalArgumentException for an auth_type outside Auth.AuthType,
				// which the outer catch turns into NyxException.
				ret.authType = Auth.AuthType.valueOf((String)row.get("auth_type"));
				ret.authUse = (String)row.get("auth_use");
				// -1 marks no tieup; searchValidSite consults tieups only for codes above zero.
				ret.tieupCode = numUtil.parseLong(row.get("tieup_code"), -1);
				// Only the exact string "t" counts as true, matching the 't' flags used in the
				// SQL.
				ret.validTicket = "t".equals(row.get("valid_ticket"));
				ret.triggerSite.siteId = numUtil.parseLong(row.get("trigger_site_id"));
				// Only siteIds are set here; the valid and failer URLs stay null until loadSite
				// fills them, and the code below treats a null validSite.url as failure.
				ret.validSite.siteId = numUtil.parseLong(row.get("valid_site_id"));
				ret.failerSite.siteId = numUtil.parseLong(row.get("failer_site_id"));
				// プロキシのみReqParamのキャラセットを考慮する
				if (Auth.AuthUse.PROXY.getValue().equals(ret.authUse)) {
					Map<String, Object> charset = loadExt(template, "m_auth_ext", "auth_id", ret.authId, Auth.AuthExtNames.PROXY_REQPARAM_CHARENCODE.getValue());
					if (charset != null) {
						ret.proxyCharset = (String)charset.get("field_value");
					}
				}
				// "UTF-8" is the fallback passed to nvl; the charset is applied to the request
				// only when the container reports no character encoding.
				ret.proxyCharset = textUtil.nvl(ret.proxyCharset, "UTF-8");
				
				//リクエストから認証ユーザ、パスワードを取得
				ret.userId = parseRequestUser(request);
				ret.passwd = parseRequestPasswd(request);
				// フォーム認証またはユーザー未指定の場合はセッションを確認
				if (Auth.AuthType.FORM_AUTH == ret.authType || textUtil.isEmpty(ret.userId)) {
					User u = (User)session.getAttribute(formAuthSessionName);
					// セッションにログオンユーザーがなければ、リクエストパラメータをロード
					if (u != null && !textUtil.isEmpty(u.getUserId()) && !ret.logoff) {
						ret.userId = u.getUserId();
						ret.passwd = u.getPasswd();
						
					} else {
						// Form fields are read only when the content type is not multipart or XML
						// and the method is not PUT (see the two enums below); otherwise the
						// session and ret stay as they are here.
						if (!NonLoadedRequestParamContentTypes.isType(textUtil.nvl(contentType)) && !NonLoadedRequestParamMethod.isType(textUtil.nvl(ret.triggerMethod))) {
							// The encoding has to be set before the first getParameter call, since
							// the servlet API fixes how the body is decoded at that point.
							if (textUtil.isEmpty(request.getCharacterEncoding())) {// プロキシキャラセットエンコードの設定
								request.setCharacterEncoding(ret.proxyCharset);
							}
							u = OnDemandLoadModelFactory.newInstance(User.class);
							// The parameter names for the user and the password are themselves
							// settings, so the login form's field names are configured per
							// installation.
							u.setUserId(request.getParameter(settingManager.getSettingValue(NYX_FORMAUTH_UID_KEY)));
							u.setPasswd(request.getParameter(settingManager.getSettingValue(NYX_FORMAUTH_UPW_KEY)));
							ret.loadedRequestParam = true;
							// Form values replace the request credentials, with the earlier ret
							// values passed as the nvl fallback for a missing field.
							ret.userId = textUtil.nvl(u.getUserId(), ret.userId);
							ret.passwd = textUtil.nvl(u.getPasswd(), ret.passwd);
							// The User is stored even when both form fields are absent, so the
							// next request sees whatever was read here.
							session.setAttribute(formAuthSessionName, u);
							// 新しくログオンした場合にはログオフフラグを削除
							ret.logoff = false;
							session.removeAttribute(SESSION_LOGOFF);
						}
					}
				}
				// ログオフリクエストはセッションを解放して終う
				if (ret.logoff) {
					session.removeAttribute(formAuthSessionName);
					return false;
				}
				
				// リスン認証・パラメータ認証の処理
				boolean isListen = Auth.AuthType.LISTEN_AUTH == ret.authType;
				boolean isParam = Auth.AuthType.PARAM_AUTH == ret.authType;
				if (isListen || isParam) {
					// 最初の認証か、同じサイトパスの認証のみ評価する
					if (lastTriggerSitePath == null || row.get("site_path").equals(lastTriggerSitePath)) {
						// This parameter list of the trigger site drives the method check, the
						// parameter check and the fills in fillTargetParam.
						List<Map<String, Object>> triggerSiteParams = loadSiteParam(template, ret.triggerSite.siteId);
						// 認証する為の(形式)最低限の認証許可をチェック
						if (!validParamMethodAuth(triggerSiteParams, ret)) {
							return false;
						}
						// Contentタイプやメソッド種別に対応してリクエストパラメータのロードを実行
						if (!NonLoadedRequestParamContentTypes.isType(textUtil.nvl(contentType)) && !NonLoadedRequestParamMethod.isType(textUtil.nvl(ret.triggerMethod)) && (siteparamPipemax >= request.getContentLength() || !textUtil.isEmpty(ret.triggerSite.url.getQuery()))) {
							if (textUtil.isEmpty(request.getCharacterEncoding())) {// プロキシキャラセットエンコードの設定
								request.setCharacterEncoding(ret.proxyCharset);
							}
							Map<String, String[]> reqMap = request.getParameterMap();
							ret.loadedRequestParam = true;
							// Single-valued parameters are stored as plain Strings and
							// multi-valued ones as the String[] itself; validParamAuth treats the
							// two shapes differently.
							for (String key : reqMap.keySet()) {
								Object val = reqMap.get(key);
								if (val instanceof String[] && ((String[])val).length == 1) {
									ret.triggerSite.param.put(key, ((String[])val)[0]);
								} else {
									// 複数値はそのまま格納
									ret.triggerSite.param.put(key, val);
								}
							}
						}
						// Evaluated once for both branches below; it may also set ret.userId and
						// ret.passwd from UID and UPW parameters.
						boolean isValidParam = validParamAuth(triggerSiteParams, ret);
						// パラメータ認証
						if (isParam) {
							// With no configured parameters or no request parameters there is
							// nothing to compare, so param auth goes straight to the valid site
							// without a user check.
							if (triggerSiteParams.size() <= 0 || ret.triggerSite.param.size() <= 0) {
								ret.validSite = loadSite(template, ret.validSite.siteId, ret.triggerSite);
								fillTargetParam(template, ret, triggerSiteParams);
								ret.log.append(ret.authName);
								ret.log.append(" ");
								ret.log.append("[Param-Auth-Passed]");
								return true;
							}
							// パラメータが条件に合わないときは次の認証へ
							if (!isValidParam) {
								ret.log.append(ret.authName);
								ret.log.append(" ");
								ret.log.append("[Param-Auth-Miss]");
							} else {
								try {
									// The credential check runs only when the parameters matched;
									// its exceptions are dropped because the null-URL test below
									// decides the outcome.
									searchValidSite(ret, template, ret.validSite.siteId, ret.failerSite.siteId);
								} catch (NyxException e) {
									// この処理では何も追加の情報を追加しない
								}
								// A null valid URL means the user check or the site lookup failed,
								// so the stored login is dropped and the request fails.
								if (ret.validSite.url == null) {
									// セッションを解放する
									session.removeAttribute(formAuthSessionName);
									return false;
								}
								// Inform sites are loaded before fillTargetParam so that their
								// parameter maps are filled in the same pass.
								ret.informSite.addAll(loadAuthInform(template, ret.authId, ret.triggerSite));
								fillTargetParam(template, ret, triggerSiteParams);
								ret.log.append("[Param-Auth-Success]");
								return true;
							}
							// Remember the path, so that only rules with this same site_path are
							// tried next.
							lastTriggerSitePath = (String)row.get("site_path");
							continue;
						}
						// From here on, listen auth returns true in every case (no comparison
						// possible, parameter mismatch, user not accepted, or a failed remote
						// check); only the log tag differs.
						if (triggerSiteParams.size() <= 0 || ret.triggerSite.param.size() <= 0) {
							ret.log.append(ret.authName);
							ret.log.append(" ");
							ret.log.append("[Listen-Auth-Passed]");
							ret.validSite = loadSite(template, ret.validSite.siteId, ret.triggerSite);
							fillTargetParam(template, ret, triggerSiteParams);
							return true;
						}
						if (!isValidParam) {
							ret.log.append(ret.authName);
							ret.log.append(" ");
							ret.log.append("[Listen-Auth-Miss]");
							ret.validSite = loadSite(template, ret.validSite.siteId, ret.triggerSite);
							fillTargetParam(template, ret, triggerSiteParams);
							return true;
						}
						try {
							searchValidSite(ret, template, ret.validSite.siteId, ret.failerSite.siteId);
							// A null URL here means the user was not accepted; the request still
							// goes on to the valid site loaded next.
							if (ret.validSite.url == null) {
								ret.log.append(ret.authName);
								ret.log.append(" ");
								ret.log.append("[Listen-Auth-UserUnmatch]");
								ret.validSite = loadSite(template, ret.validSite.siteId, ret.triggerSite);
								fillTargetParam(template, ret, triggerSiteParams);
								return true;
							}
						} catch (NyxException e) {
							ret.log.append("[Listen-Auth-");
							ret.log.append(e.getMessage());
							ret.log.append("] ");
						}
						// Reloads the valid site whatever searchValidSite set, so the URL always
						// comes from the configured site with the trigger's path and query.
						ret.validSite = loadSite(template, ret.validSite.siteId, ret.triggerSite);
						ret.informSite.addAll(loadAuthInform(template, ret.authId, ret.triggerSite));
						fillTargetParam(template, ret, triggerSiteParams);
						ret.log.append(ret.authName);
						ret.log.append(" ");
						ret.log.append("[Listen-Auth-Success]");
						return true;
					}else{
						// 異なるサイトパスの認証に達したらセッションを解放して終了
						session.removeAttribute(formAuthSessionName);
						break;
					}
				}
				
				
				// 認証項目の回析実行、
				try {
					// Other auth types go through the credential check; a thrown NyxException is
					// ignored, and the validSite URL decides.
					searchValidSite(ret, template, ret.validSite.siteId, ret.failerSite.siteId);
				} catch (NyxException e) {
					//ブランクなので何もしない
				}
				// The first rule of another type that fails ends the loop, and later rows are not
				// tried.
				if (ret.validSite.url == null) {
					break;
				}
				
				// 正常処理
				ret.informSite.addAll(loadAuthInform(template, ret.authId, ret.triggerSite));
				ret.log.append("[Auth-Success]");
				return true;
			}
			
			// Distinguishes "no rule for this path" from "rules were tried and all failed".
			if (result.size() <= 0) {
				ret.log.append("[NotFound-TriggerSite]");
			} else {
				ret.log.append("[NoMatch-TriggerSite]");
			}
			// セッションを解放する
			session.removeAttribute(formAuthSessionName);
			return false;
		} catch (Exception e) {
			// Every exception, including the IllegalArgumentException for a null trigger URL, is
			// wrapped in NyxException.
			throw new NyxException(e);
		}
	}
	
	
	/**
	 * HTTPメソッドの許可/拒否設定を検証
	 * @param resultParams
	 * @param ret
	 * @return
	 */
	private boolean validParamMethodAuth(List<Map<String, Object>> resultParams, AuthValue ret) {
		// １つでも不合格が出た場合はfalse
		boolean ok = true;
		// メソッドの設定があったか
		boolean found = false;
		
		// Only HTTPMETHODACCEPTS and HTTPMETHODDENIES rows of trigger-site types are examined;
		// with none of them, the method is accepted and nothing is logged.
		for (Map<String, Object> resultParam : resultParams) {
			Site.SiteParamType paramType = Site.SiteParamType.getSiteParamType((String)resultParam.get("field_type"));
			// トリガーサイトで使わないパラメータはスキップ
			if (!paramType.isSupportSiteType(Site.SiteType.TRIGGER)) {
				continue;
			}
			
			Object field_name = resultParam.get("field_name");
			if (paramType.equals(Site.SiteParamType.HTTPMETHODACCEPTS)) {
				found = true;
				// field_name holds a comma-separated method list, compared ignoring case but
				// without trimming, so in "GET, POST" the second entry is " POST". Example: PUT
				// against "GET,POST" fails.
				String[] methods = textUtil.nvl((String) field_name).split(",");
				boolean accepted = false;
				for (int i=0; i<methods.length; i++) {
					if (ret.triggerMethod.equalsIgnoreCase(methods[i])) {
						accepted = true;
						break;
					}
				}
				// The first failing row stops the scan, so each of several accept rows must list
				// the method.
				if (!accepted) {
					ok = false;
					break;
				}
			} else if (paramType.equals(Site.SiteParamType.HTTPMETHODDENIES)) {
				found = true;
				String[] methods = textUtil.nvl((String) field_name).split(",");
				boolean allowed = true;
				for (int i=0; i<methods.length; i++) {
					if (ret.triggerMethod.equalsIgnoreCase(methods[i])) {
						allowed = false;
						break;
					}
				}
				// A method named in any deny row fails.
				if (!allowed) {
					ok = false;
					break;
				}
			}
		}
		
		// A failure is logged as a method mismatch, and valid() then returns false.
		if (!ok) {
			ret.log.append(ret.authName);
			ret.log.append(" ");
			ret.log.append("[NoMatch-TriggerSiteMethod]");
			return false;
		}
		// "Passed" is logged only when at least one method row existed.
		if (found) {
			ret.log.append(ret.authName);
			ret.log.append(" ");
			ret.log.append("[ParamMethod-Auth-Passed]");
		}
		return true;
	}
	
	
	/**
	 * 入力されたパラメータから認証の実行、条件に合わなければfalse
	 * @param resultParams
	 * @param ret
	 * @return
	 */
	private boolean validParamAuth(List<Map<String, Object>> resultParams, AuthValue ret) {
		// １つでも不合格が出た場合はfalse
		boolean ok = true;
		// Every trigger-site parameter, whatever its type, must appear as a key in the request
		// parameters; one missing name fails the whole check.
		for (Map<String, Object> resultParam : resultParams) {
			Site.SiteParamType paramType = Site.SiteParamType.getSiteParamType((String)resultParam.get("field_type"));
			// トリガーサイトで使わないパラメータはスキップ
			if (!paramType.isSupportSiteType(Site.SiteType.TRIGGER)) {
				continue;
			}
			
			Object field_name = resultParam.get("field_name");
			Object field_value = resultParam.get("field_value");
			if (!ret.triggerSite.param.containsKey(field_name)) {
				ok = false;
				break;
			}
			
			// VALUE rows with an empty configured value only require the key to be present;
			// otherwise the request value must equal the configured value exactly.
			if (paramType.equals(Site.SiteParamType.VALUE)) {
				if (textUtil.isEmpty((String)field_value)) {
					continue;
				}
				Object resultParamValue = ret.triggerSite.param.get(field_name);
				// Every element of a multi-valued parameter must match. Example: configured "a"
				// against request values {"a","b"} fails because "b" differs.
				if (resultParamValue instanceof String[]) {
					for (String rp : (String[])resultParamValue) {
						if (!textUtil.nvl(rp).equals(field_value)) {
							ok = false;
						}
					}
					if (!ok) {
						break;
					}
				} else if (resultParamValue instanceof String) {
					if (!textUtil.nvl((String)resultParamValue).equals(field_value)) {
						ok = false;
						break;
					}
				}
			}
			// A single UID value becomes ret.userId; a multi-valued one still stores its first
			// element but fails the check.
			if (paramType.equals(Site.SiteParamType.UID)) {
				Object resultParamValue = ret.triggerSite.param.get(field_name);
				if (resultParamValue instanceof String[]) {
					// 複数値のユーザーIDは不合格
					if (((String[])resultParamValue).length > 0) {
						ret.userId = ((String[])resultParamValue)[0];
					}
					ok = false;
					break;
					
				} else if (resultParamValue instanceof String) {
					ret.userId = (String)resultParamValue;
				} else {
					ok = false;
					break;
				}
			}
			// UPW rows apply the same rule to ret.passwd.
			if (paramType.equals(Site.SiteParamType.UPW)) {
				Object resultParamValue = ret.triggerSite.param.get(field_name);
				if (resultParamValue instanceof String[]) {
					// 複数値のパスワードは不合格
					if (((String[])resultParamValue).length > 0) {
						ret.passwd = ((String[])resultParamValue)[0];
					}
					ok = false;
					break;
				} else if (resultParamValue instanceof String) {
					ret.passwd = (String)resultParamValue;
				} else {
					ok = false;
					break;
				}
			}
		}
		if (!ok) {
			return false;
		}
		return true;
	}

	
	
	/**
	 * 接続先の認証ター取得SQL
	 * @param template template
	 * @param trigger site
	 * @return
	 * @throws SQLException
	 */
	private List<Map<String, Object>> loadAuth(SimpleJdbcTemplate template, AuthSite trigger) throws SQLException {
		// The request path is tested with LIKE against site_path followed by '%', so /app/page
		// matches rules for /app/ and for /, and the ordering puts /app/ first. LIKE wildcards
		// inside site_path also take effect.
		return template.queryForList("select auth_id as \"auth_id\", trigger_site_id as \"trigger_site_id\", valid_site_id as \"valid_site_id\", auth_name as \"auth_name\", failer_site_id as \"failer_site_id\", auth_type as \"auth_type\", auth_use as \"auth_use\", tieup_code as \"tieup_code\", site_path as \"site_path\", valid_ticket as \"valid_ticket\" from v_auth_verify where ? like site_path||'%' order by length(site_path) desc, site_priority desc, auth_id desc", new Object[] {trigger.url.getPath()});
	}
	
	
	/**
	 * インフォームサイトへマッピング
	 */
	private class InformSiteMapper implements ParameterizedRowMapper<AuthSite> {
		/**
		 * Query string of the trigger URL, appended to every inform URL.
		 */
		private String query;
		
		private InformSiteMapper(String query) {
			this.query = query;
		}
		
		@Override
		public AuthSite mapRow(ResultSet rs, int rowNum) throws SQLException {
			try {
				// A non-empty query gets a "?" prefix, and an empty one adds nothing. Example:
				// query x=1 and site path /hook give /hook?x=1.
				String query = textUtil.nvl(this.query);
				query = !textUtil.isEmpty(query) ? "?" + query : query;
				// Unlike loadSite, the inform URL keeps the inform site's own path and borrows
				// only the trigger's query.
				URL url = new URL(rs.getString("site_protocol"), rs.getString("site_host"), rs.getInt("site_port"), rs.getString("site_path") + query);
				return new AuthSite(rs.getLong("site_id"), url);
			} catch (MalformedURLException e) {
				// The MalformedURLException is rethrown as an SQLException with the cause
				// attached, since mapRow may only throw SQLException.
				SQLException se = new SQLException(e.getMessage());
				se.initCause(e);
				throw se;
			}
		}
	}
	
	
	/**
	 * 認証インフォームサイトを取得する
	 * @param template template
	 * @param authId 認証ID
	 * @return
	 */
	private List<AuthSite> loadAuthInform(SimpleJdbcTemplate template, Long authId, AuthSite trigger) {
		InformSiteMapper informSiteMapper = new InformSiteMapper(trigger.url.getQuery());
		// Unlike the user queries, both verify dates are required here, so inform sites with a
		// null start or end date are excluded.
		return template.query("select a.site_id as \"site_id\", site_protocol as \"site_protocol\", site_host as \"site_host\", site_port as \"site_port\", site_path as \"site_path\" from m_auth_inform a join m_site b on (a.site_id=b.site_id) where a.auth_id=? and b.verify_startdate<=current_timestamp and current_timestamp<=b.verify_enddate and b.enable='t'", informSiteMapper, new Object[] {authId});
	}
	
	/**
	 * サイトのパラメータを取得する
	 * @param template template
	 * @param siteId
	 * @return
	 */
	private List<Map<String, Object>> loadSiteParam(SimpleJdbcTemplate template, Long siteId) {
		// Site parameters follow the same rule: both verify dates must be present and bracket the
		// current time.
		return template.queryForList("select site_id as \"site_id\", field_name as \"field_name\", field_value as \"field_value\", field_type as \"field_type\", field_modify as \"field_modify\", field_display as \"field_display\" from m_site_param where site_id=? and verify_startdate<=current_timestamp and current_timestamp<=verify_enddate and enable='t'", new Object[] {siteId});
	}
	
	
	/**
	 * 接続先の存在判定
	 * @param template template
	 * @param valid_site_id
	 * @param failer_site_id
	 * @throws NyxException
	 */
	private void searchValidSite(AuthValue ret, SimpleJdbcTemplate template, Long valid_site_id, Long failer_site_id) throws NyxException {
		try {
			// The auth name is logged first, so every tag appended below follows it.
			ret.log.append(ret.authName);
			ret.log.append(" ");
			// 無条件に許可された場合はユーザー確認をしない
			if (Auth.AuthType.PASSED_AUTH == ret.authType) {
				ret.validSite = loadSite(template, valid_site_id, ret.triggerSite);
				return;
				
			} else if (Auth.AuthType.isOpenidType(ret.authType)) {
				// オープンIDは特別な処理なし
				
			}
			// Only a QUERY-type tieup with a server replaces the local check; any other tieup
			// falls through to the database queries below.
			if (ret.tieupCode > 0) {
				Tieup tieup = tieupManager.getTieupMap().get(ret.tieupCode);
				if (Tieup.TiupType.QUERY.getValue().equals(tieup.getTieupType()) && !textUtil.isEmpty(tieup.getTieupServer())) {
					ret.log.append("[TieupAuth ");
					ret.log.append(tieup.getTieupServer());
					ret.log.append("]");
					if (Tieup.TiupUse.CONTEXT.getValue().equals(tieup.getTieupUse())) {
						
						try {
							// The remote method receives the plain user ID and password plus the
							// tieup's modify value, and its reply is cast to Boolean.
							boolean authUser = (Boolean)client.xmlrpc(tieup.getTieupServer(), "Sso.checkContextUser", new Object[] {ret.userId, ret.passwd, tieup.getTieupModify()});
							// A refusal loads the failer site and returns, leaving validSite.url
							// null so callers treat it as failure.
							if (!authUser) {
								ret.log.append("[CheckContextUser-Permit-Failed]");
								ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
								return;
							}
						} catch (NyxException e) {
							// Remote errors also load the failer site and then propagate; valid()
							// drops them in some branches and logs them in others.
							ret.log.append("[CheckContextUser-Failed:" + e.getMessage() + "]");
							ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
							throw new NyxException(e);
						}
						
						ret.validSite = loadSite(template, valid_site_id, ret.triggerSite);
						if (ret.validSite.url == null) {
							ret.log.append("[NotFound-ValidSite]");
							ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
						}
						return;
						
					} else if (Tieup.TiupUse.ACCOUNT.getValue().equals(tieup.getTieupUse())) {

						try {
							// ACCOUNT tieups follow the same flow through Sso.checkUser, without
							// the modify value.
							boolean authUser = (Boolean)client.xmlrpc(tieup.getTieupServer(), "Sso.checkUser", new Object[] {ret.userId, ret.passwd});
							if (!authUser) {
								ret.log.append("[CheckUser-Permit-Failed]");
								ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
								return;
							}
						} catch (NyxException e) {
							ret.log.append("[CheckUser-Failed:" + e.getMessage() + "]");
							ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
							throw new NyxException(e);
						}
						
						ret.validSite = loadSite(template, valid_site_id, ret.triggerSite);
						if (ret.validSite.url == null) {
							ret.log.append("[NotFound-ValidSite]");
							ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
						}
						return;
					}
				}
			}
			// The plain password is hashed both ways and tried against context-based grants, then
			// against direct user grants for this auth ID.
			String sha1Pass = textUtil.nvl(DigestUtility.sha1(ret.passwd));
			String md5Pass = textUtil.nvl(DigestUtility.md5(ret.passwd));
			String user_id = textUtil.nvl(ret.userId);
			int crs1 = template.queryForInt("select count(*) from v_auth_context_verify where auth_id=? and user_id=? and passwd=? ", new Object[] {ret.authId, user_id, md5Pass});
			int crs2 = template.queryForInt("select count(*) from v_auth_context_verify where auth_id=? and user_id=? and passwd=? ", new Object[] {ret.authId, user_id, sha1Pass});
			if (crs1 <= 0 && crs2 <= 0) {
				int urs1 = template.queryForInt("select count(*) from v_auth_user_verify where auth_id=? and user_id=? and passwd=? ", new Object[] {ret.authId, user_id, md5Pass});
				int urs2 = template.queryForInt("select count(*) from v_auth_user_verify where auth_id=? and user_id=? and passwd=? ", new Object[] {ret.authId, user_id, sha1Pass});
				if (urs1 <= 0 && urs2 <= 0) {
					int urs3 = template.queryForInt("select count(*) from m_user where user_id=? and passwd=? and user_type='ticket' and ? like modification_value||'%'", new Object[] {user_id, md5Pass, ret.triggerSite.url.toString()});
					if (urs3 <= 0) {
						// No grant matched, so the failer site is loaded and validSite.url stays
						// null.
						ret.log.append("[NotFound-UserOnTrigger]");
						ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
						return;
					}
				}
			}
			
			// The user is accepted; a missing valid site row still leaves a null URL, and then the
			// failer site is loaded as well.
			ret.validSite = loadSite(template, valid_site_id, ret.triggerSite);
			if (ret.validSite.url == null) {
				ret.log.append("[NotFound-ValidSite]");
				ret.failerSite = loadSite(template, failer_site_id, ret.triggerSite);
			}
		} catch (Exception e) {
			// Any failure, including a ClassCastException from the remote reply, is wrapped in
			// NyxException.
			throw new NyxException(e);
		}
	}
	
	
	/**
	 * 接続先のファイナルの接続先パラメータに出力用パラメータ一覧を拡張
	 * @param template template
	 * @param ret ret
	 * @param triggerSiteParams
	 * @throws SQLException
	 */
	private void fillTargetParam(SimpleJdbcTemplate template, AuthValue ret, List<Map<String, Object>> triggerSiteParams) throws SQLException {
		// VALUE parameters of the trigger site overwrite the request's values with the configured
		// ones, so the fixed value is what gets forwarded.
		for (Map<String, Object> triggerSiteParam : triggerSiteParams) {
			String field_name = (String)triggerSiteParam.get("field_name");
			Object field_value = triggerSiteParam.get("field_value");
			String field_type = (String)triggerSiteParam.get("field_type");
			
			if (Site.SiteParamType.VALUE.getValue().equals(field_type)) {
				ret.triggerSite.param.put(field_name, field_value);
			}
		}
		List<Map<String, Object>> validSiteParams = loadSiteParam(template, ret.validSite.siteId);
		String field_name = null;
		Object field_value = null;
		Site.SiteParamType field_type = null;
		// Builds the valid site's outgoing parameters by type. PIPE copies the trigger parameter
		// named by field_value. Example: field_name acct with field_value uid stores
		// triggerSite.param.get("uid") under acct.
		for (Map<String, Object> validSiteParam : validSiteParams) {
			field_name = (String)validSiteParam.get("field_name");
			field_value = validSiteParam.get("field_value");
			field_type = Site.SiteParamType.getSiteParamType((String)validSiteParam.get("field_type"));
			// 固定値でPipe値を受け取る
			if (Site.SiteParamType.VALUE.equals(field_type)) {
				ret.validSite.param.put(field_name, field_value);
			} else if (Site.SiteParamType.PIPE.equals(field_type)) {
				ret.validSite.param.put(field_name, ret.triggerSite.param.get(field_value));
			} else if (Site.SiteParamType.UID.equals(field_type)) {
				ret.validSite.param.put(field_name, ret.userId);
			} else if (Site.SiteParamType.UPW.equals(field_type)) {
				ret.validSite.param.put(field_name, ret.passwd);
			} else if (Site.SiteParamType.USEREXT.equals(field_type)) {
				// A missing extension row stores null, because loadExt returns an empty map
				// instead of null.
				Map<String, Object> ext = loadExt(template, "m_user_ext", "user_id", ret.userId, field_value);
				ret.validSite.param.put(field_name, ext.get("field_value"));
			} else if (Site.SiteParamType.AUTHEXT.equals(field_type)) {
				Map<String, Object> ext = loadExt(template, "m_auth_ext", "auth_id", ret.authId, field_value);
				ret.validSite.param.put(field_name, ext.get("field_value"));
			} else if (Site.SiteParamType.INFORMHEADER2PARAM.equals(field_type)) {
				// A placeholder under the lower-cased name stands in for a value supplied
				// elsewhere; paramName records the configured field_value.
				AuthSiteParamReserve pr = new AuthSiteParamReserve();
				pr.paramName = (String)field_value;
				ret.validSite.param.put(field_name.toLowerCase(), pr);
			}
		}
		// Request parameters are copied after the configured ones, so they win on equal keys.
		ret.validSite.param.putAll(ret.triggerSite.param);
		// LOSEVALUE指定のキーは削除
		for (Map<String, Object> validSiteParam : validSiteParams) {
			field_name = (String)validSiteParam.get("field_name");
			String loseType = (String)validSiteParam.get("field_type");
			if (Site.SiteParamType.LOSEVALUE.getValue().equals(loseType)) {
				ret.validSite.param.remove(field_name);
			}
		}
		
		// The failer site gets the same typed fill, but no request copy and no placeholders.
		if (ret.failerSite != null && ret.failerSite.siteId != null) {
			for (Map<String, Object> failerSiteParam : loadSiteParam(template, ret.failerSite.siteId)) {
				field_name = (String)failerSiteParam.get("field_name");
				field_value = failerSiteParam.get("field_value");
				field_type = Site.SiteParamType.getSiteParamType((String)failerSiteParam.get("field_type"));
				// 固定値でPipe値を受け取る
				if (Site.SiteParamType.VALUE.equals(field_type)) {
					ret.failerSite.param.put(field_name, field_value);
				} else if (Site.SiteParamType.PIPE.equals(field_type)){
					ret.failerSite.param.put(field_name, ret.triggerSite.param.get(field_value));
				} else if (Site.SiteParamType.UID.equals(field_type)) {
					ret.failerSite.param.put(field_name, ret.userId);
				} else if (Site.SiteParamType.UPW.equals(field_type)) {
					ret.failerSite.param.put(field_name, ret.passwd);
				} else if (Site.SiteParamType.USEREXT.equals(field_type)) {
					Map<String, Object> ext = loadExt(template, "m_user_ext", "user_id", ret.userId, field_value);
					ret.failerSite.param.put(field_name, ext.get("field_value"));
				} else if (Site.SiteParamType.AUTHEXT.equals(field_type)) {
					Map<String, Object> ext = loadExt(template, "m_auth_ext", "auth_id", ret.authId, field_value);
					ret.failerSite.param.put(field_name, ext.get("field_value"));
				}
			}
		}
		// Each inform site gets the same typed fill on its own map.
		for (AuthSite inform : ret.informSite) {
			for (Map<String, Object> informSiteParam : loadSiteParam(template, inform.siteId)) {
				field_name = (String)informSiteParam.get("field_name");
				field_value = informSiteParam.get("field_value");
				field_type = Site.SiteParamType.getSiteParamType((String)informSiteParam.get("field_type"));
				// 固定値でPipe値を受け取る
				if (Site.SiteParamType.VALUE.equals(field_type)) {
					inform.param.put(field_name, field_value);
				} else if (Site.SiteParamType.PIPE.equals(field_type)){
					inform.param.put(field_name, ret.triggerSite.param.get(field_value));
				} else if (Site.SiteParamType.UID.equals(field_type)) {
					inform.param.put(field_name, ret.userId);
				} else if (Site.SiteParamType.UPW.equals(field_type)) {
					inform.param.put(field_name, ret.passwd);
				} else if (Site.SiteParamType.USEREXT.equals(field_type)) {
					Map<String, Object> ext = loadExt(template, "m_user_ext", "user_id", ret.userId, field_value);
					inform.param.put(field_name, ext.get("field_value"));
				} else if (Site.SiteParamType.AUTHEXT.equals(field_type)) {
					Map<String, Object> ext = loadExt(template, "m_auth_ext", "auth_id", ret.authId, field_value);
					inform.param.put(field_name, ext.get("field_value"));
				}
			}
		}
	}
	
	
	/**
	 * ユーザーEXTをロードする
	 * @param template template
	 * @param table 対象のテーブル
	 * @param key キーの列系
	 * @param keyValue キーの値
	 * @param fieldName 
	 * @return
	 * @throws SQLException
	 */
	private Map<String, Object> loadExt(SimpleJdbcTemplate template, String table, String key, Object keyValue, Object fieldName) throws SQLException {
		// table and key are concatenated into the SQL, so they must be table and column names;
		// every caller here passes constants. The dates use strict comparisons, so a row whose
		// start equals the current time is excluded.
		List<Map<String, Object>> result = template.queryForList("select field_value as \"field_value\" from " + table + " where " + key + "=? and field_name=? and verify_startdate<current_timestamp and current_timestamp<verify_enddate and enable='t'", new Object[] {keyValue, fieldName});
		// No match gives an empty map, so callers' get("field_value") yields null; with several
		// matches, the first row returned is used.
		if (result.size() <= 0) {
			return new HashMap<String, Object>();
		}
		return result.get(0);
	}
	
	/**
	 * サイトを取得する
	 * @param template template
	 * @param siteId サイトID
	 * @param trigger どのサイトをURL意義を使うのか
	 * @return
	 * @throws NyxException
	 */
	private AuthSite loadSite(SimpleJdbcTemplate template, Long siteId, AuthSite trigger) throws NyxException {
		Map<String, Object> row = null;
		try {
			// A null ID returns null rather than an empty site.
			if (siteId == null) {
				return null;
			}
			// queryForMap throws EmptyResultDataAccessException when no row matches, and the catch
			// below turns that into an empty AuthSite with a null URL and ID.
			row = template.queryForMap("select site_protocol as \"site_protocol\", site_host as \"site_host\", site_port as \"site_port\", site_path as \"site_path\" from m_site where site_id=? and site_path is not null", new Object[] {siteId});
			if (row == null) {
				return null;
			}
			
			String queryString = textUtil.nvl(trigger.url.getQuery());
			queryString = !textUtil.isEmpty(queryString)?"?" + queryString : queryString;
			String pathString = trigger.url.getPath();
			
			
			// site_port is cast to Integer, so a column mapped to another type raises
			// ClassCastException, which is wrapped below.
			return new AuthSite(siteId, new URL((String)row.get("site_protocol"), (String)row.get("site_host"), (Integer)row.get("site_port"), pathString + queryString));
		} catch (EmptyResultDataAccessException e) {
			// 該当サイトがない場合は空のサイトを返す
			return new AuthSite();
		} catch (Exception e) {
			throw new NyxException(e);
		}
	}
	
	
	/**
	 * リクエストパラメータ取り込みが不可のメソッド一覧
	 */
	private enum NonLoadedRequestParamMethod {
		/** PUTメソッド **/
		PUT("PUT");
		
		/**
		 * Methods for which valid() never reads request parameters; isType matches ignoring case,
		 * so "put" counts too.
		 */
		private String type;
		
		NonLoadedRequestParamMethod(String type) {
			this.type = type;
		}
		
		public String getType() {
			return this.type;
		}
		
		public static boolean isType(String type) {
			for (NonLoadedRequestParamMethod t : values()) {
				if (t.type.equalsIgnoreCase(type)) {
					return true;
				}
			}
			return false;
		}
	}

	
	
	/**
	 * リクエストパラメータ取り込みが不可のコンテントタイプ一覧
	 */
	private enum NonLoadedRequestParamContentTypes {
		/** マルチパートリクエスト **/
		MULTIPART("multipart"),
		/** XMLリクエスト */
		XML("application/xml");
		
		/**
		 * Content-type prefixes for which valid() never reads request parameters; isType uses a
		 * case-sensitive startsWith, so "multipart/form-data; boundary=x" matches MULTIPART, and
		 * callers pass the type through nvl first.
		 */
		private String type;
		
		NonLoadedRequestParamContentTypes(String type) {
			this.type = type;
		}
		
		public String getType() {
			return this.type;
		}
		
		public static boolean isType(String type) {
			for (NonLoadedRequestParamContentTypes t : values()) {
				if (type.startsWith(t.type)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * プロキシ処理を介して認証したときに相手先の固定パラメータの格納先で使うクラス
	 */
	public class AuthSiteParamReserve {
		/**
		 * The type defaults to INFORMHEADER2PARAM, the only kind fillTargetParam creates.
		 */
		private Site.SiteParamType type = Site.SiteParamType.INFORMHEADER2PARAM;
		/**
		 * Set from the site parameter's field_value.
		 */
		private String paramName = "";
		
		public Site.SiteParamType getType() {
			return type;
		}
		public void setType(Site.SiteParamType type) {
			this.type = type;
		}
		public String getParamName() {
			return paramName;
		}
		public void setParamName(String paramName) {
			this.paramName = paramName;
		}
		
		
	}

	/**
	 * サイトクラス
	 */
	public class AuthSite {
		/** サイトID */
		private Long siteId;
		/** 目標URL */
		private URL url;
		/** 接続先に付加するパラメータ */
		private Map<String, Object> param = new HashMap<String, Object>();
		
		/**
		 * Empty site with no ID and no URL; loadSite returns one when the site row is missing, and
		 * AuthValue starts its sites this way.
		 */
		private AuthSite() {
		}
		
		/**
		 * コンストラクタ
		 * @param url
		 */
		private AuthSite(URL url) {
			// Trigger-site form: only the URL is known, and valid() sets siteId later from the
			// matched rule.
			this.url = url;
		}

		/**
		 * 新コンストラクタ
		 * @param siteId
		 * @param url
		 */
		public AuthSite(Long siteId, URL url) {
			super();
			this.siteId = siteId;
			this.url = url;
		}
		
		/**
		 * @return url
		 */
		public URL getUrl() {
			return url;
		}
		/**
		 * @param url セットする url
		 */
		public void setUrl(URL url) {
			this.url = url;
		}
		/**
		 * @return param
		 */
		public Map<String, Object> getParam() {
			// Returns the live map, so a caller's changes affect what fillTargetParam built.
			return param;
		}
		/**
		 * @return siteId
		 */
		public Long getSiteId() {
			return siteId;
		}
		/**
		 * @param siteId セットする siteId
		 */
		public void setSiteId(Long siteId) {
			this.siteId = siteId;
		}
	}
	
	/**
	 * 認証構造体
	 */
	public class AuthValue {
		/** 認証ユーザーID */
		private String userId = null; // String, nullは未関連を表す
		/** トリガーサイト */
		private AuthSite triggerSite = new AuthSite(); // AuthSite, nullは未関連
		/** 接続先のメソッド */
		private String triggerMethod = null;
		/** 認証ユーザーパスワード */
		private String passwd = null;
		/** 認証ID */
		private long authId = -1;
		/** コンテキストコード */
		private long contextCode = -1;
		/** 認証名 */
		private String authName = null;
		/** 認証グループ種別 */
		private Auth.AuthType authType = null;
		/** 認証使用種別 */
		private String authUse = null;
		/** 連携コード */
		private long tieupCode = -1;
		/** 接続先 */
		private AuthSite validSite = new AuthSite(); // AuthSite, nullは未関連
		/** 接続エラーURL */
		private AuthSite failerSite = new AuthSite(); // AuthSite, nullは未関連
		/** ログ送信におけるユーザーのアドレス */
		private String clientAddress = null;
		/** ログの出力用文字連結 */
		private StringBuffer log = new StringBuffer();
		/** 自身の最終アクセス時間 */
		private long lastAccess = -1;
		/** チケットクライアントであったか */
		private boolean validTicket = false;
		/** プロキシセッションログの登録歴があるか */
		private boolean proxyLogWrite = false;
		
		/** セッションID */
		private String sessionId = null;
		/** 通知サイト */
		private List<AuthSite> informSite = new ArrayList<AuthSite>();
		
		/** プロキシ転送で使用する文字セット **/
		private String proxyCharset = null;
		
		/**
		 * True once valid() has read request parameters, either the form login fields or the full
		 * parameter map.
		 */
		private boolean loadedRequestParam = false;
		
		/**
		 * Copied from the session's logoff attribute and cleared by a new form login.
		 */
		private boolean logoff = false;
		
		
		public AuthValue() {
		}
		
		/**
		 * クリーナー
		 */
		public void clean() {
			// Resets credentials and results for reuse; the three site fields become null rather
			// than empty, and fields not listed, such as sessionId, tieupCode, proxyCharset and
			// logoff, keep their values.
			this.userId = null;
			this.triggerSite = null;
			this.triggerMethod = null;
			this.passwd = null;
			this.authId = -1;
			this.authName = null;
			this.authType = null;
			this.authUse = null;
			this.validSite = null;
			this.failerSite = null;
			this.clientAddress = null;
			// A new buffer replaces the old one, so a reference taken earlier from getLog keeps
			// the old text.
			this.log = new StringBuffer();
			this.validTicket = false;
			this.proxyLogWrite = false;
			// informSite is cleared in place, unlike the site fields.
			this.informSite.clear();
		}
		/**
		 * @return authId
		 */
		public long getAuthId() {
			return authId;
		}
		/**
		 * @param authId セットする authId
		 */
		public void setAuthId(long authId) {
			this.authId = authId;
		}
		/**
		 * @return clientAddress
		 */
		public String getClientAddress() {
			return clientAddress;
		}
		/**
		 * @param clientAddress セットする clientAddress
		 */
		public void setClientAddress(String clientAddress) {
			this.clientAddress = clientAddress;
		}
		/**
		 * @return failerSite
		 */
		public AuthSite getFailerSite() {
			return failerSite;
		}
		/**
		 * @param failerSite セットする failerSite
		 */
		public void setFailerSite(AuthSite failerSite) {
			this.failerSite = failerSite;
		}
		/**
		 * @return passwd
		 */
		public String getPasswd() {
			return passwd;
		}
		/**
		 * @param passwd セットする passwd
		 */
		public void setPasswd(String passwd) {
			this.passwd = passwd;
		}
		/**
		 * @return triggerSite
		 */
		public AuthSite getTriggerSite() {
			return triggerSite;
		}
		/**
		 * @param triggerSite セットする triggerSite
		 */
		public void setTriggerSite(AuthSite triggerSite) {
			this.triggerSite = triggerSite;
		}
		/**
		 * @return userId
		 */
		public String getUserId() {
			return userId;
		}
		/**
		 * @param userId セットする userId
		 */
		public void setUserId(String userId) {
			this.userId = userId;
		}
		/**
		 * @return validSite
		 */
		public AuthSite getValidSite() {
			return validSite;
		}
		/**
		 * @param validSite セットする validSite
		 */
		public void setValidSite(AuthSite validSite) {
			this.validSite = validSite;
		}
		/**
		 * @return log
		 */
		public StringBuffer getLog() {
			// Returns the live buffer that valid() and its helpers append tags to.
			return log;
		}
		/**
		 * @return authName
		 */
		public String getAuthName() {
			return authName;
		}
		/**
		 * @param authName セットする authName
		 */
		public void setAuthName(String authName) {
			this.authName = authName;
		}
		/**
		 * @return authType
		 */
		public Auth.AuthType getAuthType() {
			return authType;
		}
		/**
		 * @param authType セットする authType
		 */
		public void setAuthType(Auth.AuthType authType) {
			this.authType = authType;
		}
		/**
		 * @return authUse
		 */
		public String getAuthUse() {
			return authUse;
		}
		/**
		 * @param authUse セットする authUse
		 */
		public void setAuthUse(String authUse) {
			this.authUse = authUse;
		}
		/**
		 * @return triggerMethod
		 */
		public String getTriggerMethod() {
			return triggerMethod;
		}
		/**
		 * @param triggerMethod セットする triggerMethod
		 */
		public void setTriggerMethod(String triggerMethod) {
			this.triggerMethod = triggerMethod;
		}
		/**
		 * @return lastAccess
		 */
		public long getLastAccess() {
			return lastAccess;
		}
		/**
		 * @param lastAccess セットする lastAccess
		 */
		public void setLastAccess(long lastAccess) {
			this.lastAccess = lastAccess;
		}
		/**
		 * @return proxyLogWrite
		 */
		public boolean isProxyLogWrite() {
			return proxyLogWrite;
		}
		/**
		 * @param proxyLogWrite セットする proxyLogWrite
		 */
		public void setProxyLogWrite(boolean proxyLogWrite) {
			this.proxyLogWrite = proxyLogWrite;
		}
		/**
		 * @return sessionId
		 */
		public String getSessionId() {
			return sessionId;
		}
		/**
		 * @param sessionId セットする sessionId
		 */
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		/**
		 * @return validTicket
		 */
		public boolean isValidTicket() {
			return validTicket;
		}
		/**
		 * @param validTicket セットする validTicket
		 */
		public void setValidTicket(boolean validTicket) {
			this.validTicket = validTicket;
		}
		/**
		 * @return tieupCode
		 */
		public long getTieupCode() {
			return tieupCode;
		}
		/**
		 * @param tieupCode セットする tieupCode
		 */
		public void setTieupCode(long tieupCode) {
			this.tieupCode = tieupCode;
		}
		/**
		 * @return informSite
		 */
		public List<AuthSite> getInformSite() {
			// Returns the live list that valid() fills through loadAuthInform.
			return informSite;
		}
		/**
		 * @return contextCode
		 */
		public long getContextCode() {
			return contextCode;
		}
		/**
		 * @param contextCode セットする contextCode
		 */
		public void setContextCode(long contextCode) {
			this.contextCode = contextCode;
		}
		/**
		 * @return proxyCharset
		 */
		public String getProxyCharset() {
			return proxyCharset;
		}
		/**
		 * @param proxyCharset セットする proxyCharset
		 */
		public void setProxyCharset(String proxyCharset) {
			this.proxyCharset = proxyCharset;
		}
		public boolean isLoadedRequestParam() {
			return loadedRequestParam;
		}
		public void setLoadedRequestParam(boolean loadedRequestParam) {
			this.loadedRequestParam = loadedRequestParam;
		}
		public boolean isLogoff() {
			return logoff;
		}
		public void setLogoff(boolean logoff) {
			this.logoff = logoff;
		}
	}
	
}
