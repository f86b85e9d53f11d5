/*
 * Answers Sso.checkUser by passing the user ID and password from the first two parameters to
 * AccessValidaterUtility.checkUserPasswd. The check runs against the User model's data source, and
 * its result is returned.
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
 * ユーザ認証ユーティリティのXMLRPCハンドラ
 */
public class SsoXmlRpcCheckUserHandler implements NxyXmlRpcHandler{
	
	/** ユーザ認証ユーティリティ */
	private AccessValidaterUtility util;
	private DataSource ssoDs = null;
	
	public SsoXmlRpcCheckUserHandler() throws NyxException{
		util = new AccessValidaterUtility();
	}
	
	public Object execute(XmlRpcRequest req) throws XmlRpcException {
		if(req.getParameterCount() < 2){
			// 引数が少ない
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 2.");
		}
		String userId = (String)req.getParameter(0);
		// The password is passed on as received, without the MD5 or SHA-1 digest step that
		// Sso.checkContextUser uses.
		String passwd = (String)req.getParameter(1);
		try {
			return util.checkUserPasswd(ssoDs, userId, passwd);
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
		// Looked up once from the Spring context that the mapping passes in; the bean name is
		// whatever NManagerFactory reports for User.
		ssoDs = (DataSource)appCtx.getBean(NManagerFactory.getDataSourceName(User.class));
	}

	public String getMethodName() {
		return "Sso.checkUser";
	}

}
