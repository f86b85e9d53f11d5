/*
 * Serves the XML-RPC method Sso.getContext. It checks the caller's user id and a Long context
 * code, then builds a PersonalAccess whose admin and personal-admin flags come from the cached
 * NyxSetting. The caller's own User is loaded under that access and attached to it, and the
 * Context is then loaded under the same access; its original object is returned. An optional third
 * argument of "true" touches the context's bridge, user and owner before returning. Any exception
 * inside the loading block comes back to the client as an XmlRpcException with the cause chained.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.common.db.AccessFactory;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.model.PersonalAccess;
import jp.valsarel.common.db.model.User;
import jp.valsarel.common.db.spec.Access;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.util.WebUtility;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

/**
 * [Sso.getContext String selfId, Long context_code, String bridge]
 */
public class SsoXmlRpcGetContextHandler implements NxyXmlRpcHandler{
	private WebUtility webUtil = new WebUtility();

	public Object execute(XmlRpcRequest req)throws XmlRpcException {
		// Only fewer than two arguments is rejected; the third is optional and any further
		// arguments are ignored.
		if(req.getParameterCount() < 2){
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 2 or 3.");
		}
		String selfId = (String)req.getParameter(0);
		Object context_code = req.getParameter(1);
		if(NyxXmlRpcHandlerMapping.textUtil.isEmpty(selfId)){
			throw new XmlRpcException("The RPC is IllegalArgument. Self UserID is empty.");
		}
		// instanceof is false for null, so a missing code fails here as well as an Integer or
		// String code.
		if(!(context_code instanceof Long)){
			throw new XmlRpcException("The RPC is IllegalArgument. Context Code is empty or isn't java.lang.Long type.");
		}
		// Only the String "true" enables this, because a Boolean TRUE argument is not equal to the
		// string.
		boolean bridgeUser = req.getParameterCount() > 2 ? "true".equals(req.getParameter(2)) : false;
		
		Access access = AccessFactory.createAccess(PersonalAccess.class);
		try{
			NyxSetting settingManager = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
			// The flags and self must be on the access before the context load, since that load
			// receives this access.
			access.setAdmin(settingManager.isAdmin(selfId));
			access.setPersonalAdmin(settingManager.isPersonalAdmin(selfId));
			User self = OnDemandLoadModelFactory.loadInstance(User.class,"user_id",selfId,access,true);
			access.setSelf(self);
			
			Context context = OnDemandLoadModelFactory.loadInstance(Context.class,"context_code",webUtil.numUtil.parseLong(context_code, -1L),access,true);
			if(bridgeUser){
				// The return values are discarded; the calls only have to run before getOriginal
				// is taken.
				context.getBridge();
				context.getUser();
				context.getOwner();
			}
			return context.getOriginal();
		}catch(Exception e){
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
		return "Sso.getContext";
	}
}
