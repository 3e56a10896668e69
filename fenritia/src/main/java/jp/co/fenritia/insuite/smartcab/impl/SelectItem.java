/*
 * Defines a select-box form item on top of ChoiceItem and adds one piece of state of its own, the
 * blank-option flag. createInstance reads an XML definition with next-id, option and blank-option
 * child elements, and marshalizeItem writes those same elements back plus handleAs. setProperties
 * applies admin HTTP parameters to the options. parseHttpFormParameters, createNewDataObject and
 * createEmptyData build ChoiceData from the option map. The blank-option flag decides whether data
 * made without a chosen default gets the first selectable option checked.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_RadioDataFinder;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordChoice;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordChoice;
import jp.co.fenritia.insuite.system.utils.StringUtil;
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
 * 選択ボックス型の項目を定義する
 */
public class SelectItem extends ChoiceItem {
	/** ログ */
	private static Log log = LogFactory.getLog(RadioItem.class);

	/** 項目タイプを示す文字列 */
    public static final String TYPE_DESCRIPTOR = "Select";

    /** 空白オプションを持つかどうかのフラグ */
    private boolean haveBlankOption = false;



    /**
     * Instances are built through the createInstance factories or through cloning.
     */
    protected SelectItem() {}

	/**
	 * 新しいインスタンスを作成・初期化する。
	 * @return インスタンス
	 */
	public static SelectItem createInstance() {
		return new SelectItem();
	}

	/**
	 * XML定義に基づいて新しいインスタンスを作成する。
	 * @param form フォーム本体
	 * @param block フォームブロック
	 * @param itemElement XML定義
	 * @return インスタンス
	 */
	public static SelectItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		SelectItem _item = new SelectItem();

		// アイテム共通プロパティの設定
		_item.setCommonProperties(form, block, itemElement);
		// With no XML element, only the common properties are set, and the blank-option flag keeps
		// its initial false.
		if(itemElement == null){
			return (_item);
		}
		// 選択肢固有プロパティの設定
		_item.setChoiceProperties(form, block, itemElement);

