/*
 * Writes one gate-format log line into a file in the logger's directory, named with today's date
 * and a nanoTime suffix. It then runs LogImportJob and checks two things: that the file was
 * removed, and that a t_log row carries the user, method and cause. The finally block deletes both
 * the file and the row.
 */
package jp.valsarel.pkg.sso.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valsarel.NyxException;
import jp.valsarel.NyxTestServer;
import jp.valsarel.common.log.LoggerUtil;

import org.junit.Test;

/**
 * The batch's LogImportJob imports the dated log files into t_log.
 */
public class LogImportJobTest {

	@Test
	public void importsDatedLogFile() throws Exception {
		// The mark becomes the Session value in the log line, which lets the test find and delete
		// exactly this row.
		String mark = "job" + System.nanoTime();
		Date now = new Date();
		File log = new File(LoggerUtil.getLogDir(NyxException.logger), "nyx.kernel.log." + new SimpleDateFormat("yyyy-MM-dd").format(now) + "-" + System.nanoTime());
		String line = "[INFO ] " + new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(now)
				+ " : gate:3ms Type=FORM_AUTH Use=redirect User=tuser2 Client=127.0.0.1 Trigger=[POST]http://localhost/portal/gate/form ValidSite=http://valid.example/ Cause=form_[Auth-Success] Session=" + mark + "\n";
		Files.write(log.toPath(), line.getBytes(StandardCharsets.UTF_8));
		try {
			new LogImportJob().execute();
			// The job deletes each dated file it has imported.
			assertFalse(log.exists());
			assertEquals("tuser2 POST form_[Auth-Success]", NyxTestServer.sso().queryForObject(
					"select auth_user_id||' '||trigger_method||' '||cause from t_log where session=?", String.class, mark));
		} finally {
			log.delete();
			NyxTestServer.sso().update("delete from t_log where session=?", mark);
		}
	}
}
