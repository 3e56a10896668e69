/*
 * Persists one run of a workflow activity inside a started process as a JPA/Hibernate entity on
 * TBL_WF_IACTV, with links to predecessor and successor runs kept in TBL_WF_IARW. Most working
 * state lives in one lazily decoded map: process variables, principal/proxy assignments per row,
 * comment requests, logs and error text. prepareToHibernate serialises that map to XML in a single
 * column before insert or update. Rows completed by users are tracked in executingRowMap keyed by
 * row number, and the waiting, finished and comment-request queries compare those keys with the
 * indices of the stored principal/proxy array. Status changes to finished, aborted or broken set
 * end data and publish workflow events, while startWaiting and clearWaiting register and remove
 * notifications through WfStartedProcessManager.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.soap.workflow.ActivityStatus;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinitionManager;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.activity.data.PrincipalAndProxyDefinition;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.Validations;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;

@Entity
@Table(name = "TBL_WF_IACTV")
public class WfStartedActivity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Also used as the key row in TBL_WF_SEQUENCE for id generation and as the table name in
	 * getTableDefinition.
	 */
	public static final String ENTITY_TABLENAME = "TBL_WF_IACTV";

	/**
	 * One join table serves both sources and destinations; each row links a source activity id to
	 * a destination activity id.
	 */
	static final String LINK_TABLENAME = "TBL_WF_IARW";

	/**
	 * New objects default to WAITING and the process constructor sets RUNNABLE. startWaiting,
	 * makeFinished, makeAborted and broken set the other states used here.
	 */
	public enum StartedActivityStatus {

		/** 実行可 */
		RUNNABLE,

		/** 実行待ち */
		WAITING,

		/** 完了 */
		FINISHED,

		/** エラー */
		BROKEN,

		/** 中止 */
		ABORTED,

		/** 一時停止 */
		SUSPENDED;

		/**
		 * 同名の SOAP API 用 ActivityStatus に変換する。
		 */
		public ActivityStatus getActivityStatus() {
			// Relies on each constant having an ActivityStatus constant of the same name; valueOf
			// throws IllegalArgumentException if one is missing.
			return ActivityStatus.valueOf(name());
		}

	}

	/**
	 * ID
	 */
	@Id
	@TableGenerator(name = "WfStartedActivity_id", pkColumnValue = ENTITY_TABLENAME, table = "TBL_WF_SEQUENCE", pkColumnName = "SEQ_NAME", valueColumnName = "CUR_NUM", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "WfStartedActivity_id")
	@Column(name = "IACTV_ID", updatable = false)
	private Long id = null;

	/** 起動プロセス */
	@ManyToOne
	@JoinColumn(name = "IPRC_ID", updatable = false)
	private WfStartedProcess startedProcess = null;

	/** ステータス */
	@Enumerated(EnumType.STRING)
	@Column(name = "IACTV_STATUS")
	private StartedActivityStatus status = StartedActivityStatus.WAITING;

	/** アクティビティ定義 */
	@ManyToOne
	@JoinColumn(name = "DEF_ACTV_ID", updatable = false)
	private WfActivityDefinition activityDefinition = null;

	// ここから定形項目
	/** タイトル */
	@Basic
	@Column(name = "IACTV_TITLE")
	private String title = null;

	/**
	 * Completed rows keyed by their rowNumber property; the mere presence of a key is what
	 * isExecutedRow tests, and the SAVE_UPDATE cascade saves rows added by makeExecuted along with
	 * this entity.
	 */
	@OneToMany(mappedBy = "startedActivity")
	@Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	@MapKey(name = "rowNumber")
	private final Map<Integer, WfStartedExecutingRow> executingRowMap = new HashMap<Integer, WfStartedExecutingRow>();

	/** 修正依頼情報 */
	@OneToMany(mappedBy = "activityId")
	@Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
	private Set<AskedForCommentInfo> commentInfoSet = new HashSet<AskedForCommentInfo>();

	/** 完了者 */
	@Basic
	@Column(name = "IACTV_EXECUTOR")
	private int finisher = -1;

	/**
	 * Dates are kept as strings; broken stamps the end date with DateUtil.serializeDate, the other
	 * transitions take the caller's string.
	 */
	@Basic
	@Column(name = "IACTV_START_DATE")
	private String startDate = null;

	/**
	 * Set only by broken, makeFinished and makeAborted; stays null while the activity is running
	 * or waiting.
	 */
	@Basic
	@Column(name = "IACTV_END_DATE")
	private String endDate = null;

	/**
	 * Key passed to makeFinished; toString appends it when it is set.
	 */
	@Basic
	@Column(name = "IACTV_END_KEY")
	private String endKey = null;

	// 流れてきたアクティビティ
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = LINK_TABLENAME, joinColumns = @JoinColumn(name = "IACTV_ID_DST"), inverseJoinColumns = @JoinColumn(name = "IACTV_ID_SRC"))
	Collection<WfStartedActivity> sources = new ArrayList<WfStartedActivity>();

	// 流す先のアクティビティ
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = LINK_TABLENAME, joinColumns = @JoinColumn(name = "IACTV_ID_SRC"), inverseJoinColumns = @JoinColumn(name = "IACTV_ID_DST"))
	Collection<WfStartedActivity> destinations = new ArrayList<WfStartedActivity>();

	/**
	 * 共通データを XML にエンコードした文字列。
	 */
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "IACTV_DATA")
	private String dataString = null;

	/**
	 * 共通データ。
	 */
	@Transient
	private Map<String, Object> data = null;

	/**
	 * Used when rows are loaded; leaves status WAITING and no definition or process.
	 */
	public WfStartedActivity() {
	}

	/**
	 * Creates a runnable activity reached from source. Source is added to sources as given, and
	 * when it is non-null, its process-variable map is carried into this activity's data.
	 */
	public WfStartedActivity(WfStartedProcess process, String startDate, WfActivityDefinition activityDef,
			WfStartedActivity source) {
		this.activityDefinition = activityDef;
		this.startedProcess = process;
		this.startDate = startDate;
		this.status = StartedActivityStatus.RUNNABLE;
		this.sources.add(source);
		if (source != null) {
			// プロセス変数を引き継ぐ
			@SuppressWarnings("unchecked")
			Map<Long, Object> map = (Map<Long, Object>) source.getData().get(WfPVarDefinition.class.getName());
			// The map instance itself is put, not a copy, so while both objects are in memory a
			// setPVarValue on either one changes the same map.
			if (map != null) {
				getData().put(WfPVarDefinition.class.getName(), map);
			}
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WfStartedProcess getStartedProcess() {
		return startedProcess;
	}

	public void setStartedProcess(WfStartedProcess startedProcess) {
		this.startedProcess = startedProcess;
	}

	public StartedActivityStatus getStatus() {
		return status;
	}

	/**
	 * Started Activity が正常に完了したなら true。
	 */
	public boolean isFinished() {
		// Only FINISHED counts; ABORTED and BROKEN both return false.
		return StartedActivityStatus.FINISHED.equals(status);
	}

	/**
	 * Started Activity が実行エラーを起こしたことを通知する。
	 */
	public void broken(Throwable cause) {
		// Status and end time are set before the trace is stored, so getErrorMessageIfBroken can
		// report both.
		this.status = StartedActivityStatus.BROKEN;
		this.endDate = DateUtil.serializeDate();
		if (cause != null) {
			// The stack trace text goes into data under the class name plus '.broken'; a failure
			// while storing it is logged with the original cause and does not stop the event
			// below.
			try {
				StringWriter s = new StringWriter();
				cause.printStackTrace(new PrintWriter(s));
				this.getData().put(WfStartedActivity.class.getName() + ".broken", s.toString());
			} catch (Exception e) {
				log.error("failed to save stacktrace into broken activity " + this, cause);
			}
		}
		// Published in every case, including when cause is null.
		WorkflowEventPublisher.publishActivityBrokenEvent(this.getStartedProcess(), this);
	}

	/**
	 * Started Activity がエラーの場合にエラーメッセージを得る。
	 */
	public String getErrorMessageIfBroken() {
		// Returns null for any status but BROKEN. Otherwise it builds a header with id and title,
		// a date line, then the stored trace; when broken was called with a null cause the last
		// part is the text 'null'.
		if (this.status != StartedActivityStatus.BROKEN) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		buf.append("[ERROR](ID:" + getId() + ")" + getTitle() + "\n");
		buf.append("(Date:" + getEndDate() + ")\n");
		buf.append(this.getData().get(WfStartedActivity.class.getName() + ".broken"));
		return buf.toString();
	}

	/**
	 * Started Activity に残された情報メッセージを得る。
	 */
	public String getInfomationMessage() {
		// Missing and empty messages both give null, so callers need to test for null only.
		String msg = (String) this.getData().get(WfStartedActivity.class.getName() + ".INFOMATION_MESSAGE");
		if (StringUtils.isEmpty(msg)) {
			return null;
		}
		return msg;
	}

	/**
	 * Started Activity に残された情報メッセージを設定する。
	 */
	public void setInfomationMessage(String message) {
		// Kept in the data map, so it reaches the database only when prepareToHibernate re-encodes
		// the map.
		this.getData().put(WfStartedActivity.class.getName() + ".INFOMATION_MESSAGE",
				message);
	}

	public WfActivityDefinition getActivityDefinition() {
		return activityDefinition;
	}

	public void setDefinition(WfActivityDefinition definition) {
		this.activityDefinition = definition;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the live map; entries added here are cascaded on save.
	 */
	public Map<Integer, WfStartedExecutingRow> getExecutingRowMap() {
		return executingRowMap;
	}

	public Account getFinisher() {
		// The stored id is -1 until the activity is finished or aborted, and 0 when makeFinished
		// got no executor; WfAccountUtil turns the id into an Account.
		return WfAccountUtil.getAccountInstance(this.finisher);
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getEndKey() {
		return endKey;
	}

	/**
	 * Live, lazily loaded collections; no copy is made, so callers see and change the entity's own
	 * collection.
	 */
	public Collection<WfStartedActivity> getSourceStartedActivities() {
		return this.sources;
	}

	public Collection<WfStartedActivity> getDestinationStartedActivities() {
		return this.destinations;
	}

	/**
	 * Hibernate が insert/update する直前に呼び出す。
	 */
	void prepareToHibernate() {
		// A null or empty map writes null to IACTV_DATA; otherwise the whole map is encoded to XML
		// by WfXmlUtil, replacing the previous text.
		if (data == null || data.isEmpty()) {
			dataString = null;
		} else {
			dataString = WfXmlUtil.encodeBeans(this.data);
			// On MySQL the encoded text is also passed through SqlUtil.replaceSupplementary before
			// it is stored.
			if (SqlUtil.isMySQL()) {
				dataString = SqlUtil.replaceSupplementary(dataString);
			}
		}
	}

	/**
	 * Hibernate 専用
	 */
	public void setDataString(String dataString) {
		// Does not reset data, so a map that was already decoded keeps precedence over the new
		// string until data is cleared.
		this.dataString = dataString;
	}

	/*
	 * 共通データを取り出す。未デコードなら dataString からデコードする
	 */
	public Map<String, Object> getData() {
		// Decodes at most once: the first call builds the map from dataString, or an empty map
		// when there is none, and later calls return that same instance, which every accessor in
		// this class mutates.
		if (data == null) {
			if (dataString == null) {
				data = new HashMap<String, Object>();
			} else {
				data = WfXmlUtil.decodeToAttributeMap(dataString);
			}
		}
		return data;
	}

	/**
	 * プリンシパル変更の経緯を保持
	 */
	@SuppressWarnings("unchecked")
	public List<PrincipalChangeInfo> getPrincipalChangeHistory() {
		// WfXmlUtil reads the PrincipalChangeInfo entries back from the data map; a null result
		// becomes an empty list, and the returned list is a fresh ArrayList each time.
		PrincipalChangeInfo[] ppAry = WfXmlUtil.deserializeMapElements(getData(), PrincipalChangeInfo.class);
		if (ppAry == null) {
			ppAry = new PrincipalChangeInfo[] {};
		}
		return Lists.newArrayList(ppAry);
	}

	/**
	 * プリンシパル変更の経緯を追記
	 */
	public void addPrincipalChangeHistory(PrincipalChangeInfo history) {
		// Read, append, write back the whole array; adding to the list from
		// getPrincipalChangeHistory alone changes nothing stored.
		List<PrincipalChangeInfo> list = getPrincipalChangeHistory();
		list.add(history);
		WfXmlUtil.serializeMapElement(getData(), PrincipalChangeInfo.class,
				list.toArray(new PrincipalChangeInfo[list.size()]));
	}

	/**
	 * 指定された行が完了済みか
	 */
	public boolean isExecutedRow(int rowNumber) {
		// A row counts as done as soon as makeExecuted has put an entry for its number; the row
		// object's contents are not checked.
		return (executingRowMap.get(rowNumber) != null);
	}

	/**
	 * プロセス共通データを取り出す
	 */
	@SuppressWarnings("unchecked")
	public Object getPVarValue(WfPVarDefinition pvar) {
		// Process variables live in one Map<Long, Object> stored under WfPVarDefinition's class
		// name and keyed by variable definition id.
		Map<Long, Object> map = (Map<Long, Object>) getData().get(WfPVarDefinition.class.getName());
		if (map == null) {
			return null;
		}
		return map.get(pvar.getId());
	}

	/**
	 * プロセス共通データを設定する
	 */
	@SuppressWarnings("unchecked")
	public boolean setPVarValue(WfPVarDefinition pvar, Object value) {
		// account 型に AccountList 以外の List が来た場合は AccountList に変換する
		if (value instanceof List && "account".equals(pvar.getType()) && !(value instanceof AccountList)) {
			// A plain List for an 'account' variable is rebuilt as an AccountList. Null elements
			// are skipped and API Account objects add their id; anything else goes to
			// AccountList.add, and a failure there is rethrown as IllegalArgumentException naming
			// the variable.
			List l = (List) value;
			AccountList al = new AccountList();
			for (Object o : l) {
				if (o == null) {
					continue;
				}
				if (o instanceof jp.co.fenritia.hibiki.api.common.account.Account) {
					al.add(((jp.co.fenritia.hibiki.api.common.account.Account) o).getId());
				} else {
					try {
						al.add(o);
					} catch (Exception e) {
						throw new IllegalArgumentException("failed to add to AccountList for " + pvar.getName(), e);
					}
				}
			}
			value = al;
		}

		//プロセス共通変数「数値(number)」必ず BigDecimalで格納
		if ("number".equals(pvar.getType())) {
			// 'number' variables are normalised to BigDecimal before the comparison below, so the
			// old and new values are compared in the same form.
			value = DynaChangeHandler.parseAsBigDecimal(value);
		}
		Object old = getPVarValue(pvar);
		// Returns false only when an existing non-null value equals the new one; for example
		// setting null over an absent value still returns true.
		if (old != null && old.equals(value)) {
			return false; // 実際に変更がない
		}
		Map<Long, Object> map = (Map<Long, Object>) getData().get(WfPVarDefinition.class.getName());
		if (map == null) {
			// The variable map is created and stored on the first write.
			getData().put(WfPVarDefinition.class.getName(), map = new HashMap<Long, Object>());
		}
		if (value == null) {
			// A null value removes the key, so getPVarValue afterwards returns null.
			map.remove(pvar.getId());
		} else {
			map.put(pvar.getId(), value);
		}
		return true;
	}

	/**
	 * 行番号をキーとして PrincipalAndProxy を取り出す。
	 */
	public SortedMap<Integer, PrincipalAndProxy> getPrincipalAndProxy() {
		// Rows are numbered by array position: the i-th stored PrincipalAndProxy gets key i, so
		// three stored entries give keys 0, 1 and 2. A new TreeMap is built on each call, so edits
		// to the returned map are not stored unless passed to setPrincipalAndProxy.
		PrincipalAndProxy[] ppAry = WfXmlUtil.deserializeMapElements(getData(), PrincipalAndProxy.class);
		SortedMap<Integer, PrincipalAndProxy> ppMap = new TreeMap<Integer, PrincipalAndProxy>();
		for (int i = 0; ppAry != null && i < ppAry.length; i++) {
			ppMap.put(i, ppAry[i]);
		}
		return ppMap;
	}

	/**
	 * 参加者定義から PrincipalAndProxy を組み立てて保存する。
	 * 帳票タスクの場合は帳票のアカウント項目の値も加える。
	 *
	 * @throws Exception
	 */
	public void setPrincipalAndProxy(WorkflowContext context,
			List<PrincipalAndProxyDefinition> participants) throws Exception {
		// Builds one PrincipalAndProxy per participant definition in list order, so participant i
		// becomes row i. Document tasks also resolve account items against documents named by
		// process variables. Absence proxies are added after that, and the finished array replaces
		// the stored one.
		List<PrincipalAndProxy> ppList = new ArrayList<PrincipalAndProxy>();
		SmartdbUtil.ExtDocument doc;
		String br = null;
		Map<String, String> brMap = new HashMap<String, String>();
		Binder binder = null;
		SmartdbUtil util = new SmartdbUtil(null);
		boolean hasDocFlag = false;
		//同じ帳票アカウントが複数の承認ステップで登録されている場合の対応
		for(PrincipalAndProxyDefinition p : participants) {
			// hasDocFlag is decided by the first participant whose principal item list is
			// non-empty: if its first item has a ':' after position 0, every participant's items
			// are later parsed as having a part after ':'.
			List<String> listtmp = p.getPrincipalItemList();
			if (listtmp != null && listtmp.size() > 0){
				if (listtmp.get(0).indexOf(":") > 0){
					hasDocFlag = true;
				}
				break;
			}
		}
		// Only document tasks fill brMap; for other activity types it stays empty and the item
		// lookups below are skipped.
		if (this.getActivityDefinition().getIndividualActivity() instanceof WfActivity_DocumentTask) {
			//帳票タスクの場合
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			WfProcessDefinitionFacade facade = man.loadFacade(context.getStartedProcess().getProcessDefinition());
			List<Validations.PVarAndDocumentInfo> list = Validations.getPVarAndDocumentInfoList(facade);
			for (Validations.PVarAndDocumentInfo docInfo : list) {
				// A linked variable's value is a space-separated string whose first token is a
				// binder id and whose second is a document id, as the loading code below reads it;
				// it is kept only when the binder id matches the variable's binder.
				if (docInfo.binder != null && context.getPVarValue(docInfo.pVarName) != null) {
					br = context.getPVarValue(docInfo.pVarName).toString();
					// A first token that is not a number throws NumberFormatException out of this
					// method.
					if (Long.valueOf(br.split(" ")[0]).longValue() == docInfo.binder.getId()) {
						// With hasDocFlag, brMap is keyed by variable name; otherwise it is keyed
						// by binder id text, so with several variables on one binder only the last
						// value seen is kept.
						if(hasDocFlag){
							//同じ帳票アカウントが複数の承認ステップで登録されている場合の対応
							brMap.put(docInfo.pVarName, br);
							continue;
						}
						brMap.put(br.split(" ")[0], br);
					}
				}
			}
		}

		for (PrincipalAndProxyDefinition participant : participants) {
			PrincipalAndProxy pp = participant.toPrincipalAndProxy(context);
			if (brMap.size() > 0) {
				List<String> accountItems = participant.getPrincipalItemList();
				for (String item : accountItems) {
					// The text before ':' is split on '-' into a brMap key and a form item number.
					// With hasDocFlag, the key instead comes from the text after ':' with its
					// first and last characters dropped.
					String[] s = item.split(":")[0].split("-");
					//同じ帳票アカウントが複数の承認ステップで登録されている場合の対応
					String docFlagStr = hasDocFlag ? item.split(":")[1] : null;
					if (hasDocFlag){
						br = brMap.get(docFlagStr.substring(1, docFlagStr.length() - 1));
					}else{
						br = brMap.get(s[0]);
					}
					if (br != null) {
						// Binder and document are loaded again for every item; a missing binder or
						// document, or a form item that is not an account list, adds nothing.
						binder = BRD.getBinderFactory().loadBinder(Long.valueOf(br.split(" ")[0]));
						if (binder != null) {
							doc = util.loadDocument(binder, Long.valueOf(br.split(" ")[1]));
							if (doc != null) {
								FormItemData data = doc.getRecord().getData(Integer.valueOf(s[1]));
								if (data != null && data instanceof AccountListData) {
									AccountList list = ((AccountListData) data).getAccountDataList();
									pp.getPrincipals().addAll(list);
								}
							}
						}
					}
				}
				// Proxy items go through the same parsing and lookup but add to the proxies.
				accountItems = participant.getProxyItemList();
				for (String item : accountItems) {
					String[] s = item.split(":")[0].split("-");
					//同じ帳票アカウントが複数の承認ステップで登録されている場合の対応
					String docFlagStr = hasDocFlag ? item.split(":")[1] : null;
					if (hasDocFlag){
						br = brMap.get(docFlagStr.substring(1, docFlagStr.length() - 1));
					}else{
						br = brMap.get(s[0]);
					}
					if (br != null) {
						binder = BRD.getBinderFactory().loadBinder(Long.valueOf(br.split(" ")[0]));
						if (binder != null) {
							doc = util.loadDocument(binder, Long.valueOf(br.split(" ")[1]));
							if (doc != null) {
								FormItemData data = doc.getRecord().getData(Integer.valueOf(s[1]));
								if (data != null && data instanceof AccountListData) {
									AccountList list = ((AccountListData) data).getAccountDataList();
									pp.getProxies().addAll(list);
								}
							}
						}
					}
				}
			}
			// A failed absence-proxy lookup is logged and leaves the empty list, so the row is
			// still built and saved.
			AccountList absenceProxies = new AccountList();
			try {
				absenceProxies = WfAbsenceProxyDefinitionManager.getInstance().getAbsenceProxies(pp.getPrincipals());
			} catch (Exception e) {
				log.error("Failed to get absence proxies.", e);
			}
			pp.getProxies().addAll(absenceProxies);
			// 主承認者がいなければ代理者を主承認者とする
			if (pp.getPrincipals().size() == 0) {
				pp.getPrincipals().addAll(pp.getProxies());
				pp.getProxies().clear();
			}
			ppList.add(pp);
		}
		PrincipalAndProxy[] ppArray = ppList.toArray(new PrincipalAndProxy[ppList.size()]);
		// Replaces the whole stored array; executingRowMap is left as it is, so executed row
		// numbers now point at the new rows in the same positions.
		this.setPrincipalAndProxy(ppArray);
	}

	/**
	 * PrincipalAndProxy の配列を共通データに保存する。
	 */
	public void setPrincipalAndProxy(PrincipalAndProxy[] ppArray){
		// Stored in the data map only; it is persisted on the next prepareToHibernate.
		WfXmlUtil.serializeMapElement(getData(), PrincipalAndProxy.class, ppArray);
	}

	public AccountList getAllPrincipals() {
		// Principals of every row in row order, with no proxies.
		return getAllPrincipalsAndProxies(true, false, false);
	}

	public AccountList getAllProxies(boolean includeGlobalProxies) {
		// Proxies of every row, plus each row's global proxies when the flag is set.
		return getAllPrincipalsAndProxies(false, true, includeGlobalProxies);
	}

	/**
	 * グローバル代理を除いた代理者を取得する
	 */
	public AccountList getProxiesWithoutGlobalProxies() {
		// Global proxies are left out because only getProxies is read for each row.
		AccountList list = new AccountList();

		Map<Integer, PrincipalAndProxy> map = getPrincipalAndProxy();
		for (PrincipalAndProxy pp : map.values()) {
			//不在代理+代理
			list.addAll(pp.getProxies());
		}
		return list;
	}

	/**
	 * 進む処理に限らず、戻す処理、中断など，
	 * Activity から進むすべての処理についての Account
	 */
	public AccountList getAllPrincipalsAndProxies(boolean includeGlobalProxies) {
		// Principals, proxies and, when includeGlobalProxies is true, global proxies of every row.
		return this.getAllPrincipalsAndProxies(true, true, includeGlobalProxies);
	}

	private AccountList getAllPrincipalsAndProxies(boolean needsPrincipal, boolean needsProxy,
			boolean needsGlobalProxy) {
		// Shared worker: visits rows in row order and appends principals, proxies and global
		// proxies as the flags select.
		AccountList list = new AccountList();
		Map<Integer, PrincipalAndProxy> map = getPrincipalAndProxy();
		for (PrincipalAndProxy pp : map.values()) {
			if (needsPrincipal) {
				//主承認＋不在代理
				list.addAll(pp.getPrincipals());
			}
			if (needsProxy) {
				//不在代理+代理
				list.addAll(pp.getProxies());
			}
			if (needsGlobalProxy) {
				list.addAll(pp.getGlobalProxys());
			}
		}
		return list;
	}

	/**
	 * 決裁ルートの現在ステップの代理者（グローバル代理を含む）を取得する
	 */
	public AccountList getSanctionStepProxies() {
		// The test is an exact class-name match, so subclasses do not qualify; matching
		// definitions are cast to WfActivity_DocumentApprovalMultiStep and any other type gives an
		// empty list.
		if (getActivityDefinition().getIndividualActivity().getClass().getName().equals(
				"jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute")) {
			jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep activity = (jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep) getActivityDefinition().getIndividualActivity();
			// In the worker, proxies come from getProxiesIncludeGlobalCopy, so global proxies are
			// included.
			return getSanctionStepPrincipalsAndProxies(activity.getStepIndex(this), false, true);
		} else {
			return new AccountList();
		}
	}

	// グローバルを取り除くパターン
	public AccountList getSanctionStepProxiesWithoutGlobalProxies() {
		// Same step lookup as the worker but reads only getProxies, leaving global proxies out.
		AccountList list = new AccountList();
		if (getActivityDefinition().getIndividualActivity().getClass().getName().equals(
				"jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute")) {
			jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep activity = (jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep) getActivityDefinition().getIndividualActivity();
			int stepIndex = activity.getStepIndex(this);
			// A step index past the last step is clamped to the last one; with 3 steps and index
			// 5, step 2 is read.
			if (activity.getSteps(this).size() <= stepIndex) {
				stepIndex = activity.getSteps(this).size() - 1;
			}
			for (List<PrincipalAndProxy> pps : activity.getStep(this, stepIndex).getPpMap().values()) {
				for (PrincipalAndProxy pp : pps) {
					list.addAll(pp.getProxies());
				}
			}
		}
		return list;
	}

	public AccountList getSanctionStepPrincipals() {
		if (getActivityDefinition().getIndividualActivity().getClass().getName().equals(
				"jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute")) {
			jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep activity = (jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep) getActivityDefinition().getIndividualActivity();
			// Principals of the current step only, with the same clamping of the step index.
			return getSanctionStepPrincipalsAndProxies(activity.getStepIndex(this), true, false);
		} else {
			return new AccountList();
		}
	}

	/**
	 * Collects from every PrincipalAndProxy list in the step's ppMap, taking principals and/or
	 * proxies with their global copies as the flags say.
	 */
	private AccountList getSanctionStepPrincipalsAndProxies(int stepIndex, boolean needsPrincipal, boolean needsProxy) {
		AccountList list = new AccountList();
		if (getActivityDefinition().getIndividualActivity().getClass().getName().equals(
				"jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute")) {
			jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep activity = (jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep) getActivityDefinition().getIndividualActivity();
			if (activity.getSteps(this).size() <= stepIndex) {
				stepIndex = activity.getSteps(this).size() - 1;
			}
			for (List<PrincipalAndProxy> pps : activity.getStep(this, stepIndex).getPpMap().values()) {
				for (PrincipalAndProxy pp : pps) {
					if (needsPrincipal) {
						list.addAll(pp.getPrincipals());
					}
					if (needsProxy) {
						//代理＋グローバル
						list.addAll(pp.getProxiesIncludeGlobalCopy());
					}
				}
			}
		}
		return list;
	}

	/**
	 * 指定された行が未完了
	 * かつ 指定されたユーザがそこに含まれるなら true。
	 */
	public boolean includesInWaitingPrincipalAndProxy(int rowNumber, Account user) {
		// Executed rows return false before any assignment is read. Otherwise the row number must
		// be an index present in the stored array.
		if (isExecutedRow(rowNumber)) {
			return false;
		}
		PrincipalAndProxy pp = getPrincipalAndProxy().get(rowNumber);
		if (pp.contains(user)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 完了していない Row についての ppMap を取り出す
	 */
	public SortedMap<Integer, PrincipalAndProxy> getWaitingPrincipalAndProxy() {
		// Simple tasks compute their waiting rows themselves; every other type takes all rows that
		// have no executing row.
		WfIndividualActivity ind = getActivityDefinition().getIndividualActivity();
		if (ind instanceof WfActivity_SimpleTask) {
			WfActivity_SimpleTask task = (WfActivity_SimpleTask) ind;
			return task.getWaitingPrincipalAndProxy(this);
		} else {
			// Keys stay the same as in getPrincipalAndProxy; rows 0, 1 and 2 with row 1 executed
			// give keys 0 and 2.
			SortedMap<Integer, PrincipalAndProxy> result = new TreeMap<Integer, PrincipalAndProxy>();
			SortedMap<Integer, PrincipalAndProxy> ppMap = getPrincipalAndProxy();
			for (Integer rowNumber : ppMap.keySet()) {
				if (isExecutedRow(rowNumber)) {
					continue;
				}
				PrincipalAndProxy pp = ppMap.get(rowNumber);
				result.put(rowNumber, pp);
			}
			return result;
		}
	}

	/**
	 * リクエストユーザーの ExecutingStandpoint の一覧を返す。
	 *
	 * @return
	 */
	public List<ExecutingStandpoint> getExecutingStandpointList() {
		// The account comes from the current request session, and ExecutingStandpoint decides
		// which standpoints apply to it.
		Account account = SessionValidator.getRequestAccount();
		return ExecutingStandpoint.getExecutingStandpointList(this, account);
	}

	/**
	 * 開始者を含まない ExecutingStandpointList を返す。
	 *
	 * @return
	 */
	public List<ExecutingStandpoint> getExecutingStandpointListWithoutStarter() {
		// Same request account, but the starter standpoint is left out by ExecutingStandpoint.
		Account account = SessionValidator.getRequestAccount();
		return ExecutingStandpoint.getExecutingStandpointListWithoutStarter(this, account);
	}

	public List<ExecutingStandpoint> getExecutingStandpointList(boolean includeCommenter) {
		// includeCommenter is passed through to ExecutingStandpoint along with the request
		// account.
		Account account = SessionValidator.getRequestAccount();
		return ExecutingStandpoint.getExecutingStandpointList(this, account, includeCommenter);
	}

	/**
	 * Activity 実行
	 *
	 * @param executor 実行者
	 * @param executingTypeCode 実行種別のコード文字列
	 */
	public void makeExecuted(int rowNumber, Account executor, String comment,
			String execDate,
			Account sourcePrincipal,
			String optionalString,
			String executingTypeCode
	) {
		WfStartedExecutingRow row = new WfStartedExecutingRow(
				rowNumber, this, executor, comment, execDate, sourcePrincipal,
				optionalString,
				executingTypeCode
		);
		// A second call for the same row number replaces the earlier row object.
		executingRowMap.put(rowNumber, row);
	}

	public boolean isExecutedAllRows() {
		// True when every row is executed, except that simple tasks flagged skip-when-no-account
		// ignore rows whose principals and proxies hold no user, either directly or through
		// getSubordinateUserAccountList.
		Map<Integer, Integer> skipActMap = new HashMap<Integer, Integer>();
		WfActivityDefinition<?> activityDef = getActivityDefinition();
		WfIndividualActivity indActivity = activityDef.getIndividualActivity();
		if (ProcessTool.isSimpleTask(indActivity)) {
			if (((WfActivity_SimpleTask) indActivity).isSkipWhenNoAccount()) {
				boolean noAccount = true;
				SortedMap<Integer, PrincipalAndProxy> map = getPrincipalAndProxy();
				for (Integer rowNumber : map.keySet()) {
					noAccount = true;
					PrincipalAndProxy pp = map.get(rowNumber);
					// A row with no principals is skipped outright without its proxies being
					// checked.
					if (pp != null && pp.getPrincipals().size() > 0) {
						//主承認＋不在代理と代理を調べる
						AccountList list = new AccountList();
						list.addAll(pp.getPrincipals());
						list.addAll(pp.getProxies());
						for (int i = 0; i < list.size(); i++) {
							Account a = list.getAccount(i);
							// 種別 1 はユーザー
							if (a.getType() == Acct.TYPE_USER) {
								//ユーザーがあればOK
								noAccount = false;
								break;
							} else {
								//配下にユーザーがあるか
								AccountList users = null;
								try {
									// A lookup failure prints the trace and counts as no users for
									// that account.
									users = a.getSubordinateUserAccountList(0);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (users != null && users.size() > 0) {
									noAccount = false;
									break;
								}
							}
						}
					}
					if (noAccount) {
						//ユーザーが0件の場合
						skipActMap.put(rowNumber, rowNumber);
					}
				}
			}
		}

		// Only rows in the stored array are checked, so an empty array gives true.
		for (int rowNumber : getPrincipalAndProxy().keySet()) {
			if (skipActMap.get(rowNumber) == null) {
				//ユーザーが0件でない場合
				if (!isExecutedRow(rowNumber)) {
					//まだ回答していない場合,
					return false;
				}
			}
		}
		return true;
	}

	public void makeFinished(Account executor, String endDate, String endKey) {
		// Same as the four-argument form with no handle button.
		makeFinished(executor, endDate, endKey, null);
	}

	public void makeFinished(Account executor, String endDate, String endKey,
			HandleButton handleButton/*承認種別*/) {
		// finisher becomes 0 when no executor is given; the finished event carries the executor
		// and the optional button.
		this.status = StartedActivityStatus.FINISHED;
		this.finisher = executor != null ? executor.getId() : 0;
		this.endDate = endDate;
		this.endKey = endKey;
		WorkflowEventPublisher.publishActivityFinishedEvent(this.getStartedProcess(), this, executor, handleButton);
	}

	void makeAborted(Account finisher, String endDate, String reason) {
		// Unlike makeFinished, finisher must be non-null here. The reason goes into data under the
		// class name plus '.abortReason'.
		this.status = StartedActivityStatus.ABORTED;
		this.finisher = finisher.getId();
		this.endDate = endDate;
		this.getData().put(WfStartedActivity.class.getName() + ".abortReason", reason);
		WorkflowEventPublisher.publishActivityAbortedEvent(this.getStartedProcess(), this, finisher);
	}

	/**
	 * 中止理由を取得する
	 * null なら中止ではないか理由不明。
	 *
	 */
	public String getAbortReason() {
		// Reads the key makeAborted writes, so it is null for activities that were never aborted.
		return (String) this.getData().get(WfStartedActivity.class.getName() + ".abortReason");
	}

	/**
	 * 実行待ちにして、未完了行の担当者に通知を登録する。
	 */
	public void startWaiting(
			Session session,
			Object waitFor,
			Class<? extends EntityEvent> event) {
		// Status is set first. Only rows still waiting, per getWaitingPrincipalAndProxy, are
		// handed over as users to notify, with a listener built from this activity's id.
		this.status = StartedActivityStatus.WAITING;
		Map<Integer, PrincipalAndProxy> waitingUsers = getWaitingPrincipalAndProxy();
		ActivityRunner listener = new ActivityRunner(getId());
		new WfStartedProcessManager().notifyUsers(session, waitFor, event, listener, waitingUsers);
	}

	/**
	 *
	 * Activity を中止する。
	 */
	public void abort(Account finisher, String endDate, String reason) {
		// The status change and its event happen before the individual activity's own abort
		// handling runs.
		this.makeAborted(finisher, endDate, reason);// abort は WfStartedActivity の状態変化としても扱う
		this.getActivityDefinition().getIndividualActivity().abort(this);
	}

	/**
	 *
	 * 登録した待機通知を解除する。
	 */
	public void clearWaiting(EntityEvent event) {
		// The listener is built from this activity's id, just as in startWaiting, to name the
		// notifications to remove.
		ActivityRunner listener = new ActivityRunner(getId());
		new WfStartedProcessManager().clearNotifications(event, listener);
	}

	private static final Log log = LogFactory.getLog(WfStartedActivity.class);

	public void info(String message) {
		// Each level writes into data first and then to the class log; info checks isInfoEnabled,
		// while warn and error always log.
		saveLog("[INFO]", message, null);
		if (log.isInfoEnabled()) {
			log.info(this.toString() + ", " + message);
		}
	}

	public void warn(String message) {
		saveLog("[WARN]", message, null);
		log.warn(this.toString() + ", " + message);
	}

	public void error(String message) {
		saveLog("[ERROR]", message, null);
		log.error(this.toString() + ", " + message);
	}

	public void info(String message, Throwable throwable) {
		saveLog("[INFO]", message, throwable);
		if (log.isInfoEnabled()) {
			log.info(this.toString() + ", " + message, throwable);
		}
	}

	public void warn(String message, Throwable throwable) {
		saveLog("[WARN]", message, throwable);
		log.warn(this.toString() + ", " + message, throwable);
	}

	public void error(String message, Throwable throwable) {
		saveLog("[ERROR]", message, throwable);
		log.error(this.toString() + ", " + message, throwable);
	}

	/**
	 * Builds date, level, message and optional stack trace joined by tabs and stores it under the
	 * class name plus '.logs'; each call overwrites the previous entry, so loadAllLogs returns
	 * only the latest one.
	 */
	private void saveLog(String logType, String message, Throwable throwable) {
		StringBuilder buf = new StringBuilder();
		buf.append(new Date().toString());
		buf.append("\t");
		buf.append(logType);
		buf.append("\t");
		buf.append(message);
		if (throwable != null) {
			StringWriter s = new StringWriter();
			throwable.printStackTrace(new PrintWriter(s));
			buf.append("\t");
			buf.append(s.toString());
		}
		this.getData().put(WfStartedActivity.class.getName() + ".logs", buf.toString());
	}

	public String loadAllLogs() {
		return (String) this.getData().get(WfStartedActivity.class.getName() + ".logs");
	}

	public static TableDefinition getTableDefinition() {
		// Describes TBL_WF_IACTV in terms of the mapped fields; only title, executor, end date,
		// end key and data are nullable.
		TableDefinition tbl = new TableDefinition(ENTITY_TABLENAME);
		tbl.addColumn("IACTV_ID", "NUMBER(20)", false);
		tbl.setPrimaryKey("IACTV_ID");
		tbl.addColumn("IPRC_ID", "NUMBER(20)", false);
		tbl.addColumn("DEF_ACTV_ID", "NUMBER(20)", false);
		tbl.addColumn("IACTV_STATUS", "VARCHAR2(10)", false);
		tbl.addColumn("IACTV_TITLE", "VARCHAR2(255)", true);
		tbl.addColumn("IACTV_EXECUTOR", "NUMBER(10)", true);
		tbl.addColumn("IACTV_START_DATE", "VARCHAR2(19)", false);
		tbl.addColumn("IACTV_END_DATE", "VARCHAR2(19)", true);
		tbl.addColumn("IACTV_END_KEY", "VARCHAR2(255)", true);
		tbl.addColumn("IACTV_DATA", "CLOB", true);
		tbl.addIndex(new String[] { "IACTV_STATUS", "DEF_ACTV_ID", "IPRC_ID", "IACTV_ID" }, "IDX_WF_IACTV_STATUS");
		tbl.addIndex(new String[] { "IACTV_STATUS", "IPRC_ID", "DEF_ACTV_ID", "IACTV_START_DATE" }, "IDX_WF_IACTV_1");
		tbl.addIndex(new String[] { "IPRC_ID" }, "IDX_WF_IACTV_2");
		tbl.addIndex(new String[] { "IACTV_STATUS", "IPRC_ID", "DEF_ACTV_ID", "IACTV_START_DATE", "IACTV_ID" }, "IDX_WF_IACTV_3");
		return tbl;
	}

	public static TableDefinition getLinkTableDefinition() {
		// Composite key of source and destination, plus an index on destination alone for lookups
		// from that side; the table is marked as index-organised.
		TableDefinition tbl = new TableDefinition(LINK_TABLENAME);
		tbl.addColumn("IACTV_ID_SRC", "NUMBER(20)", false);
		tbl.addColumn("IACTV_ID_DST", "NUMBER(20)", false);
		tbl.setPrimaryKey(new String[] { "IACTV_ID_SRC", "IACTV_ID_DST" });
		tbl.addIndex(new String[] { "IACTV_ID_DST" }, "IDX_WF_IARW_1");
		tbl.setOrganizationIndex(true);
		return tbl;
	}

	/**
	 * 現在の Process 定義をもとに PVar 定義を取り出す。
	 */
	public WfPVarDefinition loadPVarDefinition(WorkflowContext context, String type, String pVarName) {
		// Looks up the variable in the process definition of this activity's process, using the
		// context's Hibernate session; type and name select it.
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		return man.loadPVarDefinition(
				context.getHibernateSession(),
				this.getStartedProcess().getProcessDefinition(), type, pVarName);
	}

	/**
	 * 担当者用ユーザーリストを取得する。
	 * 実行済みの行は実行者と代理元、未実行の行は主承認者と代理（グローバル含む）。
	 *
	 * @return
	 */
	public AccountList getExecutorList() {

		// Executed rows contribute their executor and source principal, others their principals
		// and proxies with global copies, visited in row order.
		AccountList list = new AccountList();

		SortedMap<Integer, PrincipalAndProxy> ppMap = this.getPrincipalAndProxy();
		for (Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()) {

			if (isExecutedRow(entry.getKey())) {
				//実行済みの場合の担当者は実際の実行者と代理元
				WfStartedExecutingRow row = this.executingRowMap.get(entry.getKey());
				list.add(row.getExecutor());
				list.add(row.getSourcePrincipal());
			} else {
				//未実行の場合の担当者は主承認者と代理
				list.addAll(entry.getValue().getPrincipals());
				list.addAll(entry.getValue().getProxiesIncludeGlobalCopy());
			}
		}

		return list;
	}

	/**
	 * 実行待ちの代理/主承認にリクエストユーザーが含まれるかの判定
	 */
	public boolean includesInWaitingPrincipalAndProxy() {
		// Uses the account of the current request session.
		Account account = SessionValidator.getRequestAccount();

		return this.includesInWaitingPrincipalAndProxy(account);
	}

	/**
	 * 実行待ちの代理/主承認に指定したユーザーが含まれるかの判定
	 *
	 * @see includesInWaitingPrincipalAndProxy()
	 * @param user
	 * @return
	 */
	public boolean includesInWaitingPrincipalAndProxy(Account user) {

		// Returns true on the first waiting row that contains the user.
		SortedMap<Integer, PrincipalAndProxy> ppMap = this.getWaitingPrincipalAndProxy();

		for (Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()) {
			if (includesInWaitingPrincipalAndProxy(entry.getKey(), user)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		// Example: id 7, status WAITING and no end key give the id, the definition's short string
		// and WAITING inside brackets; the id and definition parts drop out when they are null.
		return "[WFStartedActivity " + (this.id != null ? "#" + this.id : "") + ": " + (this.activityDefinition != null ? this.activityDefinition.toShortString() + " " : "") + this.status
		// 条件付きで情報を追加
				+ (endKey != null ? " endKey: " + endKey : "") + "]";
	}

	/**
	 * 修正依頼情報
	 */
	public Set<AskedForCommentInfo> getCommentInfoSet() {
		// Returns the live set, mapped by activityId and cascaded on save.
		return this.commentInfoSet;
	}

	public void setCommentInfoSet(Set<AskedForCommentInfo> commentInfoSet) {
		this.commentInfoSet = commentInfoSet;
	}

	/**
	 * 指定された人が未完了の修正依頼に含まれているか
	 *
	 * @param userId
	 * @return
	 */
	public boolean includesInWaitingAskedForComment(int userId) {
		// Both must hold: the user is a commenter of a request, and that request's row is still
		// waiting.
		Set<Integer> rows = this.getWaitingPrincipalAndProxy().keySet();
		List<AskedForComment> comLst = getAskedForComment();
		for (AskedForComment obj : comLst) {
			// 未完了の行の修正依頼に含まれる場合
			if (obj.getCommenterList().contains(userId) && rows.contains(obj.getRowNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 指定された人が修正依頼に含まれているか
	 *
	 * @param userId
	 * @return
	 */
	public boolean includesAskedForComment(int userId) {
		// Counts requests on executed rows too, but only when commentInfoSet has entries, because
		// getAskedForCommentIncludeExecuted checks that first.
		List<AskedForComment> comLst = getAskedForCommentIncludeExecuted();
		for (AskedForComment obj : comLst) {
			if (obj.getCommenterList().contains(userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 修正依頼で未完の場合
	 *
	 * @param rowNumber
	 * @param userId
	 * @return
	 */
	public boolean includesInWaitingAskedForComment(int rowNumber, int userId) {
		// Uses getWaitingCommenterList, so a commenter who has already answered no longer matches.
		List<AskedForComment> comLst = getAskedForComment();
		for (AskedForComment obj : comLst) {
			// 未完の状態
			if (obj.getRowNumber() == rowNumber && obj.getWaitingCommenterList().contains(userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 修正依頼で完了の場合
	 *
	 * @param rowNumber
	 * @param userId
	 * @return
	 */
	public boolean includesInFinishedAskedForComment(int rowNumber, int userId) {
		// Uses getFinishedCommenterList, the counterpart of the waiting check above.
		List<AskedForComment> comLst = getAskedForComment();
		for (AskedForComment obj : comLst) {
			// 完了の状態
			if (obj.getRowNumber() == rowNumber && obj.getFinishedCommenterList().contains(userId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * リクエストユーザーが未完了の修正依頼に含まれているか
	 *
	 * @return
	 */
	public boolean includesInWaitingAskedForComment() {
		Account account = SessionValidator.getRequestAccount();
		// Works on the request user's id from the session.
		int userId = account.getId();
		return includesInWaitingAskedForComment(userId);
	}

	/**
	 * 実行待ちの修正依頼（修正回答で実行済みのは含まれない）
	 */
	public List<AskedForComment> getAskedForComment() {
		// Keeps requests whose row is still waiting; requests on rows 0 and 2 with row 0 executed
		// leave only the one on row 2. The filtered result is a new ArrayList.
		List<AskedForComment> comLst = getAskedForCommentIncludeExecuted();
		if (comLst.isEmpty()) {
			return comLst;
		}
		// 回答で完了したのは除外する
		final Set<Integer> rows = getWaitingPrincipalAndProxy().keySet();

		return Lists.newArrayList(Iterables.filter(comLst, new Predicate<AskedForComment>() {

			public boolean apply(AskedForComment input) {

				return rows.contains(input.getRowNumber());
			}
		}));
	}

	/**
	 * 修正依頼（修正回答で実行済みのも含まれる）
	 */
	public List<AskedForComment> getAskedForCommentIncludeExecuted() {
		// 修正依頼情報がなければ空リストを返す
		if (getCommentInfoSet() == null || getCommentInfoSet().size() == 0) {
			return Lists.newArrayList();
		}

		// Reached only when commentInfoSet has entries; otherwise stored requests are ignored.
		// Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
		AskedForComment[] comAry = WfXmlUtil.deserializeMapElements(getData(),
				AskedForComment.class);
		if (comAry == null || comAry.length == 0) {
			return Lists.newArrayList();
		}
		List<AskedForComment> comLst = Arrays.asList(comAry);

		return comLst;
	}

	// 実行済みも含むすべての修正依頼
	public List<AskedForComment> getAskedForCommentHistory() {
		// Reads stored requests without the commentInfoSet check, into a list that can grow.
		AskedForComment[] comAry = WfXmlUtil.deserializeMapElements(getData(), AskedForComment.class);
		List<AskedForComment> comLst = new ArrayList<AskedForComment>();
		for (int i = 0; comAry != null && i < comAry.length; i++) {
			comLst.add(comAry[i]);
		}
		return comLst;
	}

	/**
	 * 指定行の修正依頼を取得
	 *
	 * @param rowNumber
	 * @return
	 */
	public List<AskedForComment> getAskedForComment(int rowNumber) {
		// Filters by row number only, whether or not the row is still waiting.
		AskedForComment[] comAry = WfXmlUtil.deserializeMapElements(getData(), AskedForComment.class);
		List<AskedForComment> comLst = new ArrayList<AskedForComment>();
		for (int i = 0; comAry != null && i < comAry.length; i++) {
			if (comAry[i].getRowNumber() == rowNumber) {
				comLst.add(comAry[i]);
			}
		}
		return comLst;
	}

	public void setAskedForComment(List<AskedForComment> askedForComments) {
		// Replaces the whole stored request array with the given list.
		AskedForComment[] comArray = askedForComments.toArray(new AskedForComment[askedForComments
				.size()]);
		WfXmlUtil.serializeMapElement(getData(), AskedForComment.class, comArray);
	}

	/**
	 * 修正依頼情報を取得
	 */
	public List<AskedForCommentInfo> getAskedForCommentInfo() {
		// Sorted by id ascending, in a new list separate from the set.
		List<AskedForCommentInfo> lst = new ArrayList<AskedForCommentInfo>();
		lst.addAll(getCommentInfoSet());
		Collections.sort(lst, new Comparator<AskedForCommentInfo>() {

			public int compare(AskedForCommentInfo arg0, AskedForCommentInfo arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		});
		return lst;
	}

	/**
	 * 指定した行の修正依頼情報を取得
	 */
	public List<AskedForCommentInfo> getAskedForCommentInfo(int rowNumber) {
		// Entries for one row, taken from the in-memory set and sorted by id ascending.
		List<AskedForCommentInfo> list = new ArrayList<AskedForCommentInfo>();
		for (AskedForCommentInfo info : commentInfoSet) {
			if (info.getRowNumber() == rowNumber) {
				list.add(info);
			}
		}
		// ID 順にソート
		Collections.sort(list, new Comparator<AskedForCommentInfo>() {

			public int compare(AskedForCommentInfo arg0, AskedForCommentInfo arg1) {
				return arg0.getId().compareTo(arg1.getId());
			}
		});
		return list;
	}

	/**
	 * コメント回答の情報を取得（日付降順）
	 */
	public List<AskedForCommentInfo> getCommentAnswerByDescDate(int rowNumber) {
		// Only ANSWER entries of the row, newest comment date first, because the arguments are
		// swapped in CompareToBuilder to reverse the natural order.
		List<AskedForCommentInfo> list = new ArrayList<AskedForCommentInfo>();
		for (AskedForCommentInfo info : commentInfoSet) {
			if (info.getRowNumber() == rowNumber && "ANSWER".equals(info.getCommentType())) {
				list.add(info);
			}
		}
		// 回答日付の降順にソート
		Collections.sort(list, new Comparator<AskedForCommentInfo>() {

			public int compare(AskedForCommentInfo arg0, AskedForCommentInfo arg1) {
				CompareToBuilder builder = new CompareToBuilder();
				return builder.append(arg1.getCommentDate(), arg0.getCommentDate()).toComparison();
			}
		});
		return list;
	}

	/**
	 * 指定ユーザーが回答者となっている修正依頼の回答者情報を取得する
	 *
	 * @param commenterId
	 * @return
	 */
	public List<AskedForCommenter> getAskedForCommenter(int commenterId) {
		// Searches only waiting requests, so commenters on executed rows are not returned.
		List<AskedForCommenter> lst = new ArrayList<AskedForCommenter>();
		List<AskedForComment> askedForCommentList = getAskedForComment();
		for (AskedForComment askedForComment : askedForCommentList) {
			List<AskedForCommenter> commenters = askedForComment.getCommenters();
			for (AskedForCommenter commenter : commenters) {
				if (commenter.getCommenterId() == commenterId) {
					lst.add(commenter);
				}
			}
		}
		return lst;
	}

	/**
	 * 指定ユーザーが指定行の修正依頼の回答者か取得
	 *
	 * @param commenterId
	 * @param rowNumber
	 * @return
	 */
	public AskedForCommenter getAskedForCommenter(int commenterId, int rowNumber) {
		// Returns the first commenter matching both row and user among waiting requests, or null.
		List<AskedForComment> askedForCommentList = getAskedForComment();
		for (AskedForComment askedForComment : askedForCommentList) {
			List<AskedForCommenter> commenters = askedForComment.getCommenters();
			for (AskedForCommenter commenter : commenters) {
				if (commenter.getRowNumber() == rowNumber && commenter.getCommenterId() == commenterId) {
					return commenter;
				}
			}
		}
		return null;
	}

	/**
	 * 指定した行番号のコメント回答者を取得
	 *
	 * @param rowNumber
	 * @return
	 */
	public List<AskedForCommenter> getAskedForCommenterByRownumber(int rowNumber) {
		// Collects commenters of the row across all waiting requests.
		List<AskedForComment> askedForCommentList = getAskedForComment();
		List<AskedForCommenter> askedForCommenterList = new ArrayList<AskedForCommenter>();
		for (AskedForComment askedForComment : askedForCommentList) {
			List<AskedForCommenter> commenters = askedForComment.getCommenters();
			for (AskedForCommenter commenter : commenters) {
				if (commenter.getRowNumber() == rowNumber) {
					askedForCommenterList.add(commenter);
				}
			}
		}
		return askedForCommenterList;
	}

	/**
	 * 自身が対象の修正依頼情報の指定行のコメント情報を取得
	 *
	 * @param rowNumber
	 * @return
	 */
	public AskedForCommenter getMyAskedForCommenter(int rowNumber) {
		// Uses the request user's id from the session.
		Account account = SessionValidator.getRequestAccount();
		return getAskedForCommenter(account.getId(), rowNumber);
	}

	/**
	 * 自身に対するコメント依頼イベント情報を取得
	 *
	 * @return
	 */
	public List<AskedForCommenter> getAskedForCommenter() {
		// Uses the request user's id from the session.
		Account account = SessionValidator.getRequestAccount();
		return getAskedForCommenter(account.getId());
	}

	/**
	 * 修正依頼情報一覧から指定行の回答者を除く
	 *
	 * @param accountIdList
	 * @param rowNumber
	 */
	public void removeCommenters(List<Integer> accountIdList, int rowNumber) {
		// All comments are read, those on executed rows too, since setAskedForComment replaces the
		// whole stored array. Comments left without commenters are not written back.
		List<AskedForComment> askedForComment = getAskedForCommentHistory();
		List<AskedForComment> askedForCommentNew = new ArrayList<AskedForComment>();
		for (int i = 0; i < askedForComment.size(); i++) {
			AskedForComment comment = askedForComment.get(i);
			for (Integer account : accountIdList) {
				comment.removeCommenter(account, rowNumber);
			}
			if (comment.getCommenterList().size() > 0) {
				askedForCommentNew.add(comment);
			}
		}
		setAskedForComment(askedForCommentNew);
	}

	/**
	 * 回答対象のコメントに対する回答の実行権
	 *
	 * @param rowNumber
	 * @return
	 */
	public ExecutingStandpoint getCommentStandpoint(int rowNumber) {
		// Returns the first standpoint for this row, or null when the request user has none there.
		Account account = SessionValidator.getRequestAccount();
		List<ExecutingStandpoint> lst = ExecutingStandpoint.getCommentStandpointList(this, account);
		for (ExecutingStandpoint point : lst) {
			if (point.getRowNumber() == rowNumber) {
				return point;
			}
		}
		return null;
	}

	/**
	 * 修正依頼に含まれる行を選択する
	 *
	 * @return
	 */
	public List<Integer> getAskedForCommenterRownumbers() {
		// Row numbers in first-seen order, each listed once, and limited to waiting rows at the
		// commenter level as well.
		Set<Integer> rows = this.getWaitingPrincipalAndProxy().keySet();
		List<Integer> lst = new ArrayList<Integer>();
		List<AskedForComment> askedForCommentList = getAskedForComment();
		for (AskedForComment askedForComment : askedForCommentList) {
			List<AskedForCommenter> commenters = askedForComment.getCommenters();
			for (AskedForCommenter commenter : commenters) {
				if (!lst.contains(commenter.getRowNumber()) && rows.contains(commenter.getRowNumber())) {
					lst.add(commenter.getRowNumber());
				}
			}
		}
		return lst;
	}

	/**
	 * 指定した回答者のうち、この Activity のものについて依頼者を取得する。
	 *
	 * @param commenters
	 * @return
	 */
	public List<Account> getWaitingCommentAsker(List<AskedForCommenter> commenters) {
		// Keeps commenters whose activity id matches this activity's id and returns their
		// executors; a null argument gives an empty list.
		List<Account> lst = new ArrayList<Account>();
		if (commenters != null) {
			for (AskedForCommenter commenter : commenters) {
				if (commenter.getActivityId() == this.getId()) {
					lst.add(commenter.getExecutor());
				}
			}
		}
		return lst;
	}
}
