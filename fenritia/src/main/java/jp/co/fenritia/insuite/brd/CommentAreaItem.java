/*
 * A form item with no input value of its own that keeps a list of comments for each record and
 * serves Ajax requests from the view screen to add or remove them. viewingUpdate reads request
 * parameters named after the item's HTML form name and returns at once unless the trigger names
 * this item. It then either removes a comment or validates a new title, content and score and
 * inserts it. Both paths load the record's CommentAreaData, or create an empty one when none
 * exists, and then update the full-text index. Invalid input goes back to the template through
 * request attributes instead of being stored.
 */
package jp.co.fenritia.insuite.brd;

import java.util.Date;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommentAreaItem extends AbstractFormItem {
	/** ログです */
	private static Log log = LogFactory.getLog(CommentAreaItem.class);

	/** タイプディスクリプタです */
	public static final String TYPE_DESCRIPTOR = "CommentArea";

	/**
	 * コンストラクタです。
	 */
	private CommentAreaItem() {
	}

	/**
	 * タイプディスクリプタを返します。
	 */
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/**
	 * CommentAreaItemを独自に作成します。
	 *
	 * @return CommentAreaItem
	 */
	public static CommentAreaItem createInstance() {
		// The item built here has none of the common properties that the three-argument factory
		// sets from an item element.
		CommentAreaItem item = new CommentAreaItem();

		return item;
	}

	/**
	 * CommentAreaItemオブジェクトを生成します。
	 *
	 * @param form SmartForm
	 * @param block FormBlock
	 * @param itemElement 項目Element
	 *
	 * @return CommentAreaItem
	 */
	public static CommentAreaItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		CommentAreaItem item = new CommentAreaItem();

		// Reads the attributes shared by all item types from itemElement and binds the item to its
		// form and block.
		item.setCommonProperties(form, block, itemElement);
		return item;
	}

	/**
	 * DOMオブジェクトに項目定義情報を構築します。
	 *
	 * @param dom Document
	 * @return 項目定義を表すDOM要素
	 */
	protected Element marshalizeItem(Document dom) throws Exception {
		// Only the common item attributes are written, since this item has no definition of its
		// own beyond them.
		Element itemElement = super.createItemElement(dom);
		return itemElement;
	}

	/**
	 * 項目データを格納する空のFormItemDataオブジェクトを生成して返します。
	 *
	 * @param database 項目セットを所有するData
	 * @return 新しく作成したFormItemDataオブジェクト
	 */
	public FormItemData createNewDataObject(SmartDatabase database) {
		CommentAreaData data = new CommentAreaData();
		// A null database gives a signature with database id 0.
		data.setSignature(database != null ? database.getId() : 0, 0, this.getId(), this.getDefId());
		return data;
	}

	/**
	 * 入力値オブジェクトはありません。
	 */
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
	}


	/**
	 * この項目には入力値がないため、常にnullを返します。
	 *
	 * @param param HTTPリクエストパラメータ
	 * @return null
	 */
	public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {
		return null;
	}

	/**
	 * コメントのバリデーションチェックをします。
	 * @return バリデーションチェックがOKの場合はtrueを、NGの場合はfalseを返します。
	 */
	private boolean checkCommentValidation(String itemKey, String title, String content, ActionMessages errs) {
		// Every check runs even after one fails, so each field can report its own error. The flag
		// only turns false and is never reset.
		boolean firstFlag = true;
		// コメントタイトル
		if (title == null || title.length() == 0) {
			if (errs != null) {
				// Errors are keyed by itemKey plus a field suffix, so each message can be shown
				// beside its field.
				errs.add(itemKey + "_title", new ActionMessage("smartcab.error.item.all.mustInput"));
			}
			firstFlag = false;
		} else if (StringUtil.getUtf8Length(title) > 480) {
			if (errs != null) {
				errs.add(itemKey + "_title", new ActionMessage("smartcab.item.CommentArea.message.tooLongTitle"));
			}
			firstFlag = false;
		}
		// コメント内容
		if (content == null || content.length() == 0) {
			if (errs != null) {
				errs.add(itemKey + "_content", new ActionMessage("smartcab.error.item.all.mustInput"));
			}
			firstFlag = false;
		} else if (content.replaceAll("\r\n", "").trim().length() == 0) {
			if (errs != null) {
				// 改行 (CR/LF) や空白などしかない場合のチェックをします。
				errs.add(itemKey + "_content", new ActionMessage("smartcab.error.item.CommentArea.validInput"));
			}
			firstFlag = false;
		} else if (StringUtil.getUtf8Length(content) > 2000) {
			if (errs != null) {
				errs.add(itemKey + "_content", new ActionMessage("smartcab.item.CommentArea.message.tooLongContent"));
			}
			firstFlag = false;
		}
		return firstFlag;
	}
	/**
	 * コメントを削除します。
	 */
	private void removeComment(SmartCabinet cabinet, long recordId, long commentId, Account viewer, boolean nocheck) throws Exception {
		SmartDatabase database = cabinet.getDatabase();
		DatabaseSession db = null;
	      CommentAreaData commentData = null;
		try {
			// This method opens its own session and closes it in the finally block, unlike
			// insertComment, which uses the caller's session.
			db = Application.getHibikiApplication().getDatabaseSession();
			// 登録データの取得
			commentData = (CommentAreaData)database.getItemData(db, recordId, this);
			if (commentData == null) {
				log.info("Create new CommentAreaData object. databaseId=" + database.getId() + ", recordId=" + recordId);
				// A new empty data object has no comments, so the loop below deletes nothing, but
				// the index is still updated.
				commentData = (CommentAreaData) this.createNewDataObject(database);
			}

			for (CommentAreaData.Comment comment : commentData.getCommentList()) {
				// A comment is deleted only when its id matches and either nocheck is set or the
				// viewer is the account that registered it.
				if ((commentId == comment.getCommentId()) && (nocheck || comment.getRegAccount().equals(viewer))) {
					commentData.deleteComment(db, cabinet, commentId, viewer);
				}
			}

			// The index backend decides which path runs: the whole record is re-indexed by cabinet
			// and record id, or the data object is queued on IndexWatcher.
			if (FullTextSearchExecutor.getInstance().isLuxorService()) {
				//全文検索の更新
				String indexType = "DataRecord";
				FullTextSearchExecutor.Option opt = FullTextSearchExecutor.Option.UPDATE;
				FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, opt, cabinet.getId(), recordId);
				FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(db), param);

			} else {
				//フルテキストインデクス更新
				IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(db), commentData);
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}


	/**
	 * コメントを保存します。
	 */
	private void insertComment(DatabaseSession db, SmartCabinet cabinet, long recordId, CommentAreaData.Comment bean, Account viewer) throws Exception {
		SmartDatabase database = cabinet.getDatabase();

		CommentAreaData commentData = null;
		// 登録データの取得
		commentData = (CommentAreaData)database.getItemData(db, recordId, this);
		if (commentData == null) {
			log.info("Create new CommentAreaData object. databaseId=" + database.getId() + ", recordId=" + recordId);
			commentData = (CommentAreaData) this.createNewDataObject(database);
		}
		commentData.insertComment(db, cabinet, bean, viewer);

		if (FullTextSearchExecutor.getInstance().isLuxorService()) {
			//全文検索の更新
			String indexType = "DataRecord";
			FullTextSearchExecutor.Option opt = FullTextSearchExecutor.Option.UPDATE;
			FullTextSearchExecutor.IndexParameter param = new FullTextSearchExecutor.IndexParameter(indexType, opt, cabinet.getId(), recordId);
			FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(db), param);

		} else {
			//フルテキストインデクス更新
			IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(db), commentData);
		}
	}

	/**
	 * The default score, used when the score parameter is absent, empty or not a number.
	 */
	private static final Integer zero = new Integer(0);
	/**
	 * 表示画面でリクエストされた場合に呼ばれます。
	 * param にAjaxリクエストのパラメータが入っています。
	 */
	public void viewingUpdate(DatabaseSession db, HttpFormParameters param, SmartCabinet cabinet, long recordId) throws Exception {
		Account viewer = SessionValidator.getRequestAccount();
		// HTMLフォーム項目名を取得
		String itemKey = this.getHtmlFormName(cabinet.getDatabase().getId());
		// Every item on the page gets the same request, so a trigger that does not end with this
		// item's key means another item caused it.
		String trigger = param.getParameter(itemKey + "_trigger");
		if (trigger == null || !trigger.endsWith(itemKey)) {
			// 他の項目の動きだった場合は何もせずに返します。
			return;
		}
      boolean auth = false;

      // Without a binder attribute, auth stays false, and the viewer can remove only comments they
      // registered.
      Binder binder = (Binder) param.getHttpServletRequest().getAttribute("binder");
      if (binder != null) {
    	  BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
    	  if (bac.canManageDocument()) {
    		  auth = true;
    	  }
      }

      // コメント削除
		String op = param.getParameter(itemKey + "_op");
		if (op != null && "remove".equals(op)) {
			// A missing or non-numeric _param makes parseLong throw, and the exception propagates
			// to the caller.
			long commentId = Long.parseLong(param.getParameter(itemKey + "_param"));
			this.removeComment(cabinet, recordId, commentId, viewer, auth);
			return;
		}

		// コメントをセット
		String title = param.getParameter(itemKey + "_title");
		title = title != null ? StringUtil.wtrim(title) : null;
		String content = param.getParameter(itemKey + "_content");
		content = content != null ? StringUtil.wtrim(content) : null;
		String strScore = param.getParameter(itemKey + "_score");
		// For example, "7" gives a score of 7, while "abc" or an empty value gives 0.
		Integer score = zero;
		if ((strScore != null) && (strScore.length() > 0)) {
			try {
				score = new Integer(strScore);
			} catch(NumberFormatException e){
				score = zero;
			}
		}

		// Validation runs before the bean is built so that the bean is filled even on failure and
		// can be sent back for redisplay.
		boolean valid = checkCommentValidation(itemKey, title, content, param.getActionMessages());
		CommentAreaData.Comment bean = new CommentAreaData.Comment();
		bean.setTitle(title);
		bean.setContent(content);
		bean.setScore(score);
		bean.setRegAccount(viewer);
		bean.setRegDate(new Date());

		if (!valid) {
			// The template can read the entered values under itemKey, and "valid" set to "false"
			// marks the failed submission.
			param.getHttpServletRequest().setAttribute(itemKey, bean);
			param.getHttpServletRequest().setAttribute("valid", "false");
			return;
		}

		// The comment is stored only after validation passes, and in the caller's session.
		this.insertComment(db, cabinet, recordId, bean, viewer);

		// コメント登録後のフックを呼び出します
		BRDHookPoints hookPoints = BRD.getInstance().getGlobalHookPoints();
		if (hookPoints != null) {
			// The comment is already stored when the hook runs, so a false result is only logged
			// and does not undo the insert.
			Boolean hookResult = hookPoints.brdDocumentAction_afterDoComment(binder, recordId, bean);
			if (hookResult != null && hookResult == false) {
				log.info("hook false");
				return;
			}
		}
	}

	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		// Returning null means this item supplies no finder worker, which matches isSearchable
		// returning false.
		return null;
	}

	@Override
	public boolean isValid(ActionMessages errs) {
		// Always true, because this item has no form input to check here; comment input is checked
		// in viewingUpdate.
		return true;
	}

	public boolean isSortable() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public boolean isStaticItem() {
		return false;
	}

	@Override
	public boolean isListable() {
		// The item may appear in lists, although it is neither sortable nor searchable.
		return true;
	}

	/**
	 * 項目を横幅いっぱい表示するか否かを返します。
	 */
	@Override
	public boolean isFullWidthHtml() {
		// A true value makes the comment area span the full width of the form.
		return true;
	}

	/**
	 * 項目のクローンを生成します。
	 */
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		AbstractFormItem item = (AbstractFormItem)createFormItem(form, block);

		return item;
	}
	/**
	 * 指定されたタイプに対応する、この項目の Velocity テンプレート名を返します。
	 * type が view の場合は Ajax 用の参照テンプレートを返し、それ以外は親クラスに委ねます。
	 */
	@Override
	public String getVelocityTemplateName(String type) {
		if ("view".equals(type)) {
			return "/template/smartcab/View/items/CommentArea_view_ajax.vm";
		} else {
			return super.getVelocityTemplateName(type);
		}
	}
}
