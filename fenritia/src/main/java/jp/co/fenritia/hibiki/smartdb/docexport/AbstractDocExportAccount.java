/*
 * Holds an account's id, name, type and status as a plain bean, and maps the type and status to an
 * icon name through two fixed lookup tables that each instance builds. The accessors only read and
 * write fields; getAccountImg is the one method that combines them.
 */
package jp.co.fenritia.hibiki.smartdb.docexport;

import java.util.HashMap;

public abstract class AbstractDocExportAccount {
    private int accountId = 0;
    private String name = null;
    private int accountType = 0;
    private int accountStatus = 0;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(int accountStatus) {
        this.accountStatus = accountStatus;
    }

    /**
     * Status 8 reads imgsrcDisabMap, status 1 always gives "ico_fc_userfsh", and any other status
     * reads imgsrcEnabMap. For example, status 8 with type 2 gives "ico_fc_organization_rpl", and
     * status 0 with type 3 gives "ico_fc_project". A type outside 1 to 7 yields null, because
     * HashMap.get returns null for a missing key.
     */
    public String getAccountImg() {
        return accountStatus == 8 ? imgsrcDisabMap.get(accountType)
                : (accountStatus == 1 ? "ico_fc_userfsh" : imgsrcEnabMap.get(accountType));
    }

    /**
     * Icon names by account type for every status except 8 and 1. The anonymous subclass's
     * initializer fills it once per instance.
     */
    HashMap<Integer, String> imgsrcEnabMap = new HashMap<Integer, String>() {
        {
            put(1, "ico_fc_user");
            put(2, "ico_fc_organization");
            put(3, "ico_fc_project");
            put(4, "ico_fc_executive");
            put(5, "ico_fc_userfsh");
            put(6, "ico_fc_userx");
            put(7, "ico_fc_deleted_account");
        }
    };

    /**
     * Icon names by account type used only when the status is 8. Types 5 to 7 map to the same
     * names as in imgsrcEnabMap.
     */
    HashMap<Integer, String> imgsrcDisabMap = new HashMap<Integer, String>() {
        {
            put(1, "ico_fc_userx");
            put(2, "ico_fc_organization_rpl");
            put(3, "ico_fc_work_rpl");
            put(4, "ico_fc_executive_rpl");
            put(5, "ico_fc_userfsh");
            put(6, "ico_fc_userx");
            put(7, "ico_fc_deleted_account");
        }
    };

}
