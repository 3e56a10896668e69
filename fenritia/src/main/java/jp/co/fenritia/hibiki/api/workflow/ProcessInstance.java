/*
 * Read-only view of one started process: starter, dates, title, comment, deadline, priority,
 * definition, activities and subprocesses.
 */
package jp.co.fenritia.hibiki.api.workflow;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;

public interface ProcessInstance {

    long getId();

    Account getStarter();

    Date getStartDate();

    Date getEndDate();

    String getTitle();

    String getComment();

    LocalDate getDateLimit();

    ProcessDefinition getDefinition();

    List<ProcessInstance> getSubprocesses();

    ActivityInstance getLatestActivity();

    List<ActivityInstance> getActivities();

    /**
     * Returns the soap ProcessStatus type, not this package's ProcessStatus enum.
     */
    jp.co.fenritia.hibiki.soap.workflow.ProcessStatus getStatus();

    /**
     * Declares SQLException, so callers must handle a database failure.
     */
    ProcessInstance getParent() throws SQLException;

    ProcessPriority getPriority();
}
