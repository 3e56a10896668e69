/*
 * Runs started workflow activities under a per-process lock and moves a started process from one
 * activity instance to the next. The static initializer maps any PrimaryKey to an ActivityRunner
 * by its id, and registers factories that load WfStartedActivity and WfStartedProcess by numeric
 * id. Entity events arrive in handle. It resolves the activity's process and takes that process's
 * lock. It then either chains activities in the same thread through _handle, which is bounded by
 * an instance limit, or runs one step through _handleOne and schedules the next start after a
 * delay. _handleOne starts or handles one activity in its own session and transaction, creates and
 * saves the following activity instance, and commits. After the session closes it applies deferred
 * aborts, starts spawned subprocesses, fires end events and updates the full-text index.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.platform.IAdapterFactory;
import jp.co.fenritia.hibiki.platform.Platform;
import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.platform.entity.EntityEventListener;
import jp.co.fenritia.hibiki.platform.entity.EntityFactory;
import jp.co.fenritia.hibiki.platform.entity.Events;
import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.action.AbortProcessException;
import jp.co.fenritia.hibiki.workflow.activity.ButtonClickEvent;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.activity.data.HandleButton;
import jp.co.fenritia.hibiki.workflow.event.WorkflowEventPublisher;
import jp.co.fenritia.hibiki.workflow.execinfer.ExecInferUtil;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSetting;
import jp.co.fenritia.hibiki.workflow.process.dao.SkipSettingDAO;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalMultiStep;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.filters.TimeKeeperFilter;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.lock.LockManager;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Listener bound to one started-activity id. Its primary key carries that id as a string, which
 * the adapter registered below parses back into a new runner.
 */
class ActivityRunner implements EntityEventListener<ActivityRunner> {
  static {
    // Any PrimaryKey can be adapted to ActivityRunner; only the key's id is used, and its entity
    // class is not checked.
    Platform.getAdapterManager().registerAdapters(new IAdapterFactory() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T getAdapter(Object adaptableObject, Class<? super T> adapterType) {
        // Long.valueOf throws NumberFormatException for a non-numeric id; the result is unboxed
        // into the long constructor.
        return (T) new ActivityRunner(Long.valueOf(((PrimaryKey<?>) adaptableObject).getId()));
      }

      @Override
      public Class<?>[] getAdapterList() {
        return new Class<?>[] { ActivityRunner.class };
      }
    }, PrimaryKey.class);

    // Each lookup opens its own session and closes it in finally, so the returned activity is no
    // longer attached to any session.
    EntityFactory.registerEntityFactory(WfStartedActivity.class, new EntityFactory<WfStartedActivity>(WfStartedActivity.class) {
      @Override
      protected WfStartedActivity getEntityInstance(PrimaryKey<? extends WfStartedActivity> pk) {
        long id = Long.parseLong(pk.getId());
        WfStartedProcessManager pman = new WfStartedProcessManager();
        Session session = pman.getSession();
        try {
          return pman.getStartedActivityInfo(session, id);
        } finally {
          session.close();
        }
      }

      @Override
      protected PrimaryKey<WfStartedActivity> getEntityPrimaryKey(WfStartedActivity entity) {
        return new PrimaryKey<WfStartedActivity>(WfStartedActivity.class, (long) entity.getId());
      }
    });

