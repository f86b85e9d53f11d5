/*
 * Serves the address-book screen in three modes chosen by the mode parameter. view loads one user
 * with extension fields and skin choices, editdo writes submitted extension values and access
 * grants back, and searchdo lists users by name and context along with a total row count. Any
 * other mode returns the base controller's model untouched. view relies on setExtDisable to fill
 * masked placeholders, and editdo relies on setExtValue and getExtValue; both walk the same ten
 * field keys, so a new field must be added to both lists.
 */
package jp.valsarel.pkg.portal.web.app;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.AccessContext;
import jp.valsarel.common.db.model.AccessUser;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.ContextLink;
import jp.valsarel.common.db.model.Ext;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.DenyAccess;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoad;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.SqlStatementCreater;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.servlet.ModelAndView;

public class AddressController extends SsoController
{
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ModelAndView mv = super.handleRequestInternal(request, response);
		final Access access = super.getPersonalAccess(request);
		
		Map<String, String> status = getStatus(mv);
		Map<String, Object> res = getRes(mv);

		final String mode = request.getParameter("mode");

		// 未ログイン、もしくは初期起動時
		if( access.getSelf() == null ) {
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		
		// One User manager serves all modes: it supplies the masked display text in view, the save
		// in editdo, and the list and count queries in searchdo.
		final NManager<User> nManager = NManagerFactory.getNManager(User.class);
		if( "view".equals(mode) ) {
			// ユーザー別アドレス帳設定
			String user_id = request.getParameter("user_id");
			// With an empty user_id the view branch is left without returning, so control falls
			// through to the list search at the end.
			if( !webUtil.textUtil.isEmpty(user_id) ) {
				User user = OnDemandLoadModelFactory.loadInstance(User.class, "user_id", user_id, access, true);
				// A user that cannot be loaded is replaced by a blank User with DenyAccess whose
				// self is the caller, so the page still has a user to render.
				if( user == null ) {
					// ユーザーが見つからない場合はダミーユーザーを生成
					user = OnDemandLoadModelFactory.newInstance(User.class);
					user.setAccess(new DenyAccess());
					user.getAccess().setSelf(access.getSelf());
				}
				// アクセスモードがOPEN以外の場合は変更不可とする
				res.put("disable", Access.Mode.OPEN != user.getAccessMode());
				res.put("user", user);

				res.put("visibleContextType", Context.ContextType.getVisibleMap());
				
				// ユーザーが持っている拡張項目を取得する
				Map<String, Ext> exts= user.getExt();

				// Mask表示可能設定
				Calendar now = webUtil.calUtil.getCalendar();
				// now and selfId stamp each placeholder Ext, and maskDisplay is the text shown in
				// place of a hidden value.
				String selfId = super.getRemoteUser(mv);
				String maskDisplay = nManager.getMaskedDisplay();
				this.setExtDisable(user, exts, "self",			now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "email",			now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "subemail",		now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "telephone",		now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "mobaile",		now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "sex",			now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "birthday",		now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "address",		now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "skin",			now, selfId, maskDisplay);
				this.setExtDisable(user, exts, "memo",			now, selfId, maskDisplay);

				
				// Each readable subdirectory of the skin folder is a skin name; the TreeSet keeps
				// the names sorted and unique, and default is offered only when the folder is
				// absent.
				File skinDir = new File(getServletContext().getRealPath("/libs/jquery/skin/"));
				Set<String> skins = new TreeSet<String>();
				if( skinDir.exists() ) {
					for( File d : skinDir.listFiles() ) {
						if( d.isDirectory() && d.canRead() ) {
							skins.add(d.getName());
						}
					}
				} else {
					skins.add("default");
				}
				res.put("skins", skins);
				return mv;
			}
		} else if( "editdo".equals(mode) ) {
			// 拡張項目付き情報の書き込み処理
			String user_id = request.getParameter("user_id");
			// Loaded with the flag false, unlike view; the save below happens only when user_id is
			// given and the user was found.
			User user = OnDemandLoadModelFactory.loadInstance(User.class, "user_id", user_id, access, false);
			if( !webUtil.textUtil.isEmpty(user_id) && user != null ) {
				Calendar now = webUtil.calUtil.getCalendar();
				String selfId = super.getRemoteUser(mv);

				this.setExtValue(user, "self",			request, now, selfId);
				this.setExtValue(user, "email",			request, now, selfId);
				this.setExtValue(user, "subemail",		request, now, selfId);
				this.setExtValue(user, "telephone",		request, now, selfId);
				this.setExtValue(user, "mobaile",		request, now, selfId);
				this.setExtValue(user, "sex",			request, now, selfId);
				this.setExtValue(user, "birthday",		request, now, selfId);
				this.setExtValue(user, "address",		request, now, selfId);
				this.setExtValue(user, "skin",			request, now, selfId);
				this.setExtValue(user, "memo",			request, now, selfId);

				// Missing user or context parameters become empty arrays, so the clear below
				// removes every grant; for example, context=3&context=7 leaves exactly two
				// AccessContext entries, with codes 3 and 7.
				String[] userIds = request.getParameterValues("user");
				String[] contextCodes = request.getParameterValues("context");
				userIds = (userIds==null) ? new String[]{} : userIds;
				contextCodes = (contextCodes==null) ? new String[]{} : contextCodes;
				
				Set<AccessUser> accessUser = user.getAccessUser();
				Set<AccessContext> accessContext = user.getAccessContext();
				accessUser.clear();
				accessContext.clear();

				for( String userId : userIds ) {
					AccessUser au = OnDemandLoadModelFactory.newInstance(AccessUser.class);
					au.setVerifyUserId(userId);
					accessUser.add(au);
				}
				for( String contextCode : contextCodes ) {
					AccessContext ac = OnDemandLoadModelFactory.newInstance(AccessContext.class);
					ac.setVerifyContextCode(webUtil.numUtil.parseInt(contextCode));
					accessContext.add(ac);
				}
				
				nManager.save(user);
				// Only the message is set in editdo; neither branch writes a status key.
				status.put("message", "変更処理が完了しました。");
			} else {
				status.put("message", "変更処理に失敗しました。");
			}
			return mv;
		} else if( !"searchdo".equals(request.getParameter("mode")) ) {
			return mv;
		}

		// ユーザー一覧検索の場合
		ConditionList cond = new ConditionList();
		
		String user_name_search = request.getParameter("user_name_search");
		String context_name_search = request.getParameter("context_name_search");
		if( !webUtil.textUtil.isEmpty(user_name_search) ) {
			cond.add(new Condition(User.class, "user_name", "%" + user_name_search + "%", "like"));
		}
		if( !webUtil.textUtil.isEmpty(context_name_search) ) {
			cond.add(new Condition(Context.class, "context_name", "%" + context_name_search + "%", "like"));
		}
		
		// Non-admins are limited to users in their own contexts, expressed as ORed c.context_code
		// equalities that need the m_context join alias.
		if( access.getSelf() instanceof User && !access.isAdmin() && !access.isPersonalAdmin() ) {
			// 管理者チェック、個人管理者処理
			ConditionList selfCond = new ConditionList();
			for( ContextLink cl : ((User)access.getSelf()).getContextLink() ) {
				selfCond.add(new Condition("c.context_code", "contextCode", Long.valueOf(cl.getContextCode())));
			}
			selfCond.setOr(true);
			cond.add(new Condition(selfCond));
		}
		
		// The m_context join matches only enabled contexts, so a context_name filter cannot match
		// through a disabled context.
		String sql = "select distinct u.* from m_user u" +
						" left join m_context_user cu on (u.user_id=cu.user_id)" +
						" left join m_context c on (cu.context_code=c.context_code and c.enable='t')";
		sql = SqlStatementCreater.appendWhereStatement(sql, cond, nManager.isVerbose());

		final MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(cond);
		List<User> users = nManager.query(sql, source, access, true, getOffset(mv), getLimit(mv), true);
		
		res.put("users", users);

		// The count wraps the exact filtered query and reuses the same parameters, so the row
		// count covers all matches while the list above holds only one page.
		sql = "select count(*) from (" + sql + ") users";
		this.setRowcount(mv, nManager.queryInteger(sql, source));
		
		res.put("visibleContextType", Context.ContextType.getVisibleMap());

		return mv;
	}