		// XML定義の処理
		NodeList _elements = itemElement.getChildNodes();
		// Children are scanned in document order, and text and whitespace nodes fail the element
		// check. Element names other than next-id, option and blank-option are ignored.
		for (int i = 0; i < _elements.getLength(); i++) {
			Node node = (Node) _elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (nodeName.equals("next-id")) {
					// 次のオプションに振られるID
					try {
						// A non-numeric next-id is logged, and the counter keeps its previous
						// value.
						_item.setNextId(XmlTools.getIntValue(node));
					} catch (NumberFormatException e) {
                        log.error(null, e);
					}
				} else if (nodeName.equals("option")) {
					// 個々のオプション
					String strId = ((Element) node).getAttribute("id");
					String strName = ((Element) node).getAttribute("name");
					String strDefault = ((Element) node).getAttribute("default");
					String strOrder = ((Element) node).getAttribute("order");
					// DOM getAttribute returns "" for a missing attribute, and parseBoolean turns
					// that into false. parseBoolean accepts "true" in any letter case.
					boolean disabled = Boolean.parseBoolean(((Element) node).getAttribute("disabled"));
					boolean isDefault = false;
					// Only the exact lowercase text "true" marks an option as the default.
					if (strDefault.equals("true")) {
						isDefault = true;
					}
					// -1 means no order. A missing order attribute ("") fails to parse silently,
					// but a non-empty unparseable value is logged.
					int order = -1;
					try {
						order = Integer.parseInt(strOrder);
					} catch (NumberFormatException e) {
						if (strOrder.length() > 0) {
                            log.error(null, e);
						}
					}
					try {
					    // A missing or non-numeric id makes parseInt throw. The option is then
					    // skipped with a log entry, and the remaining options are still read.
					    _item.replaceOption(Integer.parseInt(strId), strName, isDefault, order, disabled);
					} catch (Exception e) {
                        log.error(null, e);
					}
				}else if ("blank-option".equals(nodeName)) {
					_item.setHaveBlankOption(XmlTools.getBooleanValue(node, false));
				}
			}
		}

		return (_item);
	}

	/**
	 * 現在の項目設定内容をXMLエレメント化する。<br>
	 * @param dom DOMドキュメント
	 */
	@Override
	protected Element marshalizeItem(Document dom) {
		// 親要素の作成
		Element itemElement = super.createItemElement(dom);
		// 独自情報の出力
		// 1.次に採番するID番号
		Element nextIdElement = dom.createElement("next-id");
		// The counter is persisted so that createInstance can restore the id to hand to the next
		// new option.
		XmlTools.setTextContent(nextIdElement, String.valueOf(getNextId()));
		itemElement.appendChild(nextIdElement);
		// 2.選択肢
		for (Choice cItem : this.getOptionMapList()) {
		    // Options with a null name are not written, so they do not survive a save and reload
		    // through createInstance.
		    if (cItem.getName() != null) {
		        Element optionElement = dom.createElement("option");
		        optionElement.setAttribute("id", String.valueOf(cItem.getId()));
		        optionElement.setAttribute("name", cItem.getName());
	            optionElement.setAttribute("default", (cItem.isDefaultFlag() ? "true" : "false"));
	            optionElement.setAttribute("order", String.valueOf(cItem.getOrder()));
	            optionElement.setAttribute("disabled", Boolean.toString(cItem.isDisabled()));
	            // Options carry all their data in attributes, so the element text is left empty.
	            XmlTools.setTextContent(optionElement, "");
	            itemElement.appendChild(optionElement);
		    }
		}
		// 空白オプションの有無
		Element blankOptionElement = dom.createElement("blank-option");
		// The text "true" or "false" written here is what the blank-option branch of
		// createInstance reads back.
		XmlTools.setTextContent(blankOptionElement, Boolean.toString(this.isHaveBlankOption()));
		itemElement.appendChild(blankOptionElement);
		//----------------------------------------
        // handleAs の出力
        Element handleAsElement =  dom.createElement("handleAs");
        XmlTools.setTextContent(handleAsElement, this.getHandleAs());
        itemElement.appendChild(handleAsElement);
		//-----------------------------------------
		return (itemElement);
	}

    /**
	 * HTTPパラメータからデータを設定する。
	 * @param params パラメータ
	 * @param form フォーム本体
	 * @param isFirstTime 初回かどうか
	 */
	@Override
	public void setProperties(final HttpFormParameters params,
			final SmartForm form, final boolean isFirstTime) {

		// OPTION型要素群の再設定
		boolean blnNameExist = setProperties_Options(isFirstTime,params);

		// Options are updated on every call. The blank-option flag, the default-option rewrite and
		// the auto-calculate properties are updated only after the first time.
		if(!isFirstTime){

			// 空白オプションもつかどうかの再設定
			final String strBlankOption = params.getParameter("haveBlankOption");


			// Any value other than exactly "true" clears the flag, including a missing parameter.
			if("true".equals(strBlankOption)){
				setHaveBlankOption(true);
			}else{
				setHaveBlankOption(false);
			}

			// The value is a row key. For example, "3" selects the parameters selectId_3,
			// selectName_3, selectOrder_3 and selectDisabled_3 that describe the default row.
			final String strDefalt = params.getParameter("selectDefault");

			final String strAction = params.getParameter("action");
			final String strCtx = params.getParameter("ctx");

			// 確定時は既定の選択肢を既定値付きで再設定する
			if (("commit".equals(StringUtil.wtrim(strAction))
					|| "commit".equals(StringUtil.wtrim(strCtx)))
					&& StringUtils.isNotBlank(strDefalt) && blnNameExist) {
				// This block runs only when action or ctx, after wtrim, is "commit", selectDefault
				// is not blank, and setProperties_Options reported an existing name. The selectId_
				// value must then be an integer or parseInt throws.
				final int intIdError = Integer.parseInt(params.getParameter("selectId_" + strDefalt));
				final String strNameError = params.getParameter("selectName_"
						+ strDefalt);
				final String strOrderError = params.getParameter("selectOrder_"
						+ strDefalt);
				final boolean disabledError = Boolean.parseBoolean(params.getParameter("selectDisabled_" + strDefalt));

				// A blank name leaves the option untouched. Otherwise the row is stored as the
				// default, and selectOrder_ must also be an integer.
				if(StringUtils.isNotBlank(strNameError)){
					// replace
					replaceOption(intIdError, strNameError, true, Integer.parseInt(strOrderError),disabledError );
				}

				// The counter moves past ids from 0 to 9999 that exceed it. For example, nextId 5
				// and id 12 give nextId 13, while id 3 leaves it at 5.
				if(intIdError>=0 && intIdError<=9999 && this.getNextId() < intIdError){
					// nextIdの上書き
					this.setNextId(intIdError + 1);
				}
			}

			// 自動計算プロパティの再設定
			super.setAutoCalculateProperties(params, form);
		}
	}




	/**
	 * 項目タイプを示す文字列を取得する。
	 * @return タイプ文字列
	 */
	@Override
	public String getTypeDescriptor() {
		return(TYPE_DESCRIPTOR);
	}

	/**
	 * HTTPフォームパラメータからFormItemDataを生成する。
	 * @param param パラメータ
	 * @return FormItemDataを返す。
	 */
	@Override
	public AbstractFormItemData parseHttpFormParameters(final HttpFormParameters param, final SmartDatabase smartDb, boolean isFirstTime) {
	    // Without a database the id is 0, and that id feeds the HTML field name that is read.
	    long dbid = (smartDb != null ? smartDb.getId() : 0);     // DB-ID
        String[] strValues = param.getParameterValues(this.getHtmlFormName(dbid));
        ChoiceData data = (ChoiceData)this.createNewDataObject(smartDb);
        if(isFirstTime){
            // 初期値のまま残す(既定値を有効にする)場合
            data.errorMessageClear();
            // On the first pass the submitted values are ignored and the default option is used
            // instead. If several enabled options are defaults, the last in key order wins; with none, the
            // single entry stays null and is skipped as blank below.
            Object[] o = this.optionMap.keySet().toArray();
            strValues = new String[1];
            if(o != null && o.length > 0){
                for(int i = 0; i < o.length; i++){
                    Choice c = this.optionMap.get(o[i]);
                    if(c.isDefaultFlag() && !c.isDisabled()){
                        strValues[0] = String.valueOf(c.getId());
                    }
                }
            }
        } else if(strValues == null) {
            // On a later pass, an absent field yields null rather than data. A field that is
            // present but empty still produces data with nothing selected.
            return(null);
        }
        boolean selectedSomething = false;
        if(strValues != null){
            // Clearing drops the defaults that createNewDataObject checked, so only the values
            // gathered here stay selected. On a first pass with no enabled default, this leaves
            // nothing selected.
            data.getSelectedMap().clear();
            for (final String strValue : strValues) {
                // ユーザ側からのパラメータ設定の場合
                try {
                    // Blank and non-numeric values and unknown ids are skipped and do not count as a selection.
                    if(StringUtils.isNotBlank(strValue)){
                        int id = Integer.parseInt(strValue);
                        // Only ids present in the option map count. Disabled options are not
                        // filtered out here.
                        Choice c = this.optionMap.get(new Integer(id));
                        if (c != null) {
                            data.setChecked(id, c.getName());
                            selectedSomething = true;
                        }
                    }
                } catch (final NumberFormatException e) {
                    // 無視する
                }
            }
        }
        // 確定時、必須なのに何も選択されていなければエラーとする
        if (isCommitTime(param)) {
            // A mandatory item (flag 1) flags an error only at commit time and only if no known id
            // was selected.
            if ((getMustInputFlag() == 1)
                    && (!selectedSomething)) {
                data.checkMustInputError();
            }
        }
        return(data);
    }
	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase smartDb) {
		ChoiceData data = new ChoiceData();
		data.setSignature(smartDb != null ? smartDb.getId() : 0, 0, getId(), getDefId());
		boolean defaultChecked = false;
		// setChecked is called for every selectable option whose default flag is set.
		for (final Choice c : this.getSelectableOptionMapList()) {
			if (c != null) {
			    if(c.isDefaultFlag()){
			        data.setChecked(c);
			        defaultChecked = true;
			    }
			}
		}
		// 既定の選択肢も空白オプションもない場合は先頭の選択肢を選択する
		if(!defaultChecked && !isHaveBlankOption()){
			// Fallback example: with sorted selectable ids [4, 2, 7] and no default and no blank
			// option, option 4 is checked.
			List<Integer> list = this.getSelectableSortedOptionIdList();
			if(list != null && list.size() > 0){
				data.setChecked((Choice) getOptionMap().get(list.get(0)));
			}
		}

		// 選択肢情報の設定
		data.setTypeDescriptor(getTypeDescriptor());
		data.setOptionMap(this.getOptionMap());
		data.setHaveBlankOption(this.isHaveBlankOption());

		return data;
	}



