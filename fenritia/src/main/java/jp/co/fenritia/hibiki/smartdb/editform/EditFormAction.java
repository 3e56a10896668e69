/*
 * Implements the server side of the binder form editor as a Struts action. execute checks the
 * session and the caller's form-setting authority, then loads the binder by id. editForm then
 * picks the working form: a GET of the frame view copies the stored definition into the session's
 * editing copy, and every other request reloads that copy. editForm dispatches on the view name to
 * one handler per editor pane, covering blocks, layout rows and columns, column, row and block
 * properties, the meta block and the commit. Handlers share the binder, the form and the selected
 * block through request attributes. Per-permission account lists are kept in the session:
 * saveRestrictStatus fills them on a block-property GET, and _getMapFromGroups reads them back on
 * the commit POST.
 */
package jp.co.fenritia.hibiki.smartdb.editform;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.editform.column.propertyclear.PropertyClearUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.form.BlockProperties;
import jp.co.fenritia.insuite.brd.form.ColumnProperties;
import jp.co.fenritia.insuite.brd.form.EditFormForm;
import jp.co.fenritia.insuite.brd.form.MetaBlockProperties;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.helper.BlockDisplayControllUtil;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ColorCodeUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Struts action for the binder form editor. Every edit works on a per-session temporary copy of
 * the form definition, reloaded from disk on each request and saved after each change. The stored
 * definition is overwritten only by a POST commit on the itemFrame view.
 */
public class EditFormAction extends Action {
	/**
	 * Static so that the static deleteRow can log through the same logger.
	 */
	private static Log log = LogFactory.getLog(EditFormAction.class);
	/**
	 * Request attribute keys. execute sets the binder entry and editForm sets the smartForm entry;
	 * each handler reads these back instead of loading them again.
	 */
	public static final	String	REQ_BINDER      = "binder";
	public static final	String	REQ_SMART_FORM  = "smartForm";
	public static final	String	REQ_BLOCK       = "block";
	public static final	String	REQ_META_BLOCK  = "metaBlock";
	/**
	 * Set by blockAction to Boolean true, and only after a block change.
	 */
	public static final	String	REQ_REFRESH_LAYOUT  = "refreshLayout";
	/**
	 * Each of these keys names both a session attribute holding the working account list for one
	 * permission kind and the request attribute it is copied to for display.
	 */
	private static final String	REQ_CREATABLE_ACCOUNT_LIST		= "creatableAccountList";
	private static final String	REQ_VIEWABLE_ACCOUNT_LIST		= "viewableAccountList";
	private static final String	REQ_EDITABLE_ACCOUNT_LIST		= "editableAccountList";
	private static final String	REQ_PRINTABLE_ACCOUNT_LIST		= "printableAccountList";
	private static final String	REQ_CSV_EXPORTABLE_ACCOUNT_LIST		= "csvExportableAccountList";
	/**
	 * Request attribute that carries the result of isUseableExecuteRealtimeFilter to the meta
	 * pane.
	 */
	private static final String REQ_USEABLE_EXECREALTIMELAYOUTFILTER_FLAG = "useableExecRealtimeLayoutFilterFlag";
	/**
	 * Request attribute for the filter list that blockPropAction loads; it is an empty list when
	 * none can be loaded.
	 */
	private static final String REQ_SELECTABLE_FILTER_LIST = "selectableFilterList";
	/**
	 * Prepended to each extra-property key when the list block's extras are copied onto a fixed
	 * block.
	 */
	public static	final	String	ATTR_EXTRA_PREFIX = "ex-";


	/**
	 * BRD設定フォーム用エディタの一時ファイルパス名を返す。
	 */
	protected static String editingCopyFilename(Session session, long binderId) {
		// One editing copy per session and binder. Example: binderId 42 gives "<session temp
		// dir>/.brd_form_42.xml", so two editors of the same binder in one session share that
		// file.
		return session.getTemporaryDirname() + "/.brd_form_" + String.valueOf(binderId) + ".xml";
	}

	/**
	 * フォーム定義自体が存在しない場合に呼び出され、空のフォームを新規に
	 * 生成する。
	 */
	private SmartForm createEmptyForm(HttpServletRequest request, Binder binder) throws Exception {
		Session session = SessionValidator.getSession(request);
		Account account = SessionValidator.getAccount(request);
		// The factory comes from the binder's own cabinet manager, while loadEditingForm uses the
		// global CAB manager.
		SmartCabinetManager cabman = binder.getSmartCabinet().getManager();
		SmartFormFactory formFactory = cabman.getFormFactory();
		SmartForm form = formFactory.createInstance();
		// Binding the new form to the editing-copy path makes the save below write that file, not
		// a stored definition.
		form.setXmlFilename(editingCopyFilename(session, binder.getId()));
		// Called for its effect on the new form; the meta block it returns, which metaBlockAction
		// uses, is not needed here.
		BinderService.singleton.requireMetablock(form);
		// Position 0 makes the two-column starter block the first entry in the block list.
		insertNewBlock(form, 0);
		// Saved so that copyToTemporaryForm can read back the file it has just written.
		form.save(account);
		return form;
	}

	/**
	 * BRD設定フォーム用エディタの一時ファイルパス名から編集中のフォームをロードする。
	 */
	protected static SmartForm loadEditingForm(HttpServletRequest request, long binderId) throws Exception {
		Session session = SessionValidator.getSession(request);
		// Uses the global cabinet manager, so only the binder id is needed and no Binder object
		// has to be loaded.
		SmartCabinetManager cabman = CAB.getInstance().getSmartCabinetManager();
		SmartFormFactory formFactory = cabman.getFormFactory();
		// editForm turns any exception from this read into the formNotFound error.
		return formFactory.createInstance(editingCopyFilename(session, binderId), true);
	}


	/**
	 * フォーム定義の更新
	 */
	private void updateFormDefinition(
			HttpServletRequest request, Binder binder, Account account) 
			throws Exception {
		// Copies the editing copy over the stored definition.
		Session session = SessionValidator.getSession(request);
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartCabinetManager cabman = cabinet.getManager();
		SmartFormFactory formFactory = cabman.getFormFactory();
		// 編集中のフォーム定義の一時ファイル。
		String tmpFilename = editingCopyFilename(session, binder.getId());
		// Holds the relative stored path until the data directory is prefixed below.
		String saveFilename = null;
		SmartForm form = null;
		// フォーム定義の取得
		try {
			// A failure to read the stored form is logged and handled like a binder with no form,
			// so the commit still writes a new definition.
			form = cabinet.getForm();
		} catch(Exception exception) {
			log.error(exception.getMessage(), exception);
		}
		// フォーム定義を保存するパスを決定
		if(form != null) {
			// An existing form keeps its current file name, so the commit writes over that file.
			saveFilename = form.getXmlFilename();
		} else {
			// Stored paths are relative to the data directory. Example: base directory "brd/12"
			// gives "brd/12/input-layout.xml"; the cabinet is saved with it before the copy.
			saveFilename = binder.getBaseDirectory() + "/input-layout.xml";
			cabinet.setFormXmlFilename(saveFilename);
			// The cabinet is saved so that its stored record carries the new form file name before
			// the file itself exists.
			cabman.getCabinetFactory().saveCabinet(cabinet, account);
		}
		// Example: a data directory "/data" and the relative path "brd/12/input-layout.xml" give
		// "/data/brd/12/input-layout.xml".
		saveFilename = Application.getHibikiApplication().getDataDirectory()
						+ "/" + saveFilename;
		// フォーム定義を保存
		FileUtil.mkdirs(saveFilename);
		// The copy runs last, once the target path is known and its directories have been made.
		formFactory.copyForm(tmpFilename, saveFilename);
	}

	/**
	 * 定義フォームを「下書きファイル」へコピーする。
	 */
	private SmartForm copyToTemporaryForm(HttpServletRequest request, Binder binder) throws Exception {
		Session session = SessionValidator.getSession(request);
		String tmpFilename = editingCopyFilename(session, binder.getId());
		SmartCabinet cabinet = binder.getSmartCabinet();
		// A binder without a cabinet cannot hold a form, so the request fails with BinderException
		// and no editing copy is made.
		if(cabinet == null) {
			String msg = "Failed to fetch SmartCabinet object of binderId="
					+ String.valueOf(binder.getId());
			log.error(msg);
			throw new BinderException(msg, 0);
		}
		SmartCabinetManager cabman = cabinet.getManager();
		SmartFormFactory formFactory = cabman.getFormFactory();
		SmartForm form = cabinet.getForm();
		if(form == null) {
			// 空のフォーム定義を新規作成。
			form = createEmptyForm(request, binder);
		} else {
			// 編集前のフォーム定義をコピー開始。
			String formFilename = Application.getHibikiApplication().getDataDirectory()
									+ "/" + form.getXmlFilename();
			// The stored path is relative and gets the data-directory prefix here, the same way as
			// in updateFormDefinition.
			formFactory.copyForm(formFilename, tmpFilename);
		}
		// Re-read from the editing copy even after createEmptyForm, so the caller always gets the
		// instance bound to the file on disk.
		return formFactory.createInstance(tmpFilename, true);
	}


