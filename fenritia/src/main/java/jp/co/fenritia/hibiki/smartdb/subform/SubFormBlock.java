/*
 * Defines a form layout block that embeds a subform: one SubFormItem whose per-record SubFormData
 * links a main record to a record in another binder. The block's settings are written to XML by
 * marshalizeBlock and read back by the nested Factory, using the same element and attribute names.
 * These settings are the selection mode and target binder, cascade delete, hidden blocks,
 * synchronized items, pulldown alignment, required input, and frame and description styling. At
 * runtime, page code asks the block for a main record's subform binder and record through
 * findMyData, and for a binder pulldown in pulldown mode. The view, edit and create permission
 * checks answer false when the binder or record is null or the check throws.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockFactory;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONArray;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * サブフォーム情報。 サブフォーム情報の永続化などはこのクラスが行う。
 */
public class SubFormBlock extends SimpleLayoutBlock implements ContainerItem {

	/**
	 * XML attribute names on the block element, shared by marshalizeBlock and Factory so both
	 * sides read and write the same keys.
	 */
	private static final String ELM_FRAME_STYLE = "frame-style";
	private static final String ELM_BLOCK_WIDTH = "block-width";
	private static final String ELM_SHOW_BLOCK_NAME = "show-name";
	private static final String ELM_USE_DISPLAY_OPTION = "use-display-option";
	private static final String ELM_DISPLAY_BLOCK = "display-block";
	private static final String ATTR_STYLE = "style";

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * タイプディスクリプタ。 XMLに登録されるタイプ名。
	 */
	public static final String TYPE_DESCRIPTOR = "SubForm";

    /**
     * アイテムID。
     */
    private int itemId;

	/** セレクションモード - アドオン. */
	public static final String SELECTION_MODE_ADDON = "addon";
	
	/** セレクションモード - 固定. */
	public static final String SELECTION_MODE_FIXED = "fixed";
	
	/** セレクションモード - プルダウン. */
	public static final String SELECTION_MODE_PULLDOWN = "pulldown";

	/**
	 * セレクションターゲット。 サブフォームレコードを選択する際の、選択肢となるサブフォームが属するバインダーのID。
	 * 未設定または0の場合、バインダーは取得されない。
	 */
	private String selectionTargets;

	/**
	 * セレクションモード。
	 */
	private String selectionMode;

    /**
     * キャスケードモード。
     */
    private boolean cascadeDeleteDocument;


    /**
     * @param form
     */
    public SubFormBlock(SmartForm form) {
        super(form);
    }

    /**
     * @return サブフォームアイテムID
     */
    public int getSubFormItemId() {
        // Id of the item under which each main DataRecord stores this block's SubFormData;
        // findMyData looks data up by it, and Factory reads it with default 0.
        return this.itemId;
    }

    /**
     * @param itemId サブフォームアイテムID
     */
    public void setSubFormItemId(int itemId) {
        this.itemId = itemId;
    }

    /**
     * セレクションモードを取得する。 セレクションモードは"fixed"または"pulldown"。
     * 
     * @return セレクションモードを取得する
     */
    public String getSelectionMode() {
        return this.selectionMode;
    }

