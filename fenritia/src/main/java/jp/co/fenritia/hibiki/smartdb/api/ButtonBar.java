/*
 * Keeps button settings in four hash maps: visibility flags for standard buttons, left and right
 * custom button template lists keyed by screen, and enable flags for custom button factories keyed
 * by class path. Each lookup falls back to a default when nothing is stored (visible, enabled or
 * an empty list), so a new bar shows every standard button and enables every factory. String
 * overloads upper-case their argument, resolve it to an enum constant and delegate to the enum
 * form. clear uses the screen key fixed at construction to pick that screen's standard buttons and
 * mark each hidden.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ボタンバーを実現するクラス
 */
public class ButtonBar {

	/**
	 * Missing keys mean visible; isButtonVisible returns true unless a false has been stored.
	 */
	private final Map<ButtonKey, Boolean> standardButtonVisible = new HashMap<>();
	/**
	 * Template lists per screen, with left and right held in separate maps; a screen with no entry
	 * reads as an empty list.
	 */
	private final Map<InterfaceKey, List<String>> customButtonTemplateLeft = new HashMap<>();
	private final Map<InterfaceKey, List<String>> customButtonTemplateRight = new HashMap<>();
	/**
	 * Keyed by factory class path string; a path never set counts as enabled.
	 */
	private final Map<String, Boolean> customButtonFactoryEnableMap = new HashMap<>();

	/**
	 * Read only by clear, to decide which standard buttons it hides; the template and visibility
	 * methods take their own keys.
	 */
	private final InterfaceKey screenKey;
	
	/**
	 * @param screenKey スクリーンキー
	 */
	public ButtonBar(InterfaceKey screenKey) { 
		this.screenKey = screenKey;
	}

	/**
	 * カスタムボタンファクタリーを有効化・無効化する
	 * @param factoryClassPath ボタンファクトリークラスのパス
	 * @param isEnable true：有効  false：無効
	 */
	public void setCustomButtonFactoryEnable(String factoryClassPath, boolean isEnable) {
		customButtonFactoryEnableMap.put(factoryClassPath, isEnable);
	}
	
	/**
	 * 指定したカスタムボタンファクタリーが有効化されているか否か
	 * @param factoryClassPath
	 * @return true：有効  false：無効
	 */
	public boolean isCustomButtonFactoryEnable(String factoryClassPath) {
		// containsKey is enough here because put autoboxes a primitive boolean and never stores
		// null; unknown paths return true.
		if (!customButtonFactoryEnableMap.containsKey(factoryClassPath)) {
			return true;
		} else {
			return customButtonFactoryEnableMap.get(factoryClassPath);
		}
	}
	
	/**
	 * ボタンの表示/非表示を制御する
	 * @param key ボタン種別キー
	 * @param standardButtonVisible true=表示　false=非表示
	 */
	public void setButtonVisible(ButtonKey key, boolean standardButtonVisible) {
		// The parameter shares the field's name, so this. is required to reach the map.
		this.standardButtonVisible.put(key, standardButtonVisible);
	}
	
	/**
	 * ボタンの表示/非表示を返す
	 * @param key ボタン種別キー
	 * @return true=表示　false=非表示
	 */
	public boolean isButtonVisible(ButtonKey key) {
		// A key never set yields null here and so reads as visible.
		if (standardButtonVisible.get(key) == null) {
			return true;
		} else {
			return standardButtonVisible.get(key);
		}
	}
	
	/**
	 * ボタンの表示/非表示を返す
	 * @param  buttonKeyString ボタン種別キーを文字列にしたもの
	 * @return true=表示　false=非表示
	 */
	public boolean isButtonVisible(String buttonKeyString) {
		// Case is ignored by upper-casing first: "doc_view_edit_button" becomes
		// DOC_VIEW_EDIT_BUTTON; a string matching no constant makes valueOf throw
		// IllegalArgumentException, and a null string throws NullPointerException.
		return isButtonVisible(ButtonKey.valueOf(buttonKeyString.toUpperCase()));
	}

	/**
	 * カスタムボタンテンプレート 左側 を設定する
	 * @param key
	 * @param customButtonTemplate
	 */
	public void setCustomButtonTemplateLeft(InterfaceKey key, List<String> customButtonTemplate) {
		this.customButtonTemplateLeft.put(key, customButtonTemplate);
	}

