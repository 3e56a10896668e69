package jp.co.fenritia.hibiki.api.smartdb;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * A document is addressed by the pair getBinderId and getRecordId, the same pair
 * StartProcessOptions.withDocument and startProcessForDocument take.
 */
public interface SmartDocument {

    long getBinderId();

    long getRecordId();

    String getTitle();

    Account getRegAccount();

    Date getRegDate();

    Account getLastUpdAccount();

    Date getLastUpdDate();

    Account getDelAccount();

    Date getDelDate();

    boolean isDeleted();

    /**
     * The value of the field as a String.
     *
     * @param itemName the name of the field
     *
     * @return the value of the field as a String
     */
    String getItemData(String itemName);
}
