/*
 * Defines a form item whose value is one or more user-entered links, each a title plus a URL. Its
 * definition carries a default title, style and URL, plus a multi-input flag, a column count and
 * an orderable flag. The definition is stored as XML: createInstance reads the child elements that
 * marshalizeItem writes, and setProperties updates it from an edit request. Record values take a
 * separate path: parseHttpFormParameters builds LinkData entries from numbered request parameters,
 * while createNewDataObject seeds a fresh LinkData from the default title and URL. isValid checks
 * the default URL and title and, when they pass, fills an empty title from the URL.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordLink;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordLink;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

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
 * <pre>
 * URLリンクをユーザ登録するフォーム項目.
 * </pre>
 */
public class LinkItem extends AbstractFormItem {

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(LinkItem.class);
	
	public static final String TYPE_DESCRIPTOR = "Link";
	/**
	 * Upper limits checked in isValid. Lengths count Java chars, so a title of exactly 150 passes
	 * and one of 151 is rejected.
	 */
	public static final int URL_MAX_LENGTH = 1000;
	public static final int TITLE_MAX_LENGTH = 150;
	
	/**
	 * リンクタイトル
	 */
	private String linkTitle;
	/**
	 * リンクスタイル
	 */
	private String linkStyle;
	/**
	 * リンクURL
	 */
	private String linkUrl;
	/**
	 * trueの場合、複数リンクの登録が可能
	 */
	private boolean multiInput = true;
	/**
	 * リンクの列数
	 */
	private int columns = 1;
	/**
	 * リンク並び替え可否
	 */
	private boolean orderable = false;
	
	public boolean isMultiInput() {
	    return multiInput;
	}
    /**
     * The field starts true, but createInstance forces it to false for an XML definition that has
     * no multi-input element.
     */
    public void setMultiInput(boolean multiInput) {
        this.multiInput = multiInput;
    }

    public int getColumns() {
        return columns;
    }
    public void setColumns(int columns) {
        this.columns = columns;
    }
    
    /**
     * @param orderable the orderable to set
     */
    public void setOrderable(boolean orderable) {
        this.orderable = orderable;
    }
    /**
     * @return the orderable
     */
    public boolean isOrderable() {
        return orderable;
    }
    
    /**
     * リンクタイトルを取得します.
     * @return リンクタイトル
     */
    public String getLinkTitle() {
        return linkTitle;
    }
    
    /**
     * リンクスタイルを取得します.
     * @return リンクスタイル
     */
    public String getLinkStyle() {
        return linkStyle;
    }
    /**
     * リンクスタイルを設定します.
     * @param linkStyle リンクスタイル
     */
    public void setLinkStyle(String linkStyle) {
        this.linkStyle = linkStyle;
    }
    /**
     * リンクタイトルを設定します.
     * @param linkTitle リンクタイトル
     */
    public void setLinkTitle(String linkTitle) {
        // The field is private and assigned only here, so every route that sets the title,
        // including XML loading, setProperties and cloning, stores the wtrim result.
        this.linkTitle = StringUtil.wtrim(linkTitle);
    }
    
    /**
     * リンクURLを取得します.
     * @return リンクURL
     */
    public String getLinkUrl() {
        return linkUrl;
    }
    
    /**
     * リンクURLを設定します.
     * @param linkUrl リンクURL
     */
    public void setLinkUrl(String linkUrl) {
        // As with the title, this is the only assignment of the URL field, so XML loading,
        // setProperties and cloning all store the wtrim result.
        this.linkUrl = StringUtil.wtrim(linkUrl);
    }
    
	/**
	 * for internal use.
	 */
	protected LinkItem() {
	}
	
	/**
	 * Builds an item with field defaults only and no common properties, so multiInput stays true
	 * here.
	 */
	public static LinkItem createInstance(){
		return new LinkItem();
	}
	
	/**
	 * for internal use.
	 * @param form
	 * @param block
	 * @param itemElement
	 * @return このクラスのインスタンス
	 */
	public static LinkItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		final LinkItem _item = new LinkItem();
		// Stays true unless a multi-input element appears; at the end it forces multiInput off for
		// definitions that lack one.
		boolean noMultiInput = true;
		// Runs before the null check below, so even a null element returns an item that has gone
		// through setCommonProperties.
		_item.setCommonProperties(form, block, itemElement);
		
		// 自身のプロパティの設定
		final Element element = itemElement;
		
