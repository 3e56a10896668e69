/*
 * Activity is a JAXB root bean that copies a workflow activity into plain fields for a REST v1
 * response. It has three constructors with different sources. One takes an ActivityInstance and
 * fills only the basic state. Another also takes a WfStartedActivity and adds process data, binder
 * and record ids, standpoints and action buttons while the activity is waiting. The third takes
 * only a WfStartedActivity and adds the process starter, comment-request counts and the principals
 * and proxies for each waiting entry. Getters prefixed with an underscore hand back the source
 * objects kept by the constructors.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.instance.AskedForComment;
import jp.co.fenritia.hibiki.workflow.instance.AskedForCommenter;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.BinderRecord;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;

/**
 * Nested ActivityButton and Standpoint beans carry the button and standpoint rows. Many fields are
 * left null when their constructor or branch does not apply.
 */
@XmlRootElement
public class Activity extends BaseBean {

  /**
   * The source ActivityInstance. Only the two constructors that take one set it; otherwise it
   * stays null.
   */
  private ActivityInstance instance;
  /**
   * Set only by the two-argument constructor. The WfStartedActivity-only constructor reads its
   * argument but does not store it here.
   */
  private WfStartedActivity wfactivity;
  private long processInstanceId;
  private String processDefinitionName;
  private String processInstanceName;
  private String processDateLimit;
  private int processPriority;
  /**
   * One array per entry of the waiting principal/proxy map, in ascending key order; proxies holds
   * the matching array at the same list position.
   */
  private List<Account[]> principals;
  private List<Account[]> proxies;
  private Account started;
  private Group startedGroup;
  private Date processStartedat;
  /**
   * Filled only for a waiting activity with at least one executing standpoint; otherwise null.
   */
  private List<Standpoint> standPoint;
  private List<ActivityButton> activityButton;
  private List<Account> commentAskers;
  /**
   * commentAskerStandPoint, haveAsked and totalCommenter are parallel lists: the same position
   * describes the same standpoint.
   */
  private List<String> commentAskerStandPoint;
  private List<Integer> haveAsked;
  private List<Integer> totalCommenter;
  private String comment;
  private String status;
  /**
   * 仕事を完了したユーザ
   */
  protected Account ended;
  /**
   * 仕事を開始した日時
   */
  protected Date started_at;
  /**
   * 仕事が終了した日時
   */
  protected Date ended_at;

  /**
   * Stays null unless the activity is a document task with a target record; documentId follows the
   * same rule.
   */
  private Long binderId;

  private Long documentId;

  /** やり戻しボタンを含み、かつやり戻し時のスキップが有効か否か */
  private boolean showSkipConfirm;

  /** やり戻しステップリスト */
  private List<TurnDownStep> turnDownSteps;

  public Activity() {
  }

  /**
   * Copies id, title, end key, dates and status only; no process, standpoint or button data is
   * filled.
   */
  public Activity(ActivityInstance activity) {
    this.instance = activity;
    this.setId(activity.getId());
    this.setName(activity.getDefinition().getTitle());
    this.setKey(activity.getEndKey());
    this.setStarted_at(activity.getStartDate());
    this.setStatus(activity.getStatus().toString());
    this.setEnded_at(activity.getEndDate());
    // No finisher means the activity is not finished, so ended stays null.
    if (activity.getFinisher() != null) {
      this.setEnded(new Account(activity.getFinisher()));
    }
  }

