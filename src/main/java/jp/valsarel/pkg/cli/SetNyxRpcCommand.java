/*
 * The CLI command "setnyx" sends a name, a value and an edit mode to NyxSetting.setNyx and prints
 * the String the server returns. The mode defaults to "setvalue" when -mode is absent.
 */
package jp.valsarel.pkg.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SetNyxRpcCommand extends AbstractRpcCommand{

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getOptions()
	 */
	@Override
	protected Options getOptions() {
		Options options = new Options();
		
		Option nameOpt = new Option("name",true,"Nyx Setting Name.");
		nameOpt.setRequired(true);
		// -name and -value must appear, but their values are optional. A bare flag yields null,
		// and that null is placed in the parameter array sent to the server.
		nameOpt.setOptionalArg(true);
		nameOpt.setArgName("name");
		options.addOption(nameOpt);
		
		Option valueOpt = new Option("value",true,"Nyx Setting Value.");
		valueOpt.setRequired(true);
		valueOpt.setOptionalArg(true);
		valueOpt.setArgName("value");
		options.addOption(valueOpt);
		
		Option modeOpt = new Option("mode",true,"Nyx Setting EditMode.(default 'setvalue')");
		modeOpt.setRequired(false);
		modeOpt.setOptionalArg(true);
		modeOpt.setArgName("mode");
		options.addOption(modeOpt);
		
		return options;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#execute(org.apache.commons.cli.CommandLine, java.lang.String)
	 */
	@Override
	protected boolean execute(CommandLine cmd, String nyxHeader) throws Exception {
		String name = cmd.getOptionValue("name");
		String value = cmd.getOptionValue("value");
		// The default applies only when -mode is absent; a bare -mode without a value gives null,
		// not "setvalue".
		String mode = cmd.getOptionValue("mode","setvalue");
		
		String serverUrl = getClient().parseServerUrl(nyxHeader);
		
		// The parameters are sent in the order name, value, mode, and the reply is cast to String.
		String ret = (String)getClient().xmlrpc(serverUrl, "NyxSetting.setNyx", new Object[]{name,value,mode});
		
		System.out.println(ret);
		
		// Success does not depend on the server's reply; whatever text comes back is printed and
		// the command reports success.
		return true;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "Set nyx setting.";
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getName()
	 */
	@Override
	protected String getName() {
		return "setnyx";
	}

}