		// 要素が見つからなければ
		if (element == null) {
			// This early return skips the multi-input rule at the end, so multiInput keeps its
			// default of true here.
			return _item;
		}
		final NodeList elements = element.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			final Node node = elements.item(i);
			// タイプ要素
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final String nodeName = node.getNodeName();
				// リンクの設定
				if (nodeName.equals("link-title")) {
					// Each property is parsed in its own try block, so a bad element is logged and
					// skipped while the others still load, and that property keeps its prior
					// value.
					try {
						_item.setLinkTitle(XmlTools.getTextContent(node));
					} catch (Exception e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("link-style")) {
					try {
						_item.setLinkStyle(XmlTools.getTextContent(node));
					} catch (Exception e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("link-url")) {
					try {
						_item.setLinkUrl(XmlTools.getTextContent(node));
					} catch (Exception e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("multi-input")) {
					try {
						// The flag is cleared before parsing, so an element that is present but
						// fails to read still counts as present. Boolean.valueOf gives true only
						// for the text true in any case; any other text gives false.
						noMultiInput = false;
						_item.setMultiInput(Boolean
								.valueOf(XmlTools.getTextContent(node)));
					} catch (Exception e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("columns")) {
					try {
						// Non-numeric text such as abc or a padded number makes Integer.valueOf
						// throw. The error is logged and columns keeps its value of 1.
						_item.setColumns(Integer
								.valueOf(XmlTools.getTextContent(node)));
					} catch (Exception e) {
						log.error(null, e);
					}
				} else if (nodeName.equals("orderable")) {
                    try {
                        _item.setOrderable(Boolean.valueOf(XmlTools.getTextContent(node)));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
				}

			}
		}
		
		// multi-input要素を持たない定義は複数入力なしとする。
		if (noMultiInput) {
		    _item.setMultiInput(false);
		}
		
		return _item;
	}
	

    /**
     * for internal use.
     * @param dom
     * @return item element
     * @throws Exception
     */
    @Override
    protected Element marshalizeItem(final Document dom) throws Exception {
        // Child elements use the same names that createInstance reads back.
        final Element itemElement =  super.createItemElement(dom);
        
        // リンクタイトルの保存
        final Element titleElement = dom.createElement("link-title");
        // defaultString turns a null title or style into an empty string, so these elements always
        // have text.
        XmlTools.setTextContent(titleElement, StringUtils.defaultString(getLinkTitle()));
        itemElement.appendChild(titleElement);
        // リンクスタイルの保存
        final Element styleElement = dom.createElement("link-style");
        XmlTools.setTextContent(styleElement, StringUtils.defaultString(getLinkStyle()));
        itemElement.appendChild(styleElement);
        // リンクURLの保存
        final Element urlElement = dom.createElement("link-url");
        XmlTools.setTextContent(urlElement, String.valueOf(getLinkUrl()));
        itemElement.appendChild(urlElement);
        // 複数入力
        final Element multiElement = dom.createElement("multi-input");
        // The booleans and the column count are written as true/false and decimal digits, the
        // forms that Boolean.valueOf and Integer.valueOf in createInstance parse back.
        XmlTools.setTextContent(multiElement, String.valueOf(isMultiInput()));
        itemElement.appendChild(multiElement);
        // 列数
        final Element columnlElement = dom.createElement("columns");
        XmlTools.setTextContent(columnlElement, String.valueOf(getColumns()));
        itemElement.appendChild(columnlElement);
        // リンクの並び替え可否の保存
        final Element orderElement = dom.createElement("orderable");
        XmlTools.setTextContent(orderElement, String.valueOf(isOrderable()));
        itemElement.appendChild(orderElement);
        
        return itemElement;
        }

	/**
	 * setProperties
	 * @param param
	 * @param form
	 * @param isFirstTime
	 */
	@Override
	public void setProperties(HttpFormParameters param, SmartForm form,
			boolean isFirstTime) {
		// On the first call nothing is read from the request, and all six properties keep their
		// current values.
		if (!isFirstTime) {
			String strTitle = param.getParameter("linkTitle");
			// The title is trimmed here and again inside setLinkTitle. A null result leaves the
			// current title unchanged.
			strTitle = StringUtil.wtrim(strTitle);
			if (strTitle != null) {
				setLinkTitle(strTitle);
			}
			String strStyle = param.getParameter("linkStyle");
			if (strStyle != null) {
				setLinkStyle(strStyle);
			}
			String strUrl = param.getParameter("linkUrl");
			strUrl = StringUtil.wtrim(strUrl);
			// 設定により全角文字は半角文字に変換する
			if (strUrl != null) {
			    // Full-width to half-width conversion runs only when the system default
			    // hibiki.brd.document.link-item.hankakuConvert is true; that setting defaults to
			    // false.
			    if (Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.brd.document.link-item.hankakuConvert", false)) {
	                strUrl = KanaConverter.hankakuConvert(strUrl);
			    }
	            setLinkUrl(strUrl);
			}
			// Unlike title, style and URL, these three are always overwritten. A missing
			// multiInput or orderable parameter yields false, because Boolean.valueOf(null) is
			// false.
			setMultiInput(Boolean.valueOf(param.getParameter("multiInput")));
			setColumns(Integer.valueOf(param.getParameter("columns")));
			setOrderable(Boolean.valueOf(param.getParameter("orderable")));
		}
	}


	/**
	 * isValid
	 * @param messages
	 * @return isValid
	 */
	@Override
	public boolean isValid(ActionMessages messages) {
		// Every check runs before the early return, so each applicable message is added, not only
		// the first.
		boolean retValid = true;
		// The URL syntax check runs only for a non-empty URL; an empty URL on its own is not an
		// error.
		if( !StringUtils.isEmpty(getLinkUrl()) ) {
		    // URLのバリデータを実行する
	        if ( !CABHelper.isValidURL(StringUtil.wtrim(getLinkUrl())) ) {
	            retValid = false;
	            messages.add("urlLink", new ActionMessage("smartcab.error.item.Link.invalidUrl"));
	        }
		}

		// タイトルがある場合はURLが必須
		if (getLinkTitle() != null && StringUtil.wtrim(getLinkTitle()).length() > 0) {
		    if (getLinkUrl() == null || getLinkUrl().length() < 1) {
		        retValid = false;
		        messages.add("urlLink", new ActionMessage("smartcab.error.item.Link.urlMustInputWithTitle"));
		    }
		}
		// タイトルとURLの長さの上限チェック
		if (getLinkTitle() != null && getLinkTitle().length() > TITLE_MAX_LENGTH) {
		    retValid = false;
		    messages.add("urlTitle", new ActionMessage("smartcab.item.Link.title.message.overLength", new Object[]{Integer.valueOf(TITLE_MAX_LENGTH)}));
		}
		if (getLinkUrl() != null && getLinkUrl().length() > URL_MAX_LENGTH) {
		    retValid = false;
		    messages.add("urlLink", new ActionMessage("smartcab.item.Link.url.message.overLength", new Object[]{Integer.valueOf(URL_MAX_LENGTH)}));
		}
		// The title fallback below runs only after every check passes, so a failed validation
		// leaves the title untouched.
		if( !retValid ) return retValid;
		
		//タイトルが無い場合はURLがタイトルになる。
		if (StringUtils.isEmpty(getLinkTitle())) {
		    // Side effect of validation: an empty title combined with a valid URL leaves the
		    // stored title equal to the URL text.
		    setLinkTitle(getLinkUrl());
		}
		
		return retValid;
	}


	/*
	 * parseHttpFormParameters
	 * @param param
	 * @param database
	 * @return parseHttpFormParameters
	 * @throws Exception
	 */
	@Override
	public FormItemData parseHttpFormParameters(HttpFormParameters param,
			SmartDatabase database,
			boolean isFirstTime) throws Exception {
		// When no database is given, id 0 is used; the id goes into every parameter name through
		// getHtmlFormName.
		final long dbid;
		if (database != null) {
			dbid = database.getId();
		} else {
			dbid = 0;
		}		
		// Every parameter name is built from the HTML form name, an underscore, this transaction
		// id and a suffix. The suffix is _count, or _i_title and _i_url for entry i counting from
		// 1.
		final String transactionId = SetToSessionHandler.getParamTransactionId(param);
		
		final LinkData linkData = new LinkData();
		
		// On the first display there is one entry at index 1, seeded from the definition's default
		// title and URL even when both are null.
		if (isFirstTime) {
			final LinkData.LinkEntry entry = new LinkData.LinkEntry();
			entry.setIndex(1);
			entry.setLinkTitle(getLinkTitle());
			entry.setLinkUrl(getLinkUrl());
			linkData.addLink(entry);
		} else {
		    // リクエストに _count が存在しない場合は空のデータを返す
		    if (param.getHttpServletRequest().getParameter( this.getHtmlFormName(dbid) + "_" + transactionId + "_count" ) == null) {
		        return new LinkData();
		    }
            // 件数はリクエストに含まれるパラメータ数を上限とする
            int count = Math.min(param.getIntParameter( this.getHtmlFormName(dbid) + "_" + transactionId + "_count" ),
                    param.getHttpServletRequest().getParameterMap().size());
                // An entry is added for every index even when its title and URL are both empty, so
                // indexes stay contiguous from 1.
                for (int i = 1; i <= count; i++) {
                    LinkData.LinkEntry entry = new LinkData.LinkEntry();
                    entry.setIndex(i);
                    
                    String strTitle =
                        param.getParameter(getHtmlFormName(dbid) + "_" + transactionId + "_" + i + "_title");
                    String strUrl =
                        param.getParameter(getHtmlFormName(dbid) + "_" + transactionId + "_" + i + "_url");    
                    
                    // Empty or missing values are not set on the entry. Conversion uses the same
                    // system default as setProperties.
                    if (StringUtils.isNotEmpty(strTitle)) {
                        // 設定により全角文字は半角文字に変換する
                        if (Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.brd.document.link-item.hankakuConvert", false)) {
                            strTitle = KanaConverter.hankakuConvert(strTitle);
                    }
                        entry.setLinkTitle(strTitle);
                    }
                    
                    if (StringUtils.isNotEmpty(strUrl)) {
                        // 設定により全角文字は半角文字に変換する
                        if (Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.brd.document.link-item.hankakuConvert", false)) {
                            strUrl = KanaConverter.hankakuConvert(strUrl);
                    }
                        entry.setLinkUrl(strUrl);
                    }
                    
                    linkData.addLink(entry);
            }
            
            // The error is raised only when count is 0, the request is a commit, the must-input
            // flag is 1 and the error is not already set. Three blank entries give a count of 3
            // and skip this check.
            if (count == 0 && isCommitTime(param) && getMustInputFlag() == 1 && !linkData.isMustInputError()) {
                linkData.checkMustInputError();
            }
        }

		return linkData;
	}

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	@Override
	public FormItemData createNewDataObject(SmartDatabase database) {
		LinkData data = new LinkData();
		// The signature uses database id 0 when no database is given, 0 for the second id, and
		// this item's id and definition id.
		data.setSignature(database != null ? database.getId() : 0L, 0L, getId(), getDefId());
		// A default entry at index 1 is added only when a default URL exists; a default title
		// without a URL yields no entries.
		if (this.linkUrl != null && this.linkUrl.length() > 0) {
			LinkData.LinkEntry entry = new LinkData.LinkEntry(this.linkTitle, this.linkUrl, 1);
			data.addLink(entry);
		}
		return data;
	}

	@Override
	public boolean isSortable() {
	return false;
	}

	@Override
    protected Class<LinkDataFinder> getFinderWorkerClass() {
		// Searches on this item type run through LinkDataFinder.
		return LinkDataFinder.class;
	}

	@Override
	public AbstractFormItem cloneFormItem(final SmartForm form,
			final FormBlock block, final int newItemId) {
		// The base class builds the new item for the form and block, and the cast relies on it
		// being a LinkItem. All six link-specific properties are then copied through the setters,
		// so title and URL are trimmed again.
		final FormItem _item = super.createFormItem(form, block);
		final LinkItem item = (LinkItem) _item;
		item.setLinkStyle(this.getLinkStyle());
		item.setLinkTitle(this.getLinkTitle());
		item.setLinkUrl(this.getLinkUrl());
		item.setMultiInput(this.isMultiInput());
		item.setColumns(this.getColumns());
		item.setOrderable(this.isOrderable());
		return item;
	}

	@Override
	public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
	    // Link items are searched with the plain text search box, and the clear script below uses
	    // the matching text variant.
	    return renderTextSearchBox(tableView, request, defaultRec);
	}
	
	@Override
	public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        return renderTextClearJS(tableView, request, defaultRec);
    }

