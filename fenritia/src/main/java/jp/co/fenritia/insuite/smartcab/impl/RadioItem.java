/*
 * Defines the radio-button form item: it reads its columns, next id and options from the XML
 * definition, and takes updates from the admin form's HTTP parameters. It turns submitted values
 * into ChoiceData, with default options checked and the must-input check applied at commit. It
 * also supplies the sorter, finders, filter and linkage records used for this item type. How
 * sorting works depends on whether an order map is set.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_RadioDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordChoice;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.dao.ChoiceDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordChoice;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RadioItem extends ChoiceItem {
	private static Log log = LogFactory.getLog(RadioItem.class);
	public static final String TYPE_DESCRIPTOR = "Radio";

	protected RadioItem() {
	}

	public static RadioItem createInstance() {
		return new RadioItem();
	}

	/**
	 * A null element yields an item with only the common properties set.
	 */
	public static RadioItem createInstance(SmartForm form, FormBlock block,
			Element itemElement) {
		RadioItem _item = new RadioItem();

		_item.setCommonProperties(form, block, itemElement);

		if (itemElement == null)
			return _item;

		_item.setChoiceProperties(form, block, itemElement);

		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			// Text and comment nodes between elements are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}

			String nodeName = node.getNodeName();
			if (nodeName.equals("columns")) {
				try {
					// A malformed number is logged and that setting is left unchanged.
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
					String strId = ((Element)node).getAttribute("id");
					String strName = ((Element)node).getAttribute("name");
					// DOM getAttribute returns an empty string for a missing attribute, so these
					// strings are non-null, and default counts only when it is exactly "true".
					String strDefault = ((Element)node).getAttribute("default");
					String strOrder = ((Element)node).getAttribute("order");
					boolean disabled = Boolean.parseBoolean(((Element)node).getAttribute("disabled"));

					boolean isDefault = false;
					if(strDefault.equals("true")){
						isDefault = true;
					}
					//order属性はRadioItemで使用される。
					int order = -1;
					// A missing order stays -1 without logging; only a non-empty, non-numeric
					// value is logged.
					try{
						order = Integer.parseInt(strOrder);
					} catch(NumberFormatException e){
						if (strOrder.length() > 0)
							log.error(null, e);
					}
					try {
						// A non-numeric id is logged and that option is skipped; later options are
						// still read.
						_item.replaceOption(Integer.parseInt(strId), strName, isDefault, order, disabled);
					} catch (Exception e){
						log.error(null, e);
					}
			}
		}

		return _item;
	}

	@Override
	public void setProperties(HttpFormParameters params, SmartForm form, boolean isFirstTime){
		// The boolean result of the option update is one of the gates for the default handling
		// below.
		boolean blnNameExist = this.setProperties_Options(isFirstTime,params);

		if (!isFirstTime) {
			setColumns(params.getParameter("columns"));

			String strDefalt =  params.getParameter("radioDefault");

			String strAction = params.getParameter("action");
			String strCtx = params.getParameter("ctx");

			// dialog input
			if ("commit".equals(StringUtil.wtrim(strAction)) || "commit".equals(StringUtil.wtrim(strCtx))){

				// radioDefault names a row key, and that row's fields are read by suffix: for
				// example radioDefault=3 reads radioId_3, radioName_3, radioOrder_3 and
				// radioDisabled_3.
				String radioIdDefault = params.getParameter("radioId_" + strDefalt);
				if (StringUtils.isNotBlank(strDefalt) && StringUtils.isNotBlank(radioIdDefault) && blnNameExist){
					int intIdError = Integer.parseInt(radioIdDefault);
					String strNameError =  params.getParameter("radioName_" + strDefalt);
					String strOrderError =  params.getParameter("radioOrder_" + strDefalt);
					boolean disabledError = Boolean.parseBoolean(params.getParameter("radioDisabled_" + strDefalt));
					// With a blank name the option is not replaced, but the next-id update below
					// still runs.
					if (StringUtils.isNotBlank(strNameError)){
						//Nameあり、チェックボックス選びの場合
						replaceOption(intIdError, strNameError, true, Integer.parseInt(strOrderError), disabledError);
					}

					//Item Indexを設定する。
					if(intIdError >= 0 && intIdError <= 9999){
						// This keeps nextId above the ids in use: with nextId 5 and id 7, nextId
						// becomes 8; with nextId 9, it is left alone.
						if(this.getNextId() < intIdError){
							intIdError = intIdError + 1;
							this.setNextId(intIdError);
						}
					}
				}
			}

			// Auto-calculate settings are applied only after the first pass.
			super.setAutoCalculateProperties(params, form);
		}
	}

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	@Override
	public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database,
			boolean isFirstTime) {
		// With no database the id 0 is used, and the form field name depends on this id.
		long dbid = (database != null ? database.getId() : 0);
		String[] strValues = param.getParameterValues(getHtmlFormName(dbid));

		ChoiceData data = (ChoiceData)createNewDataObject(database);

		if (isFirstTime) {
			data.errorMessageClear(); // 編集するのはコミット時だけ→エラーメッセージ等は消す
		} else {
			// A missing _editCheck companion field means the item was not editable, and null tells
			// the caller that nothing changed.
			if (param.getParameterValues(getHtmlFormName(dbid) + "_editCheck") == null){
				return null; // 編集可能でない→なにもしない
			}
			// The selection is rebuilt from the submitted values. Blank values are skipped, and
			// an id that is no key of optionMap is skipped.
			data.getSelectedMap().clear();
			if (strValues != null) {
				for(String strValue : strValues){
					if (StringUtils.isNotBlank(strValue)) {
						int id = Integer.parseInt(strValue);
						Choice c = (Choice)this.optionMap.get(new Integer(id));
						if (c != null) {
							data.setChecked(id, c.getName());
						}
					}
				}

				// 編集時（＝文書コミット時）だけ入力値chkの処理をする
			} else if (isCommitTime(param) && getMustInputFlag() == 1) {
				data.checkMustInputError();
			}
		}

		return data;
	}

	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase database){
		ChoiceData data = new ChoiceData();
		data.setSignature((database != null ? database.getId() : 0), 0, getId(), getDefId());

		for(Choice c : getOptionMapList()){
			if (c != null && c.isDefaultFlag()) {
				// 無効な選択肢はデフォルト選択にしない
				if (!c.isDisabled()) {
					data.setChecked(c);
				}
			}
		}

		data.setTypeDescriptor(getTypeDescriptor());
		data.setOptionMap(getOptionMap());

		return data;
	}

	@Override
	public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order,
			DelFlag delFlag){
		// Without an order map, records are sorted by option id; otherwise the parent's sorter is
		// used.
		if (getOrderMap() == null)
			return ChoiceDataDAO.singleton.createSorter_SingleValued_SortById(getId(), getDefId(), cabinet, order, delFlag);
		else
			return super.createSorter(cabinet, order, delFlag);
	}

	@Override
	protected Class<RadioDataFinder> getFinderWorkerClass() {
		return RadioDataFinder.class;
	}
	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId){
		RadioItem item = (RadioItem)super.cloneFormItem(form,block);
		// Columns are copied here on top of the parent's clone.
		item.setColumns(getColumns());

		return item;
	}
	@Override
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		return new DataFilterRecordChoice(cabinet);
	}
	@Override
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		return new LinkageRecordChoice(cabinet);
	}
	/**
	 * このアイテムをJSONObject形式に変換します。
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jsObj = super.toJSONObject();

		jsObj.put("columns", getColumns())
			.put("optionMap",optionMap)
			.put("sortedOptionIdList",this.getSortedOptionIdList());

		return jsObj;
	}

	@Override
	public FormItemFinderCondition createFormItemFinder() {
		DLC_RadioDataFinder finder = new DLC_RadioDataFinder();
		// The cache-side finder gets this item's order map, so that it sorts the same way.
		finder.setOrderMap(this.getOrderMap());
		return finder;
	}

	@Override
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		// Unlike createNewDataObject, no defaults are checked here, and handleAs is set.
		ChoiceData data = new ChoiceData();
		data.setSignature((database != null ? database.getId() : 0), 0, this.getId(), this.getDefId());
		data.setTypeDescriptor(getTypeDescriptor());
		data.setOptionMap(getOptionMap());
		data.setHandleAs(this.getHandleAs());

		return data;
	}

	@Override
	public void checkData(AbstractFormItemData _data) {
		super.checkData(_data);
	}

	@Override
	public FormItemData parseHttpFormParametersForInsert(
			HttpFormParameters param, SmartDatabase database) throws Exception {
		long dbid = (database != null ? database.getId() : 0);
		// StringUtils.join returns null for a null array, so a missing field gives null. When
		// values exist, parsing runs as a non-first pass, so the _editCheck field is still
		// required.
		String strValue = StringUtils.join(param.getParameterValues(getHtmlFormName(dbid)));
		if (strValue != null && !strValue.isEmpty()){
			return this.parseHttpFormParameters(param, database, false);
		}else{
			return null;
		}
	}

}
