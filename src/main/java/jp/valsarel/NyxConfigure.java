package jp.valsarel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Nyxの環境設定（nyx.home / nyx.conf）を提供するクラス
 */
public class NyxConfigure {

	/** ホームディレクトリを指定するシステムプロパティ名 */
	private static final String NYX_HOME = "nyx.home";
	/** 設定ファイルを指定するシステムプロパティ名 */
	private static final String NYX_CONF = "nyx.conf";

	/**
	 * Nyxのホームディレクトリを取得する。
	 * @return システムプロパティ nyx.home、未指定時は作業ディレクトリ
	 */
	public static String getNyxHome() {
		return System.getProperty(NYX_HOME, System.getProperty("user.dir"));
	}

	/**
	 * Nyxの設定ファイルのパスを取得する。
	 * @return システムプロパティ nyx.conf、未指定時は &lt;nyx.home&gt;/conf/nyx.conf
	 */
	public static String getNyxConf() {
		String conf = System.getProperty(NYX_CONF);
		if (conf != null) {
			return conf;
		}
		return new File(new File(getNyxHome(), "conf"), "nyx.conf").getPath();
	}

	/**
	 * 設定ファイルから値を取得する。
	 * @param key キー
	 * @return 値、キーが無い場合はnull
	 * @throws IOException 設定ファイルの読み込みに失敗した場合
	 */
	public static String getProperty(String key) throws IOException {
		return getProperty(key, null);
	}

	/**
	 * 設定ファイルから値を取得する。
	 * @param key キー
	 * @param def キーが無い場合の値
	 * @return 値
	 * @throws IOException 設定ファイルの読み込みに失敗した場合
	 */
	public static String getProperty(String key, String def) throws IOException {
		Properties prop = new Properties();
		InputStream in = new FileInputStream(getNyxConf());
		try {
			prop.load(in);
		} finally {
			in.close();
		}
		return prop.getProperty(key, def);
	}
}
