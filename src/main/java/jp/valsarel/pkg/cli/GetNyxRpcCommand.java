/*
 * The CLI command "getnyx" fetches NyxSetting with NyxSetting.getNyx and prints every setting as a
 * four-column table of edit mode, category, name and value. A first pass over the map keys finds
 * each column's width, starting from the length of the column's header word. A second pass prints
 * the padded rows between dashed rules as long as the header line. If the server returns null, it
 * prints "no data." and returns success.
 */
package jp.valsarel.pkg.cli;

import java.util.Iterator;

import jp.valsarel.common.db.NyxSetting;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class GetNyxRpcCommand extends AbstractRpcCommand{

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getOptions()
	 */
	@Override
	protected Options getOptions() {
		return new Options();
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#execute(org.apache.commons.cli.CommandLine, java.lang.String)
	 */
	@Override
	protected boolean execute(CommandLine cmd, String nyxHeader) throws Exception {
		String serverUrl = getClient().parseServerUrl(nyxHeader);
		
		NyxSetting settingManager = (NyxSetting)getClient().xmlrpc(serverUrl, "NyxSetting.getNyx", new Object[]{});
		
		if(settingManager == null){
			System.out.println("no data.");
			return true;
		}
		
		// The starting widths are the header lengths, 4, 8, 4 and 5, so a column is never narrower
		// than its heading.
		int maxMode = "edit".length();
		int maxParent = "category".length();
		int maxName = "name".length();
		int maxValue = "value".length();
		for(Iterator<String> itr=settingManager.getSettingMap().keySet().iterator();itr.hasNext();){
			String key = itr.next();
			// A width grows only when a value is longer than the current width. For example, with
			// maxValue 5, a 12-character value raises it to 12 and a 3-character value leaves it
			// at 5.
			maxMode = maxMode < txtUtil.nvl(settingManager.getSettingMode(key)).length() ? settingManager.getSettingMode(key).length() : maxMode;
			maxParent = maxParent < txtUtil.nvl(settingManager.getSettingParent(key)).length() ? settingManager.getSettingParent(key).length() : maxParent;
			maxName = maxName < txtUtil.nvl(key).length() ? key.length() : maxName;
			maxValue = maxValue < txtUtil.nvl(settingManager.getSettingValue(key)).length() ? settingManager.getSettingValue(key).length() : maxValue;
		}
		
		// The header is built first because its length sets the length of every dashed rule.
		StringBuffer headSb = new StringBuffer();
		headSb.append("|").append(txtUtil.addSpaceR("edit",maxMode));
		headSb.append("|").append(txtUtil.addSpaceR("category",maxParent));
		headSb.append("|").append(txtUtil.addSpaceR("name",maxName));
		headSb.append("|").append(txtUtil.addSpaceR("value",maxValue));
		headSb.append("|");
		
		// The rule has the same length as the header line, so the table borders line up.
		System.out.println(txtUtil.getSpace(null, headSb.length(), '-'));
		System.out.println(headSb.toString());
		System.out.println(txtUtil.getSpace(null, headSb.length(), '-'));
		
		// Iterates the same key set as the sizing pass, so every printed value was counted in the
		// widths.
		for(Iterator<String> itr=settingManager.getSettingMap().keySet().iterator();itr.hasNext();){
			String key = itr.next();
			StringBuffer line = new StringBuffer();
			line.append("|").append(txtUtil.addSpaceR(settingManager.getSettingMode(key),maxMode));
			line.append("|").append(txtUtil.addSpaceR(settingManager.getSettingParent(key),maxParent));
			line.append("|").append(txtUtil.addSpaceR(key,maxName));
			line.append("|").append(txtUtil.addSpaceR(settingManager.getSettingValue(key),maxValue));
			line.append("|");
			System.out.println(line.toString());
		}
		// Closes the table with the same rule printed above the header.
		System.out.println(txtUtil.getSpace(null, headSb.length(), '-'));
		
		return true;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "Vew nyx setting.";
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getName()
	 */
	@Override
	protected String getName() {
		return "getnyx";
	}

}
