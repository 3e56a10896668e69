/*
 * Acts as a data filter that does not narrow items by field values but yields a constant TRUE or
 * FALSE condition for the current user. The result is TRUE when the cabinet's
 * GroupExpressionParser finds the session owner's account within groupExpression, and FALSE
 * otherwise. It has no stored cabinet, record list or audit data. Setters other than setId and
 * setGroupExpression throw UnsupportedOperationException, as do the getters for the cabinet, the
 * record list and the audit fields. Callers can rely on the id, groupExpression, the fixed name
 * and the condition method.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ログインユーザ判定による絞り込みを行うフィルター。
 *
 */
public class DataFilterLoginUser implements DataFilter {
	private static final Log log = LogFactory.getLog(DataFilterLoginUser.class);
	/**
	 * ログインユーザ判定フィルタのキー名
	 */
	public static final String LOGIN_USER = "LoginUser";

	/**
	 * このフィルタのID
	 */
	private int id;

	/**
	 * グループ配下かを判定する際に使用する式
	 */
	private String groupExpression;

	/**
	 * 利用できない。
	 * @return キャビネット
	 */
	@Override
	public SmartCabinet getCabinet(){
		// Throws because this filter is not bound to a cabinet; the cabinet to check against is
		// passed to getFormItemFilterCondition instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * 利用できない。
	 */
	@Override
	public void setCabinet(SmartCabinet _cabinet){
		throw new UnsupportedOperationException();
	}

	/**
	 * フィルタのIDを取得する。
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * フィルタのIDを設定する。
	 */
	@Override
	public void setId(int _id) {
		id = _id;
	}

	/**
	 * 固定文字列のフィルタ名を返す。
	 */
	@Override
	public String getName() {
		return "Login User Filter";
	}

	/**
	 * 利用できない。
	 */
	@Override
	public void setName(String _name) throws SmartCabinetException {
		throw new UnsupportedOperationException();
	}

	/**
	 * キーを持たないので、nullを返す。
	 */
	@Override
	public String getKey() {
		return null;
	}

	/**
	 * 利用できない。
	 */
	@Override
	public void setKey(String _key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 説明を持たないので、nullを返す。
	 */
	@Override
	public String getDescription() {
		return null;
	}

	/**
	 * 利用できない。
	 */
	@Override
	public void setDescription(String _description) {
		throw new UnsupportedOperationException();
	}

	/**
	 * 利用できない。条件は連結されない。
	 * @return 任意
	 */
	@Override
	public int getCondition() {
		// Returns 0, the same value as DataFilterImpl.COND_AND, even though there are no records
		// to join.
		return 0;
	}

	/**
	 * 利用できない。
	 */
	@Override
	public void setCondition(int condition) {
		throw new UnsupportedOperationException();
	}

	/**
	 * このフィルタは保有しない。
	 * @return 任意
	 */
	@Override
	public List<DataFilterRecord> getFilterRecordList() {
		// Throws instead of returning an empty list, so code that iterates getFilterRecordList on
		// any DataFilter must not be handed this filter; containsDeletedInfoColumn here avoids
		// calling it.
		throw new UnsupportedOperationException();
	}

	/**
	 * このフィルタは保有しない。例外をスローする。
	 */
	@Override
	public void removeFilterRecord(int id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * ログインユーザが条件に該当するかによって
	 * {@link FormItemFilterCondition#TRUE} か 
	 * {@link FormItemFilterCondition#FALSE} を返す。
	 *
	 * @param _finder FormItemFinder
	 * @param _session セッション
	 * @param _cab インテリジェントキャビネット
	 * @return TRUE or FALSE
	 */
	@Override
	public FormItemFilterCondition getFormItemFilterCondition(FormItemFinder _finder, Session _session, SmartCabinet _cab) {
		try{
			// Any exception, whether from the account lookup, a null cabinet or the parser, is
			// logged and the filter evaluates to FALSE, so a failed check excludes rather than
			// includes.
			Account account = Application.getHibikiApplication().getAccountManager().getAccountInstance(_session.getOwner());
			if(_cab.getGroupExpressionParser().indirectlyContainsAccount(groupExpression, account) ){
				return FormItemFilterCondition.TRUE;
			}
		} catch (Exception e) {
			log.error("failed to check FormItemFilterCondition for login user ", e);
		}
		return FormItemFilterCondition.FALSE;
	}

	/**
	 * 利用できない。
	 * @return 任意
	 */
	@Override
	public Date getUpdDate() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 利用できない。
	 * @return 任意
	 */
	@Override
	public int getUpdAccountId() {
		throw new UnsupportedOperationException();
	}


	/**
	 * 利用できない。
	 * @return 任意
	 */
	@Override
	public Account getUpdAccount() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 利用できない。
	 * @return 任意
	 */
	@Override
	public Date getRegDate() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 利用できない。
	 * @return 任意
	 */
	@Override
	public int getRegAccountId() {
		throw new UnsupportedOperationException();
	}

	/**
	 * 利用できない。
	 * @return 任意
	 */
	@Override
	public Account getRegAccount() {
		throw new UnsupportedOperationException();
	}

	/**
	 * グループ式を取得する。
	 * @return グループ式
	 */
	public String getGroupExpression() {
		return groupExpression;
	}

	/**
	 * グループ式を設定する。
	 * @param groupExpression グループ式
	 */
	public void setGroupExpression(String groupExpression) {
		// No validation is done here; the stored expression is handed to the parser unchanged on
		// each getFormItemFilterCondition call.
		this.groupExpression = groupExpression;
	}

	/**
	 * 常にfalseを返す。
	 */
	@Override
	public boolean isDeleted() {
		return false;
	}

	/**
	 * 定義ファイルを持たないので、nullを返す。
	 */
	@Override
	public String getDefinitionFilename() {
		return null;
	}

	/**
	 * 配下のレコードフィルターに削除情報カラムを含むか否か。
	 */
	@Override
	public boolean containsDeletedInfoColumn() {
		// Always returns false: recordList is a fresh empty list, so the else branch is taken and
		// the loop never runs.
		boolean result = false;
		// This filter holds no records, and getFilterRecordList throws for it.
		List<DataFilterRecord> recordList = Lists.newArrayList();
		if(recordList != null && !recordList.isEmpty()){
			for(DataFilterRecord record : recordList){
					List<String> deletedInfoColumnKeys = Lists.newArrayList("delFlag", "delAccount", "delDate");
					 if(record.getType() == DataFilterRecord.COMMON_INFO 
							 && deletedInfoColumnKeys.contains(record.getKey())){
						return true;
					 }
			}
		} else {
			return false;
		}
		return result;
	}

}
