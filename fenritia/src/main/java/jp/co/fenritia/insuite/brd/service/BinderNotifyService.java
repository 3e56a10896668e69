/*
 * Manages the notification definitions attached to a binder. It loads them through a DAO, decides
 * which ones apply to a record event, orders them, checks their mail addresses and Velocity
 * templates, and keeps Quartz cron triggers in step with "cron" definitions. Selection loads the
 * definitions of one type, drops disabled, out-of-period or wrong auto/manual ones, tests each
 * against its filters in checkFilterCondition, and sorts the rest with BinderNotifyComparator.
 * Callers share one instance from getInstance; methods that open their own DatabaseSession close
 * it in a finally block. A cron trigger is named from the definition id and grouped by the binder
 * id, so scheduling and deletion must build the same key.
 */
package jp.co.fenritia.insuite.brd.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.helper.CronExpressionUtil;
import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.brd.binder.event.InitQuartz;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderNotifyDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.parser.ParseException;
import org.quartz.CronScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class BinderNotifyService {

  /**
   * The group name prefixed to the trigger group name of a binder.
   */
  public static final String TRIGGER_GROUP_SMARTDB_BINDER_PREFIX = "smartdb.binder.";

  /**
   * The trigger name prefixed to the trigger name of a binder notifier.
   */
  public static final String TRIGGER_NAME_BINDER_NOTIFY_PREFIX = "BinderEventNotify.";

  /**
   * Retry count of service unavailable on delivery of a notifier sub.
   */
  public static final int RETRY_SERVICE_UNAVAILABLE_COUNT = 20;

  /**
   * Interval of retry the delivery of a notifier sub.
   */
  public static final String RETRY_INTERVAL = "3 minutes";

  /**
   * Error code for an invalid mail address.
   */
  public static int ERROR_INVALID_MAIL = 1;

  /**
   * Error code for an untrusted (blocked) mail address.
   */
  public static int ERROR_NO_TRUST_MAIL = 2;

  /**
   * Request attribute under which isAvailableManualNotify caches the "update" definitions, so
   * later calls in the same HTTP request skip the DAO. The key does not carry the binder, so one
   * request should check only one binder.
   */
  public final static String NOTIFY_CACHE_IN_REQUEST = "notifyListCacheInRequest";

  private final BinderNotifyDAO dao;

  private static final Log log = LogFactory.getLog(BinderNotifyService.class);

  /**
   * Created eagerly at class load; the constructor is private, so getInstance is the only way to
   * reach it.
   */
  private static BinderNotifyService singleton = new BinderNotifyService();

  /**
   * The execution order of each notifier.
   */
  public static final Map<String, Integer> notifyOrderMap = ArrayUtils.toMap(new Object[][] { { "insert", 1 },
      { "update", 2 }, { "delete", 3 }, { "cron", 4 } });

  /**
   * The notifier type id list.
   */
  public static List<String> notifyTypeList = Arrays.asList(new String[] { "insert", "update", "delete", "cron" });

  /**
   * 変数チェック用
   */
  private volatile RuntimeInstance velocityChecker;

  /**
   * Every lookup, save and delete in this service goes through this one DAO.
   */
  private BinderNotifyService() {
    dao = new BinderNotifyDAO();
  }

  public static BinderNotifyService getInstance() {
    return singleton;
  }

  /**
   * Returns a new, unsaved definition that carries only its type; nothing is stored until save is
   * called.
   */
  public BinderNotify create(String type) {
    BinderNotify notify = new BinderNotify();
    notify.setType(type);
    return notify;
  }

  /**
   * 指定されたバインダに設定された通知定義の一覧を取得する。
   * 
   * @param binder バインダ情報
   * @return 指定されたバインダに設定された通知定義一覧
   */
  public List<BinderNotify> findAll(Binder binder) {
    return dao.findAll(binder);
  }

  /**
   * The returned list is filtered and sorted in place by the selection methods, so it has to be
   * modifiable.
   */
  public List<BinderNotify> findAllByType(Binder binder, String type) {
    return dao.findAllByType(binder, type);
  }

  /**
   * 指定したレコードに対して、手動通知ボタンを表示する必要があるかを判定する。<br />
   * １つでも有効な通知定義のタイプが、手動・更新・非前/後属性であれば、ボタンを表示する必要がある。
   * 
   * @param binder バインダ情報
   * @param dataRecord レコード情報
   * @param account 手動通知の実行者ID
   * @return true：該当レコードで手動通知可の場合 / false：該当レコードで手動通知不可の場合
   */
  public boolean isAvailableManualNotify(Binder binder, DataRecord dataRecord, Account account) {
    DatabaseSession db = null;
    Session session = SessionValidator.getRequestSession();
    HttpServletRequest request = SessionValidator.getRequestContext();
    List<BinderNotify> list = null;
    if (request != null) {
      try {
        // Unchecked cast of the cached attribute; any failure is only logged and leaves list null,
        // so the definitions are loaded again below.
        list = (List<BinderNotify>) request.getAttribute(NOTIFY_CACHE_IN_REQUEST);
      } catch (Exception e) {
        log.error("Failed to load the notify list cache from request.", e);
      }
    }
    // On a cache miss, only "update" definitions are loaded, and they are stored for the rest of
    // the request.
    if (list == null) {
      list = findAllByType(binder, "update");
      if (request != null) {
        request.setAttribute(NOTIFY_CACHE_IN_REQUEST, list);
      }
    }
    try {
      db = Application.getHibikiApplication().getDatabaseSession();
      for (BinderNotify notify : list) {
        // Only enabled, in-period, manual (non-auto) definitions can show the button.
        if (notify.isEnableNotify() && !notify.isIncapablePeriod() && !notify.isEnableAuto()) {
          // No pre-update record is available here, so a definition that compares against one
          // qualifies only when both its before filter and its normal filter are empty.
          if (notify.isUseBefore()) {
            if (notify.getBeforeFilterCondition().getFilterIdList().size() == 0
                && notify.getFilterCondition().getFilterIdList().size() == 0) {
              return true;
            }
          } else {
            // Otherwise the record is matched against the normal filter; passing null as the
            // before record makes checkFilterCondition skip the before filter.
            if (checkFilterCondition(db, binder.getSmartCabinet(), account, session, notify, null, dataRecord)) {
              return true;
            }
          }
        }
      }
      return false;
    } catch (Exception e) {
      // Any failure means no button is shown instead of an error reaching the page.
      log.error("failed to load available notify", e);
      return false;
    } finally {
      // Runs on the early return true as well, so the session is always released.
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Decides from the definition alone, without evaluating filters. A non-update type never
   * qualifies. An enabled, in-period manual one qualifies, but when isCheckBeforeAfter is true it
   * qualifies only if it uses the before record. For example, an enabled manual update with
   * useBefore false gives true when isCheckBeforeAfter is false and false when it is true.
   */
  public boolean isAvailableManualUpdateNotify(BinderNotify notify, boolean isCheckBeforeAfter) {
    if (!"update".equals(notify.getType())) {
      return false;
    } else if (notify.isEnableNotify() && !notify.isIncapablePeriod() && !notify.isEnableAuto()) {
      if (isCheckBeforeAfter) {
        return notify.isUseBefore();
      }
      return true;
    }
    return false;
  }

  /**
   * レコード更新時に通知する手動通知定義のIDを取得する。<br />
   * リクエストのセッションとアカウント、レコード情報から判断する。<br />
   * 更新通知で更新前に設定されているものは除く。
   * 
   * @param binder バインダ情報
   * @param data レコード情報
   * @return レコード更新時に通知する通知定義のIDの一覧
   */
  public List<String> getUpdateNotifyIdList(Binder binder, DataRecord data) {
    Session session = SessionValidator.getRequestSession();
    Account account = SessionValidator.getRequestAccount();
    DatabaseSession db = null;
    // Starts empty, so a failure below returns an empty list rather than null.
    List<String> manualNotifyIdList = new ArrayList<String>();
    try {
      // The lookup passes isAuto false, which keeps only manual definitions, and a null before
      // record, so before filters are never evaluated here.
      db = Application.getHibikiApplication().getDatabaseSession();
      // 更新前が選択できるタイプの手動通知のリスト（更新通知で更新前に設定したものは除く）
      List<BinderNotify> manualNotifyList = getAllAvailableNotifyWithoutUseBefore(db, binder, account, session, "update",
          false, null, data);
      // Maps each kept definition to its id and keeps the comparator order from the selection
      // step.
      manualNotifyIdList = (List<String>) CollectionUtils.collect(manualNotifyList, new Transformer() {
        @Override
        public Object transform(Object input) {
          return ((BinderNotify) input).getId();
        }
      });
    } catch (Exception e) {
      log.error("failed to load available notify", e);
    } finally {
      if (db != null) {
        db.close();
      }
    }
    return manualNotifyIdList;
  }

  /**
   * 通知を実行するための有効な通知先の一覧を取得する。
   * 
   * @param binder バインダ
   * @param account アカウント
   * @param session セッション
   * @param type 通知種別
   * @param isAuto 自動通知設定かどうか。 null の場合は区別しない
   * @param record 該当のデータレコード
   * @return 通知先一覧
   */
  public List<BinderNotify> getAllAvailableNotify(Binder binder, Account account, Session session, String type,
      Boolean isAuto, DataRecord record) {
    DatabaseSession db = null;
    try {
      db = Application.getHibikiApplication().getDatabaseSession();
      // Passes null as the before record. Update before filters are therefore skipped, and delete
      // definitions, whose filter is matched only against the before record, pass their filter
      // step unchecked.
      return getAllAvailableNotify(db, binder, account, session, type, isAuto, null, record);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * 各通知の有効状態とフィルタ条件で絞り込み、有効のリストを返す。
   * 
   * @param db DB
   * @param binder バインダ
   * @param account アカウント
   * @param session セッション
   * @param type 通知種別
   * @param isAuto 自動通知設定かどうか。 null の場合は区別しない
   * @param beforeRecord 変更前のデータレコード
   * @param record 変更後のデータレコード
   * @return 通知先一覧
   */
  public List<BinderNotify> getAllAvailableNotify(final DatabaseSession db, final Binder binder, final Account account,
      final Session session, final String type, final Boolean isAuto, final DataRecord beforeRecord,
      final DataRecord record) {
    // The loaded list is filtered and sorted in place and then returned itself.
    final List<BinderNotify> notifyList = dao.findAllByType(binder, type);
    CollectionUtils.filter(notifyList, new Predicate() {

      public boolean evaluate(Object object) {
        BinderNotify notify = (BinderNotify) object;
        // 有効の場合以外は省く
        if (notify.isEnableNotify() && !notify.isIncapablePeriod()) {
          // A null isAuto accepts both auto and manual definitions.
          if (isAuto != null) {
            // 指定された自動/手動の種別以外は外す
            if (notify.isEnableAuto() != isAuto.booleanValue()) {
              return false;
            }
          }
          try {
            // A definition stays only when its filters match. An exception while matching is
            // logged and drops only that definition, not the whole result.
            if (checkFilterCondition(db, binder.getSmartCabinet(), account, session, notify, beforeRecord, record) == false) {
              return false;
            }
            return true;
          } catch (Exception e) {
            log.error(null, e);
            return false;
          }
        }

        return false;
      }
    });
    // Puts the survivors in type order, then active first, then auto first, then by name, then
    // newest update first.
    Collections.sort(notifyList, new BinderNotifyComparator());
    return notifyList;
  }

  /**
   * 更新前を使用しフィルタが設定された通知を除いたうえで、各通知のフィルタを掛け、有効のリストを返す。
   * 
   * @param db DB
   * @param binder バインダ
   * @param account アカウント
   * @param session セッション
   * @param type 通知種別
   * @param isAuto 自動通知設定かどうか。 null の場合は区別しない
   * @param beforeRecord 変更前のデータレコード
   * @param record 変更後のデータレコード
   * @return 通知先一覧
   */
  public List<BinderNotify> getAllAvailableNotifyWithoutUseBefore(final DatabaseSession db, final Binder binder,
      final Account account, final Session session, final String type, final Boolean isAuto, final DataRecord beforeRecord,
      final DataRecord record) {
    final List<BinderNotify> notifyList = dao.findAllByType(binder, type);
    CollectionUtils.filter(notifyList, new Predicate() {

      public boolean evaluate(Object object) {
        BinderNotify notify = (BinderNotify) object;
        // 有効の場合以外は省く
        if (notify.isEnableNotify() && !notify.isIncapablePeriod()) {
          if (isAuto != null) {
            // 指定された自動/手動の種別以外は外す
            if (notify.isEnableAuto() != isAuto.booleanValue()) {
              return false;
            }
          }
          // 更新前を使用する通知で、フィルタが設定されているものは除く
          if (notify.isUseBefore()) {
            // A definition that uses the before record and has any before or normal filter entry
            // is removed here, before matching, because its before state cannot be judged for this
            // caller.
            if (!(notify.getBeforeFilterCondition().getFilterIdList().size() == 0 && notify.getFilterCondition()
                .getFilterIdList().size() == 0)) {
              return false;
            }
          }

          try {
            if (checkFilterCondition(db, binder.getSmartCabinet(), account, session, notify, beforeRecord, record) == false) {
              return false;
            }
            return true;
          } catch (Exception e) {
            log.error(null, e);
            return false;
          }
        }

        return false;
      }
    });
    Collections.sort(notifyList, new BinderNotifyComparator());
    return notifyList;
  }

  /**
   * 整列化した通知先一覧をMultiValueMapに変えて取得
   * 
   * @param list 通知一覧
   * @return 通知のMultiValueMap
   */
  public MultiMap getOrderedNotifyListMap(List<BinderNotify> list) {
    // Sorts the caller's list in place. The LinkedHashMap keeps the types in first-seen order,
    // which after sorting is insert, update, delete, cron, and each type keeps its definitions in
    // comparator order.
    Collections.sort(list, new BinderNotifyComparator());
    MultiMap map = MultiValueMap.decorate(new LinkedHashMap());
    for (BinderNotify n : list) {
      map.put(n.getType(), n);
    }

    return map;
  }

  /**
   * Orders by type rank, then active before inactive, then auto before manual, then name
   * ascending, then most recent update first.
   */
  private class BinderNotifyComparator implements Comparator<BinderNotify> {

    public int compare(BinderNotify n1, BinderNotify n2) {
      CompareToBuilder b = new CompareToBuilder();

      // check Type in format insert/update/delete/cron.
      Integer order1 = (Integer) notifyOrderMap.get(n1.getType());
      Integer order2 = (Integer) notifyOrderMap.get(n2.getType());
      // A type missing from notifyOrderMap gives a null rank, which CompareToBuilder places before
      // any ranked type.
      b.append(order1, order2);

      // check active state (enabled and within period).
      Date beginDate1 = n1.getBeginDate();
      Date endDate1 = n1.getEndDate();
      Date beginDate2 = n2.getBeginDate();
      Date endDate2 = n2.getEndDate();
      boolean active1 = false;
      boolean active2 = false;
      // A definition with neither a begin date nor an end date counts as in period without
      // consulting isIncapablePeriod.
      if (beginDate1 == null && endDate1 == null) {
        active1 = true;
      } else {
        active1 = !n1.isIncapablePeriod();
      }
      active1 = active1 && n1.isEnableNotify();
      if (beginDate2 == null && endDate2 == null) {
        active2 = true;
      } else {
        active2 = !n2.isIncapablePeriod();
      }

      active2 = active2 && n2.isEnableNotify();
      // The arguments are swapped so that true (active) sorts first. The same swap puts auto
      // definitions first and the newest update date first below.
      b.append(active2, active1);

      b.append(n2.isEnableAuto(), n1.isEnableAuto());
      b.append(n1.getName(), n2.getName());

      // getUpdDate must be non-null on both definitions, or the comparison throws a
      // NullPointerException.
      b.append(n2.getUpdDate().getTime(), n1.getUpdDate().getTime());

      // The first field that differs decides the result; later fields only break ties.
      return b.toComparison();
    }

  }

  public BinderNotify find(Binder binder, String id) {
    return dao.find(binder, id);
  }

  public void save(Binder binder, BinderNotify notify) {
    Account account = SessionValidator.getRequestAccount();
    // The account bound to the current request is recorded as the actor; the overload below takes
    // the account from the caller instead.
    dao.save(binder, notify, account);
  }

  public void save(Binder binder, BinderNotify notify, Account account) {
    dao.save(binder, notify, account);
  }

  public void delete(DatabaseSession db, Binder binder, String id) throws SchedulerException {
    Account account = SessionValidator.getRequestAccount();
    BinderNotify notify = find(binder, id);
    // Only cron definitions own a Quartz trigger. An enabled one is unscheduled before the DAO
    // delete, so a SchedulerException also stops the row from being deleted.
    if (notify.getType().equals("cron")) {
      // 有効の場合は、スケジュールされたCronジョブを削除する。
      if (notify.isEnableNotify()) {
        // Must match the key built in scheduleTimerBinderNotify. For example, definition "5" in
        // binder "12" gives trigger "BinderEventNotify.5" in group "smartdb.binder.12".
        String triggerName = TRIGGER_NAME_BINDER_NOTIFY_PREFIX + notify.getId();
        String triggerGroup = TRIGGER_GROUP_SMARTDB_BINDER_PREFIX + binder.getId();
        Scheduler quartz = HibikiQuartz.getInstance();
        boolean result = quartz.unscheduleJob(new TriggerKey(triggerName, triggerGroup));
        if (result) {
          log.info("Unscheduled a quartz job, trigger name: " + triggerName + ", group: " + triggerGroup);
        } else {
          // retry with name and group swapped.
          result = quartz.unscheduleJob(new TriggerKey(triggerGroup, triggerName));
          if (result) {
            log.info("Unscheduled a quartz job, trigger name: " + triggerGroup + ", group: " + triggerName);
          }
        }
      }

    }
    dao.delete(binder, id, account);
  }

  /**
   * Only parses the template to raise a ParseException on bad syntax; nothing is rendered. The
   * Velocity engine is built once, on first use.
   */
  public void checkVelocityTemplate(String template) throws org.apache.velocity.runtime.parser.ParseException {
    RuntimeInstance checker = velocityChecker;
    if (checker == null) {
      // Double-checked locking on the volatile field, so concurrent first callers initialise only
      // one engine.
      synchronized (this) {
        checker = velocityChecker;
        if (checker == null) {
          checker = new RuntimeInstance();
          try {
            checker.init(new Properties());
          } catch (Exception e) {
            log.error("failed to init velocity error checker", e);
            // If init fails, the field stays null, this template goes unchecked, and the next call
            // tries to initialise again.
            return;
          }
          velocityChecker = checker;
        }
      }
    }

    // The second argument is the template name Velocity attaches to parse errors.
    checker.parse(new StringReader(template), "BinderNotifyService.checkVelocityTemplate");
  }

  /**
   * Adds error messages under the property name and returns the distinct addresses that failed
   * either the syntax check or the block check.
   */
  public String[] checkIsValidEmail(String[] emails, String name, String target, boolean isMailEditable,
      ActionMessages messages) throws Exception {

    Set<String> errorMails = new HashSet<String>();

    // エラーメッセージ用の付加文字列
    String param = "";
    HibikiMessageTool tool = new HibikiMessageTool();
    // Only the targets "variable", "constant" and "from" get an extra location text in the
    // messages; any other target leaves param empty.
    if ((target != null && (target.equals("variable") || target.equals("constant")))
        || ("from".equals(target))) {
      param = tool.get("BinderNotify.message.error.at." + target, "BRD");
    }

    // Null emails produce no messages and an empty array.
    if (emails != null) {
      MultiValueMap result = validateEmails(emails);

      if (!result.isEmpty()) {
        // For each error code there is one heading message, given param and 1 or 0 for
        // isMailEditable, followed by one message per failing address.
        for (Object key : result.keySet()) {
          List<String> list = (List<String>) result.getCollection(key);
          errorMails.addAll(list);
          if (((Integer) key).intValue() == ERROR_INVALID_MAIL) {
            messages.add(name, new HibikiActionMessage("BinderNotify.message.error.invalidEmail", "BRD",
                new Object[] { param, isMailEditable ? 1 : 0 }));
            for (String email : list) {
              messages.add(name, new HibikiActionMessage("Message.asit", "BRD", new String[] { email }));
            }
          } else if (((Integer) key).intValue() == ERROR_NO_TRUST_MAIL) {
            messages.add(name, new HibikiActionMessage("BinderNotify.message.error.noTrustEmail", "BRD",
                new Object[] { param, isMailEditable ? 1 : 0 }));
            for (String email : list) {
              messages.add(name, new HibikiActionMessage("Message.asit", "BRD", new String[] { email }));
            }
          }
        }
      }
    }

    // Built from a HashSet, so duplicates collapse and the input order is not kept.
    return (String[]) errorMails.toArray(new String[errorMails.size()]);
  }

  /**
   * Groups failing addresses by error code, in the order the codes first appear. Duplicate inputs
   * are listed once per occurrence.
   */
  private MultiValueMap validateEmails(String[] emails) throws Exception {
    Mail mail = Application.getHibikiApplication().getMailManager();
    MultiValueMap map = MultiValueMap.decorate(new LinkedHashMap());
    for (String email : emails) {
      try {
        MailUtil.validateMailAddress(email);
      } catch (AddressException e) {
        map.put(ERROR_INVALID_MAIL, email);
        // An address that fails the syntax check is not also checked against the block list.
        continue;
      }
      if (mail.isBlocked(email)) {
        map.put(ERROR_NO_TRUST_MAIL, email);
      }
    }

    return map;
  }

  /**
   * Replaces the Quartz trigger of a cron definition. Other types are ignored, and an
   * out-of-period definition returns early, leaving any existing trigger untouched.
   */
  public void scheduleTimerBinderNotify(Binder binder, BinderNotify notify, Scheduler quartz) throws Exception {
    if (notify.getType().equals("cron")) {
      if (notify.isIncapablePeriod() == true) {
        return; // ignore if in incapable period.
      }

      // create url.
      Application.init(null);
      // The fired job receives this relative URL as job data. For example, binder 12 with
      // definition 5 gives "BRDTimerNotifyEvent.do?binderId=12&defNotifyId=5".
      StringBuffer relUrl = new StringBuffer();
      relUrl.append("BRDTimerNotifyEvent.do");
      relUrl.append("?binderId=");
      relUrl.append(binder.getId());
      relUrl.append("&defNotifyId=");
      relUrl.append(notify.getId());

      // create cron expression.
      CronProperties cronProperties = notify.getCronProperties();
      CronExpressionUtil cronUtil = new CronExpressionUtil();
      String expression = cronUtil.makeCronExpression(cronProperties);

      // Invalid cron properties abort with an ActionErrorException before any trigger is changed.
      // The expression built above is included in the message.
      String message = cronUtil.validateCronProperties(cronProperties);
      if (message != null) {
        throw new ActionErrorException("BinderNotify.cronExpression.message.invalidCronExpression", "BRD",
            new Object[] { expression, message });
      }

      // schedule job.
      String triggerName = TRIGGER_NAME_BINDER_NOTIFY_PREFIX + notify.getId();
      String triggerGroup = TRIGGER_GROUP_SMARTDB_BINDER_PREFIX + binder.getId();
      // The trigger points at a shared job in group "smartdb.system" and carries the retry
      // settings: 20 attempts, with "3 minutes" between them.
      Trigger cronTrigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
          .forJob(InitQuartz.JOB_NAME_FETCH_URL_JOB, "smartdb.system")
          .withSchedule(CronScheduleBuilder.cronSchedule(expression))
          .usingJobData("relativeUrl", relUrl.toString())
          .usingJobData("serviceUnavailableRetryCount", RETRY_SERVICE_UNAVAILABLE_COUNT)
          .usingJobData("retryInterval", RETRY_INTERVAL).build();

      // Any existing trigger is removed first, so saving again replaces the schedule instead of
      // adding a second one.
      boolean isUnscheduled = quartz.unscheduleJob(new TriggerKey(triggerName, triggerGroup));
      if (isUnscheduled) {
        log.info("Unscheduled a quartz job, trigger name: " + triggerName + ", group: " + triggerGroup);
      } else {

        // retry with name and group swapped.
        isUnscheduled = quartz.unscheduleJob(new TriggerKey(triggerGroup, triggerName));
        if (isUnscheduled) {
          log.info("Unscheduled a quartz job, trigger name: " + triggerGroup + ", group: " + triggerName);
        }
      }

      // Only enabled definitions are scheduled again, so saving a disabled one just removes its
      // trigger.
      if (notify.isEnableNotify()) {
        Date firstFireTime = quartz.scheduleJob(cronTrigger);
        log.info("Scheduled a new quartz job, trigger name: " + triggerName + ", group: " + triggerGroup
            + ", the job will start at " + firstFireTime.toString());
      }
    }
  }

  public void scheduleTimerBinderNotify(Binder binder, BinderNotify notify) throws Exception {
    // Uses the application-wide scheduler from HibikiQuartz.
    Scheduler quartz = HibikiQuartz.getInstance();
    scheduleTimerBinderNotify(binder, notify, quartz);
  }

  /**
   * フィルタ条件を満たしているかの結果を返す。
   * 
   * @param db DB
   * @param cabinet キャビネット
   * @param account アカウント
   * @param session セッション
   * @param notify 通知設定
   * @param beforeRecord 変更前のデータレコード
   * @param afterRecord 変更後のデータレコード
   * @return フィルタ条件を満たしているか
   */
  private boolean checkFilterCondition(DatabaseSession db, SmartCabinet cabinet, Account account, Session session,
      BinderNotify notify, DataRecord beforeRecord, DataRecord afterRecord) throws SmartCabinetException {
    // Starts true and ANDs in each filter that applies. An empty filter or a missing record leaves
    // the result unchanged, so a definition with no filters always matches.
    boolean result = true;

    // 更新通知で更新前を使用する場合、更新前フィルタと通常のフィルタの両方を満たすときに通知する
    // 例1）更新前フィルタが「On」　かつ　フィルタが「On」　〜＞　更新前のデータが「On」の場合だけ、かつ、レコードが「On」のとき通知
    // 例2）更新前フィルタなし　かつ　フィルタが「On」　〜＞　レコードが「On」のとき通知
    // 例3）更新前フィルタが「On」　かつ　フィルタなし　〜＞　更新前のデータが「On」の場合だけ通知
    // 例4）更新前フィルタが「On」　かつ　フィルタが「Off」　〜＞　更新前のデータが「On」の場合だけ、かつ、レコードが「Off」のとき通知

    // 更新通知の「変更前」を使用する場合、ここを通る
    if (notify.getType().equals("update") && notify.isUseBefore()) {
      // The before filter applies only to update definitions that use the before record.
      FilterCondition bcondition = notify.getBeforeFilterCondition();
      FormItemFinderCriteria bcriteria = bcondition.getFilterCriteria(cabinet, session);
      // 更新前のレコードがあり、フィルタ条件がある場合のみ判定
      if (beforeRecord != null && bcriteria.hasConditions()) {
        result &= bcriteria.matches(db, beforeRecord, account);
      }
    }

    FilterCondition condition = notify.getFilterCondition();
    FormItemFinderCriteria criteria = condition.getFilterCriteria(cabinet, session);
    // For example, an update using the before record whose before filter matches the old record
    // but whose normal filter fails on the new one gives true and true and false, which is false.
    if (criteria.hasConditions()) {
      if (notify.getType().equals("delete")) {
        if (beforeRecord != null) {
          // 削除の場合は、削除前のデータでwhere判定
          result &= criteria.matches(db, beforeRecord, account);
        }
      } else {
        // 削除以外の場合は、変更後のデータでwhere判定
        if (afterRecord != null) {
          result &= criteria.matches(db, afterRecord, account);
        }
      }
    }
    return result;
  }
}
