/*
 * One step of a multi-step workflow, exposed as an XML bean. It holds the accounts that act on the
 * step, the group that owns it, and whether it is done, which comes from the step's isHistory
 * flag.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;

@XmlRootElement
public class MultiStepDetail {
    /**
     * Starts empty, so getPrincipals does not return null for a bean made by the no-argument
     * constructor.
     */
    private List<Account> principals = Lists.newArrayList();
    private Account ownerGroup;
    private boolean done;

    public MultiStepDetail() {
    }

    /**
     * principals becomes a Guava transform view over the list returned by getObjectList. Each read
     * wraps the source account in a new Account, and later changes to that source list show
     * through. Calling setPrincipals replaces the view outright.
     */
    public MultiStepDetail(WorkflowHistoryItem.ActivityRowInfo step) {
        this.principals = Lists.transform(step.getPrincipals().getObjectList(), new Function<jp.co.fenritia.insuite.common.account.Account, Account>() {
            public Account apply(jp.co.fenritia.insuite.common.account.Account input) {
                return new Account(input);
            }
        });
        this.ownerGroup = new Account(step.getOwnerGroup());
        this.done = step.isHistory();
    }

    @XmlElement(name = "principal")
    public List<Account> getPrincipals() {
        return this.principals;
    }

    public void setPrincipals(List<Account> principals) {
        this.principals = principals;
    }

    @XmlElement(name = "ownerGroup")
    public Account getOwnerGroup() {
        return this.ownerGroup;
    }

    public void setOwnerGroup(Account ownerGroup) {
        this.ownerGroup = ownerGroup;
    }

    public boolean isDone() {
        return this.done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
