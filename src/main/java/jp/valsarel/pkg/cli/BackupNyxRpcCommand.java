/*
 * The CLI command "bknyx" fetches the NyxSetting object from the server with NyxSetting.getNyx. It
 * writes that object's setting map with java.beans.XMLEncoder to the file named by -file. If the
 * server returns null, it prints "no data." and still reports success without creating the file.
 */
package jp.valsarel.pkg.cli;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.valsarel.common.db.NyxSetting;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class BackupNyxRpcCommand extends AbstractRpcCommand{

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getOptions()
	 */
	@Override
	protected Options getOptions() {
		Options options = new Options();
		Option opt = new Option("file",true,"Save file.");
		opt.setRequired(true);
		// The option itself is required but its value is optional. A bare -file gives a null
		// value, and new File(null) then throws NullPointerException, which RpcCommandManager
		// reports as a failure with help.
		opt.setOptionalArg(true);
		opt.setArgName("filename");
		options.addOption(opt);
		return options;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#execute(org.apache.commons.cli.CommandLine, java.lang.String)
	 */
	@Override
	protected boolean execute(CommandLine cmd, String nyxHeader) throws Exception {
		File file = new File(cmd.getOptionValue("file"));
		
		String serverUrl = getClient().parseServerUrl(nyxHeader);
		
		// No parameters are sent; the reply is cast to NyxSetting, so any other reply type throws
		// ClassCastException.
		NyxSetting settingManager = (NyxSetting)getClient().xmlrpc(serverUrl, "NyxSetting.getNyx", new Object[]{});
		
		if(settingManager == null){
			System.out.println("no data.");
			return true;
		}
		
		BufferedOutputStream bout= new BufferedOutputStream(new FileOutputStream(file));
		XMLEncoder encoder = new XMLEncoder(bout);
		
		encoder.writeObject(settingManager.getSettingMap());
		// Closing the XMLEncoder writes the end of the document and also closes the stream beneath
		// it.
		encoder.close();
		bout.close();
		
		return true;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "Backup nyx setting.";
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getName()
	 */
	@Override
	protected String getName() {
		return "bknyx";
	}

}
