/*
 * Base class for list-type form items that adds a column count, a multi-select flag and a display
 * type. Settings come from HTTP parameters in setProperties, are written to XML child elements in
 * createItemElement, read back in setCommonProperties, and copied to new items in createFormItem.
 * Multi-select travels as an integer in parameters but as "on" or "off" in XML, and subclasses
 * supply the display text.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractListItem extends AbstractFormItem {

	private static Log log = LogFactory.getLog(AbstractListItem.class);

	/**
	 * ユーザー定義項目の列数
	 */
	private int columns = 3;
	
	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public static final int ENABLE_MULTI_SELECT = 1;
	public static final int DISABLE_MULTI_SELECT = 0;

	/**
	 * Enabled by default until setProperties or the XML settings change it.
	 */
	private int multiSelect = ENABLE_MULTI_SELECT;
	/**
	 * リスト項目の表示タイプ
	 */
	private int displayType;

	public int getMultiSelect() {
		return multiSelect;
	}

	/**
	 * Any value other than ENABLE_MULTI_SELECT, including an unexpected integer, is written as
	 * "off".
	 */
	public String getMultiSelectStr(){
		if (multiSelect == ENABLE_MULTI_SELECT){
			return "on";
		}else {
			return "off";
		}
	}
	
	public void setMultiSelect(int multiSelect) {
		this.multiSelect = multiSelect;
	}
	
	/**
	 * Only the exact text "on" enables; null or any other text disables, so the output of
	 * getMultiSelectStr reads back unchanged.
	 */
	protected void setMultiSelect(String strMultiSelect){
		if (strMultiSelect != null){
			if (strMultiSelect.equals("on")){
				multiSelect  = ENABLE_MULTI_SELECT;
			}else {
				multiSelect = DISABLE_MULTI_SELECT;
			}
		}else {
			multiSelect = DISABLE_MULTI_SELECT;
		}
	}

	public void setProperties(HttpFormParameters param, SmartForm form) {
		String strColumns = param.getParameter("columns");
		// A missing parameter leaves the column count unchanged; a non-number or a value of 0 or
		// less resets it to 3. For example, "0" or "abc" give 3 and "5" gives 5.
		if (strColumns != null) {
			try {
				int columns = Integer.parseInt(strColumns);
				if (columns > 0) {
					setColumns(columns);
				}
				else {
					setColumns(3);
				}
			}
			catch (NumberFormatException e) {
				setColumns(3);
			}
		}
		
		String strMultiSelect = param.getParameter("multiSelect");
		if (strMultiSelect != null) {
			try {
				// Any parsed integer is stored as given, without checking it against the two
				// constants. For example, "2" is stored as 2 and later exported as "off". A
				// missing or non-numeric parameter disables multi-select.
				int intMultiSelect = Integer.parseInt(strMultiSelect);
				setMultiSelect(intMultiSelect);
			}
			catch (NumberFormatException e) {
				setMultiSelect(DISABLE_MULTI_SELECT);
			}
		}
		else {
			setMultiSelect(DISABLE_MULTI_SELECT);
		}
	}
	
	public int getDisplayType() {
		return displayType;
	}


	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}
	
	public abstract String getDisplay();
	public abstract void setDisplay(String display);
	
	@Override
	protected Element createItemElement(Document dom) {
		Element itemElement = super.createItemElement(dom);
		XmlTools.appendElementWithTextContent(itemElement, "columns", String.valueOf(getColumns()));
		// This element holds the subclass's display text, not the displayType integer.
		XmlTools.appendElementWithTextContent(itemElement, "display-type", getDisplay());
		XmlTools.appendElementWithTextContent(itemElement, "multi-select", getMultiSelectStr());
		return itemElement;
	}

	@Override
	protected void setCommonProperties(SmartForm form, FormBlock b, Element itemElement) {
		super.setCommonProperties(form, b, itemElement);
		// The parent has already processed a null element before this guard returns.
		if (itemElement == null) {
			return;
		}
		NodeList elements = itemElement.getChildNodes();
		// Whitespace and other non-element nodes are skipped, and a later element with the same
		// name overrides an earlier one.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				
				if (nodeName.equals("columns")) {
					try {
						// Unlike setProperties, zero or negative values are accepted here; a
						// NumberFormatException is logged and the previous count is kept.
						setColumns(XmlTools.getIntValue(node));
					} catch(NumberFormatException e) {
						log.error(null,e);
					}
				}
				else if (nodeName.equals("display-type")) {
					try {
						setDisplay(XmlTools.getTextContent(node));
					} catch(Exception e) {
						log.error(null,e);
					}
				}
				else if (nodeName.equals("multi-select")) {
					try {
						setMultiSelect(XmlTools.getTextContent(node));
					} catch(Exception e) {
						log.error(null,e);
					}
				}
			}
		}
	}
	
	@Override
	public boolean isFullWidthHtml() {
		return true;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#createFormItem(jp.co.fenritia.insuite.smartcab.SmartForm, jp.co.fenritia.insuite.smartcab.FormBlock)
	 */
	@Override
	protected AbstractListItem createFormItem(SmartForm smartForm, FormBlock block) {
		// The cast assumes the parent creates an instance of this class's hierarchy; otherwise it
		// throws ClassCastException.
		AbstractListItem item = (AbstractListItem)super.createFormItem(smartForm, block);
		item.setColumns(getColumns());
		item.setMultiSelect(getMultiSelect());
		// Only the integer displayType is copied here; the display text is not set by this method.
		item.setDisplayType(getDisplayType());
		return item;
	}

	@Override
	public boolean isCSVExportable() {
		return _isCSVExportable();
	}
}
