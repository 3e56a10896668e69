/*
 * Runs the settings screen that turns a form block into a list-type block or back again, always
 * working on the form's editing copy kept in the session's temporary directory. checkAuthority
 * runs first and needs a valid session, an existing binder and the right to edit form settings.
 * edit loads the block, lists the items that a list block cannot hold, and prepares the block as a
 * list block for the screen; when the block is still simple, it makes an unsaved converted copy.
 * save makes the conversion for real in either direction. It swaps the new block in at the old
 * block's position, copies the submitted list settings, and creates or removes the fixed upper and
 * lower row blocks. It then saves the form.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype.action;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeBlockFactory;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

/**
 * 標準テーブルレイアウトの編集Action
 */
public class EditListBlockAction extends _BRDDispatchAction {
    
    /**
     * Prefix added to each extra property key copied onto a fixed row block, so a key "color" is
     * stored as "ex-color".
     */
    public static final String ATTR_EXTRA_PREFIX = "ex-";
    
    /**
     * Request attribute under which edit passes the list of items that the list block cannot hold.
     */
    public static final String NEED_DELETED_LISTITEMS = "needDeletedListItems";
    
    /**
     * デフォルトメソッド取得
     */
    @Override
    public String defaultFunctionName() {
        return "edit";
    }
    
    /**
     * ブロック編集画面アクセス
     */
    @SuppressWarnings("unchecked")
    public ActionForward edit(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Uses the same binder, cabinet and editing-copy lookup as save; a missing cabinet is
        // thrown as a BinderException, while a form that cannot be read is reported as
        // formNotFound.
        Account account = SessionValidator.getRequestAccount();
        EditListBlockForm actionForm = (EditListBlockForm) _actionForm;
        
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        SmartForm smartForm = null;
        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            String msg = "Failed to fetch SmartCabinet object of binderId="
                    + String.valueOf(binder.getId());
            log.error(msg);
            throw new BinderException(msg, 0);
        }
        try {
            smartForm = loadEditingForm(request, actionForm.getBinderId());
        } catch (Exception e) {
            log.warn("maybe current session has been cleared", e);
            throw new ActionErrorException("EditForm.message.formNotFound",
                    "BRD");
        }
        if (smartForm == null) {
            log.error("Cannot fetch form object.");
            return mapping.findForward("error");
        }
        //編集対象のブロックを取得
        FormBlock block = smartForm.getBlockList().getBlock(
                actionForm.getBlockId());
        
        // Collects every item that is neither null nor a Null spacer and whose type is not in the
        // supported list; the screen gets them as the items that would be dropped by a conversion.
        List<FormItem> needDeletedItems = new ArrayList<FormItem>();
        for (FormItem item : block.getFormItems()) {
            if (item != null && 
                    !(item instanceof NullItem)  &&
                    !ArrayUtils.contains(BRD.LISTTYPE_SUPPORTED_ITEMS, item.getTypeDescriptor()))
                needDeletedItems.add(item);
        }
        request.setAttribute(NEED_DELETED_LISTITEMS, needDeletedItems);
        
        if (block instanceof ListTypeLayoutBlock) {
            // Marks the form so that save treats a submitted block as a list block.
            actionForm.setListBlock(true);
            
            //編集・削除を許可していない場合は、EditTypeとDeleteTypeをデフォルトに戻す
            if (!((ListTypeLayoutBlock)block).isAllowEdit())
                ((ListTypeLayoutBlock)block).setEditType(0);
            // When edits or deletes are not allowed, the edit and delete types go back to 0 on the
            // in-memory block, so the screen shows the default choice.
            if (!((ListTypeLayoutBlock)block).isAllowDelete())
                ((ListTypeLayoutBlock)block).setDeleteType(0);
        } else if (block instanceof SimpleLayoutBlock) {
            // A simple block is marshalled to DOM and rebuilt as a list block only for display,
            // with edit and delete type 1; this copy is not put into the form, and save converts
            // the original again.
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
            Document dom = domBuilder.newDocument();
            block = new ListTypeBlockFactory().createInstance(smartForm, ((SimpleLayoutBlock)block).marshalizeBlock(dom));
            ((ListTypeLayoutBlock)block).setEditType(1);
            ((ListTypeLayoutBlock)block).setDeleteType(1);
        }
        
        // Both branches leave a list block here; the form bean carries it to the edit view.
        actionForm.setBlock((ListTypeLayoutBlock)block);
        
