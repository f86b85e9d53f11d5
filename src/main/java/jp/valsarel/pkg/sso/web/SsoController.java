/*
 * Builds the access rights for the user named in the request. The rights stay empty when no user
 * is given or the password check fails. Otherwise the admin and personal-admin flags come from the
 * cached settings, and the User row is loaded as self. A NyxException during these steps is
 * logged, and the rights set so far are returned.
 */
package jp.valsarel.pkg.sso.web;

import javax.servlet.http.HttpServletRequest;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.web.DefaultController;

/**
 * SSOのユーザを扱う画面コントローラの基底クラス
 */
public class SsoController extends DefaultController {

	/**
	 * リクエストのユーザを self とするアクセス権限を返す。
	 * <pre>
	 * ユーザ、またはSSOのテーブルが無い場合、パスワードが一致しない場合、self は null になる。
	 * 管理者、個別管理者の権限は設定マネージャの一覧から決まる。
	 * </pre>
	 * @param request リクエスト
	 * @return アクセス権限
	 * @throws Exception 設定、リクエストの読み込みに失敗した場合
	 */
	protected PersonalAccess getPersonalAccess(HttpServletRequest request) throws Exception {
		PersonalAccess access = AccessFactory.createAccess(PersonalAccess.class);
		String userId = webUtil.parseRequestUser(request);
		if (webUtil.textUtil.isEmpty(userId)) {
			// Without a user id, every right stays at the value AccessFactory gave it.
			return access;
		}
		try {
			if (!checkRequestPasswd(request, userId)) {
				return access;
			}
			NyxSetting settingMgr = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
			access.setAdmin(settingMgr.isAdmin(userId));
			access.setPersonalAdmin(settingMgr.isPersonalAdmin(userId));
			access.setSelf(OnDemandLoadModelFactory.loadInstance(User.class, "user_id", userId, access, true));
		} catch (NyxException e) {
			// Flags set before the failure are kept, and self may remain unset.
			NyxException.logger.warn("SSO user is not loaded. user=" + userId, e);
		}
		return access;
	}
}
