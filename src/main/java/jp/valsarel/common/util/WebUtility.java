package jp.valsarel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.valsarel.NyxException;

/**
 * Web処理ユーティリティクラス
 */
public class WebUtility {

	/** 文字列操作ユーティリティ */
	public final TextUtility textUtil = new TextUtility();
	/** 数値変換ユーティリティ */
	public final NumberUtility numUtil = new NumberUtility();
	/** 日付操作ユーティリティ */
	public final CalendarUtility calUtil = new CalendarUtility();

	/** Basic認証のレルム */
	private String authRealm = null;

	/**
	 * Basic認証のレルムを設定する。
	 * @param authRealm レルム
	 */
	public void setAuthRealm(String authRealm) {
		this.authRealm = authRealm;
	}

	/**
	 * Basic認証ヘッダーからユーザーIDを取得する。
	 * @param request リクエスト
	 * @return ユーザーID、Basic認証ヘッダーが無い場合はnull
	 * @throws IOException ヘッダーの解析に失敗した場合
	 */
	public String parseRequestUser(HttpServletRequest request) throws IOException {
		String[] userPasswd = parseBasicAuthorization(request);
		return userPasswd == null ? null : userPasswd[0];
	}

	/**
	 * Basic認証ヘッダーからパスワードを取得する。
	 * @param request リクエスト
	 * @return パスワード、Basic認証ヘッダーが無い場合はnull
	 * @throws IOException ヘッダーの解析に失敗した場合
	 */
	public String parseRequestPasswd(HttpServletRequest request) throws IOException {
		String[] userPasswd = parseBasicAuthorization(request);
		return userPasswd == null ? null : userPasswd[1];
	}

	/**
	 * Authorizationヘッダー（Basic base64(user:pass)）を解析する。
	 * @param request リクエスト
	 * @return {ユーザーID, パスワード}、ヘッダーが無いかBasic認証でない場合はnull
	 * @throws IOException Base64の復号に失敗した場合
	 */
	private String[] parseBasicAuthorization(HttpServletRequest request) throws IOException {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException("Illegal Authorization header.", e);
		}
		int p = decoded.indexOf(':');
		if (p < 0) {
			return null;
		}
		return new String[] {decoded.substring(0, p), decoded.substring(p + 1)};
	}

	/**
	 * リクエストされたURL（クエリ文字列を含む）を生成する。
	 * @param request リクエスト
	 * @return URL
	 * @throws MalformedURLException URLが不正な場合
	 */
	public URL createRequestURL(HttpServletRequest request) throws MalformedURLException {
		StringBuffer sb = request.getRequestURL();
		String query = request.getQueryString();
		if (!textUtil.isEmpty(query)) {
			sb.append('?').append(query);
		}
		return new URL(sb.toString());
	}

	/**
	 * Basic認証を要求する（401 Unauthorized）。
	 * @param request リクエスト
	 * @param response レスポンス
	 * @param realm レルム、nullの場合は setAuthRealm で設定したレルム
	 * @throws IOException レスポンスの送信に失敗した場合
	 */
	public void sendAuthenticate(HttpServletRequest request, HttpServletResponse response, String realm) throws IOException {
		String realmName = textUtil.nvl(realm == null ? authRealm : realm);
		response.setHeader("WWW-Authenticate", "Basic realm=\"" + realmName.replace("\"", "\\\"") + "\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * エラーレスポンスを送信する。
	 * @param request リクエスト
	 * @param response レスポンス
	 * @param status HTTPステータス
	 * @param message メッセージ
	 * @param cause 原因（nullでない場合はログに出力する）
	 * @throws IOException レスポンスの送信に失敗した場合
	 */
	public void redirectError(HttpServletRequest request, HttpServletResponse response, int status, String message, Throwable cause) throws IOException {
		if (cause != null) {
			NyxException.logger.error(message, cause);
		}
		response.sendError(status, message);
	}

	/**
	 * 入力ストリームの内容をすべて出力ストリームに書き込む。
	 * @param in 入力ストリーム
	 * @param out 出力ストリーム
	 * @throws IOException 入出力に失敗した場合
	 */
	public void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}
}
