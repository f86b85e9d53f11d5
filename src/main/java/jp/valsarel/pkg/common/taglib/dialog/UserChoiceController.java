/*
 * Answers a user-choice dialog. After the SSO base setup it reports an uninitialised database when
 * there is no current principal. In search mode it lists enabled users whose name contains the
 * search text, paged by the offset and limit held in the model. The list goes into the result map
 * under users and the outcome into the status map; failures are logged, not rethrown.
 */
package jp.valsarel.pkg.common.taglib.dialog;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.ContextLink;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.Condition;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.SqlStatementCreater;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.servlet.ModelAndView;

public class UserChoiceController extends SsoController
{
	@SuppressWarnings({"unchecked"})
	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ModelAndView mv = super.handleRequestInternal(request, response);
		final Access access = super.getPersonalAccess(request);
		
		Map<String, String> status = getStatus(mv);
		Map<String, Object> res = getRes(mv);
		
		// 初期起動時
		if( access.getSelf() == null ) {
			status.put("status", "Infomation");
			status.put("message", "SSOデータベースが初期化されていません。");
			return mv;
		}
		
		if( "search".equals(request.getParameter("mode")) ) {
			// ユーザー一覧画面の場合
			try {
				ConditionList cond = new ConditionList();
				
				// The search text is matched as a substring; a missing text matches every name.
				cond.add(new Condition(User.class, "user_name", "%" + webUtil.textUtil.nvl(request.getParameter("search_user")) + "%", "like"));
				// The u. prefix must match the alias in the SQL built below, since this condition
				// is written against the joined query rather than a single table.
				cond.add(new Condition(User.class, "u.enable", "t"));
				
				// Non-admin users see only users who share one of their contexts; the
				// cu.context_code conditions are ORed together and depend on the m_context_user
				// join alias.
				if( access.getSelf() instanceof User && !access.isAdmin() && !access.isPersonalAdmin() ) {
					// 管理者チェック、個人管理者処理
					ConditionList selfCond = new ConditionList();
					for( ContextLink cl : ((User)access.getSelf()).getContextLink() ) {
						selfCond.add(new Condition(Context.class, "cu.context_code", Long.valueOf(cl.getContextCode())));
					}
					selfCond.setOr(true);
					cond.add(new Condition(selfCond));
				}
				
				NManager<User> nManager = NManagerFactory.getNManager(User.class);

				// distinct is needed because the left join yields one row per context a user
				// belongs to; without it, a user in two contexts would be listed twice.
				String sql = "select distinct u.* from m_user u" +
								" left join m_context_user cu on (u.user_id=cu.user_id)";
				sql = SqlStatementCreater.appendWhereStatement(sql, cond, nManager.isVerbose());

				final MapSqlParameterSource source = SqlStatementCreater.generateSqlParameterSource(cond);
				List<User> users = nManager.query(sql, source, access, true, getOffset(mv), getLimit(mv));
				
				res.put("users", users);

				status.put("status", "Successed");
				status.put("message", "ユーザーの一覧を取得しました。");
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "ユーザーの一覧を取得に失敗しました。");
				NyxException.logger.error("ユーザーの一覧を取得に失敗しました。", e);
			}
		}

		return mv;
	}
}