        return mapping.findForward("edit");
    }
    
    /**
     * ブロック編集データ保存
     */
    public ActionForward save(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loads the binder, cabinet and editing copy in the same way as edit, with the same
        // errors.
        Account account = SessionValidator.getRequestAccount();
        EditListBlockForm actionForm = (EditListBlockForm) _actionForm;
        
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        SmartForm smartForm = null;
        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            String msg = "Failed to fetch SmartCabinet object of binderId="
                    + String.valueOf(binder.getId());
            log.error(msg);
            throw new BinderException(msg, 0);
        }
        try {
            smartForm = loadEditingForm(request, actionForm.getBinderId());
        } catch (Exception e) {
            log.warn("maybe current session has been cleared", e);
            throw new ActionErrorException("EditForm.message.formNotFound",
                    "BRD");
        }
        if (smartForm == null) {
            log.error("Cannot fetch form object.");
            return mapping.findForward("error");
        }
        //編集対象のブロックを取得
        FormBlock block = smartForm.getBlockList().getBlock(
                actionForm.getBlockId());
        
        ListTypeLayoutBlock _block = null;
        // isListBlock comes from the submitted form: true keeps or makes a list block, false turns
        // a list block back into a simple one.
        if (actionForm.isListBlock()) {
            //もとのブロックがListTypeLayoutBlock以外の場合、未対応のアイテムをNullに置き換え、
            //他のアイテムのIDを振りなおした後に、ListTypeLayoutBlockに変換する
            if (block instanceof ListTypeLayoutBlock) {
                _block = (ListTypeLayoutBlock)block;
            } else {
                // Converts a simple block in place before it is rebuilt as a list block.
                for (FormItem item : block.getFormItems()) {
                    SimpleLayoutBlock listBlock = (SimpleLayoutBlock)block;
                    if (item != null && 
                            !(item instanceof NullItem)  &&
                            !ArrayUtils.contains(BRD.LISTTYPE_SUPPORTED_ITEMS, item.getTypeDescriptor())) {
                        // An unsupported item is swapped for a Null spacer spanning 1×1, so the
                        // grid of columns keeps its shape.
                        FormItem nullItem = smartForm.getFactory().createFormItem(smartForm, listBlock, "Null");
                        listBlock.replateItem(item.getId(), nullItem, 1, 1);
                    }
                    // Every item that is not null, a spacer, a label or a design image or link
                    // gets a new id from the form.
                    if (!(item instanceof NullItem)  
                            && item != null
                            && !(item instanceof DesignImageItem)
                            && !(item instanceof DesignLinkItem)
                            && !(item instanceof LabelItem)
                            ) {
                        //Null・ラベル・デザイン要素以外はIDを振りなおす
                        item.setId(smartForm.getNextItemId());
                    }
                }
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
                Document dom = domBuilder.newDocument();
                // The renumbered simple block is marshalled and rebuilt as a list block through
                // the list block factory.
                _block = (ListTypeLayoutBlock)new ListTypeBlockFactory().createInstance(smartForm, ((SimpleLayoutBlock)block).marshalizeBlock(dom));
                
                // The new list block gets a new container item id, which ListTypeItem later uses
                // as its own id.
                _block.setContainerItemId(smartForm.getNextItemId());
                //元のSimpleBlockを削除し、変換後のListTypeBlockを挿入する
                FormBlockList blockList = smartForm.getBlockList();
                // Inserts the new block before the block that now holds the old index, which is
                // the block that followed the removed one, or passes 0 when the removed block was
                // last; if the old block is not in the list, nothing is swapped.
                int index = blockList.getList().indexOf(block);
                if (index >= 0) {
                    blockList.removeBlock(block);
                    blockList.addBlock(index >= blockList.getList().size() ? 0 : blockList.getList().get(index).getId(), _block);
                }
                //モバイルレイアウトの設定
                _block.setMobileLayout(1);
            }
            
            // Copies the submitted list settings and fixed-row choice onto the kept or converted
            // block before the form is saved.
            setListBlockPropertiesFromBean(actionForm, smartForm, _block);
            
            smartForm.save(account);
            
        } else {
            // Turning a simple block into a simple block does nothing, and nothing is saved.
            if (block instanceof ListTypeLayoutBlock) {
                for (FormItem item : block.getFormItems()) {
                    if (item instanceof NullItem)
                        continue;
                    // Each item except Null spacers gets a new id before the list block is
                    // marshalled into a simple one.
                    item.setId(smartForm.getNextItemId());
                }
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
                Document dom = domBuilder.newDocument();
                // Rebuilds a plain simple block from the marshalled list block, then swaps it in
                // with the same index rule as the list conversion above.
                SimpleLayoutBlock newBlock = SimpleLayoutBlock.createInstanceFromDomElement(smartForm, ((SimpleLayoutBlock)block).marshalizeBlock(dom));
                //元のListBlockを削除し、変換後のSimpleLayoutBlockを挿入する
                FormBlockList blockList = smartForm.getBlockList();
                int index = blockList.getList().indexOf(block);
                if (index >= 0) {
                    blockList.removeBlock(block);
                    blockList.addBlock(index >= blockList.getList().size() ? 0 : blockList.getList().get(index).getId(), newBlock);
                }
                smartForm.save(account);
            }
        }
        
        // Every path that ends normally goes to the refresh forward, whether or not anything was
        // saved.
        return mapping.findForward("refresh");
    }
    
    /**
     * 固定表示行用の空のブロック挿入処理
     * @param form
     * @param posId
     * @param columns
     * @return
     * @throws Exception
     */
    private SimpleLayoutBlock insertNewLayoutBlock(
            SmartForm form, int posId, int columns) throws Exception {
        // Builds an empty simple block with a new block id and one Null spacer per column, each
        // with a new item id; for example 3 columns give 3 spacers.
        SimpleLayoutBlock block = new SimpleLayoutBlock(form);
        //列数分のスペース("Null"アイテム)を生成
        SmartFormFactory smartFormFactory = form.getFactory();
        block.setId(form.getNextBlockId());
        block.setColumns(columns);
        for (int i = 0; i < columns; i++) {
            FormItem item = smartFormFactory.createFormItem(form, block, "Null");
            if (item != null) {
                item.setId(form.getNextItemId());
                // Each spacer goes in at position 0; since all of them are alike, the order does
                // not matter.
                block.insertItem(0, item, 1, 1);
            }
        }
        // Adds the block to the form at posId; the fixed row callers always pass 0.
        form.getBlockList().addBlock(posId, block);
        return block;
    }
    
    /**
     * リストブロックのプロパティーのセッティング
     * @param actionForm
     * @param smartForm
     * @param block
     * @throws Exception
     */
    private void setListBlockPropertiesFromBean(EditListBlockForm actionForm, SmartForm smartForm, ListTypeLayoutBlock block) throws Exception {

        // The block bound from the request carries the submitted values, and they are copied onto
        // the block that lives in the form.
        ListTypeLayoutBlock _block = actionForm.getBlock();
        if (actionForm.isListBlock()) {
            //リスト用のブロックの場合は、通常保持しているプロパティに加え、リスト用の
            //固有のプロパティを保存
            block.setDisplayType(_block.getDisplayType());
            block.setSortType(_block.getSortType());
            // Saving as a list block always turns edit and delete on; the chosen types then say
            // how they behave.
            block.setAllowEdit(true);
            block.setAllowDelete(true);
            block.setEditType(_block.getEditType());
            block.setDeleteType(_block.getDeleteType());
            block.setDisplayOneRowWhenNoData(_block.isDisplayOneRowWhenNoData());
            
            // Fixed display rows were asked for in the submitted settings.
            if (_block.getDisplayFixedRow() == 1) {
                // Fixed blocks are created only when both ids are 0, so saving again with fixed
                // rows on does not add more of them.
                if (block.getUpperFixedBlockId() == 0 && block.getLowerFixedBlockId() == 0) {
                    //固定表示行が指定され、固定ブロックのIDがともに0のとき、上下の固定ブロックを作成する
                    
                    block.setDisplayFixedRow(1);
                    // Each fixed block gets as many spacer columns as the list block has columns,
                    // and is tied to the list by id and by reference.
                    SimpleLayoutBlock upperFixedBlock = insertNewLayoutBlock(smartForm, 0, block.getColumns());
                    setToBlockProperties(upperFixedBlock, block);
                    block.setUpperFixedBlockId(upperFixedBlock.getId());
                    block.setUpperFixedBlock(upperFixedBlock);

                    SimpleLayoutBlock lowerFixedBlock = insertNewLayoutBlock(smartForm, 0, block.getColumns());
                    setToBlockProperties(lowerFixedBlock, block);
                    block.setLowerFixedBlockId(lowerFixedBlock.getId());
                    block.setLowerFixedBlock(lowerFixedBlock);
                }
                
                //固定表示行が存在する場合、プロパティを設定
                if (block.getUpperFixedBlockId() != 0) {
                   setToBlockProperties((SimpleLayoutBlock)block.getUpperFixedBlock(), block);
                }
                // The fixed blocks are given the list block's current display, access and extra
                // properties again on each save, so later changes reach them.
                if (block.getLowerFixedBlockId() != 0) {
                    setToBlockProperties((SimpleLayoutBlock)block.getLowerFixedBlock(), block);
                }
            } else {
                //固定表示行を外した場合に上下の固定ブロックを削除する
                if (block.getUpperFixedBlockId() != 0 && block.getLowerFixedBlockId() != 0) {
                    // Fixed blocks are removed only when both ids are set; if just one is set,
                    // both it and the display flag stay.
                    block.setDisplayFixedRow(0);

                    // Each fixed block is removed from the form by id, and the id and reference on
                    // the list block are cleared, so later saves see no fixed rows.
                    smartForm.getBlockList().removeBlock(block.getUpperFixedBlockId());
                    block.setUpperFixedBlockId(0);
                    block.setUpperFixedBlock(null);

                    smartForm.getBlockList().removeBlock(block.getLowerFixedBlockId());
                    block.setLowerFixedBlockId(0);
                    block.setLowerFixedBlock(null);
                }
            }
        }
    }


    /**
     * 保存時の固定表示行のプロパティ設定
     * @param fixedBlock
     * @param block
     * @throws Exception
     */
    private void setToBlockProperties(SimpleLayoutBlock fixedBlock, ListTypeLayoutBlock block) throws Exception {
        // Copies the frame, width, display, display control and per-block create, view, edit,
        // print and CSV export rules from the list block, so that its fixed rows follow the same
        // visibility and access as the list.
        fixedBlock.setFrameStyle(block.getFrameStyle());
        fixedBlock.setBlockWidth(block.getBlockWidth());
        fixedBlock.setUseDisplayOption(block.isUseDisplayOption());
        fixedBlock.setDisplayBlock(block.isDisplayBlock());
        
        //表示制御
        fixedBlock.setDisplayControll(block.isDisplayControll());
        fixedBlock.setDisplayControllViewables(block.getDisplayControllViewables());
        
        //ブロックごとの詳細アクセス権限設定
        fixedBlock.setRestrictCreateFlag(block.isRestrictCreate());
        fixedBlock.setCreatableGroups(block.getCreatableGroups());
        
        fixedBlock.setRestrictViewFlag(block.isRestrictView());
        fixedBlock.setViewableGroups(block.getViewableGroups());
        // The view and edit condition filters are read with a null argument and copied together
        // with their operator and parameters.
        fixedBlock.setViewableConditionFilter(block.getViewableConditionFilter(null), block.getViewableConditionOperator(), block.getViewableConditionParams());

        fixedBlock.setRestrictEditFlag(block.isRestrictEdit());
        fixedBlock.setEditableGroups(block.getEditableGroups());
        fixedBlock.setEditableConditionFilter(block.getEditableConditionFilter(null), block.getEditableConditionOperator(), block.getEditableConditionParams());
        
        //拡張プロパティを設定
        if (block.getExtraProperties().size() > 0) {
            // Only entries whose key and value are both non-null are copied, each under the "ex-"
            // prefix.
            for (String key : block.getExtraProperties().keySet()) {
                String val = block.getExtraProperties().get(key);
                if (key != null && val != null) {
                    fixedBlock.setExtraProperty(ATTR_EXTRA_PREFIX + key, val);
                }
            }
        }
        fixedBlock.setRestrictPrintFlag(block.isRestrictPrint());
        fixedBlock.setPrintableGroups(block.getPrintableGroups());
                   
        fixedBlock.setRestrictCsvExportFlag(block.isRestrictCsvExport());
        fixedBlock.setCsvExportableGroups(block.getCsvExportableGroups());
    }
  
    
    /**
     * 対象フォーム取得
     * @param request
     * @param binderId
     * @return
     * @throws Exception
     */
    protected static SmartForm loadEditingForm(HttpServletRequest request, long binderId) throws Exception {
        // Reads the editing copy from the session's temporary directory and not from the stored
        // form; the path comes from editingCopyFilename.
        Session session = SessionValidator.getSession(request);
        SmartCabinetManager cabman = CAB.getInstance().getSmartCabinetManager();
        SmartFormFactory formFactory = cabman.getFormFactory();
        return formFactory.createInstance(editingCopyFilename(session, binderId), true);
    }

    protected static String editingCopyFilename(Session session, long binderId) {
        // Builds the path of the editing copy, for example binder 42 gives
        // "<tempdir>/.brd_form_42.xml".
        return session.getTemporaryDirname() + "/.brd_form_" + String.valueOf(binderId) + ".xml";
    }

    
    /**
     * 権限チェック。
     */
    @Override
    protected ActionForward checkAuthority(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String method) throws Exception {
        // With no valid session, the request URI is kept as originalUrl and the request goes to
        // noSession.
        Session session = SessionValidator.verifySession(request);
        if (session == null) {
            request.setAttribute("originalUrl", request.getRequestURI());
            return mapping.findForward("noSession");
        }
        Account account = SessionValidator.getRequestAccount();
        EditListBlockForm actionForm = (EditListBlockForm) form;

        // A missing binder is raised as noBinder.
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        if (binder == null) {
            throw new ActionErrorException("Document.message.noBinder",
                    "BRD");
        }

        BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(account);
        // Users who cannot edit the form settings of this binder get accessDenied.
        if (!authorityChecker.isSettingFormEditable()) {
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }
        // Returns null when every check passes.
        return null;
    }
}
