/*
 * Runs the hook points configured for a binder around each document action (reuse, new, load,
 * refresh, update, view, delete) and turns their results into request error lists or thrown
 * exceptions. For each action the simple hook from the DocumentControlManager runs first, when it
 * is enabled for that method name. The class named in the binder property runs next. For
 * beforeInsert, beforeUpdate and beforeConfirmDelete only, every registered extension point runs
 * last. Each hook method first runs initialize() once, which fills hp, simpleHp, extensionPoints
 * and docControlManager. After loadData, afterUpdate and beforeView, filterable values that a hook
 * changed are recorded in the session.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.documentcontrol.DocumentControlManager;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints.ErrorForDisplay;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SMARTDBのドキュメント単位のアクションのライフサイクルで呼び出されるフックポイントのメソッドを呼び出します。
 * 
 * <pre>
 * <b>使い方</b>
 * 
 * 1. SMARTDBのドキュメントアクションフックポイントとしてクラスを実装し、Binderのinsuiteプロパティにフックポイントクラスの完全修飾名を設定します。
 * 　・キー名：jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints
 * </pre>
 *
 */

public class DocumentActionHookPointsWrapper {
	/**
	 * Request and response for the current action. They are passed to every hook call and put into
	 * each API context by newApi. The request also receives the error lists under msgKey and
	 * supplies the transaction attributes.
	 */
	HttpServletRequest request;

	HttpServletResponse response;

	/**
	 * Account whose id newApi uses to build the API handed to the hooks.
	 */
	Account account;

	/**
	 * Binder whose property names the class for hp and whose id is given to every
	 * ServerAPIDocument.
	 */
	Binder binder;

	/**
	 * Hook built from the class named in the binder property. It stays null when the property is
	 * absent, no constructor is found or construction fails, and every call through it is then
	 * skipped.
	 */
	DocumentActionHookPoints hp;

	/**
	 * Hook supplied by docControlManager for this binder. handleResult and handleException read
	 * its context even when the result came from hp, so it is expected to be non-null after
	 * initialize.
	 */
	DocumentActionHookPoints simpleHp;

	/**
	 * First registered DocumentControlManager; it decides per hook method name whether simpleHp is
	 * called.
	 */
	private DocumentControlManager docControlManager;

	private static Log log = LogFactory.getLog(DocumentActionHookPointsWrapper.class);
	
	/**
	 * Hooks registered as extension points. Their results are handled one by one by
	 * handleExtensionResult, each with that hook's own context.
	 */
	List<DocumentActionHookPoints> extensionPoints;

	/**
	 * Set only at the end of initialize, so if initialization throws partway, the next hook call
	 * runs it again.
	 */
	boolean inited;

	/**
	 * Only stores the arguments; the hooks are built lazily on the first hook call, not here.
	 */
	public DocumentActionHookPointsWrapper(HttpServletRequest request, HttpServletResponse response, Account account, Binder binder) {
		this.request = request;
		this.response = response;
		this.account = account;
		this.binder = binder;
	}
	
