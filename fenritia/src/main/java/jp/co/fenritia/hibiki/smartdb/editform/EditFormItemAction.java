/*
 * Backs the item-property editor of a form designer. Each entry point loads the binder and the
 * form being edited through EditFormAction.loadEditingForm, then finds the target item from a cell
 * string, an item id or a block id plus index. On GET, oldExecute copies the item's settings into
 * the action form; on POST it builds a fresh item of the chosen type from request parameters,
 * checks it and, on commit or delete, writes it back into its block and saves the form.
 * Filter-condition maps live in the session under "filterExpressionMapList_<binderId>_<itemId>"
 * between requests and are merged into items. setColspan and setRowspan answer with JSON, and
 * changeCommonItem applies a shared common item.
 */
package jp.co.fenritia.hibiki.smartdb.editform;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonFormItem;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemFactory;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemManager;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageUtils;
import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterTree;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form.EditFormItemForm;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ASTCompile;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGenerator;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitor;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitorPreview;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ParseException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.ColorCodeUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.RGB;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * A dispatch action whose default function name is oldExecute; setColspan, setRowspan and
 * changeCommonItem are further public entry points with the same Struts signature.
 */
public class EditFormItemAction extends HibikiDispatchAction {

	private static Log log = LogFactory.getLog(EditFormItemAction.class);

	/**
	 * Request attribute holding the item the view renders. It is set at the end of oldExecute and
	 * changeCommonItem, and by openFilterExpDialog for the filter dialog.
	 */
	public static final String REQ_FORM_ITEM = "formItem";

	public static final String REQ_SMART_FORM = "smartForm";

	/**
	 * Request attribute holding the list of item types built by getAvailableItems, after any
	 * binder hook has filtered it.
	 */
	public static final String REQ_AVAILABLE_ITEMS = "availableItems";

	public static final String REQ_CABINETID = "cabinetId";

	/**
	 * 利用可能なマスタモード項目
	 */
	public static final String REQ_AVAILABLE_MASTERMODE_ITEMS = "availableMasterModeItems";

	public static final String REQ_SMARTFORM_FACTORY = "smartFormFactory";
	
	/**
	 * Session attribute holding, as an Integer, the item id edited by the last oldExecute or
	 * changeCommonItem request. The next POST only treats a type change as a fresh start when this
	 * is set.
	 */
	public static final String PREVIOUS_EDITING_ITEM_ID = "previousEditingItemId";
	
	/**
	 * Set to "disabled" for items inside a MetaBlock and to an empty string otherwise, so the view
	 * can lock the type selector.
	 */
	public static final String CAN_CHANGE_TYPE = "canChangeType";

	/**
	 * Set to "1" when the item is a non-Null type already present in the cabinet's existing form,
	 * and to an empty string otherwise. It also gates the on-cache column lookup.
	 */
	public static final String SHOW_CHANGE_ALERT = "showChangeAlert";
	
	/**
	 * Used both as a request parameter name and as a key inside every filter-condition map. Its
	 * value identifies one entry when entries are replaced, deleted, sorted or flagged.
	 */
	protected static final String FILTER_EXP_KEY = "filterExpressionKey";
	
	protected static final String FILTER_CONDITION = "filterCondition";
	
	protected static final String FILTER_SELECTOR = "filterSelector";
	
	protected static final String FILTER_EXPRESSION = "filterExpression";
	
	/**
	 * Map key whose value is the string "true" or "false", never a Boolean, as written by
	 * setAvailableFlag, updateFilterExpressionMapList and convertOldExpToFilterExp.
	 */
	protected static final String IS_AVAILABLE = "isAvailable";

	@Override
	public String defaultFunctionName() {
		return "oldExecute";
	}

	/**
	 * Resolves the block from the first parameter that is set. For a non-empty cell string, only a
	 * four-token form counts, and token 1 is the block id. When the cell is set but malformed, the
	 * method returns null without trying itemId or blockId. An item id triggers a linear search
	 * through every block's items.
	 */
	private FormBlock findBlock(EditFormItemForm actionForm, SmartForm form) {
		if (actionForm.getCell() != null && actionForm.getCell().length() > 0) {
			String[] toks = actionForm.getCell().split("_");
			if (toks.length == 4) {
				// Integer.parseInt throws NumberFormatException when token 1 is not numeric; the
				// exception is not caught here.
				return form.getBlockList().getBlock(Integer.parseInt(toks[1]));
			}
		} else if (actionForm.getItemId() > 0) {
			for (FormBlock block : form.getBlockList().getList()) {
				for (FormItem item : block.getFormItems()) {
					if (item.getId() == actionForm.getItemId()) {
						return block;
					}
				}
			}
		} else if (actionForm.getBlockId() > 0) {
			return form.getBlockList().getBlock(actionForm.getBlockId());
		}
		return null;
	}

	/**
	 * Returns a zero-based, row-major position within the block's cell list. The cell tokens carry
	 * 1-based row and column numbers. With an item id, the position is the item's index in the
	 * block's item list. In every other case the form's idx is returned as given.
	 */
	private int getCellIndex(EditFormItemForm actionForm, SmartForm form) {
		if (actionForm.getCell() != null && actionForm.getCell().length() > 0) {
			String[] toks = actionForm.getCell().split("_");
			if (toks.length == 4) {
				int blockId = Integer.parseInt(toks[1]);
				int row = Integer.parseInt(toks[2]);
				int col = Integer.parseInt(toks[3]);
				SimpleLayoutBlock block = (SimpleLayoutBlock) form.getBlockList().getBlock(blockId);
				// Worked example: cell "x_3_2_1" in a block with 3 columns gives (2-1)*3 + 1 - 1 =
				// 3, the first cell of the second row.
				return (row - 1) * block.getColumns() + col - 1;
			}
		} else if (actionForm.getItemId() > 0) {
			// The cast requires the block holding the item to be a SimpleLayoutBlock, and
			// findBlock must find it, because block is dereferenced without a null check.
			SimpleLayoutBlock block = (SimpleLayoutBlock) findBlock(actionForm, form);
			for (int i = 0; i < block.getFormItems().size(); i++) {
				FormItem item = block.getFormItems().get(i);
				if (item != null && item.getId() == actionForm.getItemId()) {
					return i;
				}
			}
		}
		// Also reached when the cell string is non-empty but does not have four tokens, because
		// the itemId branch sits under else-if.
		return actionForm.getIdx();
	}

	/**
	 * Combines findBlock and getCellIndex to return the item in the addressed cell. It returns
	 * null when there is no block, when the index falls outside the cell list (after logging it),
	 * or when the cell is empty.
	 */
	private FormItem findItemFromCellParam(EditFormItemForm actionForm, SmartForm form) {
		SimpleLayoutBlock block = (SimpleLayoutBlock) findBlock(actionForm, form);
		if (block != null) {
			int idx = getCellIndex(actionForm, form);

			List<SimpleLayoutBlock.FormItemCell> cellList = block.getItemCellList();
			if (idx < 0 || idx >= cellList.size()) {
				log.error("invalid cell index " + idx + " for cell list " + cellList);
				return null;
			}
			SimpleLayoutBlock.FormItemCell cell = cellList.get(idx);
			if (cell != null) {
				return cell.getFormItem();
			}
		}
		return null;
	}

	/**
	 * SmartFormとブロックIdから対象FormItemを取得する
	 * 
	 * @param form
	 *            SmartForm
	 * @param blockId
	 *            ブロックID
	 * @param idx
	 * @return FormItem 対象FormItem
	 */
	private FormItem findItemByIdx(SmartForm form, int blockId, int idx) {
		// blockIdから対象のBlockを取得
		SimpleLayoutBlock block = (SimpleLayoutBlock) form.getBlockList().getBlock(blockId);
		// A missing block is only traced, and the caller receives null as if the item were absent.
		if (block == null) {
			if (log.isTraceEnabled()) {
				log.trace("Specified blockId is null.");
			}
			return null;
		}

		// Unlike findItemFromCellParam, idx is used exactly as passed in, without a range check.
		SimpleLayoutBlock.FormItemCell cell = block.getItemCellList().get(idx);
		if (cell != null) {
			return cell.getFormItem();
		}
		return null;
	}

	/**
	 * Copies the item's settings into the action form for display, in the opposite direction to
	 * the non-first-time branch of setItemProperties. A null item leaves the form untouched.
	 */
	private static void setPropertiesToFormObject(EditFormItemForm actionForm, FormItem item) {
		if (item != null) {
			actionForm.setTitle(item.getTitle());
			actionForm.setTitleStyle(item.getTitleStyle());
			// マスターモードに同期
			actionForm.setMode(item.getMode());

			actionForm.setTitleDecorator(item.getTitleDecorator());
			actionForm.setDescription(item.getDescription());
			actionForm.setDescriptionStyle(item.getDescriptionStyle());
			actionForm.setDescriptionDecorator(item.getDescriptionDecorator());
			actionForm.setDescriptionForEditingOnly(item.getDescriptionForEditingOnly());
			// The item stores the required-input setting as an int; any non-zero value shows as
			// checked.
			actionForm.setMustInput(item.getMustInputFlag() != 0);
			actionForm.setCustomType(item.getTypeDescriptor());
			// The background colour goes to the form as RGB.toString(), and the preview field
			// mirrors it so the swatch matches the stored value.
			actionForm.setBgColor(item.getBgColor() != null ? item.getBgColor().toString() : null);
			actionForm.setBgColorPreview(actionForm.getBgColor());
			actionForm.setHandle(item.getHandle());

			// マスターアイテムキーの設定
			actionForm.setMasterItemKey(item.getMasterItemKey());
			actionForm.setHalign(item.getHalign());

			// Title and description colours come from the decorators, so both decorators must be
			// non-null here.
			actionForm.setTitleColor(item.getTitleDecorator().getColor());
			actionForm.setDescriptionColor(item.getDescriptionDecorator().getColor());

			// Only AbstractFormItem carries a common item id; for other items the form keeps
			// whatever id it already held.
			if (item instanceof AbstractFormItem) {
				actionForm.setCommonItemId(((AbstractFormItem) item).getCommonItemId());
			}
		}
	}

