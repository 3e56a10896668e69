/*
 * Options for starting a process: an optional binder and record to attach, start group, starter,
 * deadline and priority; setters and withDocument return StartProcessOptions for chaining.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.time.LocalDate;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface StartProcessOptions {

    long getBinderId();

    long getRecordId();

    /**
     * Sets both binder id and record id in one call.
     */
    StartProcessOptions withDocument(long binderId, long recordId);

    Account getStartGroup();

    StartProcessOptions setStartGroup(Account startGroup);

    Account getStarter();

    StartProcessOptions setStarter(Account starter);

    LocalDate getDateLimit();

    StartProcessOptions setDateLimit(LocalDate dateLimit);

    ProcessPriority getPriority();

    StartProcessOptions setPriority(ProcessPriority priority);

    /**
     * Error texts shared as interface constants.
     */
    String INVALID_STARTGROUP_MESSAGE = "Invalid startGroup";

    String NO_STARTGROUP_ERROR_MESSAGE = "StartGroup is necessary";

    String PROCESS_DEF_NOT_OPENED_ERROR_MESSAGE = "Process definition has not been opened";

    String HAS_NO_AUTH_ERROR_MESSAGE = "Can't start this process cause of no authority";

    /**
     * Holds a %s placeholder for String.format, so binder id 12 gives Invalid binderId 12.
     */
    String INVALID_BINDER_MESSAGE = "Invalid binderId %s";

    String NO_DOCUMENTID_ERROR_MESSAGE = "DocumentId is necessary";

    String  DOCUMENT_LOCKED_ERROR_MESSAGE = "Document has been locked";

    String DOCUMENT_USED_ERROR_MESSAGE = "Document has been used";
}