    @Override
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        // Filtering and data linkage use link-specific record types built for the given cabinet.
        return new DataFilterRecordLink(cabinet);
	}
	
	@Override
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
        return new LinkageRecordLink(cabinet);
    }


    /**
     * このフォーム項目が全角行を使用するかどうかを返します. 
     * 
     * このフォーム項目が全角行を使用する場合はtrueを、半角行を使用する場合はfalseを返します.
     *
     * @return 全角行を使用する場合はtrueを、半角行を使用する場合はfalseを返す。
     */
	@Override
	public boolean isFullWidthHtml() {
		return true;
	}

	/**
     * @see jp.co.fenritia.insuite.smartcab.FormItem#isCSVExportable()
     */
	@Override
	public boolean isCSVExportable() {
		return _isCSVExportable();
	}
	
	@Override
	public JSONObject toJSONObject() {
		// Adds columns, linkStyle and multiInput to the base JSON; title, URL and orderable are
		// not included.
		return super.toJSONObject()
			.put("columns", getColumns())
			.put("linkStyle", getLinkStyle())
			.put("multiInput", isMultiInput())
			;
	}

    @Override
    public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception {
        // Derives dbid and the transaction id the same way as parseHttpFormParameters, so the
        // _count name matches.
        final long dbid;
        if (database != null) {
            dbid = database.getId();
        } else {
            dbid = 0;
        }       
        final String transactionId = SetToSessionHandler.getParamTransactionId(param);
        // When _count is absent, the delegate sees it absent too and returns an empty LinkData.
        // When _count is present, this method returns null, so a request that carries link entries
        // yields null here.
        if (param.getHttpServletRequest().getParameter( this.getHtmlFormName(dbid) + "_" + transactionId + "_count" ) == null) {
            return this.parseHttpFormParameters(param, database, false);
        }
        else return null;
    }


}