    /**
     * セレクションモードを設定する。 セレクションモードは"fixed"または"pulldown"。
     * 
     * @param selectionMode セレクションモード。"fixed"または"pulldown"。
     */
    public void setSelectionMode(String selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * セレクションターゲットを取得する。 サブフォームレコードを選択する際の、選択肢となるサブフォームが属するバインダーのID。
     * 
     * @return セレクションターゲットを取得する
     */
    public String getSelectionTargets() {
        return this.selectionTargets;
    }

    /**
     * セレクションターゲットを設定する。 サブフォームレコードを選択する際の、選択肢となるサブフォームが属するバインダーのID。
     * 
     * @param selectionTargets セレクションターゲット。
     */
    public void setSelectionTargets(String selectionTargets) {
        this.selectionTargets = selectionTargets;
    }

    /**
     * @return the cascadeDeleteDocument
     */
    public boolean isCascadeDeleteDocument() {
        return this.cascadeDeleteDocument;
    }

    /**
     * @param cascadeDeleteDocument
     *            the cascadeDeleteDocument to set
     */
    public void setCascadeDeleteDocument(boolean cascadeDeleteDocument) {
        this.cascadeDeleteDocument = cascadeDeleteDocument;
    }

    /**
     * サブフォーム拡張項目を利用するか判定します。
     * 
     * @return 利用する場合true。設定が取得できない場合false
     */
    public boolean isSubFormAddOnEnabled() {
        try {
            // Reads the system-wide flag with default false; any exception while reading it is
            // logged as a warning and the method falls through to false.
            return Application.getHibikiApplication().getSystemDefault().getBoolean(
                    "hibiki.brd.subform.enable-addon", false);
        } catch (Exception e) {
            LogFactory.getLog(getClass()).warn(
                    "failed to check if the subform addons are enabled (hibiki.brd.subform.enable-addon)",
                    e);
        }
        return false;
    }


    /*
     * (非 Javadoc)
     * 
     * @see jp.co.fenritia.insuite.smartcab.FormBlock#getFormItems()
     */
    public List<FormItem> getFormItems() {
        // The block exposes one form item, the lazily created SubFormItem, so the list has exactly
        // one element and is fixed-size as returned by Arrays.asList.
        return Arrays.asList(new FormItem[] { getSubFormItem() });
    }

    /**
     * サブフォームアイテム。 サブフォームブロックに対して各データレコードが持つサブフォームデータのためのアイテム。
     */
    private SubFormItem item = null;

    /**
     * @return サブフォームデータのためのアイテムを取得する。このアイテムにサブフォームの状態が保存される。
     */
    public SubFormItem getSubFormItem() {
        // Created on first use and then reused, so getFormItems and getContainerItem hand out the
        // same instance.
        if (item == null) {
            item = new SubFormItem(this);
        }
        return item;
    }

	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}


	public Element marshalizeBlock(Document dom) throws Exception {
        // The parent's createBlockElement builds the element; the fields below are appended as
        // child elements and attributes under the names that Factory.createInstance reads back.
        Element blockElement = super.createBlockElement(dom, this);

        // 共通項目
        XmlTools.appendElementWithTextContent(
            blockElement, "cascade-document-delete", this.cascadeDeleteDocument);
        XmlTools.appendElementWithTextContent(
            blockElement, "subform-item-id", this.itemId);
        XmlTools.appendElementWithTextContent(
            blockElement, "selection-mode", this.selectionMode);
        XmlTools.appendElementWithTextContent(
            blockElement, "selection-targets", this.selectionTargets);
        // Handles are stored comma-joined, e.g. {a,b} becomes "a,b"; joining a null array yields
        // null.
        XmlTools.appendElementWithTextContent(
            blockElement, "hidden-subform-blocks", StringUtils.join(this.hiddenBlocks, ','));
        XmlTools.appendElementWithTextContent(
            blockElement, "synchronize-subform-items", this.synchronizeItems);

        // frame-style is written only for positive values, so when reading, a missing attribute
        // leaves the block's frame style untouched.
        if(getFrameStyle() > 0){
        	blockElement.setAttribute(ELM_FRAME_STYLE, String.valueOf(getFrameStyle()));
        }
        if(getFrameStyle() > 0){
        	blockElement.setAttribute(ELM_FRAME_STYLE, String.valueOf(getFrameStyle()));
        }
        // Written for every block; Factory treats a missing show-name as false.
        blockElement.setAttribute(ELM_SHOW_BLOCK_NAME, String.valueOf( isShowBlockName()));
        blockElement.setAttribute(ELM_BLOCK_WIDTH, String.valueOf(getBlockWidth()));

        // 説明
        Element descElement = (Element) XmlTools.findChildNode(blockElement, Node.ELEMENT_NODE,
                "description");
        // Reuses a description element if one already exists under the block element, otherwise
        // appends a new one, so no second description child is added.
        if (descElement == null) {
            descElement = dom.createElement("description");
            blockElement.appendChild(descElement);
        }
        // The decorator writes its display settings onto the same element that then receives the
        // style attribute and the text.
        descriptionDecorator.setToXML(descElement);
        
        // A negative description style is left out; Factory then uses 0 for the missing style
        // attribute.
        if (getDescriptionStyle() >= 0) {
            descElement.setAttribute(ATTR_STYLE, String.valueOf(getDescriptionStyle()));
        }
        
        // A null description is stored as an empty string, and the text is kept untrimmed so
        // leading and trailing whitespace survive a round trip.
        XmlTools.setUntrimmedTextContent(descElement,
        		StringUtils.defaultString(getDescription()));

        // プルダウン表示位置
        XmlTools.appendElementWithTextContent(blockElement, "selection-pulldown-align", alignPulldown);
        
        // 必須入力
        XmlTools.appendElementWithTextContent(blockElement, "must-input", mustInput);

        return blockElement;
	}




