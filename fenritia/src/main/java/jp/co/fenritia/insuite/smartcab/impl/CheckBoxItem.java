/*
 * Defines the checkbox choice field: it is rebuilt from a stored XML element, set up from admin
 * HTTP parameters, and turns submitted checkbox values into ChoiceData. On top of ChoiceItem it
 * adds one setting, whether to show a bulk button, which is written to XML by marshalizeItem, read
 * back by createInstance and copied in JSON and clones. Default options are pre-checked only when
 * they are not disabled.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_CheckboxDataFinder;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordCheckBox;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordCheckBox;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * CabinetForm内の選択フィールド「チェックボックス」を表すフォーム項目クラスです。
 * </p>
 * <p>
 * 当フォーム項目の利用の詳細は、{@link ChoiceItem}を参照してください。
 * </p>
 * 
 * @see ChoiceItem
 */
public class CheckBoxItem extends ChoiceItem{
	private static Log log = LogFactory.getLog(CheckBoxItem.class);
	/** タイプ記述子 */
	public static final String TYPE_DESCRIPTOR = "CheckBox";

	private boolean displayBulkButton;
	private static final String ELM_DISPLAY_BULK_BUTTON      = "display-bulk-button";

	/**
	 * <p>
	 * 引数なしコンストラクタ。
	 * </p>
	 */
	protected CheckBoxItem() {
	}

	/**
	 * <p>
	 * CheckBoxItemを生成します。
	 * </p>
	 * 
	 * @return CheckBoxItemのインスタンス
	 */
	public static CheckBoxItem createInstance() {
		return new CheckBoxItem();
	}

	/**
	 * <p>
	 * CheckBoxItemを生成します。
	 * </p>
	 * <p>
	 * このメソッドでは、永続化された内容からCheckBoxItemを再構築します。
	 * </p>
	 * 
	 * @param form
	 *            FormItemを所属させるし、SmartFormオブジェクト
	 * @param block
	 *            FormItemを所属させるし、FormBlockオブジェクト
	 * @param itemElement
	 *            CheckBoxItemオブジェクトの情報が格納されたエレメント
	 * @return インスタンス
	 */
	public static CheckBoxItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		final CheckBoxItem _item = new CheckBoxItem();

		// 共通項目のセット
		_item.setCommonProperties(form, block, itemElement);

		// Without an element only the common properties are set, and the choice-specific settings
		// keep their defaults.
		if (itemElement == null) {
			return _item;
		}

		// selectionクラス共通の処理
		_item.setChoiceProperties(form, block, itemElement);

		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (nodeName.equals("columns")) {
					try {
						_item.setColumns(XmlTools.getIntValue(node));
					} catch (NumberFormatException e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("next-id")) {
					try {
						_item.setNextId(XmlTools.getIntValue(node));
					} catch (NumberFormatException e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("option")) {
					String strId = ((Element) node).getAttribute("id");
					String strName = ((Element) node).getAttribute("name");
					String strDefault = ((Element) node).getAttribute("default");
					String strOrder = ((Element) node).getAttribute("order");
					boolean disabled = Boolean.parseBoolean(((Element) node).getAttribute("disabled"));
					boolean isDefault = false;

					// Only the exact text "true" marks a default, and a missing attribute reads as
					// an empty string, so it is not a default.
					if (strDefault.equals("true")) {
						isDefault = true;
					}

					// A missing order attribute stays -1 with no log entry, and only a non-empty
					// unparseable value is logged.
					int order = -1;
					try {
						order = Integer.parseInt(strOrder);
					} catch (NumberFormatException e) {
						if (strOrder.length() > 0) {
							log.error(null, e);
						}
					}

					try {
						// A failing option, such as one with a non-numeric id, is logged and left
						// out, and the remaining options still load.
						_item.replaceOption(Integer.parseInt(strId), strName, isDefault, order, disabled);
					} catch (Exception e) {
						log.error(null, e);
					}

				}
				else if(ELM_DISPLAY_BULK_BUTTON.equals(nodeName)) {
					// An absent or unreadable value falls back to false.
					_item.setDisplayBulkButton(XmlTools.getBooleanValue(node, false));
				}
			}
		}

