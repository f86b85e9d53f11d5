package jp.valsarel.pkg.cli;

import jp.valsarel.common.rpc.client.NyxXmlClient;
import jp.valsarel.common.util.TextUtility;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Nyx-RPCコマンドの基底クラス
 * <pre>
 * 実装クラスは commands.properties の commands に列挙する。
 * </pre>
 */
public abstract class AbstractRpcCommand {

	/** 文字列操作ユーティリティ */
	protected final TextUtility txtUtil = new TextUtility();

	/** Xmlrpcクライアント */
	private final NyxXmlClient client = new NyxXmlClient();

	/**
	 * コマンド固有のオプションを取得する。
	 * @return オプション
	 */
	protected abstract Options getOptions();

	/**
	 * コマンドを実行する。
	 * @param cmd コマンドライン
	 * @param nyxHeader Nyxヘッダー
	 * @return 成功した場合はtrue
	 * @throws Exception 実行に失敗した場合
	 */
	protected abstract boolean execute(CommandLine cmd, String nyxHeader) throws Exception;

	/**
	 * コマンドの説明を取得する。
	 * @return 説明
	 */
	protected abstract String getDescription();

	/**
	 * コマンド名（オプション名）を取得する。
	 * @return コマンド名
	 */
	protected abstract String getName();

	/**
	 * Xmlrpcクライアントを取得する。
	 * @return クライアント
	 */
	protected NyxXmlClient getClient() {
		return client;
	}
}
