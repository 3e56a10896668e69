/*
 * Runs the form designer for a binder as a Struts dispatch action that edits a per-session copy of
 * the form definition and later writes that copy over the binder's stored definition. A GET
 * request starts fresh: it copies the stored form, loads a backup, or builds an empty form. Other
 * requests reload the copy, apply the posted item properties and cell layout, run one layout
 * operation (rows, columns, blocks, item copy) and save the copy again. Most dispatch methods call
 * edit first and then forward or redirect, so edit is where the copy changes. Commit runs under a
 * per-binder lock and checks the definition file's timestamp, cache column types, item cycles and
 * item changes, any of which can send the user to a confirmation page instead of saving. Data
 * reaches the JSP and the confirmation screen only through request attributes and the form bean.
 */
package jp.co.fenritia.hibiki.smartdb.editform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonUtil;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemManager;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewColumnImpl;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemVertex;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.action.ExportDefinitionsAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.InputLayoutDAO;
import jp.co.fenritia.insuite.brd.form.FormDesignForm;
import jp.co.fenritia.insuite.brd.service.BinderDefinitionBackupUtil;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ResponseWrapper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The action keeps only static fields; all editing state lives in the form bean, the request
 * attributes and the session's temporary XML file.
 */
public class FormDesignAction extends HibikiDispatchAction {
	private static Log log = LogFactory.getLog(FormDesignAction.class);

	/**
	 * Request attribute names under which the loaded binder and the form to render are published
	 * for the JSP.
	 */
	private static final String REQ_BINDER = "binder";
	private static final String REQ_SMART_FORM = "smartForm";
	
	public static final String REQ_ACTION_FORM = "actionForm";
	/**
	 * Carries the definition file's last-modified time as a string, or "-1" when the file does not
	 * exist, from page to page; checkConflict compares the posted value against the file on
	 * commit.
	 */
	public static final String TIME_FOR_FORM_CONFLICT_CHECK = "timeForFormConflictCheck";
	public static final String REQ_CUSTOM_FORM_DESGIN_BUTTON = "customFormDesignButton";
	
	/**
	 * Set to true by the commit checks to send the user to the confirmation page instead of
	 * finishing the save.
	 */
	public static final String GO_CONFIRM = "goConfirm";
	/**
	 * Request attribute keys for the sorted item and subform lists that itemChanged builds by
	 * comparing the editing copy with the saved form.
	 */
	public static final String DELETED_ITEMS = "deletedItems";
	public static final String ADDED_ITEMS = "addedItems";
	public static final String ERROR_MASTER_ITEMS = "errorMasterItems";
	public static final String DELETED_SUBFORMS = "deletedSubForms";
	public static final String ADDED_SUBFORMS = "addedSubForms";
	public static final String COINCIDED_ITEMS = "coincidedItems";
	
	/**
	 * Keys for list-type blocks added or removed by the edit and for items whose type a list-type
	 * block does not support.
	 */
	public static final String DELETED_LISTBLOCKS = "deletedListBlocks";
	public static final String ADDED_LISTBLOCKS = "addedListBlocks";
	public static final String NOT_SUPPORTED_LISTITEMS = "notSupportedListItems";
	public static final String ATTR_EXTRA_PREFIX = "ex-";
	
	/**
	 * Holds the item dependency cycles found by FormItemGraph when a commit is refused because of
	 * them.
	 */
	public static final String CYCLES = "cycles";
	
