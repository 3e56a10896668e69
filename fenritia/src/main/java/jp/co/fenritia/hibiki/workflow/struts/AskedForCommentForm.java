/*
 * Struts form bean that carries the request-for-comment screen between the request and
 * AskedForCommentAction. The activity id and row number identify the target. The comment, message
 * and mail options come from the post, and edit fills the selected and finished commenter lists
 * for the template. Fields are plain properties with no checks.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * 表示AskedForComment的表单。
 */
public class AskedForCommentForm extends HibikiActionForm {

    private static final long serialVersionUID = 5279422459617908027L;

    /** Activity的id */
    private long activityId = 0;

    /** 注解的行id。*/
    private int rowNumber = 0;

    /** 已经选择的注解对象。 */
    private AccountList haveSelectedCommenter = new AccountList();

    /** 追加的注解对象。*/
    private List<Integer> addCommenters = new ArrayList<Integer>();

    /** 已经完成注解的用户ID。*/
    private List<Integer> haveCommentUsers = new ArrayList<Integer>();

    /** 注解内容。*/
    private String comment = "";

    /** 注解说明。*/
    private String message = "";

    /** 是否自動送信 */
    private boolean sendMail = false;

    /**
     * Expected values are the three constants below, 0 to 2. The setter accepts any int.
     */
    private int sendMailType = SENDMAILTYPE_ONLYADD;
    /** 只有追加的过程才发送。*/
    public static int SENDMAILTYPE_ONLYADD = 0;
    /** 没有注解内容的时候。*/
    public static int SENDMAILTYPE_NOCOMMENT = 1;
    /** 每次追记都发送。*/
    public static int SENDMAILTYPE_ALL = 2;




    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Returns the live list, which edit adds to in place.
     */
    public AccountList getHaveSelectedCommenter() {
        return haveSelectedCommenter;
    }

    public void setHaveSelectedCommenter(AccountList haveSelectedCommenter) {
        this.haveSelectedCommenter = haveSelectedCommenter;
    }

    public List<Integer> getAddCommenters() {
        return addCommenters;
    }

    public void setAddCommenters(List<Integer> addCommenters) {
        this.addCommenters = addCommenters;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSendMail() {
        return sendMail;
    }

    public void setSendMail(boolean sendMail) {
        this.sendMail = sendMail;
    }

    public int getSendMailType() {
        return sendMailType;
    }

    public void setSendMailType(int sendMailType) {
        this.sendMailType = sendMailType;
    }

    /**
     * Returns the live list; edit appends finished commenter ids to it in place, so a setter call
     * before that would change which list is filled.
     */
    public List<Integer> getHaveCommentUsers() {
        return haveCommentUsers;
    }

    public void setHaveCommentUsers(List<Integer> haveCommentUsers) {
        this.haveCommentUsers = haveCommentUsers;
    }


}
