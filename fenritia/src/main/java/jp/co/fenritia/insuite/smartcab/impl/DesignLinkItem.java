/*
 * Models a form item that displays a link instead of holding record data. The link has a title,
 * style, type and URL. createInstance(form, block, element) reads the link fields from the item's
 * XML child elements through setCommonProperties, and marshalizeItem writes them back under the
 * same four tag names. setProperties updates the fields from a submitted design form, and isValid
 * checks the URL and fills in a default title. getHtmlLinkElement turns the fields into an
 * HtmlAnchorElement, optionally filling record placeholders. parseHttpFormParameters returns null
 * and isStaticItem returns true, so records never carry a value for this item.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * リンク情報を入力するやつ
 */
public class DesignLinkItem extends AbstractFormItem{
	private static Log log = LogFactory.getLog(DesignLinkItem.class);
	public static final String TYPE_DESCRIPTOR = "DesignLink";
	private String linkTitle;
	private String linkStyle;
	
	public static final String LINK_TYPE_ANCHOR="anchor";
	public static final String LINK_TYPE_URL="url";
	
	//リンクのタイプ。anchor:同一帳票内のアンカーへのリンク
	//url:本Webサイトや他のWebサイトを指すリンク
	private String linkType=LINK_TYPE_ANCHOR;
	/**
	 * Holds an external address for the url type or an anchor name for the anchor type; for an
	 * anchor, getHtmlLinkElement keeps the first character and inserts "block_" after it.
	 */
	private String linkUrl;
	
	public String getLinkTitle(){
		return linkTitle;
	}
	
	public String getLinkStyle(){
		return linkStyle;
	}
	
	public void setLinkStyle(String linkStyle){
		this.linkStyle = linkStyle;
	}
	
	public void setLinkTitle(String linkTitle){
		this.linkTitle=linkTitle;
	}
	
	public String getLinkUrl(){
		return linkUrl;
	}
	
	public void setLinkUrl(String linkUrl){
		this.linkUrl=linkUrl;
	}
	
	protected DesignLinkItem(){
		super();
	}

	public static DesignLinkItem createInstance(){
		return new DesignLinkItem();
	}
	
