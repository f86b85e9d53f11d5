/*
 * Answers Sso.checkContextUser. It asks AccessValidaterUtility whether the user, with the given
 * password, belongs to the given context codes, using the data source injected through setAppCtx.
 * The password is tried first as an MD5 digest and then as a SHA-1 digest.
 */
package jp.valsarel.common.web.xml;

import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.util.DigestUtility;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

/**
 * ユーザ認証ユーティリティのXMLRPCハンドラ
 * プロセス権限付き
 */
public class SsoXmlRpcCheckContextUserHandler implements NxyXmlRpcHandler{
	
	/** ユーザ認証ユーティリティ */
	private AccessValidaterUtility util;
	/**
	 * Stays null until setAppCtx runs; the mapping calls setAppCtx right after constructing the
	 * handler.
	 */
	private  DataSource ssoDs = null;
	
	public SsoXmlRpcCheckContextUserHandler() throws NyxException{
		util = new AccessValidaterUtility();
	}
	
	public Object execute(XmlRpcRequest req) throws XmlRpcException {
		if(req.getParameterCount() < 3){
			// 引数が少ない
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 3.");
		}
		String userId = (String)req.getParameter(0);
		String passwd = (String)req.getParameter(1);
		String contextCodes = (String)req.getParameter(2);
		try {
			// An MD5 match returns true at once. Otherwise the SHA-1 check decides, so false means
			// neither digest matched.
			if(util.checkContextUser(ssoDs, userId, DigestUtility.md5(passwd), contextCodes)){
				return true;
			}
			return util.checkContextUser(ssoDs, userId, DigestUtility.sha1(passwd), contextCodes);
		} catch (Exception e) {
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
	}
	
	/**
	 * データソースを取得
	 */
	public void setAppCtx(WebApplicationContext appCtx) throws NyxException {
		// The bean name comes from NManagerFactory for the User model, so this handler uses the
		// data source registered for users.
		ssoDs = (DataSource)appCtx.getBean(NManagerFactory.getDataSourceName(User.class));
	}

	public String getMethodName() {
		return "Sso.checkContextUser";
	}

}
