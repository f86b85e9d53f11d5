/*
 * Serves Sso.getContextss. It takes a ConditionList, an offset and a limit, validates them, and
 * returns the Context records that OnDemandLoadModelFactory loads for those conditions and that
 * offset and limit. A NyxException from the load is rethrown as an XmlRpcException carrying the
 * cause.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.model.Context;
import jp.valsarel.common.db.spec.ConditionList;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.util.WebUtility;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

public class SsoXmlRpcGetContextsHandler implements NxyXmlRpcHandler{
	private WebUtility webUtil = new WebUtility();

	//[exec Sso.getContextss(conditionSrv, offset, limit)]
	public Object execute(XmlRpcRequest req)throws XmlRpcException {
		if(req.getParameterCount() < 3){
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 3.");
		}
		// The cast runs before the null check, so a non-ConditionList argument throws
		// ClassCastException outside the try. offset and limit are read through toString, so a
		// null argument there throws NullPointerException before validation.
		ConditionList conditions = (ConditionList)req.getParameter(0);
		int offset = webUtil.numUtil.parseInt(req.getParameter(1).toString());
		int limit = webUtil.numUtil.parseInt(req.getParameter(2).toString());
		if(conditions == null){
			throw new XmlRpcException("The RPC is IllegalArgument. ConditionList is null.");
		}
		if(offset < 0){
			throw new XmlRpcException("The RPC is IllegalArgument. offset < 0");
		}
		// offset may be zero but limit must be at least one.
		if(limit < 1){
			throw new XmlRpcException("The RPC is IllegalArgument. limit < 1");
		}
		try{
			return OnDemandLoadModelFactory.loadInstance(Context.class,conditions,true, offset, limit);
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
		// Clients must send this exact name, including the doubled "s".
		return "Sso.getContextss";
	}

}
