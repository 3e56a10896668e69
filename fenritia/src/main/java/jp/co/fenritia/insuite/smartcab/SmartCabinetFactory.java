package jp.co.fenritia.insuite.smartcab;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * スマートキャビネット・ファクトリ・インターフェイス
 * 
 *
 */
public interface SmartCabinetFactory
{
	public SmartCabinet		createInstance();
	/**
	 * load and save declare Exception, so callers need broader handling than for deleteCabinet,
	 * which throws only SmartCabinetException.
	 */
	public SmartCabinet		loadCabinet(long id) throws Exception;
	public SmartCabinet		loadCabinet(DatabaseSession db, long id) throws Exception;
	/**
	 * smfの新規保存用インターフェイス
	 * @param cab
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public long saveCabinet(SmartCabinet cab,Account user) throws Exception;
	
	/**
	 * smfの新規保存用インターフェイス
	 * @param db
	 * @param cab
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public long saveCabinet(DatabaseSession db, SmartCabinet cab,Account user) throws Exception;
	/**
	 * Each operation has an overload that takes an explicit DatabaseSession.
	 */
	public void deleteCabinet(SmartCabinet cab,Account user) throws SmartCabinetException;
	public void deleteCabinet(DatabaseSession db, SmartCabinet cab,Account user) throws SmartCabinetException;
}
