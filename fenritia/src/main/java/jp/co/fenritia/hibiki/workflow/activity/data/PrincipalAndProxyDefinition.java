/*
 * Describes who may act on an activity, split into principals and proxies. Each side is drawn from
 * three sources: explicit account IDs, role expressions and item IDs. Each source is stored as one
 * comma-joined string. The ID getters split it back into an array, and the list getters parse it
 * into an AccountList, Role objects or plain strings, with empty results when the string is null
 * or empty. fromBean and toBean move the six sources through a map of String arrays.
 * toPrincipalAndProxy expands roles against a WorkflowContext and merges them with the explicit
 * accounts; item lists and the two name lists play no part in that conversion.
 */
package jp.co.fenritia.hibiki.workflow.activity.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.lang.StringUtils;

public class PrincipalAndProxyDefinition implements Serializable, XMLEncodable {

    private static final long serialVersionUID = -1;

    /**
     * Stored comma-joined: the ids {"12","34"} become "12,34", and the getter splits that back
     * into the same two elements.
     */
    private String principalAccountList;
    private String principalRoleList;

    private String principalItemList;

    /**
     * Final and only refilled in place, so a list obtained from the getter sees later setter
     * calls. Neither name list is written by toBean or read by fromBean.
     */
    private final List<String> principalItemNameList = new ArrayList<String>();

    private final List<String> proxyItemNameList = new ArrayList<String>();

    private String proxyAccountList;

    private String proxyRoleList;

    private String proxyItemList;

    public String[] getPrincipalAccountIds() {
        if (StringUtils.isEmpty(principalAccountList)) {
            return new String[0];
        } else {
            // String.split drops trailing empty strings, so "1,2," gives two elements. An empty
            // element in the middle, as in "1,,2", is kept.
            return principalAccountList.split(",");
        }
    }

    /**
     * StringUtils.join returns null for a null array, so passing null clears the source and the
     * getters then return empty results. Null elements are joined as empty strings.
     */
    public void setPrincipalAccountIds(String[] ids) {
        principalAccountList = StringUtils.join(ids, ",");
    }

    public String[] getPrincipalRoleIds() {
        if (StringUtils.isEmpty(principalRoleList)) {
            return new String[0];
        } else {
            return principalRoleList.split(",");
        }
    }

    public void setPrincipalRoleIds(String[] ids) {
        principalRoleList = StringUtils.join(ids, ",");
    }

    public String[] getPrincipalItemIds() {
        if (StringUtils.isEmpty(principalItemList)) {
            return new String[0];
        } else {
            return principalItemList.split(",");
        }
    }

    public void setPrincipalItemIds(String[] ids) {
        principalItemList = StringUtils.join(ids, ",");
    }

    public AccountList getPrincipalAccountList() {
        if (StringUtils.isEmpty(principalAccountList)) {
            return new AccountList();
        } else {
            // The whole comma-joined string goes to the AccountList constructor, which does the
            // parsing.
            return new AccountList(principalAccountList);
        }
    }

    public List<Role> getPrincipalRoleList() {
        if (StringUtils.isEmpty(principalRoleList)) {
            return new ArrayList<Role>();
        } else {
            return RoleManager.fromString(principalRoleList);
        }
    }

    public List<String> getPrincipalItemList() {
        if (StringUtils.isEmpty(principalItemList)) {
            return new ArrayList<String>();
        } else {
            // Arrays.asList gives a fixed-size list backed by the split array, so add or remove
            // throws UnsupportedOperationException. The empty branch instead returns a modifiable
            // ArrayList.
            return Arrays.asList(principalItemList.split(","));
        }
    }

    public List<String> getPrincipalItemNameList() {
        return this.principalItemNameList;
    }

    /**
     * The list is cleared before addAll, so a null argument throws NullPointerException after the
     * old names are already gone.
     */
    public void setPrincipalItemNameList(List<String> list) {
        principalItemNameList.clear();
        principalItemNameList.addAll(list);
    }

    public String[] getProxyAccountIds() {
        if (StringUtils.isEmpty(proxyAccountList)) {
            return new String[0];
        } else {
            return proxyAccountList.split(",");
        }
    }

    public void setProxyAccountIds(String[] ids) {
        proxyAccountList = StringUtils.join(ids, ",");
    }

    public String[] getProxyRoleIds() {
        if (StringUtils.isEmpty(proxyRoleList)) {
            return new String[0];
        } else {
            return proxyRoleList.split(",");
        }
    }

    public void setProxyRoleIds(String[] ids) {
        proxyRoleList = StringUtils.join(ids, ",");
    }

