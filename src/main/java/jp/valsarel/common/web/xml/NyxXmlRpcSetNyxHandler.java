/*
 * Answers the RPC method NyxSetting.setNyx, which edits one setting entry and saves the whole
 * setting set. execute loads a fresh NyxSetting, reads the name, value and edit mode from the
 * first three parameters, and branches on the edit mode. Every edit mode except addname first
 * passes the entry's current mode through checkEntory, so only existing entries in mode "rw" or
 * "w" can be changed or deleted. addname instead requires the name to be new.
 */
package jp.valsarel.common.web.xml;

import java.sql.SQLException;

import jp.valsarel.NyxException;
import jp.valsarel.common.db.NyxSetting;
import jp.valsarel.common.db.Setting;
import jp.valsarel.common.db.spec.NManager;
import jp.valsarel.common.db.spec.NManagerFactory;
import jp.valsarel.common.db.spec.OnDemandLoadModelFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.springframework.web.context.WebApplicationContext;

/**
 * 設定マネージャのXMLRPCハンドラ
 */
public class NyxXmlRpcSetNyxHandler implements NxyXmlRpcHandler{
		
	public Object execute(XmlRpcRequest req) throws XmlRpcException {
		NyxSetting settingManager = null;
		try {
			// Uses newInstance rather than the cached instance, so edits start from a freshly
			// loaded state. getSettingMap loads the names before getSettingMode is called.
			settingManager = OnDemandLoadModelFactory.newInstance(NyxSetting.class);
			// 名前リストの読み込み
			settingManager.getSettingMap();
		} catch (NyxException e) {
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
		// Calls with more than three parameters are accepted; only the first three are read, and
		// each is cast to String.
		if(req.getParameterCount() < 3){
			// 引数が少ない
			throw new XmlRpcException("The RPC is IllegalArgument. Param count is not 3.");
		}
		String name = (String)req.getParameter(0);
		String value = (String)req.getParameter(1);
		String editMode = (String)req.getParameter(2);
		NManager<NyxSetting> nManager = null;
		try {
			nManager = NManagerFactory.getNManager(NyxSetting.class);
		} catch (NyxException nyxException) {
			XmlRpcException xe = new XmlRpcException(nyxException.getMessage());
			xe.initCause(nyxException);
			throw xe;
		}
		try{
			// 設定モードを取得し、権限は下の各分岐でチェックする
			String mode = settingManager.getSettingMode(name);
			if("setvalue".equals(editMode)){
				// 作用するのは書き込み可能なもののみ
				checkEntory(mode, name);
				settingManager.setSettingValue(name, value);
				// Each branch saves the whole NyxSetting through its manager and returns a short
				// confirmation string to the caller.
				nManager.save(settingManager);
				return "Set Value Successed.";
			}else if("setdisplay".equals(editMode)){
				// 作用するのは書き込み可能なもののみ
				checkEntory(mode, name);
				settingManager.setSettingDisplay(name, value);
				nManager.save(settingManager);
				return "Set Display Successed.";
			}else if("setmode".equals(editMode)){
				// 作用するのは書き込み可能なもののみ
				checkEntory(mode, name);
				settingManager.setSettingMode(name, value);
				nManager.save(settingManager);
				return "Set Mode Successed.";
			}else if("setparent".equals(editMode)){
				// 作用するのは書き込み可能なもののみ
				checkEntory(mode, name);
				settingManager.setSettingParent(name, value);
				nManager.save(settingManager);
				return "Set Parent Successed.";
			}else if("setmodify".equals(editMode)){
				// 作用するのは書き込み可能なもののみ
				checkEntory(mode, name);
				settingManager.setSettingModify(name, value);
				nManager.save(settingManager);
				return "Set Modify Successed.";
			}else if("delname".equals(editMode)){
				// 作用するのは書き込み可能なもののみ
				checkEntory(mode, name);
				settingManager.removeSetting(name);
				nManager.save(settingManager);
				return "Del Name Successed.";
			}else if("addname".equals(editMode)){
				// 名前の追加（最新の設定に対して追加を行う）
				// ※ 既に存在する名前だった場合、何もせずエラー
				Setting newSetting = OnDemandLoadModelFactory.getInstance(Setting.class).newInstance();
				newSetting.setName(name);
				newSetting.setDisplay(" ");
				newSetting.setMode("rw");
				newSetting.setModify("text");
				newSetting.setValue(value);
				// addSettingValue returns false when the name already exists. For example, addname
				// for an existing "foo" fails with "Found name.(foo)" and nothing is saved.
				if(!settingManager.addSettingValue(newSetting)){
					// 既に存在します。。。
					throw new XmlRpcException("Found name.("+name+")");
				}
				nManager.save(settingManager);
				return "Add Name Successed.";
			}
			// An unrecognised or null edit mode ends here. XmlRpcExceptions thrown in the branches
			// pass through unchanged, while SQLException and NyxException are wrapped below.
			throw new XmlRpcException("Unsupported edit mode.("+editMode+")");
		}catch(SQLException e){
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}catch(NyxException e){
			XmlRpcException xe = new XmlRpcException(e.getMessage());
			xe.initCause(e);
			throw xe;
		}
	}
	
	/**
	 * Examples: mode "r" gives "Not write name.(x)", mode "title" gives "This title name.(x)", and
	 * "rw" or "w" return without error.
	 */
	private void checkEntory(String mode, String name) throws XmlRpcException{
		if(mode == null){
			// 存在しない名前です。
			throw new XmlRpcException("Not found name.("+name+")");
		}else if("title".equals(mode)){
			// タイトル名です。
			throw new XmlRpcException("This title name.("+name+")");
		}else if("rw".equals(mode) || "w".equals(mode)){
			// 書き込み可能なので無視
		}else {
			// 書き込みできません。
			throw new XmlRpcException("Not write name.("+name+")");
		}
	}

	public void setAppCtx(WebApplicationContext appCtx) {
		// コンテキストは使いません。
	}

	public String getMethodName() {
		return "NyxSetting.setNyx";
	}

}