	/**
	 * カスタムボタンテンプレート 左側 を返す
	 * @param key
	 * @return template
	 */
	public List<String> getCustomButtonTemplateLeft(InterfaceKey key) {
		// When absent, a new empty list is returned without being stored, so adding to it
		// registers nothing; when present, the stored list itself is returned and edits to it
		// change the bar.
		if(customButtonTemplateLeft.get(key) == null) {
			return new ArrayList<String>();
		}
		return customButtonTemplateLeft.get(key);
	}
	
	/**
	 * カスタムボタンテンプレート 左側 を返す
	 * @param  interfaceKeyString インターフェースキーを文字列にしたもの
	 * @return template
	 */
	public List<String> getCustomButtonTemplateLeft(String interfaceKeyString) {
		// Same conversion as for button names, e.g. "doc_list" becomes DOC_LIST.
		return getCustomButtonTemplateLeft(InterfaceKey.valueOf(interfaceKeyString.toUpperCase()));
	}
	
	/**
	 * カスタムボタンテンプレート 右側 を設定する
	 * @param key
	 * @param customButtonTemplate
	 */
	public void setCustomButtonTemplateRight(InterfaceKey key, List<String> customButtonTemplate) {
		this.customButtonTemplateRight.put(key, customButtonTemplate);
	}

	/**
	 * カスタムボタンテンプレート 右側 を返す
	 * @param key
	 * @return template
	 */
	public List<String> getCustomButtonTemplateRight(InterfaceKey key) {
		// Mirrors the left side: absent gives a fresh unstored empty list, present gives the
		// stored list itself.
		if(customButtonTemplateRight.get(key) == null) {
			return new ArrayList<String>();
		}
		return customButtonTemplateRight.get(key);
	}
	
	/**
	 * カスタムボタンテンプレート 右側 を返す
	 * @param interfaceKeyString インターフェースキーを文字列にしたもの
	 * @return template
	 */
	public List<String> getCustomButtonTemplateRight(String interfaceKeyString) {
		return getCustomButtonTemplateRight(InterfaceKey.valueOf(interfaceKeyString.toUpperCase()));
	}
	
	/**
	 * カレント画面の標準ボタンをすべて非表示にする
	 */
	public void clear() {
		// Only standard button visibility for the construction-time screen changes; templates and
		// factory flags stay as set, and a bar built with a null screen key throws
		// NullPointerException at the switch.
		List<ButtonKey> buttonKeys = getListButtonKeys(screenKey);
		for(ButtonKey k : buttonKeys) {
			setButtonVisible(k, false);
		}
	}
	
