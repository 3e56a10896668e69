/*
 * Defines an invisible form block that holds string properties for dynamic processing and its own
 * list of form items. It shows no data on screen. createInstanceFromDomElement builds it from a
 * block element: the common block settings come first, then each property child fills the
 * properties map, and each items child is handed to parseItemsElement. marshalizeBlock writes the
 * same property and items elements back out, so a block written this way can be read in again. The
 * item list is changed under the instance lock by parseItemsElement, addItem and removeItem.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ブロックのメタ情報を持つブロックです。
 * データを保持したり、フォームに画面表示したりは行いませんが、
 * ダイナミックな処理を制御するためのプロパティを保持することができます。
 *
 */
public class MetaBlock extends AbstractBlock {
	private static final long serialVersionUID = 1402207691417038486L;
	/**
	 * Log
	 */
	private static Log log = LogFactory.getLog(MetaBlock.class);

	/**
	 * タイプディスクリプタ。
	 */
	public static final String TYPE_DESCRIPTOR = "MetaBlock";

	/**
	 * property要素の名称
	 */
	private static final String ELM_PROPERTY = "property";
	/**
	 * items要素の名称
	 */
	private static final String ELM_ITEMS = "items";
	/**
	 * プロパティのkey属性名
	 */
	private static final String ATTR_PROP_KEY = "key";
	/**
	 * プロパティのvalue属性名
	 */
	private static final String ATTR_PROP_VALUE = "value";

	/**
	 * 動的処理を実現するためのプロパティ
	 */
	private Map<String, String> properties = null;

	/**
	 * 属すアイテムのリスト
	 */
	private final List<FormItem> items = new ArrayList<FormItem>(2);

	/**
	 * コンストラクタ
	 *
	 * @param form このブロックが属すフォーム
	 */
	public MetaBlock(SmartForm form) {
		// Properties start as an empty map, so the property getters need no null check.
		this.setForm(form);
		properties = new HashMap<String, String>();
	}

	/**
	 * ブロックの種別を定数で示します。
	 * 複数アイテムを持たず、コンストラクタなどクラス固有の初期化情報も持たないなどの
	 * 条件を持つブロックは、コンストラクタによるインスタンス生成が可能になります。
	 *
	 * @return ブロック種別
	 */
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/**
	 * Elementオブジェクトから、MetaBlockクラスのインスタンスを生成します。
	 *
	 * @param form 所属フォーム。
	 * @param blockElement このフォームに関するBlock要素
	 * @return 生成されたインスタンス。
	 */
	public static MetaBlock createInstanceFromDomElement(SmartForm form, Element blockElement) {
		MetaBlock block = new MetaBlock(form);
		// Common block settings are read before the children, and only elements among the direct
		// children are looked at.
		block.setCommonProperties(blockElement);

		// properties
		NodeList nodeList = blockElement.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; ++i) {
			Node node = nodeList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;

			Element element = (Element)node;
			String nodeName = element.getNodeName();

			// プロパティを設定
			if (ELM_PROPERTY.equals(nodeName)) {
				// A property element with no key attribute is skipped. One with a key but no value
				// attribute is stored with a null value.
				if (element.hasAttribute(ATTR_PROP_KEY)) {
					String key = element.getAttribute(ATTR_PROP_KEY);
					String val = null;
					if (element.hasAttribute(ATTR_PROP_VALUE)) {
						val = element.getAttribute(ATTR_PROP_VALUE);
					}
					if (key != null) block.setProperty(key, val);
				}
			}
			// 属すアイテムを設定
			if (ELM_ITEMS.equals(nodeName)) {
				// Each items element is parsed in turn, and parseItemsElement clears the list
				// first, so if there are several items elements only the items of the last one are
				// kept.
				block.parseItemsElement(form.getFactory(), element);
			}
		}

