/*
 * Writes a table cell tag carrying the base attributes built by the parent tag class, and lets the
 * JSP render the body between the opening and closing tags.
 */
package jp.valsarel.pkg.common.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * テーブルのセルタグ
 * 基本属性を付けたセルで本文を囲む。
 */
public class NTdTag extends NTag {

	@Override
	public int doStartTag() throws JspException {
		out("<td" + createBaseAttribute() + ">");
		// EVAL_BODY_INCLUDE writes the body straight to the page without buffering it.
		return Tag.EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		out("</td>");
		return Tag.EVAL_PAGE;
	}

	@Override
	protected String getInitJs() {
		// no script for a cell.
		return "";
	}

}
