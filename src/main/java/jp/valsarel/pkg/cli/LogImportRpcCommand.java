/*
 * The CLI command "logimport" calls Sso.logImport on the server with no arguments. It prints
 * success or fail from the Boolean the server returns.
 */
package jp.valsarel.pkg.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class LogImportRpcCommand extends AbstractRpcCommand{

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
		
		// Unboxing a null reply throws NullPointerException, which the manager reports as a
		// failure and follows with help.
		boolean ret = (Boolean)getClient().xmlrpc(serverUrl, "Sso.logImport", new Object[]{});
		
		System.out.println("Import nyxlog to database. : "+(ret ? "success" : "fail"));
		
		// Returns true even when the server reported false, so the manager prints its success line
		// in both cases.
		return true;
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getDescription()
	 */
	@Override
	protected String getDescription() {
		return "Import nyxlog to database.";
	}

	/* (非 Javadoc)
	 * @see jp.valsarel.pkg.cli.AbstractRpcCommand#getName()
	 */
	@Override
	protected String getName() {
		return "logimport";
	}

}
