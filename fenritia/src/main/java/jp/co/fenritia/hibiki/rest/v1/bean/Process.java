/*
 * Builds a serializable process bean from either a running workflow instance or a process
 * definition, and each constructor fills only its own subset of fields. The instance constructor
 * keeps the source ProcessInstance in a field that JAXB skips, and server code reaches it through
 * _getInstance. The definition constructors ask ProcessUtil, by process number, for the favorite
 * flag, the definition visibility and whether a sanction route exists. No constructor fills the
 * execution history; it is set through setExecHistorys.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;
import jp.co.fenritia.hibiki.rest.v1.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * A process: either a started process (instance) or a process definition that can be started.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Process extends BaseBean {

    /**
     * One row of the execution history of a process.
     */
    public static class ExecHistory {
        private String activityName;
        private String execUserName;
        private String execStandPoint;
        private String execAction;
        private String comment;
        private Date execDate;

        public String getActivityName() {
            return activityName;
        }

        public void setActivityName(String activityName) {
            this.activityName = activityName;
        }

        public String getExecUserName() {
            return execUserName;
        }

        public void setExecUserName(String execUserName) {
            this.execUserName = execUserName;
        }

        public String getExecStandPoint() {
            return execStandPoint;
        }

        public void setExecStandPoint(String execStandPoint) {
            this.execStandPoint = execStandPoint;
        }

        public String getExecAction() {
            return execAction;
        }

        public void setExecAction(String execAction) {
            this.execAction = execAction;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Date getExecDate() {
            return execDate;
        }

        public void setExecDate(Date execDate) {
            this.execDate = execDate;
        }
    }

    /**
     * Transient, so the instance object is kept out of the output. It stays null for beans built
     * from a definition or by JAXB.
     */
    @XmlTransient
    private ProcessInstance instance;
    /** プロセス番号（定義） */
    private Integer number;
    private Integer revision;
    private String description;
    private String status;
    private String comment;
    private String dateLimit;
    private Integer priority;
    private Date ended_at;
    private Boolean favoriteFlag;
    private Boolean canViewDefinition;
    private Boolean hasSanctionRoute;
    /**
     * Renamed so each history row is written as a repeated execHistory element. It stays null
     * until setExecHistorys is called.
     */
    @XmlElement(name = "execHistory")
    private List<ExecHistory> execHistorys;

    public Process() {
    }

    /** A started process. */
    public Process(ProcessInstance instance) {
        this.instance = instance;
        setId(instance.getId());
        this.name = instance.getTitle();
        setCreated(instance.getStarter());
        this.created_at = instance.getStartDate();
        this.ended_at = instance.getEndDate();
        // The instance must have a status, a priority and a definition, because each is
        // dereferenced without a check.
        this.status = instance.getStatus().name();
        this.comment = instance.getComment();
        // The date limit is turned into a string here, so the bean carries text rather than a date
        // object.
        this.dateLimit = DateUtil.serializeLocalDate(instance.getDateLimit());
        this.priority = instance.getPriority().getValue();
        // The number is read through the instance's definition, so a started process reports the
        // same number as its definition bean.
        this.number = instance.getDefinition().getProcessNumber();
    }

    /** A process definition, with the user's favorite flag. */
    public Process(WfProcessDefinition def) {
        // Looks the favorite flag up by process number before delegating, which costs one extra
        // ProcessUtil call per definition.
        this(def, ProcessUtil.getFavoriteFlagByProcNum(def.getNumber()));
    }

    public Process(WfProcessDefinition def, Boolean favoriteFlag) {
        // Revision, description, canViewDefinition and hasSanctionRoute are set only by this
        // constructor.
        setId(def.getId());
        this.name = def.getTitle();
        this.number = def.getNumber();
        this.revision = def.getRevision();
        this.description = def.getMemo();
        this.favoriteFlag = favoriteFlag;
        this.canViewDefinition = ProcessUtil.getCanViewDefinitionFlag(def);
        this.hasSanctionRoute = ProcessUtil.hasSanctionRouteByNum(def.getNumber());
    }

    /** The started process this bean shows, null for a definition. */
    public ProcessInstance _getInstance() {
        return instance;
    }

    public Integer getNumber() {
        return number;
    }

    /**
     * Takes a primitive, so it cannot reset number to null even though the field and getter use
     * Integer.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    public Integer getRevision() {
        return revision;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }

    public String getDateLimit() {
        return dateLimit;
    }

    public Integer getPriority() {
        return priority;
    }

    public Date getEnded_at() {
        return ended_at;
    }

    public Boolean getFavoriteFlag() {
        return favoriteFlag;
    }

    /**
     * Takes a primitive boolean, so the flag can be set but never cleared back to null.
     */
    public void setFavoriteFlag(boolean favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public Boolean getCanViewDefinition() {
        return canViewDefinition;
    }

    public Boolean getHasSanctionRoute() {
        return hasSanctionRoute;
    }

    /**
     * Returns the list itself, so any change the caller makes to it shows in the bean.
     */
    public List<ExecHistory> getExecHistorys() {
        return execHistorys;
    }

    public void setExecHistorys(List<ExecHistory> execHistorys) {
        this.execHistorys = execHistorys;
    }
}