	/**
	 * Defined items need no extra handling. The method only stores the collected messages and
	 * shows the same "item" view as custom items.
	 */
	private ActionForward editDefinedItem(ActionMapping mapping, EditFormItemForm actionForm, HttpServletRequest request,
			HttpServletResponse response, ActionMessages messages, SmartForm form, FormItem orgItem) throws Exception {
		saveMessages(request, messages);
		return mapping.findForward("item");
	}

	/**
	 * Any non-empty filter_exp_dialog parameter selects the filter-expression view. This is
	 * broader than oldExecute, which opens the dialog only for the exact value "true".
	 */
	private ActionForward editCustomItem(ActionMapping mapping, EditFormItemForm actionForm, HttpServletRequest request,
			HttpServletResponse response, ActionMessages messages, SmartForm form, FormItem orgItem) throws Exception {
		saveMessages(request, messages);

		String filterExpDialog = request.getParameter("filter_exp_dialog");

		if (StringUtils.isNotEmpty(filterExpDialog)) {
			return mapping.findForward("filter_exp");
		}

		return mapping.findForward("item");
	}

	/**
	 * 色コードが入力されている場合に、全角で入力された文字を半角に変換する
	 * 
	 * @param actionForm
	 */
	private void convertHankakuForColor(EditFormItemForm actionForm) {

		// タイトル色
		String strTitleColor = actionForm.getTitleColor();
		// Each colour is trimmed with wtrim and then converted to half-width characters. A value
		// that is blank after trimming is not written back, so the form keeps the original
		// whitespace-only text.
		strTitleColor = StringUtil.wtrim(strTitleColor);
		if (strTitleColor != null && strTitleColor.length() > 0) {
			actionForm.setTitleColor(KanaConverter.hankakuConvert(strTitleColor));
		}
		// 説明文色
		String strDescriptionColor = actionForm.getDescriptionColor();
		strDescriptionColor = StringUtil.wtrim(strDescriptionColor);
		if (strDescriptionColor != null && strDescriptionColor.length() > 0) {
			actionForm.setDescriptionColor(KanaConverter.hankakuConvert(strDescriptionColor));
		}

		// 背景色
		String strBgColor = actionForm.getBgColor();
		strBgColor = StringUtil.wtrim(strBgColor);
		if (strBgColor != null && strBgColor.length() > 0) {
			actionForm.setBgColor(KanaConverter.hankakuConvert(strBgColor));
		}
	}

	/**
	 * Runs in one of two directions. When isCommonFirstTime is set, it copies the item into the
	 * form and returns true. Otherwise it writes the form into the item and returns false if the
	 * handle or master item key setter rejected its value. The error message is attached only when
	 * the IllegalArgumentException wraps an ActionErrorException.
	 */
	private boolean setItemProperties(FormItem formItem, EditFormItemForm actionForm, ActionMessages messages,
			boolean isFirstTime, boolean isCommonFirstTime) throws Exception {
		boolean isValid = true;
		if (isCommonFirstTime) {
			setPropertiesToFormObject(actionForm, formItem);
		} else { // フォームの入力値をFormItemに設定する
			// The half-width conversion must happen before the isValidRGBString checks below;
			// otherwise full-width colour codes would fail those checks.
			convertHankakuForColor(actionForm);

			formItem.setTitle(actionForm.getTitle());
			formItem.setTitleStyle(actionForm.getTitleStyle());
			formItem.setTitleDecorator(actionForm.getTitleDecorator());
			// An invalid title colour leaves whatever colour the decorator from setTitleDecorator
			// already carries, rather than clearing it.
			if (ColorCodeUtil.isValidRGBString(actionForm.getTitleColor())) {
				formItem.getTitleDecorator().setColor(ColorCodeUtil.normalizeRGBString(actionForm.getTitleColor()));
			}

			// An empty handle field leaves the item's existing handle in place. A non-empty one is
			// trimmed before the setter validates it.
			if (StringUtils.isNotEmpty(actionForm.getHandle())) {
				try {
					formItem.setHandle(StringUtil.wtrim(actionForm.getHandle()));
				} catch (IllegalArgumentException e) {
					Throwable cause = e.getCause();
					if (cause instanceof ActionErrorException) {
						ActionErrorException ae = (ActionErrorException) cause;
						messages.add("itemHandle", ae.getError());
					}
					isValid = false;
				}
			}

			// マスターモードの保存
			formItem.setMode(actionForm.getMode());

			// マスターアイテムキーの保存
			if (formItem.getMode() == 1) {
				// The mode is copied first, so this check and the mode 2 check below follow the
				// mode chosen in the form. The master item key is only stored for mode 1.
				try {
					formItem.setMasterItemKey(actionForm.getMasterItemKey());
				} catch (IllegalArgumentException e) {
					Throwable cause = e.getCause();
					if (cause instanceof ActionErrorException) {
						ActionErrorException ae = (ActionErrorException) cause;
						messages.add("masterItemKey", ae.getError());
					}
					isValid = false;
				}
			}

			// 参照項目の保存
			if (formItem.getMode() == 2) {
				// Mode 2 casts to AbstractFormItem, so reference mode requires that item class.
				// The refer key is stored unvalidated; isValid checks it on commit.
				AbstractFormItem absItem = (AbstractFormItem) formItem;
				String masteReferKey = actionForm.getMasterReferKey();
				absItem.setMasterReferKey(masteReferKey);
			}

			formItem.setDescription(actionForm.getDescription());
			formItem.setDescriptionStyle(actionForm.getDescriptionStyle());
			formItem.setDescriptionForEditingOnly(actionForm.getDescriptionForEditingOnly());
			formItem.setDescriptionDecorator(actionForm.getDescriptionDecorator());
			if (ColorCodeUtil.isValidRGBString(actionForm.getDescriptionColor())) {
				formItem.getDescriptionDecorator().setColor(
						ColorCodeUtil.normalizeRGBString(actionForm.getDescriptionColor()));
			}

			String strBgColor = actionForm.getBgColor();
			// A valid string becomes an RGB. If building the RGB throws, the error is swallowed
			// and the previous background stays. Any string that isValidRGBString rejects clears
			// the background to null.
			if (ColorCodeUtil.isValidRGBString(strBgColor)) {
				try {
					RGB rgb = new RGB(ColorCodeUtil.normalizeRGBString(strBgColor));
					if (rgb != null) {
						formItem.setBgColor(rgb);
					}
				} catch (Exception e) {
				} // ignore
			} else {
				formItem.setBgColor(null);
			}
			// The preview follows what the item actually holds after the steps above, not the raw
			// text the user typed.
			actionForm.setBgColorPreview(formItem.getBgColor() == null ? null : formItem.getBgColor().toString());

			formItem.setMustInputFlag(actionForm.getMustInput() ? 1 : 0);

			// 初期表示のときはアライメントを変えない
			if (isFirstTime == false) {
				// The alignment is written to the item only after the first display. Writing it
				// back to the form afterwards makes the form show the item's effective value
				// either way.
				formItem.setHalign(actionForm.getHalign());
			}
			actionForm.setHalign(formItem.getHalign());
		}
		return isValid;
	}

	/**
	 * Commit-time checks that collect every failure into messages instead of stopping at the first
	 * one. All three colours must pass isValidRGBString. Reference mode (2) needs a refer key on
	 * the item, and master mode (1) needs a master item key on the form.
	 */
	private boolean isValid(FormItem formItem, EditFormItemForm actionForm, ActionMessages messages) throws Exception {
		boolean isValid = true;

		String strTitleColor = actionForm.getTitleColor();
		if (!ColorCodeUtil.isValidRGBString(strTitleColor)) {
			isValid = false;
			messages.add("titleColor", new ActionMessage("EditFormItem.message.ColorCd"));
		}
		String strDescriptionColor = actionForm.getDescriptionColor();
		if (!ColorCodeUtil.isValidRGBString(strDescriptionColor)) {
			isValid = false;
			messages.add("descriptionColor", new ActionMessage("EditFormItem.message.ColorCd"));
		}
		String strBgColor = actionForm.getBgColor();
		if (!ColorCodeUtil.isValidRGBString(strBgColor)) {
			isValid = false;
			messages.add("bgColor", new ActionMessage("EditFormItem.message.ColorCd"));
		}

		if (formItem.getMode() == 2) {
			AbstractFormItem absItem = (AbstractFormItem) formItem;
			if (StringUtils.isEmpty(absItem.getMasterReferKey())) {
				isValid = false;
				messages.add("masterReferItem", new ActionMessage("EditFormItem.message.masterRefItemEmpty"));
			}
		}

		if ((formItem.getMode() == 1)
				&& (StringUtils.isEmpty(actionForm.getMasterItemKey()) || actionForm.getMasterItemKey() == null)) {
			isValid = false;
			messages.add("masterItemKey", new ActionMessage("smartcab.error.item.all.masterItemKeyEmpty"));
		}

		return isValid;
	}