    /**
     * サブフォームブロックを生成する。
     * 
     */
    static public class Factory implements FormBlockFactory {
        /*
         * (非 Javadoc)
         * 
         * @see
         * jp.co.fenritia.insuite.smartcab.FormBlockFactory#createInstance(jp
         * .co.fenritia.insuite.smartcab.SmartForm, org.w3c.dom.Element)
         */
        public SubFormBlock createInstance(SmartForm parentForm, Element blockNode) throws Exception {
            // Rebuilds a block from the XML written by marshalizeBlock; each missing child element
            // falls back to a default: cascade false, item id 0, mode fixed, alignment 0, required
            // false, and null for targets, hidden blocks and synchronized items.
            SubFormBlock block = new SubFormBlock(parentForm);
            block.setForm(parentForm);
            block.setCommonProperties(blockNode);

            block.cascadeDeleteDocument = XmlTools.getBooleanValueFromChildElement(blockNode,
                    "cascade-document-delete", false);

            block.itemId = XmlTools.getIntValueFromChildElement(blockNode, "subform-item-id", 0);

            block.selectionMode = XmlTools.getTextContentFromChildElement(blockNode,
                    "selection-mode", SubFormBlock.SELECTION_MODE_FIXED);

            block.selectionTargets = XmlTools.getTextContentFromChildElement(blockNode,
                    "selection-targets", null);

            // A missing element gives null, and StringUtils.split of null returns null, which
            // isHiddenSubFormBlock treats as no hidden blocks.
            block.hiddenBlocks = StringUtils.split(XmlTools.getTextContentFromChildElement(blockNode,
                    "hidden-subform-blocks", null), ',');

            block.synchronizeItems = XmlTools.getTextContentFromChildElement(blockNode,
                    "synchronize-subform-items", null);

            // プルダウン表示位置
            block.alignPulldown = XmlTools.getIntValueFromChildElement(blockNode,
            		"selection-pulldown-align", 0);
            
            // 必須入力
            block.mustInput = XmlTools.getBooleanValueFromChildElement(blockNode,
                    "must-input", false);
                        
            // フレームスタイル
            if(blockNode.hasAttribute(ELM_FRAME_STYLE)){
	            // Non-numeric frame-style text is logged and skipped, leaving the block's current
	            // frame style.
	            try{
	            	block.setFrameStyle(Integer.parseInt(blockNode.getAttribute(ELM_FRAME_STYLE)));
	            }catch(NumberFormatException e){
	            	LogFactory.getLog(SubFormBlock.class).error("invalid attribute frame-style", e);
	            }
            }
            
            // ブロック名称表示/非表示フラグ
            if(blockNode.hasAttribute(ELM_SHOW_BLOCK_NAME)){
            	// Boolean(String) is true only for "true" ignoring case, so any other text, such
            	// as "yes", gives false.
            	block.setShowBlockName(new Boolean(blockNode.getAttribute(ELM_SHOW_BLOCK_NAME)));
            }else{
            	block.setShowBlockName(false);
            }
            
            //ブロック幅
            if(blockNode.hasAttribute(ELM_BLOCK_WIDTH)){
	            // Non-numeric block-width text is logged and skipped, leaving the current width.
	            try{
	            	block.setBlockWidth(Integer.parseInt(blockNode.getAttribute(ELM_BLOCK_WIDTH)));
	            }catch(NumberFormatException e){
	            	LogFactory.getLog(SubFormBlock.class).error("invalid attribute block-width", e);
	            }
            }

            // 説明文
            Element descElement = (Element) XmlTools.findChildNode(blockNode, Node.ELEMENT_NODE,
                    "description");
            // Without a description element the block keeps its field defaults: a new
            // FormItemDecorator and style 0.
            if (descElement != null) {
                block.descriptionDecorator = FormItemDecorator.fromXML(descElement);
                block.setDescriptionStyle(XmlTools.getIntAttribute(descElement, ATTR_STYLE, 0));
            }

            return block;
        }

    }

