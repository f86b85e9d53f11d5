/*
 * Serves Sso.getPortalSetting. It loads the PortalSetting whose "name" column equals the given key
 * and returns its original object. No Access is built for this lookup, and a NyxException is
 * rethrown as an XmlRpcException with its cause.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.PortalSetting;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

/**
 * [Sso.getPortalSetting String key]
 */
public class SsoXmlRpcGetPortalSettingHandler implements NxyXmlRpcHandler{

	//[Sso.getPortalSetting String key]
	public Object execute(XmlRpcRequest req)throws XmlRpcException {
		if(req.getParameterCount() < 1){
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 1.");
		}
		String key = (String)req.getParameter(0);
		// Rejects an empty key before any database work is done.
		if(NyxXmlRpcHandlerMapping.textUtil.isEmpty(key)){
			throw new XmlRpcException("The RPC is IllegalArgument. PortalSetting key is empty.");
		}

		try{
			PortalSetting setting = OnDemandLoadModelFactory.loadInstance(PortalSetting.class,"name",key,true);
			return setting.getOriginal();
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
		return "Sso.getPortalSetting";
	}

}