	/**
	 * レイアウト定義に新規ブロックの挿入。
	 */
	private FormBlock insertNewBlock(SmartForm form, int posId) throws Exception {
		// Each new block is a two-column simple layout block whose cells hold placeholder items of
		// type "Null".
		SimpleLayoutBlock block = new SimpleLayoutBlock(form);
		block.setId(form.getNextBlockId());
		block.setColumns(2);
		for(int i = 0; i < 2; i++) {
			// A null item from the factory is skipped, so the block may end up with fewer than two
			// cells.
			FormItem item = form.getFactory().createFormItem(form, block, "Null");
			if(item != null) {
				item.setId(form.getNextItemId());
				// Inserting at index 0 puts the second item ahead of the first.
				block.insertItem(0, item, 1, 1);
			}
		}
		// posId is an index in the block list, not a block id; blockAction passes its parsed param
		// straight through.
		form.getBlockList().addBlock(posId, block);
		return block;
	}


	/**
	 * 指定された位置のブロックを上に移動する。
	 */
	private void upBlock(SmartForm form, int posId) {
		FormBlockList blockList = form.getBlockList();
		// Takes a list position, matching the param of the "up" action; the bounds handling is
		// left to FormBlockList.
		blockList.upBlock(posId);
	}

	/**
	 * 指定されたIDのブロックを削除する。
	 */
	private void deleteBlock(SmartForm form, int blockId) {
		FormBlockList blockList = form.getBlockList();
		// Takes a block id, unlike upBlock and insertNewBlock, which take list positions.
		blockList.removeBlock(blockId);
	}