	/**
	 * Places the edited item into the form and saves it. When the type is unchanged, the item
	 * keeps the original id and replaces it by id. When the type changed, it gets a new id from
	 * getNextItemId and replaces the cell by position. Both paths keep the cell's spans, so a 2x1
	 * cell stays 2x1; without a cell, the span defaults to 1x1.
	 */
	private boolean commitChanges(ActionMapping mapping, EditFormItemForm actionForm, HttpServletRequest request,
			HttpServletResponse response, ActionMessages messages, SmartForm form, FormItem orgItem, FormItem formItem)
			throws Exception {
		Account account = SessionValidator.getAccount(request);

		boolean replace = false;
		if (formItem.getTypeDescriptor().equals(orgItem.getTypeDescriptor())) {
			formItem.setId(orgItem.getId());
			replace = true; // 同一種別なら差し替え
		} else {
			formItem.setId(form.getNextItemId()); // idを新しくする
		}
		// setPropertiesOnCommit runs after the id is settled, so it sees the final id.
		formItem.setPropertiesOnCommit();

		FormBlock block = findBlock(actionForm, form);
		SimpleLayoutBlock.FormItemCell cell = null;
		int idx = -1;

		if (block instanceof SimpleLayoutBlock) {
			// The cell index comes from the cell string when one was sent, and from the form's idx
			// otherwise; a cell string yields a valid index only in its four-token form.
			if (actionForm.getCell() != null) {
				idx = getCellIndex(actionForm, form);
			} else {
				idx = actionForm.getIdx();
			}
			cell = ((SimpleLayoutBlock) block).getItemCellList().get(idx);
		}

		if (replace) // 置き換え
		{
			if (block instanceof SimpleLayoutBlock) {
				((SimpleLayoutBlock) block).replateItem(actionForm.getItemId(), formItem, (cell != null ? cell
						.getColspan() : 1), (cell != null ? cell.getRowspan() : 1));
			} else if (block instanceof MetaBlock) {
				((MetaBlock) block).addItem(formItem);
			}
		} else { // 種別変更
			if (block instanceof SimpleLayoutBlock) {
				((SimpleLayoutBlock) block).replaceItemByIndex(idx, formItem, (cell != null ? cell.getColspan() : 1),
						(cell != null ? cell.getRowspan() : 1));
			}
		}

		// A failed save is logged and reported as false. The caller then redisplays the editor
		// instead of forwarding to "refresh".
		try {
			form.save(account);
			return true;
		} catch (Exception e) {
			log.error("unable to save SmartForm to " + form.getXmlFilename(), e);
			return false;
		}
	}

	/**
	 * In a SimpleLayoutBlock the item is replaced by a new "Null" item with a 1x1 span, so the
	 * cell stays in place but loses its span. In a MetaBlock the item is removed outright. The
	 * form is saved even when itemId is not positive.
	 */
	private boolean deleteItem(EditFormItemForm actionForm, SmartForm form, int itemId, Account account)
			throws Exception {
		if (itemId > 0) {
			FormBlock _block = findBlock(actionForm, form);
			if (_block instanceof SimpleLayoutBlock) {
				SimpleLayoutBlock block = (SimpleLayoutBlock) _block;
				FormItem item = form.getFactory().createFormItem(form, block, "Null");
				block.replateItem(itemId, item, 1, 1);
			} else if (_block instanceof MetaBlock) {
				MetaBlock block = (MetaBlock) _block;
				block.removeItem(itemId);
			}
		}
		try {
			form.save(account);
			return true;
		} catch (Exception e) {
			log.error("unable to save SmartForm to " + form.getXmlFilename(), e);
			return false;
		}

	}

