/*
 * Copies an Account's id, name, type and status into a bean that DocExportDefinition returns in
 * its viewer lists and serializes to JSON. It keeps its own four fields and its own icon tables,
 * and overrides each accessor of AbstractDocExportAccount to use them.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition;

import java.util.HashMap;

import jp.co.fenritia.hibiki.smartdb.docexport.AbstractDocExportAccount;
import jp.co.fenritia.insuite.common.account.Account;

public class DocExportAccount extends AbstractDocExportAccount{

    private int accountId = 0;
    private String name = null;
    private int accountType = 0;
    private int accountStatus = 0;

    /**
     * Package-private, so only this package creates it. The values are copied once, so later
     * changes to the Account do not show here. A null account throws NullPointerException at the
     * first getter call.
     */
    DocExportAccount (Account account) {

        accountId = account.getId();
        name = account.getName();
        accountType = account.getType();
        accountStatus = account.getStatus();
    }
    @Override
    public int getAccountId() {
        return accountId;
    }
    @Override
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
    @Override
    public int getAccountType() {
        return accountType;
    }
    @Override
    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }
    @Override
    public String getName() {
        return name;
    }
    @Override
    public void setName(String name) {
        this.name = name;
    }
    @Override
    public int getAccountStatus() {
        return accountStatus;
    }
    @Override
    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }
    /**
     * Same selection as the parent but over this class's tables. Status 8 with type 1 gives
     * "ico_fc_userx", status 1 gives "ico_fc_userfsh", and any other status uses imgsrcEnabMap. A
     * type outside 1 to 7 gives null.
     */
    @Override
    public String getAccountImg() {
        return accountStatus == 8 ? imgsrcDisabMap.get(Integer.valueOf(accountType))
                                : (accountStatus == 1 ? "ico_fc_userfsh" : imgsrcEnabMap.get(Integer.valueOf(accountType)));
    }

    /**
     * These tables, not the parent's, are the ones read by getAccountImg here. They hold the same
     * entries as the parent's, so a change to one copy must be made to both.
     */
    HashMap<Integer, String> imgsrcEnabMap = new HashMap<Integer, String>() {{
        put(1, "ico_fc_user");
        put(2, "ico_fc_organization");
        put(3, "ico_fc_project");
        put(4, "ico_fc_executive");
        put(5, "ico_fc_userfsh");
        put(6, "ico_fc_userx");
        put(7, "ico_fc_deleted_account");
    }};

    HashMap<Integer, String> imgsrcDisabMap = new HashMap<Integer, String>() {{
        put(1, "ico_fc_userx");
        put(2, "ico_fc_organization_rpl");
        put(3, "ico_fc_work_rpl");
        put(4, "ico_fc_executive_rpl");
        put(5, "ico_fc_userfsh");
        put(6, "ico_fc_userx");
        put(7, "ico_fc_deleted_account");
    }};
}
