/*
 * Answers the RPC method NyxSetting.getNyx by returning getOriginal() from the cached NyxSetting
 * instance. It does not use the request parameters or the Spring context.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

/**
 * 設定マネージャのXMLRPCハンドラ
 */
public class NyxXmlRpcGetNyxHandler implements NxyXmlRpcHandler{
	
	@Override
	public Object execute(XmlRpcRequest req) throws XmlRpcException {
		NyxSetting settingManager = null;
		// A failure to obtain the cached settings is rethrown as XmlRpcException, keeping the
		// original cause.
		try {
			settingManager = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		} catch (NyxException e) {
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
		return settingManager.getOriginal();
	}
	
	public void setAppCtx(WebApplicationContext appCtx) {
		// コンテキストは使いません。
	}

	public String getMethodName() {
		return "NyxSetting.getNyx";
	}

}