	/**
	 * 他のドキュメントを再利用して、ドキュメント新規作成時に呼び出される。
	 * @param newDataRecord 新規作成データ
	 * @param reuseDataRecord 再利用元のデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void beforeReuse(DataRecord newDataRecord, DataRecord reuseDataRecord, String msgKey) {
		// Lazy setup must run before docControlManager, hp or simpleHp are used, since they are
		// null until initialize has run.
		if (!inited) {
			initialize();
		}
		// Both the new and the reused record are wrapped with the simple hook's own document
		// manager, so the hook sees them through its own API.
		if (docControlManager.isSimpleHookPointEnabled(binder, "beforeReuse")) {
			// A BinderException from wrapping the records or from the hook ends this step without
			// handling a result; the hp step still runs.
			try {
				APIDocument newDoc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), newDataRecord);
				APIDocument reuseDoc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), reuseDataRecord);
				ReturnType result = simpleHp.beforeReuse(request, response, newDoc, reuseDoc);
				// An EXCEPTION result makes handleResult throw an undeclared, hence unchecked,
				// exception, so hp is not called in that case.
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument newDoc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), newDataRecord);
				APIDocument reuseDoc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), reuseDataRecord);
				ReturnType result = hp.beforeReuse(request, response, newDoc, reuseDoc);
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
	}
	
	/**
	 * ドキュメント新規作成時に呼び出される。
	 * 初期データ設定など新規入力画面が表示される以前に実施しておきたい処理はこちらで行なう。
	 * @param dataRecord 新規作成データ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void defaultData(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// Same order as beforeReuse: simple hook if enabled for "defaultData", then hp. Return
		// values only reach handleResult.
		if (docControlManager.isSimpleHookPointEnabled(binder, "defaultData")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);

				ReturnType result = simpleHp.defaultData(request, response, doc);
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType result = hp.defaultData(request, response, doc);
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * ドキュメント新規作成時に呼び出される。
	 * 入力画面で入力されたドキュメント1件分を、DBに保存する直前に呼び出される。
	 * @param dataRecord 新規作成データ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public boolean beforeInsert(DataRecord dataRecord, String msgKey) {
		// result holds hp's outcome and _result the simple hook's. Both start as DECLINED, so a
		// hook that is skipped or fails with BinderException never counts as ERROR.
		ReturnType result = ReturnType.DECLINED;
		if (!inited) {
			initialize();
		}
		ReturnType _result = ReturnType.DECLINED;
		if (docControlManager.isSimpleHookPointEnabled(binder, "beforeInsert")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);

				// in新規作成hook
				_result = simpleHp.beforeInsert(request, response, doc);
				handleResult(msgKey, _result);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);

				// in新規作成hook
				result = hp.beforeInsert(request, response, doc);
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
		// Extension points run after both hooks, each with its own document wrapper. An ERROR from
		// them adds messages but does not change the returned value.
		if (extensionPoints != null) {
			for (DocumentActionHookPoints h : extensionPoints) {
				try {
					APIDocument doc = new ServerAPIDocument(h.getAPI().getDocumentManager(), binder.getId(), dataRecord);
					// in新規作成hook
					ReturnType ret = h.beforeInsert(request, response, doc);
					handleExtensionResult(msgKey, ret, h);
				} catch (BinderException e) {
				}
			}
		}
		// False only when the simple hook or hp returned ERROR. For example, simple OK and hp
		// ERROR gives false, while simple OK, hp absent and an extension ERROR gives true.
		return (result != ReturnType.ERROR && _result != ReturnType.ERROR);
	}

	/**
	 * ドキュメント新規作成時に呼び出される。
	 * 保存完了後に呼び出される。
	 * @param dataRecord 新規作成したドキュメントのデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void afterInsert(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// Runs after the record is saved, so results here can only add messages or throw; nothing
		// is returned to stop the action.
		if (docControlManager.isSimpleHookPointEnabled(binder, "afterInsert")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = simpleHp.afterInsert(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = hp.afterInsert(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * DBに直接格納されているドキュメント情報を入力画面にロードする直前に呼び出される
	 * 1つのドキュメントアクションにつき、1回呼び出される（ドキュメントアクションが新規作成以外の入力画面、再利用時、再作成、編集画面表示時）。
	 * @param dataRecord 画面に表示する元データ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void loadData(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		if (docControlManager.isSimpleHookPointEnabled(binder, "loadData")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = simpleHp.loadData(request, response, doc);
				handleResult(msgKey, ret);
				// Compares the record with the stored one and records the changed items. It also
				// runs after hp, and each call first removes the previous map, so the session
				// keeps the map built after the last hook.
				saveToSessionNewDataRecord(dataRecord, doc, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = hp.loadData(request, response, doc);
				handleResult(msgKey, ret);
				saveToSessionNewDataRecord(dataRecord, doc, ret);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * ドキュメントの新しい値をセッションに保存する。フィルター用
	 * @param datarecord 画面に表示する元データ
	 */
	private void saveToSessionNewDataRecord(DataRecord datarecord, APIDocument doc, ReturnType ret) {
		Session session = SessionValidator.getRequestSession();
		// The session key is suffixed with the transactionId request attribute, so each
		// transaction keeps its own map. A missing attribute gives the suffix "null" by string
		// concatenation.
		String transactionId = (String) request.getAttribute("transactionId");
		try {
			// The previous map is removed first, so when the result is not OK or the stored record
			// cannot be read, no map is left for this transaction.
			session.removeAttribute("hookpoint.updated.itemDataMap" + transactionId);
		} catch (Exception e) {
			log.error("error when remove attribute: hookpoint.updated.itemDataMap", e);
		}
		SmartDatabase database = null;
		// The stored record is read from the database held in the request attribute. Without that
		// attribute, or when reading fails, orgData stays null and nothing is recorded.
		database = (SmartDatabase) request.getAttribute("smartDatabase");
		DataRecord orgData = null;
		if (database != null) {
			try {
				orgData = database.get(datarecord.getRecordId(), SessionValidator.getRequestAccount(), null);
			} catch (Exception e) {
				log.error("error when get data from record id: " + datarecord.getRecordId(), e);
			}
		}
		// Only an OK result records changes; ERROR, EXCEPTION and any other result leave the
		// session without a map.
		if (ret == ReturnType.OK) {
			DataRecordImpl filterRecord = (DataRecordImpl) request.getAttribute("filterRecord");
			Map<Integer, FormItemData> hpUpdatedItemDataMap = new HashMap<Integer, FormItemData>();
			if (orgData != null) {
				for (Integer id : datarecord.getItemIdList()) {
					// Only items whose type, as reported by the wrapped document, CABHelper treats
					// as filterable are compared.
					if (CABHelper.isFilterableItem(doc.getItemType(id))) {
						Object _orgItemData = orgData.getData(id).toString();
						if (_orgItemData == null) {
							_orgItemData = "";
						}
						Object _currItemData = datarecord.getData(id).toString();
						if (_currItemData == null) {
							_currItemData = "";
						}

						//如果HP有更新这个Item data才会有值
						if (!_orgItemData.toString().equals(_currItemData.toString())) {
							hpUpdatedItemDataMap.put(id, datarecord.getData(id));
							// The changed item is also written into the filter record kept in the
							// request, when one is present. A failure there is logged, and the
							// item stays in the map.
							if (filterRecord != null) {
								try {
									filterRecord.putData(datarecord.getData(id));
								} catch (Exception e) {
									log.error("error when put data for item id: " + id, e);
								}

							}
						}
					}
				}
				// The map is stored even when empty, so an OK hook that changed no filterable item
				// still leaves an entry for this transaction.
				session.setAttribute("hookpoint.updated.itemDataMap" + transactionId, hpUpdatedItemDataMap);
			}
		}
	}

