/*
 * Holds the presentation settings of one form column, identified by its descriptor: width,
 * background colour, title and description decorators and styles, and a description used only
 * while editing. It is a plain serializable bean of getters and setters with no further logic.
 */
package jp.co.fenritia.insuite.brd.form;

import java.io.Serializable;

import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;

public class ColumnProperties implements Serializable   {

	private static final long serialVersionUID = -4952275955273011113L;
	private String descriptor = null;								// 対応する識別文字列
	private int width = 0;											// 幅設定
	private String bgColor = null;									// 背景色設定
	/**
	 * Each instance gets its own decorators, so the getters return non-null objects until a setter
	 * replaces them; they return the stored objects, so changes made through them affect this
	 * column.
	 */
	private FormItemDecorator titleDecorator = new FormItemDecorator();		// タイトル装飾
	private FormItemDecorator descriptionDecorator = new FormItemDecorator(); // 説明文装飾
	/**
	 * Styles start at -1 while width starts at 0, so a style that was never set can be told apart
	 * from style 0.
	 */
	private int	titleStyle = -1;
	private int descriptionStyle = -1;
	private String descriptionForEditingOnly;

	/**
	 * 背景色を取得します。
	 * @return 背景色
	 */
	public String getBgColor() {
		return bgColor;
	}
	/**
	 * 背景色を設定します。
	 * @param bgColor 背景色
	 */
	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}
	/**
	 * タイトル装飾を取得します
	 * @return titleDecorator タイトル装飾
	 */
	public FormItemDecorator getTitleDecorator() {
		return titleDecorator;
	}
	/**
	 * タイトル装飾を設定します
	 * @param titleDecorator セットする titleDecorator
	 */
	public void setTitleDecorator(FormItemDecorator titleDecorator) {
		this.titleDecorator = titleDecorator;
	}
	/**
	 * 説明文装飾を取得します
	 * @return descriptionDecorator 説明文装飾
	 */
	public FormItemDecorator getDescriptionDecorator() {
		return descriptionDecorator;
	}
	/**
	 * 説明文装飾を設定します
	 * @param descriptionDecorator セットする descriptionDecorator
	 */
	public void setDescriptionDecorator(FormItemDecorator descriptionDecorator) {
		this.descriptionDecorator = descriptionDecorator;
	}
	/**
	 * 幅設定を取得します。
	 * @return 幅設定
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * 幅設定を設定します。
	 * @param width セットする 幅設定
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getTitleStyle() {
		return titleStyle;
	}
	public void setTitleStyle(int titleStyle) {
		this.titleStyle = titleStyle;
	}
	public int getDescriptionStyle() {
		return descriptionStyle;
	}
	public void setDescriptionStyle(int descriptionStyle) {
		this.descriptionStyle = descriptionStyle;
	}

	public String getDescriptor() {
		return descriptor;
	}
	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}
	
	public String getDescriptionForEditingOnly() {
		return descriptionForEditingOnly;
	}
	public void setDescriptionForEditingOnly(String descriptionForEditingOnly) {
		this.descriptionForEditingOnly = descriptionForEditingOnly;
	}

}
