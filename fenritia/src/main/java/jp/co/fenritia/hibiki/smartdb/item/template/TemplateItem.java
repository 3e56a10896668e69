/*
 * Defines a static form item that holds no per-record data and is set up either as an action
 * button or as a set of edit, view and print template files with the vm extension. An action
 * button has its text plus either a URL or a custom script file and function. Each item also keeps
 * a list of linkage records. The static createInstance reads the settings from the child elements
 * of a saved XML element, marshalizeItem writes the same element names back, and cloneFormItem
 * copies the settings to a new item. setProperties fills the fields from HTTP parameters and
 * isValid checks them according to the template type. The linkage list is shared state that
 * createInstance and setProperties each clear before they refill it through setLinkageRecord, so
 * its order follows the XML or the request parameters.
 */
package jp.co.fenritia.hibiki.smartdb.item.template;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Velocityテンプレートフォームブロック
 */
public class TemplateItem extends AbstractFormItem {

	/**
	 * Returned by getTypeDescriptor as the type name of this item.
	 */
	public static final String TYPE_DESCRIPTOR = "Template";

	/**JavaScript実行の有無*/
	private boolean jsOn;

	/**フォーム配置設定オプション（別ウィンドウ表示）*/
	private boolean newWindow = true;

	/**編集用Velocityテンプレート*/
	private String editTemplate;

	/**閲覧用Velocityテンプレート*/
	private String viewTemplate;

	/**印刷用Velocityテンプレート*/
	private String printTemplate;
	
	/** カスタムJS読み込み先 */
	public final static String TEMPLATE_CUSTOM_DIR = "template/custom";

	/**テンプレートタイプ*/
	public final static String TEMPLATE_TYPE_ACTIONBUTTON = "actionButton";

	/**テンプレートタイプ*/
	public final static String TEMPLATE_TYPE_TEMPLATE = "template";
	
	/** ボダンの表示・非表示*/
	public static int BUTTON_NODISPLAY = 0;
	/**
	 * Values stored in editBtnDisplay and viewBtnDisplay and written to XML as their decimal text,
	 * for example "1" for BUTTON_DISPLAY.
	 */
	public static int BUTTON_DISPLAY = 1;
	public static int BUTTON_DISABLED = 2;

	/** 閲覧ボダンの表示・非表示 */
	private Integer viewBtnDisplay = new Integer(BUTTON_NODISPLAY);

	/** 編集ボタンの表示・非表示 */
	private Integer editBtnDisplay = new Integer(BUTTON_DISPLAY);

	/**
	 * Either TEMPLATE_TYPE_ACTIONBUTTON or TEMPLATE_TYPE_TEMPLATE. isValid treats any value other
	 * than the action-button constant, null included, as the template case.
	 */
	private String templateType = TEMPLATE_TYPE_ACTIONBUTTON;

	/**
	 * Button label and target URL for the action-button type. When JavaScript is off, isValid
	 * requires the URL.
	 */
	private String buttonText;
	private String buttonUrl;
	
	/**
	 * Script file and function name, used only when jsOn is set. The function name must match
	 * isJsFuncValid and the file must have the js extension.
	 */
	private String jsPath;
	private String jsFunc;
	
	/**
	 * Linkage records in the order they were read from the XML or the request. Only
	 * setLinkageRecord appends to the list, and both builders call allLinkageRecordsClear before
	 * they refill it.
	 */
	private List<LinkageRecord> allLinkageRecords = new ArrayList<>();
	
	private String displayType = "button";

	/**
	 * コンストラクタ
	 */
	protected TemplateItem() {
		// do nothing
	}

