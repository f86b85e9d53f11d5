/*
 * Reads the XML-RPC server URL from a Nyx header, which is a string of key=value pairs joined by
 * &, and calls that server with Apache XML-RPC using the timeouts set on this object.
 * parseServerUrl relies on parseNyxHeader and its URL-decoding step. xmlrpc builds a new client
 * for each call, with extensions enabled and a type factory that sends non-JDK serializable
 * collections by Java serialization. A bad URL or a failed call is rethrown as NyxException with
 * the original cause.
 */
package jp.valsarel.common.rpc.client;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;

import jp.valsarel.NyxException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.xml.sax.SAXException;

/**
 * Nyx-RPC（XML-RPC）クライアント
 */
public class NyxXmlClient {

	/** Nyxヘッダーのサーバー URL のキー */
	private static final String HEADER_XMLRPC = "xmlrpc";

	/** 接続タイムアウト(ms) */
	private int connectionTimeout = 15000;
	/** 応答タイムアウト(ms) */
	private int replyTimeout = 15000;

	/**
	 * 接続タイムアウトを設定する。
	 * @param connectionTimeout 接続タイムアウト(ms)
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * 応答タイムアウトを設定する。
	 * @param replyTimeout 応答タイムアウト(ms)
	 */
	public void setReplyTimeout(int replyTimeout) {
		this.replyTimeout = replyTimeout;
	}

	/**
	 * Nyxヘッダー（key=value&amp;key2=value2 形式）から値を取得する。
	 * @param header Nyxヘッダー
	 * @param key キー
	 * @return URLデコード（UTF-8）した値、ヘッダーまたはキーが無い場合はnull
	 */
	public String parseNyxHeader(String header, String key) {
		if (header == null || key == null) {
			return null;
		}
		// The first token whose trimmed name equals the key wins. For "a=1&b=x%20y", key "b" gives
		// "x y". A token without '=' counts as a name with an empty value, and the value itself is
		// not trimmed.
		for (String token : header.split("&")) {
			int p = token.indexOf('=');
			String name = p < 0 ? token : token.substring(0, p);
			if (key.equals(name.trim())) {
				return decode(p < 0 ? "" : token.substring(p + 1));
			}
		}
		return null;
	}

	private String decode(String value) {
		try {
			// URLDecoder also turns '+' into a space.
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// 不正なエスケープはそのままの値を返す
			return value;
		}
	}

	/**
	 * NyxヘッダーからXML-RPCサーバーのURLを取得する。
	 * @param header Nyxヘッダー
	 * @return サーバーURL
	 * @throws NyxException xmlrpc の指定が無い場合
	 */
	public String parseServerUrl(String header) throws NyxException {
		String url = parseNyxHeader(header, HEADER_XMLRPC);
		// An empty value, as in "xmlrpc=" or a bare "xmlrpc", is rejected the same way as a
		// missing key.
		if (url == null || url.length() == 0) {
			throw new NyxException("Not found '" + HEADER_XMLRPC + "' in Nyx header.");
		}
		return url;
	}

	/**
	 * XML-RPCを実行する。
	 * @param url サーバーURL
	 * @param method メソッド名
	 * @param params パラメータ
	 * @return 実行結果
	 * @throws NyxException URLが不正な場合、または実行に失敗した場合
	 */
	public Object xmlrpc(String url, String method, Object[] params) throws NyxException {
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			// new URL only checks syntax, so a malformed string fails here before any connection
			// is opened.
			config.setServerURL(new URL(url));
			// Extensions are needed for the Java-serialized values that the type factory below
			// produces.
			config.setEnabledForExtensions(true);
			config.setConnectionTimeout(connectionTimeout);
			config.setReplyTimeout(replyTimeout);
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);
			client.setTypeFactory(new TypeFactoryImpl(client) {
				@Override
				public TypeSerializer getSerializer(XmlRpcStreamConfig pConfig, Object pObject) throws SAXException {
					// ConditionList などのモデルの集合は配列にせず、Javaの直列化で送る
					if (pObject instanceof Collection && pObject instanceof Serializable && !pObject.getClass().getName().startsWith("java.")) {
						return new SerializableSerializer();
					}
					// Everything else, including java.* collections such as ArrayList, keeps the
					// default XML-RPC mapping.
					return super.getSerializer(pConfig, pObject);
				}
			});
			return client.execute(method, params);
		} catch (MalformedURLException e) {
			throw wrap(e);
		} catch (XmlRpcException e) {
			throw wrap(e);
		}
	}

	/**
	 * Copies the cause's message so callers see the original text, and keeps the cause for its
	 * stack trace.
	 */
	private NyxException wrap(Exception e) {
		NyxException ne = new NyxException(e.getMessage());
		ne.initCause(e);
		return ne;
	}
}
