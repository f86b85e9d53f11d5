/*
 * Builds the table that routes XML-RPC method names to handler objects. The class names come from
 * the "handlers" key of the jp.valsarel.common.web.xml.handler resource bundle. Each class is
 * instantiated, given the web application context and stored under its own getMethodName().
 * getHandler then answers lookups from that table.
 */
package jp.valsarel.common.web.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import jp.valsarel.NyxException;
import jp.valsarel.common.util.TextUtility;

import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class NyxXmlRpcHandlerMapping implements XmlRpcHandlerMapping {

	/** テキスト拡張ユーティリティクラス */
	static protected TextUtility textUtil = new TextUtility();
	/**
	 * Loaded once, when the class is first used. The "handlers" value is a comma-separated list of
	 * class names, and spaces around each name are trimmed.
	 */
	private static final ResourceBundle handlerNames = PropertyResourceBundle.getBundle(
			"jp.valsarel.common.web.xml.handler");
	private Map<String, NxyXmlRpcHandler> handlers = new HashMap<String, NxyXmlRpcHandler>();
	
	public NyxXmlRpcHandlerMapping(ServletContext context) throws NyxException{
		WebApplicationContext appCtx =  WebApplicationContextUtils.getWebApplicationContext(context);
		for(String className:handlerNames.getString("handlers").split(",")){
			className = className.trim();
			try {
				// Each class needs a no-argument constructor. A class that cannot be loaded, cast,
				// constructed or given the context is logged and skipped, so its method is absent
				// and calls to it fail in getHandler.
				NxyXmlRpcHandler handler = (NxyXmlRpcHandler)Class.forName(className).newInstance();
				handler.setAppCtx(appCtx);
				// If two handlers return the same method name, only the later one in the list is
				// kept.
				handlers.put(handler.getMethodName(), handler);
			} catch (Exception e) {
    			// ハンドラの生成エラー
    			NyxException.logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * ハンドラの取得
	 * @param methodName メソッド名
	 * @return ハンドラ
	 */
	public XmlRpcHandler getHandler(String methodName) throws XmlRpcNoSuchHandlerException {
		XmlRpcHandler handler = handlers.get(methodName);
		if (handler == null) {
			// Unknown names, and names of skipped handlers, raise XmlRpcNoSuchHandlerException
			// naming the method.
			throw new XmlRpcNoSuchHandlerException("No such handler: " + methodName);
		}
		return handler;
	}

}