	/**
	 * Maps a screen to its standard buttons, building a new list on each call, so clear can
	 * iterate it freely.
	 */
	private List<ButtonKey> getListButtonKeys(InterfaceKey key) {
		List<ButtonKey> list = new ArrayList<>();
		switch(key){
		case DOC_VIEW:
			list.add(ButtonKey.DOC_VIEW_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_VIEW_DELETE_BUTTON);
			list.add(ButtonKey.DOC_VIEW_EDIT_BUTTON);
			list.add(ButtonKey.DOC_VIEW_LIST_BUTTON);
			list.add(ButtonKey.DOC_VIEW_LOCK_BUTTON);
			list.add(ButtonKey.DOC_VIEW_NAVIGATOR_BUTTON);
			list.add(ButtonKey.DOC_VIEW_NOTIFY_BUTTON);
			list.add(ButtonKey.DOC_VIEW_PROCESS_HISTORY_BUTTON);
			list.add(ButtonKey.DOC_VIEW_REUSE_BUTTON);
			list.add(ButtonKey.DOC_VIEW_START_PROCESS_BUTTON);
			list.add(ButtonKey.DOC_VIEW_UPDATE_HISTORY_BUTTON);
			list.add(ButtonKey.DOC_VIEW_CREATE_CHILD_DOC);
			break;
		// The list screen has two standard buttons, so clear on a DOC_LIST bar hides just CSV
		// output and insert.
		case DOC_LIST:
			list.add(ButtonKey.DOC_LIST_CSV_BUTTON);
			list.add(ButtonKey.DOC_LIST_INSERT_BUTTON);
			break;
		case DOC_DELETE:
			list.add(ButtonKey.DOC_DELETE_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_DELETE_CANCEL_BUTTON);
			list.add(ButtonKey.DOC_DELETE_DELETE_BUTTON);
			break;
		case DOC_DODELETE:
			list.add(ButtonKey.DOC_DODELETE_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_DODELETE_LIST_BUTTON);
			list.add(ButtonKey.DOC_DODELETE_NAVIGATOR_BUTTON);
			list.add(ButtonKey.DOC_DODELETE_NOTIFY_BUTTON);
			break;
		case DOC_INSERT:
			list.add(ButtonKey.DOC_INSERT_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_INSERT_INSERT_BUTTON);
			list.add(ButtonKey.DOC_INSERT_LIST_BUTTON);
			break;
		case DOC_REUSE:
			list.add(ButtonKey.DOC_REUSE_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_REUSE_INSERT_BUTTON);
			list.add(ButtonKey.DOC_REUSE_LIST_BUTTON);
			break;
		case DOC_UPDATE:
			list.add(ButtonKey.DOC_UPDATE_CANCEL_BUTTON);
			list.add(ButtonKey.DOC_UPDATE_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_UPDATE_INSERT_BUTTON);
			list.add(ButtonKey.DOC_UPDATE_LOCK_BUTTON);
			list.add(ButtonKey.DOC_UPDATE_RECALC_BUTTON);
			list.add(ButtonKey.DOC_UPDATE_PROCESS_HISTORY_BUTTON);
			break;
		case DOC_RECEIPT:
			list.add(ButtonKey.DOC_RECEIPT_CLOSE_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_DELETE_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_EDIT_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_LIST_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_LOCK_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_NAVIGATOR_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_NOTIFY_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_PROCESS_HISTORY_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_REUSE_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_START_PROCESS_BUTTON);
			list.add(ButtonKey.DOC_RECEIPT_UPDATE_HISTORY_BUTTON);
			// The receipt screen's child-document button is handled through
			// DOC_VIEW_CREATE_CHILD_DOC, since ButtonKey has no receipt-specific constant for it.
			list.add(ButtonKey.DOC_VIEW_CREATE_CHILD_DOC);
			break;
		// Each current InterfaceKey constant has its own case, so none of them reaches this
		// branch, which would yield an empty list.
		default:
			break;
		}
		return list;
	}

	/**
	 * 画面を特定するためのキー。
	 * メソッドの引数やコンストラクタの引数は、この型を使用
	 */
	public enum InterfaceKey {
		DOC_LIST,        //一覧画面
		DOC_VIEW,        //帳票閲覧画面
		DOC_RECEIPT,     //帳票個票画面
		DOC_DELETE,      //帳票削除画面
		DOC_DODELETE,    //帳票削除完了画面
		DOC_INSERT,      //帳票登録画面
		DOC_REUSE,       //帳票再登録画面
		DOC_UPDATE,      //帳票修正画面
	}
	
	/**
	 * ボタンを特定するためのキー
	 * メソッドの引数やコンストラクタの引数は、この型を使用
	 */
	public enum ButtonKey {
		/**
		 * String overloads resolve names case-insensitively against these constant names, so
		 * renaming one breaks callers passing strings.
		 */
		DOC_LIST_INSERT_BUTTON, 		//一覧画面の帳票登録ボタン
		DOC_LIST_CSV_BUTTON,			//一覧画面の帳票 CSV 出力ボタン
		
		DOC_VIEW_CLOSE_BUTTON,			//帳票閲覧画面の閉じるボタン
		DOC_VIEW_LIST_BUTTON,			//帳票閲覧画面の一覧ボタン
		DOC_VIEW_NAVIGATOR_BUTTON,		//帳票閲覧画面のナヴィゲータボタン
		DOC_VIEW_EDIT_BUTTON,			//帳票閲覧画面の編集ボタン
		DOC_VIEW_LOCK_BUTTON,			//帳票閲覧画面のロックボタン
		DOC_VIEW_NOTIFY_BUTTON,			//帳票閲覧画面の通知ボタン
		DOC_VIEW_UPDATE_HISTORY_BUTTON,	//帳票閲覧画面の更新履歴ボタン
		DOC_VIEW_REUSE_BUTTON,			//帳票閲覧画面の再利用ボタン
		DOC_VIEW_START_PROCESS_BUTTON,	//帳票閲覧画面の処理開始ボタン
		DOC_VIEW_PROCESS_HISTORY_BUTTON,//帳票閲覧画面の処理履歴ボタン
		DOC_VIEW_DELETE_BUTTON,			//帳票閲覧画面の削除ボタン
		DOC_VIEW_CREATE_CHILD_DOC,		//帳票閲覧画面の子帳票登録ボタン
		