/**
	* ソートが可能な型かどうかの判定をする。
	* @return ソート可能な場合は true を返す。
	*/
	@Override
	public boolean isSortable() {return(true);}

	/**
	* ＤＬＣ検索ワーカー・クラスを返す
	* @return クラスを返す。
	*/
	@Override
	@SuppressWarnings("unchecked")
	protected Class<ChoiceDataFinder> getFinderWorkerClass() {
	   return(ChoiceDataFinder.class);
	}

	/**
	 * アイテムの複製を作成する。IDなどの項目は複製されるが、データは複製されない。
	 * @param newItemId 新しいアイテムのID
	 * @return 複製した項目インスタンス
	 */
	@Override
	public AbstractFormItem cloneFormItem(final SmartForm form,
			final FormBlock block, final int newItemId) {

        // The parent clone provides the copied common and option state. Only the blank-option flag
        // is copied here.
        final SelectItem item = (SelectItem) super.cloneFormItem(form, block);

        item.haveBlankOption = this.haveBlankOption;

		return (item);
	}
	@Override
	public DataFilterRecord createDataFilterRecordInstance(
			final SmartCabinet cabinet) {

		return new DataFilterRecordChoice(cabinet);
	}



    /**
	 * データ連携用レコードを作成する。
	 */
	@Override
	public LinkageRecord createDataLinkageRecordInstance(
			final SmartCabinet cabinet) {
		return new LinkageRecordChoice(cabinet);
	}

	/**
     * 空白オプションを持つかどうか判定する。
     * @return 持つ場合は true を返す。
     */
    public boolean isHaveBlankOption() {return(haveBlankOption);}

    /**
     * 空白オプションの保持 / 消去を行う。
     * @param f 保持させる場合は true を渡す。
     */
    public void setHaveBlankOption(boolean f) {this.haveBlankOption = f;}
    @Override
    public JSONObject toJSONObject() {
        // The parent's JSON gets three more keys, which carry the flag, the option map and the
        // sorted id order.
        JSONObject jsObj = super.toJSONObject();
        jsObj
            .put("haveBlankOption", isHaveBlankOption())
            .put("optionMap", getOptionMap())
            .put("sortedOptionIdList", this.getSortedOptionIdList());
        return jsObj;
    }

    /**
	 * 検索条件用のFinderを作成する。
	 * @return Finder
	 */
	@Override
    @SuppressWarnings("unchecked")
	public FormItemFinderCondition createFormItemFinder() {
		// Search uses the radio finder. It is given the option order map so that results sort by
		// option order rather than by id.
		DLC_RadioDataFinder finder = new DLC_RadioDataFinder();
		// 選択肢の並び順を設定
		finder.setOrderMap(this.getOrderMap());
		return finder;
	}