	public String defaultFunctionName() {
		return "edit";
	}
	//レイアウト定義からcell名が示す項目IDを取り出す
	private int getItemIdFromLayout(String layout, String cell) {
		int itemId = 0;

		// viewLayoutOrgDefからセルの座標に従って定義を抜き出す
		String[] kvtoks = layout.split(","); // 位置の定義はカンマ区切り
		for (String kvtok : kvtoks) {
			String[] kv = kvtok.split("="); // キーと値はイコールで区切る
			if (kv.length == 2) {
				try {
					if (cell.equalsIgnoreCase(kv[0]) ){
						itemId = new Integer(kv[1].substring(5)).intValue();
						return itemId;
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		return  itemId;
	}
	//フォーム定義から項目IDを持つFormItemを取り出す
	private FormItem getFormItem(SmartForm smartForm, int itemId) {

		for (FormBlock targetBlock : smartForm.getBlockList().getList()) {
			if (targetBlock instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;
				for (int i = 0; i < block.getItemCellList().size(); i++) {
					SimpleLayoutBlock.FormItemCell c = block
							.getItemCellList().get(i);
					FormItem item = c.getFormItem();
					if (! (item instanceof NullItem)) {
						if (itemId == item.getId()) {
							return item;
						}
					}
				}
			}else if (targetBlock instanceof MetaBlock) {
				MetaBlock block = (MetaBlock) targetBlock;
				for (FormItem item : block.getFormItems()) {
					if (! (item instanceof NullItem)) {
						if (itemId == item.getId()) {
							return item;
						}
					}
				}
			}
		}
		return null;
	}
	//セルのインデックスから行情報を計算する
	private int GETROW(int idx, int columns) {
		int row = idx / columns + 1 ;
		return row;
	}
	//セルのインデックスから列情報を計算する
	private int GETCOL(int idx, int columns) {
		int row = idx % columns + 1 ;
		return row;
	}
	//セル情報からセル名を生成する
	private String getCellName(SimpleLayoutBlock block ,int idx) {
		String cell = "";
		String blockId = new Integer(block.getId()).toString();
		int row = GETROW(idx, block.getColumns());
		int col = GETCOL(idx, block.getColumns());

		cell = "cell_" + blockId + "_" + new Integer(row).toString() + "_" + new Integer(col).toString();

		return cell;
	}
	//未使用のセルの位置取得
	private String getEmptyCell(SmartForm smartForm, int blockId, int[] params ) {

		String cell = null;
		SimpleLayoutBlock FindBlock = null;
		int idx = -1;

		// Reset first so a caller reusing the array never sees values from an earlier scan.
		params[2] = -1;
		params[1] = -1;
		params[0] = -1;

		for (FormBlock targetBlock : smartForm.getBlockList().getList()) {
			if (targetBlock instanceof SimpleLayoutBlock && targetBlock.getId() == blockId) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;
				for (int i = 0; i < block.getItemCellList().size(); i++) {
					SimpleLayoutBlock.FormItemCell c = block
							.getItemCellList().get(i);
					FormItem item = c.getFormItem();
					// Row and column are written for every cell visited, not only the empty one,
					// so after the loop they describe the last cell checked.
					params[0] = GETROW(i ,block.getColumns());
					params[1] = GETCOL(i ,block.getColumns());

					if (item instanceof NullItem ) {
						//未使用セル
						idx     = i;
						FindBlock = block;
						params[2] =  i;

						break;//for枝抜け
					}
				}
				if(idx != -1) {
					break;//for枝抜け
				}
			}
		}
		if(idx != -1) {
			cell = getCellName(FindBlock ,idx);
		}
		return  cell;
	}

	/**
	 * Reads the block ID from a four-part cell name, e.g. "cell_4_3_2" gives 4; anything else,
	 * such as a bare item ID, gives 0.
	 */
	private int getBlockId(String cell){
		int blockId = 0;
		// ブロックIDはセル名に含まれている
		String[] toks = cell.split("_");
		if (toks.length == 4) {
			blockId = Integer.parseInt(toks[1]);
		}
		return blockId;
	}

	/**
	 * Clones an item into the given block under the next free item ID of the form; the ID is set
	 * again after cloning so the copy always carries the new ID. A null source gives null, and the
	 * source must be an AbstractFormItem or the cast fails.
	 */
	private FormItem duplicateFormItem(SmartForm smartForm, FormBlock block, FormItem sourceItem) {
		if(sourceItem == null) return null;

		AbstractFormItem orgItem = (AbstractFormItem) sourceItem;
		// コピー先のcloneFormItemを呼び出す
		int newItemId = smartForm.getNextItemId();
		FormItem item = orgItem.cloneFormItem(smartForm, block, newItemId);
		item.setId(newItemId);
		return item;
	}

	/**
	 * Duplicates the item named by the posted param, which is either a cell name or a bare item
	 * ID, into the first empty cell of the same block. If the block is full a row is appended and
	 * the search repeated, so the new row's first cell is used. When the param holds no block ID,
	 * the copy goes to the meta block instead.
	 */
	public void copyItem(SmartForm smartForm, FormDesignForm actionForm) throws Exception {

		String srcCell = actionForm.getParam();
		int srcBlockId = getBlockId(srcCell);

		int[] pos = new int[3];
		String dstCell = getEmptyCell(smartForm, srcBlockId,pos);
		if (dstCell == null) {
			// 空きセルがないため行を追加
			int[] params = {srcBlockId, pos[0]};
			insertRow(smartForm, params);

			dstCell = getEmptyCell(smartForm, srcBlockId,pos);
		}

		// The posted layout has already been applied by saveLayout at this point, so looking the
		// cell up in it finds the item the user sees there.
		String layout = actionForm.getLayoutDef();

		int itemId = 0;
		if (srcCell != null && srcCell.startsWith("cell_")) {
			itemId = getItemIdFromLayout(layout, srcCell);
		} else {
			// セルで指定されていないので、項目IDとみなす
			try {
				// A bare item ID has no block part, so srcBlockId is 0 and the copy falls through
				// to the meta block below.
				itemId = Integer.parseInt(srcCell);
			} catch (NumberFormatException e) {
				// パラメータがnullか数字じゃない
			}
		}

		FormItem formItem = getFormItem(smartForm, itemId);

		// pos[2] is the free cell index from the last getEmptyCell call, or -1 when none was
		// found.
		int idx = pos[2];
		FormBlock block = smartForm.getBlockList().getBlock(srcBlockId);
		if (block == null) {
			// With no layout block for the ID, the copy is added to the meta block rather than
			// placed in a cell.
			block = BinderService.singleton.getMetaBlock(smartForm);
		}
		FormItem newFormItem = duplicateFormItem(smartForm, block, formItem);
		if (block instanceof SimpleLayoutBlock) {
			((SimpleLayoutBlock)block).replaceItemByIndex(idx, newFormItem, 1, 1);
		} else if (block instanceof MetaBlock) {
			((MetaBlock)block).addItem(newFormItem);
		}

	}

	/**
	 * Saves the current designer state through edit, then redirects to the item editor for the
	 * chosen cell; a missing param becomes an empty cell value. Null is returned because the
	 * redirect has already committed the response.
	 */
	public ActionForward addItem(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		// Must run before the redirect so pending layout changes reach the editing copy that the
		// item editor loads.
		this.edit(mapping, baseForm, request, response);

		String cell = null;
		FormDesignForm actionForm = getActionForm(baseForm, request);
		String param = actionForm.getParam();
		if (param != null) {
			cell = param;
		} else  {
			cell = "";
		}
		ResponseWrapper.sendAbsoluteRedirect(response, "BRDEditFormItem.do?binderId="
				+ actionForm.getBinderId() + "&cell=" + cell);
		return null;
	}

	/**
	 * Saves the designer state, then redirects to the column property view. param is
	 * "blockId,columnId"; any other number of parts leaves both at -1, while non-numeric parts
	 * throw NumberFormatException.
	 */
	public ActionForward editColumnProp(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception{

		this.edit(mapping, baseForm, request, response);

		int blockId = -1;
		int colId   = -1;
		FormDesignForm actionForm = getActionForm(baseForm, request);
		String param = actionForm.getParam();
		if (param != null) {
			String[] t =param.split(",");
			if (t.length == 2) {
				blockId = Integer.parseInt(t[0]);
				colId   = Integer.parseInt(t[1]);
			}
		}

		ResponseWrapper.sendAbsoluteRedirect(response, "BRDEditForm.do?view=columnProp"+ "&binderId="
				+ actionForm.getBinderId() + "&blockId=" + blockId + "&param=" + colId);
		return null;
	}
	/**
	 * Same as editColumnProp but for a row: param "blockId,rowId" is split and passed on as
	 * blockId and param, with -1 for a malformed pair.
	 */
	public ActionForward editRowProp(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception{

		this.edit(mapping, baseForm, request, response);

		int blockId = -1;
		int rowId   = -1;
		FormDesignForm actionForm = getActionForm(baseForm, request);
		String param = actionForm.getParam();
		if (param != null) {
			String[] t =param.split(",");
			if (t.length == 2) {
				blockId = Integer.parseInt(t[0]);
				rowId   = Integer.parseInt(t[1]);
			}
		}

		ResponseWrapper.sendAbsoluteRedirect(response, "BRDEditForm.do?view=rowProp"+ "&binderId="
				+ actionForm.getBinderId() + "&blockId=" + blockId + "&param=" + rowId);


		return null;
	}
	/**
	 * Saves the designer state and shows the preview. The edited flag is read before edit and
	 * restored after it, because edit marks the form as edited for most operations and a preview
	 * alone should not change that flag.
	 */
	public ActionForward preview(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception{

		FormDesignForm actionForm = getActionForm(baseForm, request);
		boolean bEdited = actionForm.isEdited();
		edit(mapping, baseForm, request, response);

		actionForm.setScrollPosition(0);
		actionForm.setEdited(bEdited);

		return mapping.findForward("preview");
	}
	/**
	 * Runs the normal preview for its side effects and ignores its forward in favour of the mobile
	 * view.
	 */
	public ActionForward previewMobileMode(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		preview(mapping, baseForm, request, response);
		return mapping.findForward("preview-mobile");
	}

	/**
	 * Handles the save button. edit, seeing the commit function, tries to write the definition;
	 * afterwards the editing copy is reloaded and any list-type block holding an item type outside
	 * LISTTYPE_SUPPORTED_ITEMS sends the user to the confirmation page. The cancel flag, a
	 * GO_CONFIRM request from the checks, or a preview op each pick a different forward in that
	 * order.
	 */
	public ActionForward commit(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception{
		FormDesignForm actionForm = getActionForm(baseForm, request);
		actionForm.setScrollPosition(0);

		// Audit fields are set before edit so a commit that succeeds inside edit is recorded as a
		// form update of this binder.
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
				"formUpdate", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(actionForm.getBinderId()), "BRD");

		ActionForward forward = edit(mapping, baseForm, request, response);
		//リスト型ブロックに非対応の項目があるか調べる
		List<FormItem> needDeleteItemsList = new ArrayList<FormItem>();
		Binder binder = getBinder(actionForm, request);
		// Reloaded here because the copy edit returned is not kept; the scan looks at what was
		// last saved to the temporary file.
		SmartForm smartForm = EditFormAction.loadEditingForm(request, binder.getId());
		for(FormBlock block : smartForm.getBlockList().getList()){
			if("ListTypeLayoutBlock".equals(block.getTypeDescriptor())){
				for(FormItem item : block.getFormItems()){
					if(item !=null && !(item instanceof NullItem) && !ArrayUtils.contains(BRD.LISTTYPE_SUPPORTED_ITEMS, item.getTypeDescriptor())) {
						needDeleteItemsList.add(item);
					}
				}
			}
		}
		if(needDeleteItemsList != null && needDeleteItemsList.size() >0){
			request.setAttribute(NOT_SUPPORTED_LISTITEMS, needDeleteItemsList);
			return mapping.findForward("confirm");
		}

		if (actionForm.isUseCancel()) {
            return mapping.findForward("refresh");
        }

		//確認画面にリダイレクト
		Boolean goConfirm = (Boolean)request.getAttribute(GO_CONFIRM);
		// Going to confirmation means no update happened yet, so the operation field is removed
		// and no form update is audited for this request.
		if(goConfirm != null && goConfirm == true) {
			AuditUtil.removeAuditFieldFromRequest(request, AuditConfig.AuditField.operation, "BRD");
			return mapping.findForward("confirm");
		}
		if("preview".equals(actionForm.getOp())) {
			return mapping.findForward("preview");
		}

		return  forward;
	}

	/**
	 * Handles the save confirmed on the confirmation page. edit runs with the confirmCommit
	 * function, which writes the definition without the item-change checks, replacing unsupported
	 * list-block items and clearing common-item references. A definition lock returns to the
	 * confirmation page; otherwise the added and removed item IDs and an OK result are audited.
	 */
	public ActionForward confirmCommit(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception{

		FormDesignForm actionForm = getActionForm(baseForm, request);
		actionForm.setScrollPosition(0);

		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
				"formUpdate", "BRD");
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
				String.valueOf(actionForm.getBinderId()), "BRD");

		edit(mapping, baseForm, request, response);

		if (request.getAttribute("defLocked") != null)  {
			return mapping.findForward("confirm");
		}

		setItemsAuditLog(request);
		AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
			AuditBean.OperationResult.OK, "BRD");

		return mapping.findForward("edit");
	}
	/**
	 * When the meta block's title item is missing or a Null placeholder, its titleItem property
	 * becomes "0"; updateTableView and updateFilter use that "0" to drop title sorting and title
	 * filters after a commit.
	 */
	private void checkDocTitleItem(SmartForm smartForm) {
		MetaBlock metaBlock = BinderService.singleton.getMetaBlock(smartForm);
		if(metaBlock != null ) {
			FormItem titleItem = BinderService.singleton.getTitleItem(smartForm);
			if(titleItem == null || titleItem instanceof NullItem) {
				metaBlock.setProperty("titleItem", "0");
			}
		}
	}

	/**
	 * Builds the audit target list from the lists itemChanged stored: removed IDs with "-", added
	 * IDs with "+", e.g. removed 12 and added 15 give {"-12", "+15"}. Nothing is set unless audit
	 * logging is on.
	 */
	private void setItemsAuditLog(HttpServletRequest request) {
		if (AuditUtil.isLogEnabled()) {
			@SuppressWarnings("unchecked")
			List<FormItem> deletedItems = (List<FormItem>) request.getAttribute(DELETED_ITEMS);
			@SuppressWarnings("unchecked")
			List<FormItem> addedItems = (List<FormItem>) request.getAttribute(ADDED_ITEMS);
			List<String> idList = new ArrayList<String>();
			if (deletedItems != null) {
				for (FormItem item : deletedItems) {
					idList.add("-" + item.getId());
				}
			}
			if (addedItems != null) {
				for (FormItem item : addedItems) {
					idList.add("+" + item.getId());
				}
			}
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.targets,
					idList.toArray(new String[idList.size()]), "BRD");
		}
	}

	/**
	 * Applies one POST from the designer to the session's editing copy and returns it. Order
	 * matters: posted item properties first, then the posted cell layout, then the single
	 * requested layout operation, then normalization and save, and only then the optional commit.
	 * If the copy cannot be loaded, a fresh copy of the stored form is returned at once and
	 * nothing posted is applied.
	 */
	private SmartForm editEditingCopy(Binder binder, Account viewer,
			HttpServletRequest request, FormDesignForm actionForm) throws Exception {
		SmartForm smartForm = null;
		try {
			smartForm = loadEditingCopy(binder, viewer);
		} catch (Exception e) {
			log.error("failed to load editing copy for binder " + binder, e);
			return makeEditingCopy(request, binder);
		}

		// ajaxでの入力状態変更リクエストの反映
		Map<String, String> itemProps = actionForm.getItemProperties();
		if (!itemProps.isEmpty()) {
			Map<Integer, FormItem> items = smartForm.getItemMap();
			for (Map.Entry<String, String> me : itemProps.entrySet()) {
				// Keys have the form "<itemId>-<propertyName>" and are split at the first hyphen
				// only, so "15-mode" sets property "mode" on item 15 and hyphens in the property
				// name survive.
				String[] data = StringUtils.split(me.getKey(), "-", 2);
				int iid = 0;
				if (data.length > 1) {
					iid = NumberUtils.toInt(data[0]);
				}
				// A key without a hyphen or with a non-numeric ID yields 0 and is skipped with a
				// warning; IDs the form does not know are skipped silently.
				if (iid == 0) {
					log.warn("could not get item id from property key " + me.getKey());
					continue;
				}
				FormItem item = items.get(iid);
				if (item == null) {
					continue;
				}
				if (log.isTraceEnabled()) {
					log.trace("setting item property " + me.getKey() + " to " + me.getValue());
				}
				item.setProperty(data[1], me.getValue());
			}
		}

		// The layout is applied before the operation below, so operations such as copyItem and row
		// or column changes work on the positions the user sees.
		if (actionForm.getLayoutDef() != null && actionForm.getLayoutDef().length() > 0) {
			try {
				saveLayout(smartForm, actionForm, viewer);
			} catch (Exception e) {
				// TODO: handle it nicely
				throw e;
			}
		}
		else if ("backToDesign".equals(actionForm.getOp())) {
			// バックトゥデザインされた場合、スクロールを初期化。
			actionForm.setScrollPosition(0);
		}

		if ("deleteBlock".equals(actionForm.getOp())) {
			deleteBlock(smartForm, actionForm.getParamAsInteger());
		}
		if ("copyBlock".equals(actionForm.getOp())) {
			int newBlockId = copyBlock(smartForm, actionForm.getParamAsInteger());
			actionForm.toggleActiveBlock(newBlockId);
		}
		else if ("insertBlock".equals(actionForm.getOp())) {
			int newBlockId = insertBlock(smartForm, actionForm.getParamAsInteger());
			actionForm.toggleActiveBlock(newBlockId);
		}
		else if ("upBlock".equals(actionForm.getOp())) {
			upBlock(smartForm, actionForm.getParamAsInteger());
		}
		else if ("insertRow".equals(actionForm.getOp())) {
			insertRow(smartForm, actionForm.getParamAsIntArray());
		}
		else if ("deleteRow".equals(actionForm.getOp())) {
			try {
				deleteRow(smartForm, actionForm.getParamAsIntArray());
			} catch (Exception e) {
				// XXX add message to form
			}
		}
		else if ("insertColumn".equals(actionForm.getOp())) {
			insertColumn(smartForm, actionForm.getParamAsIntArray());
		}
		else if ("deleteColumn".equals(actionForm.getOp())) {
			try {
				deleteColumn(smartForm, actionForm.getParamAsIntArray());
			} catch (Exception e) {
				// XXX add message to form
			}
		}
		else if ( "copyItem".equals(actionForm.getOp())) {
			copyItem(smartForm, actionForm);
		}
		else if ("activeBlock".equals(actionForm.getOp())) {
			// 表示状態変更
			int blockId = actionForm.getParamAsInteger();
			actionForm.toggleActiveBlock(blockId);
		}
		// Any change operation marks the form as edited; toggling a block, returning to design and
		// both commit functions leave the flag as it is.
		if(!"backToDesign".equals(actionForm.getOp()) && !"activeBlock".equals(actionForm.getOp())&& !"commit".equals(actionForm.getFunc()) && !"confirmCommit".equals(actionForm.getFunc()) ){
			actionForm.setEdited(true);
		}

		// Normalized and saved before the commit branch, because updateBinderForm may copy the
		// temporary file by name and must find these changes in it.
		checkDocTitleItem(smartForm);
		adjustFormItemProperties(smartForm);
		smartForm.save(viewer);

		ActionMessages actionMessages = getActionMessages(request);
		if ("commit".equals(actionForm.getFunc()) || "confirmCommit".equals(actionForm.getFunc())) {
			SmartCabinet cabinet = binder.getSmartCabinet();
			// A definition lock, signalled by the defLocked attribute, skips the write entirely.
			// The item-change checks run only for the commit function; confirmCommit passes false
			// so the save goes through.
			if (request.getAttribute("defLocked") == null && updateBinderForm(request, binder,
					editingCopyFilename(SessionValidator.getRequestSession(), binder.getId()),
					smartForm, "commit".equals(actionForm.getFunc()), actionMessages)) {
				// After a successful write the dependent storage is brought in line with the new
				// form: member table, table views, filters, input layout and counter tables, read
				// cache, common item references and like cache.
				actionForm.setEdited(false);
				// 保存した場合にテーブルを更新する
				BinderService.requireMemberTable(binder, smartForm);
				updateTableView(binder, smartForm, viewer);
				updateFilter(binder, smartForm,viewer);
				// 入力レイアウトテーブル
				String tableName = cabinet.getDatabase().getTableName();
				InputLayoutDAO inputlayout = new InputLayoutDAO(smartForm, tableName);
				inputlayout.execInputLayoutTable();
				//柵ドキュメント番号自動採番の追加
				CounterDAO counterDAO = new CounterDAO(smartForm,tableName,cabinet.getId());
				counterDAO.execCounterTable();

				// 既読キャッシュテーブル
				DocumentReadUtils.initializeDocumentRead(binder, smartForm);
				//共通項目マスターテーブル更新
				CommonItemManager.getFactory().updateCommonItemReference(binder,smartForm,viewer);
				//いいね！キャッシュテーブル
				DocumentLikeUtils.initializeDocumentLike(binder, smartForm);
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
						AuditBean.OperationResult.OK, "BRD");
			} else {
				//リスト型へ変更/解除不可項目あるか、アイテムをそのままにサブフォーム/共通項目に変更か
				if ("confirmCommit".equals(actionForm.getFunc())) {

					SmartForm orgForm = null;
					if(cabinet == null) {
						String msg = "Failed to fetch SmartCabinet object of binderId="+binder.getId();
						log.error(msg);
						throw new BinderException(msg,0);
					}
					orgForm = cabinet.getForm();
					itemChanged(request, smartForm, orgForm);
					request.setAttribute(GO_CONFIRM, true);
				}
				//柵定義更新ダイアログキャンセル/矛盾あるように、でタイムスタンプを取り戻す
				if (!StringUtils.isEmpty(request.getParameter(TIME_FOR_FORM_CONFLICT_CHECK))) {
					request.setAttribute(TIME_FOR_FORM_CONFLICT_CHECK,
							request.getParameter(TIME_FOR_FORM_CONFLICT_CHECK));
				}
			}
		} else {
			//「項目編集」へリダイレクト、編集中タイムスタンプ取り戻す
			if (!StringUtils.isEmpty(request.getParameter(
					TIME_FOR_FORM_CONFLICT_CHECK))) {
				request.setAttribute(TIME_FOR_FORM_CONFLICT_CHECK,
						request.getParameter(TIME_FOR_FORM_CONFLICT_CHECK));
			}
		}

		// Column widths are recalculated after the save and the commit, so only the form returned
		// for rendering is affected here.
		for(FormBlock block : smartForm.getBlockList().getList()) {
			if(block instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock _block = (SimpleLayoutBlock)block;
				_block.recalcColumnWidth();
			}
		}

		return smartForm;

	}

	/**
	 * smartFormの項目プロパティを補正
	 * <li>可変ブロックの場合<br>
	 * 　項目の入力モードを0にし、既に0の項目はリアルタイム参照を解除する
	 * @param smartForm
	 */
	private void adjustFormItemProperties(SmartForm smartForm) {
		for(FormBlock block: smartForm.getBlockList().getList()) {
			if(block.getTypeDescriptor().equals("ListTypeLayoutBlock")) {
				SimpleLayoutBlock listBlock = (SimpleLayoutBlock) block;
				for(FormItem item : listBlock.getFormItems()) {
					AbstractFormItem absItem = (AbstractFormItem)item;
					if(absItem.getMode() != 0) {
						absItem.setMode(0);
					} else {
						if(absItem.isRealtimeRefer()) { absItem.setRealtimeRefer(false); }
					}
				}
			}
		}
	}

	/**
	 * Main entry point, also called at the start of most other dispatch methods. It publishes the
	 * bundle, supported list item types, filters, linkages and the stored form, runs the
	 * before-edit hook, checks the edit permission and the definition lock, then obtains the
	 * editing copy. A GET starts over from the stored form or from a chosen backup; any other
	 * method edits the existing copy. A missing binder or form ends in an ActionErrorException.
	 */
	public ActionForward edit(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		request.setAttribute("bundle", "BRD");
		// Published as a JavaScript array literal, e.g. types A and B become ['A','B'].
		request.setAttribute("listTypeSupportedItems", "['"+StringUtils.join(BRD.LISTTYPE_SUPPORTED_ITEMS, "','")+"']");

		// 画面表示に必要なパラメータを取得
		Account viewer = SessionValidator.getRequestAccount();
		boolean loadFromBeginning = isLoadFromBeginning(request);
		FormDesignForm actionForm = getActionForm(baseForm, request);

		if (loadFromBeginning) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation,
					"formEdit", "BRD");
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective,
					String.valueOf(actionForm.getBinderId()), "BRD");
		}
		Binder binder = getBinder(actionForm, request);
		if (binder == null) {
			throw new ActionErrorException("Document.message.noBinder", "BRD");
		}

