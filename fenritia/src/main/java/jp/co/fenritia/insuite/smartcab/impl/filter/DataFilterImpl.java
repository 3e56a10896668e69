/*
 * Holds one stored data filter for a cabinet: its name, description, display order, audit fields
 * and an ordered list of record filters, each of which can contribute one search condition.
 * getFormItemFilterCondition turns those records into a single finder criteria, joined by AND or
 * OR according to condition. Callers therefore fill the record list first and then ask for the
 * criteria for each search. Persistence goes through DataFilterDAO via the save, delete and
 * in-view check methods. compareTo orders filters by sortOrder and then by name.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataFilterImpl implements DataFilter, Comparable<DataFilterImpl> {
	private static Log log = LogFactory.getLog(DataFilterImpl.class);

	private int id = 0;
	/**
	 *  表示順。
	 */
	private int sortOrder = 0;

	private String definitionFilename = null;

	/**
	 * フィルタ名称。
	 */
	private String name = null;
	
	private String description = null;
	
	/**
	 * フィルタ要素中のどの条件を利用するかを表す。
	 * {@link #COND_AND}か{@link #COND_OR}を指定する。
	 */
	private int condition = 0;
	
	/**
	 * すべての条件を満たす (AND)。
	 */
	public static final int COND_AND = 0;

	/**
	 * いずれかの条件を満たす (OR)。
	 */
	public static final int COND_OR = 1;

	private Date updDate = null;
	private int updAccountId = 0;
	private Date regDate = null;
	private int regAccountId = 0;
	
	private boolean deleted = false;

	/**
	 * The list is final, so getFilterRecordList hands out this live list and callers add records
	 * to it directly; every loop in this class skips null entries.
	 */
	private final List<DataFilterRecord> filterRecordList = new ArrayList<DataFilterRecord>();
	
	private int nextRecordId = 0;

	private SmartCabinet cabinet = null;

	private String key;
	
	/**
	 * @return 固有の id
	 */
	@Override
	public int getId(){ return id; }
	@Override
	public void setId(int _id){ id = _id; }
	public int getNextRecordId(){ return nextRecordId; }
	public void setNextRecordId(int _nextRecordId){ nextRecordId = _nextRecordId; }

	public int getSortOrder(){ return sortOrder; }
	public void setSortOrder(int _sortOrder){ sortOrder = _sortOrder; }

	/**
	 * フィルタのファイル名を返す。
	 *
	 * @return ファイル名
	 */
	@Override
	public String getDefinitionFilename(){ return definitionFilename; }
	public void setDefinitionFilename(String _filename){ definitionFilename = _filename; }
	
	@Override
	public SmartCabinet getCabinet(){ return cabinet; }
	@Override
	public void setCabinet(SmartCabinet _cabinet){ cabinet = _cabinet; }

	@Override
	public String getName(){ return name; }
	@Override
	public void setName(String _name) throws SmartCabinetException {
		// Valid names are stored trimmed by StringUtil.wtrim. A null or blank name is still stored
		// exactly as given and then rejected with SmartCabinetException(98), so the field keeps
		// the rejected value after the throw.
		if(_name != null){
			if(StringUtil.wtrim(_name).length() != 0){
				name = StringUtil.wtrim(_name);
				return;
			}
		}
		name = _name;
		throw new SmartCabinetException(98);
	}

	@Override
	public String getDescription(){ return description; }
	@Override
	public void setDescription(String _description){ description = _description; }


	@Override
	public int getCondition(){ return condition; }
	@Override
	public void setCondition(int _condition){ condition = _condition; }

	@Override
	public List<DataFilterRecord> getFilterRecordList(){ return filterRecordList; }

	@Override
	public void removeFilterRecord(int _id){
		// Only the first record with a matching id is removed. The break right after remove stops
		// the for-each iterator from advancing over the modified list, which would throw
		// ConcurrentModificationException.
		for(DataFilterRecord r : filterRecordList){
			if(r == null)
				continue;
			if(r.getId() == _id){
				filterRecordList.remove(r);
				break;
			}
		}
	}

	/**
	 * FormItemFinderからfilterを利用するためのworkerを作り出す。
	 *
	 * @param _formItemFinder ファインダー
	 * @param _session セッション
	 * @param _cab インテリジェントキャビネット
	 * @return ファインダーフィルタ
	 */
	@Override
	public FormItemFilterCondition getFormItemFilterCondition(FormItemFinder _formItemFinder, Session _session, SmartCabinet _cab){
		// l stays 0 unless trace logging is on, so the elapsed time in the finally block is
		// computed only when it will be logged.
		long l = 0;
		if(log.isTraceEnabled())
			l = System.currentTimeMillis();
		try{
			// Any condition value other than COND_AND, not only COND_OR, produces an OR criteria.
			String method = (condition == COND_AND)? "AND" : "OR";
			FormItemFinderCriteria cri = _formItemFinder.createCriteria(method);
			for(DataFilterRecord fr : filterRecordList){
				if(fr != null){
					FormItemFinderCondition c = fr.getFormItemFinderWorkers(_formItemFinder, _session, _cab);
					// A record that returns no condition is left out instead of failing the whole
					// filter; if every record is left out, the criteria has no conditions added.
					if(c != null){
						cri.addCondition(c);
					}
					else {
						log.info("Filter " + fr.getKey() + " not implemented yet.");
					}
				}
			}
			return cri;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
			return null;
		}
		finally {
			if(log.isTraceEnabled())
				log.trace("#getFormItemFilterCondition() took " + (new Long(System.currentTimeMillis() - l).toString()) + "[ms]");
		}
	}

	@Override
	public Date getUpdDate(){ return updDate; }
	public void setUpdDate(Date _updDate){ updDate = _updDate; }
	@Override
	public int getUpdAccountId(){ return updAccountId; }
	public void setUpdAccountId(int _updAccountId){ updAccountId = _updAccountId; }
	@Override
	public Account getUpdAccount(){
		// The account is looked up again on each call. Any lookup failure is swallowed and gives
		// null, so callers must handle a missing account.
		try{
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(updAccountId);
		}
		catch(Exception e){
			return null;
		}
	}
	@Override
	public Date getRegDate(){ return regDate; }
	public void setRegDate(Date _regDate){ regDate = _regDate; }
	@Override
	public int getRegAccountId(){ return regAccountId; }
	public void setRegAccountId(int _regAccountId){ regAccountId = _regAccountId; }
	@Override
	public Account getRegAccount(){
		try{
			return Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccountId);
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * A SmartCabinetException from the DAO passes through unchanged and every other exception is
	 * wrapped, so callers only ever see SmartCabinetException.
	 */
	protected void save(Account _updAccount) throws SmartCabinetException {
		try{
			DataFilterDAO.saveDataFilter(this, _updAccount);
		}
		catch(Exception e){
			if(e instanceof SmartCabinetException)
				throw (SmartCabinetException) e;
			throw new SmartCabinetException(e);
		}
	}
	
	protected void save(String _absoluteFilename, Account _updAccount) throws SmartCabinetException {
		DataFilterDAO.saveDataFilter(this, _absoluteFilename, _updAccount);
	}

	/**
	 * このフィルタを削除する。
	 * @param cabinet
	 * @param updAccount
	 * @throws Exception
	 */
	protected void delete(SmartCabinet cabinet, Account updAccount) throws Exception{
		DataFilterDAO.deleteDataFilter(this, updAccount);
	}

	/**
	 * このフィルタは利用されているか。
	 *
	 * @param cabinet キャビネット
	 * @param updAccount アカウント
	 * @return フィルタが利用されていればtrue
	 * @throws Exception 実行例外
	 */
	protected boolean isUsingInView(SmartCabinet cabinet, Account updAccount) throws Exception {
		return DataFilterDAO.isUsingInView(this, cabinet);
	}

	public DataFilterImpl(SmartCabinet cabinet){
		this.setCabinet(cabinet);
	}


	/**
	 * 表示の優先順位判定を行うことでソートする。
	 */
	@Override
	public int compareTo(DataFilterImpl dataFilter) {
		// Ties on sortOrder fall back to name. For example, orders 3 and 5 give -2, while equal
		// orders with names "A" and "B" give a negative result; if either name is null, the tie
		// stays 0.
		int cmp = sortOrder - dataFilter.getSortOrder();
		if(cmp == 0){
			String n1 = name;
			String n2 = dataFilter.getName();
			if(n1 != null && n2 != null)
				return n1.compareTo(n2);
		}
		return cmp;
	}

	protected void setDeleted(boolean deleted) { this.deleted = deleted; }

	@Override
	public boolean isDeleted() { return deleted; }

	/**
	 * キーを取得する
	 * @return key キー文字列
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * キー文字列を設定する。
	 *
	 * @param key キー文字列
	 */
	@Override
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 配下のレコードフィルターに削除情報カラムを含むか否か。
	 */
	@Override
	public boolean containsDeletedInfoColumn() {
		// Returns true as soon as any COMMON_INFO record has the key delFlag, delAccount or
		// delDate; a null or empty list gives false.
		boolean result = false;
		List<DataFilterRecord> recordList = this.getFilterRecordList();
		if(recordList != null && !recordList.isEmpty()){
			for(DataFilterRecord record : recordList){
				List<String> deletedInfoColumnKeys = Lists.newArrayList("delFlag", "delAccount", "delDate");
				 if(record != null && record.getType() == DataFilterRecord.COMMON_INFO
						 && deletedInfoColumnKeys.contains(record.getKey())){
					return true;
				 }
			}
		}else {
			return false;
		}
		return result;
	}
}
