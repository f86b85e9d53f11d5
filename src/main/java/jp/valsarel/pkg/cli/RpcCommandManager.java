/*
 * Entry point for the command-line client. init prints a banner, builds the base options with
 * -nyxheader, and creates one instance of each class listed under "commands" in the
 * jp.valsarel.pkg.cli.commands bundle. execute parses the arguments against each command's own
 * options plus the header and command flags, and runs the first command that parses. main calls
 * init before execute, because execute only iterates the commands that init put into commandSet.
 */
package jp.valsarel.pkg.cli;

import java.util.HashSet;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

public class RpcCommandManager{
	protected static final String OPT_RPCHEADER_NAME = "nyxheader";
	protected static final String OPT_RPCHEADER_DESCRIPTION = "Nyx-RPC Request Header.";
	
	/**
	 * The bundle is loaded when the object is constructed, and main constructs it outside its try.
	 * A missing bundle therefore ends main with an exception and no help text.
	 */
	private ResourceBundle commandProp = PropertyResourceBundle.getBundle("jp.valsarel.pkg.cli.commands");
	
	private Options baseOptions = new Options();
	private Set<AbstractRpcCommand> commandSet = new HashSet<AbstractRpcCommand>();

	public void init(String[] args)throws Exception{
		System.out.println("============================================================");
        System.out.println("[ Nyx-RPC Client version 0.6.3c ]");
        System.out.println("  Powered by Nyx Kernel ver 0.6.3c");
        System.out.println("  Copyright (c) 2009 Orbitgate Powered by NyxKernel., All right reserved.");
        System.out.println("============================================================");
        
		this.baseOptions = new Options();
		baseOptions.addOption(createHeaderOption());
		
		// The value is a comma-separated list of class names, each trimmed before loading. Each
		// class needs a no-argument constructor and must extend AbstractRpcCommand, or init
		// throws.
		for(String className : commandProp.getString("commands").split(",")){
			Class<?> cmdCls = Class.forName(className.trim());
			AbstractRpcCommand command = (AbstractRpcCommand)cmdCls.newInstance();
			commandSet.add(command);
		}
		
		// All command flags go into one group, so the base help shows them as alternatives.
		OptionGroup optionGroup = new OptionGroup();
		for(AbstractRpcCommand command : commandSet){
			optionGroup.addOption(createCommandOption(command));
			baseOptions.addOptionGroup(optionGroup);
		}
	}
	
	private Option createHeaderOption(){
		Option opt = new Option(OPT_RPCHEADER_NAME,true,OPT_RPCHEADER_DESCRIPTION);
		opt.setRequired(false);
		opt.setOptionalArg(true);
		opt.setArgName(OPT_RPCHEADER_NAME);
		return opt;
	}
	
	private Option createCommandOption(AbstractRpcCommand command){
		Option opt = new Option(command.getName(),false,command.getDescription());
		// Making the command flag required lets parsing act as dispatch: arguments without this
		// flag fail with MissingOptionException and the next command is tried.
		opt.setRequired(true);
		opt.setOptionalArg(false);
		
		return opt;
	}
	
	public boolean execute(String[] args)throws Exception{

		CommandLineParser parser = new BasicParser();
		
		// HashSet order is unspecified, so the commands are tried in no fixed order.
		for(AbstractRpcCommand command : commandSet){
			Options options = command.getOptions();
			CommandLine cl;
			try{
				options.addOption(createHeaderOption());
				options.addOption(createCommandOption(command));
				// The header and command options are added to the Options that getOptions
				// returned, before parsing.
				cl = parser.parse(options, args);
			}catch(MissingOptionException e){
				// If the arguments start with this command's flag but a required option is
				// missing, this command's help is shown and no other command is tried.
				if(args.length > 0 && ("-"+command.getName()).equals(args[0])){
					showHelp(options);
					return false;
				}
				continue;
			}catch(UnrecognizedOptionException e){
				if(args.length > 0 && ("-"+command.getName()).equals(args[0])){
					showHelp(options);
					return false;
				}
				continue;
			}
			if(!cl.hasOption(command.getName())){
				continue;
			}
			
			// Without -nyxheader, the default header points at a local server.
			String nyxHeader = cl.getOptionValue(OPT_RPCHEADER_NAME,"xmlrpc=http://localhost:8080/portal/xmlrpc");
			boolean ret = false;
			try{
				ret = command.execute(cl, nyxHeader);
				// A false result falls through to "Command failed."; an exception prints this
				// command's help and a stack trace, then also reports failure.
				if(ret){
					System.out.println("Command successed.");
					return true;
				}
			}catch(Exception e){
				showHelp(options);
				e.printStackTrace();
			}
			System.out.println("Command failed.");
			return false;
		}
		// Reached only when no command's flag was found in the arguments.
		showHelp(baseOptions);
		return false;
	}
	
	protected void showHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp( "Orbitgate cli",options,true);
    }
	
	public static void main(String[] args) {
		RpcCommandManager manager = new RpcCommandManager();
		try{
			manager.init(args);
			manager.execute(args);
		}catch(Exception e){
			e.printStackTrace();
			// baseOptions may be only partly built if init failed part way, so the help can list
			// fewer options.
			manager.showHelp(manager.baseOptions);
		}
	}

}
