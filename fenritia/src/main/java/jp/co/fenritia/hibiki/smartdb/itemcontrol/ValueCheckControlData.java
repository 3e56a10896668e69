package jp.co.fenritia.hibiki.smartdb.itemcontrol;

/**
 * 値チェック設定用Bean
 *
 */
public class ValueCheckControlData extends AbstractItemControlData {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * チェック対象項目Id (配列)
	 */
	private int[] targetItemIds;
	
	/**
	 * トリガー項目Id (配列)
	 */
	private int[] triggerItemIds;
	
	/**
	 * 行列実行条件
	 */
	private boolean noExecCondition = false;

	/**
	 * プロンプトメッセージ
	 */
	private String promptMessage;
	
	/**
	 * エラーメッセージ
	 */
	private String errorMessage;
	
	/**
	 * フィルタId (配列)
	 */
	private int[] valueCheckFilterIds;
	
	/**
	 * フィルタ条件
	 */
	private int valueCheckFilterCondition = 0;
	
	/**
	 * 項目制御動作
	 */
	private String itemControlActionType;
	
	/**
	 * トリガー項目無し行頭
	 */
	private boolean noTriggerItem = false;

	/**
	 * チェック対象項目IdTargetItemIds
	 * @return
	 */
	public int[] getTargetItemIds() {
		// Returns the stored array itself, so a caller's changes to it alter this bean.
		return targetItemIds;
	}

	/**
	 * チェック対象項目IdTargetItemIds
	 * @param targetItemIds
	 */
	public void setTargetItemIds(int[] targetItemIds) {
		// Keeps the caller's array without copying it. It is null until set.
		this.targetItemIds = targetItemIds;
	}

	/**
	 * トリガー項目Id (配列)
	 * @return
	 */
	public int[] getTriggerItemIds() {
		return triggerItemIds;
	}

	/**
	 * トリガー項目Id (配列)
	 * @param triggerItemIds
	 */
	public void setTriggerItemIds(int[] triggerItemIds) {
		this.triggerItemIds = triggerItemIds;
	}

	
	/**
	 * 行列実行条件 取得
	 * @return
	 */
	public boolean isNoExecCondition() {
		// false until set.
		return noExecCondition;
	}

	/**
	 * 行列実行条件格納 
	 * @param noExecCondition
	 */
	public void setNoExecCondition(boolean noExecCondition) {
		this.noExecCondition = noExecCondition;
	}

	/**
	 * プロンプトメッセージ取得
	 * @return
	 */
	public String getPromptMessage() {
		return promptMessage;
	}

	/**
	 * プロンプトメッセージ格納
	 * @param promptMessage
	 */
	public void setPromptMessage(String promptMessage) {
		this.promptMessage = promptMessage;
	}
	
	/**
	 * エラーメッセージ取得
	 * @return
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * エラーメッセージ格納
	 * @param errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * フィルタId (配列)取得
	 * @return
	 */
	public int[] getValueCheckFilterIds() {
		// null until set. Callers must handle a missing filter list.
		return valueCheckFilterIds;
	}

	/**
	 * フィルタId (配列)格納
	 * @param valueCheckFilterIds
	 */
	public void setValueCheckFilterIds(int[] valueCheckFilterIds) {
		this.valueCheckFilterIds = valueCheckFilterIds;
	}

	/**
	 * 項目制御動作取得
	 * @return
	 */
	public String getItemControlActionType() {
		return itemControlActionType;
	}

	/**
	 * 項目制御動作格納
	 * @param itemControlActionType
	 */
	public void setItemControlActionType(String itemControlActionType) {
		this.itemControlActionType = itemControlActionType;
	}
	
	/**
	 * フィルタ条件 取得
	 * @return
	 */
	public int getValueCheckFilterCondition() {
		// 0 until set.
		return valueCheckFilterCondition;
	}

	/**
	 * フィルタ条件 格納
	 * @param valueCheckFilterCondition
	 */
	public void setValueCheckFilterCondition(int valueCheckFilterCondition) {
		this.valueCheckFilterCondition = valueCheckFilterCondition;
	}

	/**
	 * トリガー項目無し行頭取得
	 * @return
	 */
	public boolean isNoTriggerItem() {
		// false until set.
		return noTriggerItem;
	}

	/**
	 * トリガー項目無し行頭 格納
	 * @param noTriggerItem
	 */
	public void setNoTriggerItem(boolean noTriggerItem) {
		this.noTriggerItem = noTriggerItem;
	}

}