	/**
	 * Starts from the global list of available items. For a block whose type is
	 * "ListTypeLayoutBlock", it starts instead from BRD.LISTTYPE_SUPPORTED_ITEMS. Without a hook
	 * for the binder, the global list is returned unchanged, whatever the block type.
	 */
	private List<String> getAvailableItems(HttpServletRequest request, Binder binder, EditFormItemForm actionForm)
			throws Exception {
		List<String> availableItems = BRD.getInstance().getAvailableItems();
		String[] items = BRD.LISTTYPE_SUPPORTED_ITEMS;
		List<String> supportedItems = Arrays.asList(items);

		BinderHookPoints hook = BRD.getInstance().getHookPoints(binder);
		// The form is loaded again here only so that findBlock can tell the block type; with a
		// hook present the block must be found, since it is dereferenced.
		SmartForm smartForm = EditFormAction.loadEditingForm(request, binder.getId());
		EditFormItemForm editForm = actionForm;
		FormBlock block = findBlock(editForm, smartForm);
		if (hook != null) {
			if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
				availableItems = hook.brdEditFormItemAction_filterAvailableItems(request, binder, supportedItems);
			} else {
				availableItems = hook.brdEditFormItemAction_filterAvailableItems(request, binder, availableItems);
			}
		}
		return availableItems;
	}

	/**
	 * マスタツリー取得
	 * 
	 * @param master
	 * @return
	 */
	private JSONObject getMasterJSONTree(Master master) {
		// The empty JSONObject is replaced by the tree's own JSON; setModeInfo treats an empty
		// result as no master tree.
		JSONObject json = new JSONObject();
		MasterTree masterTree = master.newMasterTree();
		json = masterTree.toJSON();
		return json;
	}

	/**
	 * The cast is unchecked. The result is null when nothing has been stored under the key yet.
	 */
	private List<Map<String, String>> getFilterExpMapFromSession(Session session, String mapKey) throws Exception {
		return (List<Map<String, String>>) session.getAttribute(mapKey);
	}

	private void updateFilterExpMapForSession(Session session, String mapKey,
			List<Map<String, String>> filterExpressionMapList) throws Exception {
		session.setAttribute(mapKey, filterExpressionMapList);
	}

	/**
	 * ６段階目の条件式をユーザの選択した順序でソートする
	 * 
	 * @param actionForm
	 * @param filterExpList
	 * @return sortedFilterExpList ソート後ListのMap
	 */
	private List<Map<String, String>> sortFilterExp(EditFormItemForm actionForm,
			List<Map<String, String>> filterExpList) {
		// Builds a new list in the order of the submitted keys, moving each matching map out of
		// the input list. Maps whose key is not submitted are dropped, and maps sharing a key move
		// together in their original order. For example, keys [b, a] over entries [a, b, c] give
		// [b, a], and c is lost. Without submitted keys the input list is returned unchanged.
		List<Map<String, String>> sortedFilterExpList = new ArrayList<Map<String, String>>();
		String[] sortedFilterExpKeys = actionForm.getSortedFilterExpressionKeys();
		if (sortedFilterExpKeys != null) {
			for (String key : sortedFilterExpKeys) {
				Iterator<Map<String, String>> iterator = filterExpList.iterator();
				while (iterator.hasNext()) {
					Map<String, String> entiy = iterator.next();
					if (key.equals(entiy.get(FILTER_EXP_KEY))) {
						sortedFilterExpList.add(entiy);
						iterator.remove();
					}
				}
			}
			return sortedFilterExpList;
		}
		return filterExpList;
	}

	/**
	 * 条件式をユーザの選択に従って、利用可能状態に設定する trueは利用可能 falseは非利用可能
	 * 
	 * @param actionForm
	 * @param filterExpList
	 * @return
	 */
	private List<Map<String, String>> setAvailableFlag(EditFormItemForm actionForm,
			List<Map<String, String>> filterExpList) {
		// Changes the maps in place. An entry is marked "true" only when its key is among the
		// submitted available keys. When no keys are submitted, every entry becomes "false", so a
		// request that omits the field disables all conditions.
		String[] availableKeys = actionForm.getFilterExpressionAvailableKeys();
		if (availableKeys != null) {
			for (Map<String, String> map : filterExpList) {
				if (ArrayUtils.contains(availableKeys, map.get(FILTER_EXP_KEY))) {
					map.put(IS_AVAILABLE, "true");
				} else {
					map.put(IS_AVAILABLE, "false");
				}
			}
		} else {
			for (Map<String, String> map : filterExpList) {
				map.put(IS_AVAILABLE, "false");
			}
		}
		return filterExpList;
	}

	private void setFilterExpMapToSession(List<Map<String, String>> filExpMapList, Session session,
			Map<String, String> filExpMap, String mapKey) throws Exception {
		// Replaces the entry whose key matches the new map's non-empty key, keeping its position;
		// otherwise it appends the map. A null or empty list is replaced by a new one-element
		// list. A map with an empty key is always appended.
		if (filExpMapList != null && !filExpMapList.isEmpty()) {
			Iterator<Map<String, String>> listIterator = filExpMapList.iterator();
			while (listIterator.hasNext()) {
				Map<String, String> entiy = listIterator.next();
				if (StringUtils.isNotEmpty(filExpMap.get(FILTER_EXP_KEY))
						&& filExpMap.get(FILTER_EXP_KEY).equals(entiy.get(FILTER_EXP_KEY))) {
					// The index is read before the removal, so the replacement goes back into the
					// same slot. The immediate return keeps the iterator from being used after
					// add() changed the list, which would throw ConcurrentModificationException.
					int index = filExpMapList.indexOf(entiy);
					listIterator.remove();
					filExpMapList.add(index, filExpMap);
					session.setAttribute(mapKey, filExpMapList);
					return;
				}
			}
			filExpMapList.add(filExpMap);
			session.setAttribute(mapKey, filExpMapList);
		} else {
			List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
			mapList.add(filExpMap);
			session.setAttribute(mapKey, mapList);
		}
	}

	/**
	 * Echoes the condition key back to the view only when the request carries a non-empty one.
	 */
	private void setFilterExpKeyToRequest(HttpServletRequest request) {
		String filterExpressionKey = request.getParameter(FILTER_EXP_KEY);
		if (StringUtils.isNotEmpty(filterExpressionKey)) {
			request.setAttribute(FILTER_EXP_KEY, filterExpressionKey);
		}
	}

	/**
	 * 検索条件の一覧を取得してリクエストに格納する
	 * 
	 * @param request
	 * @param account
	 * @param binder
	 * @throws BinderException
	 * @throws SmartCabinetException
	 */
	private void setFilterListToRequst(HttpServletRequest request, Account account, Binder binder)
			throws BinderException, SmartCabinetException {
		// The empty list is overwritten at once by the filters that the cabinet's filter factory
		// makes available to this account.
		SmartCabinet cabinet = binder.getSmartCabinet();
		List<? extends DataFilter> filterList = new ArrayList<DataFilter>();
		filterList = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);
		request.setAttribute("cabinet", cabinet);
		request.setAttribute("filterList", filterList);
	}

	/**
	 * セッション上の条件式一覧を更新または削除する
	 */
	public ActionForward updateFilterExpressionMapList(ActionMapping mapping, EditFormItemForm argForm,
			HttpServletRequest request, HttpServletResponse response, Binder binder, Session session, SmartForm form,
			FormItem orgItem) throws Exception {
		// Handles the AJAX update or delete of one filter condition in the session list. The
		// session key uses the original item's id, so orgItem must be non-null. Any axt value
		// other than "delete" or "update" changes nothing. Null is returned so Struts does not
		// forward after the response has been written.
		String axt = request.getParameter("axt");
		String mapKey = "filterExpressionMapList_" + binder.getId() + "_" + orgItem.getId();

		List<Map<String, String>> mapList = getFilterExpMapFromSession(session, mapKey);

		if ("delete".equals(axt)) {
			String delTargetKey = request.getParameter(FILTER_EXP_KEY);
			if (StringUtils.isNotEmpty(delTargetKey)) {
				// The loop breaks right after removing the first match. Removing from a list
				// during a for-each and then continuing would throw
				// ConcurrentModificationException.
				for (Map<String, String> map : mapList) {
					if (delTargetKey.equals(map.get(FILTER_EXP_KEY))) {
						mapList.remove(map);
						break;
					}
				}
			}
			session.setAttribute(mapKey, mapList);
		} else if ("update".equals(axt)) {
			HashMap<String, String> map = new HashMap<String, String>();
			String key = request.getParameter(FILTER_EXP_KEY);
			String condition = request.getParameter(FILTER_CONDITION);
			// Multiple selector values are stored as one comma-joined string. The new or edited
			// entry is always stored as available.
			String selector = StringUtils.join(argForm.getFilterSelector(), ",");
			String expression = request.getParameter("expression");

			map.put(FILTER_EXP_KEY, key);
			map.put(FILTER_CONDITION, condition);
			map.put(FILTER_SELECTOR, selector);
			map.put(FILTER_EXPRESSION, expression);
			map.put(IS_AVAILABLE, "true");

			setFilterExpMapToSession(mapList, session, map, mapKey);

			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
			JSONObject obj = new JSONObject();
			// Both the raw expression and its preview are XML-escaped before going into the JSON
			// reply. A null or empty result becomes an empty string.
			String formatterExpression = StringFormatter.escapeXml(expression);
			obj.put("formatterExpression", StringUtils.defaultIfEmpty(formatterExpression, ""));
			String preview = getPreview(form, expression);
			String formatterPreExpression = StringFormatter.escapeXml(preview);
			obj.put("previewExpression", StringUtils.defaultIfEmpty(formatterPreExpression, ""));
			out.write(obj.toString());
			out.flush();
		}

		return null;
	}
	
	/**
	 * Wraps _getPreview for callers that cannot handle checked exceptions. An IOException or
	 * ParseException is logged at warn and turned into an empty string.
	 */
	public String getPreview(SmartForm form, String expression) {
		try {
			return _getPreview(form, expression);
		} catch (IOException e) {
			log.warn(null, e);
		} catch (ParseException e) {
			log.warn(null, e);
		}
		
		return "";
	}
	
	/**
	 * Compiles the expression with CodeGenerator and renders it with the preview visitor, passing
	 * the form as visitor data. A null or empty expression is returned as it came in. A null
	 * render result, or any Throwable during compiling or visiting, also returns the original
	 * expression. synchronized makes calls on this action instance run one at a time.
	 */
	private synchronized String _getPreview(SmartForm form, String expression) throws IOException, ParseException {
		if (expression == null || expression.length() <= 0) {
			return expression;
		}
		
		try (InputStream in = IOUtils.toInputStream(expression)) {
			CodeGenerator compiler = new CodeGenerator(in);
			ASTCompile n = compiler.Compile();

			CodeGeneratorVisitor previewVisitor = new CodeGeneratorVisitorPreview();
			String previewString = (String) n.jjtAccept(previewVisitor, form);

			return previewString != null ? previewString : expression;
		} catch (Throwable e) {
			return expression;
		}
	}

	/**
	 * Seeds the session list from the item's saved conditions, skipping empty maps. This replaces
	 * any list already stored, so unsaved dialog edits for this item are discarded. Nothing is
	 * stored when the item is not found or is not an AbstractFormItem.
	 */
	private void initFilterExpMapForSession(Binder binder, Session session, int formItemId, SmartForm form)
			throws Exception {
		String mapKey = "filterExpressionMapList_" + binder.getId() + "_" + formItemId;
		FormItem formItem = form.findItem(formItemId);

		if (binder != null && formItem != null && formItem instanceof AbstractFormItem) {
			List<Map<String, String>> filterExpMapList = new ArrayList<Map<String, String>>();
			for (Map<String, String> map : ((AbstractFormItem) formItem).getFilterExpressionMapList()) {
				if (!map.isEmpty()) {
					filterExpMapList.add(map);
				}
			}
			session.setAttribute(mapKey, filterExpMapList);
		}
	}

	/**
	 * Stores an empty list instead of removing the attribute, so later reads get an empty list
	 * rather than null.
	 */
	private void clearFilterExpMapForSession(Binder binder, Session session, int formItemId, SmartForm form)
			throws Exception {
		if (binder != null) {
			String mapKey = "filterExpressionMapList_" + binder.getId() + "_" + formItemId;
			List<Map<String, String>> filterExpMapList = new ArrayList<Map<String, String>>();
			session.setAttribute(mapKey, filterExpMapList);
		}
	}

	/**
	 * 古いExpressionのあるアイテムに対して、 6段目の条件式を生成する
	 * 
	 * @param expression
	 * @return map
	 */
	private Map<String, String> convertOldExpToFilterExp(String expression) {
		// Wraps a single legacy expression as one condition entry. The entry's key is the current
		// time in milliseconds, condition and selector are null, and it is marked available. An
		// empty expression yields null.
		if (StringUtils.isNotEmpty(expression)) {
			Map<String, String> map = new HashMap<String, String>();
			Date date = new Date();
			String key = String.valueOf(date.getTime());
			map.put(FILTER_EXP_KEY, key);
			map.put(FILTER_CONDITION, null);
			map.put(FILTER_SELECTOR, null);
			map.put(FILTER_EXPRESSION, expression);
			map.put(IS_AVAILABLE, "true");
			return map;
		}
		return null;
	}

	/**
	 * EditForm:項目種別選択
	 * 
	 * @param mapping
	 * @param argForm
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward oldExecute(ActionMapping mapping, ActionForm argForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Main editor flow: it checks access, loads the form and original item, and handles AJAX
		// filter updates and the filter dialog. A GET fills the form from the item; a POST
		// rebuilds the item from request parameters. Afterwards it computes alert and mode data
		// and performs a delete or a validated commit. A successful delete or commit forwards to
		// "refresh"; every other path redisplays the editor.
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getAccount(request);
		request.setAttribute("bundle", "BRD");
		request.setAttribute(REQ_SMARTFORM_FACTORY, CAB.getInstance().getSmartCabinetManager().getFormFactory());

		EditFormItemForm actionForm = (EditFormItemForm) argForm;
		// A missing action form is replaced by an empty one, so every later lookup falls back to
		// zero ids and a null cell.
		if (actionForm == null) {
			actionForm = new EditFormItemForm();
		}
		request.setAttribute("actionForm", actionForm);
		ActionMessages messages = getActionMessages(request);

		// アクセス制御
		Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
		// The binder id from the form drives every later lookup; the cabinet id and linkage list
		// are published before the permission check.
		request.setAttribute(REQ_CABINETID, binder.getSmartCabinet().getId());

		// データリンク設定
		LinkageUtils.setLinkageListToRequst(request, binder);

		// Lacking form-edit permission ends the request with an ActionErrorException before the
		// editing form is even loaded.
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if (!bac.isSettingFormEditable()) { // 権限エラー
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		// 利用可能な項目の設定
		request.setAttribute(REQ_AVAILABLE_ITEMS, getAvailableItems(request, binder, actionForm));

		// フォームを取得
		SmartForm form = null;
		// Any failure while loading is reported as form-not-found, while a null result goes to the
		// "error" forward instead.
		try {
			form = EditFormAction.loadEditingForm(request, binder.getId());
		} catch (Exception e) {
			log.warn("maybe current session has been cleared", e);
			throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
		}

		if (form == null) {
			log.error("Failed to load form object.");
			return mapping.findForward("error");
		}
		request.setAttribute(REQ_SMART_FORM, form);

		// オリジナルのアイテムを取得
		FormItem orgItem = null;
		// The original item is looked up by cell string first, then by item id in the form's item
		// map, then by block id plus index.
		if (actionForm.getCell() != null && actionForm.getCell().length() > 0) {
			orgItem = findItemFromCellParam(actionForm, form);
		} else if (actionForm.getItemId() != 0) {
			orgItem = form.getItemMap().get(new Integer(actionForm.getItemId()));
		} else {
			orgItem = findItemByIdx(form, actionForm.getBlockId(), actionForm.getIdx());
		}

		FormBlock block = null;
		// The block is only known for AbstractFormItem. It stays null for other items and is later
		// passed as-is to createFormItem.
		if (orgItem instanceof AbstractFormItem) {
			block = ((AbstractFormItem) orgItem).getBlock();
		}

		// メタブロックの場合、項目種別は変更不可とする
		// MetaBlock内にあるアイテムは、既定の項目しか許可されていないため、
		// アイテム種別を変更不可にする。
		if (block != null && block instanceof MetaBlock) {
			request.setAttribute(CAN_CHANGE_TYPE, "disabled");
		} else {
			request.setAttribute(CAN_CHANGE_TYPE, "");
		}

		// 検索条件の一覧を取得してリクエストに格納する
		setFilterListToRequst(request, account, binder);

		// An "updateFilterExpressionMapList" act is answered directly in the response, so nothing
		// after this point runs for it.
		String act = request.getParameter("act");

		// 条件式一覧の更新
		if ("updateFilterExpressionMapList".equals(act)) {
			updateFilterExpressionMapList(mapping, actionForm, request, response, binder, session, form, orgItem);
			return null;
		}

		// A NullItem, such as an empty cell, leaves the form's item id unchanged. The id stored in
		// PREVIOUS_EDITING_ITEM_ID then reflects what was requested.
		if (orgItem != null && !(orgItem instanceof NullItem)) {
			actionForm.setItemId(orgItem.getId());
		}

		String filterExpDialog = request.getParameter("filter_exp_dialog");

		setFilterExpKeyToRequest(request);

		// 条件設定ダイアログを開く
		if ("true".equals(filterExpDialog) && orgItem != null) {
			// Opening the dialog returns before any GET or POST processing, so the item and
			// session list are not modified here.
			openFilterExpDialog(actionForm, request, session, binder, form, orgItem, block, act, filterExpDialog);
			return mapping.findForward("filter_exp");
		}

		FormItem formItem = null;
		boolean err = false; // エラーであるか否かのフラグ

		String action = actionForm.getAction();

		List<CommonFormItem> validCommonItems = null;

		CommonFormItem commonItem = null;

		// GETの場合 = オリジナルアイテムの編集開始
		if ("GET".equals(request.getMethod())) {
			// A GET starts a new edit. The form is filled from the item, and the type is "defined"
			// when defId is positive, "custom" otherwise. A missing item raises item-not-found
			// after the type is set.
			setPropertiesToFormObject(actionForm, orgItem);
			if (orgItem != null) {
				if (orgItem.getDefId() > 0)
					actionForm.setType("defined");
				else
					actionForm.setType("custom");
			} else {
				actionForm.setType("custom");
				throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
			}

			// Common items are only offered for items whose type is not "Null".
			if (!"Null".equals(orgItem.getTypeDescriptor())) {
				validCommonItems = getAvailableCommonItems(form.getItemList(), orgItem.getTypeDescriptor(),
						orgItem.getId());
				commonItem = getValidCommonItem(validCommonItems, actionForm.getCommonItemId());
			}

			// filterExpMapListのセッション保持
			formItem = orgItem;
			// The session condition list is rebuilt from the stored item on every GET, discarding
			// edits made in earlier requests.
			initFilterExpMapForSession(binder, session, formItem.getId(), form);

			if (formItem instanceof AbstractFormItem) {
				List<Map<String, String>> sortedAvailableFilterExpList = null;
				String mapKey = "filterExpressionMapList_" + binder.getId() + "_" + formItem.getId();
				String oldExpression = ((AbstractFormItem) formItem).getExpression();

				// Legacy migration: an item with an old single expression but no condition maps
				// gets one entry built from it. For example, expression "x" becomes one available
				// entry keyed by the current time. The list is stored back in the session and set
				// on the item.
				if (StringUtils.isNotEmpty(oldExpression)) {
					sortedAvailableFilterExpList = getFilterExpMapFromSession(session, mapKey);
					// 6段目の条件が無い
					if (sortedAvailableFilterExpList != null && sortedAvailableFilterExpList.isEmpty()) {
						sortedAvailableFilterExpList.add(convertOldExpToFilterExp(oldExpression));
					}

					updateFilterExpMapForSession(session, mapKey, sortedAvailableFilterExpList);

					((AbstractFormItem) formItem).setFilterExpressionMapList(sortedAvailableFilterExpList);
				}
			}

			// 設定値を画面に反映する
			HttpFormParameters params = HttpFormParameters.create(request);
			// isFirstTime is true here, so the item initialises its properties for first display.
			if (formItem != null)
				formItem.setProperties(params, form, true);
		}
		else if ("POST".equals(request.getMethod())) {

			// On POST, a new item of the type chosen in the form is created in the original item's
			// block. This item carries the submitted values and is what gets committed.
			SmartFormFactory formFactory = CAB.getInstance().getSmartCabinetManager().getFormFactory();
			// このリクエスト中で変更された項目
			formItem = formFactory.createFormItem(form, block, actionForm.getCustomType());
			if (orgItem == null || formItem == null) {

				if (formItem == null) {
					log.error("Failed to create a FormItem instance of '" + actionForm.getCustomType() + "'");
				}
				throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
			}

			HttpFormParameters params = HttpFormParameters.create(request);

			// Switching the type to "Null" forwards straight to "refresh" without committing
			// anything. The trim requires the customType parameter to be present.
			String customType = params.getParameter("customType");
			if ("Null".equals(customType.trim())) // NULL種別にアイテム種別が変更されたときはいっぺんリフレッシュ
				return mapping.findForward("refresh");

			String event = null;
			SelectorBean selector = params.getSelector();
			if (selector != null)
				event = selector.getEvent();

			// 過去に編集した項目のID
			// 項目ID, アイテム種別が変わっていた場合、初期表示と判断して値を設定する
			Integer prevItemId = (Integer) session.getAttribute(PREVIOUS_EDITING_ITEM_ID);
			// Decides which way settings flow. "commit" and "refresh" leave both flags false.
			// "changeItemType" sets isFirstTime and clears the common item. Otherwise, with a
			// previous item recorded, isFirstTime is set when the type differs from the original
			// with no event or action, or when it differs from the previous type. A plain POST
			// with no event or action sets isCommonFirstTime to !isFirstTime.
			boolean isFirstTime = false; // 初期化状態か
			boolean isCommonFirstTime = false;

			if (!("commit".equals(action) || "refresh".equals(action))) {
				if ("changeItemType".equals(action)) {
					isFirstTime = true;
					actionForm.setCommonItemId(0);
				} else {
					if (prevItemId != null && orgItem != null) {
						// アイテム種別が変わっていた場合、初期表示と判断して値を設定する
						if ((orgItem.getTypeDescriptor().equals(formItem.getTypeDescriptor()) == false)
								&& (event == null || event.length() == 0) // イベント処理による再表示のときは対象外
								&& (action == null || action.length() == 0)) {
							isFirstTime = true;
						}

						if ((formItem != null && !formItem.getTypeDescriptor().equals(actionForm.getPrevTypeDescriptor()))) {
							isFirstTime = true;
						}
					}

					// イベント処理でもアクションでもない場合は共通項目の初期化を行う
					if ((event == null || event.length() == 0) // イベント処理による再表示のときは対象外
							&& (action == null || action.length() == 0)) {
						isCommonFirstTime = !isFirstTime;
					}
				}
			}

			// 新たな項目に対する設定値を画面に反映する。
			formItem.setId(orgItem.getId());
			// The new item borrows the original's id and defId before setProperties and the
			// session merge, so both use the original's session key. commitChanges may still
			// assign a new id on a type change.
			formItem.setDefId(orgItem.getDefId());

			formItem.setProperties(params, form, isFirstTime);

			// アイテムタイプ変更の時、MAPを空にする。
			if ("changeItemType".equals(actionForm.getAction())) {
				// Clearing has to come before the merge below, so that a newly chosen type starts
				// with no conditions.
				clearFilterExpMapForSession(binder, session, orgItem.getId(), form);
			}

			setFilterExpressionMapListFormSessionToFormItem(session, actionForm, binder, form, formItem);

			// Common items are only considered in local mode (0) for AbstractFormItem. The feature
			// must be enabled, or the original item must already be linked to one.
			if (actionForm.getMode() == 0 && formItem instanceof AbstractFormItem
					&& (CommonItemManager.isCommonItemEnabled() || orgItem instanceof AbstractFormItem
							&& ((AbstractFormItem) orgItem).getCommonItemId() > 0)) {
				validCommonItems = getAvailableCommonItems(form.getItemList(), formItem.getTypeDescriptor(),
						formItem.getId());

				commonItem = getValidCommonItem(validCommonItems, actionForm.getCommonItemId());
				if (commonItem != null) {
					((AbstractFormItem) formItem).setCommonItemId(commonItem.asAbstractFormItem()
							.getId());
				}
			}

			boolean isValidProperties = setItemProperties(formItem, actionForm, messages, isFirstTime, isCommonFirstTime);

			// コミット時のみ設定値の有効性チェックを行う
			if ("commit".equals(action) || "commit".equals(actionForm.getSelector().getEvent())) {
				// Validation runs only on a commit, whether sent as the action or as the selector
				// event. The item's own checks run first; because of &&, the local colour and mode
				// checks are skipped when they fail. Any failure, including rejected values from
				// setItemProperties, sets err and blocks the commit.
				boolean isItemValid = formItem.isValid(messages);

				isItemValid = isItemValid && isValid(formItem, actionForm, messages);

				request.setAttribute("isItemValid", isItemValid);
				if (!isItemValid || !isValidProperties) {
					if (log.isTraceEnabled()) {
						log.trace("Invalid properties is specified.");
					}
					err = true;
				}
			}
		}

		// 変更時の警告表示を制御
		SmartForm orgSmartForm = ((binder.getSmartCabinet() == null) ? null : binder.getSmartCabinet().getForm());
		// 既存フォームに編集対象が含まれているか確認
		// ! 種別null から行った場合はこの限りでない
		if (orgSmartForm != null && !(orgItem.getTypeDescriptor().equals("Null"))
				&& (orgSmartForm.getItemMap().containsKey(new Integer(orgItem.getId())))) {
			// The alert depends on the cabinet's existing form, not on the editing form, so items
			// added only in this editing session show no alert.
			request.setAttribute(SHOW_CHANGE_ALERT, "1");
		} else {
			// 上記以外の場合は制御しない
			request.setAttribute(SHOW_CHANGE_ALERT, "");
		}

		request.setAttribute(REQ_FORM_ITEM, formItem);

		// setModeInfo runs before the commit below, so a mode that is no longer offered is reset
		// to local before it is saved.
		setModeInfo(request, binder, form, formItem);

		if ("POST".equals(request.getMethod())) {
			if (action != null) {
				// A delete goes ahead even when validation failed, while a commit needs err to be
				// false. If either save fails, control falls through to redisplay.
				if ("delete".equals(action)) {
					// 項目削除 状態
					if (deleteItem(actionForm, form, orgItem.getId(), account)) {
						return mapping.findForward("refresh");
					}
				} else if (!err && "commit".equals(action)) {
					// コミット
					if (commitChanges(mapping, actionForm, request, response, messages, form, orgItem, formItem)) {
						return mapping.findForward("refresh");
					}
				}
			}
		}

		// オンキャッシュ警告表示の取得
		if (org.apache.commons.lang.StringUtils.equals((String) request.getAttribute(SHOW_CHANGE_ALERT), "1")
				&& (orgItem instanceof CheckBoxItem || orgItem instanceof AccountListItem)) {
			// Only checkbox and account-list items that already exist get this lookup. The
			// database session is closed in finally even if the lookup throws. A column name
			// starting with "OPTS" or "ACNS" selects the multiple-value message; any other name
			// selects the single-value one.
			String onCacheColumnName = null;
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				onCacheColumnName = DocumentListCache.getDocTableColumnNameForSearch(db, binder.getSmartCabinet(),
						orgItem.getId());
			} finally {
				db.close();
			}
			if (onCacheColumnName != null) {
				if (onCacheColumnName.startsWith("OPTS") || onCacheColumnName.startsWith("ACNS")) {
					request.setAttribute("onCacheAttentResourceKey", "smartcab.item.message.onCacheMultiple");
				} else {
					request.setAttribute("onCacheAttentResourceKey", "smartcab.item.message.onCacheSingle");
				}
			}
		}

		// Stored for the next POST, where it enables the type-change detection above.
		session.setAttribute(PREVIOUS_EDITING_ITEM_ID, new Integer(actionForm.getItemId()));

		if (validCommonItems != null && !validCommonItems.isEmpty()) {
			request.setAttribute("availableCommonItems", validCommonItems);

			if (commonItem != null) {
				request.setAttribute("commonItem", commonItem);
			}
		}

		// The type is only set during GET; on POST it comes back from the submitted form. Either
		// branch ends at the "item" view unless the filter dialog is requested.
		if ("defined".equals(actionForm.getType()))
			return editDefinedItem(mapping, actionForm, request, response, messages, form, formItem);
		else
			return editCustomItem(mapping, actionForm, request, response, messages, form, formItem);
	}

	/**
	 * Builds the list of item modes the view may offer: 0 (local) is always included. Modes 1 and
	 * 2 are added only for outer simple items whose type is in BRD.getAvailableMasterModeItems.
	 * Mode 1 needs a master super view and a non-empty master tree. Mode 2 needs some
	 * DataRecordSelectorItem whose binder is among the imported interfaces.
	 */
	private void setModeInfo(HttpServletRequest request, Binder binder, SmartForm form, FormItem formItem)
			throws SQLException, IOException, Exception {

		// 利用可能な項目モードを算出。外部パーツ項目にだけ、ローカル以外にモードを指定する
		List<Integer> availableModes = Lists.newArrayList();
		availableModes.add(Integer.valueOf(0)); // ローカルは常に利用可能
		// The list is put on the request before the other modes are added; because it is the same
		// object, later additions still reach the view.
		request.setAttribute("availableModes", availableModes);
		
		if (SmartdbUtil.isOuterSimpleItem(formItem)) {
			// マスタだけ
			if (BRD.getAvailableMasterModeItems().contains(formItem.getTypeDescriptor())) {
				MasterView superView = binder.getMasterSuperView();

				if (superView != null) { // 上位バインダがある
					// Masterのツリーを取得
					JSONObject masterTreeJson = getMasterJSONTree(binder.getMaster());
					if (!masterTreeJson.isEmpty()) {
						availableModes.add(Integer.valueOf(1));
						request.setAttribute("masterTreeJson", masterTreeJson);
					}
				}
				// 参照だけ
				List<Interface> importedInterfaces = binder.getImportedInterfaces();
				// The scan stops at the first selector whose binder matches an imported interface;
				// one match is enough to offer mode 2.
				for (FormItem item : form.getItemList()) {
					if (item instanceof DataRecordSelectorItem) {
						DataRecordSelectorItem docSelector = (DataRecordSelectorItem) item;
						Binder refBinder = docSelector.getBinder();
						if (refBinder != null) { // 参照しているバインダーが有効(バインダーが無い=無効
							for (Interface intf : importedInterfaces) {
								if (intf.getBinderId() == refBinder.getId()) {
									availableModes.add(Integer.valueOf(2));
									break;
								}
							}
							// contains(2) autoboxes to Integer, so it matches the
							// Integer.valueOf(2) added above.
							if (availableModes.contains(2)) // 可能となればブレイク
								break;
						}
					}
				}

				if (formItem.getMode() == 2) { // 参照モードだったら
					/*
					 * 選択可能なインターフェースを全部Mapに。 ないときは空になるのでこれで有無チェック
					 */
					Map<Long, Interface> importedIntfs = Maps.newHashMap();
					for (Interface intf : importedInterfaces) {
						importedIntfs.put(intf.getBinderId(), intf);
					}
					request.setAttribute("importedIntfs_", importedIntfs);

					// 参照可能ボタンを算出
					List<FormItem> masterRefButtons = Lists.newArrayList();
					for (FormItem item : form.getItemList()) {
						if (item instanceof DataRecordSelectorItem) {
							DataRecordSelectorItem docSelector = (DataRecordSelectorItem) item;
							Binder refBinder = docSelector.getBinder();
							if (refBinder != null) {
								// 上から順番に参照
								if (importedIntfs.get(refBinder.getId()) != null) {
									masterRefButtons.add(docSelector);
								}
							}
						}
					}
					request.setAttribute("masterRefButtons", masterRefButtons);
				}
			}
		}

		// 上記で検索結果に無いものは今後使えないので、もし既にあったらローカルにしとく
		if (!availableModes.contains(formItem.getMode())) {
			// An item whose stored mode was not offered above is reset to local. For example, mode
			// 1 with an empty master tree becomes 0.
			formItem.setMode(0);
		}
	}

	/**
	 * 条件の設定画面を開くタイミングの処理
	 * 
	 * @param actionForm
	 * @param request
	 * @param session
	 * @param binder
	 * @param form
	 * @param orgItem
	 * @param block
	 * @param act
	 * @param filterExpDialog
	 * @throws Exception
	 */
	private void openFilterExpDialog(EditFormItemForm actionForm, HttpServletRequest request, Session session,
			Binder binder, SmartForm form, FormItem orgItem, FormBlock block, String act, String filterExpDialog)
			throws Exception {
		// Exposes the dialog flag and act to the view. With item id 0 it builds a fresh item of
		// the chosen type; otherwise it reuses the original. The session list, which may be null,
		// is always read under the original item's id.
		request.setAttribute("filter_exp_dialog", filterExpDialog);
		request.setAttribute("act", act);
		int targetItemId = actionForm.getItemId();
		FormItem formItem;

		if (targetItemId == 0) {
			SmartFormFactory formFactory = CAB.getInstance().getSmartCabinetManager().getFormFactory();
			formItem = formFactory.createFormItem(form, block, actionForm.getCustomType());
		} else {
			formItem = orgItem;
		}

		String mapKey = "filterExpressionMapList_" + binder.getId() + "_" + orgItem.getId();

		List<Map<String, String>> filterExpList = getFilterExpMapFromSession(session, mapKey);

		if (formItem != null && formItem instanceof AbstractFormItem) {
			((AbstractFormItem) formItem).setFilterExpressionMapList(filterExpList);
			request.setAttribute(REQ_FORM_ITEM, formItem);
		}
	}

	/**
	 * セッションに保存されたフィルタリング式のマップを取得し、リクエストされた順番でソートしてセッションに再保存し、項目に設定する
	 * 
	 * @param session
	 * @param actionForm
	 * @param binder
	 * @param form
	 * @param formItem
	 */
	private void setFilterExpressionMapListFormSessionToFormItem(Session session, EditFormItemForm actionForm,
			Binder binder, SmartForm form, FormItem formItem) throws Exception {

		// Applies the session list after flagging and reordering it from the request. The key uses
		// the item's own id, which the callers have already copied from the original item.
		if (formItem instanceof AbstractFormItem) {

			String mapKey = "filterExpressionMapList_" + binder.getId() + "_" + formItem.getId();

			List<Map<String, String>> sortedAvailableFilterExpList = mergeAvaSortedToFilterExpMapListInSession(
					session, actionForm, mapKey);

			((AbstractFormItem) formItem).setFilterExpressionMapList(sortedAvailableFilterExpList, binder, form);
		}
	}

	private List<Map<String, String>> mergeAvaSortedToFilterExpMapListInSession(Session session,
			EditFormItemForm actionForm, String mapKey) throws Exception {
		// Availability is flagged before sorting, and the result is written back. When sorted keys
		// are sent, entries not listed are dropped from the session for good.
		List<Map<String, String>> sortedAvailableFilterExpList = sortFilterExp(actionForm,
				setAvailableFlag(actionForm, getFilterExpMapFromSession(session, mapKey)));

		updateFilterExpMapForSession(session, mapKey, sortedAvailableFilterExpList);

		return sortedAvailableFilterExpList;
	}

	/**
	 * スマートフォーム - カラムスパン設定
	 * 
	 * @param mapping
	 *            アクションマッピング
	 * @param _actionForm
	 *            アクションフォーム
	 * @param request
	 *            リクエスト
	 * @param response
	 *            レスポンス
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward setColspan(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Updates one cell's colspan and replies with JSON. Without a request account, nothing is
		// written and null is returned. The action must be "set". An unparsable colspan is logged
		// and applied as 0. Without a cell string, the reply is an empty JSON object.
		Account viewer = SessionValidator.getRequestAccount();
		if (viewer == null)
			return null;

		EditFormItemForm actionForm = (EditFormItemForm) _actionForm;
		if (actionForm == null) {
			actionForm = new EditFormItemForm();
		}

		// アクション名がない = 操作しない、間違った使い方
		String action = actionForm.getAction();
		if (!"set".equals(action)) {
			log.warn("action parameter is not set");
			return mapping.findForward("error");
		}

		// 項目のColspan取得
		String colspanStr = request.getParameter("colspan");
		int colspan = 0;
		try {
			colspan = Integer.parseInt(colspanStr);
		} catch (NumberFormatException ex) {
			log.error("Failed to get colspan parameter:" + colspanStr);
		}

		// アクセス制御
		Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());

		// フォームを取得
		SmartForm smartForm = null;
		try {
			smartForm = EditFormAction.loadEditingForm(request, binder.getId());
		} catch (Exception e) {
			log.warn("maybe current session has been cleared", e);
			throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
		}

		if (smartForm == null) {
			log.error("Failed to load form object.");
			return mapping.findForward("error");
		}

		// Colspanの設定
		JSONObject json = new JSONObject();
		if (actionForm.getCell() != null && actionForm.getCell().length() > 0) {
			try {
				SimpleLayoutBlock block = (SimpleLayoutBlock) findBlock(actionForm, smartForm);
				if (block != null) {
					int idx = getCellIndex(actionForm, smartForm);

					// A span change is refused with "NG" and a message when another cell's span
					// already covers the target cell; otherwise the cell is changed and the form
					// saved.
					if (!hasConflictItem(block, idx)) {
						SimpleLayoutBlock.FormItemCell itemCell = block.getItemCellList().get(idx);
						itemCell.setColspan(colspan);

						smartForm.save(viewer);
						json.put("result", "OK");
					} else {
						json.put("result", "NG");
						json.put("errorMessage", new HibikiActionMessage("FormDesign.span.conflict",
								"BRD_EditForm"));
					}
				}
			} catch (Exception e) {
				// Any failure, including a block that is not a SimpleLayoutBlock or an index
				// outside the list, becomes "NG" without an error message.
				json.put("result", "NG");
				log.error("Failed to set colspan for smartform.", e);
			}
		}

		// 結果をJSONで出力する
		response.setContentType("application/json");
		// The content type names no charset, so the writer encodes the JSON explicitly as UTF-8.
		Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		o.write(json.toString());
		o.flush();

		return null;
	}

	/**
	 * スマートフォーム - ロウスパン設定
	 * 
	 * @param mapping
	 *            アクションマッピング
	 * @param _actionForm
	 *            アクションフォーム
	 * @param request
	 *            リクエスト
	 * @param response
	 *            レスポンス
	 * @return ActionForward
	 * @throws Exception
	 */
	public ActionForward setRowspan(ActionMapping mapping, ActionForm _actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Mirrors setColspan, but reads the rowspan parameter and sets the cell's row span. The
		// same rules cover a missing account, the "set" action, parsing to 0 and the JSON reply.
		Account viewer = SessionValidator.getRequestAccount();
		if (viewer == null)
			return null;

		EditFormItemForm actionForm = (EditFormItemForm) _actionForm;
		if (actionForm == null) {
			actionForm = new EditFormItemForm();
		}

		// アクション名がない = 操作しない、間違った使い方
		String action = actionForm.getAction();
		if (!"set".equals(action)) {
			log.warn("action parameter is not set");
			return mapping.findForward("error");
		}

		// 項目のRowspan取得
		String rowspanStr = request.getParameter("rowspan");
		int rowspan = 0;
		try {
			rowspan = Integer.parseInt(rowspanStr);
		} catch (NumberFormatException ex) {
			log.error("Failed to get rowspan parameter:" + rowspanStr);
		}

		// アクセス制御
		Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());

		// フォームを取得
		SmartForm smartForm = null;
		try {
			smartForm = EditFormAction.loadEditingForm(request, binder.getId());
		} catch (Exception e) {
			log.warn("maybe current session has been cleared", e);
			throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
		}

		if (smartForm == null) {
			log.error("Failed to load form object.");
			return mapping.findForward("error");
		}

		// Rowspanの設定
		JSONObject json = new JSONObject();
		if (actionForm.getCell() != null && actionForm.getCell().length() > 0) {
			try {
				SimpleLayoutBlock block = (SimpleLayoutBlock) findBlock(actionForm, smartForm);
				if (block != null) {
					int idx = getCellIndex(actionForm, smartForm);
					if (!hasConflictItem(block, idx)) {
						SimpleLayoutBlock.FormItemCell itemCell = block.getItemCellList().get(idx);
						itemCell.setRowspan(rowspan);

						smartForm.save(viewer);
						json.put("result", "OK");
					} else {
						json.put("result", "NG");
						json.put("errorMessage", new HibikiActionMessage("FormDesign.span.conflict",
								"BRD_EditForm"));
					}
				}
			} catch (Exception e) {
				json.put("result", "NG");
				log.error("Failed to set rowspan for smartform.", e);
			}
		}

		// 結果をJSONで出力する
		response.setContentType("application/json");
		Writer o = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		o.write(json.toString());
		o.flush();

		return null;
	}

	/**
	 * Reports whether an earlier cell's span already reaches the target. It turns idx into row and
	 * column, then checks cells above-left, cells above in the same column and cells to the left
	 * in the same row. With 3 columns, idx 4 is row 1, column 1; a cell at (0,0) with rowspan 2
	 * and colspan 2 covers it, so the result is true.
	 */
	private boolean hasConflictItem(SimpleLayoutBlock block, int idx) {
		int columns = block.getColumns();
		int row = idx / columns;
		int col = idx % columns;
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				SimpleLayoutBlock.FormItemCell cell = block.getCell(i, j);
				if (i + cell.getRowspan() > row && j + cell.getColspan() > col) {
					return true;
				}
			}
		}
		for (int i = 0; i < row; i++) {
			SimpleLayoutBlock.FormItemCell cell = block.getCell(i, col);
			if (i + cell.getRowspan() > row) {
				return true;
			}
		}

		for (int j = 0; j < col; j++) {
			SimpleLayoutBlock.FormItemCell cell = block.getCell(row, j);
			if (j + cell.getColspan() > col) {
				return true;
			}
		}
		return false;
	}

	public ActionForward changeCommonItem(ActionMapping mapping, ActionForm argForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Applies the common item chosen in the form to a rebuilt item and redisplays the editor.
		// It repeats oldExecute's access check, form load, item lookup and alert logic, but always
		// rebuilds from request parameters with isFirstTime false. It also always ends through
		// editCustomItem.
		Session session = SessionValidator.getRequestSession();
		Account account = SessionValidator.getAccount(request);
		EditFormItemForm actionForm = (EditFormItemForm) argForm;

		// アクセス制御
		Binder binder = BRD.getBinderFactory().loadBinder(actionForm.getBinderId());
		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
		if (!bac.isSettingFormEditable()) { // 権限エラー
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

		request.setAttribute("cabinet", binder.getSmartCabinet());

		// フォームを取得
		SmartForm form = null;
		try {
			form = EditFormAction.loadEditingForm(request, binder.getId());
		} catch (Exception e) {
			log.warn("maybe current session has been cleared", e);
			throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
		}

		if (form == null) {
			log.error("Failed to load form object.");
			return mapping.findForward("error");
		}

		List<String> availableItems = getAvailableItems(request, binder, actionForm);

		// 対象とするオリジナルFormItemの取得
		FormItem orgItem;
		if (actionForm.getCell() != null && actionForm.getCell().length() > 0) {
			orgItem = findItemFromCellParam(actionForm, form);
		} else if (actionForm.getItemId() != 0) {
			orgItem = form.getItemMap().get(new Integer(actionForm.getItemId()));
		} else {
			orgItem = findItemByIdx(form, actionForm.getBlockId(), actionForm.getIdx());
		}

		if (orgItem != null && !(orgItem instanceof NullItem)) {
			actionForm.setItemId(orgItem.getId());
		}
		// A missing item raises item-not-found. The cast below requires the original to be an
		// AbstractFormItem.
		if (orgItem == null) {
			throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
		}
		FormBlock block = ((AbstractFormItem) orgItem).getBlock();
		// メタブロックの場合、項目種別は変更不可とする
		// MetaBlock内にあるアイテムは、既定の項目しか許可されていないため、
		// アイテム種別を変更不可にする。
		if (block != null && block instanceof MetaBlock) {
			request.setAttribute(CAN_CHANGE_TYPE, "disabled");
		} else {
			request.setAttribute(CAN_CHANGE_TYPE, "");
		}

		SmartFormFactory formFactory = CAB.getInstance().getSmartCabinetManager().getFormFactory();
		HttpFormParameters params = HttpFormParameters.create(request);
		FormItem formItem = formFactory.createFormItem(form, block, actionForm.getCustomType());
		formItem.setId(orgItem.getId());
		formItem.setDefId(orgItem.getDefId());
		formItem.setProperties(params, form, false);

		setFilterExpressionMapListFormSessionToFormItem(session, actionForm, binder, form, formItem);

		ActionMessages messages = getActionMessages(request);

		List<CommonFormItem> validCommonItems = null;
		CommonFormItem commonItem = null;
		if (formItem instanceof AbstractFormItem) {
			validCommonItems = getAvailableCommonItems(form.getItemList(), formItem.getTypeDescriptor(),
					formItem.getId());

			commonItem = getValidCommonItem(validCommonItems, actionForm.getCommonItemId());
			if (commonItem != null) {
				// The common item's handle replaces the form's handle when the common item
				// inherits "handle" or when the form gave none.
				if (commonItem.getInherit().contains("handle")
						|| org.apache.commons.lang.StringUtils.isEmpty(actionForm.getHandle())) {
					actionForm.setHandle(commonItem.asAbstractFormItem().getHandle());
				}

				// The form values are applied first. Only when they are accepted are the common
				// item's properties laid over the item, copied back into the form and its session
				// set up; otherwise the selection is cleared.
				boolean valid = setItemProperties(formItem, actionForm, messages, false, false);
				if (valid) {
					commonItem.applyProperties((AbstractFormItem) formItem);

					setPropertiesToFormObject(actionForm, formItem);

					commonItem.initSession(HttpFormParameters.create(request));
				} else {
					commonItem = null;
					actionForm.setCommonItemId(0);
				}
			}
		}

		SmartForm orgSmartForm = ((binder.getSmartCabinet() == null) ? null : binder.getSmartCabinet().getForm());
		if (orgSmartForm != null && !(orgItem.getTypeDescriptor().equals("Null"))
				&& (orgSmartForm.getItemMap().containsKey(new Integer(orgItem.getId())))) {
			request.setAttribute(SHOW_CHANGE_ALERT, "1");
		} else {
			request.setAttribute(SHOW_CHANGE_ALERT, "");
		}

		// オンキャッシュ警告表示の取得
		if (org.apache.commons.lang.StringUtils.equals((String) request.getAttribute(SHOW_CHANGE_ALERT), "1")
				&& (orgItem instanceof CheckBoxItem || orgItem instanceof AccountListItem)) {
			String onCacheColumnName = null;
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				onCacheColumnName = DocumentListCache.getDocTableColumnNameForSearch(db, binder.getSmartCabinet(),
						orgItem.getId());
			} finally {
				db.close();
			}
			if (onCacheColumnName != null) {
				if (onCacheColumnName.startsWith("OPTS") || onCacheColumnName.startsWith("ACNS")) {
					request.setAttribute("onCacheAttentResourceKey", "smartcab.item.message.onCacheMultiple");
				} else {
					request.setAttribute("onCacheAttentResourceKey", "smartcab.item.message.onCacheSingle");
				}
			}
		}

		setModeInfo(request, binder, form, formItem);

		request.setAttribute("bundle", "BRD");
		request.setAttribute(REQ_SMARTFORM_FACTORY, formFactory);
		request.setAttribute("actionForm", actionForm);
		request.setAttribute(REQ_SMART_FORM, form);
		request.setAttribute(REQ_AVAILABLE_ITEMS, availableItems);
		request.setAttribute(REQ_FORM_ITEM, formItem);
		if (CollectionUtils.isNotEmpty(validCommonItems)) {
			request.setAttribute("availableCommonItems", validCommonItems);

			if (commonItem != null) {
				request.setAttribute("commonItem", commonItem);
			}
		}

		session.setAttribute(PREVIOUS_EDITING_ITEM_ID, new Integer(actionForm.getItemId()));

		return editCustomItem(mapping, actionForm, request, response, messages, form, formItem);
	}

	/**
	 * Returns the common items of the given type that no other item uses yet. It collects the
	 * common ids linked by every item except the one being edited, turns them into data keys, and
	 * filters out candidates with those keys. For example, if another item links id 7 with key K
	 * and the candidates have keys K and L, only L remains.
	 */
	private List<CommonFormItem> getAvailableCommonItems(List<FormItem> allItems, String typeDescriptor,
			int excludeItemId) throws SQLException {
		Set<Integer> exclusiveCommonFormIds = FluentIterable.from(allItems).filter(new Predicate<FormItem>() {

			@Override
			public boolean apply(FormItem input) {
				if (input.getId() == excludeItemId)
					return false;

				if (!(input instanceof AbstractFormItem))
					return false;

				int commonItemId = ((AbstractFormItem) input).getCommonItemId();

				// 0=共有項目なしなので、除外する
				return commonItemId != 0;
			}
		}).transform(new Function<FormItem, Integer>() {

			@Override
			public Integer apply(FormItem input) {
				return ((AbstractFormItem) input).getCommonItemId();
			}
		}).toSet();

		CommonItemFactory factory = CommonItemManager.getFactory();
		// With no factory configured, no common items are offered; the result is an immutable
		// empty list.
		if (factory == null) {
			return ImmutableList.of();
		}

		final List<CommonFormItem> exclusiveCommonFormItems = factory.getCommonFormItems(exclusiveCommonFormIds);
		final ImmutableSet<String> exclusiveDataKeys;

		if (exclusiveCommonFormItems != null) {
			exclusiveDataKeys = FluentIterable.from(exclusiveCommonFormItems)
					.transform(new Function<CommonFormItem, String>() {
						@Override
						public String apply(CommonFormItem input) {
							return input.getDataKey();
						}
					}).toSet();
		} else {
			exclusiveDataKeys = ImmutableSet.of();
		}

		List<CommonFormItem> availableCommonFormItems = factory.getCommonFormItems(typeDescriptor);
		if (availableCommonFormItems != null) {
			return FluentIterable.from(availableCommonFormItems).filter(new Predicate<CommonFormItem>() {
				@Override
				public boolean apply(CommonFormItem input) {
					return !exclusiveDataKeys.contains(input.getDataKey());
				}
			}).toList();
		}

		return ImmutableList.of();
	}

	/**
	 * Finds the candidate whose underlying item id equals commonItemId, or returns null. An empty
	 * list or an id of 0 gives null at once; the list itself must not be null.
	 */
	private CommonFormItem getValidCommonItem(List<CommonFormItem> validCommonItems, final int commonItemId) {
		if (validCommonItems.isEmpty() || commonItemId == 0) {
			return null;
		}

		return Iterables.find(validCommonItems, new Predicate<CommonFormItem>() {
			@Override
			public boolean apply(CommonFormItem input) {
				return input.asAbstractFormItem().getId() == commonItemId;
			}
		}, null);
	}

}
