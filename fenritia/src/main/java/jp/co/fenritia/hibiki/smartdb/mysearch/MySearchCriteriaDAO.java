package jp.co.fenritia.hibiki.smartdb.mysearch;

import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * 検索条件DAO
 *
 */
public interface MySearchCriteriaDAO {
		
	/**
	 * 保存
	 * @param sbQueryRunner
	 * @param criteriaList
	 * @param user
	 * @throws Exception
	 */
	void save(DatabaseSessionQueryRunner sbQueryRunner, List<MySearchCriteria> criteriaList,
            Account user) throws Exception;
	
	/**
	 * バインダ配下の全検索条件を取得
	 * @param sbQueryRunner
	 * @param binderId
	 * @param ownerId
	 * @param type
	 * @param criteriaSortFlag
	 * @param searchSettingFlag
	 * @return
	 * @throws Exception
	 */
	List<MySearchCriteria> find(DatabaseSessionQueryRunner sbQueryRunner,
            long binderId, int ownerId, MySearchCriteria.MySearchCriteriaType type,
            boolean criteriaSortFlag, boolean searchSettingFlag) throws Exception;
	
	/**
	 * ユーザ検索条件取得
	 *
	 * @param sbQueryRunner
	 * @param type
	 * @param criteriaId
	 * @param searchSettingFlg
	 * @return
	 */
	MySearchCriteria load(DatabaseSessionQueryRunner sbQueryRunner,
            MySearchCriteria.MySearchCriteriaType type, long criteriaId, boolean searchSettingFlg) throws Exception;
}