  /**
   * Builds the same basic state as the single-argument ActivityInstance constructor. For a waiting
   * activity it also derives standpoints and the ordered list of buttons the viewer may press.
   */
  public Activity(ActivityInstance activity, WfStartedActivity wfactivity) throws Exception {
    this.instance = activity;
    this.wfactivity = wfactivity;
    this.setId(activity.getId());
    this.setName(activity.getDefinition().getTitle());
    this.setKey(activity.getEndKey());
    this.setStarted_at(activity.getStartDate());
    this.setStatus(activity.getStatus().toString());
    this.setEnded_at(activity.getEndDate());
    this.setProcessInstanceName(wfactivity.getStartedProcess().getTitle());
    // The date limit is kept as a serialized string and the priority as its int value, not the
    // source objects.
    this.setProcessDateLimit(DateUtil.serializeLocalDate(wfactivity.getStartedProcess().getDateLimit()));
    this.setProcessPriority(wfactivity.getStartedProcess().getPriority().getValue());
    
    // Sets binderId and documentId only for document tasks; see setDocumentField.
    this.setDocumentField(wfactivity);

    this.processInstanceId = wfactivity.getStartedProcess().getId();
    if (activity.getFinisher() != null) {
      this.setEnded(new Account(activity.getFinisher()));
    }

    // standPoints
    if (wfactivity != null
        && WfStartedActivity.StartedActivityStatus.WAITING.equals(wfactivity.getStatus())) {

      // This block runs only for a WAITING activity. For any other status, standPoint and
      // activityButton stay null.
      List<Standpoint> standPoint = new ArrayList<Standpoint>();

      List<ExecutingStandpoint> esplist = wfactivity
          .getExecutingStandpointList(true);

      for (ExecutingStandpoint esp : esplist) {
        standPoint
            .add(new Standpoint(esp.getId(), esp.isCommenter(), esp.getText()));
      }

      // With no standpoints the constructor returns before any button is built, so activityButton
      // also stays null rather than empty.
      if (standPoint.size() <= 0) {
        return;
      }
      this.standPoint = standPoint;

      // A sole standpoint that is a commenter gets its standpoint list but no buttons
      // (activityButton stays null).
      if (esplist.size() == 1 && esplist.get(0).isCommenter()) {// 決裁者以外
        return;
      }

      List<ActivityButton> buttons = new ArrayList<ActivityButton>();

      // Buttons come from the current step of a sanction route; otherwise the definition is cast
      // to WfActivity_SimpleTask and its own buttons are used.
      boolean isSanction = wfactivity.getActivityDefinition().getIndividualActivity() instanceof WfActivity_SanctionRoute;


      // When the only standpoint is the starter, just the REGAIN buttons are kept, numbered from
      // zero among the kept ones. Example: buttons APPROVE, REGAIN, REJECT give one
      // ActivityButton("REGAIN", name, 0). The list may end up empty if there is no REGAIN button.
      if (esplist.size() == 1 && esplist.get(0).isStarter()) { // 起票者のみの場合
        int index = 0;
        if (isSanction) {
          List<HandleButton> list = ((WfActivity_SanctionRoute) wfactivity.getActivityDefinition().getIndividualActivity()).getCurrentStep(wfactivity).getHandleButtons();
          for (HandleButton hb : list) {
            if ("REGAIN".equals(hb.getExecutingTypeCode())) {
              buttons.add(new ActivityButton(
                  hb.getExecutingTypeCode(), hb
                  .getButtonName(), index++));
            }
          }
        } else {
          List<HandleButton> list = ((WfActivity_SimpleTask) wfactivity.getActivityDefinition().getIndividualActivity()).getHandleButtons();
          for (HandleButton hb : list) {
            if ("REGAIN".equals(hb.getExecutingTypeCode())) {
              buttons.add(new ActivityButton(
                  hb.getExecutingTypeCode(), hb
                      .getButtonName(), index++));
            }
          }
        }
        
      } else {

        ProcessTool pt = new ProcessTool();

        // Runs before any visibility check or skip-turndown flag is read in this branch.
        ProcessTool.checkCompatibleForOldSkipSetting(wfactivity);

        // index advances only for visible buttons, so visible buttons are numbered 0, 1, 2… with
        // no gaps even when hidden buttons sit between them.
        int index = 0;
        if (isSanction) {
          WfActivity_SanctionRoute sanctionActivity = (WfActivity_SanctionRoute) wfactivity
              .getActivityDefinition().getIndividualActivity();
          List<HandleButton> list = sanctionActivity.getCurrentStep(wfactivity)
              .getHandleButtons();
          for (HandleButton hb : list) {

            if (pt.isHandleButtonVisible(hb, wfactivity.getStartedProcess(), wfactivity)) {
              buttons.add(new ActivityButton(
                  hb.getExecutingTypeCode(), hb
                  .getButtonName(), index++));
            }
          }

          // The skip prompt is shown only when the activity has a turndown button and the sanction
          // route enables skipping on turndown.
          this.setShowSkipConfirm(ProcessTool.containsTurndownButton(wfactivity)
              && sanctionActivity.isSkipTurndown());

          if (this.isShowSkipConfirm()) {
            final List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData> turnDownDisplayData = sanctionActivity
                .getTurnDownStepDisplayData(wfactivity);

            // Captured as a final local so the anonymous Function below can pass it to every
            // TurnDownStep.
            final int currrentStepIndex = sanctionActivity.getStepIndex(wfactivity);

            // Guava's Lists.transform returns a lazy view, so each read of an element builds a new
            // TurnDownStep from the display data and the current step index.
            this.turnDownSteps = Lists.transform(turnDownDisplayData,
                new Function<WorkflowHistoryItem.WorkflowHistoryItemDisplayData, TurnDownStep>() {
                  @Override
                  public TurnDownStep apply(WorkflowHistoryItem.WorkflowHistoryItemDisplayData input) {
                    return new TurnDownStep(input, currrentStepIndex);
                  }
                });
          }

        } else {
          WfActivity_SimpleTask simpleActivity = (WfActivity_SimpleTask) wfactivity
              .getActivityDefinition().getIndividualActivity();
          List<HandleButton> list = simpleActivity.getHandleButtons();
          for (HandleButton hb : list) {

            if (pt.isHandleButtonVisible(hb, wfactivity.getStartedProcess(), wfactivity)) {
              buttons.add(new ActivityButton(
                  hb.getExecutingTypeCode(), hb
                  .getButtonName(), index++));
            }
          }

          // Same rule as the sanction branch, using the simple task's skip-turndown flag.
          this.setShowSkipConfirm(ProcessTool.containsTurndownButton(wfactivity)
              && simpleActivity.isSkipTurndown());
        }

        // index was not advanced past the last visible button, so the comment-request button takes
        // the count of visible buttons. Example: three visible buttons numbered 0–2 put COMMENT at
        // 3. Its label comes from the "button.askedForComment" message in the "Wf" bundle, and
        // sendMessage comes from the task's comment-mail setting.
        if (((WfActivity_SimpleTask) wfactivity.getActivityDefinition().getIndividualActivity()).isAskedForComment(wfactivity)) {
          // 決裁ボタンの次の index でコメント依頼ボタンを追加する
          buttons.add(new ActivityButton(
                  "COMMENT",
                  new HibikiMessageTool().get("button.askedForComment", "Wf"),
                  index).setSendMessage(((WfActivity_SimpleTask) wfactivity.getActivityDefinition().getIndividualActivity()).isAskedForCommentMail()));
        }

      }

      // Reached only when no early return happened above.
      this.activityButton = buttons;
    }

  }