	/**
	 * ページ初期表示
	 */
	private ActionForward frameAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		// Only forwards. For a frame GET, editForm has already made the editing copy before this
		// is reached.
		return mapping.findForward("frame");
	}



	/**
	 * ブロック操作
	 */
	private ActionForward blockAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		// "insert" and "up" take a position in the block list, while "select" and "delete" take a
		// block id.
		Account account = SessionValidator.getAccount(request);
		// This is the editing copy that editForm loaded, so each save below writes only that copy.
		SmartForm form = (SmartForm)(request.getAttribute(REQ_SMART_FORM));
		boolean refreshLayout = false;
		String action = actionForm.getAction();
		if(action != null) {
			String param = actionForm.getParam();
			// A missing param becomes "", which fails to parse, so the action is logged and
			// nothing changes.
			if(param == null)
				param = "";
			if("insert".equals(action)) {
				// ブロックの挿入
				try {
					int posId = Integer.parseInt(param);
					insertNewBlock(form, posId);
					// Saved at once, because the next request builds its form from the file rather
					// than from this object.
					form.save(account);
					refreshLayout = true;
				} catch(NumberFormatException exception) {
					log.error(exception.getMessage(), exception);
				}
			} else if("up".equals(action)) {
				// ブロックの上移動
				try {
					int posId = Integer.parseInt(param);
					upBlock(form, posId);
					form.save(account);
					refreshLayout = true;
				} catch(NumberFormatException exception) {
					log.error(exception.getMessage(), exception);
				}
			} else if("select".equals(action)) {
				// ブロックの選択
				try {
					// Selection is kept only in the form bean, so "select" saves nothing but still
					// sets refreshLayout so the layout frame redraws.
					int blockId = Integer.parseInt(param);
					// Choosing the selected block again clears the selection, since 0 means none.
					if(actionForm.getBlockId() == blockId)
						actionForm.setBlockId(0);
					else
						actionForm.setBlockId(blockId);
					refreshLayout = true;
				} catch(NumberFormatException exception) {
					log.error(exception.getMessage(), exception);
				}
			} else if("delete".equals(action)) {
				// ブロックの削除
				try {
					int blockId = Integer.parseInt(param);
					deleteBlock(form, blockId);
					form.save(account);
					refreshLayout = true;
				} catch(NumberFormatException exception) {
					log.error(exception.getMessage(), exception);
				}
			}
		}
		// Set only after a change, so the layout frame refreshes only when needed.
		if(refreshLayout)
			request.setAttribute(REQ_REFRESH_LAYOUT, new Boolean(true));
		// Forwards to the block list view whatever the action was, including an unknown action or
		// an unparsable param.
		return mapping.findForward("block");
	}

	/**
	 * フレーム作成
	 */
	private ActionForward layoutFrameAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		Binder binder = (Binder)(request.getAttribute(REQ_BINDER));
		// Only a POST commit touches the stored definition; a GET just renders the frame.
		if("POST".equals(request.getMethod().toUpperCase())) {
			// POSTメソッドの場合はコミット(form定義本体を更新)を処理する。
			String action = actionForm.getAction();
			if(action != null) {
				Account account = SessionValidator.getAccount(request);
				if("commit".equals(action)) {
					// Uses the binder that execute loaded and placed on the request.
					updateFormDefinition(request, binder, account);
					if(log.isInfoEnabled())
						log.info("Update form definition of binderId=" + String.valueOf(binder.getId()) + " by accountId=" + String.valueOf(account.getId()) + ".");
					// The receipt message is added only after a commit, so a plain GET shows none.
					messages.add("receipt", new ActionMessage("EditForm.message.receipt"));
				}
			}
		}
		// Messages are saved on every call, including a GET, so the page always receives a
		// collection.
		saveMessages(request, messages);
		return mapping.findForward("layout-frame");
	}



	/**
	 * レイアウトブロックの指定された列の位置に新規列を挿入する。
	 * @param pos － 列そのものの数ではなく、0～で指定される列indexに対して新規列をいれるので注意。
	 */
	private void insertColumn(SmartForm form, SimpleLayoutBlock block, int pos) throws Exception {
		SmartFormFactory ff = form.getFactory();
		// pos may equal the column count, which adds a new last column; any larger value returns
		// without changes.
		if((pos) > block.getColumns())
			return;
		// r is the row count and c is the new, widened column count; the loop walks the row-major
		// cell list at the new width.
		int r = block.getRows(), c = block.getColumns() + 1;
		block.setColumns(c);
		// Column properties get pos + 1, one above the 0-based cell index that the cells use.
		block.putNewColumnProperties(pos + 1);
		// Cells are stored row by row. Inserting at i as the loop reaches each row keeps later
		// rows aligned. Example: rows [a,b] and [d,e] with pos 1 give inserts at 1 and 4,
		// producing [a,new,b] and [d,new,e].
		for(int i = 0; i < c * r; i++) {
			if(pos == i % c) {
				FormItem item = ff.createFormItem(form, block, "Null");
				item.setId(form.getNextItemId());
				SimpleLayoutBlock.FormItemCell cell = block.createItemCell(item, 1, 1);
				block.getItemCellList().add(i, cell);
			}
		}
	}



	/**
	 * レイアウトブロックの指定された列を削除する。
	 */
	private void deleteColumn(SmartForm form, SimpleLayoutBlock block, int pos) throws Exception {
		int c = block.getColumns();
		// pos is 1-based here, unlike in insertColumn; the guard accepts values up to the column
		// count.
		if((pos) > c)
			return;
		int r = block.getRows() - 1;
		// Rows are removed from last to first so that earlier indexes have not shifted when their
		// turn comes. Example: 2 rows, 3 columns and pos 2 remove index 4 and then index 1.
		for(; r >= 0; r--) {
			block.getItemCellList().remove(r * c + pos - 1);
		}
		// Column properties are removed with the same 1-based pos as the cells.
		block.removeColumnProperties(pos);
		// The column count is lowered last, after the cells of that column are gone.
		block.setColumns(c - 1);
	}



	/**
	 * レイアウトブロックの指定された位置に新規行を挿入する。
	 */
	private void insertRow(SmartForm form, SimpleLayoutBlock block, int pos) throws Exception {
		SmartFormFactory ff = form.getFactory();
		int c = block.getColumns();
		// pos is a 0-based row index and may equal the row count, which appends a row. Example: 2
		// columns, 4 cells and pos 2 pass the check and insert at 4 and 5.
		if((pos * c) > block.getItemCellList().size())
			return;
		for(int i = 0; i < c; i++) {
			FormItem item = ff.createFormItem(form, block, "Null");
			item.setId(form.getNextItemId());
			SimpleLayoutBlock.FormItemCell cell = block.createItemCell(item, 1, 1);
			// Inserting at pos * c + i with rising i keeps the new cells in column order.
			block.getItemCellList().add(pos * c + i, cell);
		}
	}



	/**
	 * レイアウトブロックの指定された行を削除する。
	 * @param pos : indexではなく行の番号を指定する。
	 */
	static void deleteRow(SmartForm form, SimpleLayoutBlock block, int pos) throws Exception {
		int c = block.getColumns();
		// pos is a 1-based row number, so the row starts at cell (pos - 1) * c.
		if((pos*c) > block.getItemCellList().size())
			return;
		// 行の要素数が列数より少ない場合に備えて範囲外エラーを捕捉する
		try {
			// The same index is removed c times, because each removal shifts the next cell of that
			// row into it. Example: 3 columns and pos 2 remove index 3 three times.
			for(int i = (c - 1); i >= 0; i--) {
				block.getItemCellList().remove((pos - 1) * c);
			}
		} catch (IndexOutOfBoundsException indexException) {
			// エラー要因となったフォームを出力
			log.warn("deleted layout block row had unexpectedly few columns " + form.getXmlFilename(), indexException);
		}
	}


	/**
	 * レイアウトタブ操作
	 */
	private ActionForward layoutAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		Account account = SessionValidator.getAccount(request);
		SmartForm form = (SmartForm)(request.getAttribute(REQ_SMART_FORM));
		FormBlockList blockList = form.getBlockList();
		SimpleLayoutBlock block = null;
		// A blockId of 0 or less means no block is selected, which ends in blockNotFound below.
		if(actionForm.getBlockId() > 0) {
			FormBlock _block = blockList.getBlock(actionForm.getBlockId());
			// A block of another type leaves block null, so REQ_BLOCK is set to null and the error
			// below is thrown.
			if(_block instanceof SimpleLayoutBlock)
				block = (SimpleLayoutBlock)(blockList.getBlock(actionForm.getBlockId()));
			request.setAttribute(REQ_BLOCK, block);
		}
		if(block == null) {
			throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
		}
		String action = actionForm.getAction();
		if(action != null) {
			String strParam = actionForm.getParam();
			// -1 stands for a missing or non-numeric param, so nothing is changed or saved.
			int param = -1;
			if(strParam != null) {
				try {
					param = Integer.parseInt(strParam);
				} catch(NumberFormatException exception) {
				}
			}
			if(param >= 0) {
				boolean updateForm = false;
				if("insertColumn".equals(action)) {
					// param is passed on unchanged: insertColumn and insertRow read it as a
					// 0-based index, while deleteColumn and deleteRow read it as 1-based.
					insertColumn(form, block, param);
					updateForm = true;
				} else if("deleteColumn".equals(action)) {
					deleteColumn(form, block, param);
					updateForm = true;
				} else if("insertRow".equals(action)) {
					insertRow(form, block, param);
					updateForm = true;
				} else if("deleteRow".equals(action)) {
					deleteRow(form, block, param);
					updateForm = true;
				}
				// An unknown action leaves updateForm false, so nothing is saved.
				if(updateForm)
					form.save(account);
			}
		}
		// A mode above 0 picks the editable layout view; both views render the block set on the
		// request.
		if(actionForm.getMode() > 0)
			return mapping.findForward("edit-layout");
		else
			return mapping.findForward("view-layout");
	}

	/**
	 * ブロックにプロパティ選択タブ操作
	 */
	private ActionForward blockPropAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		Binder binder = (Binder)(request.getAttribute(REQ_BINDER));
		Account account = SessionValidator.getRequestAccount();
		
		// フック処理の呼び出し
		BinderHookPoints hookPoints = BRD.getInstance().getHookPoints(binder);
		// Hooks run before the form is taken from the request, and they receive the form bean and
		// the binder.
		if(hookPoints != null)
			hookPoints.brdEditFormAction_beforePropEdit(request, response, actionForm, binder);
		
		SmartForm form = (SmartForm)(request.getAttribute(REQ_SMART_FORM));
		FormBlockList blockList = form.getBlockList();
		SmartCabinet cabinet = binder.getSmartCabinet();

		// Starts as an empty list so that the page still gets a list when there is no cabinet or
		// the load fails.
		List<? extends DataFilter> filterList = Lists.newArrayList();
		if(cabinet != null) {
			try {
				filterList = cabinet.getManager().getDataFilterFactory().getFiltersWithoutDelTypeRecord(cabinet);
			} catch(Exception exception) {
				log.error("Failed to load Filter definition file", exception);
			}
		}
		request.setAttribute(REQ_SELECTABLE_FILTER_LIST, filterList);

		SimpleLayoutBlock block = null;
		if(actionForm.getBlockId() > 0) {
			// Both a missing id and an id with no matching block end in blockNotFound.
			block = (SimpleLayoutBlock)(blockList.getBlock(actionForm.getBlockId()));
			if(block == null) {
				throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
			}
			request.setAttribute(REQ_BLOCK, block);
		}
		if(block == null) {
			throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
		}
		String method = request.getMethod().toUpperCase();
		// A GET loads the block's settings into the bean and resets the session account lists from
		// the block.
		if("GET".equals(method)) {
			// On GET the bean is filled from the block, and the session lists are then rebuilt
			// from the block's stored group strings.
			setToBlockProperties(request, binder.getSmartCabinet(), actionForm.getBlockProperties(), block);
			saveRestrictStatus(request, binder, block);
		} else if("POST".equals(method) 
				&& "commit".equals(actionForm.getAction())) {
			// The form is saved even when the handle was rejected; only the forward differs.
			boolean isValid = setBlockPropertiesFromBean(actionForm, request, messages, block);
			// Fixed blocks are synced after the bean has been applied, so they copy the values
			// that were just set.
			setFixedBlockPropertiesFromListBlock(block);
			form.save(account);
			saveMessages(request, messages);
			if(isValid)
				return mapping.findForward("refresh");
			else
				return mapping.findForward("block-prop");
		}
		// アクセス権リストの更新
		_setAccountListFromSessionToRequest(REQ_CREATABLE_ACCOUNT_LIST, request, actionForm);
		// Reached on a GET and on a POST that is not a commit. Each call copies one session list
		// to the request and may apply a pending removal to it.
		_setAccountListFromSessionToRequest(REQ_VIEWABLE_ACCOUNT_LIST, request, actionForm);
		_setAccountListFromSessionToRequest(REQ_EDITABLE_ACCOUNT_LIST, request, actionForm);
		_setAccountListFromSessionToRequest(REQ_PRINTABLE_ACCOUNT_LIST, request, actionForm);
		_setAccountListFromSessionToRequest(REQ_CSV_EXPORTABLE_ACCOUNT_LIST, request, actionForm);
		saveMessages(request, messages);
		return mapping.findForward("block-prop");
	}

	/**
	 * A fixed block id of 0 means there is no such block. Block-level display and access settings
	 * are copied to each fixed block.
	 */
	private void setFixedBlockPropertiesFromListBlock(SimpleLayoutBlock block) throws Exception {
		if(block.getUpperFixedBlockId() != 0) {
			setToBlockProperties((SimpleLayoutBlock)block.getUpperFixedBlock(), block);
		}

		if(block.getLowerFixedBlockId() != 0) {
			setToBlockProperties((SimpleLayoutBlock)block.getLowerFixedBlock(), block);
		}
	}

	/**
	 * Title, handle and show-name setting are not copied; everything else here is taken from the
	 * list block.
	 */
	private void setToBlockProperties(SimpleLayoutBlock fixedBlock,
			SimpleLayoutBlock block) throws Exception {
		fixedBlock.setFrameStyle(block.getFrameStyle());
		fixedBlock.setBlockWidth(block.getBlockWidth());
		fixedBlock.setMobileLayout(block.getMobileLayout());

		fixedBlock.setUseDisplayOption(block.isUseDisplayOption());
		fixedBlock.setDisplayBlock(block.isDisplayBlock());
		fixedBlock.setDisplayControll(block.isDisplayControll());
		fixedBlock.setDisplayControllViewables(block.getDisplayControllViewables());

		fixedBlock.setRestrictCreateFlag(block.isRestrictCreate());
		fixedBlock.setCreatableGroups(block.getCreatableGroups());
		fixedBlock.setRestrictViewFlag(block.isRestrictView());
		fixedBlock.setViewableGroups(block.getViewableGroups());
		// Filter, operator and params are copied together in one setter call, as a unit.
		fixedBlock.setViewableConditionFilter(block.getViewableConditionFilter(null), block.getViewableConditionOperator(), block.getViewableConditionParams());
		fixedBlock.setRestrictEditFlag(block.isRestrictEdit());
		fixedBlock.setEditableGroups(block.getEditableGroups());
		fixedBlock.setEditableConditionFilter(block.getEditableConditionFilter(null), block.getEditableConditionOperator(), block.getEditableConditionParams());
		// 機能拡張用属性の設定
		if(block.getExtraProperties().size() > 0) {
			// Each key is written back with ATTR_EXTRA_PREFIX in front. Entries with a null key or
			// value are skipped.
			for (String key : block.getExtraProperties().keySet()) {
				String val = block.getExtraProperties().get(key);
				if(key != null && val != null) {
					// Only keys present on the list block are written to the fixed block.
					fixedBlock.setExtraProperty(ATTR_EXTRA_PREFIX + key, val);
				}
			}
		}
		// プリントアクセス権の設定
		fixedBlock.setRestrictPrintFlag(block.isRestrictPrint());
		fixedBlock.setPrintableGroups(block.getPrintableGroups());

		// csv出力アクセス権の設定
		fixedBlock.setRestrictCsvExportFlag(block.isRestrictCsvExport());
		fixedBlock.setCsvExportableGroups(block.getCsvExportableGroups());
	}

	/**
	 * Reads the system default brd.executeRealtimeFilter with false as the fallback; any exception
	 * is logged and also gives false.
	 */
	@Deprecated
	public boolean isUseableExecuteRealtimeFilter() {
		try {
			return Application.getHibikiApplication()
					.getSystemDefault().getBoolean("brd.executeRealtimeFilter", false);
		} catch(Exception exception) {
			log.error(null, exception);
		}
		return false;
	}

	/**
	 * メタ情報タブ
	 */
	private ActionForward metaBlockAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages actionMessages) throws Exception {
		Account viewer = SessionValidator.getRequestAccount();
		SmartForm form = (SmartForm)(request.getAttribute(REQ_SMART_FORM));
		// A missing form reports blockNotFound, the same message the block handlers use.
		if(form == null) {
			throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
		}
		MetaBlock metaBlock = BinderService.singleton.requireMetablock(form);
		// The cabinet comes from the form bean's binder rather than from the request attribute.
		SmartCabinet cabinet = actionForm.getBinder().getSmartCabinet();
		
		
		Set<FormItem> useableRealtimeItems;
		Set<Integer> layoutFilterItems;
		// The realtime item sets come from the stored form through cabinet.getForm, not from the
		// editing copy; a cabinet with no stored form gets empty sets.
		if(cabinet.getForm() != null) {
			useableRealtimeItems = 
					((SmartFormImpl)cabinet.getForm()).getUseableLayoutFilterItems(cabinet);
			layoutFilterItems = 
					((SmartFormImpl)cabinet.getForm()).getAutoUsedLayoutFilterItemIds(cabinet);
		} else {
			useableRealtimeItems = new HashSet<>();
			layoutFilterItems = new HashSet<>();
		}
		request.setAttribute("useableRealtimeItems", useableRealtimeItems);
		request.setAttribute("layoutFilterItems", layoutFilterItems);

		// The method is compared as given here, while the layout-related handlers upper-case it
		// first.
		if("GET".equals(request.getMethod())) {
			setToMetaBlockProperties(request, actionForm.getMetaBlockProperties(), metaBlock);
		} else if("POST".equals(request.getMethod()) 
				&& "commit".equals(actionForm.getAction())) {
			// On failed input nothing is saved and the page is shown again with the messages.
			if(setMetaBlockPropertiesFromBean(actionForm, request, actionMessages, form, metaBlock)) {
				form.save(viewer);
				return mapping.findForward("refresh");
			}
		}
		// Runs on a GET, after a failed commit and on any other POST, so the page always lists the
		// form's items.
		actionForm.getMetaBlockProperties().setFormItems(form);
		request.setAttribute(REQ_META_BLOCK, metaBlock);
		request.setAttribute(REQ_USEABLE_EXECREALTIMELAYOUTFILTER_FLAG, isUseableExecuteRealtimeFilter());
		saveMessages(request, actionMessages);
		return mapping.findForward("meta-block");
	}

	private boolean setMetaBlockPropertiesFromBean(EditFormForm actionForm,
			HttpServletRequest request, ActionMessages actionMessages, SmartForm form, MetaBlock metaBlock) throws Exception {
		// The boolean result from marshalize decides whether metaBlockAction saves the form;
		// problems are reported through actionMessages.
		return actionForm.getMetaBlockProperties().marshalize(form, metaBlock, actionMessages);
	}

	private void setToMetaBlockProperties(HttpServletRequest request, MetaBlockProperties props, MetaBlock metaBlock) {
		// Used on a GET to fill the bean from the meta block.
		props.unmarshalize(metaBlock);
	}

	/**
	 * Session内アカウントリストのRequestへのコピー。
	 */
	private void _setAccountListFromSessionToRequest(String name,
			HttpServletRequest request, EditFormForm actionForm) throws Exception {
		Session session = SessionValidator.getRequestSession();
		// This is the list that saveRestrictStatus stored. When it is absent or null, nothing is
		// placed on the request for this key.
		AccountList member = (AccountList)session.getAttribute(name);
		if(member == null) {
			return;
		}
		// The sorted flag is cleared first, so the sort runs on every call.
		member.setSorted(false);
		AccountList.sort(member, true);
		SelectorBean selector = actionForm.getSelector();
		// A removal applies only when the selector names this list and its event is "remove"; the
		// selector param is the account id.
		if(name.equals(selector.getName()) && "remove".equals(selector.getEvent())) {
			try {
				Integer removeId = new Integer(selector.getParam());
				member.removeId(removeId);
				// Written back so that the removal carries through to the commit, where
				// _getMapFromGroups reads the same key.
				session.setAttribute(name, member);
			} catch(NumberFormatException exception) {
				log.error(null, exception);
			}
		}
		request.setAttribute(name, member);
	}

	/**
	 * Invalid accounts are purged only when the show-invalid-account setting is "none"; a null
	 * list is ignored.
	 */
	private void adjustInvalidateAccount(AccountList acList) {
		if(acList == null)
			return;
		if(CAB.getInstance().getShowInvalidAccount().equals("none")) {
			acList.purgeInvalidAccountStrict();
		}
	}

	/**
	 * Fills the bean from the cabinet and the block on a GET. This overload takes a request and is
	 * separate from the fixed-block copy above.
	 */
	private void setToBlockProperties(HttpServletRequest request, SmartCabinet cabinet, BlockProperties props, SimpleLayoutBlock block) throws Exception {
		props.setProperties(cabinet, block);
	}


	/**
	 * Each permission kind has its own session key, which _setAccountListFromSessionToRequest and
	 * _getMapFromGroups read back.
	 */
	private void saveRestrictStatus(HttpServletRequest request, Binder binder, SimpleLayoutBlock block) throws Exception {
		Session session = SessionValidator.getRequestSession();
		// The factory parses each stored group string into a map from group type to group, the
		// same shape that _getMapFromGroups builds on commit.
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		// 作成者アクセス権
		Map<String, BinderLocalGroup> creatableMap = factory.parseSerializedString(block.getCreatableGroups());
		saveAccountListData(session, binder, creatableMap, REQ_CREATABLE_ACCOUNT_LIST);
		// 閲覧者アクセス権
		Map<String, BinderLocalGroup> viewableMap = factory.parseSerializedString(block.getViewableGroups());
		saveAccountListData(session, binder, viewableMap, REQ_VIEWABLE_ACCOUNT_LIST);
		// 編集者アクセス権
		Map<String, BinderLocalGroup> editableMap = factory.parseSerializedString(block.getEditableGroups());
		saveAccountListData(session, binder, editableMap, REQ_EDITABLE_ACCOUNT_LIST);
		// プリンタブルアクセス権
		Map<String, BinderLocalGroup> printableMap = factory.parseSerializedString(block.getPrintableGroups());
		saveAccountListData(session, binder, printableMap, REQ_PRINTABLE_ACCOUNT_LIST);
		// csv出力アクセス権
		Map<String, BinderLocalGroup> csvExportableMap = factory.parseSerializedString(block.getCsvExportableGroups());
		saveAccountListData(session, binder, csvExportableMap, REQ_CSV_EXPORTABLE_ACCOUNT_LIST);
	}

	/**
	 * Only the member list of the last "AccountList" group is kept; role groups are not stored
	 * here. When there is no such group, null is stored, replacing any earlier list under this
	 * key.
	 */
	private void saveAccountListData(Session session, Binder binder, Map<String, BinderLocalGroup> groupMap, String key) throws Exception {
		AccountList member = null;
		for(Iterator<BinderLocalGroup> it = groupMap.values().iterator(); it.hasNext(); ) {
			BinderLocalGroup group = it.next();
			if(group == null)
				continue;
			if("AccountList".equals(group.getType())) {
				// Members are resolved against this binder, with the two other arguments passed as
				// null.
				member = group.getMember(binder, null, null);
			}
		}
		if(member != null) {
			// Invalid accounts may be purged first, depending on the global show-invalid-account
			// setting.
			adjustInvalidateAccount(member);
			member.setSorted(false);
			AccountList.sort(member, true);
		}
		// Stored even when null, so a stale list from an earlier block cannot survive into this
		// block's page.
		session.setAttribute(key, member);
	}


	/**
	 * Any IllegalArgumentException from setHandle marks the input invalid. A message is added only
	 * when the cause is an ActionErrorException. The remaining properties are applied either way.
	 */
	private boolean setBlockPropertiesFromBean(EditFormForm actionForm, HttpServletRequest request, ActionMessages messages, SimpleLayoutBlock block) throws Exception {
		boolean isValid = true;
		// The name is applied before the handle, so it is kept even when the handle is rejected.
		setBlockName(actionForm, request, block);
		try {
			setHandle(actionForm, request, block);
		} catch(IllegalArgumentException exception) {
			Throwable cause = exception.getCause();
			if(cause instanceof ActionErrorException) {
				ActionErrorException ae = (ActionErrorException)cause;
				messages.add("blockHandle", ae.getError());
			}
			isValid = false;
		}
		BlockProperties blockProperties = actionForm.getBlockProperties();
		block.setFrameStyle(blockProperties.getFrameStyle());
		block.setShowBlockName(blockProperties.isShowBlockName());
		block.setUseDisplayOption(blockProperties.isUseDisplayOption());
		block.setDisplayBlock(blockProperties.isDisplayBlock());
		block.setBlockWidth(blockProperties.getBlockWidth());
		block.setMobileLayout(blockProperties.getMobileLayout());
		block.setDisplayControll(blockProperties.isDisplayControll());
		// The bean's viewables value is turned into a set of display views by the shared utility.
		Set<FormBlock.DisplayView> set = BlockDisplayControllUtil.singleton.getSet(blockProperties.getDisplayControllViewables());
		block.setDisplayControllViewables(set);
		// Access settings change only when authority settings are used.
		if(blockProperties.isUseAuthoritySettings()) {
			// フィルタによるアクセス権
			block.setEditableConditionFilter(blockProperties.getEditableConditionFilterList(), blockProperties.getEditableConditionOperator() != 0, blockProperties.getEditableConditionParams());
			block.setViewableConditionFilter(blockProperties.getViewableConditionFilterList(), blockProperties.getViewableConditionOperator() != 0, blockProperties.getViewableConditionParams());
			// ファクトリの取得
			BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
			// 作成者アクセス権
			BlockProperties props = actionForm.getBlockProperties();
			SelectorBean selector = actionForm.getSelector();
			// Clearing a restriction flag leaves the stored group string as it was.
			if(props.getRestrictCreate() == 0) {
				block.setRestrictCreateFlag(false);
			} else {
				block.setRestrictCreateFlag(true);
				String groups[] = props.getCreatableGroups();
				// Example: two selected role types give a map of those two role groups plus the
				// AccountList entry, serialized into the block's creatable group string.
				Map<String, BinderLocalGroup> map = _getMapFromGroups(REQ_CREATABLE_ACCOUNT_LIST, groups, selector);
				block.setCreatableGroups(factory.serializeToString(map));
			}
			// 閲覧者アクセス権
			if(props.getRestrictView() == 0) {
				block.setRestrictViewFlag(false);
			} else {
				block.setRestrictViewFlag(true);
				String groups[] = props.getViewableGroups();
				Map<String, BinderLocalGroup> map = _getMapFromGroups(REQ_VIEWABLE_ACCOUNT_LIST, groups, selector);
				block.setViewableGroups(factory.serializeToString(map));
			}
			// 編集者アクセス権
			if(props.getRestrictEdit() == 0) {
				block.setRestrictEditFlag(false);
			} else {
				block.setRestrictEditFlag(true);
				String groups[] = props.getEditableGroups();
				Map<String, BinderLocalGroup> map = _getMapFromGroups(REQ_EDITABLE_ACCOUNT_LIST, groups, selector);
				block.setEditableGroups(factory.serializeToString(map));
			}
			// プリンタブルアクセス権
			if(props.getRestrictPrint() == 0) {
				block.setRestrictPrintFlag(false);
			} else {
				block.setRestrictPrintFlag(true);
				String groups[] = props.getPrintableGroups();
				Map<String, BinderLocalGroup> map = _getMapFromGroups(REQ_PRINTABLE_ACCOUNT_LIST, groups, selector);
				block.setPrintableGroups(factory.serializeToString(map));
			}
			// csv出力のアクセス権
			if(props.getRestrictCsvExport() == 0) {
				block.setRestrictCsvExportFlag(false);
			} else {
				block.setRestrictCsvExportFlag(true);
				String groups[] = props.getCsvExportableGroups();
				Map<String, BinderLocalGroup> map = _getMapFromGroups(REQ_CSV_EXPORTABLE_ACCOUNT_LIST, groups, selector);
				block.setCsvExportableGroups(factory.serializeToString(map));
			}
		}
		return isValid;
	}

	/**
	 * The map holds one entry per role type, a repeated type giving one entry, plus an
	 * "AccountList" entry. That entry is added even when the session holds no list, in which case
	 * its member is null.
	 */
	private Map<String, BinderLocalGroup> _getMapFromGroups(String name,
			String[] groups, SelectorBean selector) throws Exception {
		Session session = SessionValidator.getRequestSession();
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		Map<String, BinderLocalGroup> map = new HashMap<>();
		if(groups != null) {
			for(String groupType : groups) {
				// Each selected role type becomes a new role group keyed by its type string.
				BinderLocalGroup group = factory.createNewGroup_Role(groupType);
				map.put(groupType, group);
			}
		}
		BinderLocalGroup group = factory.createNewGroup_AccountList();
		// The account list is whatever the session holds for this permission, including removals
		// made through the selector.
		AccountList member = (AccountList)session.getAttribute(name);
		if(member != null) {
			adjustInvalidateAccount(member);
			member.setSorted(false);
			AccountList.sort(member, true);
		}
		group.setMember(member);
		map.put("AccountList", group);
		return map;
	}

	/**
	 * A blank name becomes a null title.
	 */
	private void setBlockName(EditFormForm actionForm, HttpServletRequest request,
			SimpleLayoutBlock block) {
		String strBlockName = actionForm.getBlockProperties().getName();
		strBlockName = StringUtils.trimToNull(strBlockName);
		block.setTitle(strBlockName);
	}


	/**
	 * A handle that is blank after wtrim and trim is stored as null.
	 */
	private void setHandle(EditFormForm actionForm, HttpServletRequest request,
			SimpleLayoutBlock block) {
		String strHandle = actionForm.getBlockProperties().getHandle();
		// wtrim runs before trimToNull, so the blank check sees the already wtrimmed value.
		strHandle = StringUtil.wtrim(strHandle);
		strHandle = StringUtils.trimToNull(strHandle);
		block.setHandle(strHandle);
	}


	/**
	 * With both an upper and a lower fixed block, a value is shown only when all three blocks
	 * agree. Otherwise a neutral value is shown: -1 for styles, null for decorators. With one
	 * fixed block or none, only this block's own values are used.
	 */
	private void setColumnPropertiesToFormBean(EditFormForm actionForm, SimpleLayoutBlock block, int columnIndex) {
		ColumnProperties props = actionForm.getColumn();
		if(block.getUpperFixedBlockId() != 0 && block.getLowerFixedBlockId() != 0) {
			SimpleLayoutBlock upperBlock = (SimpleLayoutBlock)block.getUpperFixedBlock();
			SimpleLayoutBlock lowerBlock = (SimpleLayoutBlock)block.getLowerFixedBlock();
			String descriptorPos = null;
			String middleDesPos = block.getColumnsDescriptor(columnIndex);
			String upperDesPos = upperBlock.getColumnsDescriptor(columnIndex);
			String lowerDesPos = lowerBlock.getColumnsDescriptor(columnIndex);
			// A "Null" descriptor in a fixed block is left out of the comparison. Example: upper
			// "Null", lower "Text" and middle "Text" show "Text", but a middle "Date" shows null.
			if("Null".equals(upperDesPos) &&
			"Null".equals(lowerDesPos)) {
				descriptorPos = middleDesPos;
			} else if("Null".equals(upperDesPos) && !"Null".equals(lowerDesPos)) {
				if(StringUtils.equals(middleDesPos, lowerDesPos)) {
					descriptorPos = middleDesPos;
				}
			} else if(!"Null".equals(upperDesPos) && "Null".equals(lowerDesPos)) {
				if(StringUtils.equals(middleDesPos, upperDesPos)) {
					descriptorPos = middleDesPos;
				}
			} else {
				if(StringUtils.equals(middleDesPos, upperDesPos) && StringUtils.equals(middleDesPos, lowerDesPos)) {
					descriptorPos = middleDesPos;
				}
			}
			props.setDescriptor(descriptorPos);

			// Fallback used when the three widths differ. Example: block width -1 with 3 columns
			// gives -1, with 1 column gives 100, and any other block width gives 0. Equal widths
			// replace it.
			int width = -1;
			if(block.getBlockWidth() == -1) {
				if(block.getColumns() > 1) {
					width = -1;
				} else {
					width = 100;
				}
			} else {
				width = 0;
			}
			int middleWidth = block.getColumnWidth(columnIndex);
			int upperWidth = upperBlock.getColumnWidth(columnIndex);
			int lowerWidth = lowerBlock.getColumnWidth(columnIndex);
			if(middleWidth == upperWidth &&
			upperWidth == lowerWidth) {
				width = middleWidth;
			}
			props.setWidth(width);

			// Mixed title styles show -1, which setColumnPropertiesToBlock treats as keeping the
			// current style.
			int style = -1;
			int middleStyle = block.getColumnTitleStyle(columnIndex);
			int upperStyle = upperBlock.getColumnTitleStyle(columnIndex);
			int lowerStyle = lowerBlock.getColumnTitleStyle(columnIndex);
			if(middleStyle == upperStyle &&
			middleStyle == lowerStyle) {
				style = middleStyle;
			}
			props.setTitleStyle(style);

			FormItemDecorator finalDecorator = null;
			FormItemDecorator middleDecorator = block.getColumnTitleDecorator(columnIndex);
			FormItemDecorator upperDecorator = upperBlock.getColumnTitleDecorator(columnIndex);
			FormItemDecorator lowerDecorator = lowerBlock.getColumnTitleDecorator(columnIndex);
			// A decorator is shown only when all three are non-null and equal; any null gives
			// null.
			if(middleDecorator != null && upperDecorator != null && lowerDecorator != null &&
			middleDecorator.equals(upperDecorator) && middleDecorator.equals(lowerDecorator)) {
				finalDecorator = middleDecorator;
			}
			props.setTitleDecorator(finalDecorator);
			FormItemDecorator decorator = props.getTitleDecorator();
			// The title colour field is filled only when the merged decorator exists, and
			// otherwise keeps its earlier value.
			if(decorator != null) {
				actionForm.setTitleColor(props.getTitleDecorator().getColor());
			}

			// Mixed description styles show -1 as well, with the same keep-current meaning on
			// save.
			int descriptionStyle = -1;
			int middleDesStyle = block.getColumnDescriptionStyle(columnIndex);
			int upperDesStyle = upperBlock.getColumnDescriptionStyle(columnIndex);
			int lowerDesStyle = lowerBlock.getColumnDescriptionStyle(columnIndex);
			if(middleDesStyle == upperDesStyle &&
			middleDesStyle == lowerDesStyle) {
				descriptionStyle = middleDesStyle;
			}
			props.setDescriptionStyle(descriptionStyle);

			FormItemDecorator finalDesDecorator = null;
			FormItemDecorator middleDesDecorator = block.getColumnDescriptionDecorator(columnIndex);
			FormItemDecorator upperDesDecorator = upperBlock.getColumnDescriptionDecorator(columnIndex);
			FormItemDecorator lowerDesDecorator = lowerBlock.getColumnDescriptionDecorator(columnIndex);
			if(middleDesDecorator != null && upperDesDecorator != null && lowerDesDecorator != null &&
			middleDesDecorator.equals(upperDesDecorator) && middleDesDecorator.equals(lowerDesDecorator)) {
				finalDesDecorator = middleDesDecorator;
			}
			props.setDescriptionDecorator(finalDesDecorator);
			FormItemDecorator descriptionDecorator = props.getDescriptionDecorator();
			if(descriptionDecorator != null) {
				actionForm.setDescriptionColor(props.getDescriptionDecorator().getColor());
			}
			// Edit-only descriptions come from this block alone, even when fixed blocks exist.
			props.setDescriptionForEditingOnly(block.getColumnDescriptionForEditingOnly(columnIndex));
			// Mixed or missing colours show null, and the bean's background colour then keeps its
			// earlier value.
			String rgb = null;
			String middleRgb = block.getColumnBgColor(columnIndex);
			String upperRgb = upperBlock.getColumnBgColor(columnIndex);
			String lowerRgb = lowerBlock.getColumnBgColor(columnIndex);
			if(middleRgb != null && middleRgb != null && lowerRgb != null &&
			middleRgb.equals(upperRgb) && upperRgb.equals(lowerRgb)) {
				rgb = middleRgb;
			}
			props.setBgColor(rgb);
			if(props.getBgColor() != null) {
				actionForm.setBgColor(props.getBgColor());
			}
		} else {
			// Without both fixed blocks, each value is taken straight from this block with no
			// merging.
			props.setDescriptor(block.getColumnsDescriptor(columnIndex));
			props.setWidth(block.getColumnWidth(columnIndex));
			props.setTitleStyle(block.getColumnTitleStyle(columnIndex));
			props.setTitleDecorator(block.getColumnTitleDecorator(columnIndex));
			FormItemDecorator decorator = props.getTitleDecorator();
			if(decorator != null) {
				actionForm.setTitleColor(props.getTitleDecorator().getColor());
			}
			props.setDescriptionStyle(block.getColumnDescriptionStyle(columnIndex));
			props.setDescriptionDecorator(block.getColumnDescriptionDecorator(columnIndex));
			FormItemDecorator descriptionDecorator = props.getDescriptionDecorator();
			if(descriptionDecorator != null) {
				actionForm.setDescriptionColor(props.getDescriptionDecorator().getColor());
			}
			props.setDescriptionForEditingOnly(block.getColumnDescriptionForEditingOnly(columnIndex));
			props.setBgColor(block.getColumnBgColor(columnIndex));
			if(props.getBgColor() != null) {
				actionForm.setBgColor(props.getBgColor());
			}
		}
	}

	/**
	 * Rows are read from this block only; fixed blocks are not merged for rows.
	 */
	private void setRowPropertiesToFormBean(EditFormForm actionForm, SimpleLayoutBlock block, int rowIndex) {
		ColumnProperties props = actionForm.getRow();
		// Rows have no width, so only descriptor, styles, decorators, the edit-only description
		// and colour are read.
		props.setDescriptor(block.getRowDescriptor(rowIndex));
		props.setTitleStyle(block.getRowTitleStyle(rowIndex));
		props.setTitleDecorator(block.getRowTitleDecorator(rowIndex));
		FormItemDecorator decorator = props.getTitleDecorator();
		// The colour fields on the form bean are set only when a decorator or colour exists;
		// otherwise they keep whatever they held before.
		if(decorator != null) {
			actionForm.setTitleColor(props.getTitleDecorator().getColor());
		}
		props.setDescriptionStyle(block.getRowDescriptionStyle(rowIndex));
		props.setDescriptionDecorator(block.getRowDescriptionDecorator(rowIndex));
		FormItemDecorator descriptionDecorator = props.getDescriptionDecorator();
		if(descriptionDecorator != null) {
			actionForm.setDescriptionColor(props.getDescriptionDecorator().getColor());
		}
		props.setDescriptionForEditingOnly(block.getRowDescriptionForEditingOnly(rowIndex));
		props.setBgColor(block.getRowBgColor(rowIndex));
		if(props.getBgColor() != null) {
			actionForm.setBgColor(props.getBgColor());
		}
	}


	/**
	 * 色指定コードから半角以外を変換
	 */
	private void convertHankakuForColor(EditFormForm actionForm) {
		// 列項目名タイトルの変換
		String strTitleColor = actionForm.getTitleColor();
		// An empty or null colour is left in the bean unchanged; otherwise the wtrimmed value is
		// converted and stored back.
		strTitleColor = StringUtil.wtrim(strTitleColor);
		if(strTitleColor != null && strTitleColor.length() > 0) {
			// The value is converted by hankakuConvert and stored back before any colour
			// validation reads the bean.
			actionForm.setTitleColor(KanaConverter.hankakuConvert(strTitleColor));
		}

		// 列項目テキストの変換
		String strDescriptionColor = actionForm.getDescriptionColor();
		strDescriptionColor = StringUtil.wtrim(strDescriptionColor);
		if(strDescriptionColor != null && strDescriptionColor.length() > 0) {
			actionForm.setDescriptionColor(KanaConverter.hankakuConvert(strDescriptionColor));
		}

		// BGカラー変換
		String strBgColor = actionForm.getBgColor();
		strBgColor = StringUtil.wtrim(strBgColor);
		if(strBgColor != null && strBgColor.length() > 0) {
			actionForm.setBgColor(KanaConverter.hankakuConvert(strBgColor));
		}
	}


	/**
	 * Settings are written to the list block and to each fixed block that exists. Reading them
	 * back needs both fixed blocks, but either one alone is written here.
	 */
	private void setColumnPropertiesToBlock(EditFormForm actionForm, SimpleLayoutBlock formBlock, int columnIndex) {
		// Conversion runs once before the loop, so every block in the list receives the same
		// converted colours.
		convertHankakuForColor(actionForm);
		ColumnProperties props = actionForm.getColumn();
		List<SimpleLayoutBlock> columnPropertiesBlockList = new ArrayList<>();
		columnPropertiesBlockList.add(formBlock);
		if(formBlock.getUpperFixedBlockId() != 0) {
			columnPropertiesBlockList.add((SimpleLayoutBlock)formBlock.getUpperFixedBlock());
		}
		if(formBlock.getLowerFixedBlockId() != 0) {
			columnPropertiesBlockList.add((SimpleLayoutBlock)formBlock.getLowerFixedBlock());
		}
		// The same decorator objects are set on every block in the list.
		for(SimpleLayoutBlock block : columnPropertiesBlockList) {
			// Width is reset to -1 first, so a width of 0 or less clears any earlier value.
			block.setColumnWidth(columnIndex, -1);
			if(props.getWidth() > 0) {
				// actionForm.getColumn() is the same object as props, so this is the width that
				// was just checked.
				block.setColumnWidth(columnIndex, actionForm.getColumn().getWidth());
			}
			int titleStyle = props.getTitleStyle();
			// A negative style, as shown for mixed values, leaves the stored style unchanged.
			if(titleStyle >= 0) {
				block.setColumnTitleStyle(columnIndex, titleStyle);
			}
			FormItemDecorator decorator = props.getTitleDecorator();
			// Decorators and colours are applied only when the colour string passes validation;
			// otherwise the block keeps its current value.
			if(decorator != null && ColorCodeUtil.isValidRGBString(actionForm.getTitleColor())) {
				// setColor changes the shared decorator object, which is then applied together
				// with the bean's title clear settings.
				decorator.setColor(ColorCodeUtil.normalizeRGBString(actionForm.getTitleColor()));
				block.setColumnTitleDecorator(columnIndex, decorator, actionForm.getTitleClearSettings());
			}
			int descriptionStyle = props.getDescriptionStyle();
			if(descriptionStyle >= 0) {
				block.setColumnDescriptionStyle(columnIndex, descriptionStyle);
			}
			FormItemDecorator descriptionDecorator = props.getDescriptionDecorator();
			if(descriptionDecorator != null && ColorCodeUtil.isValidRGBString(actionForm.getDescriptionColor())) {
				descriptionDecorator.setColor(ColorCodeUtil.normalizeRGBString(actionForm.getDescriptionColor()));
				block.setColumnDescriptionDecorator(columnIndex, descriptionDecorator, actionForm.getDescriptionClearSettings());
			}
			String descriptionForEditingOnly = props.getDescriptionForEditingOnly();
			// An empty edit-only description leaves the stored one unchanged, so it cannot be
			// cleared from here.
			if(StringUtils.isNotEmpty(descriptionForEditingOnly)) {
				block.setColumnDescriptionForEditingOnly(columnIndex, descriptionForEditingOnly);
			}
			// The colour is normalised before validation, so only the normalised form is checked
			// and stored.
			String bgColor = ColorCodeUtil.normalizeRGBString(actionForm.getBgColor());
			if(ColorCodeUtil.isValidRGBString(bgColor)) {
				// The normalised colour is also written back to props so that it matches what was
				// stored.
				props.setBgColor(bgColor);
				block.setColumnBgColor(columnIndex, bgColor, actionForm.isClearBgColor());
			}
		}
	}

	/**
	 * Row counterpart of setColumnPropertiesToBlock. It touches only this block and sets no width,
	 * and it keeps the same rules: a negative style, an invalid colour or an empty edit-only
	 * description leaves the stored value as it was.
	 */
	private void setRowPropertiesToBlock(EditFormForm actionForm, SimpleLayoutBlock block, int rowIndex) {
		convertHankakuForColor(actionForm);
		ColumnProperties props = actionForm.getRow();
		int titleStyle = props.getTitleStyle();
		if(titleStyle >= 0) {
			block.setRowTitleStyle(rowIndex, titleStyle);
		}
		FormItemDecorator decorator = props.getTitleDecorator();
		if(decorator != null && ColorCodeUtil.isValidRGBString(actionForm.getTitleColor())) {
			decorator.setColor(ColorCodeUtil.normalizeRGBString(actionForm.getTitleColor()));
			block.setRowTitleDecorator(rowIndex, decorator, actionForm.getTitleClearSettings());
		}
		int descriptionStyle = props.getDescriptionStyle();
		if(descriptionStyle >= 0) {
			block.setRowDescriptionStyle(rowIndex, descriptionStyle);
		}
		FormItemDecorator descriptionDecorator = props.getDescriptionDecorator();
		if(descriptionDecorator != null && ColorCodeUtil.isValidRGBString(actionForm.getDescriptionColor())) {
			descriptionDecorator.setColor(ColorCodeUtil.normalizeRGBString(actionForm.getDescriptionColor()));
			block.setRowDescriptionDecorator(rowIndex, descriptionDecorator, actionForm.getDescriptionClearSettings());
		}
		String descriptionForEditingOnly = props.getDescriptionForEditingOnly();
		if(StringUtils.isNotEmpty(descriptionForEditingOnly)) {
			block.setRowDescriptionForEditingOnly(rowIndex, descriptionForEditingOnly);
		}
		String bgColor = ColorCodeUtil.normalizeRGBString(actionForm.getBgColor());
		if(ColorCodeUtil.isValidRGBString(bgColor)) {
			props.setBgColor(bgColor);
			block.setRowBgColor(rowIndex, bgColor, actionForm.isClearBgColor());
		}
	}

	/**
	 * レイアウトブロック列プロパティ変更
	 */
	private ActionForward columnPropAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		Account account = SessionValidator.getAccount(request);
		SmartForm form = (SmartForm)(request.getAttribute(REQ_SMART_FORM));
		FormBlockList blockList = form.getBlockList();
		SimpleLayoutBlock block = null;
		if(actionForm.getBlockId() > 0) {
			block = (SimpleLayoutBlock)(blockList.getBlock(actionForm.getBlockId()));
			if(block == null) {
				throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
			}
			request.setAttribute(REQ_BLOCK, block);
		}
		if(block == null) {
			throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
		}
		int columnIndex = 0;
		try {
			// Integer.parseInt throws NumberFormatException for a null or non-numeric param, which
			// leaves 0 and leads to the error forward.
			columnIndex = Integer.parseInt(actionForm.getParam());
		} catch(NumberFormatException exception) {
		}
		if(columnIndex == 0) {
			return mapping.findForward("error");
		}
		// The property-clear helper is put on the request on both GET and POST, for the page's
		// clear options.
		request.setAttribute("propertyClearUtil", PropertyClearUtil.singleton);
		if("GET".equals(request.getMethod().toUpperCase())) {
			setColumnPropertiesToFormBean(actionForm, block, columnIndex);
		} else if("POST".equals(request.getMethod().toUpperCase())) {
			String action = actionForm.getAction();
			if(action != null) {
				if("commit".equals(action)) {
					// The in-memory block is changed before validation. When validation fails
					// nothing is saved, and the next request reloads the editing copy from disk
					// without these changes.
					setColumnPropertiesToBlock(actionForm, block, columnIndex);
					// Validation reads the bean colours as they stand after
					// setColumnPropertiesToBlock converted them.
					if(isValidColumnProp(actionForm, messages)) {
						form.save(account);
						return mapping.findForward("refresh");
					}
				}
			}
		}
		saveMessages(request, messages);
		return mapping.findForward("column-prop");
	}

	/**
	 * レイアウトブロック行プロパティ変更
	 */
	private ActionForward rowPropAction(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		Account account = SessionValidator.getAccount(request);
		SmartForm form = (SmartForm)(request.getAttribute(REQ_SMART_FORM));
		FormBlockList blockList = form.getBlockList();
		SimpleLayoutBlock block = null;
		if(actionForm.getBlockId() > 0) {
			block = (SimpleLayoutBlock)(blockList.getBlock(actionForm.getBlockId()));
			if(block == null) {
				throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
			}
			request.setAttribute(REQ_BLOCK, block);
		}
		if(block == null) {
			throw new ActionErrorException("EditForm.message.blockNotFound", "BRD");
		}
		int rowIndex = 0;
		try {
			// As with columns, a missing or non-numeric param leaves 0 and forwards to error.
			rowIndex = Integer.parseInt(actionForm.getParam());
		} catch(NumberFormatException exception) {
		}
		if(rowIndex == 0) {
			return mapping.findForward("error");
		}
		request.setAttribute("propertyClearUtil", PropertyClearUtil.singleton);
		if("GET".equals(request.getMethod().toUpperCase())) {
			setRowPropertiesToFormBean(actionForm, block, rowIndex);
		} else if("POST".equals(request.getMethod().toUpperCase())) {
			String action = actionForm.getAction();
			if(action != null) {
				if("commit".equals(action)) {
					setRowPropertiesToBlock(actionForm, block, rowIndex);
					// Rows reuse the column validator, since both check the same three bean colour
					// fields.
					if(isValidColumnProp(actionForm, messages)) {
						form.save(account);
						return mapping.findForward("refresh");
					}
				}
			}
		}
		saveMessages(request, messages);
		return mapping.findForward("row-prop");
	}

	/**
	 * 色指定コードの正否チェック
	 */
	private boolean isValidColumnProp(EditFormForm actionForm,
			ActionMessages messages) throws Exception {
		// All three colours are checked without stopping early, so each bad field gets its own
		// message.
		boolean isValid = true;
		// タイトル色指定の正否チェック
		String strTitleColor = actionForm.getTitleColor();
		if(!ColorCodeUtil.isValidRGBString(strTitleColor)) {
			isValid = false;
			messages.add("titleColor", new ActionMessage("EditForm.message.ColorCd"));
		}

		// テキスト色指定の正否チェック
		String strDescriptionColor = actionForm.getDescriptionColor();
		if(!ColorCodeUtil.isValidRGBString(strDescriptionColor)) {
			isValid = false;
			messages.add("descriptionColor", new ActionMessage("EditForm.message.ColorCd"));
		}

		// BGカラー指定の正否チェック
		String strBgColor = actionForm.getBgColor();
		if(!ColorCodeUtil.isValidRGBString(strBgColor)) {
			isValid = false;
			messages.add("bgColor", new ActionMessage("EditForm.message.ColorCd"));
		}

		// True only when all three bean colours pass isValidRGBString.
		return isValid;
	}


	/**
	 * form管理の左右フレームからの呼び出しを処理。
	 */
	private ActionForward editForm(ActionMapping mapping, EditFormForm actionForm,
			HttpServletRequest request, HttpServletResponse response, ActionMessages messages)
			throws Exception {
		Binder binder = (Binder)request.getAttribute(REQ_BINDER);
		SmartForm form = null;
		// Only a GET of the frame view copies the stored definition. Every other call, including a
		// POST to frame, reloads the existing editing copy by the bean's binderId.
		if("GET".equals(request.getMethod()) 
				&& "frame".equals(actionForm.getView())) {
			form = copyToTemporaryForm(request, binder);
		} else {
			try {
				// binderId comes from the bean, the same id that execute used to load the binder.
				form = loadEditingForm(request, actionForm.getBinderId());
			} catch(Exception exception) {
				log.warn("maybe current session has been cleared", exception);
				throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
			}
		}
		if(form == null) {
			log.error("Cannot fetch form object.");
			return mapping.findForward("error");
		}
		// From here on, every handler reads the form from this request attribute.
		request.setAttribute(REQ_SMART_FORM, form);
		String view = actionForm.getView();
		// Each view maps to one handler or forward; an unknown or null view gives the error
		// forward.
		if("frame".equals(view)) {
			// フレームを作る
			return frameAction(mapping, actionForm, request, response, messages);
		} else if("block".equals(view)) {
			// 左のブロック描画
			return blockAction(mapping, actionForm, request, response, messages);
		} else if("itemFrame".equals(view)) {
			// 右のフレーム描画
			return layoutFrameAction(mapping, actionForm, request, response, messages);
		} else if("layout".equals(view)) {
			// レイアウトタブ操作
			return layoutAction(mapping, actionForm, request, response, messages);
		} else if("columnProp".equals(view)) {
			// 列プロパティ選択タブ操作
			return columnPropAction(mapping, actionForm, request, response, messages);
		} else if("rowProp".equals(view)) {
			// 行プロパティ選択タブ操作
			return rowPropAction(mapping, actionForm, request, response, messages);
		} else if("blockProp".equals(view)) {
			// ブロックにプロパティ選択タブ操作
			return blockPropAction(mapping, actionForm, request, response, messages);
		} else if("commit".equals(view)) {
			// コミットボタン
			return mapping.findForward("commit-button");
		} else if("meta".equals(view)) {
			// メタ情報タブ操作
			return metaBlockAction(mapping, actionForm, request, response, messages);
		} else {
			return mapping.findForward("error");
		}
	}
	
	/**
	 * Returning null lets execute go on; any other forward ends the request. Editing needs
	 * form-setting permission on the binder.
	 */
	protected ActionForward checkAuthority(ActionMapping mapping, ActionForm _actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The bundle is set before the checks, so it is already in place when an
		// ActionErrorException is thrown.
		request.setAttribute("bundle", "BRD");
		Account account = SessionValidator.getRequestAccount();
		EditFormForm actionForm = (EditFormForm)_actionForm;
		Binder binder = actionForm.getBinder();
		if(binder == null) {
			throw new ActionErrorException("Document.message.noBinder", "BRD");
		}
		BinderAuthorityChecker authorityChecker = binder.getAuthorityChecker(account);
		// A caller without form-setting permission gets accessDenied instead of a forward.
		if(!authorityChecker.isSettingFormEditable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		return null;
	}

	/**
	 * The session is checked before authority, and authority before locale and binder loading. The
	 * binder is loaded again by id and put on the request for the handlers.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm argForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		long beginTime = 0;
		if(log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			// A missing session forwards to noSession, keeping the requested URI as originalUrl.
			Session session = SessionValidator.verifySession(request);
			if(session == null) {
				request.setAttribute("originalUrl", request.getRequestURI());
				return mapping.findForward("noSession");
			}
			ActionForward forward = null;
			// 汎用的権限判断
			forward = checkAuthority(mapping, argForm, request, response);
			if(forward != null)
				return forward;
			setLocale(request, session.getLocale());
			request.setAttribute("bundle", "BRD");
			// Called for its check; the account it returns is not used here.
			SessionValidator.getAccount(request);
			EditFormForm actionForm = (EditFormForm)argForm;
			if(actionForm == null) {
				// A null bean is replaced by a fresh EditFormForm before the handlers use it.
				actionForm = new EditFormForm();
			}
			request.setAttribute("actionForm", actionForm);
			ActionMessages messages = new ActionMessages();
			// An empty message set is saved up front, and handlers save their own sets later.
			saveMessages(request, messages);
			// The binder is loaded again from binderId, apart from the one that checkAuthority
			// read from the bean.
			Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
			if(binder == null) {
				// 該当ID(binderId)のバインダが存在しない場合はエラー処理。
				log.error("Specified binder(binderId=" + String.valueOf(actionForm.getBinderId()) +") is not found.");
				return mapping.findForward("error");
			} else {
				request.setAttribute(REQ_BINDER, binder);
				return editForm(mapping, actionForm, request, response, messages);
			}
		} finally {
			if(log.isTraceEnabled()) {
				// Elapsed time is logged only at trace level, measured from the start recorded
				// when trace logging was on.
				log.trace("#execute() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}
}
