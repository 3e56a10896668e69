/*
 * Builds one row of a workflow history for the REST layer, from either an activity record or an
 * asked-for-comment record, converting platform accounts into REST Account beans. The activity
 * constructor copies the record and fills the executor and source accounts only for finished
 * activities. The comment constructor picks a localized label from the comment type, formats the
 * comment date and sets done by whether a date exists. compareTo orders rows by their GMT date
 * string and puts undated rows last.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;

@XmlRootElement
public class WorkflowHistoryActivityRow implements java.lang.Comparable<WorkflowHistoryActivityRow> {

    private long activityId;
    private String activityName;
    /**
     * execDate holds the display form of the date; execDataGMT holds the raw form that compareTo
     * sorts on and that the comment constructor tests to set done.
     */
    private String execDate = null;
    private String execDataGMT = null;
    private List<Account> principals = null;
    private Account executorInstance = null;
    private Account sourcePrincipal = null;
    private Account sourceStaff = null;
    private String comment = null;
    private String standPoint = null;
    private String action = null;
    private String executingType = null;
    private Account ownerGroup = null;
    /**
     * Stays true for rows built with the no-argument constructor.
     */
    private boolean done = true;
    /**
     * Set only by the comment constructor or its setter; null for activity rows.
     */
    private Integer waitingCommenterCount;
   
    /**
     * Both tools are created per instance but used only by the comment constructor, for the label
     * lookup and the date formatting.
     */
    private HibikiMessageTool tool = new HibikiMessageTool();
    
    private ProcessTool processTool = new ProcessTool();
    
    public WorkflowHistoryActivityRow() {
        super();
    }
    
    public WorkflowHistoryActivityRow(WorkflowHistoryItem.ActivityRowInfo rowInfo, boolean done, String activityTitle) {
        this.activityId = rowInfo.getActivityId();
        this.action = rowInfo.getAction();
        this.activityName = activityTitle;
        this.comment = rowInfo.getComment();
        this.done = done;
        this.execDate = rowInfo.getExecDate();
        this.execDataGMT = rowInfo.getExecDateGMT();
        // Executor, source principal and source staff are copied only for finished activities; a
        // pending row leaves them null even when rowInfo has them.
        if (done) {
            if (rowInfo.getExecutorInstance() != null) {
                this.executorInstance = new Account(rowInfo.getExecutorInstance());
            }
            if (rowInfo.getSourcePrincipal() != null) {
                this.sourcePrincipal = new Account(rowInfo.getSourcePrincipal());
            }
            if (rowInfo.getSourceStaff() != null) {
                this.sourceStaff =  new Account(rowInfo.getSourceStaff());
            }
        }
        this.executingType = rowInfo.getExecutingType();
        if (rowInfo.getOwnerGroup() != null) {
            this.ownerGroup = new Account(rowInfo.getOwnerGroup());
        }
        // The null check matters because setPrincipals calls getObjectList on its argument.
        if (rowInfo.getPrincipals() != null) {
            this.setPrincipals(rowInfo.getPrincipals());
        }
        this.standPoint = rowInfo.getStandPoint();
    }
    
    public WorkflowHistoryActivityRow(WorkflowHistoryItem.AskedCommentRowInfo rowInfo) {
        this.activityId = rowInfo.getActivityId();
        // The label starts as the waiting label and is replaced by the ask or answer label when
        // the type matches; for example an ASK row gets the ask label as both its action and its
        // activity name.
        String name = tool.get("workflowHistoryItem.askedForComment.waiting.label", "Wf");
        if (WorkflowHistoryItem.AskedCommentRowInfo.CommentType.ASK.equals(rowInfo.getType())) {
            name = tool.get("workflowHistoryItem.askedForComment.ask.label", "Wf");
        } else if (WorkflowHistoryItem.AskedCommentRowInfo.CommentType.ANSWER.equals(rowInfo.getType())) {
            name = tool.get("workflowHistoryItem.askedForComment.answer.label", "Wf");
        }
        this.action = name;
        this.activityName = name;
        this.comment = rowInfo.getComment();
        this.execDate = processTool.formatLongDate(rowInfo.getCommentDate());
        // A missing comment date gives an empty GMT string, which makes done false and sorts the
        // row last.
        this.execDataGMT = rowInfo.getCommentDate() != null ? rowInfo.getCommentDate().toString() : "";
        this.done = StringUtils.isNotEmpty(this.execDataGMT);
        
        // getType must not be null here, since toString is called on it.
        this.executingType = rowInfo.getType().toString();
        if (rowInfo.getOwnerGroup() != null) {
            this.ownerGroup = new Account(rowInfo.getOwnerGroup());
        }
        
        if (rowInfo.getCommenter() != null) {
            // The commenter is reported as the executor of the row.
            this.executorInstance = new Account(rowInfo.getCommenter());
        }
        
        this.standPoint = rowInfo.getStandPoint();
        this.waitingCommenterCount = rowInfo.getWaitingCommenterCount();
    }

    public long getActivityId() {
        return this.activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return this.activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getExecDate() {
        return this.execDate;
    }

    public void setExecDate(String execDate) {
        this.execDate = execDate;
    }

    @XmlElement(name="principal")
    public List<Account> getPrincipals() {
        return this.principals;
    }

    public void setPrincipals(AccountList principals) {
        // Lists.transform yields a lazy view: each element is converted when read, again on every
        // read, and changes to the source list show through.
        this.principals = Lists.transform(principals.getObjectList(), new Function<jp.co.fenritia.insuite.common.account.Account, Account>() {
            @Override
            public Account apply(jp.co.fenritia.insuite.common.account.Account input) {
                return new Account(input);
            }
        });
    }
    
    /**
     * Stores the given list as is, without conversion.
     */
    public void _setPrincipals(List<Account> principals) {
        this.principals = principals;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStandPoint() {
        return this.standPoint;
    }

    public void setStandPoint(String standPoint) {
        this.standPoint = standPoint;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getExecutingType() {
        return this.executingType;
    }

    public void setExecutingType(String executingType) {
        this.executingType = executingType;
    }
    
    @XmlElement(name="ownerGroup")
    public Account getOwnerGroup() {
        return this.ownerGroup;
    }

    public void setOwnerGroup(Account ownerGroup) {
        this.ownerGroup = ownerGroup;
    }
    
    @XmlElement(name="executor")
    public Account getExecutorInstance() {
        return this.executorInstance;
    }

    public void setExecutorInstance(Account executorInstance) {
        this.executorInstance = executorInstance;
    }
    
    @XmlElement(name="sourcePrincipal")
    public Account getSourcePrincipal() {
        return this.sourcePrincipal;
    }

    public void setSourcePrincipal(Account sourcePrincipal) {
        this.sourcePrincipal = sourcePrincipal;
    }
    
    @XmlElement(name="sourceStaff")
    public Account getSourceStaff() {
        return this.sourceStaff;
    }

    public void setSourceStaff(Account sourceStaff) {
        this.sourceStaff = sourceStaff;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @XmlElement(name="waitingCommenterCount")
    public Integer getWaitingCommenterCount() {
        return waitingCommenterCount;
    }

    public void setWaitingCommenterCount(Integer waitingCommenterCount) {
        this.waitingCommenterCount = waitingCommenterCount;
    }

    /**
     * A row with an empty GMT date compares greater than any dated row and equal to another undated
     * row, so such rows sort last. Two dated rows compare their GMT strings.
     */
    @Override
    public int compareTo(WorkflowHistoryActivityRow o) {
        if (StringUtils.isEmpty(execDataGMT)) {
            // An undated row against a dated one gives 10000 and the reverse gives -1; only the
            // signs matter to sorting.
            return StringUtils.isEmpty(o.execDataGMT) ? 0 : 10000;
        }
        if (StringUtils.isEmpty(o.execDataGMT)) {
            return -1;
        }
        // Dated rows compare as plain strings, so the order is chronological only insofar as the
        // GMT string format sorts in time order.
        return new CompareToBuilder().append(execDataGMT, o.execDataGMT).toComparison();
    }
}