	/**
	 * The item stores no value per record, so no data object is created for it.
	 */
	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		return null;
	}

	/**
	 * 静的テンプレートなので検索不可
	 */
	@Override
	public boolean isSearchable() {
		return false;
	}
	
	/**
	 * Builds the new item through the parent class and casts it to TemplateItem, then copies every
	 * configured field from this item.
	 */
	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block,
			int newItemId) {
		FormItem formItem = super.createFormItem(form, block);
		// データ部
		TemplateItem instance = (TemplateItem)formItem;
		instance.setButtonText(this.getButtonText());
		instance.setButtonUrl(this.getButtonUrl());
		instance.setEditTemplate(this.getEditTemplate());
		instance.setJsFunc(this.getJsFunc());
		instance.setJsOn(this.isJsOn());
		instance.setJsPath(this.getJsPath());
		instance.setNewWindow(this.isNewWindow());
		instance.setPrintTemplate(this.getPrintTemplate());
		instance.setTemplateType(this.getTemplateType());
		instance.setViewBtnDisplay(this.getViewBtnDisplay());
		instance.setEditBtnDisplay(this.getEditBtnDisplay());
		instance.setViewTemplate(this.getViewTemplate());
		// The clone gets its own copy of the list, so clearing or rebuilding the records of one
		// item leaves the other's as they were.
		instance.setAllLinkageRecords(new ArrayList<>(this.getAllLinkageRecords()));
		return instance;
	}	
	
	/**
	 * 静的テンプレートなのでfinderワーカーなし
	 */
	@Override
	protected Class getFinderWorkerClass() {
		return null;
	}

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/**
	 * Writes the settings as child elements of the item element. String settings are written only
	 * when they are non-empty, and the template paths, URL and script settings are trimmed with
	 * wtrim first. jsOn and newWindow are always written, so createInstance can restore an
	 * explicit false. Elements that are left out keep the field defaults when read back, for
	 * example templateType "actionButton" and newWindow true.
	 */
	@Override
	protected Element marshalizeItem(Document dom) throws Exception {
		Element itemElement = super.createItemElement(dom);
		Element node;

		if (StringUtils.isNotEmpty(this.getEditTemplate())) {
			node = dom.createElement("editTemplate");
			XmlTools.setTextContent(node, StringUtil
					.wtrim(this.getEditTemplate()));
			itemElement.appendChild(node);
		}
		if (StringUtils.isNotEmpty(this.getViewTemplate())) {
			node = dom.createElement("viewTemplate");
			XmlTools.setTextContent(node, StringUtil
					.wtrim(this.getViewTemplate()));
			itemElement.appendChild(node);
		}

		if (StringUtils.isNotEmpty(this.getPrintTemplate())) {
			node = dom.createElement("printTemplate");
			XmlTools.setTextContent(node, StringUtil
					.wtrim(this.getPrintTemplate()));
			itemElement.appendChild(node);
		}

		if (StringUtils.isNotEmpty(this.getTemplateType())) {
			node = dom.createElement("templateType");
			XmlTools.setTextContent(node, this.getTemplateType());
			itemElement.appendChild(node);
		}

		if (StringUtils.isNotEmpty(this.getButtonText())) {
			node = dom.createElement("buttonText");
			XmlTools.setTextContent(node, this.getButtonText());
			itemElement.appendChild(node);
		}

		if (StringUtils.isNotEmpty(this.getButtonUrl())) {
			node = dom.createElement("buttonUrl");
			XmlTools.setTextContent(node, StringUtil.wtrim(this.getButtonUrl()));
			itemElement.appendChild(node);
		}
		
		// Written even when false, because createInstance only changes the field when the element
		// is present.
		node = dom.createElement("jsOn");
		XmlTools.setTextContent(node, String.valueOf(isJsOn()));
		itemElement.appendChild(node);
		
		if (StringUtils.isNotEmpty(this.getJsPath())) {
			node = dom.createElement("jsPath");
			XmlTools.setTextContent(node, StringUtil.wtrim(this.getJsPath()));
			itemElement.appendChild(node);
		}
		
		if (StringUtils.isNotEmpty(this.getJsFunc())) {
			node = dom.createElement("jsFunc");
			XmlTools.setTextContent(node, StringUtil.wtrim(this.getJsFunc()));
			itemElement.appendChild(node);
		}

		if (this.getEditBtnDisplay() != null) {
			node = dom.createElement("editBtnDisplay");
			XmlTools.setTextContent(node, String.valueOf(this.getEditBtnDisplay()));
			itemElement.appendChild(node);
		}
		
		if (this.getViewBtnDisplay() != null) {
			node = dom.createElement("viewBtnDisplay");
			XmlTools.setTextContent(node, String.valueOf(this.getViewBtnDisplay()));
			itemElement.appendChild(node);
		}
		
		node = dom.createElement("newWindow");
		XmlTools.setTextContent(node, String.valueOf(this.isNewWindow()));
		itemElement.appendChild(node);
		
		// すべて連携アイテム情報取得
		Element linkageIdNode = null;
		Element idNode = null;
		Element isSelectedNode = null;
		Element displayTypeNode = null;
		Element buttonNameNode = null;
		// Each record with a non-null id becomes one linkageId element holding id, isSelected,
		// displayType and, when it is not blank, linkageButtonName. createInstance reads this same
		// structure back.
		if (getAllLinkageRecords() != null) {
			for (LinkageRecord rec : getAllLinkageRecords()) {
				if ((rec.getLinkageId()) != null) {
					linkageIdNode = dom.createElement("linkageId");
					idNode = dom.createElement("id");
					XmlTools.setTextContent(idNode, StringUtils.defaultString(rec.getLinkageId()));
					linkageIdNode.appendChild(idNode);
					isSelectedNode = dom.createElement("isSelected");
					XmlTools.setTextContent(isSelectedNode, String.valueOf(rec.isSelected()));
					linkageIdNode.appendChild(isSelectedNode);
					displayTypeNode = dom.createElement("displayType");
					XmlTools.setTextContent(displayTypeNode, String.valueOf(rec.getDisplayType()));
					linkageIdNode.appendChild(displayTypeNode);
					// trimToNull leaves out names that are null, empty or whitespace only, so the
					// element appears only for a real label.
					if(StringUtils.trimToNull(rec.getLinkageButtonName()) != null){
						buttonNameNode=dom.createElement("linkageButtonName");
						XmlTools.setTextContent(buttonNameNode,String.valueOf(rec.getLinkageButtonName()));
						linkageIdNode.appendChild(buttonNameNode);
					}
					itemElement.appendChild(linkageIdNode);
				}
			}
		}
		
		return itemElement;
	}

	/**
	 * There is no per-record data to parse, so the request is not read here.
	 */
	@Override
	public FormItemData parseHttpFormParameters(HttpFormParameters params,
			SmartDatabase database, boolean isNew) throws Exception {
		return null;
	}

	/**
	 * Reads the edit form only when isNew is false. A new item keeps its defaults, but in both
	 * cases the current template type is stored as a request attribute.
	 */
	@Override
	public void setProperties(HttpFormParameters params, SmartForm form,
			boolean isNew) {

		if (!isNew) {
			this.setTemplateType(params.getParameter("templateType"));
			this.setButtonText(params.getParameter("buttonText"));
			this.setButtonUrl(StringUtil.wtrim(params.getParameter("buttonUrl")));
			
			// Boolean.valueOf returns true only for the text "true", ignoring case, so a missing
			// checkbox parameter sets newWindow and jsOn to false.
			this.setNewWindow(Boolean.valueOf(params.getParameter("newWindow")));
			this.setJsOn(Boolean.valueOf(params.getParameter("jsOn")));
			this.setJsPath(StringUtil.wtrim(params.getParameter("jsPath")));
			this.setJsFunc(StringUtil.wtrim(params.getParameter("jsFunc")));
			
			// A missing or non-numeric parameter is assumed to give null here, in which case the
			// edit button falls back to BUTTON_DISPLAY and the view button to BUTTON_NODISPLAY,
			// the same as the field defaults.
			Integer btnDisplay = params.getIntParameter("editBtnDisplay");
			this.setEditBtnDisplay(btnDisplay == null ? BUTTON_DISPLAY : btnDisplay.intValue());

			btnDisplay = params.getIntParameter("viewBtnDisplay");
			this.setViewBtnDisplay(btnDisplay == null ? BUTTON_NODISPLAY : btnDisplay.intValue());

			this.setEditTemplate(StringUtil.wtrim(params
					.getParameter("editTemplate")));
			this.setViewTemplate(StringUtil.wtrim(params
					.getParameter("viewTemplate")));
			this.setPrintTemplate(StringUtil.wtrim(params
					.getParameter("printTemplate")));
			
			
			// The four lists stay empty when their parameters are absent, so the loop below then
			// adds no records.
			List<String> whichIsInsuite = new ArrayList<String>();
			List<String> guid = new ArrayList<String>();
			List<String> linkageButtonName = new ArrayList<String>();
			List<String> displayTypds = new ArrayList<String>();
			
			//選択された連携アイテムのIDを取得する
			if (params.getParameterValues("availableLinkageId") != null) {
				whichIsInsuite = Arrays.asList(params.getParameterValues("availableLinkageId"));
			}
	
			if (params.getParameterValues("allLinkageId") != null) {
				guid = Arrays.asList(params.getParameterValues("allLinkageId"));
			}

			if (params.getParameterValues("linkageButtonName") != null) {
				linkageButtonName = Arrays.asList(params.getParameterValues("linkageButtonName"));
			}
			
			if (params.getParameterValues("displayType") != null) {
				displayTypds = Arrays.asList(params.getParameterValues("displayType"));
			}
			
            // Clearing first makes each submit replace the earlier records instead of adding to
            // them.
            this.allLinkageRecordsClear();
            //すべてのフォームの連携アイテム情報の取得
            int index = 0;
			// The allLinkageId, linkageButtonName and displayType arrays are matched by position,
			// so each array must have at least as many entries as allLinkageId. A record is
			// selected when its id also appears in availableLinkageId; for ids [a, b] with
			// availableLinkageId [b], only b is selected.
			for (String item : guid) {
		          String buttonName = linkageButtonName.get(index);
		          String disType = displayTypds.get(index);
				if (whichIsInsuite.contains(item)) {
					//選択される連携アイテム情報の作成
					this.setLinkageRecord(item, true,buttonName,disType);
				} else {
					this.setLinkageRecord(item, false,buttonName,disType);
				}
				index++;
			}
		}

		// Set whether or not isNew is true, so the request always carries the type in effect.
		params.getHttpServletRequest().setAttribute("templateType",
				this.getTemplateType());
	}

	/**
	 * ソートフィールドに使用不可
	 * 
	 * @return false
	 */
	@Override
	public boolean isSortable() {
		return false;
	}

	/**
	 * 静的アイテムです.
	 * 
	 * @return true
	 */
	@Override
	public boolean isStaticItem() {
		// Static item: it is laid out on the form but stores no record value, which matches the
		// null data object and the null parser above.
		return true;
	}

	/**
	 * バリデーションチェック.
	 * 
	 * @param messages
	 * @return
	 */
	@Override
	public boolean isValid(ActionMessages messages){
		boolean isValid = true;
		// バリデーションチェック.
		if(TEMPLATE_TYPE_ACTIONBUTTON.equals(this.getTemplateType())){
			// Checked in the action-button case whether JavaScript is on or off.
			if(StringUtils.isEmpty(this.getButtonText())){
				messages.add("noButtonText", new ActionMessage("TemplateItem.message.noButtonText"));
				isValid = false;
			}
			// With JavaScript on, a script file and function are required and the button URL is
			// not checked. With it off, a valid URL is required instead.
			if(this.isJsOn()){
				if(StringUtils.isEmpty(this.getJsPath())){
					messages.add("jsPath", new ActionMessage("TemplateItem.message.jsPathMustInput"));
					isValid = false;
				}
				if(StringUtils.isEmpty(this.getJsFunc())){
					messages.add("jsFunc", new ActionMessage("TemplateItem.message.jsFuncMustInput"));
					isValid = false;
				}else{
					if(!StringUtils.isEmpty(this.getJsPath())
							&& !StringUtils.isEmpty(this.getJsFunc())){
						// The extension is taken from the trimmed path, so "custom/a.js " gives
						// "js".
						String ext = FileUtil.getExtension(StringUtil.wtrim(this.getJsPath()));
						// 正規表現(開始はcustom：終わりは任意 ()前まで)
						Pattern pattern = Pattern.compile("^custom[^(]+");
						Matcher matcher = pattern.matcher(StringUtil.wtrim(this.getJsFunc()));
						// find with a leading ^ tests only the prefix: "custom" followed by at
						// least one character before any "(". "customOpen()" passes, while
						// "open()" and "custom()" fail here.
						if(!matcher.find()) {
		                   messages.add("jsFunc",new ActionMessage("TemplateItem.message.mustWithPrefix"));
		                   isValid = false;
		                // 複雑な正規表現で確認
		                } else if (!this.isJsFuncValid()){
		                   // Only reached when the prefix passes. The full pattern also needs
		                   // parentheses, so "customOpen" gets this message, while "customOpen(1,
		                   // 2);" passes.
		                   messages.add("jsFunc",new ActionMessage("TemplateItem.message.invalidJsFunc"));
		                   isValid = false;
		                }else if(!"js".equals(ext)){
		                	messages.add("jsPath",new ActionMessage("TemplateItem.message.notJsFile"));
		                    isValid = false;
		                }			
					}
				}
			}else{
				if(StringUtils.isEmpty(this.getButtonUrl())){
					isValid = false;
					messages.add("buttonUrl", new ActionMessage("TemplateItem.message.noButtonUrl"));
				}else{
					// The URL check runs on the trimmed URL, the same form that setProperties
					// stores.
					if(!CABHelper.isValidURL(StringUtil.wtrim(this.getButtonUrl()))){
						isValid = false;
						messages.add("buttonUrl", new ActionMessage("TemplateItem.message.invalidUrl"));
					}
				}
			}
			
		} else {
			// Each template path is optional, but a non-empty path must end in vm after trimming.
			// Each failing path adds its own message under its own key.
			if(!StringUtils.isEmpty(this.getEditTemplate()) 
					&& !"vm".equals(FileUtil.getExtension(StringUtil.wtrim(this.getEditTemplate())))){
				messages.add("editTemplate", new ActionMessage("TemplateItem.message.notVmFile"));
				isValid = false;
			}
			if(!StringUtils.isEmpty(this.getViewTemplate())
					&& !"vm".equals(FileUtil.getExtension(StringUtil.wtrim(this.getViewTemplate())))){
				messages.add("viewTemplate", new ActionMessage("TemplateItem.message.notVmFile"));
				isValid = false;
			}
			if(!StringUtils.isEmpty(this.getPrintTemplate())
					&& !"vm".equals(FileUtil.getExtension(StringUtil.wtrim(this.getPrintTemplate())))){
				messages.add("printTemplate", new ActionMessage("TemplateItem.message.notVmFile"));
				isValid = false;
			}
		}
		return isValid;
	}

	/**
	 * テンプレート名を取得します。
	 * 
	 * @param type
	 * @return
	 */
	@Override
	public String getVelocityTemplateName(String type) {
		// Builds the view path from the given type; for example "edit" gives
		// "template/item/template/edit.vm".
		return "template/item/template/" + type + ".vm";
	}

	/**
	 * リソースバンドル名を取得します。
	 */
	@Override
	public String getBundle() {
		return "BRD_TemplateItem";
	}
	
	/**
	 * ファクトリーメソッド.
	 * 
	 * @param smartForm
	 * @param formBlock
	 * @param itemElement 設定を読み込むノード.
	 * @return
	 */
	public static TemplateItem createInstance(SmartForm smartForm, FormBlock formBlock,
			Element itemElement) {

		// The list of a new instance starts empty, so clearing it has no effect here. The common
		// properties are set before the null check, so a null element still gives an item that is
		// attached to the form and block, with every other field at its default.
		TemplateItem templateItem = new TemplateItem();
		templateItem.allLinkageRecordsClear();
		templateItem.setCommonProperties(smartForm, formBlock, itemElement);

		if (itemElement == null) {
			return templateItem;
		}

		NodeList elements = itemElement.getChildNodes();

		// Only element nodes are handled, so text and whitespace nodes between elements are
		// skipped. Unknown element names are ignored, and a repeated element overwrites the
		// earlier value.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// 要素自体の処理.
				String nodeName = node.getNodeName();

				if (nodeName.equals("editTemplate")) {
					templateItem.setEditTemplate(XmlTools.getTextContent(node));
				} else if (nodeName.equals("viewTemplate")) {
					templateItem.setViewTemplate(XmlTools.getTextContent(node));
				} else if (nodeName.equals("printTemplate")) {
					templateItem.setPrintTemplate(XmlTools.getTextContent(node));
				} else if ("templateType".equals(nodeName)) {
					templateItem.setTemplateType(XmlTools.getTextContent(node));
				} else if ("buttonText".equals(nodeName)) {
					templateItem.setButtonText(XmlTools.getTextContent(node));
				} else if ("buttonUrl".equals(nodeName)) {
					templateItem.setButtonUrl(XmlTools.getTextContent(node));
				} else if ("jsOn".equals(nodeName)) {
					// The second argument matches the field default, false for jsOn here and true
					// for newWindow below.
					templateItem.setJsOn(XmlTools.getBooleanValue(node, false));
				} else if ("jsPath".equals(nodeName)) {
					templateItem.setJsPath(XmlTools.getTextContent(node));
				} else if ("jsFunc".equals(nodeName)) {
					templateItem.setJsFunc(XmlTools.getTextContent(node));
				} else if ("editBtnDisplay".equals(nodeName)) {
					templateItem.setEditBtnDisplay(XmlTools.getIntValue(node));
				} else if ("viewBtnDisplay".equals(nodeName)) {
					templateItem.setViewBtnDisplay(XmlTools.getIntValue(node));
				} else if ("newWindow".equals(nodeName)) {
					templateItem.setNewWindow(XmlTools.getBooleanValue(node, true));
				} else if ("linkageId".equals(nodeName)) {
					// The four values are reset for each linkageId element, so a missing child
					// gives null, or false for isSelected, for that record only.
					NodeList linkageElements = node.getChildNodes();
					// 初期化処理.
                    String id=null;
                    Boolean isSelected=false;
                    String name=null;
                    String displayType = null;
					for (int k = 0; k < linkageElements.getLength(); k++) {
						Node innerNode = linkageElements.item(k);
						if (innerNode.getNodeType() == Node.ELEMENT_NODE) {
							// 各項目の設定
							String innerNodeName = innerNode.getNodeName();
							if ("id".equals(innerNodeName)) {
								id = XmlTools.getTextContent(innerNode);
							} else if ("isSelected".equals(innerNodeName)) {
								isSelected = XmlTools.getBooleanValue(innerNode, false);
							} else if ("linkageButtonName".equals(innerNodeName)) {
								name = XmlTools.getTextContent(innerNode);
							} else if ("displayType".equals(innerNodeName)) {
								displayType = XmlTools.getTextContent(innerNode);
							}
						}
					}
					// プロパティセット.
					if(id != null){
						// A linkageId element without an id child is dropped, just as
						// marshalizeItem writes no element for a record whose id is null.
						templateItem.setLinkageRecord(id, isSelected,name,displayType);
					}
				}
			}
		}
		return templateItem;
	}
	

	/**
	 * ファクトリーメソッド.
	 * 
	 * @param smartForm
	 * @param formBlock
	 * @return
	 */
	public static TemplateItem createInstance(SmartForm smartForm, FormBlock formBlock) {
		// Sets only the form and block. Every other field keeps its default, and no XML is read.
		TemplateItem templateItem = new TemplateItem();
		// プロパティセット.
		templateItem.setForm(smartForm);
		templateItem.setBlock(formBlock);
		return templateItem;
	}
		
	/**
	 * Returns true only if the whole trimmed function text matches: "custom", then letters, digits
	 * or underscores, optional spaces, one pair of parentheses with no ")" inside, optional spaces
	 * and an optional ";". "customOpen (x) ;" matches, but "customOpen(x);alert(1)" does not.
	 */
	public boolean isJsFuncValid() {
		//複雑な正規表現
		Pattern pattern = Pattern
				.compile("^custom[a-zA-Z0-9_]+\\s*\\([^)]*\\)\\s*;?");
		Matcher matcher = pattern.matcher(StringUtil.wtrim(this.getJsFunc()));
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true for a null or empty name. Otherwise the name is looked up as a resource through
	 * this class's class loader, and the result is false when no stream is found.
	 */
	public boolean isFileExist(String file){
		boolean result = true;
		if(!StringUtils.isEmpty(file)){
			ClassLoader classLoader = this.getClass().getClassLoader();     // クラスローダ
			InputStream is = classLoader.getResourceAsStream(file);
			if(is == null){
				result = false;
			}
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	* カスタムJS読み込み先を取得します。
	* @param dir:ファイル名
	*/
	public String getCustomDir(String dir){
		// Puts the name under the custom folder; for example "a.js" gives "template/custom/a.js".
		dir = TEMPLATE_CUSTOM_DIR+"/"+dir;
		return dir;
	}


	public String getEditTemplate() {
		return editTemplate;
	}

	public void setEditTemplate(String editTemplate) {
		this.editTemplate = editTemplate;
	}

	public String getViewTemplate() {
		return viewTemplate;
	}

	public void setViewTemplate(String viewTemplate) {
		this.viewTemplate = viewTemplate;
	}

	public String getPrintTemplate() {
		return printTemplate;
	}

	public void setPrintTemplate(String printTemplate) {
		this.printTemplate = printTemplate;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public String getTemplateType() {
		return templateType;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getButtonUrl() {
		return buttonUrl;
	}

	public void setButtonUrl(String buttonUrl) {
		this.buttonUrl = buttonUrl;
	}

	public Integer getViewBtnDisplay() {
		return viewBtnDisplay;
	}

	/**
	 * Takes an int, so setProperties and createInstance always store a value.
	 */
	public void setViewBtnDisplay(int viewBtnDisplay) {
		this.viewBtnDisplay = viewBtnDisplay;
	}

	public Integer getEditBtnDisplay() {
		return editBtnDisplay;
	}

	public void setEditBtnDisplay(int editBtnDisplay) {
		this.editBtnDisplay = editBtnDisplay;
	}

	public boolean isNewWindow() {
		return newWindow;
	}

	public void setNewWindow(boolean newWindow) {
		this.newWindow = newWindow;
	}


	public boolean isJsOn() {
		return jsOn;
	}

	public void setJsOn(boolean jsOn) {
		this.jsOn = jsOn;
	}

	public String getJsPath() {
		return jsPath;
	}

	public void setJsPath(String jsPath) {
		this.jsPath = jsPath;
	}

	public String getJsFunc() {
		return jsFunc;
	}

	public void setJsFunc(String jsFunc) {
		this.jsFunc = jsFunc;
	}

	public List<LinkageRecord> getAllLinkageRecords() {
		return allLinkageRecords;
	}

	public void setAllLinkageRecords(List<LinkageRecord> allLinkageRecords) {
		this.allLinkageRecords = allLinkageRecords;
	}

	/**
	 * Appends to the end of the list and does not check for a duplicate id, so an id given twice
	 * gives two records.
	 */
	private void setLinkageRecord(String linkageId, boolean isSelected,
			String name,String displayType) {
		// リスト設定.
		allLinkageRecords.add(new LinkageRecord(linkageId, isSelected,name,displayType));
	}

	public void allLinkageRecordsClear() {
		allLinkageRecords.clear();
	}


	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	/**
	 * Inner, non-static class, so every record is tied to the TemplateItem that created it. Its
	 * fields are the values that marshalizeItem writes as the id, isSelected, linkageButtonName
	 * and displayType children.
	 */
	public class LinkageRecord {
		private String linkageId = null;
		private boolean isSelected = false;
		private String linkageButtonName = null;
		private String displayType = null;
		
		public LinkageRecord(String linkageId, boolean isSelected,String linkageButtonNames,String displayType) {
			this.linkageId = linkageId;
			this.isSelected = isSelected;
			this.setLinkageButtonName(linkageButtonNames);
			this.setDisplayType(displayType);
		}
		
		public String getLinkageId() {
			return linkageId;
		}

		public void setLinkageId(String linkageId) {
			this.linkageId = linkageId;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
		public String getLinkageButtonName() {
			return linkageButtonName;
		}
		
		public void setLinkageButtonName(String linkageButtonName) {
			this.linkageButtonName = linkageButtonName;
		}

		public String getDisplayType() {
			return displayType;
		}

		public void setDisplayType(String displayType) {
			this.displayType = displayType;
		}
		
	}


}
