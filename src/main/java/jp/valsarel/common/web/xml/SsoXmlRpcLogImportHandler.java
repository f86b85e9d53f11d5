/*
 * Serves Sso.logImport, which takes no parameters. It gets the Log manager from NManagerFactory,
 * casts it to Log.LogManager and asks it to import logs. On success it returns true; a
 * NyxException becomes an XmlRpcException with its cause.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.Log;
import jp.valsarel.common.db.spec.NManagerFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

public class SsoXmlRpcLogImportHandler implements NxyXmlRpcHandler{

	//[Sso.logImport]
	public Object execute(XmlRpcRequest req)throws XmlRpcException {
		try{
			Log.LogManager nManager = (Log.LogManager)NManagerFactory.getNManager(Log.class);
            nManager.importLog();
			// true is the only value this method returns; a failure reaches the client as a fault,
			// not as false.
			return true;
		}catch(NyxException e){
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
	}


	@Override
	public void setAppCtx(WebApplicationContext appCtx) {
	}

	@Override
	public String getMethodName() {
		return "Sso.logImport";
	}

}
