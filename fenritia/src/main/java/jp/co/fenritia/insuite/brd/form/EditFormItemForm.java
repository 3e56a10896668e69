/*
 * Carries the fields of one form item being edited: where it sits (binder, block, index, cell,
 * item id), its kind, its title and description text with their styles, colours and decorators,
 * and its filter and master-key settings. Most members store and return values unchanged. A few
 * normalise on the way in or out: getType reduces the kind to "defined" or "custom", setTitle
 * trims and turns an empty title into null, setDescription passes the text through
 * StringUtil.defaultIfBlank, and getCustomType substitutes the literal "Null". Code that reads
 * these values sees the normalised forms rather than the raw request input.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * フォーム項目編集 ActionForm。
 */
public class EditFormItemForm extends _BRDActionForm {
	private static final long serialVersionUID = -1235524290474623655L;
	private long binderId = 0L;
	private int blockId = 0;
	private int idx = 0;
	private String cell = null;
	private int itemId = 0;
	private String type = null;
	/**
	 * These are the only two values getType can return; any other stored type reads back as
	 * TYPE_CUSTOM.
	 */
	public static final String TYPE_DEFINED = "defined";
	public static final String TYPE_CUSTOM = "custom";
	private String title = null;
	private int titleStyle = 0;
	private String description = null;
	private int descriptionStyle = 0;
	private String titleColor = null;
	private String descriptionColor = null;
	private boolean mustInput = false;
	private String bgColor = null;
	private String bgColorPreview = null;
	/**
	 * Package-private, so classes in this package can use them directly. Each starts as a fresh
	 * decorator and is replaced only through its setter.
	 */
	FormItemDecorator titleDecorator = new FormItemDecorator();
	FormItemDecorator descriptionDecorator = new FormItemDecorator();
	private String descriptionForEditingOnly;
	private String customType = null;
	private String linkType = null;
	private String action = null;
	private String handle;
	private int mode;
	/**
	 * Starts at -1 rather than 0, so an alignment that was never set reads back as -1, distinct
	 * from an explicit 0.
	 */
	private int halign = -1;
	private String prevTypeDescriptor = null;
	private String[] filterSelector = null;
	private int commonItemId;
	private String[] filterExpressionAvailableKeys;
	private String[] sortedFilterExpressionKeys;
	private String masterItemKey;
	private String masterReferKey;

	public EditFormItemForm() {
		super();
	}

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public int getBlockId() {
		return this.blockId;
	}

	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}

	public int getIdx() {
		return this.idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getCell() {
		return this.cell;
	}

	public void setCell(String cell) {
		this.cell = cell;
	}

	public int getItemId() {
		return this.itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getType() {
		// Lower-cases the value before comparing, so "Defined" or "DEFINED" returns TYPE_DEFINED.
		// Null or anything else, such as "custom" or "", returns TYPE_CUSTOM.
		if (type != null && TYPE_DEFINED.equals(type.toLowerCase())) {
			return TYPE_DEFINED;
		}
		return TYPE_CUSTOM;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}


	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		// Stores the result of StringUtil.defaultIfBlank with "" as the default, so the field
		// holds that helper's result rather than the argument itself.
		this.description = StringUtil.defaultIfBlank(description, "");
	}

	public boolean getMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public int getDescriptionStyle() {
		return this.descriptionStyle;
	}

	public void setDescriptionStyle(int showDescription) {
		this.descriptionStyle = showDescription;
	}

	public int getTitleStyle() {
		return this.titleStyle;
	}

	public void setTitleStyle(int showTitle) {
		this.titleStyle = showTitle;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		// Null stays null. Otherwise the title goes through StringUtil.wtrim, and if nothing is
		// left the field becomes null. Example: a title of blanks that wtrim strips completely is
		// stored as null, so getTitle cannot tell an empty title from an absent one.
		if (null != title) {
			title = StringUtil.wtrim(title);
			if (0 == title.length()) {
				title = null;
			}
		}
		this.title = title;
	}

	public String getCustomType() {
		// Substitutes the four-character string "Null" when no custom type is set. Callers never
		// receive null here and must compare against "Null" to detect the unset case.
		return this.customType != null ? this.customType :
		                                 "Null";
	}

	public void setCustomType(String customType) {
		this.customType = customType;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public FormItemDecorator getTitleDecorator() {
		return this.titleDecorator;
	}

	public void setTitleDecorator(FormItemDecorator titleDecorator) {
		this.titleDecorator = titleDecorator;
	}

	public FormItemDecorator getDescriptionDecorator() {
		return this.descriptionDecorator;
	}

	public void setDescriptionDecorator(FormItemDecorator descriptionDecorator) {
		this.descriptionDecorator = descriptionDecorator;
	}

	public String getLinkType() {
		return this.linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getHandle() {
		return this.handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getHalign() {
		return this.halign;
	}

	public void setHalign(int align) {
		this.halign = align;
	}

	public String getDescriptionColor() {
		return descriptionColor;
	}

	public void setDescriptionColor(String descriptionColor) {
		this.descriptionColor = descriptionColor;
	}

	public String getPrevTypeDescriptor() {
		return this.prevTypeDescriptor;
	}

	public void setPrevTypeDescriptor(String prevTypeDescriptor) {
		this.prevTypeDescriptor = prevTypeDescriptor;
	}

	public String getBgColorPreview() {
		return this.bgColorPreview;
	}

	public void setBgColorPreview(String bgColorPreview) {
		this.bgColorPreview = bgColorPreview;
	}

	public int getCommonItemId() {
		return this.commonItemId;
	}

	public void setCommonItemId(int commonItemId) {
		this.commonItemId = commonItemId;
	}

	public String[] getFilterExpressionAvailableKeys() {
		return this.filterExpressionAvailableKeys;
	}

	public void setFilterExpressionAvailableKeys(String[] filterExpressionAvailableKeys) {
		// This filter array, like the other array fields, is stored and returned as given with no
		// copy, so later changes by the caller show through the form.
		this.filterExpressionAvailableKeys = filterExpressionAvailableKeys;
	}

	public String[] getSortedFilterExpressionKeys() {
		return this.sortedFilterExpressionKeys;
	}

	public void setSortedFilterExpressionKeys(String[] sortedFilterExpressionKeys) {
		this.sortedFilterExpressionKeys = sortedFilterExpressionKeys;
	}

	public String[] getFilterSelector() {
		return this.filterSelector;
	}

	public void setFilterSelector(String[] filterSelector) {
		this.filterSelector = filterSelector;
	}

	public String getMasterItemKey() {
		return this.masterItemKey;
	}

	public void setMasterItemKey(String masterItemKey) {
		this.masterItemKey = masterItemKey;
	}

	public String getMasterReferKey() {
		return this.masterReferKey;
	}

	public void setMasterReferKey(String masterReferKey) {
		this.masterReferKey = masterReferKey;
	}

	/**
	 * 編集時のみの表示用の説明を取得。
	 */
	public String getDescriptionForEditingOnly() {
		return descriptionForEditingOnly;
	}

	/**
	 * 編集時のみの表示用の説明を設定。
	 */
	public void setDescriptionForEditingOnly(String descriptionForEditingOnly) {
		this.descriptionForEditingOnly = descriptionForEditingOnly;
	}

}
