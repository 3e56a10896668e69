/*
 * Saves MySearchSettings and loads them by binder id, owner id and type, through a database
 * session that the caller passes in; both operations report failures as SQLException.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch;

import java.sql.SQLException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * 処理設定DAO
 *
 */
public interface MySearchSettingsDAO {
	
	void save(DatabaseSessionQueryRunner queryRunner, MySearchSettings settings,
			Account user) throws SQLException;
	
	MySearchSettings load(DatabaseSessionQueryRunner queryRunner,
			long binerId, int ownerId, MySearchSettings.MySearchSettingsType type) throws SQLException;

}
