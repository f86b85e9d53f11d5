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
		
		Option opt = new Option("name",true,"Nyx Setting Name.");
		opt.setRequired(true);
		opt.setOptionalArg(true);
		opt.setArgName("name");
		options.addOption(opt);
		
		Option opt1 = new Option("value",true,"Nyx Setting Value.");
		opt1.setRequired(true);
		opt1.setOptionalArg(true);
		opt1.setArgName("value");
		options.addOption(opt1);
		
		Option opt2 = new Option("mode",true,"Nyx Setting EditMode.(default 'setvalue')");
		opt2.setRequired(false);
		opt2.setOptionalArg(true);
		opt2.setArgName("mode");
		options.addOption(opt2);
		
		return options;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#execute(org.apache.commons.cli.CommandLine, java.lang.String)
	 */
	@Override
	protected boolean execute(CommandLine cmd, String nyxHeader) throws Exception {
		String name = cmd.getOptionValue("name");
		String value = cmd.getOptionValue("value");
		String mode = cmd.getOptionValue("mode","setvalue");
		
		String serverUrl = getClient().parseServerUrl(nyxHeader);
		
		String ret = (String)getClient().xmlrpc(serverUrl, "NyxSetting.setNyx", new Object[]{name,value,mode});
		
		System.out.println(ret);
		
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