  /**
   * Leaves binderId and documentId null when there is no started activity, when the definition is
   * not a document task, or when the task has no target record.
   */
  private void setDocumentField(WfStartedActivity wfactivity) throws Exception {
    if (wfactivity == null) {
      return;
    }
    if (!(wfactivity.getActivityDefinition().getIndividualActivity() instanceof WfActivity_DocumentTask)) {
      return;
    }
    final WfActivity_DocumentTask wdt = (WfActivity_DocumentTask) wfactivity
        .getActivityDefinition().getIndividualActivity();
    final BinderRecord binderRecord = wdt.getTargetRecord(wfactivity);
    
    if(binderRecord == null) {
      return;
    }
    
    setBinderId(binderRecord.getBinderId());
    setDocumentId(binderRecord.getRecordId());
  }

  /**
   * Builds the list-view form from a started activity alone. It does not set instance or
   * wfactivity, so both underscore getters return null, and standPoint and activityButton stay
   * null.
   */
  public Activity(WfStartedActivity activity) {
    this.id = activity.getId().toString();
    this.name = activity.getActivityDefinition().getIndividualActivity().getTitle(activity, false);
    this.key = activity.getEndKey();
    this.processInstanceId = activity.getStartedProcess().getId();
    // Activity and process dates arrive as strings and are parsed into Date.
    this.started_at = DateUtil.parseDateString(activity.getStartDate());
    this.ended_at = DateUtil.parseDateString(activity.getEndDate());

    this.status = activity.getStatus().toString();

    this.started = new Account(activity.getStartedProcess().getStarter());
    this.processStartedat = DateUtil.parseDateString(activity.getStartedProcess()
        .getStartDate());
    this.processDefinitionName = activity.getStartedProcess()
        .getProcessDefinition().getTitle();
    this.processInstanceName = activity.getStartedProcess().getTitle();
    this.processDateLimit = DateUtil.serializeLocalDate(activity.getStartedProcess().getDateLimit());
    this.processPriority = activity.getStartedProcess().getPriority().getValue();

    // Any failure while resolving the starter's primary group leaves startedGroup null instead of
    // failing construction.
    try {
      this.startedGroup = new Group(activity.getStartedProcess().getStarter()
          .getPrimaryAssignedAccount());
    } catch (Exception e) {
      startedGroup = null;
    }

    // Without comment requests, the three comment lists stay null.
    if (activity.getAskedForComment().size() > 0) {
      List<String> standPointList = new ArrayList<String>();
      List<Integer> totalCommenterList = new ArrayList<Integer>();
      List<Integer> haveAskedList = new ArrayList<Integer>();
      // For each executing standpoint, this counts the commenters in every request whose row
      // number matches; haveAsked counts only those with status FINISHED. Example: requests
      // holding commenters on rows 1, 1 and 1, one of them FINISHED, give row-1 totals of 3 and 1.
      for (ExecutingStandpoint standPoint : activity.getExecutingStandpointList()) {
        int totalCommenter = 0;
        int haveAsked = 0;
        for (AskedForComment askedForComment : activity.getAskedForComment()) {
          for (AskedForCommenter commenter : askedForComment.getCommenters()) {
            if (commenter.getRowNumber() == standPoint.getRowNumber()) {
              totalCommenter++;
              if ("FINISHED".equals(commenter.getCommentStatus())) {
                haveAsked++;
              }
            }
          }
        }

        // Standpoints with no matching commenters are skipped. The three lists stay aligned with
        // each other but can be shorter than the standpoint list.
        if (totalCommenter > 0) {
          standPointList.add(((WfActivity_SimpleTask) activity
              .getActivityDefinition().getIndividualActivity())
              .renderCommentAskerStandPoint(activity, standPoint));
          totalCommenterList.add(totalCommenter);
          haveAskedList.add(haveAsked);
        }
      }

      this.commentAskerStandPoint = standPointList;
      this.totalCommenter = totalCommenterList;
      this.haveAsked = haveAskedList;
    }

    if (activity.getFinisher() != null) {
      this.ended = new Account(activity.getFinisher());
    }

    // Builds one principal array and one proxy array per map entry, so both lists have one
    // position per waiting entry.
    List<Account[]> principalList = new ArrayList<Account[]>();
    List<Account[]> proxyList = new ArrayList<Account[]>();

    SortedMap<Integer, PrincipalAndProxy> ppMap = activity
        .getWaitingPrincipalAndProxy();
    Iterator<Integer> it = ppMap.keySet().iterator();
    while (it.hasNext()) {
      Integer number = it.next();
      PrincipalAndProxy pp = ppMap.get(number);
      AccountList tmpPrincipals = pp.getPrincipals();
      int tmpPrincipalSize = tmpPrincipals.size();
      List<Account> principalArrayList = new ArrayList<Account>();
      for (int i = 0; i < tmpPrincipalSize; i++) {
        // Null principal accounts are dropped, so an array can be shorter than the AccountList or
        // empty. Example: principals [A, null] give [A]. Proxies are copied without this filter.
        if (tmpPrincipals.getAccount(i) != null) {
          principalArrayList.add(new Account(tmpPrincipals.getAccount(i)));
        }
      }
      principalList.add(principalArrayList.toArray(new Account[0]));

      AccountList tmpProxies = pp.getProxies();
      int tmpProxySize = tmpProxies.size();
      List<Account> proxyArrayList = new ArrayList<Account>();
      for (int i = 0; i < tmpProxySize; i++) {
        proxyArrayList.add(new Account(tmpProxies.getAccount(i)));
      }
      proxyList.add(proxyArrayList.toArray(new Account[0]));
    }

    this.principals = principalList;
    this.proxies = proxyList;
  }

