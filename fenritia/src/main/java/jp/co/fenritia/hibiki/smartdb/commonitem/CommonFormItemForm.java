/*
 * Form bean that carries a common form item's editable fields, together with the sort and paging
 * state used to list common items. Its accessors only store and return values, with no checks.
 * Both decorators start as non-null FormItemDecorator(false) objects, so they can be read before
 * anything is bound. Sort and page are final and created with the form, so callers change their
 * contents rather than replace them.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;

public class CommonFormItemForm extends _BRDActionForm {
	/**
	 * Keeps the serialized form stable; changing it breaks reading instances serialized under the
	 * old value.
	 */
	private static final long serialVersionUID = -7769244190325018622L;
	private int id;
	/**
	 * If this string is passed to CommonItemFactoryImpl.createCommonDataItem, it must name a
	 * DataType constant exactly, or valueOf throws.
	 */
	private String dataType;
	private String dataKey;
	/**
	 * CommonItemFactoryImpl.createCommonFormItem accepts only exact strings such as "Number",
	 * "Text" or "Select" and returns null for anything else.
	 */
	private String typeDescriptor;
	private String handle;
	private String title;
	/**
	 * Int fields default to 0, which CommonFormItemDelegator.applyProperties treats as "no value"
	 * and overwrites with the common item's value.
	 */
	private int titleStyle;
	/**
	 * Starts non-null, but setTitleDecorator accepts null, and the applyProperties checks for the
	 * target's decorators allow for null.
	 */
	private FormItemDecorator titleDecorator = new FormItemDecorator(false);
	private String description;
	private int descriptionStyle;
	private FormItemDecorator descriptionDecorator = new FormItemDecorator(false);
	/**
	 * Stays null until set; applyProperties fills a null background colour but keeps an empty
	 * string.
	 */
	private String bgColor;
	private int halign;
	private int mustInputFlag;
	/**
	 * A plain flag; nothing in this class sets or reads it apart from its accessors.
	 */
	private boolean existed;
	private final SortBean sort = new SortBean();
	/**
	 * Created once per form and typed to CommonFormItem, so the page holds loaded common items
	 * rather than their ids.
	 */
	private final PageBean<CommonFormItem> page = new PageBean<CommonFormItem>();


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getTypeDescriptor() {
		return this.typeDescriptor;
	}

	public void setTypeDescriptor(String typeDescriptor) {
		this.typeDescriptor = typeDescriptor;
	}

	/**
	 * @return ハンドル
	 */
	public String getHandle() {
		return handle;
	}

	/**
	 * @param handle ハンドル
	 */
	public void setHandle(String handle) {
		this.handle = handle;
	}

	/**
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title タイトル
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return タイトルスタイル
	 */
	public int getTitleStyle() {
		return titleStyle;
	}

	/**
	 * @param titleStyle タイトルスタイル
	 */
	public void setTitleStyle(int titleStyle) {
		this.titleStyle = titleStyle;
	}

	/**
	 * @return タイトルデコレータ
	 */
	public FormItemDecorator getTitleDecorator() {
		return titleDecorator;
	}

	/**
	 * @param titleDecorator タイトルデコレータ
	 */
	public void setTitleDecorator(FormItemDecorator titleDecorator) {
		this.titleDecorator = titleDecorator;
	}

	/**
	 * @return 説明
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description 説明
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return 説明スタイル
	 */
	public int getDescriptionStyle() {
		return descriptionStyle;
	}

	/**
	 * @param descriptionStyle 説明スタイル
	 */
	public void setDescriptionStyle(int descriptionStyle) {
		this.descriptionStyle = descriptionStyle;
	}

	/**
	 * @return 説明デコレータ
	 */
	public FormItemDecorator getDescriptionDecorator() {
		return descriptionDecorator;
	}

	/**
	 * @param descriptionDecorator 説明デコレータ
	 */
	public void setDescriptionDecorator(FormItemDecorator descriptionDecorator) {
		this.descriptionDecorator = descriptionDecorator;
	}

	/**
	 * @return 背景色
	 */
	public String getBgColor() {
		return bgColor;
	}

	/**
	 * @param bgColor 背景色
	 */
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public boolean isExisted() {
		return existed;
	}

	public void setExisted(boolean existed) {
		this.existed = existed;
	}

	/**
	 * @return 横位置
	 */
	public int getHalign() {
		return halign;
	}

	/**
	 * @param halign 横位置
	 */
	public void setHalign(int halign) {
		this.halign = halign;
	}

	/**
	 * @return 必須項目フラグ
	 */
	public int getMustInputFlag() {
		return mustInputFlag;
	}

	/**
	 * @param mustInputFlag 必須項目フラグ
	 */
	public void setMustInputFlag(int mustInputFlag) {
		this.mustInputFlag = mustInputFlag;
	}

	/**
	 * 表示するページデータのデータオブジェクトリスト（内部用）
	 * @return 表示するページデータのデータオブジェクトリスト
	 */
	public PageBean<CommonFormItem> getPage() {
		return page;
	}

	public SortBean getSort() {
		return sort;
	}
}
