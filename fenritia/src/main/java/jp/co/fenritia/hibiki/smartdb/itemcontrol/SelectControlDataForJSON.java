/*
 * Holds the attributes of one select-option item-control setting as plain String fields, on top of
 * the shared fields it inherits from ItemControlDataForJSON. Each setter stores its argument
 * unchanged and each getter returns it, with no checks, so null or empty values pass straight
 * through.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

/**
 * 項目制御設定の選択肢項目属性格納用JSON想定Bean
 *
 */
public class SelectControlDataForJSON extends ItemControlDataForJSON {

	/**
	 * トリガー項目Id（配列）
	 */
	private String triggerItemIds;
	
	/**
	 * 対象項目Id（配列）
	 */
	private String targetItemIds;
	
	/**
	 * 項目制御動作
	 */
	private String itemControlActionType;
	
	/**
	 * 選択肢ID（配列）
	 */
	private String selectOptionIds;
	
	/**
	 * デフォルト選択肢ID（配列）
	 */
	private String defaultOptionIds;
	
	/**
	 * ターゲットアイテムタイプ
	 */
	private String targetItemType;
	
	/**
	 * The trigger, target, option and default-option id lists are each held as one String, not as
	 * an int array, so any separator a caller puts in the text is kept as it is.
	 */
	public String getTriggerItemIds() {
		return triggerItemIds;
	}

	public void setTriggerItemIds(String triggerItemIds) {
		this.triggerItemIds = triggerItemIds;
	}

	
    public String getTargetItemIds() {
        return targetItemIds;
    }


    public void setTargetItemIds(String targetItemIds) {
        this.targetItemIds = targetItemIds;
    }

	public String getItemControlActionType() {
		return itemControlActionType;
	}

	public void setItemControlActionType(String itemControlActionType) {
		this.itemControlActionType = itemControlActionType;
	}

	public String getSelectOptionIds() {
		return selectOptionIds;
	}

	public void setSelectOptionIds(String selectOptionIds) {
		this.selectOptionIds = selectOptionIds;
	}

	public String getDefaultOptionIds() {
		return defaultOptionIds;
	}

	public void setDefaultOptionIds(String defaultOPtionIds) {
		this.defaultOptionIds = defaultOPtionIds;
	}

	public String getTargetItemType() {
		return targetItemType;
	}

	public void setTargetItemType(String targetItemType) {
		this.targetItemType = targetItemType;
	}
	
	
}
