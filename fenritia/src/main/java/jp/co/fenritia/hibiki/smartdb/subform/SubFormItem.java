/*
 * Treats a subform block as one synthetic item of its parent form, which links each parent record
 * to one document in a subform binder. parseHttpFormParameters reads the chosen binder and record
 * from the request and parses the subform's own form. It then checks binder locks, update
 * conflicts and permissions, and stores the result on a SubFormData. catchDatabaseEvent refreshes
 * or rebuilds that sub-record after a database event and forwards the event to the subform's
 * session listeners. getDynamicChangeResult copies parent values into the sub-record by matching
 * handles, and the delete, purge and recover hooks cascade to the linked subform documents. Every
 * method reads its configuration from the shared SubFormBlock.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.hibiki.smartcab.helper.ImageSelectorUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.button.reuse.DataProcesser;
import jp.co.fenritia.hibiki.smartdb.button.reuse.SettingFileAccesser;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.history.ComplexDataRecordVersionMap;
import jp.co.fenritia.insuite.brd.action.DocumentAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityCheckerExtension;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.impl.AcrossBinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.form.DocumentForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.DocumentService;
import jp.co.fenritia.insuite.brd.service.LockDocument;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkDeleteExtension;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.CollectionMemberFilterCondition;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubFormItem extends AbstractFormItem implements SetToSessionHandler.SetToSessionHandlerListener2,
		DynaChangeableItem, ComplexDataRecordVersionMap, BinderAuthorityCheckerExtension,
		BulkDeleteExtension {
	private static final Log log = LogFactory.getLog(SubFormItem.class);
	/**
	 * Source of every setting used here: fixed binder, selection mode, must-input flag,
	 * cascade-delete flag, sync expression and the item id.
	 */
	private final SubFormBlock block;

	/**
	 * Copies form, block and id from the block; the title is set only when the block's title is
	 * non-blank, so a blank title leaves the inherited one in place.
	 */
	SubFormItem(SubFormBlock block) {
		this.block = block;
		this.setForm(block.getForm());
		this.setBlock(block);
		this.setId(block.getSubFormItemId());
		if (StringUtils.isNotBlank(block.getTitle())) {
			this.setTitle(block.getTitle());
		}
	}

	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		return null;
	}

	@Override
	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		return null;
	}

	public String getTypeDescriptor() {
		return "SubForm";
	}

	@Override
	protected Element marshalizeItem(Document dom) throws Exception {
		throw new UnsupportedOperationException("this item is synthetic and only exists as part of a SubFormBlock");
	}

	/**
	 * Builds a new sub-record (record id 0, first-time parse) from the fixed binder's form and
	 * stores both binder and record on the data; used when a new parent should auto-load a
	 * subform.
	 */
	private void initFixedSubForm(Binder subBinder, SubFormData data, HttpFormParameters param) throws BinderException {
		HttpServletRequest request = param.getHttpServletRequest();
		SmartForm subForm = subBinder.getSmartCabinet().getForm();
		data.setSubFormBinder(subBinder);

		// The parent's "filterRecord" request attribute is captured before the nested parse and
		// put back afterwards, so the subform's parse cannot leave its own filter record in its
		// place.
		DataRecord filterRecord = (request != null) ? (DataRecord) request.getAttribute("filterRecord") : null;
		// The document-init flag is set and cleared here only when no outer caller had already set
		// it; clearing a flag owned by an outer caller would end its init mode early.
		boolean isDocumentInitOuter = ReferenceUtil.isDocumentInit();
		DataRecord subRecord;
		try {
			if (!isDocumentInitOuter) {
				ReferenceUtil.setDocumentInit();
			}
			subRecord = subForm.parseHttpFormParameters(param.getUser(), param,
					subBinder.getSmartCabinet(), 0, 0, true);
			if (subRecord.getValidationException() != null) {
				// 現在リクエスト中のサブフォーム項目の固有情報を取り除く
				((SmartFormException) subRecord.getValidationException()).getExceptionMap().clear();
			}
		} finally {
			if (!isDocumentInitOuter) {
				ReferenceUtil.clearDocumentInit();
			}
		}

		data.setSubFormDataRecord(request, block, subRecord);

		// Restored only when it was non-null; if the parent had none, whatever the nested parse
		// left stays in the request.
		if (filterRecord != null) {
			request.setAttribute("filterRecord", filterRecord);
		}
	}

	/**
	 * Returns early at several points, and each time the data holds only what was resolved so far.
	 * The order is: first-time handling, reading the selection parameters, must-input check,
	 * pulldown existence check, validation, binder lock, update conflict, then permissions; the
	 * sub-record is stored at the end.
	 */
	@Override
	public FormItemData parseHttpFormParameters(HttpFormParameters param,
			SmartDatabase database, boolean isFirstTime) throws Exception {
		HttpServletRequest request = param.getHttpServletRequest();
		SubFormData data = (SubFormData) this.createNewDataObject(database, param.getUser());

		// サブフォーム内の項目で ImageSelector を表示するためのおまじない
		if (request != null && request.getAttribute("imageSelectorUtil") == null) {
			request.setAttribute("imageSelectorUtil", new ImageSelectorUtil());
		}
		// サブフォーム内の項目で FileFolderUtil を使えるようにする
		if (request != null && request.getAttribute("fileFolderUtil") == null) {
			request.setAttribute("fileFolderUtil", new FileFolderUtil());
		}

		// On first display only the auto-load case is handled; the binder and record parameters
		// are not read at all.
		if (isFirstTime) {
			// 新規登録において自動ロードすべき場合を処理
			if (data.getRecordId() == 0) {
				Binder subBinder = block.getFixedSubFormBinder();
				if (subBinder != null) {
					initFixedSubForm(subBinder, data, param);
				}
			}
			return data;
		}

		Binder subBinder = block.getSubFormBinder(data);
		long subRecordId = 0;

		// 指定されたサブフォームバインダ、レコードをロードないしセット
		Long paramBinderId = param.getLongParameter(database, this, "_binderId");
		Long paramRecordId = param.getLongParameter(database, this, "_recordId");
		// Auto-loading at commit happens only when nothing at all was chosen: no binder resolved,
		// no _binderId or _recordId, and no stored record id.
		if (subBinder == null && paramBinderId == null && paramRecordId == null && data.getRecordId() == 0
				&& isCommitTime(param)) {
			// サブフォームのバインダ、レコードが指定されていない場合
			// → 確定時に自動ロードすべきか処理
			Binder fixedSubBinder = block.getFixedSubFormBinder();
			if (fixedSubBinder != null) {
				initFixedSubForm(fixedSubBinder, data, param);
				return data;
			}
		}

		// Both parameters must be present to change the selection. A binder id of 0 clears binder
		// and record. A record id of 0 means a new document: for example _binderId=12 with
		// _recordId=0 clears the record and reloads binder 12 unless it is already the current
		// one. Any other pair selects an existing record.
		if (paramRecordId != null && paramBinderId != null) {
			if (paramBinderId.longValue() == 0) {
				subBinder = null;
				data.setSubFormBinder(null);
				data.setSubFormDataRecord(request, block, null);
			} else if (paramRecordId.longValue() == 0) {
				// 新規作成
				subRecordId = 0;
				data.setSubFormDataRecord(request, block, null);
				if (subBinder == null || paramBinderId.longValue() != subBinder.getId()) {
					subBinder = new SmartdbUtil(null).getBinder(paramBinderId.longValue());
					data.setSubFormBinder(subBinder);
				}
			} else {
				subRecordId = paramRecordId.longValue();
				if (subBinder == null) {
					try {
						subBinder = new SmartdbUtil(null).getBinder(paramBinderId.longValue());
						data.setSubFormBinder(subBinder);
					} catch (Exception e) {
						data.invalidGenLink = new LinkDocument(paramBinderId, subRecordId);
						subBinder = data.getSubFormBinder(request, block);
					}
				}
			}
		}

		// The must-input error is raised only at commit time, and only when no binder could be
		// resolved.
		if (this.isCommitTime(param) && this.block.isMustInput() && subBinder == null) {
			// 登録時の必須項目チェック
			data.checkMustInputError();
		}

		if (subBinder == null) {
			return data;
		}

		// A record already on the data supplies the record id when the parameters gave none; a
		// record that is in the trash stops processing here.
		DataRecord dr = data.getSubFormDataRecord(request, block);
		if (dr != null) {
			if (dr.isDeleted()) {
				// ゴミ箱内の文書を参照している場合はロードしない
				return data;
			}
			if (subRecordId == 0) {
				subRecordId = dr.getRecordId();
			}
		}

		SmartForm subForm = subBinder.getSmartCabinet().getForm();
		DataRecord filterRecord = (request != null) ? (DataRecord) request.getAttribute("filterRecord") : null;

		// A record id of 0 makes the subform parse a new document; a non-zero id parses against
		// that existing record.
		DataRecord subRecord = subForm.parseHttpFormParameters(param.getUser(), param,
				subBinder.getSmartCabinet(), subRecordId, 0, isFirstTime);

		// プルダウン選択方式の場合のみの処理 {
		if (subBinder != null && subRecord.getRecordId() > 0 && block.getSelectionMode().equals("pulldown")) {
			SmartdbUtil u = new SmartdbUtil(param.getUser());
			DataRecord loadedFromDbSubRecord = u.loadDocument(subBinder, subRecord.getRecordId()).getRecord();
			if (loadedFromDbSubRecord == null || loadedFromDbSubRecord.isDeleted()) {
				// 存在しないか削除されているレコードを指定した場合は初期表示扱いとして以降の処理を行わない
				return data;
			}
		}
		// }

		if (filterRecord != null) {
			request.setAttribute("filterRecord", filterRecord);
		}

		if (isFirstTime) {
			// この時点では、バインダ、レコードの指定状態のみ正しくセットされている状態で返却
			return data;
		}

		// The subform's own validation error is wrapped in a generic item-input error, so the
		// parent reports a single failure for this item.
		if (!subRecord.isValid()) {
			Exception validationException = subRecord.getValidationException();
			data.setValidationException(new ActionErrorException(validationException,
					"Document.message.itemInputError", "BRD"));
			data.setValidFlag(false);
		}

		// checkBinderLock may write its own "locked" attribute; the previous value is saved and
		// put back afterwards, but only when one existed.
		Object oldLock = request.getAttribute("locked");

		try {
			// A failed lock check adds an error only when a PickupBinder was recorded; the message
			// names its holder and date.
			if (!BinderService.singleton.checkBinderLock(request, subBinder, param.getUser())) {
				PickupBinder lock = (PickupBinder) request.getAttribute("locked");
				if (lock != null) {
					data.setValidFlag(false);
					ActionErrorException x = new ActionErrorException("error.subFormBinder.lock.locked",
							"BRD_SubForm", lock.getAccount().getName(), lock.getDate());
					data.setValidationException(x);
					DocumentAction.addGenericValidationError(request, x);
				}
			}
		} finally {
			if (oldLock != null) {
				request.setAttribute("locked", oldLock);
			}
		}

		// For an existing record the conflict key has the form
		// "_subform_<transaction>_<dbId>_<recordId>", e.g. "_subform_t1_5_42". catchDatabaseEvent
		// refreshes the timestamp under the same key.
		if (subRecord.getRecordId() != 0) {
			if (subBinder != null && subRecordId > 0) {
				SmartdbUtil u = new SmartdbUtil(param.getUser());
				DataRecord loadedFromDbSubRecord = u.loadDocument(subBinder, subRecord.getRecordId()).getRecord();
				if (loadedFromDbSubRecord == null || loadedFromDbSubRecord.isDeleted()) {
					// 存在しないか削除されているレコードの場合は処理を行わない
				} else {
					// 更新競合のチェック
					LockDocument lock = new LockDocument(request,
							"_subform_" + SetToSessionHandler.getParamTransactionId(param) + "_" +
									subRecord.getDbId() + "_" + subRecord.getRecordId());
					if (!lock.checkLock(subRecord)) {
						ActionErrorException x = new ActionErrorException("Document.message.updateConflict", "BRD");
						data.setValidFlag(false);
						// The generic conflict message is added only once per request, even when
						// several subform items conflict; each item still gets its own validation
						// exception.
						if (!Boolean.TRUE.equals(request.getAttribute("conflictError"))) {
							DocumentAction.addGenericValidationError(request, x);
						}
						request.setAttribute("conflictError", true);
						data.setValidationException(x);
					}
				}
			}

			// Permission is checked only when the record is still valid, and it must be both
			// viewable and editable. A locked document gets a lock message with its record id and
			// lock holder; any other failure gets access denied.
			if (data.isValid()) {
				DocumentAuthorityChecker dac = subBinder.getAuthorityChecker(param.getUser())
						.getDocumentAuthorityChecker(subRecord);

				if (!dac.isEditable() || !dac.isViewable()) {
					data.setValidFlag(false);
					ActionErrorException x;
					if (dac.isLocked()) {
						x = new ActionErrorException("error.Document.lock.locked", "BRD_SubForm",
								subRecord.getRecordId(), dac.getLockAccount().getName());
					} else {
						x = new ActionErrorException("error.message.accessDenied", "BRD_SubForm");
					}
					data.setValidationException(x);
					DocumentAction.addGenericValidationError(request, x);
				}
			}
		} else {
			// A new record instead needs document-create permission on the subform binder.
			BinderAuthorityChecker bac = subBinder.getAuthorityChecker(param.getUser());

			if (!bac.isDocumentCreatable()) {
				// TODO メッセージを専用のキーに変える
				data.setValidFlag(false);
				ActionErrorException x = new ActionErrorException("error.message.accessDenied", "BRD_SubForm");
				data.setValidationException(x);
				DocumentAction.addGenericValidationError(request, x);
			}
		}

		// The parsed record is stored even when it carries validation or permission errors, so the
		// form can show it again with those errors.
		data.setSubFormDataRecord(param.getHttpServletRequest(), block, subRecord);
		return data;
	}

	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		return new SubFormData();
	}

	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
	}

	public boolean isSortable() {
		return false;
	}

	public boolean isValid(ActionMessages messages) {
		return false;
	}

	// データベースイベントをサブフォームへ伝える
	public void catchDatabaseEvent(SessionHandlerBean info, FormItemData data) throws SmartFormException {
		SubFormData subData = (SubFormData) data;
		Binder b = block.getSubFormBinder(subData);
		if (b != null) {
			Account account = SessionValidator.getRequestAccount();
			HttpServletRequest request = SessionValidator.getRequestContext();
			try {
				SmartCabinet c = b.getSmartCabinet();
				if (c == null) {
					return;
				}
				SmartForm subForm = c.getForm();
				DataRecord sub = subData.getSubFormDataRecord(request, block);
				// Refreshing the timestamp after the event means the next conflict check at commit
				// compares against the state just saved, not the state first loaded.
				if (subData.getRecordId() != 0 && sub != null && sub.getRecordId() != 0) {
					// 既存のレコードを対象としている場合に関しては、ロックタイムスタンプを新しく更新する
					LockDocument lock = new LockDocument(request,
							"_subform_" + info.getTransactionId() + "_" + sub.getDbId() + "_" + sub.getRecordId());
					lock.setDocTimeStamp(sub);
				}

				// Execution continues past this block only when the data's record id is 0 but the
				// stored sub-record is an existing one (non-null, non-zero id): a new parent
				// pointing at an existing subform document.
				if (subData.getRecordId() != 0 || sub == null || sub.getRecordId() == 0) {
					// サブフォームの項目を再読み込みし、セッションハンドラを持つ項目へイベントを伝える
					if (sub != null && !sub.isDeleted()) {
						HttpFormParameters param = HttpFormParameters.create(request, account);
						DataRecord filterRecord = (request != null) ? (DataRecord) request.getAttribute("filterRecord")
								: null;
						subForm.parseHttpFormParameters(param.getUser(), param, b.getSmartCabinet(),
								sub.getRecordId(), 0, true);
						if (filterRecord != null) {
							request.setAttribute("filterRecord", filterRecord);
						}
						// Only items implementing the session listener interface receive the
						// event, each with its own data taken from the sub-record.
						List<FormItem> sessionItems = subForm.getItemList((ObjectFilterCondition) BeanFilter
								.isInstanceOf(SetToSessionHandler.SetToSessionHandlerListener2.class));
						if (!sessionItems.isEmpty()) {
							if (sub == null && subData.getRecordId() == 0) {
								SmartdbUtil u = new SmartdbUtil(SessionValidator.getRequestAccount());
								sub = u.newDocument(b, false).getRecord();
								subData.setSubFormDataRecord(SessionValidator.getRequestContext(), block, sub);
							}
							if (sub != null) {
								for (FormItem f : sessionItems) {
									FormItemData d = sub.getData(f);
									if (f instanceof SetToSessionHandler.SetToSessionHandlerListener2) {
										((SetToSessionHandler.SetToSessionHandlerListener2) f)
												.catchDatabaseEvent(info, d);
									}
								}
							}
							return;
						}
					}
					return;
				}

				// 新規の親レコードが既存のサブフォームレコードを参照している場合
				// サブフォームバインダのフォーム設定に基づき再利用データを取得する
				SettingFileAccesser settingFileAccesser = new SettingFileAccesser();
				DataProcesser dataProcesser = new DataProcesser();
				settingFileAccesser.loadSettingFile(b);
				dataProcesser.setSettingFileAccesser(settingFileAccesser);
				// 更新モード時に使用するデータ（呼び出し元の既存データ）を書き込む
				dataProcesser.setUpdateData((DataRecordImpl) sub);

				// サブフォーム側の項目をリロードし、更新データを新規に作成
				DataRecordImpl subBaseRecord;
				// Document-init and forced recalculation are both cleared in finally, so a failed
				// parse does not leave them set for later work on this request.
				try {
					ReferenceUtil.setDocumentInit();
					ReferenceUtil.setNeedForceRecalItems();
					subBaseRecord = (DataRecordImpl) subForm.parseHttpFormParameters(account,
							HttpFormParameters.create(request, account),
							b.getSmartCabinet(), 0, Integer.MAX_VALUE, true);
					// リロード後のバリデーションエラーを破棄する
					subBaseRecord.setValidationException(null);
				} finally {
					ReferenceUtil.clearDocumentInit();
					ReferenceUtil.clearNeedForceRecalItems();
				}
				dataProcesser.setInsertData(subBaseRecord);

				// The merged reuse record replaces the stored sub-record.
				dataProcesser.makeReuseData(b);
				sub = dataProcesser.getReuseData();
				subData.setSubFormDataRecord(SessionValidator.getRequestContext(), block, sub);
				return;
			} catch (Exception e) {
				throw new SmartFormException("failed to dispatch database event " + info.getEventId()
						+ " to subform from " + b, e);
			}
		}
	}

	public String getBundle() {
		return "BRD_SubForm";
	}

	// サブフォームはCSV形式の出力に対応しない
	@Override
	public boolean isCSVExportable() {
		return false;
	}

	// サブフォームはリスト表示画面へ表示されない
	@Override
	public boolean isListable() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	// 再利用対応用 ▼
	@Override
	public String getProperty(String name, String defaultValue) {
		// Always answers "true" for the reuse flag, whatever is stored or passed as default; every
		// other property goes to the superclass.
		if ("smartdb-button-reuse-reuseFlag".equals(name)) {
			return "true";
		}
		return super.getProperty(name, defaultValue);
	}

	// 再利用対応用 ▲

	// 入力値引き継ぎ対応用 ▼
	@Override
	public FormItemData getDynamicChangeResult(SmartCabinet cabinet, long recordId,
			FormItem triggerItem, Map<FormItem, Object> currentValueMap,
			Map<FormItem, Object> lookupValueMap, Map<FormItem, Object> resultMap,
			boolean forceLookup) throws Throwable {
		// Every path returns null; the result is written straight into the stored sub-record
		// instead. Nothing is done when there is no data for this item, when the link is invalid,
		// or when no sub-record is stored.
		SubFormData data = (SubFormData) currentValueMap.get(this);
		if (data == null) {
			return null;
		}
		if (data.invalidGenLink != null) {
			// リンクが切れている場合なにもしない
			return null;
		}

		HttpServletRequest request = SessionValidator.getRequestContext();

		DataRecordImpl subRecord = (DataRecordImpl) data.getSubFormDataRecord(request, block);
		if (subRecord == null) {
			return null;
		}

		Binder subBinder = data.getSubFormBinder(request, block);
		String sync = block.getSynchronizeItemsExpression();
		// A sync expression containing "*" anywhere keeps every parent handle. Otherwise it is
		// split on spaces and commas: "name, date" keeps only "name" and "date".
		if (StringUtils.isNotBlank(sync)) {
			// 親フォームのアイテムから値を引き継ぐ
			ObjectFilterCondition<FormItem, String> getHandle = BeanFilter.getter(
					FormItem.class, "getHandle", String.class);
			Map<String, FormItem> mainItemsWithKeys = getHandle
					.putIntoMap(block.getForm().getItemList());
			if (!sync.contains("*")) {
				// 指定されたアイテムのみ対象とする
				new CollectionMemberFilterCondition(Arrays.asList(StringUtils.split(sync, " ,")))
						.retainInCollection(mainItemsWithKeys.keySet());
			}
			if (!mainItemsWithKeys.isEmpty()) {
				// postLoad イベントを発火するためのハンドラ
				SetToSessionHandler eventHandler = null;
				// The postLoad handler exists only when the request carries a DocumentForm,
				// because it needs that form's transaction id.
				if (request != null) {
					Object actionForm = request.getAttribute("actionForm");
					if (actionForm instanceof DocumentForm) {
						eventHandler = new SetToSessionHandler(((DocumentForm) actionForm).getTransactionId());
					}
				}

				SmartForm subForm = subBinder.getSmartCabinet().getForm();
				Map<String, FormItem> subItemsWithKeys = getHandle.putIntoMap(subForm.getItemList());
				// Only handles present in both the parent and the subform remain, so the lookup of
				// g below finds a matching subform item.
				mainItemsWithKeys.keySet().retainAll(subItemsWithKeys.keySet());

				for (FormItem f : mainItemsWithKeys.values()) {
					FormItem g = subItemsWithKeys.get(f.getHandle());
					// A value is copied only between items of the same type descriptor, and never
					// into static items or dynamic labels.
					if (g.getTypeDescriptor().equals(f.getTypeDescriptor())
							&& !g.isStaticItem()
							&& !"DynaChangeableLabel".equals(g.getTypeDescriptor())) {
						AbstractFormItemData sub = (AbstractFormItemData) subRecord.getData(g);
						if (sub == null) {
							sub = (AbstractFormItemData) g.createNewDataObject(subBinder
									.getSmartCabinet().getDatabase());
							subRecord.putData(sub);
						}
						Object value = currentValueMap.get(f);
						// Cacheable values are cloned, re-signed with the sub item's database,
						// record, item and definition ids, marked dirty, and stored. Plain strings
						// are parsed through the item's DAO; any other value type is skipped.
						if (value instanceof CacheableFormItemData) {
							AbstractFormItemData v = (AbstractFormItemData) ((CacheableFormItemData) value)
									.cloneData();
							v.setSignature(sub.getDatabaseId(), sub.getRecordId(),
									sub.getItemId(), sub.getDefId());
							v.setDirtyFlag(true);
							subRecord.putData(v);
							if (eventHandler != null) {
								// ポストロードとして処理
								eventHandler.fireEvent("postLoad", g, v);
							}
						} else if (sub instanceof DynaChangeableLabelData) {
							// 動的変更ラベルは値をそのままセットする
							((DynaChangeableLabelData) sub).setGenericValue(value);
						} else if (value instanceof String) {
							sub.getDAO().fromString(g, sub, SessionValidator
									.getRequestAccount(), (String) value);
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		return new DataFilterRecordSubForm(cabinet);
	}

	/**
	 * Builds a record key from the cabinet id and the parent record id, fetches the subform
	 * history keyed by date, and reduces it to versions for this item's id.
	 */
	public List<DataRecordVersion> getVersionMap(DatabaseSession db,
			Binder b, long recordId) throws Exception {
		DataRecord mainRecord = new DataRecordImpl(b.getSmartCabinet().getId(), recordId);
		SortedMap<Date, Map<Integer, APIDocument>> history = new SubFormGenLinkDAO().getSubFormHistory(db, b, mainRecord);
		return SubFormVersionHistory.getSubFormVersionMap(history, getId());
	}

	@Override
	public String getVelocityTemplateName(String type) {
		// For "history_detail" this gives "/template/smartdb/subform/history_detail.vm".
		if ("history_detail".equals(type)) {
			return "/template/smartdb/subform/" + type + ".vm";
		}
		return super.getVelocityTemplateName(type);
	}

	/**
	 * Both records must hold SubFormData for this item. Two records match when both have no binder
	 * or both have the same binder id; a binder on only one side is a mismatch.
	 */
	public boolean isSameForm(DataRecord preRec, DataRecord curRec) {
		SubFormData pre = (SubFormData) preRec.getData(this);
		SubFormData cur = (SubFormData) curRec.getData(this);
		Binder pB = pre.getSubFormBinder(null, null);
		Binder cB = cur.getSubFormBinder(null, null);
		if (pB == null && cB == null) {
			return true;
		}
		if (pB != null && cB == null) {
			return false;
		}
		if (pB == null) {
			return false;
		}
		return pB.getId() == cB.getId();
	}
	// 入力値引き継ぎ対応用 ▲

	// 削除権限のないサブフォーム文書を持つレコードを除外する
	public DataRecordSet filterAccessibleRecords(DatabaseSession db, Binder binder,
			DataRecordSet input, int accessMode, Account checkTarget) {
		// Only accessMode 4 filters; any other mode returns the input untouched. When filtering,
		// records are removed from the given set itself, and that same set is returned.
		if (accessMode != 4) {
			return input;
		}

		try {
			AcrossBinderAuthorityChecker c = new AcrossBinderAuthorityChecker(checkTarget, 0, null);
			Iterator<DataRecord> i = input.iterator();
			while (i.hasNext()) {
				DataRecord main = i.next();

				SubFormData d = (SubFormData) main.getData(this);
				DataRecord sub = d.getSubFormDataRecord(null, null);

				// Each sub-record's binder is found from its database id, and the parent record is
				// dropped when that document is not deletable for the checked account.
				if (sub != null && !c.getBinderForDbId(sub.getDbId()).getAuthorityChecker(checkTarget)
						.getDocumentAuthorityChecker(sub).isDeletable()) {
					i.remove();
				}
			}

			return input;
		} catch (Exception e) {
			throw new RuntimeException("failed to check delete permissions for subforms", e);
		}
	}

	@Override
	public void deleteRecords(DatabaseSession db, SmartDatabase smartDb,
			Collection<Long> recordIds, Account delAccount) {
		// Cascading happens only when the block enables it. A failure on one subform document is
		// logged and the rest are still deleted; outer failures are logged, never thrown.
		if (!this.block.isCascadeDeleteDocument()) {
			return;
		}

		try {
			AcrossBinderAuthorityChecker c = new AcrossBinderAuthorityChecker(delAccount, 0, null);

			Binder mainBinder = c.getBinderForDbId(smartDb.getId());
			Map<Long, APIDocument> subDocs = new SubFormGenLinkDAO().getSubFormDocs(db,
					mainBinder, this.getId(), recordIds);

			for (APIDocument d : subDocs.values()) {
				try {
					Binder subBinder = c.getBinder(d.getBinderId());
					subBinder.getSmartCabinet().getDatabase().delete(db, d.getRecordId(), delAccount);
				} catch (Exception e) {
					log.warn("failed to delete subform doc " + d, e);
				}
			}
		} catch (Exception e) {
			log.warn("failed to delete subform docs", e);
		}
	}

	@Override
	public void purgeDocument(DatabaseSession db, SmartDatabase smartDb,
			Collection<Long> recordIds, Account delAccount) {
		if (!this.block.isCascadeDeleteDocument()) {
			return;
		}

		try {
			AcrossBinderAuthorityChecker c = new AcrossBinderAuthorityChecker(delAccount, 0, null);

			Binder mainBinder = c.getBinderForDbId(smartDb.getId());
			Map<Long, APIDocument> subDocs = new SubFormGenLinkDAO().getSubFormDocs(db,
					mainBinder, this.getId(), recordIds);

			for (APIDocument d : subDocs.values()) {
				try {
					Binder subBinder = c.getBinder(d.getBinderId());
					// The purge service takes a list of record ids, so each subform document is
					// purged on its own with a one-element list.
					List<Long> subRecs = new ArrayList<Long>();
					subRecs.add(d.getRecordId());
					DocumentService.singleton.purgeDocument(db,
							(BinderImpl) subBinder, subRecs, delAccount);
				} catch (Exception e) {
					log.warn("failed to delete subform doc " + d, e);
				}
			}
		} catch (Exception e) {
			log.warn("failed to delete subform docs", e);
		}
	}

	@Override
	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param,
			SmartDatabase database) throws Exception {
		// Returns null, meaning nothing to insert, when neither selection parameter is present;
		// otherwise it runs the full commit-time parse.
		Long paramBinderId = param.getLongParameter(database, this, "_binderId");
		Long paramRecordId = param.getLongParameter(database, this, "_recordId");

		if (paramBinderId == null && paramRecordId == null) {
			return null;
		}
		return this.parseHttpFormParameters(param, database, false);
	}

	// テーブルごと削除の取消に対応 ▼
	@Override
	public void recoverRecords(DatabaseSession db, SmartDatabase smartDb,
			Collection<Long> recordIds, Account account) {
		// Mirrors deleteRecords, recovering each linked subform document and logging per-document
		// failures without stopping.
		if (!this.block.isCascadeDeleteDocument()) {
			return;
		}

		try {
			AcrossBinderAuthorityChecker c = new AcrossBinderAuthorityChecker(account, 0, null);

			Binder mainBinder = c.getBinderForDbId(smartDb.getId());
			Map<Long, APIDocument> subDocs = new SubFormGenLinkDAO().getSubFormDocs(db,
					mainBinder, this.getId(), recordIds);

			for (APIDocument d : subDocs.values()) {
				try {
					Binder subBinder = c.getBinder(d.getBinderId());
					subBinder.getSmartCabinet().getDatabase().recover(db, d.getRecordId(), account);
				} catch (Exception e) {
					log.warn("failed to recover subform doc " + d, e);
				}
			}
		} catch (Exception e) {
			log.warn("failed to recover subform docs", e);
		}
	}
	// テーブルごと削除の取消に対応 ▲
}
