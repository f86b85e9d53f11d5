/*
 * Gates a JSP page on single sign-on. The start phase resolves the current user through the base
 * tag. The end phase lets the page continue when a user was found; otherwise it asks the SSO
 * server whether the requested URL needs authentication, and if so sends a challenge and stops the
 * page.
 */
package jp.valsarel.pkg.common.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import jp.valsarel.NyxException;

public class NCheckAuthTag extends NTag {

	/*
	 * Resolve the SSO user; the tag body is always skipped.
	 */
	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();
		return Tag.SKIP_BODY;
	}

	/*
	 * Authenticate user.
	 */
	@Override
	public int doEndTag() throws JspException {
		super.doEndTag();

		// The user id read here is set by super.doStartTag in the start phase of the same request.
		if(!webUtil.textUtil.isEmpty(getUserId())){
			//already authenticated
			return Tag.EVAL_PAGE;
		}else {
			//try check authentication
			HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
			String header = req.getHeader("NyxAuthGate");
			if(webUtil.textUtil.isEmpty(header)){
				// A missing header is handed to parseServerUrl as an empty string rather than
				// null.
				header = "";
			}
	
			boolean authRequired = false;
			try {
				String serverUrl = client.parseServerUrl(header);
				// The server receives the full request URL, the path and the raw query string,
				// which is null when there is none.
				authRequired = (Boolean) client.xmlrpc(serverUrl, "Sso.checkAuth",
										 new Object[] {req.getRequestURL().toString(),
						 							   req.getRequestURI(),
						 							   req.getQueryString()});
			} catch (NyxException e) {
				JspException je = new JspException(e.getMessage());
				je.initCause(e);
				throw je;
			}

			if(authRequired){
				try {
					webUtil.sendAuthenticate(req, (HttpServletResponse) pageContext.getResponse(), null);
				} catch (IOException e) {
					JspException je = new JspException(e.getMessage());
					je.initCause(e);
					throw je;
				}
				// SKIP_PAGE keeps the rest of the JSP from rendering after the challenge has been
				// sent.
				return Tag.SKIP_PAGE;
			}else {
				return Tag.EVAL_PAGE;
			}
		}
	}

	/**
	 * Returns an empty script because this tag renders no markup of its own.
	 */
	@Override
	protected String getInitJs() {
		// no method use for authenticate.
		return "";
	}

}