		DOC_RECEIPT_CLOSE_BUTTON,		//帳票個票画面の閉じるボタン
		DOC_RECEIPT_LIST_BUTTON,		//帳票個票画面の一覧ボタン
		DOC_RECEIPT_NAVIGATOR_BUTTON,	//帳票個票画面のナヴィゲータボタン
		DOC_RECEIPT_EDIT_BUTTON,		//帳票個票画面の編集ボタン
		DOC_RECEIPT_LOCK_BUTTON,		//帳票個票画面のロックボタン
		DOC_RECEIPT_NOTIFY_BUTTON,		//帳票個票画面の通知ボタン
		DOC_RECEIPT_UPDATE_HISTORY_BUTTON,//帳票個票画面の更新履歴ボタン
		DOC_RECEIPT_REUSE_BUTTON,		//帳票個票画面の再利用ボタン
		DOC_RECEIPT_START_PROCESS_BUTTON,//帳票個票画面の処理開始ボタン
		DOC_RECEIPT_PROCESS_HISTORY_BUTTON,//帳票個票画面の処理履歴ボタン
		DOC_RECEIPT_DELETE_BUTTON,		//帳票個票画面の削除ボタン
		
		DOC_DELETE_CLOSE_BUTTON,		//帳票削除画面の閉じるボタン
		DOC_DELETE_CANCEL_BUTTON,		//帳票削除画面のキャンセルボタン
		DOC_DELETE_DELETE_BUTTON,		//帳票削除画面の削除ボタン
		
		DOC_DODELETE_CLOSE_BUTTON,		//帳票削除完了画面の閉じるボタン
		DOC_DODELETE_LIST_BUTTON,		//帳票削除完了画面の一覧へボタン
		DOC_DODELETE_NAVIGATOR_BUTTON,	//帳票削除完了画面のナヴィゲータへボタン
		DOC_DODELETE_NOTIFY_BUTTON,		//帳票削除完了画面の通知ボタン
		
		DOC_INSERT_CLOSE_BUTTON,		//帳票登録画面の閉じるボタン
		DOC_INSERT_LIST_BUTTON,			//帳票登録画面の一覧ボタン
		DOC_INSERT_INSERT_BUTTON,		//帳票登録画面の登録ボタン
		
		DOC_REUSE_CLOSE_BUTTON,			//帳票再登録画面の閉じるボタン
		DOC_REUSE_LIST_BUTTON,			//帳票再登録画面の一覧ボタン
		DOC_REUSE_INSERT_BUTTON,		//帳票再登録画面の登録ボタン
		
		DOC_UPDATE_CLOSE_BUTTON,		//帳票修正画面の閉じるボタン
		DOC_UPDATE_CANCEL_BUTTON,		//帳票修正画面のキャンセルボタン
		DOC_UPDATE_LOCK_BUTTON,			//帳票修正画面のロックボタン
		DOC_UPDATE_RECALC_BUTTON,		//帳票修正画面の再計算ボタン
		DOC_UPDATE_INSERT_BUTTON,		//帳票修正画面の登録ボタン
		DOC_UPDATE_PROCESS_HISTORY_BUTTON,//帳票修正画面の処理履歴ボタン
	}
	
	/**
	 * 一覧画面用
	 */
	public enum ListButtonKey {
		/**
		 * A distinct type from ButtonKey despite sharing these two names, so a value is converted
		 * by name, e.g. ButtonKey.valueOf(k.name()), before use with isButtonVisible.
		 */
		DOC_LIST_INSERT_BUTTON, 		//一覧画面の帳票登録ボタン
		DOC_LIST_CSV_BUTTON,			//一覧画面の帳票 CSV 出力ボタン
	}
}