    public String[] getProxyItemIds() {
        if (StringUtils.isEmpty(proxyItemList)) {
            return new String[0];
        } else {
            return proxyItemList.split(",");
        }
    }

    public void setProxyItemIds(String[] ids) {
        proxyItemList = StringUtils.join(ids, ",");
    }

    public AccountList getProxyAccountList() {
        if (StringUtils.isEmpty(proxyAccountList)) {
            return new AccountList();
        } else {
            return new AccountList(proxyAccountList);
        }
    }

    public List<Role> getProxyRoleList() {
        if (StringUtils.isEmpty(proxyRoleList)) {
            return new ArrayList<Role>();
        } else {
            return RoleManager.fromString(proxyRoleList);
        }
    }

    public List<String> getProxyItemList() {
        if (StringUtils.isEmpty(proxyItemList)) {
            return new ArrayList<String>();
        } else {
            return Arrays.asList(proxyItemList.split(","));
        }
    }

    public List<String> getProxyItemNameList() {
        return this.proxyItemNameList;
    }

    /**
     * Behaves like setPrincipalItemNameList: it clears first, so a null argument leaves the list
     * empty and then throws.
     */
    public void setProxyItemNameList(List<String> list) {
        proxyItemNameList.clear();
        proxyItemNameList.addAll(list);
    }

    /**
     * 権限人の数のカウント用
     * @return 権限人の総数 - 重複は取り除かれていない
     */
    public int getPrincipalCount() {
        // Each term re-parses its stored string. A role counts as one entry however many accounts
        // it expands to, so two roles add exactly 2 to the total.
        return getPrincipalAccountList().size()
                + getPrincipalRoleList().size()
                + getPrincipalItemList().size();
    }

    @Override
    public void fromBean(Map<String, Object> bean) {
        // A missing key gives a null array, which joins to null and clears that source. A value
        // that is not a String[] throws ClassCastException.
        setPrincipalAccountIds((String[]) bean.get("principalAccountList"));
        setPrincipalRoleIds((String[]) bean.get("principalRoleList"));
        setPrincipalItemIds((String[]) bean.get("principalItemList"));

        setProxyAccountIds((String[]) bean.get("proxyAccountList"));
        setProxyRoleIds((String[]) bean.get("proxyRoleList"));
        setProxyItemIds((String[]) bean.get("proxyItemList"));
    }

    @Override
    public Map<String, Object> toBean() {
        Map<String, Object> bean = new HashMap<String, Object>();

        // Writes split arrays, not the joined strings, to match the String[] casts in fromBean. An
        // unset source is written as an empty array, never null.
        bean.put("principalAccountList", getPrincipalAccountIds());
        bean.put("principalRoleList", getPrincipalRoleIds());
        bean.put("principalItemList", getPrincipalItemIds());

        bean.put("proxyAccountList", getProxyAccountIds());
        bean.put("proxyRoleList", getProxyRoleIds());
        bean.put("proxyItemList", getProxyItemIds());

        return bean;
    }

    public PrincipalAndProxy toPrincipalAndProxy(WorkflowContext context) {
        // Role members are added before the explicit accounts. Item IDs are not resolved into
        // accounts here.
        AccountList principals = new AccountList();
        for (Role role : getPrincipalRoleList()) {
            principals.addAll(role.toAccountList(context));
        }
        principals.addAll(getPrincipalAccountList());

        AccountList proxies = new AccountList();
        for (Role role : getProxyRoleList()) {
            proxies.addAll(role.toAccountList(context));
        }
        proxies.addAll(getProxyAccountList());

        return new PrincipalAndProxy(principals, proxies);
    }

    /**
     * Matches toPrincipalAndProxy except that PreviousTaskExecutor roles are skipped on both
     * sides. Other roles and all explicit accounts still contribute.
     */
    public PrincipalAndProxy toPrincipalAndProxyWithoutPreviousTaskExecutor(WorkflowContext context) {
        AccountList principals = new AccountList();
        for (Role role : getPrincipalRoleList()) {
            if (!(role instanceof PreviousTaskExecutor)) {
                principals.addAll(role.toAccountList(context));
            }
        }
        principals.addAll(getPrincipalAccountList());

        AccountList proxies = new AccountList();
        for (Role role : getProxyRoleList()) {
            if (!(role instanceof PreviousTaskExecutor)) {
                proxies.addAll(role.toAccountList(context));
            }
        }
        proxies.addAll(getProxyAccountList());

        return new PrincipalAndProxy(principals, proxies);
    }
}
