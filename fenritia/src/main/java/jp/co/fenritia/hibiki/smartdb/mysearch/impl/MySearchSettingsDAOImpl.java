/*
 * Stores and reads per-owner, per-binder search settings in TBL_BRD_MYSEARCH_SETTINGS. Save
 * chooses between insert and update from the state of the settings object. Load maps the single
 * matching row back into a settings instance built by MySearchSettingsManager. Settings parameters
 * are kept as JSON text, and dates go through DateUtil's serialized string form.
 */
package jp.co.fenritia.hibiki.smartdb.mysearch.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettings;
import jp.co.fenritia.hibiki.smartdb.mysearch.MySearchSettingsDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import net.sf.json.JSONObject;

import org.apache.commons.dbutils.ResultSetHandler;

public class MySearchSettingsDAOImpl implements MySearchSettingsDAO {

    @Override
    public void save(DatabaseSessionQueryRunner q,
                     MySearchSettings setting,
                     Account account) throws SQLException {
        String sqlInsert = "INSERT INTO TBL_BRD_MYSEARCH_SETTINGS (OWNER_ID,BINDER_ID,TYPE,SETTING_PARAMS,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE) VALUES (?,?,?,?,?,?,?,?)";
        String sqlUpdater = "UPDATE TBL_BRD_MYSEARCH_SETTINGS SET SETTING_PARAMS = ? , UPD_ACCOUNT = ? , UPD_DATE = ? WHERE OWNER_ID = ? AND BINDER_ID = ? AND TYPE =? AND DEL_FLAG = 0";
        Date now = new Date();
        // A registering account of 0 marks settings that were never stored, because loaded rows
        // carry REG_ACCOUNT. On insert the same account and timestamp fill both the registration
        // and the update columns.
        if (setting.getRegAccountId() == 0) {
            q.update(sqlInsert, new Object[]{
                    setting.getOwnerId(),
                    setting.getBinderId(),
                    setting.getType().toString(),
                    setting.getSettingParams().toString(),
                    account.getId(),
                    DateUtil.serializeDate(now),
                    account.getId(),
                    DateUtil.serializeDate(now),
            });
        } else if (setting.isEditFlag()) {
            // The update runs only when the edit flag is set; stored settings without that flag
            // cause no statement at all. Only rows with DEL_FLAG 0 are changed.
            q.update(sqlUpdater, new Object[]{
                    setting.getSettingParams().toString(),
                    account.getId(),
                    DateUtil.serializeDate(now),
                    setting.getOwnerId(),
                    setting.getBinderId(),
                    setting.getType().toString()
            });
        }
    }

    @Override
    public MySearchSettings load(DatabaseSessionQueryRunner q, long binderId,
                                 int ownerId,
                                 MySearchSettings.MySearchSettingsType type) throws SQLException {
        // The table's primary key on owner, binder and type allows at most one row. This select
        // has no DEL_FLAG condition, unlike the update.
        String sql = "SELECT OWNER_ID,BINDER_ID,TYPE,SETTING_PARAMS,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE FROM TBL_BRD_MYSEARCH_SETTINGS WHERE OWNER_ID = ? AND BINDER_ID = ? AND TYPE =?";
        return q.query(sql, getHandler(type), new Object[]{
                ownerId, binderId, type.toString(),
        });
    }

    /**
     * Reads only the first row and returns null when there is none, so callers must handle a
     * missing setting.
     */
    private ResultSetHandler<MySearchSettings> getHandler(final MySearchSettings.MySearchSettingsType type) {
        return new ResultSetHandler<MySearchSettings>() {
            @Override
            public MySearchSettings handle(ResultSet rset) throws SQLException {
                if (rset.next()) {
                    return parseResultSetToMySearchSettings(rset, type);
                }
                return null;
            }
        };
    }

    /**
     * Dates are parsed from the strings that save wrote with serializeDate. The type is taken from
     * the argument rather than from the TYPE column.
     */
    private MySearchSettings parseResultSetToMySearchSettings(ResultSet rset,
                                                              MySearchSettings.MySearchSettingsType type) throws SQLException {
        MySearchSettings result = MySearchSettingsManager.create(type);
        result.setBinderId(rset.getLong("BINDER_ID"));
        result.setOwnerId(rset.getInt("OWNER_ID"));
        result.setSettingParams(JSONObject.fromString(rset.getString("SETTING_PARAMS")));
        result.setRegAccountId(rset.getInt("REG_ACCOUNT"));
        result.setRegDate(DateUtil.parseDateString(rset.getString("REG_DATE")));
        result.setUpdAccountId(rset.getInt("UPD_ACCOUNT"));
        result.setUpdDate(DateUtil.parseDateString(rset.getString("UPD_DATE")));
        result.setType(type);
        return result;
    }

}
