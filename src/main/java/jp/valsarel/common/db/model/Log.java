/*
 * Maps one audit log entry to a row of t_log, and LogManager moves log files into that table.
 * importLog lists the dated kernel log files in the logger's directory, loads each writable one
 * through saveLog, and deletes the file after it loads. It then calls deleteLog to purge rows
 * older than a retention setting. saveLog parses each line with one regular expression into a new
 * Log and saves all lines of a file in a single transaction. deleteLog runs one delete in its own
 * transaction, and both methods roll back and rethrow any failure as NyxException.
 */
package jp.valsarel.common.db.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.spec.AbstractOnDemandLoad;
import jp.valsarel.common.db.spec.Column;
import jp.valsarel.common.db.spec.KeyColumn;
import jp.valsarel.common.db.spec.NDao;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;
import jp.valsarel.common.db.spec.SqlModel;
import jp.valsarel.common.log.LoggerUtil;
import jp.valsarel.common.util.CalendarUtility;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;

/**
 * ログクラス
 * <pre>
 * ログファイルを読み込み、データベースに記録する。
 * </pre>
 */
@SqlModel(datasource="ssoDataSource",manager=Log.LogManager.class, name = "t_log")
public class Log extends AbstractOnDemandLoad<Log>{
	private static CalendarUtility calUtil = new CalendarUtility();
	/**
	 * Not a mapped column; it is only exposed through getNow and setNow.
	 */
	private Calendar now                        = Calendar.getInstance();
	private long			seq;			// シーケンス
	private Timestamp		logDate;		// ログ日時
	private String			logLevel;		// ログレベル
	private String			act;			// アクション名
	private int				actMs;			// 処理時間(ms)
	private String			authType;		// 認証種別
	private String			authUse;		// 認証利用コード
	private String			authUserId;		// 処理したユーザID
	private String			clientIp;		// 接続端末IPアドレス
	private String			triggerMethod;	// 処理手段
	private String			triggerUrl;		// 接続URL
	private String			validUrl;		// 接続有効サイトURL
	private String			cause;			// 原因
	private String			session;		// セッションID
	@Column(name="act")
	public String getAct() {
		return act;
	}
	public void setAct(String act) {
		this.act = act;
	}
	@Column(name="act_ms")
	public int getActMs() {
		return actMs;
	}
	public void setActMs(int actMs) {
		this.actMs = actMs;
	}
	@Column(name="auth_type")
	public String getAuthType() {
		return authType;
	}
	public void setAuthType(String authType) {
		this.authType = authType;
	}
	@Column(name="auth_use")
	public String getAuthUse() {
		return authUse;
	}
	public void setAuthUse(String authUse) {
		this.authUse = authUse;
	}
	@Column(name="auth_user_id")
	public String getAuthUserId() {
		return authUserId;
	}
	public void setAuthUserId(String authUserId) {
		this.authUserId = authUserId;
	}
	@Column(name="cause")
	public String getCause() {
		return cause;
	}
	public void setCause(String cause) {
		this.cause = cause;
	}
	@Column(name="client_ip")
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	@Column(name="log_date")
	public Timestamp getLogDate() {
		return logDate;
	}
	public void setLogDate(Timestamp logDate) {
		this.logDate = logDate;
	}
	public void setLogDateString(String logDate){
		// Expects the same "yyyy/MM/dd-HH:mm:ss" layout that the log line regex captures in group
		// 2, with a four-digit year, a dash between the date and the time, and seconds.
		Calendar cal = calUtil.parseCalendar(logDate,"yyyy/MM/dd-HH:mm:ss");
		this.logDate = new Timestamp(cal.getTimeInMillis());
	}
	public String getLogDateString(){
		// Returns null when no date is set; otherwise it formats back to the pattern that
		// setLogDateString reads, so the two round-trip.
		if(logDate==null){return null;}
		return calUtil.formatCalendar(logDate, "yyyy/MM/dd-HH:mm:ss");
	}
	@Column(name="log_level")
	public String getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	public Calendar getNow() {
		return now;
	}
	public void setNow(Calendar now) {
		this.now = now;
	}
	/**
	 * Single key column whose value is drawn from the t_log_seq sequence.
	 */
	@KeyColumn(name="seq",number=1,sequenceName="t_log_seq")
	public long getSeq() {
		return seq;
	}
	public void setSeq(long seq) {
		this.seq = seq;
	}
	@Column(name="trigger_method")
	public String getTriggerMethod() {
		return triggerMethod;
	}
	public void setTriggerMethod(String triggerMethod) {
		this.triggerMethod = triggerMethod;
	}
	@Column(name="trigger_url")
	public String getTriggerUrl() {
		return triggerUrl;
	}
	public void setTriggerUrl(String triggerUrl) {
		this.triggerUrl = triggerUrl;
	}
	@Column(name="valid_url")
	public String getValidUrl() {
		return validUrl;
	}
	public void setValidUrl(String validUrl) {
		this.validUrl = validUrl;
	}
	@Column(name="session")
	public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
	/**
	 * Logクラス用マネージャー
	 */
	public static class LogManager extends NManager<Log>{
		/**
		 * マネージャーを構築する。
		 * @param dao DAOクラス
		 * @param tm トランザクション・マネージャ
		 */
		public LogManager(NDao<Log> dao, DataSourceTransactionManager tm) {
			super(dao, tm);
		}
		/**
		 * ログを取り込む
		 * @throws NyxException ログ処理に失敗した際に発生
		 */
		public void importLog() throws NyxException{
			File logDir = LoggerUtil.getLogDir(NyxException.logger);
			File[] logFiles = logDir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					if(name==null){return false;}
					// The name must be the prefix, a date in the 4-2-2 digit form, and optionally
					// a dash and digits; a name with no date suffix does not match and is not
					// imported.
					return name.matches("nyx.kernel.log.[0-9]{4}-[0-9]{2}-[0-9]{2}-?[0-9]*");
				}});
			for(File f:logFiles){
				// Files without write permission are skipped entirely: they are neither imported
				// nor deleted.
				if(!f.canWrite()){continue;}
				// The delete runs only after saveLog returns; if saveLog throws, the exception
				// leaves the loop, the file stays on disk and deleteLog is not reached.
				saveLog(f);
				f.delete();
			}
			NyxSetting settingManager = OnDemandLoadModelFactory.getCashedInstance(NyxSetting.class);
			deleteLog(settingManager);
		}
		/**
		 * ログをファイルから読み込む。
		 * @param logFile ログファイル
		 * @throws NyxException ログファイルの読み込み・データベースの登録に失敗した際に発生
		 */
		public void saveLog(File logFile) throws NyxException{
			// One transaction spans the whole file, so either every matching line of the file is
			// stored or none is.
			TransactionStatus tx = begin();
			try{
				BufferedReader br = new BufferedReader(new FileReader(logFile));
				try{
					String line;
					// Groups: 1 level inside brackets, 2 timestamp, 3 action up to the first
					// colon, 4 elapsed milliseconds, 5 Type, 6 Use, 7 User, 8 Client, 9 trigger
					// method in brackets, 10 trigger URL right after it, 11 ValidSite, 12 Cause,
					// 13 Session. Cause may contain spaces; its greedy match backtracks to the
					// last " Session=".
					Pattern pat = Pattern.compile("\\[(\\p{Graph}+)\\s?\\]\\s([\\d]{4}/[\\d]{2}/[\\d]{2}-[\\d]{2}:[\\d]{2}:[\\d]{2})\\s:\\s([^:]+):([\\d]+)ms\\sType=(\\p{Graph}+)\\sUse=(\\p{Graph}+)\\sUser=(\\p{Graph}+)\\sClient=(\\p{Graph}+)\\sTrigger=\\[(\\p{Alnum}+)\\](\\p{Graph}+)\\sValidSite=(\\p{Graph}+)\\sCause=(\\p{ASCII}+)\\sSession=(\\p{ASCII}+)");
					while((line = br.readLine()) != null){
						Log log = OnDemandLoadModelFactory.newInstance(Log.class);
						Matcher m = pat.matcher(line);
						// find() is used, so text before the bracketed level is tolerated; lines
						// that do not match at all are skipped without saving.
						if(!m.find()){continue;}
						log.setLogLevel(m.group(1));
						log.setLogDateString(m.group(2));
						log.setAct(m.group(3));
						// Group 4 is digits only, so a value can reach parseInt only after the
						// whole line has matched.
						log.setActMs(webUtil.numUtil.parseInt(m.group(4)));
						log.setAuthType(m.group(5));
						log.setAuthUse(m.group(6));
						log.setAuthUserId(m.group(7));
						log.setClientIp(m.group(8));
						log.setTriggerMethod(m.group(9));
						log.setTriggerUrl(m.group(10));
						log.setValidUrl(m.group(11));
						log.setCause(m.group(12));
						log.setSession(m.group(13));
						save(log);
					}
				}finally{
					// The reader is closed in finally, before commit or rollback, whether or not a
					// line failed.
					br.close();
				}
				commit(tx);
			}catch (Exception e) {
				// Any failure, whether reading, parsing or saving, rolls back every row saved so
				// far for this file and rethrows the error wrapped.
				NyxException ne = new NyxException(e);
				rollback(tx);
				throw ne;
			}
		}
		/**
		 * 過去のログを削除する。
		 * @param settingMgr ログ保持日付設定マスタ
		 * @throws NyxException 削除に失敗した際に発生
		 */
		public void deleteLog(NyxSetting settingMgr) throws NyxException {
			TransactionStatus tx = begin();
	    	try{
	    		Calendar cal = webUtil.calUtil.getCalendar();
	    		// The cutoff is the current time minus the "kernel_log_max_day" setting, with 365
	    		// passed as parseInt's second argument; e.g. a setting of 30 moves the cutoff back
	    		// 30 days.
	    		cal.add(Calendar.DAY_OF_YEAR, (-1) * webUtil.numUtil.parseInt(settingMgr.getSettingValue("kernel_log_max_day"), 365));
	    		MapSqlParameterSource source = new MapSqlParameterSource("logDate", new Timestamp(cal.getTimeInMillis()));
		        // The comparison is strict, so a row whose log_date equals the cutoff is kept.
		        update("delete from t_log where log_date<:logDate", source);
	            commit(tx);
	    	}catch (Exception e) {
				NyxException ne = new NyxException(e);
				rollback(tx);
				throw ne;
			}
		}

		/**
		 * Delegates unchanged to NManager.
		 */
		@Override
		public List<Map<String, Object>> queryForList(String sql,
				MapSqlParameterSource source, boolean createStatement)
				throws NyxException {
			return super.queryForList(sql, source, createStatement);
		}
	}
}
