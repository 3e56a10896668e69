/*
 * Data type for the null item. It behaves like LabelData but reports NULL_DATA as its type.
 */
package jp.co.fenritia.insuite.smartcab.impl;

/**
 * NullItemクラスのデータクラスです。
 * 基底のLabelDataクラスとの違いはありません。
 *
 */
public class NullData extends LabelData {
	private static final long serialVersionUID = 8018792640032572064L;

	/**
	 * このデータのタイプを返します。
	 * @return FormItemと一致する種別
	 */
	@Override
	public int getType() {
		return NULL_DATA;
	}

}