  /**
   * Sets only id and name; every other field keeps its default.
   */
  public Activity(int id, String name) {
    this.setId(id);
    this.name = name;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Date getStarted_at() {
    return started_at;
  }

  public void setStarted_at(Date started_at) {
    this.started_at = started_at;
  }

  public Date getEnded_at() {
    return ended_at;
  }

  public void setEnded_at(Date ended_at) {
    this.ended_at = ended_at;
  }

  public Account getEnded() {
    return ended;
  }

  public void setEnded(Account ended) {
    this.ended = ended;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Returns null for beans built by the WfStartedActivity-only or (int, String) constructors.
   */
  public ActivityInstance _getInstance() {
    return instance;
  }

  public String getProcessDefinitionName() {
    return processDefinitionName;
  }

  public void setProcessDefinitionName(String processDefinitionName) {
    this.processDefinitionName = processDefinitionName;
  }

  public String getProcessInstanceName() {
    return processInstanceName;
  }

  public void setProcessInstanceName(String processInstanceName) {
    this.processInstanceName = processInstanceName;
  }

  public List<Account[]> getPrincipals() {
    return principals;
  }

  public void setPrincipals(List<Account[]> principals) {
    this.principals = principals;
  }

  public List<Account[]> getProxies() {
    return proxies;
  }

  public void setProxies(List<Account[]> proxies) {
    this.proxies = proxies;
  }

  public Account getStarted() {
    return started;
  }

  public void setStarted(Account started) {
    this.started = started;
  }

  public Group getStartedGroup() {
    return startedGroup;
  }

  public void setStartedGroup(Group startedGroup) {
    this.startedGroup = startedGroup;
  }

  public Date getProcessStartedat() {
    return processStartedat;
  }

  public void setProcessStartedat(Date processStartedat) {
    this.processStartedat = processStartedat;
  }

  public long getProcessInstanceId() {
    return processInstanceId;
  }

  public void setProcessInstanceId(long processInstanceId) {
    this.processInstanceId = processInstanceId;
  }

  /**
   * Returns whatever was last given to the setter; no constructor fills this list.
   */
  public List<Account> getCommentAskers() {
    return commentAskers;
  }

  public void setCommentAskers(List<Account> commentAskers) {
    this.commentAskers = commentAskers;
  }

  public List<String> getCommentAskerStandPoint() {
    return commentAskerStandPoint;
  }

  public void setCommentAskerStandPoint(List<String> commentAskerStandPoint) {
    this.commentAskerStandPoint = commentAskerStandPoint;
  }

  public List<Integer> getHaveAsked() {
    return haveAsked;
  }

  public void setHaveAsked(List<Integer> haveAsked) {
    this.haveAsked = haveAsked;
  }

  public List<Integer> getTotalCommenter() {
    return totalCommenter;
  }

  public void setTotalCommenter(List<Integer> totalCommenter) {
    this.totalCommenter = totalCommenter;
  }

  /**
   * Null unless the two-argument constructor reached the button-building step for a waiting
   * activity.
   */
  public List<ActivityButton> getActivityButton() {
    return activityButton;
  }

  public void setActivityButton(List<ActivityButton> activityButton) {
    this.activityButton = activityButton;
  }

  public List<Standpoint> getStandPoint() {
    return standPoint;
  }

  public void setStandPoint(List<Standpoint> standPoint) {
    this.standPoint = standPoint;
  }

  /**
   * Non-null only for beans built by the two-argument constructor.
   */
  public WfStartedActivity _getWfactivity() {
    return wfactivity;
  }

  /**
   * One pressable action. type holds the executing type code, or "COMMENT" for the comment-request
   * button; index is its position among the buttons produced for the activity.
   */
  @XmlRootElement
  private static class ActivityButton {

    private String type;

    private String label;

    private int index;
    
    /**
     * Set only on the comment-request button; null on all the others.
     */
    private Boolean sendMessage;

    public ActivityButton() {

    }

    public ActivityButton(String type, String label, int index) {
      this.type = type;
      this.label = label;
      this.index = index;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public int getIndex() {
      return index;
    }

    public void setIndex(int index) {
      this.index = index;
    }
    
    @XmlElement(name = "sendMessage")
    public Boolean getSendMessage() {
      return sendMessage;
    }

    /**
     * Returns this so the comment-request button can be built and flagged in one expression.
     */
    public ActivityButton setSendMessage(Boolean sendMessage) {
      this.sendMessage = sendMessage;
      return this;
    }

  }

  /**
   * One executing standpoint. id and label come from the standpoint, and isCommentAnswer reflects
   * whether it is a commenter.
   */
  @XmlRootElement
  private static class Standpoint {

    private String id;

    private boolean isCommentAnswer;

    private String label;

    public Standpoint() {

    }
    
    public Standpoint(String id, boolean isCommentAnswer, String label) {
      this.id = id;
      this.isCommentAnswer = isCommentAnswer;
      this.label = label;
    }

    public boolean isCommentAnswer() {
      return isCommentAnswer;
    }

    public void setCommentAnswer(boolean isCommentAnswer) {
      this.isCommentAnswer = isCommentAnswer;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }
  }

  /**
   * The getter returns Long so an unset value stays null, while the setter takes a primitive long.
   */
  @XmlElement(name = "binderId")
  public Long getBinderId() {
    return binderId;
  }

  public void setBinderId(long binderId) {
    this.binderId = binderId;
  }

  @XmlElement(name = "documentId")
  public Long getDocumentId() {
    return documentId;
  }

  public void setDocumentId(long documentId) {
    this.documentId = documentId;
  }

  public boolean isShowSkipConfirm() {
    return showSkipConfirm;
  }

  public void setShowSkipConfirm(boolean showSkipConfirm) {
    this.showSkipConfirm = showSkipConfirm;
  }

  /**
   * Null unless the skip prompt applies; otherwise it holds the lazy transformed view built in the
   * two-argument constructor.
   */
  @XmlElement(name = "turnDownStep")
  public List<TurnDownStep> getTurnDownSteps() {
    return turnDownSteps;
  }

  /**
   * Holds the string produced by DateUtil.serializeLocalDate from the process date limit.
   */
  public String getProcessDateLimit() {
    return processDateLimit;
  }

  public void setProcessDateLimit(String processDateLimit) {
    this.processDateLimit = processDateLimit;
  }

  /**
   * The numeric value of the process priority.
   */
  public int getProcessPriority() {
    return processPriority;
  }

  public void setProcessPriority(int processPriority) {
    this.processPriority = processPriority;
  }
}
