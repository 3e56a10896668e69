/*
 * Loads process definitions by id in one query, left-joining each to its optional SmartDB binder
 * row, and maps each row to a WfProcessDefinition. Rows are first gathered into a map keyed by
 * definition id. They are then read back in the order of the requested ids, so the list returned
 * runs parallel to the input. All database access goes through a DatabaseSessionQueryRunner
 * wrapped around the given session.
 */
package jp.co.fenritia.hibiki.workflow.process.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

/**
 * プロセスを定義用DAO classes
 * 
 */
public class ProcessDefinitionDAO {
    /**
     * 
     * プロセスを定義ID群によって、プロセスを定義を取得する。
     * 
     * @param defIds 　プロセスを定義ID群
     * @param db データベース接続
     * @return 　プロセスを定義群
     * @throws SQLException
     * 
     */
    public List<WfProcessDefinition> loadProcessDefinition(List<Long> defIds, DatabaseSession db) throws SQLException {
        List<Object> binds = Lists.newArrayList();
        List<String> flds = Lists.newArrayList();
        flds.add("proc.def_prc_id");
        flds.add("proc.account_set_id");
        flds.add("proc.actv_set_id");
        flds.add("proc.arw_set_id");
        flds.add("proc.prc_close_date");
        flds.add("proc.prc_memo");
        flds.add("proc.prc_no");
        flds.add("proc.prc_open_date");
        flds.add("proc.prc_open_status");
        flds.add("proc.opt_lock");
        flds.add("proc.pvar_set_id");
        flds.add("proc.prc_phonetic_title");
        flds.add("proc.reg_date");
        flds.add("proc.reg_mid");
        flds.add("proc.prc_rev");
        flds.add("proc.prc_rev_status");
        flds.add("proc.prc_send_mail");
        flds.add("proc.prc_title");
        flds.add("proc.upd_date");
        flds.add("proc.upd_mid");
        flds.add("proc.prc_used");
        flds.add("sdb.binder_id");
        flds.add("sdb.data");

        // WhereinClipper builds the WHERE condition on proc.def_prc_id for the id list and
        // collects its bind values in binds, which the query below uses. The left join keeps
        // definitions that have no SmartDB row, and their binder columns come back null.
        String sql = String.format(
                "select %s from tbl_wf_def_prc proc left join tbl_wf_def_prc_smartdb sdb on proc.def_prc_id = sdb.def_prc_id where %s",
                Joiner.on(", ").join(flds),
                WhereinClipper.singleton.makeSQL(defIds, "proc.def_prc_id", binds));

        Map<Long, WfProcessDefinition> mapResult = new DatabaseSessionQueryRunner(db)
                .query(sql,
                        new ResultSetHandler<Map<Long, WfProcessDefinition>>() {
                            // The map belongs to the anonymous handler, which is created anew on
                            // each call, so results do not carry over between calls. If several
                            // rows share one def_prc_id, the last one read wins.
                            Map<Long, WfProcessDefinition> results = Maps.newHashMap();

                            @Override
                            public Map<Long, WfProcessDefinition> handle(ResultSet rs) throws SQLException {
                                while (rs.next()) {
                                    results.put(
                                            rs.getLong("def_prc_id"),
                                            convertToProcessDefinitionObject(rs));
                                }
                                return results;
                            }
                        },
                        binds.toArray());

        List<WfProcessDefinition> result = Lists.newArrayList();

        // Rebuilds the list in defIds order. An id with no row gives a null entry, and an id
        // listed twice gives the same object twice.
        for (Long id : defIds) {
            result.add(mapResult.get(id));
        }

        return result;

    }

    /**
     * 
     * 取得するプロセスを定義をプロセスを定義オブジェクトにマップ
     * 
     * @param rs　　
     * @return　プロセスを定義オブジェクト
     * @throws SQLException
     * 
     */
    private WfProcessDefinition convertToProcessDefinitionObject(ResultSet rs) throws SQLException {
        WfProcessDefinition pd = new WfProcessDefinition();
        pd.setId(rs.getLong("def_prc_id"));
        pd.setNumber(rs.getInt("prc_no"));
        // JDBC getLong and getInt return 0 for SQL NULL, so a null id or member column reads as 0
        // rather than failing.
        pd.setAccountSetId(rs.getLong("account_set_id"));
        pd.setTitle(rs.getString("prc_title"));
        pd.setActivitySetId(rs.getLong("actv_set_id"));
        pd.setOpenDate(rs.getString("prc_open_date"));
        pd.setUpdDate(rs.getString("upd_date"));
        pd.setUpdMid(rs.getInt("upd_mid"));
        pd.setMemo(rs.getString("prc_memo"));
        pd.setRegDate(rs.getString("reg_date"));
        pd.setRegMid(rs.getInt("reg_mid"));
        pd.setPVarSetId(rs.getLong("pvar_set_id"));
        // Enum.valueOf throws if the stored status text matches no constant or is null, so one
        // such row fails the whole load.
        pd.setRevisionStatus(WfProcessDefinition.RevisionStatus.valueOf(rs.getString("prc_rev_status")));
        pd.setOpenStatus(WfProcessDefinition.OpenStatus.valueOf(rs.getString("prc_open_status")));

        String strBinderId = rs.getString("binder_id");
        // For the left join, a non-empty binder_id means a SmartDB row exists. Without one,
        // setBinderInfo is never called.
        if (StringUtils.isNotEmpty(strBinderId)) {
            WfProcessDefinitionSmartDB binderInfo = new WfProcessDefinitionSmartDB();
            binderInfo.setId(rs.getLong("def_prc_id"));
            binderInfo.setBinderId(rs.getLong("binder_id"));
            binderInfo.setDataString(rs.getString("data"));

            pd.setBinderInfo(binderInfo);
        }

        return pd;
    }
}
