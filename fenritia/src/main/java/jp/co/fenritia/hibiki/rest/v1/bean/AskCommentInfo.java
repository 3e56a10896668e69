/*
 * Turns a workflow comment record into a bean that is serialized field by field. The commenter
 * becomes a nested Account and the comment date is parsed from the string the record stores.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.workflow.instance.AskedForCommentInfo;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * A request for comment (修正依頼) on an activity, or the answer to one.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AskCommentInfo extends BaseBean {
    /**
     * With field access, these private fields are what gets serialized; JAXB does not bind the
     * getters, and there are no setters.
     */
    private long activityId;
    private int rowNumber;
    private String commentType;
    private Account commenter;
    private String comment;
    private Date commentDate;

    public AskCommentInfo() {
    }

    /**
     * Nothing here is caught, so a failing commenter conversion or an unparsable date string stops
     * the bean from being built at all.
     */
    public AskCommentInfo(AskedForCommentInfo info) throws Exception {
        setId(info.getId());
        this.activityId = info.getActivityId();
        this.rowNumber = info.getRowNumber();
        this.commentType = info.getCommentType();
        this.commenter = new Account(info.getCommenter());
        this.comment = info.getComment();
        this.commentDate = DateUtil.parseDateString(info.getCommentDate());
    }

    public long getActivityId() {
        return activityId;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public String getCommentType() {
        return commentType;
    }

    public Account getCommenter() {
        return commenter;
    }

    public String getComment() {
        return comment;
    }

    public Date getCommentDate() {
        return commentDate;
    }
}
