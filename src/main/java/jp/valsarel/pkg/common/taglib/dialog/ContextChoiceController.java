/*
 * Answers a context-choice dialog. After the SSO base controller prepares the model, it stops with
 * an Infomation status when there is no current principal. In search mode it builds a
 * ConditionList from the name text and the type flags in the request, loads the matching enabled
 * contexts, and puts them into the result map together with a query string. The outcome is
 * reported only through the status map, and exceptions from the search are logged, not rethrown.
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
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.pkg.sso.web.SsoController;

import org.springframework.web.servlet.ModelAndView;

public class ContextChoiceController extends SsoController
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
			// コンテキスト一覧画面の場合
			try {
				ConditionList cond = new ConditionList();
				
				cond.add(new Condition(Context.class, "context_name", "%" + webUtil.textUtil.nvl(request.getParameter("search_context")) + "%", "like"));
				
				// type collects the quoted values of checked types for the in condition, while
				// param records every type flag so the page can repeat the query; with three types
				// where only a and b are "true", type is 'a','b' and param is
				// a=true&b=true&c=null, because a missing parameter is appended as null.
				StringBuilder type = new StringBuilder();
				StringBuilder param = new StringBuilder();
				for( Context.ContextType t : Context.ContextType.values() ) {
					if( param.length() > 0 ) param.append("&");
					param.append(t.getValue()).append("=").append(request.getParameter(t.getValue()));
					if( "true".equals(request.getParameter(t.getValue())) ) {
						if( type.length() > 0 ) type.append(",");
						type.append("'").append(t.getValue()).append("'");
					}
				}
				// When no type was checked, the list falls back to the visible types, and the
				// parentheses are added only if at least one value was appended.
				if( type.length() <= 0 ) {
					// 種別が指定されていない場合は表示可能な種別すべて
					boolean needComma = false;
					for( Context.ContextType t : Context.ContextType.visibleValues() ) {
						if( needComma ) {
							type.append(",");
							needComma = false;
						}
						if( t.isVisible() ) {
							type.append("'").append(t.getValue()).append("'");
							needComma = true;
						}
					}
					if( type.length() > 0 ) type.insert(0, "(").append(")");
				} else {
					type.insert(0, "(").append(")");
				}
				cond.add(new Condition(Context.class, "context_type", type.toString(), "in", true));
				cond.add(new Condition(Context.class, "enable", "t"));

				// Ordinary users are limited to the contexts they are linked to: one equality per
				// linked context code, joined with OR and added as a nested condition that is
				// ANDed with the rest.
				if( access.getSelf() instanceof User && !access.isAdmin() && !access.isPersonalAdmin() ) {
					// 管理者チェック、個人管理者処理
					ConditionList selfCond = new ConditionList();
					for( ContextLink cl : ((User)access.getSelf()).getContextLink() ) {
						selfCond.add(new Condition(Context.class, "context_code", Long.valueOf(cl.getContextCode())));
					}
					selfCond.setOr(true);
					cond.add(new Condition(selfCond));
				}
				
				// Passes offset 0 and limit -1 rather than the paging values that
				// UserChoiceController reads from the model.
				List<Context> contexts= OnDemandLoadModelFactory.loadInstance(Context.class, cond, access, true, 0, -1);

				res.put("queryParam", param.toString());
				res.put("contexts", contexts);

				status.put("status", "Successed");
				status.put("message", "コンテキストの一覧を取得しました。");
			} catch(Exception e) {
				status.put("status", "Failed");
				status.put("message", "コンテキストの一覧を取得に失敗しました。");
				NyxException.logger.error("コンテキストの一覧を取得に失敗しました。", e);
			}
		}

		return mv;
	}
}