		setFilterListToRequst(request, viewer, binder);//フィルター
		LinkageUtils.setLinkageListToRequst(request, binder);//ファイル連係
		// The stored form is published first so the hook and the permission failure path have a
		// form to show; it is replaced by the editing copy further down.
		request.setAttribute(REQ_SMART_FORM, binder.getSmartCabinet().getForm());

		BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
		if (hookPoints != null)
			hookPoints.brdFormDesignAction_beforeEdit(request, response, actionForm, binder);

		// 権限チェック
		if (!canEditForm(binder, viewer)) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		BinderService.singleton.checkBinderDefLock(request, binder, viewer);

		long t = System.currentTimeMillis();
		SmartForm smartForm = null;
		if (loadFromBeginning) {
			// スマートフォームをコピーして編集用スマートフォームを作成
			// 編集はコピーしたものを対象に行う
			String selectedBackupKey = request.getParameter("selectedBackupKey");
			// Only a fresh copy of the stored form expands the visible blocks by default; a backup
			// opens without that step and its key is audited and kept in the request.
			if (StringUtils.isEmpty(selectedBackupKey)) {
				smartForm = makeEditingCopy(request, binder);
				setEditingDefaultFormVars(actionForm,smartForm);
			} else {
				smartForm = BinderDefinitionBackupUtil.getHistorySmartForm(
						SessionValidator.getRequestSession(), selectedBackupKey, binder);
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target,
						selectedBackupKey, "BRD");
				request.setAttribute("selectedBackupKey", selectedBackupKey);
			}
		} else {
			smartForm = editEditingCopy(binder, viewer, request, actionForm);
		}
		if (log.isTraceEnabled()) { log.trace("=== edit: " + (System.currentTimeMillis() - t) + "[ms]"); }
		
		if (smartForm == null) {
			throw new ActionErrorException("Document.message.noForm", "BRD");
		}
		request.setAttribute(REQ_SMART_FORM, smartForm);

		if (loadFromBeginning) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result,
					AuditBean.OperationResult.OK, "BRD");
		}

		return mapping.findForward("edit");
	}
	/**
	 * フィルタ一覧
	 * @param request
	 * @param account
	 * @param binder
	 * @throws BinderException
	 * @throws SmartCabinetException
	 */
	private void setFilterListToRequst(HttpServletRequest request, Account account, Binder binder) throws BinderException, SmartCabinetException{

		SmartCabinet cabinet = binder.getSmartCabinet();
		List<? extends DataFilter> filterList = new ArrayList<DataFilter>();
		filterList = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
		request.setAttribute("filterList", filterList);

	}
	/**
	 * Toggles every visible block once so a newly opened copy shows them expanded; a form or block
	 * list that is null is left alone.
	 */
	private void setEditingDefaultFormVars(FormDesignForm actionForm, SmartForm smartForm) {
		// デフォルト展開をセット
		if (smartForm == null || smartForm.getBlockList() == null
				|| smartForm.getBlockList().getList() == null ) {
			return;
		}
		for (FormBlock block : smartForm.getBlockList().getList()) {
			if (block.isInvisibleBlock()) { continue; }
			actionForm.toggleActiveBlock(block.getId());
		}

	}
	/**
	 * タイトル項目が無効(titleItem=0)になった場合、テーブルビュー定義のデフォルトソートからタイトル列を取り除き、保存する<br>
	 * ソート条件がタイトル列のみの場合は更新日に置き換える<br>
	 *
	 * @param binder
	 * @param form
	 * @param viewer
	 * @throws Exception
	 */

	private void updateTableView(Binder binder, SmartForm form, Account viewer) throws Exception {

		String strTitleItemId = null;
		MetaBlock metaBlock = BinderService.singleton.getMetaBlock(form);
		if(metaBlock != null) {
			strTitleItemId = metaBlock.getProperty("titleItem");
		}

		SmartCabinet cab = binder.getSmartCabinet();
		List<TableView> allViews = getTableViewFactory(cab).getAllViews(cab);

		// 削除などタイトルカラムをベースにされている場合、ベースカラムを変更する
		for(TableView tv: allViews) {
			TableViewImpl tvImpl = (TableViewImpl)tv;
			if(tvImpl.getDefaultSortList().size() == 1) {
				TableViewImpl.DefaultSort ds = tvImpl.getDefaultSortList().get(0);
				TableViewColumn column = ds.getColumn();
				if(strTitleItemId != null && "0".equals(strTitleItemId) && "title".equals(column.getKey())) {
					// 更新日をベースにする
					TableViewColumn sortColumn = new TableViewColumnImpl(null);
					sortColumn.setKey("updDate");
					tvImpl.getDefaultSortList().remove(0);
					tvImpl.addDefaultSort(sortColumn, true);
					getTableViewFactory(cab).save(tv, viewer, false);
				}
			} else if(tvImpl.getDefaultSortList().size() > 1) {
				// 複数のソート条件
				TableViewImpl.DefaultSort removeDs = null;
				for(TableViewImpl.DefaultSort ds: tvImpl.getDefaultSortList()) {
					TableViewColumn column = ds.getColumn();
					if(strTitleItemId != null && "0".equals(strTitleItemId) && "title".equals(column.getKey())) {
						removeDs = ds;
						break;
					}
				}
				if(removeDs != null) {
					tvImpl.getDefaultSortList().remove(removeDs);
				}
				getTableViewFactory(cab).save(tv, viewer, false);
			}
		}
	}
	/**
	 * When the title item is "0", every filter that had title conditions is saved without them. A
	 * failure to load the filters is logged and leaves no filters to update.
	 */
	private void updateFilter(Binder binder, SmartForm form, Account viewer) throws Exception {

		String strTitleItemId = null;
		MetaBlock metaBlock = BinderService.singleton.getMetaBlock(form);
		if(metaBlock != null) {
			strTitleItemId = metaBlock.getProperty("titleItem");
		}

		SmartCabinet cab = binder.getSmartCabinet();
		List<? extends DataFilter> allViews = new ArrayList<DataFilter>();
		try {
			allViews = getDataFilterFactory(cab).getAllFilters(cab);
		}catch(Exception e) {
			log.error("Failed to load Filter definition file", e);
		}

		// Only filters from which removeTitleColumnFilter actually removed something are written
		// back.
		for(DataFilter df: allViews) {
			// フィルターからタイトル列の条件を削除
			if(strTitleItemId != null && "0".equals(strTitleItemId)) {
				List<DataFilterRecord> filters = df.getFilterRecordList();
				if(this.removeTitleColumnFilter(filters,binder) == true) {
					getDataFilterFactory(cab).save(df, viewer);
				}
			}
		}
	}
	/**
	 * フィルタからタイトル列を削除
	 * @param filters
	 * @param binder
	 * @return
	 */
	private boolean removeTitleColumnFilter(List<DataFilterRecord> filters,Binder binder) {
		if(this.isExistTitle(filters,binder) == false) {
			return false;
		}

		boolean done        = false;
		//フィルタから削除
		for(int i=0; i<filters.size();i++) {
			DataFilterRecord filter = filters.get(i);
			switch(filter.getType()) {
				case 1: {
					if(filter.getFormItem().getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
						filters.remove(filter);
						i--;
						done = true;
					}
					break;
				}
			}
		}
		return done;
	}
	/**
	 * True when at least one type-1 record refers to the document title item; lets
	 * removeTitleColumnFilter return early without touching the list.
	 */
	private boolean isExistTitle(List<DataFilterRecord> filters,Binder binder) {
		int iCount = 0;
		for(DataFilterRecord filter: filters) {
			switch(filter.getType()) {
				case 1: {
					if(filter.getFormItem().getId() == Binder.DOCUMENT_TITLE_ITEM_ID) {
						iCount++;
					}
					break;
				}
			}
		}
		return (iCount > 0);
	}
	private TableViewFactory getTableViewFactory(SmartCabinet cab) {
		return cab.getManager().getTableViewFactory();
	}
	private DataFilterFactory getDataFilterFactory(SmartCabinet cab) {
		return cab.getManager().getDataFilterFactory();
	}


	/**
	 * Inserts an empty column into a layout block. params is {blockId, pos}, where pos is the
	 * 0-based index of the new column, so pos equal to the column count appends. A list-type block
	 * changes its fixed upper and lower blocks too so their columns stay aligned. A pos larger
	 * than a block's column count returns from the whole method, leaving any remaining blocks in
	 * the list as they are.
	 */
	private void insertColumn(SmartForm form, int[] params) throws Exception {

		int blockId = params[0];
		int pos     = params[1];

		SmartFormFactory smartFormFactory = form.getFactory();

		// 対象となるブロックを取得し、列を追加する
		FormBlock targetBlock = form.getBlockList().getBlock(blockId);

		//上下のブロックも列の増減を行う
		List<FormBlock> insertColumnList = new ArrayList<FormBlock>();
		insertColumnList.add(targetBlock);
		if("ListTypeLayoutBlock".equals(targetBlock.getTypeDescriptor())) {
			if(((SimpleLayoutBlock)targetBlock).getUpperFixedBlockId() != 0) {
				insertColumnList.add(((SimpleLayoutBlock)targetBlock).getUpperFixedBlock());
			}
			if(((SimpleLayoutBlock)targetBlock).getLowerFixedBlockId() != 0) {
				insertColumnList.add(((SimpleLayoutBlock)targetBlock).getLowerFixedBlock());
			}
		}

		for(FormBlock formBlock : insertColumnList) {
			if (formBlock instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) formBlock;

				// すべてのセルのcolspanを調べて、posをまたいでいたらcolspanを+1する
				int rows = block.getRows();
				int columns = block.getColumns();
				if (pos > columns) {
					// 指定したパラメータが列数を上回っているため、追加しない
					return;
				}
				// Cells left of pos whose span reaches past it widen by one. With pos 2, a cell at
				// column 1 spanning 2 covers columns 1 and 2, 1+2 = 3 > 2, so it becomes 3; a cell
				// at column 0 spanning 2 ends on the boundary and is unchanged.
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < pos; col++) {
						SimpleLayoutBlock.FormItemCell cell = block.getCell(row,col);
						int colspan = cell.getColspan();
						if (col + colspan > pos) {
							cell.setColspan(colspan + 1 );
						}
					}
				}
				// 各行のposの位置にNULL項目を1つ追加
				columns++;
				block.setColumns(columns);
				block.putNewColumnProperties(pos + 1);
				//TODO カラムプロパティ変更値をとる
				for (int row = 0; row < rows; row++) {
					int index = row * columns + pos;
					FormItem item = smartFormFactory.createFormItem(form, block,
							"Null");
					SimpleLayoutBlock.FormItemCell cell = block.createItemCell(item, 1, 1);
					block.getItemCellList().add(index, cell);
				}

			}
		}
	}

	/**
	 * Removes a column from a layout block and, for a list-type block, from its fixed upper and
	 * lower blocks. Here pos is 1-based, unlike insertColumn, so pos 1 removes the first column. A
	 * pos larger than a block's column count returns from the whole method without touching the
	 * remaining blocks.
	 */
	private void deleteColumn(SmartForm form, int[] params) throws Exception {

		int blockId = params[0];
		int pos     = params[1];
		// 対象となるブロックを取得し、列を削除する
		FormBlock targetBlock = form.getBlockList().getBlock(blockId);

		//上下のブロックも列の増減を行う
		List<FormBlock> insertColumnList = new ArrayList<FormBlock>();
		insertColumnList.add(targetBlock);
		if("ListTypeLayoutBlock".equals(targetBlock.getTypeDescriptor())) {
			if(((SimpleLayoutBlock)targetBlock).getUpperFixedBlockId() != 0) {
				insertColumnList.add(((SimpleLayoutBlock)targetBlock).getUpperFixedBlock());
			}
			if(((SimpleLayoutBlock)targetBlock).getLowerFixedBlockId() != 0) {
				insertColumnList.add(((SimpleLayoutBlock)targetBlock).getLowerFixedBlock());
			}
		}

		for(FormBlock formBlock : insertColumnList) {
			if (formBlock instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) formBlock;

				// すべてのセルのcolspanを調べて、pos以上の位置まであるセルのcolspanを-1する
				int columns = block.getColumns();
				int rows    = block.getRows();
				if (pos > columns) {
					// 指定したパラメータが列数を上回っているため、削除しない
					return;
				}
				// Cells starting before the removed column whose span reaches it shrink by one:
				// with pos 3, a cell at 0-based column 1 spanning 2 gives 1+2 = 3 >= 3 and becomes
				// 1.
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < pos -1; col++) {
						SimpleLayoutBlock.FormItemCell cell = block.getCell(row, col);
						int colspan = cell.getColspan();
						if (col + colspan >= pos) {
							cell.setColspan(colspan - 1 );
						}
					}
				}
				// Cells are removed bottom-up using the old column count so indices of rows not
				// yet processed stay valid; three columns, two rows and pos 2 remove index 4, then
				// index 1.
				for (int row = rows -1; row >= 0; row--) {
					int index = (row * columns ) + (pos -1);
					block.getItemCellList().remove(index);
				}
				block.removeColumnProperties(pos);
				block.setColumns(columns -1);
			}
		}
	}

	/**
	 * Inserts an empty row into a layout block; params is {blockId, pos}, where pos is the number
	 * of rows above the new row, so pos equal to the row count appends. Blocks that are not layout
	 * blocks, and a pos beyond the row count, leave the form unchanged. Static so copyItem and
	 * other callers can grow a block without an action instance.
	 */
	public static void insertRow(SmartForm form, int[] params) throws Exception {

		int blockId = params[0];
		int pos     = params[1];

		SmartFormFactory smartFormFactory = form.getFactory();

		// 対象となるブロックを取得し、行を追加する
		FormBlock targetBlock = form.getBlockList().getBlock(blockId);
		if (targetBlock instanceof SimpleLayoutBlock) {
			SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;

			// すべてのセルのrowspanを調べて、posをまたいでいたらrowspanを+1する
			int rows = block.getRows();
			int columns = block.getColumns();
			if (pos > rows) {
				// 指定したパラメータが行数を上回っているため、追加しない
				return;
			}
			// Cells above pos whose span crosses it grow by one: with pos 2, a cell in row 1
			// spanning 2 gives 1+2 = 3 > 2 and becomes 3.
			for (int row = 0; row < pos; row++) {
				for (int col = 0; col < columns; col++) {
					SimpleLayoutBlock.FormItemCell cell = block.getCell(row, col);
					int rowspan = cell.getRowspan();
					if (row + rowspan > pos) {
						cell.setRowspan(rowspan + 1 );
					}
				}
			}
			// posの位置にNULL項目だけの行を追加
			for (int col = 0; col < columns; col++) {
				FormItem item = smartFormFactory.createFormItem(form, block,
						"Null");
				SimpleLayoutBlock.FormItemCell cell = block.createItemCell(item, 1, 1);
				int index = (pos * columns) + col;
				block.getItemCellList().add(index, cell);
			}
		}
	}

	/**
	 * Removes row pos, counted from 1, from a layout block after shrinking the spans of cells
	 * above it that reach into that row. Cells go right to left so the indices not yet removed
	 * stay valid; 3 columns and pos 2 remove 5, then 4, then 3.
	 */
	private void deleteRow(SmartForm form, int[] params) throws Exception {

		int blockId = params[0];
		int pos     = params[1];

		// 対象となるブロックを取得し、行を削除する
		FormBlock targetBlock = form.getBlockList().getBlock(blockId);
		if (targetBlock instanceof SimpleLayoutBlock) {
			SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;

			// すべてのセルのrowspanを調べて、pos以上の位置まであるセルのrowspanを-1する
			int rows = block.getRows();
			int columns = block.getColumns();
			if (pos > rows) {
				return;
			}
			for (int row = 0; row < pos -1 ; row++) {
				for (int col = 0; col < columns; col++) {
					SimpleLayoutBlock.FormItemCell cell = block.getCell(row, col);
					int rowspan = cell.getRowspan();
					if (row + rowspan >= pos) {
						cell.setRowspan(rowspan - 1 );
					}
				}
			}
			for (int col = columns -1 ; col >= 0; col--) {
				int index = ((pos -1) * columns) + col;
				block.getItemCellList().remove(index);
			}

		}
	}

	/**
	 * Copies a layout block with its cells and registers the copy; the block must be a
	 * SimpleLayoutBlock or the cast fails. The new ID is returned so the caller can expand the
	 * copy in the designer.
	 */
	private int copyBlock(SmartForm form, int copyBlockId) throws Exception{

		// パラメータから対象ブロックを取得
		FormBlock copyBlock = form.getBlockList().getBlock(copyBlockId);
		// コピー対象のブロックからコピーブロックを作成
		FormBlock newBlock = ((SimpleLayoutBlock) copyBlock).copyLayoutBlock(form);

		//ブロックを登録
		form.getBlockList().addBlock(newBlock);
		return newBlock.getId();
	}

	/**
	 * A list-type block is removed together with its fixed upper and lower blocks, whose IDs are
	 * non-zero only when such blocks exist.
	 */
	private void deleteBlock(SmartForm form, int blockId) {

		// パラメータから削除対象ブロックを取得し、削除
		FormBlock targetBlock = form.getBlockList().getBlock(blockId);
		List<Integer> deleteBlockList = new ArrayList<Integer>();
		deleteBlockList.add(blockId);
		//リスト型ブロックの場合、固定上部ブロック/固定下部ブロックもまとめて削除
		if(targetBlock.getTypeDescriptor().equals("ListTypeLayoutBlock")){
			if(((SimpleLayoutBlock)targetBlock).getUpperFixedBlockId() != 0){
				deleteBlockList.add(((SimpleLayoutBlock)targetBlock).getUpperFixedBlockId());
			}
			if(((SimpleLayoutBlock)targetBlock).getLowerFixedBlockId() != 0){
				deleteBlockList.add(((SimpleLayoutBlock)targetBlock).getLowerFixedBlockId());
			}
		}
		for(int formBlockId : deleteBlockList) {
			form.getBlockList().removeBlock(formBlockId);
		}
	}

	/**
	 * Registers a new one-cell block at the position given by the param and returns its ID so
	 * editEditingCopy can expand it.
	 */
	private int insertBlock(SmartForm form, int posBlockId) throws Exception {
		// 新しい空ブロックを挿入する
		FormBlock newBlock = insertNewLayoutBlock(form, posBlockId);


		return newBlock.getId();
	}
	private void upBlock(SmartForm form, int blockId) throws Exception {
		FormBlockList blockList = form.getBlockList();
		blockList.upBlock(blockId);
	}

	/**
	 * Rebuilds every item's position from scratch. Current positions are recorded first, as cell
	 * names for layout cells and "clipboard" for meta-block items above RESERVED_ITEM_ID_MAX. The
	 * posted layout then overrides the positions of the items it names, so items it omits stay
	 * where they were. All cells are then emptied, the meta block keeps only reserved items, and
	 * each item is placed at its recorded position.
	 */
	private void saveLayout(SmartForm form, FormDesignForm actionForm, Account viewer)
	throws Exception {

		String layout = actionForm.getLayoutDef();

		Map<Integer, FormItem> itemMap = form.getItemMap();
		Map<Integer, String> posMap = new HashMap<Integer, String>(itemMap.size());

		SmartFormFactory smartFormFactory = form.getFactory();

		// 現在の項目配置を記録する
		for (FormBlock targetBlock : form.getBlockList().getList()) {
			if (targetBlock instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;
				for (int i = 0; i < block.getItemCellList().size(); i++) {
					SimpleLayoutBlock.FormItemCell c = block
							.getItemCellList().get(i);
					FormItem item = c.getFormItem();
					if (item != null && !(item instanceof NullItem)) {
						posMap.put(new Integer(item.getId()), "cell_" + block.getId() +
								"_" + (i / block.getColumns() + 1) + "_" + (i % block.getColumns() + 1));
					}
				}
			} else if (targetBlock instanceof MetaBlock) {
				MetaBlock block = (MetaBlock) targetBlock;
				for (int i = 0; i < block.getFormItems().size(); i++) {
					FormItem item = block.getFormItems().get(i);
					if (item.getId() > Binder.RESERVED_ITEM_ID_MAX) {
						posMap.put(new Integer(item.getId()), "clipboard");
					}
				}
			}
		}

		// viewLayoutOrgDefから、どの項目がどの位置に所属するかを読み出す
		String[] kvtoks = layout.split(","); // 位置の定義はカンマ区切り
		for (String kvtok : kvtoks) {
			String[] kv = kvtok.split("="); // キーと値はイコールで区切る
			if (kv.length == 2) {
				try {
					// In the posted layout the key is the target position (a cell name or
					// "clipboard") and the value holds the item ID after its first five
					// characters.
					Integer itemId = new Integer(kv[1].substring(5));
					posMap.put(itemId, kv[0]);

				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		// その際、各ブロックの項目は一度すべてNULLにしておく
		for (FormBlock targetBlock : form.getBlockList().getList()) {
			if (targetBlock instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;
				for (int i = 0; i < block.getItemCellList().size(); i++) {
					SimpleLayoutBlock.FormItemCell cell = block.getItemCellList().get(i);
					// Every layout cell gets a fresh Null item before placement, so a cell no item
					// maps to ends up empty.
					cell.setFormItem(smartFormFactory.createFormItem(form, block, "Null"));
				}
			} else if (targetBlock instanceof MetaBlock) {
				MetaBlock block = (MetaBlock) targetBlock;
				List<FormItem> reservedItems = new ArrayList<FormItem>();
				for (int i = 0; i < block.getFormItems().size(); i++) {
					FormItem item = block.getFormItems().get(i);
					if (item.getId() <= Binder.RESERVED_ITEM_ID_MAX) {
						reservedItems.add(item);
					}
				}
				block.getFormItems().clear();
				block.getFormItems().addAll(reservedItems);
			}
		}


		Iterator<Integer> i = posMap.keySet().iterator();
		while (i.hasNext()) {

			// 移動前ブロックから項目を切り抜き 取得する
			Integer itemId = i.next();
			// Items whose ID is not in the form's item map are skipped, so positions left in the
			// layout for unknown items have no effect.
			FormItem item = itemMap.remove(itemId);

			if (item != null) {
				// 項目の位置をブロックの項目セルに入れていく
				String pos = posMap.get(itemId);
				if ("clipboard".equals(pos)) {
					MetaBlock block = BinderService.singleton.requireMetablock(form);
					block.getFormItems().add(item);
					continue;
				}

				// blockIDとセル座標を取り出す
				String[] toks = pos.split("_"); // cell_(blockID)_(行)_(列) という定義
				int blockId = Integer.parseInt(toks[1]);
				int row = Integer.parseInt(toks[2]);
				int col = Integer.parseInt(toks[3]);

				// 移動先ブロックに項目を配置する
				SimpleLayoutBlock block = (SimpleLayoutBlock) form.getBlockList().getBlock(blockId);

				// 項目をブロックに配置
				int idx = (row - 1) * block.getColumns() + col - 1;
				SimpleLayoutBlock.FormItemCell cell = block.getItemCellList().get(idx);
				cell.setFormItem(item);
			}
		}
	}

	/** 編集コピーを読み込む. */
	public SmartForm loadEditingCopy(Binder binder, Account account) throws Exception {
		return binder.getSmartCabinet().getManager()
			.getFormFactory().createInstance(editingCopyFilename(
					SessionValidator.getRequestSession(), binder.getId()), true);

	}

	/** 
	 * 編集用のフォームコピーを作成する
	 * @param request
	 * @param binder
	 * @return
	 * @throws Exception
	 */
	public static SmartForm makeEditingCopy(HttpServletRequest request, Binder binder)
			throws Exception {
		BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
		Session session = SessionValidator.getRequestSession();
		SmartForm form = null;
		String tmpFilename = editingCopyFilename(session, binder.getId());
		if (hookPoints != null) {
			form = hookPoints.brdFormDesignAction_makeEditingCopy(request, binder, tmpFilename);
			if (form != null)
				return form;
		}
		SmartCabinet cabinet = binder.getSmartCabinet();
		if(cabinet == null) {
			String msg = "Failed to fetch SmartCabinet object of binderId="+binder.getId();
			log.error(msg);
			throw new BinderException(msg,0);
		}
		form = cabinet.getForm();
		SmartFormFactory smartFormFactory = cabinet.getManager().getFormFactory();
		String formalFilePath;
		SmartForm copy;
		if (form == null) {
			// Same path as tmpFilename, so the empty form written here is the one loaded back just
			// below.
			String copyFileName = editingCopyFilename(session, binder.getId());
			createEmptyForm(binder, copyFileName);
			formalFilePath = CABHelper.getAbsoluteDataFilename(
					new BinderDAO().getFormXmlFilename(binder));
			copy = smartFormFactory.createInstance(tmpFilename, true);
		} else {
				formalFilePath = CABHelper.getAbsoluteDataFilename(form.getXmlFilename());
				if (form instanceof SmartFormImpl) {
					copy = ((SmartFormImpl) form).copyForm(tmpFilename);
				} else {
					copy = smartFormFactory.copyForm(formalFilePath, tmpFilename);
				}
		}
		// 柵定義更新矛盾判定用に標準出力ファイルのタイスタンプを取得する
		File f = new File(formalFilePath);
		if(f.exists()) {
			request.setAttribute(TIME_FOR_FORM_CONFLICT_CHECK,String.valueOf(f.lastModified()));
		}
		else {
			request.setAttribute(TIME_FOR_FORM_CONFLICT_CHECK,"-1");
		}
		return copy;
	}

	/**
	 * tmpFilenameの内容を元に柵定義を更新する.
	 * @param request
	 * @param binder
	 * @param tmpFilename
	 * @return 
	 * @throws Exception
	 */
	public boolean updateBinderForm(HttpServletRequest request, Binder binder,
			String tmpFilename, SmartForm tmpForm, boolean checkItemChanged, ActionMessages actionMessages) throws Exception {

		ReadWriteLock lock = null;
		BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
		Account account = SessionValidator.getRequestAccount();
		SmartForm form = null;
		if (hookPoints != null) {
			form = hookPoints.brdFormDesignAction_updateBinderForm(request, binder, tmpFilename);
			if (form != null) {
				return true;
			}
		}

		SmartCabinet cabinet = binder.getSmartCabinet();
		if(cabinet == null) {
			String msg = "Failed to fetch SmartCabinet object of binderId="+binder.getId();
			log.error(msg);
			throw new BinderException(msg,0);
		}

		try {
			// 帳票ロックを獲得する
			lock = Application.getHibikiApplication().getLockManager().getLock(createKey(binder.getId()), false, 60L);
			lock.writeLock();
			lock.lock();

			// SmartFormインスタンスのファイルパスを更新し、保存する
			String saveFilename = null;
			form = cabinet.getForm();
			if (form != null) {
				saveFilename = form.getXmlFilename();
			} else {
				saveFilename = new BinderDAO().getFormXmlFilename(binder);
			}
			String saveFilenameFullPath = CABHelper.getAbsoluteDataFilename(saveFilename);

			File save = new File(saveFilenameFullPath);
			FileUtil.mkdirs(save);

			// 定義の更新に対し、衝突が発生したか調べる(タイムスタンプを確認)
			boolean conflict = checkConflict(save, request);
			if(conflict) {
				throw new ActionErrorException("FormDesign.message.conflict", "BRD_EditForm");
			}
			if (save.exists()) {
				// DLCのカラム名と項目の型が矛盾する項目がある場合は確認画面へ
				LinkedHashMap<String, FormItem> dlcConflictItems = getDlcColumnNameConflictItems(cabinet, tmpForm, form);
				if (MapUtils.isNotEmpty(dlcConflictItems)) {
					request.setAttribute("dlcConflictItems", dlcConflictItems);
					request.setAttribute(GO_CONFIRM, Boolean.TRUE);
					return false;
				}
			}

			// 項目変更の場合、ダイアログ表示
			if(checkItemChanged) {
				// Cycles among item references are reported first and stop the save before any
				// other check runs.
				FormItemGraph graph = new FormItemGraph(cabinet,tmpForm);
				List<List<FormItemVertex>> cycles = graph.getCycles();
				if(!cycles.isEmpty()) {
					request.setAttribute(GO_CONFIRM, true);
					request.setAttribute(CYCLES, cycles);
					return false;
				}

				//共通項目の項目を「リスト型」へ変更の場合、確認画面にして、項目を紹介する
				List<FormItem> commonItemsInListType = Lists.newArrayList();
				for(FormBlock block : tmpForm.getBlockList().getList()) {
					if(block.getTypeDescriptor().equals("ListTypeLayoutBlock")) {
						SimpleLayoutBlock listBlock = (SimpleLayoutBlock) block;
						for(FormItem item: listBlock.getFormItems()) {
							AbstractFormItem absItem = (AbstractFormItem)item;
							if(absItem.getCommonItemId() != 0)
								commonItemsInListType.add(absItem);
						}
					}
				}
				if(!commonItemsInListType.isEmpty()) request.setAttribute("commonItemsInListType", commonItemsInListType);

				boolean itemChanged = itemChanged(request, tmpForm, form);
				boolean itemCellCoincided = itemCellCoincided(request, tmpForm);
				if(itemChanged
                    || itemCellCoincided
                    || !commonItemsInListType.isEmpty()
                    ) {
					request.setAttribute(GO_CONFIRM, true);
					return false;
				}
			} else {
				if (AuditUtil.isLogEnabled()) {
					// Called only for its side effect of storing the added and removed item lists
					// that setItemsAuditLog later turns into audit targets.
					itemChanged(request, tmpForm, form);
				}
				boolean isUnsupportedItemDeleted = false;
				for(FormBlock block : tmpForm.getBlockList().getList()) {
					if(block.getTypeDescriptor().equals("ListTypeLayoutBlock")) {
						if(block instanceof SimpleLayoutBlock) {
							SimpleLayoutBlock listBlock = (SimpleLayoutBlock)block;
							for(FormItem item : listBlock.getFormItems()){
								if(item != null && !(item instanceof NullItem) && !ArrayUtils.contains(BRD.LISTTYPE_SUPPORTED_ITEMS, item.getTypeDescriptor())) {
									// Items of unsupported types in list blocks are swapped for
									// Null placeholders so the confirmed save can go through.
									FormItem nullItem = tmpForm.getFactory().createFormItem(tmpForm, listBlock, "Null");
									listBlock.replateItem(item.getId(), nullItem, 1, 1);
									if(!isUnsupportedItemDeleted)
										isUnsupportedItemDeleted  = true;
								}
							}
						}
					}
				}
				boolean clearedCommonRef = false;
				for(FormBlock block : tmpForm.getBlockList().getList()) {
					if(block.getTypeDescriptor().equals("ListTypeLayoutBlock")) {
						SimpleLayoutBlock listBlock = (SimpleLayoutBlock) block;
						for(FormItem item : listBlock.getFormItems()) {
							AbstractFormItem absItem = (AbstractFormItem)item;
							if(absItem.getCommonItemId() != 0) {
								absItem.setCommonItemId(0);
								clearedCommonRef = true;
							}
						}
					}
				}
				// The copy is saved only when something was cleared, so the copy step below, which
				// may read the temporary file, sees the change; a save failure is logged and the
				// commit continues.
				if(isUnsupportedItemDeleted || clearedCommonRef){
				try {
					tmpForm.save(account);
				} catch(Exception e) {
					log.error("unable to save SmartForm to "+tmpForm.getXmlFilename(), e);
					}
				}
			}

			SmartCabinetManager smartCabinetManager = cabinet.getManager();
			// A cabinet without a form is pointed at the new definition file and saved so later
			// loads find it.
			if (form == null) {
				cabinet.setFormXmlFilename(saveFilename);
				smartCabinetManager.getCabinetFactory().saveCabinet(cabinet, account);
			}

			// 定義更新履歴のバックアップ
			ExportDefinitionsAction.backupCurrentDefinitions(binder, account.getId());

			// テンポラリーファイルを定義ファイルとして上書き保存
			if (tmpForm instanceof SmartFormImpl) {
				((SmartFormImpl) tmpForm).copyForm(saveFilename);
			} else {
				SmartFormFactory formFactory = smartCabinetManager.getFormFactory();
				formFactory.copyForm(tmpFilename, saveFilename);
			}
			// The new file time becomes the baseline, so the next commit from this page is not
			// taken for a conflict.
			request.setAttribute(TIME_FOR_FORM_CONFLICT_CHECK,String.valueOf(save.lastModified()));
			actionMessages.add("receipt", new ActionMessage("FormDesign.message.receipt"));
			if (log.isInfoEnabled()) {
				log.info("Update form definition. binderId=" + String.valueOf(binder.getId())
						+ ", accountId=" + String.valueOf(account.getId()));
			}

			//全文検索インデックス更新
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				String indexType = "Binder";
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(
						indexType, FullTextSearchExecutor.Option.UPDATE, binder.getId());
				FullTextSearchExecutor.getInstance().index(
						new DatabaseSessionQueryRunner(), param);
			}
		} finally{
			if (lock != null) {
				lock.unlock();
			}
		}
		return true;
	}
	/**
	 * 保存済みのフォームと比べ、DLCのカラム名が変わる項目を返す
	 * @param unsaved
	 * @param saved
	 * @return
	 */
	private List<FormItem> getDlcColumnNameChangedItems(SmartForm unsaved, SmartForm saved) {

		if (saved == null) {
			return null;
		}
		List<FormItem> changedItems = Lists.newArrayList();
		for (FormItem unsavedItem : unsaved.getItemList()) {
			FormItem savedItem = saved.findItem(unsavedItem.getId());
			if( !(unsavedItem instanceof NullItem || savedItem instanceof NullItem)) {
				String unsavedName = DocumentListCache.getColumnName(unsavedItem);
				String savedName = DocumentListCache.getColumnName(savedItem);
				if (!StringUtils.equals(unsavedName, savedName)) {
					changedItems.add(unsavedItem);
				}
			}
		}
		return changedItems;
	}

	/**
	 * For each item whose cache column name changes, looks up the column the cache table really
	 * uses and records a conflict keyed by that column name. A name starting "OPTS" conflicts with
	 * a check box of at most one option and "OPT" with one of more than one; "ACNS" conflicts with
	 * a single-select account list and "ACN" with a multi-select one. The longer prefixes are
	 * tested first because "OPT" and "ACN" also match them. The database session is always closed.
	 */
	private LinkedHashMap<String, FormItem> getDlcColumnNameConflictItems(SmartCabinet cabinet, SmartForm unsaved,
			SmartForm saved) {
		LinkedHashMap<String, FormItem> dlcConflictItems = Maps.newLinkedHashMap();
		List<FormItem> changedItems = getDlcColumnNameChangedItems(unsaved, saved);
		if (CollectionUtils.isNotEmpty(changedItems)) {
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				for (FormItem item : changedItems) {
					String name = DocumentListCache.getDocTableColumnNameForSearch(db, cabinet, item.getId());
					if (name != null) {
						boolean conflict = false;
						boolean unknown = false;
						if (name.startsWith("OPTS")) {
							if (item instanceof CheckBoxItem) {
								conflict = ((CheckBoxItem) item).getOptionSize() <= 1;
							} else {
								unknown = true;
							}
						} else if (name.startsWith("OPT")) {
							if (item instanceof CheckBoxItem) {
								conflict = ((CheckBoxItem) item).getOptionSize() > 1;
							} else {
								unknown = true;
							}
						} else if (name.startsWith("ACNS")) {
							if (item instanceof AccountListItem) {
								conflict = ((AccountListItem) item).getMultiSelect() == 0;
							} else {
								unknown = true;
							}
						} else if (name.startsWith("ACN")) {
							if (item instanceof AccountListItem) {
								conflict = ((AccountListItem) item).getMultiSelect() == 1;
							} else {
								unknown = true;
							}
						} else {
							log.warn(String.format(
									"Unexpected confliction of item definition and cache table column found, item class = %s, column name = %s, ignored.",
									item.getClass(), name));
						}
						if (conflict) {
							dlcConflictItems.put(name, item);
							log.trace(String.format("Conflict item class = %s, but DLC column name = %s, save rejected.",
									item.getClass(), name));
						}
						if (unknown) {
							log.warn(String.format("Unmatched item type, class = %s, DLC column name = %s, skiped.",
									item.getClass(), name));
						}
					}
				}
			} finally {
				db.close();
			}
		}
		return dlcConflictItems;
	}

	/**
	 * Collects real items sitting in cells hidden under another cell's span, e.g. a 2-column span
	 * over a filled neighbour. The list is stored even when empty, and true means at least one
	 * such item exists.
	 */
	private boolean itemCellCoincided(HttpServletRequest request, SmartForm smartForm){
		List<FormItem> coincidedItems = new ArrayList<>();
		for (FormBlock targetBlock : smartForm.getBlockList().getList()) {
			if (targetBlock instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) targetBlock;
				boolean[][] blackMatrix = block.getHiddenCellMatrix();
				for(int row = 0; row < block.getRows(); row++) {
					for(int col = 0; col < block.getColumns(); col++) {
						if(blackMatrix[row][col] == true ) {
							FormItem formItem  = block.getCell(row, col).getFormItem();
							if(!(formItem instanceof NullItem)) {
								coincidedItems.add(formItem);
							}
						}
					}
				}
			}
		}
		request.setAttribute(COINCIDED_ITEMS, coincidedItems);
		return !coincidedItems.isEmpty();
	}

	/**
     * 項目が変更されたか調べる.
     * @param request
     *          リクエスト
     * @param tmpForm
     *          編集中のフォーム定義
     * @param orgForm
     *          保存済みのフォーム定義
     * @return 項目の変更があったらtrue
     */
	private boolean itemChanged(HttpServletRequest request, SmartForm tmpForm, SmartForm orgForm){
		if (orgForm == null) {
			return false;
		}
		ObjectFilterCondition<FormBlock, FormBlock> listBlockFilter = new ObjectFilterCondition.AbstractFilterCondition<FormBlock, FormBlock>(){
			@Override
			public FormBlock filter(FormBlock in){
				if (in.getTypeDescriptor() == "ListTypeLayoutBlock") {
					return in;
				}
				return null;
			}
		};
		//リスト型ブロック部分の追加/削除を取得
		List<FormBlock> orgListBlocks = listBlockFilter.grep(orgForm.getBlockList().getList());
		List<FormBlock> tmpListBlocks = listBlockFilter.grep(tmpForm.getBlockList().getList());
		List<FormBlock> deletedListBlocks = new ArrayList<FormBlock>();
		for(FormBlock blockInOrg: orgListBlocks){
			FormBlock blockInTmp = tmpForm.findBlock(String.valueOf(blockInOrg.getId()));
			if(blockInTmp == null) {
				deletedListBlocks.add(blockInOrg);
			}
		}
		List<FormBlock> addedListBlocks = new ArrayList<FormBlock>();
		for(FormBlock blockInTmp: tmpListBlocks){
			FormBlock blockInOrg = orgForm.findBlock(String.valueOf(blockInTmp.getId()));
			if(blockInOrg == null) {
				addedListBlocks.add(blockInTmp);
			}
		}
		boolean isListBlockChanged = !deletedListBlocks.isEmpty() || !addedListBlocks.isEmpty();
		if(isListBlockChanged){
			request.setAttribute(DELETED_LISTBLOCKS, deletedListBlocks);
			request.setAttribute(ADDED_LISTBLOCKS, addedListBlocks);
		}
		//項目の追加/削除を取得
		List<FormItem> deletedItems = orgForm.getItemList();// 上描する場合、最初に保存した項目はOrgから除外、残りの項目＝削除項目
		List<FormItem> addedItems = new ArrayList<FormItem>();// 差分の項目を追加
		for (FormItem itemInTmp : tmpForm.getItemList()) {
			FormItem itemInOrg = orgForm.findItem(itemInTmp.getId());
			if (itemInOrg == null || itemInOrg instanceof NullItem) {
				if (itemInTmp.getId() != Binder.DOCUMENT_TITLE_ITEM_ID && itemInTmp.getId() != Binder.COMMENT_AREA_ITEM_ID) {
					addedItems.add(itemInTmp);// 自動採番のものは不必要、除外
				}
			} else {
				deletedItems.remove(itemInOrg);
			}
		}

		boolean isItemChanged = !deletedItems.isEmpty() || !addedItems.isEmpty();
		if(isItemChanged) {
			List<FormItem> deletedSubForms = new ArrayList<FormItem>();

			// 削除項目にサブフォームがあるか調べる
			Iterator<FormItem> f = deletedItems.iterator();
			while(f.hasNext()) {
				FormItem i = f.next();
				if("SubForm".equals(i.getTypeDescriptor())) {
					deletedSubForms.add(i);
					f.remove();
				}
			}

			// 新項目にサブフォームがあるか確認
			List<FormItem> addedSubForms = new ArrayList<FormItem>();
			List<FormItem> cannotDisplayInListBlockItems = new ArrayList<FormItem>();//リスト型ブロックに非対応項目
			List<FormItem> errorMasterItem = new ArrayList<>();
			Iterator<FormItem> f1 = addedItems.iterator();
			while (f1.hasNext()) {
				FormItem i = f1.next();
				if(i != null && !(i instanceof NullItem)){
					if ("SubForm".equals(i.getTypeDescriptor())) {
						addedSubForms.add(i);
						f1.remove();
					} else if(((AbstractFormItem)i).getBlock().getTypeDescriptor().equals("ListTypeLayoutBlock") && !ArrayUtils.contains(BRD.LISTTYPE_SUPPORTED_ITEMS, i.getTypeDescriptor())){
						cannotDisplayInListBlockItems.add(i);
						f1.remove();
					}
					// An added item with mode 1 and no master item key makes this return true at
					// once, with only ERROR_MASTER_ITEMS stored.
					if(i.getMode() == 1 && StringUtils.isEmpty(i.getMasterItemKey())) {

						errorMasterItem.add(i);
					}
				}
			}

			if(CollectionUtils.isNotEmpty(errorMasterItem)) {
				request.setAttribute(ERROR_MASTER_ITEMS, sortItemList(errorMasterItem));
				return true;
			}

			request.setAttribute(DELETED_ITEMS, sortItemList(deletedItems));
			request.setAttribute(ADDED_ITEMS, sortItemList(addedItems));
			request.setAttribute(DELETED_SUBFORMS,sortItemList(deletedSubForms));
			request.setAttribute(ADDED_SUBFORMS, sortItemList(addedSubForms));
			request.setAttribute(NOT_SUPPORTED_LISTITEMS, cannotDisplayInListBlockItems);
		}
		return isListBlockChanged || isItemChanged;
	}

	/**
	 * Returns a new list in FormItem's natural order, so items must be mutually comparable; a null
	 * or empty list comes back as it is.
	 */
	private List<FormItem> sortItemList(List<FormItem> list){
		if(list == null || list.isEmpty()) return list;
		List<FormItem> result = new ArrayList<>();
		FormItem[] arr = new FormItem[list.size()];
		list.toArray(arr);
		Arrays.sort(arr);
		for(FormItem element : arr) {
			result.add(element);
		}
		return result;
	}

	/**
	 * 定義ファイルの更新において、衝突が発生していないか判定する.
	 * 定義ファイル書き込み開始時のタイムスタンプと、この時点のタイムスタンプが異なっていたら衝突とみなす
	 * @param save
	 * @param request
	 * @return
	 * @throws ActionErrorException
	 */
	private boolean checkConflict(File save, HttpServletRequest request) throws ActionErrorException {
		if (request != null) {
			String timeStr = request.getParameter(TIME_FOR_FORM_CONFLICT_CHECK);
			if (!StringUtils.isEmpty(timeStr)) {
				if(save.exists()) {
					String lastModified = String.valueOf(save.lastModified());
					if(!lastModified.equals(timeStr)) {
						return true;
					}
				}
				else
				{
					//編集中、ファイルが存在ない場合
					if(!timeStr.equals("-1"))
					{
						//タイスタンプなし
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Lock key for a binder, e.g. 42 gives "BINDER-42".
	 */
	private String createKey(long binderId) {
		StringBuffer key = new StringBuffer();
		key.append("BINDER-");
		key.append(String.valueOf(binderId));
		return key.toString();
	}

	/**
	 * 柵定義の初期-形態を生成し、ファイルに保存する.
	 * @param binder
	 * @param filename
	 * @return
	 * @throws Exception
	 */
	private static SmartForm createEmptyForm(Binder binder, String filename)
			throws Exception {

		SmartForm form = binder.getSmartCabinet().getManager()
				.getFormFactory().createInstance();
		form.setXmlFilename(filename);

		// MetaBlockのプロパティはここで設定する
		MetaBlock block = BinderService.singleton.requireMetablock(form);
		block.setProperty("allowPrintDocument", Boolean.TRUE.toString()); // 印刷機能専用可否のデフォルト値
		block.setProperty("buttonPosition", Binder.ButtonPosition.BOTH.toString());
		block.setProperty("editButtonPosition", Binder.ButtonPosition.BOTH.toString());
		block.setProperty("button-history", Boolean.TRUE.toString());
		block.setProperty("button-reuse", Boolean.TRUE.toString());
		block.setProperty("allowLock", Boolean.TRUE.toString());
		BinderDAO dao = BRD.getBinderDAO();
		String key = dao.findBinderKey(binder.getId());
		if(!StringUtils.isEmpty(key)) {
			block.setProperty("binder-key", key);
		}
		
		// 最初のブロックを設定
		insertNewLayoutBlock( form, 0);
		form.save(SessionValidator.getRequestAccount());
		return form;
	}

	//新しいレイアウトを生成し、ブロックを登録する
	private static FormBlock insertNewLayoutBlock(SmartForm form, int posId)throws Exception {

		SimpleLayoutBlock block = new SimpleLayoutBlock(form);
		block.setId(form.getNextBlockId());

		SmartFormFactory smartFormFactory = form.getFactory();

		//1列で生成
		int columns = 1;
		block.setColumns(1);
		for (int i = 0; i < 1; i++) {
			FormItem item = smartFormFactory.createFormItem(form, block, "Null");
			if (item != null) {
				item.setId(form.getNextItemId());
				block.insertItem(0, item, 1, 1);
			}
		}
		//ブロックを登録
		form.getBlockList().addBlock(posId, block);

		return block;
	}

	//一時保存用のUIファイルを返す("/.brd_form_(binderId).xml")
	public static String editingCopyFilename(Session session, long binderId) {
		return session.getTemporaryDirname() + "/.brd_form_" + String.valueOf(binderId) + ".xml";
	}

	/**
	 * 定義編集権限を確認する.
	 */
	private boolean canEditForm(Binder binder, Account viewer) {
		BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(viewer);
		if (authorityChecker.isSettingFormEditable()) {
			return true;
		}
		return false;
	}

	//柵情報取得
	private Binder getBinder(FormDesignForm actionForm, HttpServletRequest request) {

		try {
			Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
			if (binder == null) {
				return null;
			}
			request.setAttribute(REQ_BINDER, binder);
			return binder;
		} catch (BinderException e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Uses the Struts form when it is a FormDesignForm, otherwise the one stored under the
	 * actionForm request attribute.
	 */
	private FormDesignForm getActionForm(ActionForm baseForm, HttpServletRequest request) {
		if (baseForm instanceof FormDesignForm) {
			return (FormDesignForm)baseForm;
		}
		return (FormDesignForm) request.getAttribute(REQ_ACTION_FORM);
	}

	/**
	 * 編集開始ページからの遷移可否を返す.
	 */
	private boolean isLoadFromBeginning(HttpServletRequest request) {
		String method = request.getMethod();
		return (StringUtils.isEmpty(method) || "GET".equalsIgnoreCase(method));
	}

	/**
	 * 選択されたブロックのコンテキストメニューを出力する.
	 */
	public ActionForward loadContextMenu(ActionMapping mapping, ActionForm baseForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		Account viewer = SessionValidator.getAccount(request);
		if(viewer == null) {
			return null;
		}

		// 画面表示に必要なパラメータを取得
		FormDesignForm actionForm = getActionForm(baseForm, request);

		// 選択された BlockId を取り出す
		String blockIdStr = request.getParameter("blockId");
		int blockId = 0;
		try { // XXX validate blockId
			blockId = Integer.parseInt(blockIdStr);
		} catch (NumberFormatException ex) {
			log.error("Failed to get blockId parameter:" + blockIdStr);
		}

		// コピーされたスマートフォームを読み込む
		Binder binder = getBinder(actionForm, request);
		SmartForm smartForm = null;
		try {
			smartForm = loadEditingCopy(binder, viewer);
		} catch (Exception e) {
			log.warn("failed to load editing copy for binder " + binder, e);
			smartForm = FormDesignAction.makeEditingCopy(request, binder);
		}

		// blockId を使って smartForm を検索する。
		FormBlock block = smartForm.getBlockList().getBlock(blockId);

		// ブロックに応じたメニューの内容を作成する。
		List<OperationButton> buttonList = OperationButtonUtil.getLayoutBlockOperationButtons(binder, block);

		// メニューの内容をJSONで返す。
		response.setContentType("application/json");
		Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF8");

		String data = OperationButtonUtil.generateJSONArray(buttonList, blockId).toString();

		o.write(data);
		o.flush();
		return null;

	}
}
