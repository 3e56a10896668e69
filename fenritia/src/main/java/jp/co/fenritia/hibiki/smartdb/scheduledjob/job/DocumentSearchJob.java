/*
 * Abstract base for scheduled jobs that act on one binder's documents, chosen by saved filters and
 * by a deletion status fixed by the subclass. Filter settings are read from the edit form, checked
 * by validate, stored and restored through getProps and setProps, and then drive
 * getTargetDocuments. getTargetDocuments confirms every selected filter still exists, then
 * searches as the executor through a standalone SmartdbAPI whose thread-local values are cleared
 * afterwards, returning record IDs in ascending order. prepareEdit publishes the filters that may
 * be chosen, leaving out deleted-type filters when the job targets active documents.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;

/**
 * 対象文書を検索するジョブ。
 * 
 */
public abstract class DocumentSearchJob extends SingleBinderJob {
	
   /**
    * コンストラクタ。
    * 
    * @param delFlag 文書のステータス。
    */
  public DocumentSearchJob(DelFlag delFlag) {
     // The field is set before the null check, but the thrown exception means no instance with a
     // null flag is ever returned.
     this.delFlag = delFlag;
     if (delFlag == null) {
         throw new RuntimeException("DelFlag should not be null.");
     }
  }
   
	
	/** フィルタ条件 */
	protected FilterCondition filterCondition = new FilterCondition();
	
	/**
	 * Used as the status condition of every search and to choose which filters prepareEdit offers.
	 */
	protected final DelFlag delFlag;
	
	@Override
	public void parseHttpParameters(HttpServletRequest request) {
		
		// Integer.parseInt below throws NumberFormatException when filterOperator is missing or
		// not numeric, so the form must always send it.
		super.parseHttpParameters(request);
		
		// フィルタ条件（フィルタの組み合わせ）
		this.filterCondition.setFilterOperator(
				Integer.parseInt(request.getParameter("filterOperator")));//NOI18N
		
		// フィルタ条件（選択したフィルタIDリスト）
		String[] filterIds = request.getParameterValues("selectedFilters");//NOI18N
		// With no filters selected the list keeps its previous value, which validate then reports
		// as empty.
		if (filterIds != null) {
			this.filterCondition.setFilterIdList(Joiner.on(",").join(filterIds));
		}
	}

	@Override
	public ActionMessages validate() throws Exception {
		
		ActionMessages messages = super.validate();
		
		// フィルタは必須
		if (this.filterCondition.getFilterIdList().isEmpty()) {
			// At least one filter is required; without one the search would not be narrowed by any
			// filter.
			messages.add("DocumentSearchJob.filter",//NOI18N
					new HibikiActionMessage("ScheduledJob.job.DocumentSearchJob.message.filter.empty",//NOI18N
							"ScheduledJob"));//NOI18N
		}
		
		return messages;
	}

	@Override
	public JSONObject getProps() {
		
		// The keys written here must match the ones setProps reads back with getInt and getString.
		JSONObject props = super.getProps();
		
		// フィルタ条件（フィルタの組み合わせ）
		props.put("filterOperator", this.filterCondition.getFilterOperator());//NOI18N
		
		// フィルタ条件（選択したフィルタIDリスト）
		props.put("filterIds", this.filterCondition.getFilterIdListAsString());//NOI18N
		
		return props;
	}
	
	@Override
	public void setProps(JSONObject props) {
		
		super.setProps(props);
		
		// フィルタ条件
		this.filterCondition.setFilterOperator(props.getInt("filterOperator"));//NOI18N
		this.filterCondition.setFilterIdList(props.getString("filterIds"));//NOI18N
	}
	
	/**
	 * このジョブで対象文書IDリストを取得する。
	 * <p><ul>
	 * <li>フィルタに一致する文書を検索する。
	 * <li>フィルタに一致する文書が存在しない場合は空リストを返す。
	 * <li>下記ケースの場合は {@code Exception} が投げられる。
	 *   <ul>
	 *   <li>フィルタが存在しない、または削除済みの場合
	 *   <li>実行ユーザを取得できない場合
	 *   </ul>
	 * </ul>
	 * </p>
	 * 
	 * @param context ジョブコンテキスト。
	 * @return 対象文書IDリスト。
	 * @throws Exception
	 */
	public List<Long> getTargetDocuments(JobExecutionContext context) throws Exception {
		
		// Filters are checked before the executor lookup and search, so a missing or deleted
		// filter fails the job first.
		checkFilters();
		
		Account executor = null;
		try {
			executor = Application.getHibikiApplication().getAccountManager().getAccountInstance(context.getExecutor().getId());
		} catch (Exception e) {
			throw new Exception("failed to get executor.", e);
		}
		
		// 実行ユーザをセッションユーザとして SmartdbAPI にセットする
		SmartdbAPI api = SmartdbAPI.getStandaloneSmartdbAPI(); 
		try {
			// The executor becomes the session user, so the search sees documents as that account
			// would; finally clears the thread-local values even when the search throws.
			api.setSessionUser(SmartdbAPI.getAccount(executor.getId()));
			return doSearch(api, executor);
		} finally {
			api.clearThreadLocalValues();
		}
		
	}