		return _item;
	}

	// //////////////
	// 機能メソッド
	// //////////////
	/*
	 * jp.co.fenritia.insuite.smartcab.AbstractFormItemからのオーバーライドです。
	 */
	@Override
	public void setProperties(HttpFormParameters params, SmartForm form,
			boolean isFirstTime) {

		// 選択肢を設定
		setProperties_Options(isFirstTime, params);

		// On the first call only the options are set; columns, the bulk button and
		// auto-calculation settings are read on later calls, and a missing bulk-button parameter
		// parses as false.
		if (!isFirstTime) {
			// 列数を設定
			setColumns(params.getParameter("columns"));
			setDisplayBulkButton(Boolean.parseBoolean(params.getParameter("displayBulkButton")));
			super.setAutoCalculateProperties(params,form);
		}
		
	}

	/*
	 * jp.co.fenritia.insuite.smartcab.ChoiceItemからのオーバーライドです。
	 */
	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/*
	 * jp.co.fenritia.insuite.smartcab.ChoiceItemからのオーバーライドです。
	 */
	@Override
	public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) {
		long dbid = (database != null) ? database.getId() : 0L;
		String[] strValues = param.getParameterValues(getHtmlFormName(dbid));
		// Values may come as one comma-joined string, so "2,7" becomes "2" and "7"; only the first
		// value is checked for a comma.
		if (strValues != null && strValues.length > 0 && StringUtils.contains(strValues[0], ",")) {
			strValues = strValues[0].split(",");
		}

		ChoiceData data = (ChoiceData) createNewDataObject(database);

		// On the first call the data holds the non-disabled default options.
		if (isFirstTime) {
			data.errorMessageClear();

			// isFirstTime の場合は、デフォルトに設定。
			Object[] o = optionMap.keySet().toArray();
			if (o != null && o.length > 0) {
				for (int i = 0; i < o.length; i++) {
					Choice c = optionMap.get(o[i]);
					if (c.isDefaultFlag() && !c.isDisabled()) {
						data.setChecked(c.getId(), c.getName());
					}
				}
			}
		} else {
			// A missing edit-check parameter means the field was not edited, so null is returned
			// and the stored value is left alone.
			if (param.getParameterValues(getHtmlFormName(dbid) + "_editCheck") == null) {
				return null;
			} else {
				// 以前所持していたデータはクリアする。
				data.getSelectedMap().clear();
				// 選択された選択肢をChoiceDataに格納します。
				if (strValues != null) {
					for (int i = 0; i < strValues.length; i++) {
						if (StringUtils.isNotBlank(strValues[i])) {
							// A non-blank value that is not a number throws NumberFormatException,
							// while a numeric id missing from the option map is skipped: for "2,7"
							// with only option 2 defined, just 2 is checked.
							int id = Integer.parseInt(strValues[i]);
							Choice c = optionMap.get(new Integer(id));
							if (c != null) {
								data.setChecked(id, c.getName());
							}
						}
					}

				} else if (isCommitTime(param)) {
					// 編集ボタン押下か、保存ボタン押下か
					if (getMustInputFlag() != 0) {
						// 保存時は入力必須チェックを行います。
						data.checkMustInputError();
					}
				}
			}
		}

		return data;
	}

	/**
	 * 
	 * 当クラスのデータオブジェクト（CheckBoxは選択肢オブジェクト）をデフォルト値で生成して返します。
	 * このメソッドで生成されたデータオブジェクトはまだ既存のCabinetFormのインスタンスデータ、もしくはDBに保存されていません。
	 * @param database 当フィールドを所有するデータベースインスタンス
	 * @return データオブジェクトのインスタンス
	 */
	@Override
	public FormItemData createNewDataObject(SmartDatabase database) {
		ChoiceData data = new ChoiceData();
		// A null database gives a signature id of 0.
		data.setSignature((database != null) ? database.getId() : 0L, data.getRecordId(), getId(), getDefId());
		// New data starts with every non-disabled default option checked, unlike createEmptyData.
		for(Choice c:getOptionMapList()){
			if(c!=null && c.isDefaultFlag() && !c.isDisabled()){
				data.setChecked(c);
			}
		}

		data.setTypeDescriptor(getTypeDescriptor());
		data.setOptionMap(getOptionMap());
		return data;
	}


	/*
	 * jp.co.fenritia.insuite.smartcab.ChoiceItemからのオーバーライドです。
	 */
	@Override
	protected Class<ChoiceDataFinder> getFinderWorkerClass() {
		return ChoiceDataFinder.class;
	}


	/*
	 * jp.co.fenritia.insuite.smartcab.AbstractFormItemからのオーバーライドです。
	 */
	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		FormItem _item = super.cloneFormItem(form, block);
		CheckBoxItem item = (CheckBoxItem) _item;
		// 以下のパラメータを設定します。
		item.setColumns(getColumns());
		item.setDisplayBulkButton(isDisplayBulkButton());
		return item;
	}

	@Override
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		return new DataFilterRecordCheckBox(cabinet);
	}

	@Override
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		return new LinkageRecordCheckBox(cabinet);
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject jsObj = super.toJSONObject();
		jsObj.put("columns", getColumns())
			 .put("optionMap", optionMap)
			 .put("sortedOptionIdList", getSortedOptionIdList())
			 .put("displayBulkButton", isDisplayBulkButton());
		return jsObj;
	}

	@Override
	public FormItemFinderCondition createFormItemFinder() {
		DLC_CheckboxDataFinder finder = new DLC_CheckboxDataFinder();
		// The finder gets the option order map so that results can be ordered by option order.
		finder.setOrderMap(getOrderMap());
		return finder;
	}

	@Override
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		// Empty data has no options checked but does carry the handle-as setting.
		ChoiceData data = new ChoiceData();
		data.setSignature((database != null) ? database.getId() : 0L, data.getRecordId(), getId(), getDefId());
		data.setTypeDescriptor(getTypeDescriptor());
		data.setOptionMap(getOptionMap());
		data.setHandleAs(getHandleAs());
		return data;
	}

	@Override
	public void checkData(AbstractFormItemData data) {
		super.checkData(data);
	}

	@Override
	public FormItemData parseHttpFormParametersForInsert(
			HttpFormParameters param, SmartDatabase database) throws Exception {
		long dbid = (database != null) ? database.getId() : 0L;
		// A null parameter array joins to null, so both a missing and an empty value give null
		// here.
		String strValue = StringUtils.join(param.getParameterValues(getHtmlFormName(dbid)));
		if (strValue == null || strValue.isEmpty()) {
			return null;
		} else {
			// The delegate runs as a non-first call, so the edit-check parameter must also be
			// present or it returns null.
			return parseHttpFormParameters(param, database, false);
		}
	}

	public boolean isDisplayBulkButton() {
		return displayBulkButton;
	}

	public void setDisplayBulkButton(boolean displayBulkButton) {
		this.displayBulkButton = displayBulkButton;
	}

	@Override
	protected Element marshalizeItem(Document dom) {
		Element itemElement = super.marshalizeItem(dom);
		// The flag is written as the text "true" or "false", which createInstance reads back
		// through the same element name.
		Element elmDisplayBulkButtom = dom.createElement(ELM_DISPLAY_BULK_BUTTON);
		XmlTools.setTextContent(elmDisplayBulkButtom, ""+displayBulkButton);
		itemElement.appendChild(elmDisplayBulkButtom);
		return itemElement;
	}
}
