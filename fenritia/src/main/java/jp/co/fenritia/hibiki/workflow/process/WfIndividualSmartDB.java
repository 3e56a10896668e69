/*
 * Holds the settings that tie a workflow process definition to a Smart Database binder: which form
 * items supply the process title, body, deadline and priority, the sync flags, the
 * start-confirmation mode, and the start condition and its message. Every setting lives in one
 * string-keyed map, which toBean/fromBean and the XML string methods read and replace as a whole.
 * The binder id is kept on the attached WfProcessDefinitionSmartDB, so setDefSmartDB must come
 * before getBinderId, getBinder or any item-title lookup. getItemDataString loads one record from
 * the binder's database and turns the configured items into a seven-slot string array.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Transient;

import jp.co.fenritia.hibiki.api.workflow.ProcessPriority;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.LabelData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WfIndividualSmartDB implements Serializable, XMLEncodable {

	private static final long serialVersionUID = 8259558446870448022L;

	/**
	 * Owner of the binder id; getBinderId and setBinderId only delegate to it, so it must be
	 * non-null before either is called.
	 */
	private WfProcessDefinitionSmartDB defSmartDB;

	/** 確認画面のステップを行わず、非同期でプロセス対応(開始)を行う */
	public static final String START_CONFIRMATION_NO_WAIT = "process.prop.binder.startConfirmation.noWait";

	/** 確認画面のステップを行い、ユーザー操作をまって同期的にプロセス対応(開始)を行う */
	public static final String START_CONFIRMATION_WAIT = "process.prop.binder.startConfirmation.wait";

	/**
	 * Backing store for every setting. Most setters remove the key on null instead of storing
	 * null, so an object with nothing configured stays empty and toBean returns null for it.
	 */
	@Transient
	private Map<String, Object> data = new HashMap<String, Object>();

	public WfProcessDefinitionSmartDB getDefSmartDB() {
		return defSmartDB;
	}

	public void setDefSmartDB(WfProcessDefinitionSmartDB defSmartDB) {
		this.defSmartDB = defSmartDB;
	}

	public String getTargetPVarName() {
		return (String) this.data.get("targetPVarName");
	}

	/**
	 * Removing the key on null keeps the map empty until something is really set, which
	 * getDataString relies on to encode nothing.
	 */
	public void setTargetPVarName(String name) {
		if (name == null) {
			this.data.remove("targetPVarName");
		} else {
			this.data.put("targetPVarName", name);
		}
	}

	public Long getBinderId() {
		return this.defSmartDB.getBinderId();
	}

	public void setBinderId(Long binderId) {
		this.defSmartDB.setBinderId(binderId);
	}

	/**
	 * Returns null instead of XML when toBean finds the map empty.
	 */
	final String getDataString() {
		Object bean = this.toBean();
		String xml = null;
		if (bean != null) {
			xml = WfXmlUtil.encodeBeans(bean);
		}
		return xml;
	}

	private static final Log log = LogFactory.getLog(WfIndividualSmartDB.class);

	/**
	 * A new DAO lookup runs on every call, so each title lookup and each getItemDataString fetches
	 * the binder again; without a binder id the result is null.
	 */
	public Binder getBinder() {
		Long bid = this.getBinderId();
		if (bid != null) {
			BinderDAO dao = new BinderDAO();
			return dao.findById(bid.longValue());
		}
		return null;
	}

	/**
	 * 本文に相当するフォームのアイテムIDを返します。
	 * <p>
	 * フォームが設定されているものの本文が設定されていない場合、0が返却されます。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、nullを返却します。
	 * 
	 * @return
	 */
	public Integer getCommentItemId() {
		return (Integer) this.data.get("commentItemId");
	}

	/**
	 * 本文に相当するフォームのアイテムタイトルを返します。
	 * <p>
	 * フォームが設定されているものの本文が設定されていない場合、空文字列が返却されます。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、空文字列を返却します。
	 * 
	 * @return
	 */
	public String getCommentItemTitle() {
		return this.getItemTitle(this.getCommentItemId());
	}

	/**
	 * 本文に相当するフォームのアイテムIDをセットします。
	 * <p>
	 * フォームが設定されているものの本文が設定されていない場合、0をセットします。
	 * 
	 * @param commentItemId
	 */
	public void setCommentItemId(Integer commentItemId) {
		if (commentItemId == null) {
			this.data.remove("commentItemId");
		} else {
			this.data.put("commentItemId", commentItemId);
		}
	}

	/**
	 * コンテンツタイトルに相当するフォームのアイテムIDを返します。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、nullを返却します。
	 * 
	 * @return
	 */
	public Integer getTitleItemId() {
		return (Integer) this.data.get("titleItemId");
	}

	/**
	 * タイトルに相当するタイトルを返します。
	 * <p>
	 * フォームが設定されているもののタイトルが設定されていない場合、空文字列が返却されます。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、空文字列を返却します。
	 * 
	 * @return
	 */
	public String getTitleItemTitle() {
		return this.getItemTitle(this.getTitleItemId());
	}

	/**
	 * 優先順位に相当するタイトルを返します。
	 * <p>
	 * フォームが設定されているものの優先順位が設定されていない場合、空文字列が返却されます。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、空文字列を返却します。
	 * 
	 * @return
	 */
	public String getPriorityItemTitle() {
		return this.getItemTitle(this.getPriorityItemId());
	}

	/**
	 * 期限に相当するタイトルを返します。
	 * <p>
	 * フォームが設定されているものの期限が設定されていない場合、空文字列が返却されます。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、空文字列を返却します。
	 * 
	 * @return
	 */
	public String getDateLimitItemTitle() {
		return this.getItemTitle(this.getDateLimitItemId());
	}

	/**
	 * コンテンツタイトルに相当するフォームのアイテムIDをセットします。
	 * <p>
	 * Smart Database によっては、フォームがないため、0をセットする場合があります。
	 * 
	 * @param titleItemId
	 */
	public void setTitleItemId(Integer titleItemId) {
		if (titleItemId == null) {
			this.data.remove("titleItemId");
		} else {
			this.data.put("titleItemId", titleItemId);
		}
	}

	@SuppressWarnings("boxing")
	private String getItemTitle(Integer itemId) {
		Binder binder = this.getBinder();
		if (binder != null && itemId != null) {
			try {
				SmartForm form = binder.getSmartCabinet().getForm();
				if (form == null) {
					return "";
				}
				Map<Integer, FormItem> itemMap = form.getItemMap();
				FormItem item = itemMap.get(new Integer(itemId));
				// 9002 はドキュメントタイトル
				if (itemId == 9002) {
					return item == null ? "" : item.getLocalizedTitle();
				}
				return item == null ? "" : item.getPrettyHandle();
			} catch (BinderException e) {
				return "";
			}
		}

		return "";
	}

	/**
	 * 期限に相当するフォームアイテムIDを返却します。
	 * 
	 * @return
	 */
	public Integer getDateLimitItemId() {
		return (Integer) this.data.get("dateLimitItemId");
	}

	/**
	 * 期限に相当するフォームアイテムIDを設定します。
	 * 
	 * @param dateLimitItemId
	 */
	public void setDateLimitItemId(Integer dateLimitItemId) {
		if (dateLimitItemId == null) {
			this.data.remove("dateLimitItemId");
		} else {
			this.data.put("dateLimitItemId", dateLimitItemId);
		}
	}

	/**
	 * 優先順位に相当するフォームアイテムIDを返却します。
	 * <p>
	 * 一度もセットされていない場合(API呼び出しなど)、nullを返却します。
	 * 
	 * @return
	 */
	public Integer getPriorityItemId() {
		return (Integer) this.data.get("priorityItemId");
	}

	/**
	 * 優先順位に相当するフォームアイテムIDを設定します。
	 * 
	 * @param priorityItemId
	 */
	public void setPriorityItemId(Integer priorityItemId) {
		if (priorityItemId == null) {
			this.data.remove("priorityItemId");
		} else {
			this.data.put("priorityItemId", priorityItemId);
		}
	}

	/**
	 * 優先順位の自動同期が有効の場合にtrueを返します。
	 * 
	 * @return
	 */
	public boolean isSynchronizePriority() {
		// Absent key or a non-Boolean value both read as false, so the flag is off until set.
		return Boolean.TRUE.equals(this.data.get("synchronizePriority"));
	}

	/**
	 * 優先順位の自動同期の設定を行います。
	 * 
	 * @param value
	 */
	public void setSynchronizePriority(boolean value) {
		this.data.put("synchronizePriority", Boolean.valueOf(value));
	}

	/**
	 * 優先順位を同期する際の選択肢IDと優先順位数値のMapを返却します。
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, Integer> getPriorityMapping() {
		// When nothing is stored, a fresh empty map is returned and not kept, so entries put into
		// it are lost unless the map is passed to setPriorityMapping.
		Map<Integer, Integer> mapping = (Map<Integer, Integer>) this.data.get("priorityMapping");
		if (mapping == null) {
			mapping = Maps.newHashMap();
		}
		return mapping;
	}

	/**
	 * 優先順位を同期する際の選択肢IDと優先順位数値のMapを設定します。
	 * 
	 * @param mapping
	 */
	public void setPriorityMapping(Map<Integer, Integer> mapping) {
		// Unlike most setters, null is stored as a value here; getPriorityMapping then reads it
		// back as an empty map.
		this.data.put("priorityMapping", mapping);
	}

	/**
	 * 期限の自動同期が有効の場合にtrueを返します。
	 * 
	 * @return
	 */
	public boolean isSynchronizeDateLimit() {
		return Boolean.TRUE.equals(this.data.get("synchronizeDateLimit"));
	}

	/**
	 * 期限の自動同期の設定を行います。
	 * 
	 * @param value
	 */
	public void setSynchronizeDateLimit(boolean value) {
		this.data.put("synchronizeDateLimit", Boolean.valueOf(value));
	}

	/**
	 * 申請画面(スマートデータベース)で実行ボタン押下時の動作モードを返します。
	 * 
	 * @return START_CONFIRMATION_WAIT 申請確認画面を表示する START_CONFIRMATION_NO_WAIT
	 *         申請確認画面を表示しない
	 */
	public String getStartConfirmationWaitMode() {
		// With no stored mode the result falls back to START_CONFIRMATION_WAIT, so the
		// confirmation step is shown by default.
		return StringUtils.defaultString((String) this.data.get("startConfirmationWaitMode"), START_CONFIRMATION_WAIT);
	}

	/**
	 * 申請画面(スマートデータベース)で実行ボタン押下時の動作モードをセットします。
	 * 
	 * @param mode START_CONFIRMATION_WAIT 申請確認画面を表示する START_CONFIRMATION_NO_WAIT
	 *            申請確認画面を表示しない
	 */
	public void setStartConfirmationWaitMode(String mode) {
		if (mode == null) {
			this.data.remove("startConfirmationWaitMode");
		} else {
			this.data.put("startConfirmationWaitMode", mode);
		}
	}

	/**
	 * プロセス更新時にタイトルも更新する場合にtrueを返します。
	 * 
	 * @return
	 */
	public boolean isProcessTitleUpdate() {
		return Boolean.TRUE.equals(this.data.get("processTitleUpdate"));
	}

	/**
	 * プロセス更新時にタイトルも更新するかどうかの設定を行います。
	 * 
	 * @param value
	 */
	public void setProcessTitleUpdate(boolean value) {
		this.data.put("processTitleUpdate", Boolean.valueOf(value));
	}

	/**
	 * プロセスの再申請が可能な場合にtrueを返します。
	 * 
	 * @return
	 */
	public boolean isRestartable() {
		return Boolean.TRUE.equals(this.data.get("restartable"));
	}

	/**
	 * プロセスの再申請を可能または不可能に設定します。
	 * 
	 * @param value
	 */
	public void setRestartable(boolean value) {
		this.data.put("restartable", Boolean.valueOf(value));
	}

	/**
	 * プロセス開始条件をセットします。
	 * 
	 * @param condition
	 */
	public void setStartCondition(FilterCondition condition) {
		// A null condition is stored as is, and getStartCondition then returns its default
		// condition.
		this.data.put("startCondition", condition);
	}

	/**
	 * プロセス開始条件を使用するならtrueを返却します。
	 * 
	 * @return
	 */
	public boolean isUseStartCondition() {
		Boolean useStartCondition = (Boolean) this.data.get("useStartCondition");
		// An absent key counts as false, so start conditions are off until
		// setUseStartCondition(true) is called.
		return (useStartCondition == null) ? false : useStartCondition.booleanValue();
	}

	/**
	 * プロセス開始条件を使用するならtrueをセットします。
	 * 
	 * @param useStartCondition
	 */
	public void setUseStartCondition(boolean useStartCondition) {
		this.data.put("useStartCondition", Boolean.valueOf(useStartCondition));
	}

	/**
	 * プロセス開始条件を取得します。
	 * 
	 * @return 現在設定中のプロセス開始条件
	 */
	public FilterCondition getStartCondition() {
		FilterCondition condition = (FilterCondition) this.data.get("startCondition");
		// When none is stored, each call builds a new FilterCondition with filter operator 1 and
		// does not keep it, so changes to that object are lost unless it is passed back to
		// setStartCondition.
		if (condition == null) {
			condition = new FilterCondition();
			condition.setFilterOperator(1);
		}
		return condition;
	}

	/**
	 * プロセス開始条件を満たさない場合に表示するメッセージをセットします。
	 * 
	 * @param message 後続の処理を行わない場合に表示するメッセージ
	 */
	public void setStartMessage(String message) {
		// trimToEmpty turns null into an empty string, so after any set the getter never returns
		// null; before the first set it returns null.
		this.data.put("startMessage", StringUtils.trimToEmpty(message));
	}

	/**
	 * プロセス開始条件を満たさない場合に表示するメッセージを取得します。
	 * 
	 * @return 後続の処理を行わない場合に表示するメッセージ
	 */
	public String getStartMessage() {
		return (String) this.data.get("startMessage");
	}

	@Override
	public void fromBean(Map<String, Object> bean) {
		if (bean != null) {
			this.data = bean;
		} else {
			this.data = new HashMap<String, Object>();
		}
	}

	@Override
	public Map<String, Object> toBean() {
		// An empty map yields null so getDataString encodes nothing. Otherwise the copy is
		// shallow: nested values such as the priority mapping or start condition stay shared with
		// this object.
		if (this.data.isEmpty())
			return null;

		Map<String, Object> bean = new HashMap<String, Object>();
		bean.putAll(this.data);
		return bean;
	}

	@SuppressWarnings("unchecked")
	final void setDataString(String xml) {
		// The cast assumes the decoded XML is a map of settings (or null, which fromBean turns
		// into an empty map).
		this.fromBean((Map<String, Object>) WfXmlUtil.decodeXmlString(xml));
	}

	/**
	 * 対応対象のドキュメントの指定項目の値を取得する
	 * 
	 * @param recId ドキュメントID
	 * @throws Exception
	 * @return [0] Title [1] 本文 [2] Titleがフォーム本文と紐づいていない場合に値を格納します。 [3] 本文が フォーム本文と紐づいていない場合に値を格納します。 [4] 期限
	 *         [5] 期限がフォーム本文と紐づいていない場合に値を格納します。　[6]優先順位
	 */
	public String[] getItemDataString(long recId) throws Exception {
		// Uses the current request's account for the record read, and expects a configured binder,
		// since getBinder's result is used without a null check.
		Account account = SessionValidator.getRequestAccount();
		Binder binder = this.getBinder();
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartDatabase database = cabinet.getDatabase();
		DataRecord data = null;
		// try-with-resources closes the session both on return and when the missing-record
		// ActionErrorException is thrown.
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();) {
			data = database.get(db, recId, account, null, null, false);
			if (data == null) {
				throw new ActionErrorException("smartdb.process.message.noDoc", "Wf");
			}
			return this.getItemDataString(binder, data);
		}
	}

	/**
	 * 対応対象のドキュメントの指定項目の値を取得する
	 * 
	 * @param binder バインダー
	 * @param data ドキュメント
	 * @return [0] Title [1] 本文 [2] Titleがフォーム本文と紐づいていない場合に値を格納します。 [3] 本文が フォーム本文と紐づいていない場合に値を格納します。 [4] 期限
	 *         [5] 期限がフォーム本文と紐づいていない場合に値を格納します。　[6]優先順位
	 */
	@SuppressWarnings("boxing")
	public String[] getItemDataString(Binder binder, DataRecord data) {
		// Slots stay null unless filled: 0 title, 1 body, 2/3/5 marker strings set when the title,
		// body or deadline item is a label, 4 the deadline as yyyy-MM-dd in the request time zone,
		// 6 the priority. If none of the four item ids has been set, the array comes back all
		// null; an id of 0 skips just that slot.
		String[] dataStrings = new String[7];
		Integer titleItemId = this.getTitleItemId();
		Integer commentItemId = this.getCommentItemId();
		Integer dateLimitItemId = this.getDateLimitItemId();
		Integer priorityItemId = this.getPriorityItemId();
		if (titleItemId == null && commentItemId == null && dateLimitItemId == null && priorityItemId == null) {
			return dataStrings;
		}

		// タイトル
		if (titleItemId != null && titleItemId != 0) {
			if (titleItemId == 9002) {
				// 9002 はドキュメントタイトル
				dataStrings[0] = BinderService.singleton.getDocumentTitle(binder, data);
			} else {
				FormItemData itemData = data.getData(titleItemId.intValue());
				if (itemData instanceof LabelData) {
					// ラベル項目はタイトルとして使用できない
					dataStrings[2] = "NoTitleItem";
				} else if (itemData != null) {
					dataStrings[0] = itemData.toString();
				}
			}
		}

		// 本文
		if (commentItemId != null && commentItemId != 0) {
			FormItemData itemData = data.getData(commentItemId.intValue());
			if (itemData instanceof LabelData) {
				// ラベル項目は本文として使用できない
				dataStrings[3] = "NoCommentItem";
			} else if (itemData != null) {
				dataStrings[1] = itemData.toString();
			}
		}

		// 期限
		if (dateLimitItemId != null && dateLimitItemId != 0) {
			FormItemData itemData = data.getData(dateLimitItemId.intValue());
			if (itemData instanceof LabelData) {
				// ラベル項目は期限として使用できない
				dataStrings[5] = "NoDateLimitItem";
			} else {
				if (itemData != null) {
					// The cast assumes the configured deadline item holds date data; a record
					// without a value leaves slot 4 null.
					DateData dateData = (DateData) itemData;
					Date dateValue = dateData.getDateValue();
					if (dateValue != null) {
						dataStrings[4] = DateUtil.serializeDate(dateValue, SessionValidator.getRequestTimeZone(), "yyyy-MM-dd");
					}
				}
			}
		}

		// 優先順位
		if (priorityItemId != null && priorityItemId != 0) {
			FormItemData itemData = data.getData(priorityItemId);
			Integer priority = null;
			// If the item is not a choice or nothing is selected, priority falls back below to
			// ProcessPriority.NORMAL, so slot 6 is always filled when a priority item is set.
			if (itemData instanceof ChoiceData) {
				ChoiceData choiceData = (ChoiceData) itemData;
				Map<Long, String> selectedMap = choiceData.getSelectedMap();
				if (selectedMap.size() > 0) {
					// Only the first key the selection map's iterator gives is used. For example,
					// with option 12 selected and a mapping of {12=3}, slot 6 becomes "3"; if 12
					// has no mapping entry it becomes NORMAL's value.
					int optionId = selectedMap.keySet().iterator().next().intValue();
					priority = getPriorityMapping().get(optionId);
				}
			}
			if (priority == null) {
				priority = ProcessPriority.NORMAL.getValue();
			}
			dataStrings[6] = priority.toString();
		}

		return dataStrings;
	}

}
