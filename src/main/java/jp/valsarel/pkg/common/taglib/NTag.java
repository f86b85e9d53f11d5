/*
 * Resolves the current SSO user for the custom JSP tags and locates the gateway header that tells
 * the XML-RPC client which server to call. It also renders the id, class, style and title
 * attributes the tags share. The header is looked up on the tag itself, then on enclosing NTag
 * tags, then on the request, and is cached in nyxheader until doEndTag clears it. Settings are
 * fetched once into a static field and then serve every instance for setting reads and admin
 * checks. doStartTag must run before getUserId is read.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.WebUtility;

public abstract class NTag extends TagSupport {

	/**
	 * WebUtilityインスタンス
	 */
	protected final WebUtility webUtil = new WebUtility();
	/**
	 * XML-RPC client; each call below derives its server URL from the gateway header through
	 * parseServerUrl.
	 */
	protected final NyxXmlClient client = new NyxXmlClient();

	/**
	 * Nyx title表示設定
	 */
	protected boolean enableTitle = true;

	/**
	 * Nyx セッション名設定キー
	 */
	private final static String NYX_FORMAUTH_SESSIONNAME_KEY = "kernel_formauth_sessionname";

	/**
	 * Nyx設定管理インスタンス
	 */
	private static NyxSetting SETTING_MGR = null;

	/**
	 * SSOユーザー
	 */
	private String userId = null;

	/*
	 * Tag properties
	 */
	private String id = null;
	private String clazz = null;
	private String style = "";
	private String title = null;
	private String width = "";
	private String height = "";

	/**
	 * Cached gateway header. While it is empty, findNyxHeader searches again; doEndTag empties it
	 * so a reused instance does not keep it.
	 */
	private String nyxheader = "";

	/**
	 * Nyx 設定値マッピング初期化
	 * @throws JspException システムエラー
	 */
	private void initSetting() throws JspException {
		// SETTING_MGR is static, so only the first successful initialisation contacts the server
		// and later calls return at once.
		if(SETTING_MGR != null){
			return ;
		}

		nyxheader = findNyxHeader();

		try {
			String serverUrl = client.parseServerUrl(nyxheader);
			// No arguments are sent; the gateway header only selects which server answers.
			SETTING_MGR = (NyxSetting)client.xmlrpc(serverUrl, "NyxSetting.getNyx", new Object[]{});
			
			webUtil.setAuthRealm(SETTING_MGR.getSettingValue("kernel_auth_realm"));
		}catch(Exception e){
			// Any failure in the remote path, including a failed cast, falls back to the locally
			// cached NyxSetting. Only a failure of that fallback reaches the page, as a
			// JspException.
			try {
				SETTING_MGR = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
			} catch (NyxException e1) {
				JspException je = new JspException(e1.getMessage());
				je.initCause(e1);
				throw je;
			}

			webUtil.setAuthRealm(SETTING_MGR.getSettingValue("kernel_auth_realm"));
		}
	}

	/**
	 * Nyx 設定値取得
	 * @param name 設定名
	 * @return 設定値
	 * @throws JspException システムエラー
	 */
	protected String getSettingValue(String name) throws JspException {
		// Initialisation is lazy, so the first setting read may trigger the remote fetch.
		initSetting();
		return SETTING_MGR.getSettingValue(name);
	}

	/**
	 * Nyxヘッダー検索（自タグ、親タグ、リクエストヘッダーの順）
	 * @return Nyxヘッダー値
	 * @throws JspException システムエラー
	 */
	private String findNyxHeader() throws JspException {
		// A header set as a tag attribute, or one found earlier in this request, wins and skips
		// the search.
		if(!webUtil.textUtil.isEmpty(nyxheader)){
			return nyxheader;
		}

		Tag tag = this.getParent();
		// Walks up every enclosing tag and skips those that are not NTag, so the nearest NTag
		// ancestor with a non-empty header supplies it.
		while (tag != null) {
			if(tag instanceof NTag){
				String parentHeader = ((NTag)tag).getNyxheader();
				if(!webUtil.textUtil.isEmpty(parentHeader)){
					nyxheader = parentHeader;
					return nyxheader;
				}
			}

			tag = tag.getParent();
		}

		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		// May be null when the request lacks the header.
		nyxheader = req.getHeader("NyxAuthGate");

		return nyxheader;
	}

	/**
	 * ユーザーのロード
	 *
	 * 現在のSSOユーザーがnullの場合は、user_idをユーザーIDとしてユーザーを返却する
	 *
	 * @param user_id ユーザーID
	 * @return ユーザーオブジェクト
	 * @throws JspException システムエラー
	 */
	protected User loadUser(String user_id) throws JspException {
		String header = findNyxHeader();
		// With no header anywhere, one of the form xmlrpc=<kernel_xmlrpc_url setting> is built and
		// cached so the remote call below can parse it.
		if(webUtil.textUtil.isEmpty(header)){
			// ヘッダーが無い場合、設定値からヘッダーを生成
			header = "xmlrpc=" + getSettingValue("kernel_xmlrpc_url");

			nyxheader = header;
		}

		String selfId = getUserId();
		try {
			// Without an SSO user, no server call is made: the returned User carries user_id as
			// both its id and its display name.
			if(webUtil.textUtil.isEmpty(selfId)){
				User ret = OnDemandLoadModelFactory.newInstance(User.class);
				ret.setUserId(user_id);
				ret.setUserName(user_id);

				return ret;
			}else {
				String serverUrl = client.parseServerUrl(nyxheader);
				// The viewer's id goes first and the requested id second. A null reply is logged
				// and still returned, so callers must handle null.
				User user = (User) client.xmlrpc(serverUrl, "Sso.getUser", new Object[]{selfId, user_id});
				if(user == null){
					NyxException.logger.error("Failed load user information.Perhaps, the URL setting of NYX-RPC is not correct.");
				}

				return user;
			}
		} catch (NyxException e) {
			JspException je = new JspException(e.getMessage());
			je.initCause(e);
			throw je;
		}
	}

	@Override
	public int doStartTag() throws JspException {
		// Cleared first so a value from an earlier use of this instance cannot survive.
		userId = null;
		try {
			// Resolution order: the user parsed from the request, then a User stored in the
			// session under the name given by the form-auth setting, then the self entry of the
			// gateway header.
			userId = webUtil.parseRequestUser((HttpServletRequest) pageContext.getRequest());
			if(webUtil.textUtil.isEmpty(userId)){
				HttpSession session = pageContext.getSession();
				if(session != null){
					String sessionName = getSettingValue(NYX_FORMAUTH_SESSIONNAME_KEY);
					User u = (User) session.getAttribute(sessionName);

					if(u != null){
						userId = u.getUserId();
						// A session user ends the lookup early with the same body-include result.
						return EVAL_BODY_INCLUDE;
					}
				}

				userId  = client.parseNyxHeader(findNyxHeader(), "self");
			}
		} catch (IOException e) {
			//解析エラーを無視
			e.printStackTrace();
		}

		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		// 見つけたヘッダーを次のリクエスト（再利用されるタグ）に残さない
		nyxheader = "";
		return EVAL_PAGE;
	}

	/**
	 * Tagの基本属性を生成する
	 * @return 基本属性文字列
	 */
	protected String createBaseAttribute() {
		// Each attribute is emitted with a leading space so the string can follow the tag name
		// directly; empty attributes are left out.
		StringBuilder sb = new StringBuilder();

		if(!webUtil.textUtil.isEmpty(id)){
			sb.append(" id=\"");
			sb.append(quate(id));
			sb.append("\"");
		}
		if(!webUtil.textUtil.isEmpty(clazz)){
			sb.append(" class=\"");
			sb.append(quate(clazz));
			sb.append("\"");
		}

		StringBuilder styleSb = new StringBuilder();

		if(!webUtil.textUtil.isEmpty(width)){
			String w = webUtil.textUtil.nvl(width);
			styleSb.append("width:");
			styleSb.append(w);
			// A purely numeric value gets px: width 120 gives width:120px; while 50% gives
			// width:50%; with only the semicolon added.
			if(!w.matches("^[0-9]+$")){
				styleSb.append(";");
			}else if(!w.endsWith(";")){
				styleSb.append("px;");
			}
		}
		if(!webUtil.textUtil.isEmpty(height)){
			String h = webUtil.textUtil.nvl(height);
			styleSb.append("height:");
			styleSb.append(h);
			// Same unit rule as width: height 30 gives height:30px;.
			if(!h.matches("^[0-9]+$")){
				styleSb.append(";");
			}else if(!h.endsWith(";")){
				styleSb.append("px;");
			}
		}

		// The explicit style comes first, then the width and height rules, joined by a semicolon
		// when style lacks one: style color:red with width 120 gives
		// style="color:red;width:120px;".
		if(!webUtil.textUtil.isEmpty(style) || styleSb.length() > 0){
			sb.append(" style=\"");
			sb.append(quate(style));
			if(!webUtil.textUtil.isEmpty(style) && !style.endsWith(";") && styleSb.length() > 0){
				sb.append(";");
			}
			sb.append(styleSb);
			sb.append("\"");
		}
		// Subclasses can suppress the title attribute by setting enableTitle to false.
		if(!webUtil.textUtil.isEmpty(title) && enableTitle){
			sb.append(" title=\"");
			sb.append(quate(title));
			sb.append("\"");
		}

		return sb.toString();
	}

	/**
	 * タグ属性上のダブルコーテーションからエスケープ
	 * @param attributeValue エスケープ前文字列
	 * @return エスケープ後文字列
	 */
	protected String quate(String attributeValue) {
		// Null or empty input gives an empty string.
		if(webUtil.textUtil.isEmpty(attributeValue)){
			return "";
		}

		return attributeValue.replace("\"", "&quot;");
	}

	/**
	 * 現在のSSOユーザーIDを返却する
	 * @return SSOユーザーID
	 */
	protected String getUserId(){
		return this.userId;
	}

	/**
	 * システム管理者判定
	 * @param userId ログインID
	 * @return true:システム管理者
	 * @throws JspException システムエラー
	 */
	protected boolean isAdmin(String userId) throws JspException {
		initSetting();
		// Admin checks rely on the shared settings, so they run the same lazy initialisation
		// first.
		return SETTING_MGR.isAdmin(userId);
	}

	/**
	 * 個人利用アプリ管理者判定
	 * @param userId ログインID
	 * @return true:個人利用アプリ管理者
	 * @throws JspException システムエラー
	 */
	protected boolean isPersonalAdmin(String userId) throws JspException {
		initSetting();
		return SETTING_MGR.isPersonalAdmin(userId);
	}

	/**
	 * 文字出力
	 * @param string 出力文字列
	 * @throws JspException システムエラー
	 */
	protected void out(String string) throws JspException {
		try {
			pageContext.getOut().print(string);
		} catch(IOException e){
			// An output IOException is only logged as a warning and rendering carries on; any
			// other exception is wrapped in a JspException.
			if(NyxException.logger.isWarnEnabled()){
				NyxException.logger.warn("Taglib Warning. (" +
						e.getClass() + ": " +
						e.getMessage() + ")");
			}
		}catch (Exception e) {
			JspException je = new JspException(e.getMessage());
			je.initCause(e);
			throw je;
		}
	}

	/**
	 * Nyx Tag検索
	 * @param type Nyx TAG クラスタイプ
	 * @param tagName TAG名
	 * @return Nyx Tag
	 * @throws JspException システムエラー
	 */
	protected NTag findTag(Class<?> type, String tagName) throws JspException {
		return findTag(type, tagName, true);
	}

	/**
	 * Nyx Tag検索
	 * @param type Nyx TAG クラスタイプ
	 * @param tagName TAG名
	 * @param notfoundThrow 未検出例外設定(true:例外を発生, false:例外を非発生)
	 * @return Nyx Tag
	 * @throws JspException システムエラー
	 */
	protected NTag findTag(Class<?> type, String tagName, boolean notfoundThrow) throws JspException {
		// Finds the nearest enclosing tag of the given class. The result is cast to NTag, so type
		// must be an NTag subclass, and null is returned when nothing matches and notfoundThrow is
		// false.
		Tag ancestor = TagSupport.findAncestorWithClass(this, type);
        if (ancestor == null && notfoundThrow) {
            throw new JspException("Not Found Nyx " + tagName + " tag.");
        }

        return (NTag)ancestor;
	}
	
	/**
	 * サブクラス独自スクリプト生成メソッド
	 * @return 生成スクリプト
	 */
	protected abstract String getInitJs();

	/**
	 * Sets the attributes to null rather than to their field defaults; createBaseAttribute checks
	 * each with isEmpty before use. nyxheader and enableTitle are left unchanged.
	 */
	public void reset() {
		this.clazz = null;
		this.width = null;
		this.height = null;
		this.id = null;
		this.style = null;
		this.title = null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getNyxheader() {
		return nyxheader;
	}

	public void setNyxheader(String nyxheader) {
		this.nyxheader = nyxheader;
	}

}
