package jp.valsarel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Nyxの共通例外クラス
 */
public class NyxException extends Exception {

	private static final long serialVersionUID = 3581734946215340117L;

	static {
		// log4j.properties の ${nyx.home} を解決するため、ロガー生成前に設定する
		if (System.getProperty("nyx.home") == null) {
			System.setProperty("nyx.home", NyxConfigure.getNyxHome());
		}
	}

	/** Nyx共通ロガー */
	public static final NyxLogger logger = (NyxLogger)Logger.getLogger(NyxException.class.getName(), new LoggerFactory() {
		public Logger makeNewLoggerInstance(String name) {
			return new NyxLogger(name);
		}
	});

	/**
	 * コンストラクタ
	 * @param message メッセージ
	 */
	public NyxException(String message) {
		super(message);
	}

	/**
	 * コンストラクタ
	 * @param cause 原因
	 */
	public NyxException(Throwable cause) {
		super(cause);
	}

	/**
	 * WARNレベルの判定を追加したロガー
	 */
	public static class NyxLogger extends Logger {

		/**
		 * コンストラクタ
		 * @param name ロガー名
		 */
		protected NyxLogger(String name) {
			super(name);
		}

		/**
		 * WARNレベルが有効か判定する。
		 * @return 有効な場合はtrue
		 */
		public boolean isWarnEnabled() {
			return isEnabledFor(Level.WARN);
		}
	}
}
