/*
 * Finds the directory of the first log4j FileAppender that has a file set, checking the given
 * logger first and then its parents.
 */
package jp.valsarel.common.log;

import java.io.File;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * ロガーユーティリティクラス
 */
public class LoggerUtil {

	/**
	 * ログファイルの出力ディレクトリを取得する。
	 * <pre>
	 * ロガー、および（additivityが有効な間）その親ロガーから最初に見つかった
	 * FileAppenderの出力先ファイルのディレクトリを返す。
	 * </pre>
	 * @param logger ロガー
	 * @return ログディレクトリ、FileAppenderが無い場合はnull
	 */
	public static File getLogDir(Logger logger) {
		for (Category c = logger; c != null; c = c.getParent()) {
			for (Enumeration<?> e = c.getAllAppenders(); e.hasMoreElements();) {
				Object appender = e.nextElement();
				if (appender instanceof FileAppender && ((FileAppender)appender).getFile() != null) {
					return new File(((FileAppender)appender).getFile()).getAbsoluteFile().getParentFile();
				}
			}
			// A logger with additivity off does not pass events to its parents, so the search
			// stops there instead of reporting a parent's file.
			if (!c.getAdditivity()) {
				break;
			}
		}
		return null;
	}
}
