/*
 * Narrows the items offered for a linkage setting to those whose type descriptor is Text, Number,
 * SelectInput or Counter. HTTP parsing, reading from a record element and writing to XML all go
 * unchanged to LinkageRecordSingleValue. The only behaviour added here is the filter in
 * getItemsForLinkage, which runs over the list the parent builds for the given binder.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinkageRecordCounter extends LinkageRecordSingleValue {

	/** 連携設定の値としてもつことが出来るアイテムデータタイプ. */
	private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays
			.asList(new String[] { "Text", "Number",
					"SelectInput", "Counter" });

	/**
	 * The cabinet is passed to the parent; this class keeps no instance state of its own.
	 */
	public LinkageRecordCounter(SmartCabinet cabinet) {
		super(cabinet);
	}

	/**
	 * パラメータからSmartDB用の連携設定情報を抽出するメソッドです.
	 *
	 * @param param
	 *            HttpServletRequestまたは使用者のMapからデータを取り出すためのクラスのオブジェクト
	 * @param actionMessages
	 *            エラーメッセージ
	 * @param required
	 *            選択を不要とするかしないか
	 *
	 * @return boolean true/false
	 */
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages actionMessages, boolean required) {
			// Validation, any error messages and the returned flag all come from the parent
			// unchanged.
			return super.parseHttpParameters(param, actionMessages, required);
	}

	/**
	 * 取り出した要素でBeanの要素を設定するメソッドです.
	 * このメソッドはCommon用のBeanの他名称でSmartDB内部で使用されるものです.
	 * 引数に取得したエレメントを渡すことでBeanの要素を設定してください.
	 *
	 * @param elmRecord
	 *            エレメント
	 * @param cabinet
	 *            SmartCabinet
	 *
	 * @throws SmartCabinetException
	 *             SmartCabinetException
	 */
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
			throws SmartCabinetException {

		super.parseRecordElement(elmRecord, cabinet);
	}

	/**
	 * Beanの情報を『linkage-templates >> linkage』の『linkage >> record』要素に
	 * マーシャリングするメソッドです.
	 *
	 * @param dom
	 *            Document
	 *
	 * @return Element
	 *
	 * @throws SmartCabinetException
	 */
	public Element marshalize(Document dom) throws SmartCabinetException {
		return super.marshalize(dom);
	}

	/**
	 * 指定したbinderに設定された連携用アイテムリストを取得.
	 * 連携設定の値としてもつことが出来るアイテムデータタイプは
	 * テキストアイテム,ナンバーアイテム,選択肢アイテム,カウンターアイテムです.
	 * @param binderId binderId
	 * @return List<FormItem>
	 * @throws BinderException BinderException
	 */
	public List<FormItem> getItemsForLinkage(long binderId) throws BinderException
	{
		// A new list is built and the parent's list is left as it was; null entries and items with
		// any other descriptor are dropped, keeping the parent's order. For example, items typed
		// Text, Date, Counter give a list of Text and Counter.
		List<FormItem> itemsForLinkage = new ArrayList<FormItem>();
		List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);
		for(FormItem formItem : allItemsForLinkage){
				if(formItem != null && ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())){
					itemsForLinkage.add(formItem);
				}
		}
	    return itemsForLinkage;
	}

}
