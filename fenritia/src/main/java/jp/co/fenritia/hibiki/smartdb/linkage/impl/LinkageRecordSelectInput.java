/*
 * Select-box linkage record: it keeps the text record's HTTP parsing, XML reading and XML writing
 * unchanged, and only narrows the items offered for linkage to text, number, select-input and
 * counter items.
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

/**
 * セレクトボックス
 *
 */
public class LinkageRecordSelectInput extends LinkageRecordText {
	/**
	 * Type descriptors accepted by getItemsForLinkage, matched with equals, so the spelling and
	 * case must be exact.
	 */
	private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays.asList("Text", "Number", "SelectInput", "Counter");

	public LinkageRecordSelectInput(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages actionMessages, boolean required) {
		return super.parseHttpParameters(param, actionMessages, required);
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
			throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		return super.marshalize(dom);
	}

	/**
	 * Filters the parent's list in its order, skipping null entries and keeping an item only if
	 * its type descriptor is in ITEM_TYPE_FOR_LINKAGE; an empty parent list gives an empty result.
	 */
	@Override
	public List<FormItem> getItemsForLinkage(long binderId) throws BinderException {
		List<FormItem> itemsForLinkage = new ArrayList<FormItem>();

        List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);

        for (FormItem formItem : allItemsForLinkage) {
        	if (formItem == null) continue;

        	if (ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())) {
        		itemsForLinkage.add(formItem);
        	}
        }

        return itemsForLinkage;
	}

}