    // Same pattern as the activity factory, loading the started process by its parsed id.
    EntityFactory.registerEntityFactory(WfStartedProcess.class, new EntityFactory<WfStartedProcess>(WfStartedProcess.class) {
      @Override
      protected WfStartedProcess getEntityInstance(PrimaryKey<? extends WfStartedProcess> pk) {
        long id = Long.parseLong(pk.getId());
        WfStartedProcessManager pman = new WfStartedProcessManager();
        Session session = pman.getSession();
        try {
          return pman.getStartedProcessInfo(session, id);
        } finally {
          session.close();
        }
      }

      @Override
      protected PrimaryKey<WfStartedProcess> getEntityPrimaryKey(WfStartedProcess entity) {
        return new PrimaryKey<WfStartedProcess>(WfStartedProcess.class, (long) entity.getId());
      }
    });
  }

  private final static Log log = LogFactory.getLog(ActivityRunner.class);

  /**
   * Id of the started activity this runner drives; used for every lookup in _handleOne and as the
   * listener key.
   */
  private final long activityInsId;

  ActivityRunner(long activityInsId) {
    this.activityInsId = activityInsId;
  }

  public long getStartedActivityId() {
    return activityInsId;
  }

  /**
   * Activity updates in this class go through this helper so prepareToHibernate runs before the
   * entity is handed to the session.
   */
  private void update(Session session, WfStartedActivity act) {
    act.prepareToHibernate();
    session.update(act);
  }

  @Override
  public PrimaryKey<ActivityRunner> getEntityPrimaryKey() {
    return new PrimaryKey<ActivityRunner>(ActivityRunner.class, String.valueOf(activityInsId));
  }

  /**
   * Convenience overload that starts with no delay.
   */
  static void startActivityWithLock(final long activityInsId, final long processInsId,
      final WfStartEvent startEvent, boolean sync) {
    startActivityWithLock(activityInsId, processInsId, startEvent, sync, 0);
  }

  /**
   * The runnable takes the process lock, runs _handle with a null limit so the remaining instance
   * budget is computed, and releases the lock in finally. With sync the caller's thread sleeps for
   * the delay and then runs it; otherwise Workflow.run receives the delay.
   */
  static void startActivityWithLock(final long activityInsId, final long processInsId,
      final WfStartEvent startEvent, boolean sync, final int delayMillis) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        DAProf prof = CABHelper.getOrCreateTopProf().start();
        final DAProf child = prof.child("getProcessLock").start(); // プロセス単位のロックを取得

        // The lock is keyed by process id, so activities of the same process are serialized.
        // Subprocess starts pass the subprocess id and so use that subprocess's lock.
        Lock lock = new WfStartedProcessManager().getProcessLock(processInsId);
        child.finish();

        final DAProf lockChild = prof.child("lock.lock()").start();
        try {
          // If the wait is interrupted the start is dropped: nothing runs, nothing is rescheduled
          // and the profile is left unfinished.
          lock.lock();
        } catch (InterruptedException e) {
          log.error("failed to get lock, skipping event", e);
          return;
        }
        lockChild.finish();
        try {
          ActivityRunner runner = new ActivityRunner(activityInsId);
          // Passing null makes _handle derive the limit from configuration, so a delayed start
          // chains every following activity in this thread while holding the lock.
          runner._handle(startEvent, null, processInsId, prof, lock);
        } finally {
          // Unlocking in finally releases the lock even when _handle throws; the profile lines
          // below run only on normal completion.
          LockManager.unlock(lock);
        }
        prof.finish();
        TimeKeeperFilter.logProfileInfo(prof);
      }
    };

    if (sync) {
      if (delayMillis > 0) {
        try {
          // An interrupted sleep is ignored and the runnable starts at once.
          Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
          // Nothing to do.
        }
      }
      runnable.run();
    } else {
      Workflow.run(runnable, delayMillis);
    }
  }

  /**
   * Entry point for events on this activity. A short session reads the activity only to learn its
   * process id; an unknown activity returns before any lock is taken.
   */
  @Override
  public void handle(EntityEvent event) {
    WfStartedProcessManager manager = new WfStartedProcessManager();
    Session session = manager.getSession();
    DAProf prof = CABHelper.getOrCreateTopProf().start();
    // Only a placeholder; the method returns before using it when the activity is missing.
    long processInsId = -1;
    DAProf child;

    try {
      child = prof.child("manager.getStartedActivityInfo").start();
      WfStartedActivity aIns = manager.getStartedActivityInfo(session, activityInsId);
      child.finish();
      if (aIns == null) {
        return; // activity not found
      }
      processInsId = aIns.getStartedProcess().getId();
    } finally {
      session.close();
    }

    // The session is already closed here, so no database session stays open while this thread
    // waits for the lock.
    Lock lock = manager.getProcessLock(processInsId);
    try {
      child = prof.child("lock.lock()").start();
      lock.lock();
      child.finish();
    } catch (InterruptedException e) {
      log.error("failed to get lock, skipping event", e);
      return;
    }

    // When hibiki.workflow.activity.chain is true, every following activity runs in this thread
    // under this lock. A missing setting or a read failure leaves it false.
    boolean syncRunRobot = false;
    try {
      syncRunRobot = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.workflow.activity.chain", false);
    } catch (Exception e) {
      // Nothing to do
    }

    if (syncRunRobot) {
      try {
        _handle(event, null, processInsId, prof, lock);
      } finally {
        LockManager.unlock(lock);
      }
    } else {

      // handle the event asynchronously
      // handle only one activity
      {
        // Runs just this activity, then frees the lock before any follow-up is scheduled.
        Long nextId = null;
        try {
          child = prof.child("_handleOne").start();
          nextId = _handleOne(event, child, lock);
          child.finish();
        } finally {
          // Release the lock here.  Do not lock within this try block.
          child = prof.child("unlock").start();
          // Must happen before startActivityWithLock below, because the scheduled runnable
          // acquires this same process lock itself.
          LockManager.unlock(lock);
          child.finish();
        }
        if (nextId != null) {
          // Defaults to 3000 ms unless hibiki.workflow.delay-on-start overrides it. Any failure
          // reading the setting keeps 3000.
          int wait = 3000;
          try {
            wait = Application.getHibikiApplication().getSystemDefault()
                .getInt("hibiki.workflow.delay-on-start", wait);
          } catch (Exception e) {// nothing
          }
          child = prof.child("startActivityWithLock").start();
          // The delayed start goes through startActivityWithLock, so from that point the rest of
          // the chain runs synchronously inside that task.
          startActivityWithLock(nextId, processInsId, new WfStartEvent(), false, wait);
          child.finish();
        }
      }
    }
    prof.finish();
    TimeKeeperFilter.logProfileInfo(prof);
  }

  /**
   * Runs activities in a recursive chain under a lock the caller already holds. A null limit is
   * computed as the configured hibiki.workflow.activityInstanceLimit (default 500) minus the
   * instances the process already has. For example, 500 minus 120 existing allows 380 more steps.
   * Each step that yields a next id decrements the limit and recurses.
   */
  private void _handle(EntityEvent event, Integer activityLimit, long processInsId, DAProf parent, Lock processLock) {
    if (activityLimit == null) {
      WfStartedProcessManager man = new WfStartedProcessManager();
      Session session = man.getSession();
      try {
        activityLimit = Application.getHibikiApplication().getSystemDefault().getInt("hibiki.workflow.activityInstanceLimit", 500);
        DAProf child = parent.child("getStartedActivityList").start();
        activityLimit = activityLimit - man.getStartedActivityList(session, processInsId).size();
        child.finish();
      } catch (Exception e) {
        log.error("failed to establish activityInstanceLimit for activity #" + activityInsId, e);
        activityLimit = 500;
      } finally {
        session.close();
      }
    }
    // With the default 500 and 500 existing instances the limit is 0, so this activity is not run
    // and the process is marked broken instead.
    if (activityLimit > 0) {
      DAProf child = parent.child("_handleOne").start();
      Long nextId = _handleOne(event, child, processLock);
      child.finish();
      if (nextId != null) {
        activityLimit--;
        child = parent.child("_handle").start();
        // Follow-up activities always receive a fresh start event, never the original event.
        new ActivityRunner(nextId)._handle(new WfStartEvent(), activityLimit, processInsId, child, processLock);
        child.finish();
      }
    } else {
      // activity instance limit is reached.  mark the process as broken and stop robots.
      WfStartedProcessManager man = new WfStartedProcessManager();
      // Marks the process broken in its own transaction and then fires ProcessEndEvent so end
      // handling runs.
      Session session = man.getSession();
      try {
        Transaction tx = session.beginTransaction();

        WfStartedProcess pro = man.getStartedProcessInfo(session, processInsId);
        pro.makeBroken(DateUtil.serializeDate());
        tx.commit();
        log.fatal("Process aborted because it has reached the activityInstanceLimit! process: " + processInsId);

        Workflow.fire(new ProcessEndEvent(processInsId));
      } finally {
        session.close();
      }
    }
  }

  /**
   * Applies one event to this activity in a single session and transaction, and returns the id of
   * the newly saved next activity, or null. Callers hold the process lock. Work that must not
   * happen inside the transaction is collected in locals and performed after the session closes:
   * the process abort, subprocess starts, end events and indexing.
   */
  private Long _handleOne(EntityEvent event, DAProf parent, Lock processLock) {
    WfStartedProcessManager manager = new WfStartedProcessManager();
    Session session = manager.getSession();
    Long nextId = null;
    WfStartedProcess processIns = null;
    AbortProcessException abortProcessException = null;
    // Maps each spawned subprocess's runnable start-activity id to that subprocess's id. It is
    // filled before commit and used only after the session closes.
    Map<Long, Long> startSubProcesses_ActivityIds = new HashMap<Long, Long>();
    WfStartedActivity activityIns = null;
    Transaction tx = null;

    try {
      DAProf child = parent.child("manager.getStartedActivityInfo").start();
      activityIns = manager.getStartedActivityInfo(session, activityInsId);
      child.finish();
      if (activityIns == null) {
        return null;
      }
      // A start event is accepted only while the activity is RUNNABLE, and any other event only
      // while it is WAITING. These early returns happen before a transaction exists.
      if (event instanceof WfStartEvent) {
        if (activityIns.getStatus() != WfStartedActivity.StartedActivityStatus.RUNNABLE) {
          log.warn("ignoring start, because not RUNNABLE: " + activityIns);
          return null;
        }
      } else {
        if (activityIns.getStatus() != WfStartedActivity.StartedActivityStatus.WAITING) {
          // Also unsubscribes this runner from the event's source for that event type, so a stale
          // activity stops receiving it.
          Events.unsubscribe(event.getSource(), event.getClass(), this);
          log.warn("ignoring event, because not WAITING: " + event);
          return null;
        }
      }

      processIns = activityIns.getStartedProcess();

      WfActivityDefinition<?> activityDef = activityIns.getActivityDefinition();
      WfIndividualActivity indActivity = null;

      child = parent.child("session.beginTransaction").start();
      tx = session.beginTransaction();
      child.finish();

      // If the process is no longer WORKING, the activity is closed to match. For ABORTED or
      // FINISHED it is aborted, attributed to the previous task's executor and dated with the
      // process end date. For BROKEN it is marked broken. Any other status commits nothing.
      if (processIns.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
        log.warn("will not continue to run non-working process " + processIns);
        final WorkflowContext context = new WorkflowContext(session, activityIns);
        switch (processIns.getStatus()) {
          case ABORTED:
          case FINISHED:
            activityIns.makeAborted(
                new PreviousTaskExecutor().getAccount(context),
                processIns.getEndDate(),
                new HibikiMessageTool().get("process.instance.message.abortRobotActivity", "Wf"));
            update(session, activityIns);
            tx.commit();
            break;
          case BROKEN:
            activityIns.broken(new ActionErrorException("process.instance.message.abortRobotActivity", "Wf"));
            update(session, activityIns);
            tx.commit();
            break;
          default:
            // Nothing to do.
            break;
        }
        return null;
      }
      // These keep their defaults unless a ButtonClickEvent comes from a multi-step or simple
      // task. They feed the skip-button lookup and the skip-setting cleanup further down.
      int curStepIndex = -1;
      List<HandleButton> buttons = null;

      // If the activity definition cannot produce its implementation, both the activity and the
      // process are broken and committed, and an end event is fired at once.
      try {
        child = parent.child("activityDef.getIndividualActivity").start();
        indActivity = activityDef.getIndividualActivity();
        child.finish();
      } catch (Exception e) {
        log.fatal("Actitivity crashed with an exception  process: " + processIns.getId(), e);
        activityIns.broken(e);

        processIns.makeBroken(DateUtil.serializeDate());
        update(session, activityIns);
        session.update(processIns);
        tx.commit();

        Workflow.fire(new ProcessEndEvent(processIns));
        Workflow.closeThreadLocalHibernateSession();
        return null;
      }
      try {
        final WorkflowContext context = new WorkflowContext(session, activityIns);
        context.setProcessLock(processLock);
        if (event instanceof WfStartEvent) {
          child = parent.child("indActivity.start(" + indActivity.toString() + ")").start();
          indActivity.start(context);
          child.finish();
          // An activity still RUNNABLE after start() did not move itself to another status, so it
          // is finished here with no executor and no end key.
          if (activityIns.getStatus() == WfStartedActivity.StartedActivityStatus.RUNNABLE) {
            activityIns.makeFinished(null, DateUtil.serializeDate(), null);
          }
        } else {
          if (event instanceof ButtonClickEvent) {
            // The current step and its buttons are captured before handle runs, because handle may
            // advance the multi-step state.
            ProcessTool.checkCompatibleForOldSkipSetting(activityIns);

            WfIndividualActivity individual = activityDef.getIndividualActivity();
            if (ProcessTool.isMultiStepTask(individual)) {
              WfActivity_DocumentApprovalMultiStep multiStep =
                  (WfActivity_DocumentApprovalMultiStep) individual;
              curStepIndex = multiStep.getStepIndex(activityIns);
              buttons = multiStep.getCurrentStep(activityIns).getHandleButtons();
            } else if (ProcessTool.isSimpleTask(individual)) {
              buttons = ((WfActivity_SimpleTask) individual).getHandleButtons();
            }
          }

          child = parent.child("manager.clearNotifications").start();
          // Notifications are cleared before handle, so handling happens after the clear.
          manager.clearNotificationsWithoutAskedForCommenter(event, this);
          child.finish();

          child = parent.child("indActivity.handle(" + indActivity.getClass().getName() + ")").start();
          indActivity.handle(session, event, activityIns);
          child.finish();
        }
      } catch (AbortProcessException e) {
        // Only the activity is aborted here; the process abort is deferred until after the session
        // closes, using this saved exception.
        activityIns.makeAborted(e.getFinisher(), e.getEndDate(), e.getReason());
        abortProcessException = e;
      } catch (Throwable e) {
        log.fatal("Actitivity crashed with an exception :" + indActivity + " process: " + processIns.getId() + " activity: " + activityInsId,
            e);
        // Any other failure marks the activity broken, and the BROKEN case of the switch below
        // then breaks the process.
        activityIns.broken(e);
      }

      // 自動実行チェック
      if (activityIns.getStatus().equals(WfStartedActivity.StartedActivityStatus.WAITING) // 変わらずWAITING
          && event instanceof WfStartEvent && indActivity instanceof WfActivity_SimpleTask
          && !(indActivity instanceof WfActivity_DocumentApprovalMultiStep)) {
        // The auto-run check applies only when a freshly started simple task, not a multi-step
        // one, is still WAITING. Each principal row is examined on its own, so noAccount is reset
        // for every row.
        boolean noAccount = true;

        List<Integer> rows = new ArrayList<>();
        final WorkflowContext context = new WorkflowContext(session, activityIns);
        Account updateUser = new PreviousTaskExecutor().getAccount(context);
        SortedMap<Integer, PrincipalAndProxy> map = activityIns.getPrincipalAndProxy();
        for (Integer rowNumber : map.keySet()) {
          noAccount = true;
          PrincipalAndProxy pp = map.get(rowNumber);
          // A row whose entry is null, or whose principal list is empty, keeps noAccount true and
          // is added to rows.
          if (pp == null) {
            // 条件なしの場合、スキップ不可とするのでnoAccountを変えない(true)
          } else {
            if (pp.getPrincipals().size() > 0) { // 条件指定されている
              // 対応するユーザが存在したら自動実行しない
              AccountList list = new AccountList();
              list.addAll(pp.getPrincipals());
              list.addAll(pp.getProxies());
              for (int i = 0; i < list.size(); i++) {
                Account a = list.getAccount(i);
                // an account of type 1 counts as an executor
                if (a.getType() == Acct.TYPE_USER) {
                  noAccount = false;
                  break;
                }

                // otherwise look for subordinate user accounts
                AccountList users = a.getSubordinateUserAccountList(0);
                if ((users != null) && (users.size() > 0)) {
                  noAccount = false;
                  break;
                }
              }
            }
          }

          // For example, with row 0 naming only a group without users and row 1 naming a user,
          // rows becomes [0].
          if (noAccount) {
            rows.add(rowNumber);
          }
        }

        if (rows.size() > 0) {
          if (((WfActivity_SimpleTask) indActivity).isSkipWhenNoAccount()) {
            String str = "";
            List<String> participateGroups = new ArrayList<>();
            for (int r : rows) {
              // Row numbers are zero-based, so r + 1 gives the one-based label used in the log
              // message.
              participateGroups.add(Workflow.MESSAGE_TOOL.get(
                  WfActivity_SimpleTask.class.getName() + ".participateGroup",
                  "Wf",
                  r + 1));
            }
            str = StringUtils.join(participateGroups, ",");
            log.info(
                String.format("The %s of [activity:%d process:%d] is skipped for no principal",
                    str,
                    activityInsId,
                    processIns.getId()));

            // onEnd runs only when every row lacks an executor; in the [0] example with two rows
            // it does not run.
            if (rows.size() == map.size()) { // 全並行行が自動実行なので、onEndハンドラを実行する
              try {
                context.executeEventHandler(indActivity.getEventHandler_onEnd(), "onEnd");
              } catch (AbortProcessException e) {
                // The rethrown abort leaves the inner block and reaches the outer catch, which
                // marks the activity and process broken.
                throw e;
              }
            }
          } else {
            // タスク実行者がいない場合のイベントを発する
            WorkflowEventPublisher.publishActivityNoExecutorEvent(processIns, activityIns);
          }
        }

        // 全自動の場合自動終了させる
        if (activityIns.isExecutedAllRows()) {
          // Finishes the activity, attributed to the previous task's executor, through the
          // definition's default arrow. The switch below then creates the next activity.
          WfProcessDefinition pDef =
              (WfProcessDefinition) session.get(WfProcessDefinition.class, processIns
                  .getProcessDefinition().getId());
          WfProcessDefinitionFacade facade = new WfProcessDefinitionManager().loadFacade(pDef);

          activityIns.makeFinished(updateUser, DateUtil.serializeDate(), ExecInferUtil
              .getDefaultArrowKey(facade, indActivity));
        }
      }

      // Statuses with no case here leave the process as it is and produce no next activity.
      switch (activityIns.getStatus()) {
        case FINISHED:
          // An end activity produces no successor, so nextId stays null.
          if (activityDef.isEndActivity()) {
            /* nothing */
          } else {
            String key = activityIns.getEndKey();
            WfProcessDefinition pDef =
                (WfProcessDefinition) session.get(WfProcessDefinition.class,
                    processIns.getProcessDefinition().getId());
            WfProcessDefinitionFacade facade =
                new WfProcessDefinitionManager().loadFacade(pDef);

            // デフォルトの次へのアクティビティ定義を取得
            // 多段階承認の場合に退け区分によっては変更
            WfStartedActivity nextActivityIns = null;
            WfActivityDefinition<?> nextActivityDef;
            // A multi-step activity with a turn-down step index gets a new instance of the same
            // definition carrying that step index. A skip button below can still replace it.
            if (indActivity instanceof WfActivity_DocumentApprovalMultiStep) {
              WfActivity_DocumentApprovalMultiStep msActivity =
                  (WfActivity_DocumentApprovalMultiStep) indActivity;

              // 差し戻しされたら、差し戻し元に戻す
              Integer turnDownStepIndex = msActivity.getTurnDownStepIndex(activityIns);
              if (turnDownStepIndex != null) {
                nextActivityIns =
                    new WfStartedActivity(processIns, DateUtil.serializeDate(), activityDef,
                        activityIns);
                msActivity.setTurnDownStepIndex(nextActivityIns, turnDownStepIndex);
              }
            }

            /*
             * 決裁ボタンに「スキップ」が指定してあったとき
             * スキップ設定のテーブルに保持しているものを移動先とする
             */
            if (event instanceof ButtonClickEvent) {
              ButtonClickEvent bcEvent = (ButtonClickEvent) event;
              // The pressed button is looked up in the button list captured before handle, using
              // the event's index.
              if (ProcessTool.isSkipButton(buttons.get(bcEvent.buttonIndex()))) {
                try {
                  // The target comes from the skip setting stored for this process at key 0. For
                  // example, a setting naming definition 42 at step 2 creates an instance of 42
                  // carrying turnDownStepIndex 2, but only when 42 is multi-step.
                  SkipSetting skip = SkipSettingDAO.get(processIns.getId(), 0);
                  long targetActivityDefId = skip.getDefActivityId();
                  nextActivityDef = facade.getActivity(targetActivityDefId);
                  nextActivityIns =
                      new WfStartedActivity(processIns, DateUtil.serializeDate(),
                          nextActivityDef, activityIns);
                  if (skip.getStepIndex() > 0
                      && nextActivityDef.getIndividualActivity() instanceof WfActivity_DocumentApprovalMultiStep) {
                    nextActivityIns.getData().put(
                        WfActivity_DocumentApprovalMultiStep.class.getName()
                            + ".turnDownStepIndex", skip.getStepIndex());
                  }
                } catch (Exception e) {
                  // A failed skip lookup breaks the process, and the break leaves the switch with
                  // nextId still null.
                  log.error(e);
                  processIns.makeBroken(DateUtil.serializeDate());
                  break;
                }
              }
            }
            // 次へのアクティビティを設定する
            if (nextActivityIns == null) {
              // Otherwise the next activity follows the arrow named by the activity's end key. A
              // missing arrow breaks the process.
              nextActivityDef = facade.getNextActivity(activityDef, key);
              if (nextActivityDef == null) {
                log.error(String.format("unexpected end of process, no arrow named %s out of activity %d", key,
                    activityInsId));
                processIns.makeBroken(DateUtil.serializeDate());
                WorkflowEventPublisher.publishProcessBrokenEvent(processIns, activityIns);
                break;
              }

              nextActivityIns =
                  new WfStartedActivity(processIns, DateUtil.serializeDate(), nextActivityDef,
                      activityIns);
            }
            // アクティビティインスタンスを保存
            nextActivityIns.prepareToHibernate();
            // nextId is read after the save so the new instance's id is available to the caller.
            session.save(nextActivityIns);
            nextId = nextActivityIns.getId();
          }
          break;
        // A broken activity breaks the whole process and publishes a broken event in the same
        // transaction.
        case BROKEN:
          // プロセスを中断させる
          processIns.makeBroken(DateUtil.serializeDate());
          WorkflowEventPublisher.publishProcessBrokenEvent(processIns, activityIns);
          break;
        case RUNNABLE:
          log.error("unexpected activity status RUNNABLE ");
          break;
        case SUSPENDED:
          log.error("unexpected activity status SUSPENDED ");
          break;
      }

      if (event instanceof ButtonClickEvent) { // 決裁ボタンを押したイベント以後にスキップ設定していない場合テーブルをクリアする
        try {
          if (activityDef.getIndividualActivity() instanceof WfActivity_SimpleTask) {
            SkipSetting skipSetting = SkipSettingDAO.get(processIns.getId(), 0);
            if (skipSetting != null) { // 設定データが残っている
              // The stored skip setting is removed when it targets another definition. For a
              // multi-step task it is also removed when it targets a different step: a setting for
              // definition 42 at step 2 is cleared when this click is on 42 at step 1.
              if (skipSetting.getDefActivityId() != activityDef.getId()) { // 設定先のアクティビティ定義と異なる場合
                SkipSettingDAO.clear(processIns.getId(), 0);
              } else {
                if (ProcessTool.isMultiStepTask(activityIns)
                    && curStepIndex != skipSetting.getStepIndex()) { // 多段階決裁定義で設定先の段階と異なる場合
                  SkipSettingDAO.clear(processIns.getId(), 0);
                }
              }
            }
          }
        } catch (Exception e) {
          // A failure while clearing is only logged and does not break the process.
          log.error("failed to clear skip setting.", e);
        }
      }
      // Collects the start activities of subprocesses spawned by this activity. They are started
      // only after commit, so they see the committed data.
      child = parent.child("SubprocessSettings.getSpawnedSubprocesses").start();
      for (WfStartedProcess spawnedSub : SubprocessSettings.getSpawnedSubprocesses(manager, session,
          activityIns)) {
        List<WfStartedActivity> runnables =
            manager.getStartedActivityInfo(session, spawnedSub.getId(), WfStartedActivity.StartedActivityStatus.RUNNABLE);
        for (WfStartedActivity r : runnables) {
          if (r.getActivityDefinition().isStartActivity()) {
            startSubProcesses_ActivityIds.put(r.getId(), (long) spawnedSub.getId());
          }
        }
      }
      child.finish();
      // The activity and process are written in this order and committed together; nothing from
      // this step is committed before this point.
      child = parent.child("update").start();
      update(session, activityIns);
      child.finish();
      child = parent.child("session.update").start();
      session.update(processIns);
      child.finish();
      child = parent.child("tx.commit").start();
      tx.commit();
      child.finish();
    } catch (Throwable e) {
      log.error("the process is broken ", e);

      if (tx != null) {
        activityIns.broken(e);

        processIns.makeBroken(DateUtil.serializeDate());
        update(session, activityIns);
        session.update(processIns);
        tx.commit();

        WorkflowEventPublisher.publishProcessBrokenEvent(processIns, activityIns);

        Workflow.fire(new ProcessEndEvent(processIns));
        Workflow.closeThreadLocalHibernateSession();
        return null;
      }
    } finally {
      session.close();
    }

    // Applies the process abort deferred from handling, now outside the closed session.
    if (abortProcessException != null) {
      manager.abortProcessWithoutLock(processIns.getId(), abortProcessException.getFinisher(), abortProcessException.getReason());
    }

    // Each subprocess start is scheduled asynchronously with no delay, under its own subprocess
    // lock.
    DAProf child = parent.child("startSubProcesses_ActivityIds").start();
    for (Map.Entry<Long, Long> start : startSubProcesses_ActivityIds.entrySet()) {
      // Each start is asynchronous, and its lock is taken with the subprocess's id.
      ActivityRunner.startActivityWithLock(start.getKey(), start.getValue(),
          WfStartedProcessManager.START_EVENT, false);
    }
    child.finish();

    // Any status change made in this step, such as broken, aborted or finished, results in a
    // ProcessEndEvent.
    if (processIns != null && processIns.getStatus() != WfStartedProcess.StartedProcessStatus.WORKING) {
      Workflow.fire(new ProcessEndEvent(processIns));
    }

    try {
      // When the full-text service is enabled, the process is indexed: INSERT when this activity
      // is of the start type, UPDATE otherwise.
      if (FullTextSearchExecutor.getInstance().isLuxorService()) {
        child = parent.child("luxorIndex&closeThreadLocalHibernateSession").start();

        String indexType = "Process";
        FullTextSearchExecutor.IndexParameter param = null;
        if (WfActivity_Start.class.getName().equals(
            activityIns.getActivityDefinition().getTypeCode())) {
          param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.INSERT, processIns.getId());
        } else {
          param = new FullTextSearchExecutor.IndexParameter(indexType, FullTextSearchExecutor.Option.UPDATE, processIns.getId());
        }
        FullTextSearchExecutor.getInstance().index(new DatabaseSessionQueryRunner(), param);
        child.finish();
      }
    } catch (Exception e) {
      // Indexing failures are logged and do not change the result.
      log.error("failed to update full text search index for process " + processIns, e);
    } finally {
      // Runs in finally so the thread-local Hibernate session is closed on normal returns and on
      // indexing failures.
      Workflow.closeThreadLocalHibernateSession();
    }
    // Null when the process ended, no successor was created, or the event was ignored.
    return nextId;
  }
}
