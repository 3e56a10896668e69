/*
 * Search condition for a choice item: a set of selected choice IDs combined by a method, either
 * OR, AND, EMPTY or NONE. When there is no sort order and few enough IDs are selected, find hands
 * OR and AND searches to finders built by ChoiceDataDAO. Every other case uses the
 * SubsetDataFinder path, which reads rows through prepareSqlAndBindsForQueryRunner and orders them
 * with getComparable. matches applies the same methods to one record in memory, and
 * setQueryCondition turns the condition into a document-search condition.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryConverter;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.dao.ChoiceDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 選択肢項目一覧検索条件用データクラス
 */
public class ChoiceDataFinder extends SubsetDataFinder {
	public ChoiceDataFinder(String method){
		setMethod(method);
	}
	public ChoiceDataFinder(){
		// Without an argument, the method defaults to OR.
		setMethod("OR");
	}

	/**
	 * Sort key for each ID. While it is null, getComparable uses the ID itself.
	 */
	Map<Long, Comparable> orderMap = null;
	public void setOrderMap(Map<Long, Comparable> orderMap){
		this.orderMap = orderMap;
	}
	
	@Override
	protected void prepareSqlAndBindsForQueryRunner(StringBuilder sqlbuf, List<Object> binds, Long fromRecId,
			Long toRecId, DelFlag delFlag) {
		// Reads only rows with VER=0. A deletion flag of DELETED selects DEL_FLAG=1, and any other
		// flag selects 0.
		sqlbuf.append("SELECT DB_ID,RECORD_ID,INDX AS MYVAL FROM ");
		sqlbuf.append(getTableName());
		sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
		sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);

		//アイテムIDが設定されている場合
		if(getItemId() > 0){
			// The item filter is added only when the item ID is positive; zero or below searches
			// every item.
			sqlbuf.append(" AND ITEM_ID=?");
			binds.add(new Integer(getItemId()));
		}
		// データレコードID指定があれば
		if (fromRecId != null) {
			// Both record bounds are inclusive, and each is added only when it is given.
			sqlbuf.append(" AND RECORD_ID >= ? ");
			binds.add(fromRecId);
		}
		if (toRecId != null) {
			sqlbuf.append(" AND RECORD_ID <= ? ");
			binds.add(toRecId);
		}
		
		// 選択肢項目のデータ種別
		sqlbuf.append(" AND DATA_TYPE=?");
		// The data type is bound as a parameter, in the same order as the placeholder is appended.
		binds.add(new Integer(5));

		// Rows come back grouped by DB_ID, then in record order.
		sqlbuf.append(" ORDER BY DB_ID, RECORD_ID");
	}

	@Override
	protected Comparable getComparable(Long id, DatabaseSession db) {
		if (orderMap == null) {
			return id;
		}
		// An ID that is not in orderMap gets a null sort key.
		return orderMap.get(id);
	}
	
	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db, Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		/*
		 * ソート指定がないなら検索条件の作成
		 * selectedのサイズがmaxSelectedを越えていない場合は条件SQLを都度作成。
		 */
		if (order == null  && selected != null && (selected.size() < getMaxSelected())){
			// This path needs no sort order, a non-null selection, and strictly fewer IDs than
			// getMaxSelected. For example, a maximum of 10 with 3 IDs and OR uses the OR finder.
			// EMPTY and NONE always go to super.find.
			if(getMethod().equals("OR")){
				return ChoiceDataDAO.singleton.createFormItemFinder_OR(
						getItemId(), getDefId(), getSmartCabinet(), selected, delFlag)
							.find(account, db, fromRecId, toRecId, delFlag);
			}else if(getMethod().equals("AND")){
				return ChoiceDataDAO.singleton.createFormItemFinder_AND(
						getItemId(), getDefId(), getSmartCabinet(), selected, delFlag)
							.find(account, db, fromRecId, toRecId, delFlag);
			}
		}
		return super.find(account, db, fromRecId, toRecId, delFlag);

	}
	
	@Override
	public boolean matches(DatabaseSession db, DataRecord record, Account account) throws SmartCabinetException {
		FormItemData data = record.getData(this.getItemId());
		String method = getMethod();
		// Data that is not a ChoiceData, including a missing item, never matches.
		if(data instanceof ChoiceData){
			Set<Long> members = ((ChoiceData)data).getSelectedMap().keySet();
			// A record with no choices selected matches only EMPTY or NONE.
			if (members == null || members.isEmpty()) { // 選択肢指定のない項目の場合、empty又はnoneであればtrue、他はfalse
				if ("EMPTY".equals(method) || "NONE".equals(method)) {
					return true;
				}
				return false;
			}
			
			// Example with selected {1,2}: members {2,5} match OR but not AND or NONE; members
			// {1,2,7} match OR and AND. EMPTY with a non-empty selection, or any other method,
			// falls through to false.
			if ("OR".equals(method)) {
				return CollectionUtils.containsAny(selected, members);
			} else if ("AND".equals(method)) {
				return members.containsAll(selected);
			} else if ("NONE".equals(method)) {
				return !CollectionUtils.containsAny(selected, members);
			}
		}
		return false;
	}

	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// AND条件かOR条件か設定
		MatchMode matchMode = StringUtils.equalsIgnoreCase(this.getMethod(), "and") ? MatchMode.ALL : MatchMode.ONE;
		// The item ID is passed as a string, and the selected Long IDs are converted to ints for
		// the document query.
		cond.withChoices(String.valueOf(this.getItemId()), matchMode, DocumentQueryConverter.longToInt(this.getSelected()));
	}

}