	/**
	 * データ登録時、またはドキュメント登録画面表示時にカテゴリ選択などの動的な変更があった場合に呼び出される。
	 * サロゲートキーやユーザーID属性の自動設定などを行う。
	 * @param dataRecord データ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void refreshData(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// Simple hook then hp, with results only going through handleResult; nothing is recorded
		// in the session here.
		if (docControlManager.isSimpleHookPointEnabled(binder, "refreshData")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = simpleHp.refreshData(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = hp.refreshData(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * ドキュメント編集時に呼び出される。
	 * 編集画面で入力されたドキュメント1件分をDBに保存する直前に呼び出される。
	 * @param dataRecord 編集後のドキュメントデータ
	 * @param savedRecord 編集前の元のドキュメントデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public boolean beforeUpdate(DataRecord dataRecord, DataRecord savedRecord, String msgKey) {
		// null behaves like DECLINED for the return check below, since only ERROR makes it false.
		ReturnType result = null;
		if (!inited) {
			initialize();
		}
		ReturnType _result = null;
		if (docControlManager.isSimpleHookPointEnabled(binder, "beforeUpdate")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				APIDocument oldDoc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), savedRecord);
				_result = simpleHp.beforeUpdate(request, response, doc, oldDoc);
				handleResult(msgKey, _result);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				APIDocument oldDoc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), savedRecord);
				result = hp.beforeUpdate(request, response, doc, oldDoc);
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
		// Each extension gets the new and the saved record wrapped with its own document manager.
		// Its outcome goes through handleExtensionResult and does not affect the returned value.
		if (extensionPoints != null) {
			for (DocumentActionHookPoints h : extensionPoints) {
				try {
					APIDocument doc = new ServerAPIDocument(h.getAPI().getDocumentManager(), binder.getId(), dataRecord);
					APIDocument oldDoc = new ServerAPIDocument(h.getAPI().getDocumentManager(), binder.getId(), savedRecord);
					ReturnType ret = h.beforeUpdate(request, response, doc, oldDoc);
					handleExtensionResult(msgKey, ret, h);
				} catch (BinderException e) {
				}
			}
		}
		// Same rule as beforeInsert: true unless the simple hook or hp returned ERROR.
		return (result != ReturnType.ERROR && _result != ReturnType.ERROR);
	}

	/**
	 * ドキュメント編集時に呼び出される。
	 * 保存完了後に呼び出される。
	 * @param dataRecord 再編集後のドキュメントデータ
	 * @param savedRecord 再編集前の元のドキュメントデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void afterUpdate(DataRecord dataRecord, DataRecord savedRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// As in loadData, each OK result records the filterable items that differ from the stored
		// record.
		if (docControlManager.isSimpleHookPointEnabled(binder, "afterUpdate")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				APIDocument oldDoc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), savedRecord);
				ReturnType ret = simpleHp.afterUpdate(request, response, doc, oldDoc);
				handleResult(msgKey, ret);
				saveToSessionNewDataRecord(dataRecord, doc, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				APIDocument oldDoc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), savedRecord);
				ReturnType ret = hp.afterUpdate(request, response, doc, oldDoc);
				handleResult(msgKey, ret);
				saveToSessionNewDataRecord(dataRecord, doc, ret);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * ドキュメント参照時に呼び出される。
	 * 詳細画面表示の直前に呼び出される。
	 * @param dataRecord データ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void beforeView(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// Also records hook-changed filterable items in the session, as loadData does.
		if (docControlManager.isSimpleHookPointEnabled(binder, "beforeView")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = simpleHp.beforeView(request, response, doc);
				handleResult(msgKey, ret);
				saveToSessionNewDataRecord(dataRecord, doc, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = hp.beforeView(request, response, doc);
				handleResult(msgKey, ret);
				saveToSessionNewDataRecord(dataRecord, doc, ret);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * ドキュメント削除時に呼び出される。
	 * 削除確認画面に表示される直前に呼び出される。
	 * @param dataRecord 削除ドキュメントデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void beforeConfirmDelete(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// Unlike beforeDelete, extension points are called here too, after the simple hook and hp.
		if (docControlManager.isSimpleHookPointEnabled(binder, "beforeConfirmDelete")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = simpleHp.beforeConfirmDelete(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = hp.beforeConfirmDelete(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
		if (extensionPoints != null) {
			for (DocumentActionHookPoints h : extensionPoints) {
				try {
					APIDocument doc = new ServerAPIDocument(h.getAPI().getDocumentManager(), binder.getId(), dataRecord);
					ReturnType ret = h.beforeConfirmDelete(request, response, doc);
					handleExtensionResult(msgKey, ret, h);
				} catch (BinderException e) {
				}
			}
		}
	}

	/**
	 * ドキュメント削除時に呼び出される。
	 * 削除ボタン押下後に、削除処理を行う直前に呼び出される。
	 * @param dataRecord 削除ドキュメントデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public boolean beforeDelete(DataRecord dataRecord, String msgKey) {
		ReturnType result = null;
		if (!inited) {
			initialize();
		}
		ReturnType _result = null;
		// Only the simple hook and hp are consulted before deletion; extension points are not
		// called for this step.
		if (docControlManager.isSimpleHookPointEnabled(binder, "beforeDelete")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				_result = simpleHp.beforeDelete(request, response, doc);
				handleResult(msgKey, _result);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				result = hp.beforeDelete(request, response, doc);
				handleResult(msgKey, result);
			} catch (BinderException e) {
			}
		}
		// True unless one of the two returned ERROR; a hook that was not called leaves its value
		// null, which counts as not ERROR.
		return (result != ReturnType.ERROR && _result != ReturnType.ERROR);
	}

	/**
	 * ドキュメント削除時に呼び出される。
	 * 削除ボタン押下後の削除処理が完了した直後に呼び出される。
	 * @param dataRecord 削除ドキュメントデータ
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 */
	public void afterDelete(DataRecord dataRecord, String msgKey) {
		if (!inited) {
			initialize();
		}
		// Post-delete hooks can only add messages or throw; there is no return value.
		if (docControlManager.isSimpleHookPointEnabled(binder, "afterDelete")) {
			try {
				APIDocument doc = new ServerAPIDocument(simpleHp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = simpleHp.afterDelete(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
		if (hp != null) {
			try {
				APIDocument doc = new ServerAPIDocument(hp.getAPI().getDocumentManager(), binder.getId(), dataRecord);
				ReturnType ret = hp.afterDelete(request, response, doc);
				handleResult(msgKey, ret);
			} catch (BinderException e) {
			}
		}
	}

	/**
	 * フックポイントの処理結果を処理する。
	 * フックポイントで発生したエラーは、context['errors'] に格納される。
	 * エラーメッセージはメッセージリソースからキー指定で取り出す。
	 * バインダ独自のメッセージリソースの指定も可能(リソースバンドル名指定)。
	 * 
	 * @param msgKey 呼び出し元のバリデーションチェックの処理(ActionErrors)の結果メッセージを出力するキー。
	 * @param ret フックポイントの処理結果
	 */
	private void handleResult(String msgKey, ReturnType ret) {
		// ret must not be null, because switching on a null enum value throws
		// NullPointerException.
		switch (ret) {
		case ERROR:
			// With no msgKey, ERROR adds no messages; callers of the before-methods still see it
			// through the returned boolean.
			if (msgKey != null) {
				@SuppressWarnings("unchecked")
				List<ErrorForDisplay> errors = (List<ErrorForDisplay>) simpleHp.getAPI().getContext("errors");
				if (errors == null) {
					errors = new ArrayList<ErrorForDisplay>();
				}
				if (hp != null) {
					@SuppressWarnings("unchecked")
					List<ErrorForDisplay> errors2 = (List<ErrorForDisplay>) hp.getAPI().getContext("errors");
					if (errors2 != null) {
						errors.addAll(errors2);
					}
				}
				if (msgKey != null && errors != null && !errors.isEmpty()) {
					ArrayList<ActionErrorException> genericValidationErrors = new ArrayList<ActionErrorException>();
					for (ErrorForDisplay error : errors) {
						// Each ErrorForDisplay becomes an ActionErrorException carrying its
						// message key, resource bundle and arguments.
						ActionErrorException aee = new ActionErrorException(error.getKey(), error.getBundle(), error.getArgs());
						genericValidationErrors.add(aee);
					}
					// This replaces any list already under msgKey, while handleExtensionResult
					// appends to it. Extension errors therefore survive only because extensions
					// run after the simple hook and hp.
					request.setAttribute(msgKey, genericValidationErrors);
				}
			}
			break;
		// handleException always throws, so EXCEPTION ends the calling hook method.
		case EXCEPTION:
			handleException();
			break;
		default:
			break;
		}
	}

	/**
	 * 例外発生時は、例外のエラーメッセージを満した例外を発生。呼び元のハンドラに伝播する。
	 */
	private void handleException() {
		// simpleHp's exception info wins; hp's is used only when simpleHp has none.
		ErrorForDisplay error = (ErrorForDisplay) simpleHp.getAPI().getContext("exception");
		if (hp != null) {
			ErrorForDisplay error2 = (ErrorForDisplay) hp.getAPI().getContext("exception");
			if (error == null) {
				error = error2;
			}
		}
		if (error != null) {
			throw new ActionErrorException(error.getKey(), error.getBundle(), error.getArgs());
		}
		// Reached only when neither context holds exception info; it falls back to a generic
		// message key in the HBK bundle.
		throw new ActionErrorException("error.message.exception", "HBK");
	}

	/*
	 * 拡張ポイントの処理結果を、その拡張ポイント自身のメッセージで処理する。
	 */
	@SuppressWarnings("unchecked")
	private void handleExtensionResult(String msgKey, ReturnType ret, DocumentActionHookPoints h) {
		// Unlike handleResult, only this hook's context is read, and its messages are appended to
		// whatever is already stored under msgKey.
		if (ret == ReturnType.ERROR && msgKey != null) {
			List<ErrorForDisplay> errors = (List<ErrorForDisplay>) h.getAPI().getContext("errors");
			if (errors != null && !errors.isEmpty()) {
				List<ActionErrorException> genericValidationErrors = (List<ActionErrorException>) request.getAttribute(msgKey);
				if (genericValidationErrors == null) {
					genericValidationErrors = new ArrayList<ActionErrorException>();
				}
				for (ErrorForDisplay error : errors) {
					genericValidationErrors.add(new ActionErrorException(error.getKey(), error.getBundle(), error.getArgs()));
				}
				request.setAttribute(msgKey, genericValidationErrors);
			}
		} else if (ret == ReturnType.EXCEPTION) {
			// Same throwing rule as handleException, but it uses the extension's own exception
			// info and the same generic fallback.
			ErrorForDisplay error = (ErrorForDisplay) h.getAPI().getContext("exception");
			if (error != null) {
				throw new ActionErrorException(error.getKey(), error.getBundle(), error.getArgs());
			}
			throw new ActionErrorException("error.message.exception", "HBK");
		}
	}

	/*
	 * フックポイントを生成して利用可能にする。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initialize() {
		// Jarの方はEPのより優先なので、先にやりましょう。
		String className = binder.getProperty(DocumentActionHookPoints.class.getName());
		// The binder property keyed by the DocumentActionHookPoints class name holds the class
		// name. The constructor is looked up for this binder and given a fresh API from newApi.
		if (className != null) {
			Constructor<DocumentActionHookPoints> constructor = ServerService.getDocumentHookPointsConstructor(
					binder, className);
			if (constructor != null) {
				try {
					// A construction failure is only logged and leaves hp null, so the binder then
					// behaves as if no class were configured.
					hp = constructor.newInstance(newApi());
				} catch (Exception e) {
					log.error("error when create hook point: " + className, e);
				}
			}
		}
		
		// ExtensionPointsからの方は後に実施する。
		extensionPoints = ExtensionPoints.getExtensionPoints().getInstances(
				DocumentActionHookPoints.class, null);
		
		// At least one DocumentControlManager must be registered. The first instance returned is
		// used, and an empty list makes get(0) throw before inited is set.
		List<DocumentControlManager> managers = ExtensionPoints
				.getExtensionPoints().getInstances(
						DocumentControlManager.class, null);
		docControlManager = managers.get(0);
		// simpleHp gets its own API instance, separate from hp's, so the two keep separate error
		// and exception contexts.
		simpleHp = docControlManager.getSimpleDocumentActionHookPoints(newApi(), binder);

		inited = true;
	}
	
	/**
	 * Builds a new API for one hook, with the server factory, the account looked up by this
	 * wrapper's account id, and the current request and response in its context.
	 */
	private SmartdbAPI newApi() {
		SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));
		api.setContext("request", request);
		api.setContext("response", response);
		return api;
	}

	/**
	 * True when the binder names a hook class and that class was built.
	 */
	public boolean existJarHookPoint() {
		if (!inited) {
			initialize();
		}
		return (hp != null);
	}

	/**
	 * Runs the same lazy initialization, then asks docControlManager whether the simple hook is
	 * enabled for the given method name.
	 */
	public boolean existSimpleHookPoint(String hookMethod) {
		if (!inited){
			initialize();
		}
		return docControlManager.isSimpleHookPointEnabled(binder, hookMethod);
	}
}