    /**
     * @param blockHandle
     * @return
     */
    public boolean isHiddenSubFormBlock(String blockHandle) {
        // Blank handles never match, and a null hiddenBlocks array makes ArrayUtils.contains
        // return false, so nothing is hidden.
        return StringUtils.isNotBlank(blockHandle) && ArrayUtils.contains(this.hiddenBlocks, blockHandle);
    }

    /**
     * @param blocks
     * @return
     */
    public List<FormBlock> filterHiddenSubFormBlocks(List<FormBlock> blocks) {
        // Builds a new list in the original order without the hidden blocks; the input list is not
        // modified.
        List<FormBlock> result = new ArrayList<FormBlock>(blocks.size());
        for (FormBlock b : blocks) {
            if (!isHiddenSubFormBlock(b.getHandle()))
                result.add(b);
        }
        return result;
    }

    /**
     * 子フォームで非表示にするフォームブロックのハンドルを空白またはカンマ区切りの文字列で設定する。
     * 
     * @param blockHandleList
     */
    public void setHiddenBlocks(String blockHandleList) {
        // Splits on spaces and commas and drops empty tokens, so "a, b,,c" gives {a,b,c}; null
        // input gives null.
        this.hiddenBlocks = StringUtils.split(blockHandleList, " ,");
    }

    /**
     * 子フォームで非表示にするフォームブロックのハンドルを空白区切りの文字列で取得する。
     * 
     * @return
     */
    public String getHiddenBlocks() {
        // Joined with spaces rather than the commas used in XML, e.g. {a,b} gives "a b", which
        // setHiddenBlocks accepts back.
        return StringUtils.join(this.hiddenBlocks, " ");
    }

    /**
     * 親フォームと同期する項目の設定を返す。
     * 
     * @return
     */
    public String getSynchronizeItemsExpression() {
        return this.synchronizeItems;
    }

    /**
     * 親フォームと同期する項目を設定する。
     * 
     * @param sync
     */
    public void setSynchronizeItemsExpression(String sync) {
        this.synchronizeItems = sync;
    }

    /**
     * テンプレートファイル名を取得します。
     * 
     * @return テンプレートファイル名
     */
    @Override
    public String getVelocityTemplateName(String type) {
        // The test is a substring search in one space-separated literal, so "edit", "view",
        // "banner-title" and "design-content" map to /template/smartdb/subform/block-<type>.vm,
        // e.g. "view" gives block-view.vm; types not found in the literal use the parent's
        // template.
        if ("edit view banner-title design-content".contains(type)) {
            return "/template/smartdb/subform/block-" + type + ".vm";
        } else {
            return super.getVelocityTemplateName(type);
        }
    }

    /**
     * @return バインダーオブジェクト
     */
    public Binder getSubFormBinder(SubFormData data) {
        if (data == null)
            return null;
        return data.getSubFormBinder(null, this);
    }

