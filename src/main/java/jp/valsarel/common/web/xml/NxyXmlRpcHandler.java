/*
 * Extends the XML-RPC handler contract with Spring context injection and the RPC method name under
 * which the mapping registers each handler.
 */
package jp.valsarel.common.web.xml;

import jp.valsarel.NyxException;

import org.apache.xmlrpc.XmlRpcHandler;
import org.springframework.web.context.WebApplicationContext;

public interface NxyXmlRpcHandler extends XmlRpcHandler{
	public void setAppCtx(WebApplicationContext appCtx) throws NyxException;
	public String getMethodName();
}
