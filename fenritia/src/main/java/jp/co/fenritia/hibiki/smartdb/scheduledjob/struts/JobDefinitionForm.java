/*
 * Struts form bean for JobDefinitionAction. It carries the binder id, job id, job type and func
 * request values, plus page state for the copy-and-edit flow.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class JobDefinitionForm extends _BRDActionForm {

  private static final long serialVersionUID = 1L;

  private long binderId;

  private long jobId;

  private String jobType;

  private String func;

  /**
   * Holds the source job's id while a copy made by reuse is unsaved. A successful save resets it
   * to 0.
   */
  private long copyFromJobId;


  /**
   * Starts as an empty string, so it is never null unless it is set to null.
   */
  private String transactionId = "";
  /**
   * Set to true by reuse and after a failed save; a successful save sets it back to false.
   */
  private boolean edited;



  public long getBinderId() {
    return binderId;
  }


  public void setBinderId(long binderId) {
    this.binderId = binderId;
  }

  @Override
  public String getFunc() {
    return func;
  }

  @Override
  public void setFunc(String func) {
    this.func = func;
  }


  public String getTransactionId() {
    return transactionId;
  }


  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }


  public long getJobId() {
    return jobId;
  }


  public void setJobId(long jobId) {
    this.jobId = jobId;
  }


  public static long getSerialversionuid() {
    return serialVersionUID;
  }


  public String getJobType() {
    return jobType;
  }


  public void setJobType(String jobType) {
    this.jobType = jobType;
  }


  public long getCopyFromJobId() {
    return copyFromJobId;
  }


  public void setCopyFromJobId(long copyFromJobId) {
    this.copyFromJobId = copyFromJobId;
  }


  public boolean isEdited() {
    return edited;
  }


  public void setEdited(boolean edited) {
    this.edited = edited;
  }


}