    /**
     * @return
     */
    Binder getSelectionTargetBinder() {
        // Resolves the configured target id; a null id or any exception from SmartdbUtil.getBinder
        // gives null instead of propagating.
        Long binderId = getSelectionTargetBinderId();
        if (binderId == null)
            return null;

        try {
            return new SmartdbUtil(null).getBinder(binderId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return
     */
    Long getSelectionTargetBinderId() {
        // Blank text or the value 0 means no target and gives null; otherwise the text goes
        // through Integer.parseInt, so "42" gives 42L, while non-numeric text throws
        // NumberFormatException to the caller.
        if (StringUtils.isBlank(selectionTargets))
            return null;
        long binderId = Integer.parseInt(selectionTargets);
        if (binderId == 0L)
            return null;
        return binderId;
    }

    /**
     * @return 選択されるバインダーを取得する。選択されるバインダーは "セレクションターゲット"のバインダーが該当する。
     */
    public Binder getFixedSubFormBinder() {
        // セレクションモードがfixedでない場合、バインダーは取得されない。
        if (!SubFormBlock.SELECTION_MODE_FIXED.equals(selectionMode)) {
            return null;
        }
        return getSelectionTargetBinder();
    }

    /**
     * @return サブフォームのセレクションプルダウンを取得する
     */
    public HtmlSelectElement getSubFormPulldown(long mainBinderId) {
        // セレクションモードが SelectionPulldownでない場合、ヌルを返す。
        if (!SubFormBlock.SELECTION_MODE_PULLDOWN.equals(selectionMode)) {
            return null;
        }

        // デフォルト状態
        HtmlSelectElement s = new HtmlSelectElement();
        // The placeholder option -1 is preselected, so a pulldown with no target binder or no
        // eligible children still has one entry.
        s.addOption(new Object[] { -1L, "------" });
        s.setSelected("-1");

        // Only pulldown mode reaches here; the direct children of the target root become the
        // choices.
        Binder root = getSelectionTargetBinder();
        if (root == null) {
            return s;
        }

        // ルートの子を取得する
        BinderList binders = new BinderDAO().findByParent(root.getId(), Integer.valueOf(1));
        // 名前順で並べなおす
        try {
            // If sorting by name fails the exception is ignored and the DAO order is kept.
            binders = BinderService.singleton.sortBinder(binders, new SortBean("name",
                    1));
        } catch (Exception e) {
        }

        // Create rights are checked against the account of the current request.
        Account account = SessionValidator.getRequestAccount();

        // A child is skipped if it is the main form's own binder or the account cannot create
        // documents in it; the rest are added as id/name options.
        for (Binder c : binders.getObjectList()) {
            // メインフォームと同一のバインダーは除外
            if (c.getId() == mainBinderId)
                continue;

            // 文書作成権限のないフォルダは除外
            if (!c.getAuthorityChecker(account).isDocumentCreatable())
                continue;

            s.addOption(new Object[] { c.getId(), c.getName() });
        }

        return s;
    }

    /**
     * @param mainRecord
     * @return
     */
    public HtmlSelectElement getSubFormPulldown(long mainBinderId, DataRecord mainRecord) {

        // Starts from the mode-dependent list; outside pulldown mode s is null and is returned as
        // is, and without a record the placeholder stays selected.
        HtmlSelectElement s = getSubFormPulldown(mainBinderId);
        if (s == null || mainRecord == null)
            return s;

        SubFormData d = findMyData(mainRecord);
        if (d == null)
            return s;

        Binder b = d.getSubFormBinder(null, this);
        if (b == null)
            return s;

        // Options are matched by the string form of the binder id, e.g. 42 becomes "42"; a binder
        // stored in the record but outside the target's children is appended so the current choice
        // still shows and is selected.
        String str_binderId = String.valueOf(b.getId());
        if (s.findOption(str_binderId) != null) {
            s.setSelected(str_binderId);
        } else {
            // セレクションターゲット配下ではなくても指定されているバインダの場合、
            // プルダウンに追加しておく
            s.addOption(new Object[] { b.getId(), b.getName() });
            s.setSelected(str_binderId);
        }

        return s;
    }

    /**
     * @param mainRecord
     * @return
     */
    private SubFormData findMyData(DataRecord mainRecord) {
        // The main record holds this block's data under the subform item id; a missing entry or
        // data of another type gives null.
        FormItemData data = mainRecord.getData(getSubFormItemId());
        if (data instanceof SubFormData) {
            return (SubFormData) data;
        } else {
            return null;
        }
    }

    /**
     * @return バインダーオブジェクト
     */
    public Binder getSubFormBinder(DataRecord mainRecord) {
        return getSubFormBinder(findMyData(mainRecord));
    }

    /**
     * @param mainRecord
     * @return
     * @throws Exception
     */
    public DataRecord getSubFormDataRecord(HttpServletRequest request, DataRecord mainRecord)
            throws Exception {

        {
            // The utility is bound to the request's account and is used both to reload the stored
            // document and to create a new one.
            SmartdbUtil u = new SmartdbUtil(SessionValidator.getAccount(request));

            SubFormData myData = findMyData(mainRecord);
            if (myData != null) {
                DataRecord _subRec = myData.getSubFormDataRecord(request, this);
                Binder subFormBinder = myData.getSubFormBinder(request, this);
                // Returns a record marked deleted when the subform binder exists but no record is
                // found for this data, or the binder has no cabinet. This branch must come first:
                // the next one dereferences _subRec, which is non-null there only because this
                // test failed.
                if ((_subRec == null && subFormBinder != null)
                        || (subFormBinder != null && subFormBinder.getSmartCabinet() == null)) {
                    // バインダーが削除された
                    DataRecordImpl r = new DataRecordImpl(0L, 0L);
                    r.setDeleted(true);
                    return r;
                } else if (subFormBinder != null && u.loadDocument(subFormBinder, _subRec.getRecordId()).getRecord() == null) {
                    // 文書が削除された
                    DataRecordImpl r = new DataRecordImpl(0L, 0L);
                    r.setDeleted(true);
                    return r;

                } else {
                    // Also reached when no binder is resolved, in which case _subRec is returned
                    // as is, possibly null.
                    return _subRec;
                }
            } else {
                // Without stored data a new document of the fixed target binder is built;
                // getFixedSubFormBinder returns null outside fixed mode or without a target.
                return u.newDocument(getFixedSubFormBinder(), false).getRecord();
            }
        }
    }

    /**
     * @param data
     * @return
     */
    public DataRecord getSubFormDataRecord(SubFormData data) {
        // data must not be null; unlike getSubFormBinder(SubFormData) there is no null check here.
        return data.getSubFormDataRecord(null, this);
    }


    /**
     * @param account
     * @param subFormBinder
     * @param subFormData
     * @return
     */
    public boolean isVisible(Account account, Binder subFormBinder, DataRecord subFormData) {
        // A missing record or binder means not viewable; any exception from the document authority
        // check also yields false.
        if (subFormData == null || subFormBinder == null) {
            return false;
        }
        BinderAuthorityChecker bac = subFormBinder.getAuthorityChecker(account);
        try {
            return bac.getDocumentAuthorityChecker(subFormData).isViewable();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * @param account
     * @param subFormBinder
     * @param subFormData
     * @return
     */
    public boolean isEditable(Account account, Binder subFormBinder, DataRecord subFormData) {
        // Same pattern as isVisible, but it asks for edit rights on the document.
        if (subFormData == null || subFormBinder == null) {
            return false;
        }
        BinderAuthorityChecker bac = subFormBinder.getAuthorityChecker(account);
        try {
            return bac.getDocumentAuthorityChecker(subFormData).isEditable();
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isDocumentCreable(Account account, Binder subFormBinder) {
        // A null binder or a failing authority check yields false; otherwise the binder-level
        // create right decides.
        if (subFormBinder == null) {
            return false;
        }
        BinderAuthorityChecker bac = subFormBinder.getAuthorityChecker(account);
        try {
            return bac.isDocumentCreatable();
        } catch (Exception e) {
        }
        return false;
    }
    
    public boolean hasItemInputErrors(DataRecord subRecord) {
        // Only a SmartFormException left by the record's validation is inspected; any other
        // exception, or none, counts as no input errors. subRecord must not be null.
        Exception validationException = subRecord.getValidationException();
        if (validationException instanceof SmartFormException) {
            return DocumentAction.hasItemInputError(subRecord, (SmartFormException) validationException);
        }
        return false;
    }
    
    public void addActionMessages(HttpServletRequest request, Binder subBinder, DataRecord subRecord) {
        Exception validationException = subRecord.getValidationException();
        if (validationException instanceof SmartFormException) {
            SmartFormException smartFormException = (SmartFormException) validationException;
            // Messages go into the Struts ActionMessages already stored in the request under the
            // Struts message key; if none is present nothing is added.
            ActionMessages actionMessages = (ActionMessages) (request.getAttribute("org.apache.struts.action.ACTION_MESSAGE"));
            if (actionMessages != null) {
                try {
                    SmartCabinet c = subBinder.getSmartCabinet();
                    // The sub binder's cabinet manager converts the exception into messages; a
                    // failure here is logged at info level and not propagated.
                    c.getManager().convertSmartFormException(c, actionMessages, smartFormException);
                } catch (Exception e) {
                    LogFactory.getLog(getClass()).info("failed to show subform validation error messages", e);
                }
            }
            
        }
        
    }




    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.impl.ContainerItem#copyLayoutBlock(jp.co.fenritia.insuite.smartcab.SmartForm)
     */
    public FormBlock copyLayoutBlock(SmartForm form) {
        return null;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.impl.ContainerItem#getContainerItem()
     */
    public FormItem getContainerItem() {
        // The container item is the same lazily created SubFormItem returned by getFormItems.
        return getSubFormItem();
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.FormBlock#getBannerStyle()
     */
    public String getBannerStyle() {
        return "background: url(images/brd/formdesign/bt_bg_02.gif) repeat-x top;";
    }

    /**
     * サブフォームのバージョン情報を取得する。
     * @param mainRecord 取得するサブフォームが含まれるレコード。
     * @return サブフォーム情報のバージョン情報。サブフォームが含まれない場合、nullを返す
     */
    public DataRecordVersion getSubFormRecordVersion(DataRecord mainRecord) {
        // Null when the main record holds no SubFormData for this block; otherwise the version
        // comes from that data.
        SubFormData data = findMyData(mainRecord);
        if (data == null) {
            return null;
        } else {
            return data.getSubFormRecordVersion();
        }
    }

	/**
	 * Display settings of the description, read from and written to the description element.
	 */
	private FormItemDecorator descriptionDecorator = new FormItemDecorator();

	/**
	 * Style code of the description; written only when it is 0 or more, and read with default 0.
	 */
	private int descriptionStyle;

	/**
	 * Handles of blocks hidden in the child form; null means none are hidden.
	 */
	private String[] hiddenBlocks;

	/**
	 * Expression naming the items synchronized with the parent form, stored verbatim in
	 * synchronize-subform-items.
	 */
	private String synchronizeItems;
	
	/** プルダウン表示位置 */
	private int alignPulldown;

	/** 必須入力 */
	private boolean mustInput;

	public FormItemDecorator getDescriptionDecorator() {
		return descriptionDecorator;
	}

	public void setDescriptionDecorator(FormItemDecorator descriptionDecorator) {
		this.descriptionDecorator = descriptionDecorator;
	}


	public int getDescriptionStyle() {
		return descriptionStyle;
	}

	public void setDescriptionStyle(int style) {
		descriptionStyle = style;
	}
	
	/**
	 * プルダウン表示位置を設定する。
	 * @param alignPulldown
	 */
	public void setAlignPulldown(int alignPulldown){
		this.alignPulldown = alignPulldown;
	}
	
	/**
	 * プルダウン表示位置を取得する。
	 * @return
	 */
	public int getAlignPulldown(){
		return alignPulldown;
	}
	
	/**
	 * style textalign プロパティの値を返す。
	 * 
	 */
	public String getTextAlignPulldown() {
		String retValue;
		// 0 maps to left, 1 to center, and every other value, e.g. 2 or -1, to right.
		switch (alignPulldown) {
		case 0:
			retValue = "text-align: left";
			break;
		case 1:
			retValue = "text-align: center";
			break;
		default:
			retValue = "text-align: right";
			break;
		}
		return retValue;

	}

	/**
	 * 必須入力設定値を設定する。
	 */
	public void setMustInput(boolean mustInput){
		this.mustInput = mustInput;
	}
	
	/**
	 * 必須入力設定値を取得する。
	 */
	public boolean isMustInput(){
		return mustInput;
	}
	
	/**
	 * サブフォームデータが未入力エラーか判定する。
	 */
	public boolean isMustInputError(DataRecord mainRecord){
		// Without SubFormData for this block there is nothing to check, so no error is reported.
		SubFormData d = findMyData(mainRecord);
		if(d != null){			
			return d.isMustInputError();
		}
		return false;
	}
	
	/**
	 * このサブフォームブロックが当該フォームの唯一のサブフォームブロックであるか判定する。
	 */
	public boolean isOnlySubform(){
		// Scans the form's blocks; another SubFormBlock counts only if it is a different instance
		// with a different id, so one with the same id is treated as this block. With no form the
		// block counts as the only one.
		SmartForm f = this.getForm();
		if(f != null){
			for(FormBlock b : f.getBlockList().getList() ){
				if( b instanceof SubFormBlock){
					if(( b != this) && (b.getId() != this.getId()) ){
						return false;
					}					
				}
			}				
		}
		return true;		
	}	

	public void calculateDynaChangeableItems(boolean isFirstTime,
			Account account, HttpFormParameters param, SmartCabinet cabinet,
			long recordId, DataRecordImpl currentRecord,
			DataRecordImpl submittedRecord,
			Map<FormItem, Object> dynaChangedItemList,
			Map<FormItem, Object> changedItemList, boolean isToSubmit,
			boolean itemFix, Collection<FormItem> formItemList) {		
	}


	public void setItemControlResultInfo(JSONArray dynaCalculateItemList,
			Binder binderSub, DataRecord record) {
	}
}
