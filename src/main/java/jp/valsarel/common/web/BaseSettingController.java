/*
 * Handles requests from the admin settings page. After the base controller builds the model, the
 * method rejects non-admin callers and then picks an action from the "mode" request parameter.
 * Three modes test a JDBC connection built from stored settings, one initialises the CA key store,
 * and "update" writes one setting and saves it. Any other mode returns the model unchanged. Each
 * action reports its result only by filling the status map taken from the model, with a "status"
 * of success or fail and a "message".
 */
package jp.valsarel.common.web;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.pkg.ca.db.NKeyStore;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.web.servlet.ModelAndView;

public class BaseSettingController extends DefaultController {
	
	public static final String ATTR_CADATASOURCE = "caDataSource";
	public static final String ATTR_SSODATASOURCE = "ssoDataSource";

	/*
	 * Springよりコールバック
	 */
	protected ModelAndView handleRequestInternal( HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// super runs first so the model, status map and setting manager exist before any branch
		// reads them. The non-admin path returns this same model after sending the authentication
		// response, with no status entries added.
		ModelAndView mv = super.handleRequestInternal(request, response);	
		if (!isAdminUser(request)) {
			// 管理者ユーザ以外がリクエストした場合はエラー
			webUtil.sendAuthenticate(request, response, null);
			return mv;
		}
		Map<String, String> status = getStatus(mv);
		NyxSetting settingMgr = getSettingManager(mv);
		// The ca_, sso_ and app_ connect branches are identical except for the prefix of the
		// setting keys they read (driver, user, pass, url), so a change to one usually belongs in
		// all three.
		if ("ca_connect".equals(request.getParameter("mode"))) {
			java.sql.Connection con = null;
			try{
				// 接続テスト
	    		Class<?> drvClass = Class.forName(
	    				settingMgr.getSettingValue("ca_jdbc_driver"));
	    		// The driver is created directly from the class named in the setting and connected
	    		// without DriverManager, so the test depends only on the stored driver class, URL,
	    		// user and password.
	    		java.sql.Driver drv = (java.sql.Driver) drvClass.newInstance();
	    		Properties conf = new Properties();
	    		conf.put("user", settingMgr.getSettingValue("ca_jdbc_user"));
	    		conf.put("password", settingMgr.getSettingValue("ca_jdbc_pass"));
	    		con = drv.connect(
	    				settingMgr.getSettingValue("ca_jdbc_url"), conf);
	    		con.setAutoCommit(false);
	    		// success is written before the metadata is read. If any metadata call throws, the
	    		// catch overwrites status with fail, so a half-finished success never reaches the
	    		// view.
	    		status.put("status", "success");
	    		java.sql.DatabaseMetaData meta = con.getMetaData();
	    		status.put("DatabaseProductName", meta.getDatabaseProductName());
	    		status.put("DatabaseProductVersion", meta.getDatabaseProductVersion());
	    		status.put("DriverName", meta.getDriverName());
	    		status.put("DriverVersion", meta.getDriverVersion());
	    		StringBuffer sb = new StringBuffer();
	    		sb.append("接続に成功しました。\n");
	    		sb.append("DatabaseProductName:").append(meta.getDatabaseProductName()).append("\n");
	    		sb.append("DatabaseProductVersion:").append(meta.getDatabaseProductVersion()).append("\n");
	    		sb.append("DriverName:").append(meta.getDriverName()).append("\n");
	    		sb.append("DriverVersion:").append(meta.getDriverVersion()).append("\n");
	    		// The text lines are joined with newlines and then turned into <br/> for HTML
	    		// display. For example, "接続に成功しました。\nDriverName:X\n" becomes
	    		// "接続に成功しました。<br/>DriverName:X<br/>".
	    		status.put("message", sb.toString().replaceAll("\n", "<br/>"));
			}catch(Exception e) {
				// 接続エラー
				status.put("status", "fail");
				status.put("message", "接続に失敗しました。");
	    		NyxException.logger.error("接続に失敗しました。", e);
			}finally{
				// Runs after both success and failure. con is still null if loading the driver or
				// connecting failed, and Spring's JdbcUtils.closeConnection ignores a null
				// connection.
				JdbcUtils.closeConnection(con);
			}
			return mv;
		}else if ("ca_init".equals(request.getParameter("mode"))) {
			try {
				// 初期化処理
				ApplicationContext appCtx = super.getApplicationContext();
				NKeyStore store = new NKeyStore();
				store.initKeyStore(appCtx, settingMgr);
			} catch (Exception e) {
				// 初期化エラー
				status.put("status", "fail");
				status.put("message", "CAデータベース初期化に失敗しました。");
	    		NyxException.logger.error("CAデータベース初期化に失敗しました。", e);
	    		// Returns early so that the success status below is written only when initKeyStore
	    		// finished without throwing.
	    		return mv;
			}
			status.put("status", "success");
			status.put("message", "CAデータベース初期化が完了しました。");
			return mv;
		}else if ("sso_connect".equals(request.getParameter("mode"))) {
			java.sql.Connection con = null;
			try{
				// 接続テスト
	    		Class<?> drvClass = Class.forName(
	    				settingMgr.getSettingValue("sso_jdbc_driver"));
	    		java.sql.Driver drv = (java.sql.Driver) drvClass.newInstance();
	    		Properties conf = new Properties();
	    		conf.put("user", settingMgr.getSettingValue("sso_jdbc_user"));
	    		conf.put("password", settingMgr.getSettingValue("sso_jdbc_pass"));
	    		con = drv.connect(
	    				settingMgr.getSettingValue("sso_jdbc_url"), conf);
	    		con.setAutoCommit(false);
	    		status.put("status", "success");
	    		java.sql.DatabaseMetaData meta = con.getMetaData();
	    		status.put("DatabaseProductName", meta.getDatabaseProductName());
	    		status.put("DatabaseProductVersion", meta.getDatabaseProductVersion());
	    		status.put("DriverName", meta.getDriverName());
	    		status.put("DriverVersion", meta.getDriverVersion());
	    		StringBuffer sb = new StringBuffer();
	    		sb.append("接続に成功しました。\n");
	    		sb.append("DatabaseProductName:").append(meta.getDatabaseProductName()).append("\n");
	    		sb.append("DatabaseProductVersion:").append(meta.getDatabaseProductVersion()).append("\n");
	    		sb.append("DriverName:").append(meta.getDriverName()).append("\n");
	    		sb.append("DriverVersion:").append(meta.getDriverVersion()).append("\n");
	    		status.put("message", sb.toString().replaceAll("\n", "<br/>"));
			}catch(Exception e) {
				// 接続エラー
				status.put("status", "fail");
				status.put("message", "接続に失敗しました。");
	    		NyxException.logger.error("接続に失敗しました。", e);
			}finally{
				JdbcUtils.closeConnection(con);
			}
			return mv;
		}else if ("app_connect".equals(request.getParameter("mode"))) {
			java.sql.Connection con = null;
			try{
				// 接続テスト
	    		Class<?> drvClass = Class.forName(
	    				settingMgr.getSettingValue("app_jdbc_driver"));
	    		java.sql.Driver drv = (java.sql.Driver) drvClass.newInstance();
	    		Properties conf = new Properties();
	    		conf.put("user", settingMgr.getSettingValue("app_jdbc_user"));
	    		conf.put("password", settingMgr.getSettingValue("app_jdbc_pass"));
	    		con = drv.connect(
	    				settingMgr.getSettingValue("app_jdbc_url"), conf);
	    		con.setAutoCommit(false);
	    		status.put("status", "success");
	    		java.sql.DatabaseMetaData meta = con.getMetaData();
	    		status.put("DatabaseProductName", meta.getDatabaseProductName());
	    		status.put("DatabaseProductVersion", meta.getDatabaseProductVersion());
	    		status.put("DriverName", meta.getDriverName());
	    		status.put("DriverVersion", meta.getDriverVersion());
	    		StringBuffer sb = new StringBuffer();
	    		sb.append("接続に成功しました。\n");
	    		sb.append("DatabaseProductName:").append(meta.getDatabaseProductName()).append("\n");
	    		sb.append("DatabaseProductVersion:").append(meta.getDatabaseProductVersion()).append("\n");
	    		sb.append("DriverName:").append(meta.getDriverName()).append("\n");
	    		sb.append("DriverVersion:").append(meta.getDriverVersion()).append("\n");
	    		status.put("message", sb.toString().replaceAll("\n", "<br/>"));
			}catch(Exception e) {
				// 接続エラー
				status.put("status", "fail");
				status.put("message", "接続に失敗しました。");
	    		NyxException.logger.error("接続に失敗しました。", e);
			}finally{
				JdbcUtils.closeConnection(con);
			}
			return mv;
		}else if (!"update".equals(request.getParameter("mode")) ) {
			return mv;
		}
		try{
			String name = request.getParameter("name");
			String value = request.getParameter("value");
			// The value is applied through the setting manager first. The entry that gets saved is
			// then looked up by the same name from getSettingMap.
			settingMgr.setSettingValue(name, value);
			NManager<Setting> sManager = NManagerFactory.getNManager(Setting.class);
			sManager.save(settingMgr.getSettingMap().get(name));
			// Changing kernel_log_verbose also switches NManagerFactory's verbose flag at once:
			// "on" turns it on, and any other value, null included, turns it off.
			if("kernel_log_verbose".equals(name)){
				NManagerFactory.setVerbose("on".equals(value));
			}
			status.put("status", "success");
			status.put("message", "設定が保存されました。");
			
		}catch(Exception e) {
			status.put("status", "fail");
			// The exception text becomes the message shown to the user; it is null when the
			// exception carries no message.
			status.put("message", e.getMessage());
		}
		return mv;
	}

}
