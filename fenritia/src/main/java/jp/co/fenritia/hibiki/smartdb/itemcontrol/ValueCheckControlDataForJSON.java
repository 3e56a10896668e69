/*
 * Holds the attributes of one value-check item-control setting in JSON-oriented form, on top of
 * the shared fields it inherits from ItemControlDataForJSON. The target, trigger and filter id
 * lists are each one String, while the filter condition is a primitive int. Accessors store and
 * return values unchanged with no validation, so null or empty strings pass through as given.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

/**
 * 項目制御設定の値チェック項目属性格納用JSON想定Bean
 *
 */
public class ValueCheckControlDataForJSON extends ItemControlDataForJSON {

	/**
	 * 対象項目Id（配列）
	 */
	private String targetItemIds;

	/**
	 * トリガー項目Id（配列）
	 */
	private String triggerItemIds;
	
	/**
	 * バリューチェックフィルタID（配列）
	 */
	private String valueCheckFilterIds;
	
	/**
	 * フィルタ条件
	 */
	private int valueCheckFilterCondition;

	/**
	 * プロンプトメッセージ
	 */
	private String promptMessage;
	
	/**
	 * エラーメッセージ
	 */
	private String errorMessage;

	/**
	 * 項目制御動作
	 */
	private String itemControlActionType;
	
	public String getTargetItemIds() {
		return targetItemIds;
	}

	public void setTargetItemIds(String targetItemIds) {
		this.targetItemIds = targetItemIds;
	}

	public String getTriggerItemIds() {
		return triggerItemIds;
	}

	public void setTriggerItemIds(String triggreItemIds) {
		this.triggerItemIds = triggreItemIds;
	}


	public String getPromptMessage() {
		return promptMessage;
	}

	public void setPromptMessage(String promptMessage) {
		this.promptMessage = promptMessage;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getItemControlActionType() {
		return itemControlActionType;
	}

	public void setItemControlActionType(String itemControlActionType) {
		this.itemControlActionType = itemControlActionType;
	}

	/**
	 * The filter ids are kept as one String, so any separator in the text is kept exactly as the
	 * caller supplied it.
	 */
	public String getValueCheckFilterIds() {
		return valueCheckFilterIds;
	}

	public void setValueCheckFilterIds(String valueCheckFilterIds) {
		this.valueCheckFilterIds = valueCheckFilterIds;
	}
	
	/**
	 * Because this is a primitive int, a condition that was never set reads as 0 rather than null,
	 * so callers cannot tell an explicit 0 from an unset value.
	 */
	public int getValueCheckFilterCondition() {
		return valueCheckFilterCondition;
	}

	public void setValueCheckFilterCondition(int valueCheckFilterCondition) {
		this.valueCheckFilterCondition = valueCheckFilterCondition;
	}
}