	@Override
	protected void setCommonProperties(SmartForm form,FormBlock block,Element itemElement){
		super.setCommonProperties(form,block,itemElement);
		// Unknown child tags are ignored, and a repeated tag overwrites the earlier value; each
		// read is wrapped so a failed text read is only logged and the field keeps its previous
		// value, for linkType the default "anchor".
		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (nodeName.equals("link-title")) {
					try {String value = XmlTools.getTextContent(node);
								this.setLinkTitle(value);
					} catch (Exception e) {
								log.error(null, e);
					}
				}else if("link-style".equals(nodeName)){
					try{
						this.setLinkStyle(XmlTools.getTextContent(node));
					}catch(Exception e){
						log.error(null, e);
					}
				}else if("link-type".equals(nodeName)){
					try{
						this.setLinkType(XmlTools.getTextContent(node));
					}catch(Exception e){
						log.error(null, e);
					}
				}else if("link-url".equals(nodeName)){
					try{
						this.setLinkUrl(XmlTools.getTextContent(node));
					}catch(Exception e){
						log.error(null, e);
					}
				}
			}
		}
		
	}
	
	public static DesignLinkItem createInstance(SmartForm form,FormBlock block,Element itemElement){
		DesignLinkItem item = new DesignLinkItem();
		// The no-argument createInstance skips this step, so its fields stay null except linkType.
		item.setCommonProperties(form, block, itemElement);
		return item;
	}
	
	@Override
	protected Element marshalizeItem(Document dom)throws Exception{
		Element itemElement = super.createItemElement(dom);
		Element elem = dom.createElement("link-title");
		// String.valueOf turns a null field into the text "null", which setCommonProperties later
		// reads back as that string rather than as null.
		XmlTools.setTextContent(elem, String.valueOf(getLinkTitle()));
		itemElement.appendChild(elem);
		elem = dom.createElement("link-style");
		XmlTools.setTextContent(elem, String.valueOf(getLinkStyle()));
		itemElement.appendChild(elem);
		elem = dom.createElement("link-type");
		XmlTools.setTextContent(elem, String.valueOf(getLinkType()));
		itemElement.appendChild(elem);
		elem = dom.createElement("link-url");
		XmlTools.setTextContent(elem, String.valueOf(getLinkUrl()));
		itemElement.appendChild(elem);
		return itemElement;
	}
	
	@Override
	public void setProperties(HttpFormParameters param,SmartForm form,boolean isFirstTime){
		// On the first display the stored fields are kept; on later posts a missing parameter
		// (null) also leaves its field unchanged, while title and URL pass through
		// StringUtil.wtrim and style and type are taken as sent.
		if(!isFirstTime){
			//リンクタイトル
			String strTitle=StringUtil.wtrim(param.getParameter("linkTitle"));
			if(strTitle!=null){
				this.setLinkTitle(strTitle);
			}
			//リンクのスタイル
			String strStyle=param.getParameter("linkStyle");
			if(strStyle!=null){
				this.setLinkStyle(strStyle);
			}
			//リンクのタイプ。目印ならanchor,リンクならurl
			String strType=param.getParameter("linkType");
			if(strType!=null){
				this.setLinkType(strType);
			}
			//リンクのURLまたはリンクアンカーの名前
			String strUrl=StringUtil.wtrim(param.getParameter("linkUrl"));
			if(strUrl!=null){
				this.setLinkUrl(strUrl);
			}
		}
		// Set on every call, including the first time, so the page always sees the current link
		// type.
		param.getHttpServletRequest().setAttribute("linkType", this.getLinkType());
	}
	
	@Override
	public boolean isValid(ActionMessages messages){
		boolean retValid=true;
		
		//TODO http:から始まるアドレスに厳密にするのか？
		//urlが入力されていたら
		if(StringUtils.isEmpty(this.getLinkUrl())){
			//エラー。必須入力
			retValid=false;
			messages.add("urlLink",new ActionMessage("smartcab.error.item.Link.urlMustInput"));
		}else{
			if(LINK_TYPE_URL.equals(this.linkType)){ //Linkタイプが外部リンクの場合、Webサイトのアドレスの妥当性をチェック
				if(!CABHelper.isValidURL(StringUtil.wtrim(getLinkUrl()))){
					retValid=false;
					messages.add("urlLink",new ActionMessage("smartcab.error.item.Link.invalidUrl"));
				}
			}
		}
		// Returning here skips the default-title step, so an invalid item keeps an empty title.
		if(!retValid){
			return retValid;
		}
		
		//リンクのタイトルが指定されていなかったら、なんかそれっぽい名前をつける。
		if(StringUtils.isEmpty(this.getLinkTitle())){
			if(this.getLinkType().equals(LINK_TYPE_ANCHOR)){
				this.setLinkTitle(this.getLinkType());
			}else{
				this.setLinkTitle(this.getLinkUrl());
			}
		}
		return retValid;
	}
	
	@Override
	public String getTypeDescriptor(){
		return TYPE_DESCRIPTOR;
	}
	
	@Override
    public boolean isSortable(){
    	return false;
    }

	@Override
	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass(){
		return null;
	}
	
	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		DesignLinkData data = new DesignLinkData();
		// With no database the signature uses id 0; the record id is taken from the fresh data
		// object itself.
		data.setSignature(database != null ? database.getId() : 0,
				data.getRecordId(), getId(), getDefId());
		return data;
	}
	
	@Override
	public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param,SmartDatabase database,boolean isFirstTime)throws Exception{
		return null;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}
	
	@Override
	public boolean isStaticItem(){
		return true;
	}
	
	@Override
	public AbstractFormItem cloneFormItem(SmartForm form,FormBlock block,int newItemId){
		// Relies on createFormItem returning a DesignLinkItem for the cast, then copies the four
		// link fields onto it.
		FormItem _item = super.createFormItem(form,block);
		DesignLinkItem item = (DesignLinkItem) _item;
		item.setLinkStyle(this.getLinkStyle());
		item.setLinkTitle(this.getLinkTitle());
		item.setLinkType(this.getLinkType());
		item.setLinkUrl(this.getLinkUrl());
		return item;
	}
		
	/**
	 * リンクを表すHTMLアンカータグのオブジェクトを取得します
	 * @return リンクのタイトルが空の場合はnull
	 */
	public HtmlAnchorElement getHtmlLinkElement(){
		// Callers must handle null here; items that passed isValid normally have a title because
		// of its default.
		if(StringUtils.isEmpty(linkTitle)){
			return null;
		}
		
		HtmlAnchorElement element;
		// Only the style value "buttonlink" builds the button form with the escaped URL; any other
		// style gives a plain anchor.
		if("buttonlink".equals(linkStyle)){
			element = HtmlAnchorElement.getHibikiButton(StringFormatter.escapeXml(linkUrl),null,null);
		}else{
			element = new HtmlAnchorElement();
		}
		element.setLabel(" "+linkTitle+" ");
		
		// The url type opens in a new window with an XML-escaped href; the anchor type maps "#top"
		// to "#block_top" without escaping.
		if(LINK_TYPE_URL.equals(linkType)){
			element.setTarget("_blank");
			element.setHref(StringFormatter.escapeXml(linkUrl));
		}else{
			element.setHref(linkUrl.substring(0, 1) + "block_" + linkUrl.substring(1));
		}
		
		return element;
	}
	
	
	/**
	 * リンクを表すHTMLアンカータグのオブジェクトを取得します。
	 * DataRecordの場合は、リンク先のプレースホルダをレコードの値で置換します。
	 * @param obj
	 * @return
	 */
	public HtmlAnchorElement getHtmlLinkElement(Object obj){
		// データレコードでない場合は、項目IDをターゲットにして返す
		if(!(obj instanceof DataRecord)) {
			HtmlAnchorElement element = this.getHtmlLinkElement();
			// Replaces the "_blank" target with the item id, so item 12 opens its links in a
			// window named "12".
			if (element != null && StringUtils.equals(getLinkType(), LINK_TYPE_URL)) {
				String target = String.valueOf(this.getId());
				element.setTarget(target);
			}
			return element;
		}
		
		DataRecord record = (DataRecord)obj;
		HtmlAnchorElement element = getHtmlLinkElement();
		if(element != null && record != null){
			String href = element.getHref();
			// Fills record placeholders, e.g. "view?db=${dbId()}&rec=${recordId()}" with database
			// 3 and record 42 gives "view?db=3&rec=42".
			href = StringUtils.replace(href, "${recordId()}", String.valueOf(record.getRecordId()));
			href = StringUtils.replace(href, "${dbId()}", String.valueOf(record.getDbId()));
			element.setHref(href);
			
			if (StringUtils.equals(getLinkType(),DesignLinkItem.LINK_TYPE_URL)) {
				// For database 3 and item 12 the target is "3_12", giving each database and item
				// pair its own window.
				String target = record.getDbId() + "_" + getId();
				element.setTarget(target);
			}
		}
		return element;
	}

	/**
	 * リンク先に${が含まれている場合に一覧へ出力可能とします。
	 */
	@Override
	public boolean isListable() {
		// A null URL gives false, since StringUtils.contains treats null as not containing
		// anything.
		return StringUtils.contains(linkUrl, "${");
	}
}
