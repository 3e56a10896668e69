/*
 * Base for single-choice block properties: subclasses supply a locale-specific label and select
 * options, and by default they render through one shared Velocity template for simple-choice
 * properties.
 */
package jp.co.fenritia.insuite.brd.form;

import java.util.Locale;

import jp.co.fenritia.insuite.common.form.HtmlAbstractSelectElement;

/**
 * 単一選択式のプロパティを抽象化するクラス
 */
public abstract class SimpleChoiceMetaBlockProperty implements MetaBlockProperty {

	/**
	 * 選択項目の表示ラベル
	 * @return 選択項目の表示ラベル
	 */
	public abstract String getName(Locale locale);

	/**
	 * プロパティの設定項目を取得します
	 * @return プロパティの設定項目
	 */
	public abstract HtmlAbstractSelectElement getOptions(Locale locale);

	@Override
	public String getVelocityTemplateName() {
		return "/template/brd/EditForm/simple-choice-property.vm";
	}
}
