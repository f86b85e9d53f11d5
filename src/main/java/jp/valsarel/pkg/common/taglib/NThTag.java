/*
 * Header-cell variant of NTdTag that sets a title-bar CSS class and prefixes cursor:auto; to the
 * style, both on construction and after reset.
 */
package jp.valsarel.pkg.common.taglib;

public class NThTag extends NTdTag {

	public NThTag(){
		super();
		setClazz("ui-dialog-titlebar font-content");
		setStyle(
			"cursor:auto;" + webUtil.textUtil.nvl(getStyle()));
	}

    @Override
    public void reset() {
		super.reset();
		setClazz("ui-dialog-titlebar font-content");
		setStyle(
			"cursor:auto;" + webUtil.textUtil.nvl(getStyle()));
    }

}
