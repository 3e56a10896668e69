/*
 * Struts dispatch action that edits one block of a binder's form as a sub-form block, always
 * working on the editing copy of the form kept in a session temporary file. The edit method loads
 * that copy, finds the block by id and places a sub-form view of it on the form bean for the edit
 * screen. The save method finds the same block and converts an empty simple layout block into a
 * sub-form block at the same position. It then copies the bean's values onto the block and
 * validates the hidden-block handles and the selection target. The form is saved only on a commit
 * with no errors; otherwise the edit screen is shown again. checkAuthority requires a live
 * session, an existing binder and form-setting edit permission before either method runs.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

public class EditSubFormBlockAction extends _BRDDispatchAction {

	public static final String REQ_ACTION_ERRORS = "errors";
	
	/**
	 * A request that names no function is dispatched to edit.
	 */
	@Override
	public String defaultFunctionName() { 
		return "edit";
	}
	
	public ActionForward edit(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response)
                               throws Exception {
		// セッションからアカウント情報取得
		Account account = SessionValidator.getRequestAccount();
		EditSubFormBlockForm actionForm = (EditSubFormBlockForm)form;
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        // フォーム情報取得
        SmartForm smartForm = null;
        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
        	String msg = "Failed to fetch SmartCabinet object of binderId=" 
        		+ binder.getId();
        	log.error(msg);
        	throw new BinderException(msg, 0);
        }
        try{
        	// Any failure while reading the temporary editing copy, for example because the
        	// session's temporary files are gone, is reported as a form-not-found error instead of
        	// the raw exception.
        	smartForm = loadEditingForm(request, actionForm.getBinderId());
        }catch(Exception e){
        	log.warn("maybe current session has been cleared", e);
        	throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
        }
        if(smartForm == null){
        	log.error("Cannot fetch form object.");
        	return mapping.findForward("error");
        }
		FormBlock block = smartForm.getBlockList().getBlock(actionForm.getBlockId());
        // The flag tells the edit screen that the block already is a sub-form, as opposed to a
        // layout block shown as one.
        if (block instanceof SubFormBlock) {
        	actionForm.setSubFormBlock(true);
        }else if(block instanceof SimpleLayoutBlock){
        	DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        	Document dom = domBuilder.newDocument();
        	// The layout block is written to an element of a fresh empty DOM document and read
        	// back by the sub-form factory, giving a SubFormBlock view of it; the form's own block
        	// list is left unchanged here.
        	block = new SubFormBlock.Factory().createInstance(smartForm,((SimpleLayoutBlock)block).marshalizeBlock(dom));
        }
        actionForm.setBlock((SubFormBlock)block);
        FormItemDecorator fid = actionForm.getBlock().getDescriptionDecorator();
        // Copies the decorator's color into its color-string property so the edit screen starts
        // from the stored color.
        fid.setColorString(fid.getColor());
		return mapping.findForward("edit");
	}
	
	/**
	 * 保存時の処理を記述します。
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward save(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// セッションからアカウント情報取得
		Account account = SessionValidator.getRequestAccount();
		EditSubFormBlockForm actionForm = (EditSubFormBlockForm) form;
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);

		// フォーム情報取得
		SmartForm smartForm = null;
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			String msg = "Failed to fetch SmartCabinet object of binderId="
					+ binder.getId();
			log.error(msg);
			throw new BinderException(msg, 0);
		}

		// セッション情報からテンポラリ用のフォームを取得します。
		try {
			smartForm = loadEditingForm(request, actionForm.getBinderId());
		} catch (Exception e) {
			log.warn("maybe current session has been cleared", e);
			throw new ActionErrorException("EditForm.message.formNotFound", "BRD");
		}
		if (smartForm == null) {
			log.error("Cannot fetch form object.");
			return mapping.findForward("error");
		}

		FormBlock block = smartForm.getBlockList().getBlock(actionForm.getBlockId());
		SubFormBlock subFormBlock = null;
		if (block instanceof SubFormBlock) {
			subFormBlock = (SubFormBlock) block;
		} else {
			// A block counts as empty when every item is a NullItem; any other item stops the
			// conversion, and the edit screen is shown with a must-be-empty error.
			boolean hasItemInBlock = CollectionUtils.exists(block.getFormItems(), new Predicate() {
						public boolean evaluate(Object object) {
							FormItem item = (FormItem) object;
							if (item instanceof NullItem) {
								return false;
							} else {
								return true;
							}
						}
					});
			if (hasItemInBlock) {
				ActionErrors actionErrors = new ActionErrors();
				actionErrors.add("error", new HibikiActionMessage("EditForm.EditSubFormBlock.Error.mustEmptyBlock", "BRD_SubForm"));
		    	saveErrors(request, actionErrors);
		    	return mapping.findForward("edit");
			}
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        	DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        	Document dom = domBuilder.newDocument();
        	// The non-sub-form block is cast to SimpleLayoutBlock here and converted through a DOM
        	// element, as in edit.
        	subFormBlock = new SubFormBlock.Factory().createInstance(smartForm,((SimpleLayoutBlock) block).marshalizeBlock(dom));
			// The converted block takes the form's next item id.
			subFormBlock.setSubFormItemId(smartForm.getNextItemId());
			// 元のブロックを同じ位置のサブフォームブロックで置き換えます
			FormBlockList blockList = smartForm.getBlockList();
			int index = blockList.getList().indexOf(block);
			if (index >= 0) {
				blockList.removeBlock(block);
				// After removal, the block that followed the old one sits at index, so its id is
				// passed; if the old block was last, 0 is passed. For example, replacing B in [A,
				// B, C] passes C's id, and replacing C passes 0.
				blockList.addBlock(index >= blockList.getList().size() ? 0 : blockList.getList().get(index).getId(), subFormBlock);
			}
		}

		ActionErrors actionErrors = new ActionErrors();
		try {
			// Only ActionErrorException is turned into a message here; other exceptions leave the
			// method. When it is thrown, every property except the hidden blocks has already been
			// copied onto the block.
			setSubFormBlockPropertiesFromBean (actionForm, request, subFormBlock);
		} catch (ActionErrorException e) {
			actionErrors.add("hiddenBlock", new HibikiActionMessage(e.getKey(), e.getBundle(), e.getValues()));
			// 末尾の要素を無効なブロックとして取り出し、残りを再設定します
			String blocks[] = (String[])request.getAttribute("strHiddenBlocks");
			// The raw values stored in the request are split for redisplay, for example
			// ["a","b","c"] gives invalidHiddenBlock "c" and strHiddenBlocks ["a","b"].
			if (blocks != null && blocks.length > 0) {
				request.setAttribute("invalidHiddenBlock", blocks[blocks.length - 1]);
				request.setAttribute("strHiddenBlocks", ArrayUtils.subarray(blocks, 0, blocks.length - 1));
			}
		} 
		// 選択先バインダが条件を満たしているか確認する。
		validateSelectionTargetBinder(binder.getId(), actionErrors, subFormBlock);

		// エラーがある場合はそのことを報告して元の画面に戻ります。
		if (actionErrors.isEmpty() && "commit".equals(actionForm.getAction())) {
			// Saving needs both an empty error list and the action "commit"; with no errors but
			// any other action, control falls through to the edit screen without saving.
			smartForm.save(account);
			return mapping.findForward("refresh");
		} else {
			if (!actionErrors.isEmpty()) {
				saveErrors(request, actionErrors);
			}
			// The bean gets the converted and updated block so the redisplayed screen shows what
			// was entered.
			actionForm.setBlock(subFormBlock);
			return mapping.findForward("edit");
		}
	}

	/**
	 * サブフォーマットブロックに選択先が揃っているか確認します。
	 * @param mainBinderId メインバインダID
	 * @param actionErrors エラーリスト
	 * @param block サブフォーマットブロック
	 */
	private void validateSelectionTargetBinder(long mainBinderId, ActionErrors actionErrors, SubFormBlock block) {
		FormBlock fb = null;
		// In fixed mode the target must be a binder of TYPE_BINDER other than the main binder. Its
		// form must also hold no sub-form block and no list-type layout block, and at most one of
		// these errors is added.
		if ("fixed".equals(block.getSelectionMode())) {
			Binder b = block.getSelectionTargetBinder();
			// 選択先が存在しないか種別が1でない場合、またはメインバインダと同じ場合は
			// エラーメッセージを追加します。
			if (b == null || b.getType() != Binder.TYPE_BINDER) {
				actionErrors.add("selectionTargets", new HibikiActionMessage("EditForm.EditSubFormBlock.SelectionMode.fixed.selectorLabel", "BRD_SubForm"));
			} else {
				if (b.getId() == mainBinderId) {
					actionErrors.add("selectionTargets", new HibikiActionMessage("SubForm.message.cannotSelectSameAsMain", "BRD_SubForm"));
				} else{
					// 参照がさらなるサブフォームを指すか、リストタイプレイアウトを持つ場合は、エラーメッセージを送ります。
					try {
						// If loading the target's cabinet or form throws, the exception is
						// swallowed and no error is added for this check.
						SmartForm form = b.getSmartCabinet().getForm();
						for (Iterator iterator = form.getBlockList().getList().iterator(); iterator.hasNext();) {
							fb = (FormBlock)iterator.next();
							// Compares exact classes, so a subclass of SubFormBlock does not
							// match; the list-type check compares only the simple class name.
							if (SubFormBlock.class.equals(fb.getClass())) {
								actionErrors.add("selectionTargets", new HibikiActionMessage("SubForm.message.cannotNestSubForms", "BRD_SubForm"));
								break;
							}else if(fb.getClass().getSimpleName().equals("ListTypeLayoutBlock")){
								actionErrors.add("selectionTargets", new HibikiActionMessage("SubForm.message.cannotNestListType", "BRD_SubForm"));
								break;
							}
						}
					} catch (Exception e) {
					}
				} 
			}
		}
		// In pulldown mode the target must be of TYPE_CABINET; any other selection mode gets no
		// target check.
		if ("pulldown".equals(block.getSelectionMode())) {
			Binder b = block.getSelectionTargetBinder();
			// 選択先が存在しないか種別が2でない場合は
	    	// エラーメッセージを追加します。
			if (b == null || b.getType() != Binder.TYPE_CABINET) {
				actionErrors.add("selectionTargets", new HibikiActionMessage("EditForm.EditSubFormBlock.SelectionMode.pulldown.selectorLabel", "BRD_SubForm"));
			}
		}
	}

	/**
	 * サブフォーマットブロックプロパティをアクションフォームから再設定します。
	 * @param actionForm アクションフォーム
	 * @param request 要求
	 * @param block サブフォーマットブロック
	 */
	private void setSubFormBlockPropertiesFromBean(EditSubFormBlockForm actionForm, HttpServletRequest request, SubFormBlock block) throws Exception  {
		// The bean's block holds the values submitted from the screen; they are copied one by one
		// onto the block taken from the editing form.
		SubFormBlock source = actionForm.getBlock();
		block.setSelectionMode(source.getSelectionMode());
		block.setSelectionTargets(source.getSelectionTargets());
		block.setCascadeDeleteDocument(source.isCascadeDeleteDocument());
		block.setSynchronizeItemsExpression(source.getSynchronizeItemsExpression());
		block.setDescription(source.getDescription());
		//いくつかの必要項目の再設定
		block.setDescriptionDecorator(source.getDescriptionDecorator());
		block.setDescriptionStyle(source.getDescriptionStyle());
		block.setAlignPulldown(source.getAlignPulldown());
		block.setMustInput(source.isMustInput());
		String[] hiddenBlocks = request.getParameterValues("hiddenBlocks");
		// 検証エラー時の再表示用にリクエストへ保存します
		request.setAttribute("strHiddenBlocks", hiddenBlocks);
		String[] storedBlocks = new String[hiddenBlocks.length];
		for (int i = 0; i < hiddenBlocks.length; i++) {
			storedBlocks[i] = hiddenBlocks[i];
			// Blank entries are kept unchanged; others are stripped, converted with hankakuConvert
			// and validated, and the first invalid handle throws ActionErrorException.
			if (StringUtils.isNotBlank(hiddenBlocks[i])) {
				storedBlocks[i] = KanaConverter.hankakuConvert(StringUtils.strip(hiddenBlocks[i]));
				validateHandle(storedBlocks[i]);
			}
		}
		// Entries are joined with single spaces, for example ["abc", "x_1"] becomes "abc x_1".
		block.setHiddenBlocks(StringUtils.join(storedBlocks, " "));
	}

	/**
	 * サブフォーマットを参照照会する時のキーとなるハンドルの検証をします。
	 * @param handle ハンドル文字列
	 */
	private void validateHandle(String handle) {
		// ユーザ指定ハンドルを検証
		final String validFirstChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		final String validChars = validFirstChars + "1234567890_";
	    // The check applies to the stripped, converted text; callers pass only non-blank handles,
	    // so charAt(0) has a character.
	    handle = KanaConverter.hankakuConvert(StringUtils.strip(handle));
	    // 150文字を超過する場合エラー
		if (handle.length() > 150) {
			throw new ActionErrorException("Error.message.keyOverLength", "BRD_SubForm", 150);
		}
		// 先頭が英字でない場合エラー
		if (validFirstChars.indexOf(handle.charAt(0)) < 0) {
			throw new ActionErrorException("Error.message.invalidKeyFirstChars", "BRD_SubForm", handle);
		}
		// 特殊文字が使われている場合エラー
		for (int index = 0; index < handle.length(); index++) {
			if (validChars.indexOf(handle.charAt(index)) < 0) {
				throw new ActionErrorException("Error.message.invalidKeyChars", "BRD_SubForm", handle);
			}
		}
	}

	/**
	 * 編集用copyを読み込みます。
	 * 
	 * @param request
	 *            リクエスト
	 * @param binderId
	 *            バインダーID
	 * @return 編集中のフォームです。失敗した場合は例外を投げます。
	 * @throws Exception
	 */
	protected static SmartForm loadEditingForm(HttpServletRequest request,
			long binderId) throws Exception {
		Session session = SessionValidator.getSession(request);
		SmartCabinetManager cabman = CAB.getInstance()
				.getSmartCabinetManager();
		SmartFormFactory formFactory = cabman.getFormFactory();
		// The copy is read from the session-specific path built by editingCopyFilename.
		return formFactory.createInstance(
				editingCopyFilename(session, binderId), true);
	}

	/**
	 * 編集用copyのファイル名を返します。
	 * 
	 * @param session
	 *            セッション
	 * @param binderId
	 *            バインダーID
	 * @return テンポラリファイル名
	 */
	protected static String editingCopyFilename(Session session, long binderId) {
		// For a temporary directory "/tmp/s1" and binderId 42 this gives
		// "/tmp/s1/.brd_form_42.xml", one copy per session and binder.
		return session.getTemporaryDirname() + "/.brd_form_"
				+ binderId + ".xml";
	}

	/**
	 * 権限を検査します。
	 * 
	 * @param mapping
	 *            マッピング
	 * @param form
	 *            アクションフォーム
	 * @param request
	 *            リクエスト
	 * @param response
	 *            レスポンス
	 * @param method
	 *            メソッド
	 * @return アクションフォワーディング
	 * @throws Exception
	 */
	@Override
	protected ActionForward checkAuthority(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response, String method) throws Exception {
		Session session = SessionValidator.verifySession(request);
		if (session == null) {
			// The requested URI is kept so the no-session page can send the user back.
			request.setAttribute("originalUrl", request.getRequestURI());
			return mapping.findForward("noSession");
		}
		// セッションからアカウント情報取得
		Account account = SessionValidator.getRequestAccount();

		EditSubFormBlockForm actionForm = (EditSubFormBlockForm) form;
		Binder binder = loadBinder(actionForm.getBinderId(), account, request);
		if (binder == null) {
			throw new ActionErrorException("Document.message.noBinder", "BRD");
		}
		BinderAuthorityChecker authorityChecker = binder
				.getAuthorityChecker(account);
		if (!authorityChecker.isSettingFormEditable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		// Returns null only after the session, binder and permission checks all pass.
		return null;
	}
}