		return block;
	}

	/**
	 * items要素からアイテムを生成します。
	 *
	 * @param formFactory フォームファクトリ
	 * @param element items要素
	 */
	private synchronized void parseItemsElement(SmartFormFactory formFactory, Element element) {
		// Parsing replaces the item list rather than adding to it.
		items.clear();
		NodeList elements = element.getChildNodes();
		for (int i = 0 ; i < elements.getLength() ; ++i) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if ("item".equals(node.getNodeName())) {
					try {
						FormItem item = formFactory.createFormItem(getForm(), this, (Element)node);
						// Only AbstractFormItem instances are kept, because marshalizeBlock casts
						// each item to that type.
						if (item == null || !(item instanceof AbstractFormItem)) continue;
						items.add(item);
					} catch (Exception e) {
						// An item that fails to build is dropped and only logged at trace level,
						// so the rest of the block still loads.
						if (log.isTraceEnabled()) log.trace(e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * DOMオブジェクトに、このブロック個別のデータを書き出します。
	 *
	 * @param dom 属すDocument要素
	 * @return ブロック要素
	 * @throws Exception 変換に失敗した場合。
	 */
	@Override
	protected Element marshalizeBlock(Document dom) throws Exception {
		Element blockElement = super.createBlockElement(dom, this);

		// properties
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			Element propElement = dom.createElement(ELM_PROPERTY);
			String key = entry.getKey();
			String val = entry.getValue();
			if (key != null) {
				propElement.setAttribute(ATTR_PROP_KEY, key);
				// A null value is written as an empty string. On reload hasAttribute is then true,
				// so the property comes back as "" rather than null.
				propElement.setAttribute(ATTR_PROP_VALUE, (val != null) ? val : "");
			}
			blockElement.appendChild(propElement);
		}

		// items
		Element itemsElement = dom.createElement(ELM_ITEMS);
		for (int i = 0, _limit = items.size() ; i < _limit ; ++i) {
			FormItem item = items.get(i);

			if (item != null) {
				Element itemElement = ((AbstractFormItem)item).marshalizeItem(dom);
				if (itemElement != null) itemsElement.appendChild(itemElement);
			}
		}

		blockElement.appendChild(itemsElement);

		return blockElement;
	}

	/**
	 * このブロックに属する個別のアイテムを取得します。
	 *
	 * @return アイテムのリスト、このブロックにアイテムが存在しない場合は空リスト。
	 */
	public List<FormItem> getFormItems() {
		// Returns the live list, so changes made by the caller change this block's items.
		return items;
	}

	/**
	 * このブロックに動的処理のためのプロパティを設定します。
	 * 値はnullも設定可能です。
	 *
	 * @param key　プロパティキー。nullを指定することはできません。
	 * @param value プロパティ値。
	 */
	public void setProperty(String key, String value) {
		// Null keys are rejected here. Null values are allowed and are written out as "".
		if (key == null) throw new IllegalArgumentException("key must be non-null value.");
		properties.put(key, value);
	}

	/**
	 * プロパティを取得します。
	 *
	 * @return プロパティの保持マップ
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * 現在このブロックのプロパティとして設定されている値をkeyを指定して取得します。
	 * 設定されていない場合はnullを返します。
	 *
	 * @param key プロパティキー
	 * @return プロパティ値。なければnull。
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * 現在このブロックのプロパティとして設定されている値をkeyを指定して取得します。
	 * 設定されていない場合はdefaultValueで指定された値を返します。
	 *
	 * @param key プロパティキー
	 * @param defaultValue デフォルトとして使用する値
	 * @return プロパティ値。
	 */
	public String getProperty(String key, String defaultValue) {
		String ret = properties.get(key);

		// The default is returned both when the key is absent and when it maps to null. For
		// example, setProperty("k", null) followed by getProperty("k", "x") gives "x".
		return (ret != null) ? ret : defaultValue;
	}

	/**
	 * MetaBlockはデータを持たないため、常にインビジブルブロックです。
	 *
	 * @return 常にtrue
	 */
	@Override
	public boolean isInvisibleBlock() {
		return true;
	}

	/**
	 * 指定されたformItemをこのMetaBlockの最後に加えます。
	 * すでに同じIDのアイテムが存在した場合は取り替えられます。
	 *
	 * @param item 追加するアイテム
	 */
	synchronized public void addItem(FormItem item) {
		// A match is found by item id. The old entry is removed and the new item is appended, so a
		// replaced item moves to the end: with ids [1, 2, 3], adding a new item with id 2 gives
		// [1, 3, 2].
		for (int i = 0, _limit = items.size() ; i < _limit ; ++i) {
			FormItem existing = items.get(i);
			if (existing.getId() == item.getId()) {
				items.remove(i);
				break;
			}
		}
		items.add(item);
	}

	/**
	 * 指定したアイテムをこのBlockから削除します。
	 *
	 * @param itemId 削除対象のアイテムのID
	 */
	synchronized public void removeItem(int itemId) {
		// Removes at most the first item with the given id. An unknown id leaves the list as it
		// is.
		for (int i = 0, _limit = items.size() ; i < _limit ; ++i) {
			FormItem existing = items.get(i);
			if (existing.getId() == itemId) {
				items.remove(i);
				break;
			}
		}
	}

}