	private List<Long> doSearch(SmartdbAPI api, Account executor) throws BinderException, SmartCabinetException, Exception {

		Binder binder = this.getBinder();
		DocumentManager docManager = api.getDocumentManager();
		List<Integer> filterIds = this.filterCondition.getFilterIdList();

		// 文書のステータス、バインダーIDにより、基本の検索条件を組み立てる
		DocumentSearchCondition condition = docManager.createDocumentSearchCondition();
		// Every search is limited to this job's deletion status and to the configured binder,
		// whatever filters are added.
		condition.withDelFlag(delFlag);		
		condition.withBinderId(binder.getId());
		
		// フィルタの組み合わせが 0 の場合は OR 条件、それ以外は AND 条件
		if (this.filterCondition.getFilterOperator() != 0) {
			// AND条件の場合はフィルタをそのまま追加する
			for (int filterId : filterIds) {
				// Operator non-zero: all filters go onto one condition, so a document must match
				// each of them.
				condition.withFilter(filterId);
			}
		}
		else {
			// OR条件の場合はフィルタごとの条件を OR で結合する
			List<DocumentSearchCondition> filterConditionList = Lists.newArrayList();
			for (int filterId : filterIds) {
				DocumentSearchCondition filterCondition = docManager.createDocumentSearchCondition();
				filterCondition.withFilter(filterId);
				filterConditionList.add(filterCondition);
			}
			// Operator zero: one condition per filter joined with OR, e.g. filters 3 and 7 match
			// documents passing either one.
			DocumentSearchCondition orCondition = docManager.orCondition(filterConditionList.toArray(new DocumentSearchCondition[filterConditionList.size()]));
			condition.withSearchCondition(orCondition);
		}

		List<Long> docIds = Lists.newArrayList();
		
		// Results are ordered by record ID ascending, and each record ID is turned into a Long for
		// the caller.
		SortDocumentsBy sortDocBy = new SortDocumentsBy(BasicInfo.RECORD_ID, HbkCriteria.SortType.ASC);
		for(APIDocument apiDoc : docManager.getSearchResult(condition, sortDocBy, 0, null)) {
			docIds.add(Long.valueOf(apiDoc.getRecordId()));
		}
		return docIds;
	}
	
	private void checkFilters() throws Exception {
		
		Binder binder = getBinder();
		SmartCabinet cabinet = binder.getSmartCabinet();
		
		DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
		DataFilter df = null;
		for (Integer filterId: filterCondition.getFilterIdList()) {
			df = dataFilterFactory.load(cabinet, filterId.intValue());
			// A filter that no longer loads or is marked deleted stops the job, naming its ID in
			// the message.
			if(df == null || df.isDeleted()) {
				throw new Exception("Filter is not found.(filterId=" + filterId + ")");
			}
		}
	}
	
	@Override
	public void prepareEdit() throws Exception {
		
		Binder binder = getBinder();
		SmartCabinet cabinet = binder.getSmartCabinet();
		
		DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
		List<? extends DataFilter> filters = null;
		// For active-document jobs the list omits deleted-type filters; any other status offers
		// all filters of the cabinet.
		if (DelFlag.ACTIVE.equals(this.delFlag)) {
			// 削除済みタイプのフィルタを除外する
		    filters = dataFilterFactory.getFiltersWithoutDelTypeRecord(cabinet);
		}
		else {
		    filters = dataFilterFactory.getAllFilters(cabinet);
		}
		
		HttpServletRequest request = SessionValidator.getRequestContext();
		// The list is exposed to the edit screen as the request attribute availableFilters.
		request.setAttribute("availableFilters", filters);
	}

	/**
	 * @return filterCondition
	 * 
	 */
	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	/**
	 * @param filterCondition セットする filterCondition
	 * 
	 */
	public void setFilterCondition(FilterCondition filterCondition) {
		// Replaces the whole condition object, so both the operator and the filter IDs come from
		// the new value.
		this.filterCondition = filterCondition;
	}
}
