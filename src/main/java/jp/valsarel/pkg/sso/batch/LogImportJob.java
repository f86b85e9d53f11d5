/*
 * Batch job whose run fetches the manager registered for the Log model from the factory and calls
 * its importLog method.
 */
package jp.valsarel.pkg.sso.batch;

import jp.valsarel.NyxException;
import jp.valsarel.common.batch.AbstractJob;
import jp.valsarel.common.db.model.Log;
import jp.valsarel.common.db.spec.NManagerFactory;

public class LogImportJob extends AbstractJob {
    @Override
    public void execute() throws NyxException {
        // The cast throws ClassCastException if the factory returns anything other than a
        // Log.LogManager for Log.class.
        Log.LogManager nManager = (Log.LogManager) NManagerFactory.getNManager(Log.class);
        nManager.importLog();
    }
}