/**
	 * 空データを作成する。
	 * @return データ
	 */
	@Override
    public AbstractFormItemData createEmptyData(final SmartDatabase smartDb) {
		// Unlike createNewDataObject, default flags are ignored here. Only the first selectable
		// option is checked, and only when there is no blank option. This data also carries
		// handleAs.
		ChoiceData data = new ChoiceData();
		//----------------------------------------------
		// 項目設定
		data.setSignature(smartDb != null ? smartDb.getId() : 0, 0, getId(), getDefId());
        data.setTypeDescriptor(getTypeDescriptor());
        data.setOptionMap(this.getOptionMap());
        data.setHaveBlankOption(this.isHaveBlankOption());
        data.setHandleAs(this.getHandleAs());
        // 空白オプションがない場合は先頭の選択肢を選択する
        if(!isHaveBlankOption()){
            List<Integer> list = this.getSelectableSortedOptionIdList();
            if(list != null && list.size() > 0){
                data.setChecked((Choice) getOptionMap().get(list.get(0)));
            }
        }
        //----------------------------------------------

		return data;
	}

	/**
	 * 項目値をチェックする。
	 * @param _data チェック対象のデータ
	 */
	@Override
	public void checkData (final AbstractFormItemData _data) {
		// No select-specific checks are added to the parent's.
		super.checkData(_data);
	}
}
