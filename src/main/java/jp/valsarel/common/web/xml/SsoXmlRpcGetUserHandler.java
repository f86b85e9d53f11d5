/*
 * Serves Sso.getUser, where the first argument is the requesting user and the second is the user
 * to load. The admin and personal-admin flags for the requester come from the cached NyxSetting.
 * The target is then loaded under that access and its original object returned, and a NyxException
 * is rethrown as an XmlRpcException with its cause.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

public class SsoXmlRpcGetUserHandler implements NxyXmlRpcHandler{

	//[Sso.getUser String selfId, String targetId]
	public Object execute(XmlRpcRequest req)throws XmlRpcException {
		if(req.getParameterCount() < 2){
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 2.");
		}
		// Both casts run outside the try, so a non-String argument reaches the client as a
		// ClassCastException rather than a wrapped NyxException.
		String selfId = (String)req.getParameter(0);
		String loadId = (String)req.getParameter(1);
		if(NyxXmlRpcHandlerMapping.textUtil.isEmpty(selfId)){
			throw new XmlRpcException("The RPC is IllegalArgument. Self UserID is empty.");
		}
		if(NyxXmlRpcHandlerMapping.textUtil.isEmpty(loadId)){
			throw new XmlRpcException("The RPC is IllegalArgument. Load UserID is empty.");
		}
		
		Access access = AccessFactory.createAccess(PersonalAccess.class);
		try{
			NyxSetting settingManager = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
			access.setAdmin(settingManager.isAdmin(selfId));
			access.setPersonalAdmin(settingManager.isPersonalAdmin(selfId));
			// The requester is not loaded from storage: a fresh User holding only the id is put on
			// the access, so an id with no stored record still goes on to the target load.
			User self = OnDemandLoadModelFactory.newInstance(User.class);
			self.setUserId(selfId);
			access.setSelf(self);
			
			User user = OnDemandLoadModelFactory.loadInstance(User.class,"user_id",loadId,access,true);
			return user.getOriginal();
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
		return "Sso.getUser";
	}

}
