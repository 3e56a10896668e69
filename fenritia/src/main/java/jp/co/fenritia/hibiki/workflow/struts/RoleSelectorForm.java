package jp.co.fenritia.hibiki.workflow.struts;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.struts.action.ActionForm;

/**
 * 共通ロールセレクター画面用パラメータクラス
 */
public class RoleSelectorForm extends ActionForm {
	private static final long serialVersionUID = -8503377054988193509L;

	/** ロールの選択状態 */
	private HashMap<String,Boolean> chkRole = new LinkedHashMap<String, Boolean>();

	/** グループフィルタ */
	private String roleGroup;

	/** 選択決定モード(0:複数選択可、1:単一選択) */
	private int selectorMode = 0;

  /** アクション名 */
  private String selectAction;

  /** 選択肢の結果を文字列で保持 */
  private String resultRoles = "";

  /** <input>要素の識別子 */
  private String selector = null;

  /** スクロールバーの位置 */
  private int scrollPosition;

  //---------------------------------------------------------

  /**
   * 指定ロールの選択状態を取得する。
   * @return チェック状態
   */
  public HashMap<String, Boolean> getChkRole() {
		return chkRole;
	}
  /**
   * 指定ロールの選択状態をセットする。
   * @param chkRole チェック状態
   */
  public void setChkRole(HashMap<String,Boolean> chkRole) {
		// The default map is a LinkedHashMap, which keeps keys in insertion order. A map passed
		// here replaces it, and its own ordering then applies.
		this.chkRole = chkRole;
	}
	/**
	 * 選択したロールの配列を取得する。
	 * @return 選択したロールの配列
	 */
	public String[] getChkRoleArray(){
		// Returns every key, whether its value is true or false.
		String[] rtn = new String[chkRole.size()];
		rtn = chkRole.keySet().toArray(rtn);
		return rtn;
	}
	/**
	 * 選択したロールの配列をセットする。
	 * @param chkRole 指定ロールの配列
	 */
	public void setChkRoleArray(String[] chkRole){
		// Refills the existing map in place. Every name maps to true, and duplicate names collapse
		// into one key. A null array clears the map and then throws NullPointerException.
		this.chkRole.clear();
		for(String roleName: chkRole){
			this.chkRole.put(roleName, true);
		}
	}

	/**
	 * @return resultRoles/結果文字列
	 */
	public String getResultRoles() {
		return resultRoles;
	}
	/**
	 * @return resultRoles/結果文字列
	 */
	public String getResultRoleNames() {
		// Same value as getResultRoles, exposed under a second property name.
		return resultRoles;
	}
	/**
	 * 結果に選択対象のロールをセットする
	 * @param resultRoles 文字列のロール
	 */
	public void setResultRoles(String resultRoles) {
		this.resultRoles = resultRoles;
	}

	/**
	 * 現在のスクロール位置を取得する。
	 * @return スクロール位置
	 */
	public int getScrollPosition() {
		return scrollPosition;
	}
	/**
	 * 現在のスクロール位置をセットする。
	 * @param scrollPosition スクロール位置
	 */
	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}
	/**
	 * @return 選択モード
	 */
	public int getSelectorMode() {
		// 0 allows several roles and 1 allows one. The action only checks for 1.
		return selectorMode;
	}
	/**
	 * @param selectorMode 選択モード
	 */
	public void setSelectorMode(int selectorMode) {
		this.selectorMode = selectorMode;
	}
	/**
	 * @return selectAction/決定ボタン押下時処理名
	 */
	public String getSelectAction() {
		return selectAction;
	}

	/**
	 *
	 * @param selectAction/決定ボタン押下時処理名
	 */
	public void setSelectAction(String selectAction) {
		this.selectAction = selectAction;
	}
  /**
   * @return selector/input要素番号
   */
  public String getSelector() {
    return selector;
  }
  /**
   *
   * @param selector input要素番号
   */
  public void setSelector(String selector) {
    this.selector = selector;
  }
  /**
   * @return roleGroup/ロールのグループフィルタ
   */
  public String getRoleGroup() {
    return roleGroup;
  }
  /**
   *
   * @param roleGroup/ロールのグループフィルタ
   */
  public void setRoleGroup(String roleGroup) {
    this.roleGroup = roleGroup;
  }
}