	// Mask表示可能設定
	private void setExtDisable(User user, Map<String, Ext> exts, String key, Calendar now, String selfId, String maskDisplay) throws NyxException {
		// No placeholder is made when the field already has a value or the user's access mode is
		// OPEN. Otherwise a new Ext carries the masked text, is marked session-disabled, takes the
		// user's validity period, and is put into the map passed in.
		Ext ext = exts.get(key);
		if( ext != null || Access.Mode.OPEN == user.getAccessMode() ) {
			return;
		}
		
		// 該当する拡張項目に値が無かった場合
		ext = OnDemandLoadModelFactory.newInstance(Ext.class);
		ext.setFieldName(key);
		ext.setFieldValue(maskDisplay);
		ext.setSessionDisable(true);
		ext.setUpdateUid(selfId);
		if( webUtil.textUtil.isEmpty(ext.getRegistUid()) ) {
			ext.setRegistUid(selfId);
		}
		ext.setLastUpdate(now);
		ext.setVerifyStartdate(user.getVerifyStartdate());
		ext.setVerifyEnddate(user.getVerifyEnddate());

		exts.put(key, ext);
	}
	
	/**
	 * Copies the request value and its key_check companion onto the user's Ext for key. The check
	 * value goes through nvl, and the registering user is set only when none is recorded, so the
	 * first writer is kept.
	 */
	private void setExtValue(User target, String key, HttpServletRequest request, Calendar now, String selfId) throws NyxException {
		String value = request.getParameter(key);
		String check = request.getParameter(key+"_check");
		
		Ext ext = getExtValue(target, key);
		ext.setFieldValue(value);
		ext.setFieldModify(webUtil.textUtil.nvl(check));
		ext.setFieldDisplay(key);
		ext.setUpdateUid(selfId);
		if( webUtil.textUtil.isEmpty(ext.getRegistUid()) ) {
			ext.setRegistUid(selfId);
		}
		ext.setVerifyStartdate(target.getVerifyStartdate());
		ext.setVerifyEnddate(target.getVerifyEnddate());
		ext.setLastUpdate(now);
	}
	/**
	 * Returns the user's Ext for key, creating and storing an empty one in the map from getExt
	 * when none exists; the field name is set again on every call.
	 */
	private Ext getExtValue(User target, String key) throws NyxException {
		Map<String, Ext> exts= target.getExt();
		Ext ext = exts.get(key);
		if( ext == null ) {
			ext = OnDemandLoadModelFactory.newInstance(Ext.class);
			exts.put(key, ext);
		}
		ext.setFieldName(key);
		return ext;
	}
}
