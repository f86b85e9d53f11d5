/*
 * XML-RPC handler for Sso.checkAuth. It requires a non-empty first parameter and passes it, with
 * the data source registered for User, to AccessValidaterUtility.checkAuth. setAppCtx must run
 * before execute, because the data source starts as null.
 */
package jp.valsarel.common.web.xml;

import javax.sql.DataSource;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.pkg.sso.spec.AccessValidaterUtility;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

/**
 * 認証対象のURLかを判定するXMLRPCハンドラ
 * [Sso.checkAuth String url, String uri, String query]
 */
public class SsoXmlRpcCheckAuthHandler implements NxyXmlRpcHandler{
	
	/** ユーザ認証ユーティリティ */
	private AccessValidaterUtility util;
	private DataSource ssoDs = null;
	
	public SsoXmlRpcCheckAuthHandler() throws NyxException{
		util = new AccessValidaterUtility();
	}
	
	public Object execute(XmlRpcRequest req) throws XmlRpcException {
		if(req.getParameterCount() < 1){
			// 引数が少ない
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is less than 1.");
		}
		// Only the first parameter is read. A non-String argument throws ClassCastException here,
		// outside the try below.
		String url = (String)req.getParameter(0);
		if(NyxXmlRpcHandlerMapping.textUtil.isEmpty(url)){
			throw new XmlRpcException("The RPC is IllegalArgument. URL is empty.");
		}
		try {
			return util.checkAuth(ssoDs, url);
		} catch (Exception e) {
			// Any failure from checkAuth, checked or unchecked, reaches the caller as an
			// XmlRpcException with the same message and the original cause.
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
	}
	
	/**
	 * データソースを取得
	 */
	public void setAppCtx(WebApplicationContext appCtx) throws NyxException {
		ssoDs = (DataSource)appCtx.getBean(NManagerFactory.getDataSourceName(User.class));
	}

	public String getMethodName() {
		return "Sso.checkAuth";
	}

}
