/*
 * Serves XML-RPC over HTTP, with a client-IP allow list checked before the base Apache servlet
 * runs. init prints a startup banner with the configured home and conf paths and then lets the
 * base servlet initialise, which takes its handler mapping from newXmlRpcHandlerMapping. Each POST
 * first reads the comma-separated kernel_xmlrpc_access setting and compares the caller's address
 * with it. Only a caller that matches an entry reaches super.doPost.
 */
package jp.valsarel.common.web;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxConfigure;
import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.util.WebUtility;
import jp.valsarel.common.web.xml.NyxXmlRpcHandlerMapping;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

public class NyxXmlRpcServlet extends XmlRpcServlet{
	
	private NyxXmlRpcHandlerMapping mapping = null;
	private WebUtility webUtil = new WebUtility();
	
	// 起動時にバナーを表示する
	public void init(ServletConfig config) throws ServletException {
		try {
			System.out.println("============================================================");
			System.out.println("[ Nyx Auth Agent RPC Server　version 0.6.3c ]");
			System.out.println("  Powered by Nyx Kernel ver 0.6.3c");
			System.out.println("  Copyright (c) 2009 Example Vendor Powered by NyxKernel., All right reserved.");
			System.out.println("------------------------------------------------------------");
			System.out.println(" nyx.home : " + NyxConfigure.getNyxHome());
			System.out.println(" nyx.conf : " + NyxConfigure.getNyxConf());
			System.out.println("============================================================");
			// The banner prints before base initialisation, so it appears even when that step
			// fails. Any failure is rethrown as a ServletException with the original cause
			// attached.
			super.init(config);
		} catch (Exception e) {
			ServletException se = new ServletException();
			se.initCause(e);
			throw se;
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		NyxSetting settingMgr = null;
		try {
			settingMgr = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
		} catch (NyxException e) {
			ServletException se = new ServletException(e.getMessage());
			se.initCause(e);
			throw se;
		}
		String[] ips = webUtil.textUtil.nvl(settingMgr.getSettingValue("kernel_xmlrpc_access"))
				.split(",");
		boolean ipauth = false;
		for(String ip:ips){
			if(!webUtil.textUtil.isEmpty(ip) && ip.equals(request.getRemoteAddr())){
				ipauth = true;
			}
		}
		// A caller that matches no entry gets a 403 error page, and the RPC never runs.
		if(!ipauth){
			webUtil.redirectError(request, response, HttpServletResponse.SC_FORBIDDEN
					, "It is connection client IP that has not been permitted."
					, null);
			return;
		}
		super.doPost(request, response);
	}
	
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping()
			throws XmlRpcException{
		try {
			// The result is kept in the mapping field. A NyxException from building it is rethrown
			// as XmlRpcException with its cause.
			mapping = new NyxXmlRpcHandlerMapping(getServletContext());
		} catch (NyxException e) {
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
		return mapping;
	}
}
