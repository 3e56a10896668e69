/*
 * Keeps, for each process definition role, a list of account ids, and tracks whether it changed.
 * Data is loaded from and saved to one link-set table as (role id, member id) pairs under a set
 * id. It also round-trips through a string map for XML encoding. setAccountList and makeDirty set
 * the dirty flag, and save leaves it set.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.util.IdLinkSetDAO;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.common.account.AccountList;

public class ProcessDefinitionAccounts implements Serializable, XMLEncodable {
    private static final long serialVersionUID = 1L;
    private Map<ProcessDefinitionRole, AccountList> accountListMap = new HashMap<ProcessDefinitionRole, AccountList>();
    private boolean dirty;

    /**
     * Returns null without writing when no role has accounts. Otherwise it flattens the map into
     * two parallel lists, one entry per member. Role A with 10 and 11 and role B with 12 give
     * types A, A, B and ids 10, 11, 12, roles in hash-map order.
     */
    Long save() throws SQLException {
        if (isEmpty()) {
            return null;
        }
        List<Integer> types = new ArrayList<Integer>();
        List<Integer> memberIds = new ArrayList<Integer>();
        for (Map.Entry<ProcessDefinitionRole, AccountList> e : accountListMap.entrySet()) {
            for (Integer mid : e.getValue().getIdList()) {
                types.add(e.getKey().getId());
                memberIds.add(mid);
            }
        }
        return getDAO().saveSet(types, memberIds);
    }

    /**
     * A new DAO is built on each call.
     */
    public static IdLinkSetDAO<Integer> getDAO() {
        return new IdLinkSetDAO<Integer>("TBL_WF_DEF_PRC_TO_ACCOUNTS", "ACCOUNT_SET_ID", "ROLE_TYPE", "MID",
                "wf_process_no");
    }

    /**
     * Returns true only when the stored list changes. An equal list returns false, and so does an
     * empty or null list when nothing is stored; in both cases dirty is left alone. An empty or
     * null list removes the role, so this method never stores an empty list.
     */
    boolean setAccountList(ProcessDefinitionRole role, AccountList accounts) {
        AccountList old = accountListMap.get(role);
        if (old != null && old.equals(accounts)) {
            return false;
        }
        if (accounts == null || accounts.isEmpty()) {
            if (old == null || old.isEmpty()) {
                return false;
            }
            accountListMap.remove(role);
        } else {
            accountListMap.put(role, accounts);
        }
        dirty = true;
        return true;
    }

    boolean isDirty() {
        return dirty;
    }

    boolean isEmpty() {
        return accountListMap.isEmpty();
    }

    AccountList getAccountList(ProcessDefinitionRole role) {
        return accountListMap.get(role);
    }

    public ProcessDefinitionAccounts() {
    }

    ProcessDefinitionAccounts(long setId) throws SQLException {
        // Ids arrive as Long and are narrowed to int for AccountList.
        Map<Integer, List<Long>> data = getDAO().loadSet(setId);
        for (Map.Entry<Integer, List<Long>> e : data.entrySet()) {
            ProcessDefinitionRole role = ProcessDefinitionRole.getById(e.getKey());
            AccountList al = new AccountList();
            for (Long l : e.getValue()) {
                al.add(l.intValue());
            }
            accountListMap.put(role, al);
        }
    }

    public void makeDirty() {
        this.dirty = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void fromBean(Map<String, Object> bean) {
        // The map is replaced, not merged, and dirty keeps its current value.
        accountListMap = new HashMap<ProcessDefinitionRole, AccountList>();
        Map<String, String> accountListBean = (Map<String, String>) bean.get("accountListMap");
        for (Map.Entry<String, String> entry : accountListBean.entrySet()) {
            ProcessDefinitionRole key = ProcessDefinitionRole.valueOf(entry.getKey());
            AccountList value = new AccountList(entry.getValue());
            accountListMap.put(key, value);
        }
    }

    @Override
    public Map<String, Object> toBean() {
        Map<String, Object> bean = new HashMap<String, Object>();
        Map<String, String> accountListBean = new HashMap<String, String>();
        bean.put("accountListMap", accountListBean);
        for (Map.Entry<ProcessDefinitionRole, AccountList> entry : accountListMap.entrySet()) {
            // Keys are written with the role's toString and read back by fromBean with valueOf, so
            // the two forms must match.
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            accountListBean.put(key, value);
        }
        return bean;
    }
}
