/*
 * Collects search conditions for one binder's form and turns them into a record-finder criteria
 * that can be run against the cabinet's database. Setters that take an item handle look up the
 * form item and check its type. They drop any earlier condition for that item and, unless the new
 * value means "no condition", store a type-specific filter record in settings. Common-info filters
 * go into commonInfoSettings, and views added by addFilterFromView go into viewList. getCriteria
 * joins these into an AND criteria, adds the record id range, the chosen sort and, when permission
 * checking is on, the viewer's authority conditions. search runs that criteria on a database
 * session it opens and closes itself.
 */
package jp.co.fenritia.insuite.brd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.smartcab.impl.filter.CommonFilterRecordRegAccount;
import jp.co.fenritia.insuite.smartcab.impl.filter.CommonFilterRecordRegDate;
import jp.co.fenritia.insuite.smartcab.impl.filter.CommonFilterRecordUpdAccount;
import jp.co.fenritia.insuite.smartcab.impl.filter.CommonFilterRecordUpdDate;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordAccountList;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordCheckBox;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordChoice;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDataRecordSelector;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordNumber;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * フォームのデータレコードを検索するためのクラスです。<br>
 */
public class DataRecordSearcher {

  /** ログクラス */
  protected static final Log log = LogFactory.getLog(DataRecordSearcher.class);

  /** 対象バインダ */
  protected Binder binder;

  /** 対象キャビネット */
  protected SmartCabinet cabinet;

  /** 対象フォーム */
  protected SmartForm form;

  /** 検索実行者 */
  protected Account viewer;

  /** ロケール */
  protected Locale locale;

  /** ソータ */
  protected DataRecordSorter sorter;

  /** 権限チェック実施可否 */
  private boolean checkPermission = true;

  /**
   * 権限チェック実施可否を設定します。
   * 
   * @param on
   *          実施する場合<code>true</code>
   */
  public void setCheckPermission(boolean on) {
    // When false, getCriteria skips both early IMPOSSIBLE exits and never adds the viewer's
    // authority conditions, so the result is limited only by the stored filters.
    this.checkPermission = on;
  }

  /**
   * フイルタファクトリ
   */
  private final DataFilterFactory dff;

  /**
   * アイテムファインダ
   */
  private final FormItemFinder finder;

  /**
   * コンストラクタ
   * 
   * @param target
   *          対象バインダ
   * @param viewer
   *          検索実行者
   * @param locale
   *          ロケール
   * @throws BinderException
   */
  public DataRecordSearcher(Binder target, Account viewer, Locale locale) throws BinderException {
    // The cabinet, form, filter factory and item finder are all taken from target once, here; a
    // null target fails with NullPointerException before any field is usable.
    this.binder = target;
    this.viewer = viewer;
    this.locale = locale;
    cabinet = binder.getSmartCabinet();
    form = cabinet.getForm();
    dff = cabinet.getManager().getDataFilterFactory();
    finder = cabinet.getManager().getFormItemFinder();
  }

  /** アイテムごとの検索条件 */
  protected Map<FormItem, DataFilterRecord> settings = new HashMap<FormItem, DataFilterRecord>();
  /**
   * Both bounds are handed unchanged to criteria.setRecordIdRange in getCriteria; a null bound is
   * passed through as null.
   */
  private Long fromRecordId;
  private Long toRecordId;

  /**
   * No check that from is not greater than to; the values are stored as given and used on the next
   * getCriteria call.
   */
  public void setRecordIdRange(Long from, Long to) {
    fromRecordId = from;
    toRecordId = to;
  }

  /**
   * 日付・日時アイテムの検索条件を設定します。<br>
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param from
   *          期間開始（両方nullの場合は条件なし）
   * @param to
   *          期間終了（両方nullの場合は条件なし）
   */
  public void setDateRange(String itemHandle, String from, String to) {
    try {
      // If the handle is unknown, findItem's result fails the instanceof test as well, so the
      // error is logged and any condition already stored for other items is left alone.
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof DateItem)) {
        log.error(itemHandle + " is not a Date item, cannot setDateRange");
        return;
      }
      // Removal comes before the null test, so calling with both bounds null clears a range set
      // earlier for this item.
      settings.remove(f);
      if (from == null && to == null) {
        return;
      }

      DateItem di = (DateItem) f;
      DataFilterRecordDate filter =
          (DataFilterRecordDate) di.createDataFilterRecordInstance(cabinet);

      filter.setFormItem(di);
      // In time display mode only elements 3 and 4 (hour and minute) of each split array are read,
      // so both from and to are parsed; if either split fails, the exception is caught below after
      // the old condition was already removed, leaving the item with no condition.
      if (di.getDisplayMode() == DateItem.MODE_TIME) {
        filter.setSelectMethodTime(0);
        int[] start = DateUtil.splitDateStringAsInt(from);
        int[] end = DateUtil.splitDateStringAsInt(to);
        filter.setStartHour(start[3]);// hour値をセット
        filter.setStartMinute(start[4]);// minute値をセット
        filter.setEndHour(end[3]);// hour値をセット
        filter.setEndMinute(end[4]);// minute値をセット
      } else {
        // Other modes keep the raw date strings and use select method 4, the same value setRegDate
        // and setUpdDate use for common date filters.
        filter.setSelectMethod(4);
        filter.setStart(from);
        filter.setEnd(to);
      }
      // Keyed by the item object, so each item holds at most one condition and a later call
      // replaces the earlier one.
      settings.put(di, filter);

    } catch (Exception e) {
      // Failures are only logged; the caller gets no signal that the condition was not stored.
      log.error("failed to setDateRange", e);
    }
  }

  /**
   * フォーム内のDynaChangeableLabelアイテムの検索条件を設定します。<br>
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param from
   *          最小値（最小値なしの場合null）
   * @param to
   *          最大値（最大値なしの場合null）
   */
  public void setDynaChangeableLabel(String itemHandle, Number from, Number to) {
    try {
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof DynaChangeableLabelItem)) {
        log.error(itemHandle + " is not a DynaChangeableLabel item, cannot setNumberRange");
        return;
      }
      settings.remove(f);
      if (from == null && to == null) {
        return;
      }

      DynaChangeableLabelItem dcli = (DynaChangeableLabelItem) f;
      // The cast assumes this item type creates a DataFilterRecordNumber; any other filter type
      // raises ClassCastException, which the catch below logs.
      DataFilterRecordNumber filter =
          (DataFilterRecordNumber) dcli.createDataFilterRecordInstance(cabinet);

      filter.setFormItem(dcli);
      filter.setMinValue(from);
      filter.setMaxValue(to);
      settings.put(dcli, filter);


    } catch (Exception e) {
      log.error("failed to setNumberRange", e);
    }
  }

  /**
   * Shared service instance, used here for the title item lookup, criteria creation and the
   * visible-view lists.
   */
  private static final BinderService service = BinderService.singleton;

  /**
   * タイトルの部分一致検索を設定します。
   * 
   * @param keyword
   *          タイトル名（nullにすると無条件）
   */
  public void setTitleKeyword(String keyword) {
    try {
      // The title item is found through the service, not by handle; when the form has none, it is
      // null and removing the null key from the HashMap does nothing.
      FormItem it = service.getTitleItem(form);
      settings.remove(it);
      if (StringUtils.isBlank(keyword)) {
        return;
      }

      // This check comes after the blank test, so a blank keyword on a form without a title item
      // returns quietly instead of warning.
      if (it == null) {
        log.warn("this form has no title item");
        return;
      }

      // The whole keyword goes to setKeyword as one value, unlike setText, which splits it on
      // whitespace.
      if (it instanceof TextItem) {
        DataFilterRecordText filter =
            (DataFilterRecordText) ((TextItem) it).createDataFilterRecordInstance(cabinet);
        filter.setFormItem(it);
        filter.setKeyword(keyword);
        settings.put(it, filter);
      } else if (it instanceof NumberItem) {
        // 数値のタイトルアイテムには条件を設定しない
      } else {
        log.error("strange title item " + it.getClass());
      }
    } catch (Exception e) {
      log.error("failed to setTitleKeyword", e);
    }
  }

  /**
   * テキストアイテムのAND検索を追加します。
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param keyword
   *          キーワード（空白区切りで複数、複数の場合はすべてに一致する文書のみ）
   */
  public void setText(String itemHandle, String keyword) {
    // StringUtils.split breaks on whitespace, so "foo  bar" becomes ["foo", "bar"] combined with
    // AND; a null keyword yields null and a blank one an empty array, and either clears the item's
    // condition.
    setText(itemHandle, StringUtils.split(keyword), "AND");
  }

  /**
   * テキストアイテムの検索を追加します。
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param keywords
   *          キーワード（複数の場合はmethodに従って組み合わせる）
   * @param method
   *          "AND"か"OR"を設定
   */
  private void setText(String itemHandle, String[] keywords, String method) {
    // Its only caller in this class is the public setText, which always passes "AND".
    try {
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof TextItem)) {
        log.error(itemHandle + " is not a Text item, cannot setKeyword");
        return;
      }
      settings.remove(f);
      if (keywords == null || keywords.length == 0) {
        return;
      }

      TextItem ti = (TextItem) f;
      DataFilterRecordText filter =
          (DataFilterRecordText) ti.createDataFilterRecordInstance(cabinet);

      filter.setFormItem(ti);
      filter.setKeywords(keywords);
      filter.setMethod(method);

      settings.put(ti, filter);

    } catch (Exception e) {
      log.error("failed to setKeyword", e);
    }
  }

  /**
   * ユーザーリストアイテムの検索条件を設定します。
   * 
   * @param itemHandle
   *          対象フォームアイテムハンドル
   * @param accountlist
   *          対象AccountList要素（nullにすると無条件）
   */
  public void setAccount(String itemHandle, AccountList accountlist) {
    try {
      FormItem f = form.findItem(itemHandle);
      // The AccountListItem and AccountChoiceItem branches differ only in the cast; both build a
      // DataFilterRecordAccountList holding the given list.
      if (f instanceof AccountListItem) {
        settings.remove(f);
        if (accountlist == null) {
          return;
        }
        AccountListItem ai = (AccountListItem) f;
        DataFilterRecordAccountList filter =
            (DataFilterRecordAccountList) ai.createDataFilterRecordInstance(cabinet);

        filter.setFormItem(ai);
        filter.setAccountList(accountlist);
        settings.put(ai, filter);
      } else {
        if (f instanceof AccountChoiceItem) {
          settings.remove(f);
          if (accountlist == null) {
            return;
          }
          AccountChoiceItem ai = (AccountChoiceItem) f;
          DataFilterRecordAccountList filter =
              (DataFilterRecordAccountList) ai.createDataFilterRecordInstance(cabinet);

          filter.setFormItem(ai);
          filter.setAccountList(accountlist);
          settings.put(ai, filter);
        } else {
          // Any other item type, including a handle that matches no item, is logged without
          // touching settings.
          log.error(itemHandle + " is not a AccountList or AccountChoice item, cannot setAccount");
          return;
        }
      }
    } catch (Exception e) {
      log.error("failed to setAccount", e);
    }
  }

  /**
   * フォーム内の数値アイテムの検索条件を設定します。
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param from
   *          開始の数値（最小値なしの場合null）
   * @param to
   *          終了の数値（最大値なしの場合null）
   */
  public void setNumberRange(String itemHandle, Number from, Number to) {
    try {
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof NumberItem)) {
        log.error(itemHandle + " is not a Number item, cannot setNumberRange");
        return;
      }
      // A single null bound leaves that side open: for example, from = 10 and to = null keeps the
      // filter with only a minimum.
      settings.remove(f);
      if (from == null && to == null) {
        return;
      }

      NumberItem ni = (NumberItem) f;
      DataFilterRecordNumber filter =
          (DataFilterRecordNumber) ni.createDataFilterRecordInstance(cabinet);

      filter.setFormItem(ni);
      filter.setMinValue(from);
      filter.setMaxValue(to);
      settings.put(ni, filter);


    } catch (Exception e) {
      log.error("failed to setNumberRange", e);
    }
  }

  /**
   * フォーム内の選択アイテムの検索条件を設定します。
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param iNo
   *          選択する選択肢ID
   */
  public void setChoice(String itemHandle, int iNo) {
    try {
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof ChoiceItem)) {
        log.error(itemHandle + " is not a Choice item, cannot setChoice");
        return;
      }
      settings.remove(f);
      String iNO = String.valueOf(iNo);
      if (iNO == null) {
        return;
      }

      ChoiceItem ci = (ChoiceItem) f;
      // Check boxes get a DataFilterRecordCheckBox and other choice items a
      // DataFilterRecordChoice, each with this one option id; the check-box filter's method is
      // left as created, while the array overload sets it to OR.
      if (ci instanceof CheckBoxItem) {
        DataFilterRecordCheckBox filter =
            (DataFilterRecordCheckBox) ci.createDataFilterRecordInstance(cabinet);
        filter.setFormItem(ci);
        filter.addOptionId(iNo);
        settings.put(ci, filter);
      } else {
        DataFilterRecordChoice filter =
            (DataFilterRecordChoice) ci.createDataFilterRecordInstance(cabinet);
        filter.setFormItem(ci);
        filter.addOptionId(iNo);
        settings.put(ci, filter);
      }

    } catch (Exception e) {
      log.error("failed to setChoice-radio", e);
    }
  }

  /**
   * フォーム内のチェックボックスアイテムの検索条件を設定します。<br>
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param iNo
   *          選択肢IDリスト（いずれかに一致）
   */
  public void setChoice(String itemHandle, int[] iNo) {
    try {
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof ChoiceItem)) {
        log.error(itemHandle + " is not a Choice item, cannot setChoice");
        return;
      }
      settings.remove(f);
      // Only null clears the condition; an empty array still stores a filter that has no option
      // ids.
      if (iNo == null) {
        return;
      }

      ChoiceItem ci = (ChoiceItem) f;
      // A non-check-box choice item gets every id added to a DataFilterRecordChoice, with no
      // method set, and returns early.
      if (!(ci instanceof CheckBoxItem)) {
        DataFilterRecordChoice choice =
            (DataFilterRecordChoice) ci.createDataFilterRecordInstance(cabinet);
        choice.setFormItem(ci);
        for (int i : iNo) {
          choice.addOptionId(i);
        }
        settings.put(ci, choice);
        return;
      }
      DataFilterRecordCheckBox filter =
          (DataFilterRecordCheckBox) ci.createDataFilterRecordInstance(cabinet);

      filter.setFormItem(ci);
      // OR makes a record match when any one of the listed options is checked; for example, ids
      // {1, 3} accept a record that has only option 3 checked.
      filter.setMethod("OR");
      for (int i : iNo) {
        filter.addOptionId(i);
      }

      settings.put(ci, filter);

    } catch (Exception e) {
      log.error("failed to setChoice-checkbox", e);
    }
  }

  /**
   * ソータを指定します。（{@link FormItemFinderCriteria}に対して指定します）<br>
   * 
   * @param sorter
   *          指定ソータ
   */
  public void setSorter(DataRecordSorter sorter) {
    // The three setSorter overloads exclude each other: this one clears the common-info sort
    // field, and setSorter(int, boolean) clears sorter, so getCriteria sees at most one of them.
    // Passing null clears both.
    this.sorter = sorter;
    this.commonInfoSortField = null;
  }

  /**
   * アイテムハンドルを指定してソータを指定します。<br>
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param order
   *          ソート順
   * @param delFlag
   *          削除フラグ
   */
  public void setSorter(String itemHandle, boolean order, DelFlag delFlag) {
    try {
      // FormItemでないとだめ（nullチェックすること）
      AbstractFormItem f = (AbstractFormItem) (form.findItem(itemHandle));
      if (f == null) {
        log.error(itemHandle + " is not a item, cannot setSorter");
        return;
      }
      // Goes through setSorter(DataRecordSorter), so any common-info sort set earlier is dropped.
      setSorter(f.createSorter(cabinet, order, delFlag));
    } catch (Exception e) {
      log.error("failed to setSorter(String itemHandle, boolean order)", e);
    }
  }

  /**
   * ソータを指定します。（{@link DataRecordFinderCriteria}に対して指定します）<br>
   * 
   * @param commonInfoSortField
   *          共通情報のソート項目
   * @param descending
   *          降順の場合<code>true</code>
   */
  public void setSorter(int commonInfoSortField, boolean descending) {
    // Stored boxed so that null can mean "no common-info sort"; getCriteria reads it only when it
    // is non-null.
    this.commonInfoSortField = commonInfoSortField;
    this.commonInfoSortOrder = descending;
    this.sorter = null;
  }

  private Integer commonInfoSortField;
  /**
   * True means descending; it is passed to criteria.setSortOrder or to createSorter for the title
   * item.
   */
  private boolean commonInfoSortOrder;

  /** 共通フイルタの処理 */
  private final Map<String, DataFilterRecord> commonInfoSettings =
      new HashMap<String, DataFilterRecord>();

  /**
   * 登録ユーザーを指定して検索条件を追加します。
   * 
   * @param accountId
   *          登録ユーザID
   */
  public void setRegAccount(int accountId) {
    // Unlike the item setters, there is no try block here, so a failure from the factory or the
    // cast reaches the caller; the id is turned into a string, for example 42 becomes "42".
    CommonFilterRecordRegAccount filter =
        (CommonFilterRecordRegAccount) dff.createCommonRecord("regAccount", cabinet);
    filter.addAccountId(accountId + "");
    commonInfoSettings.put(filter.getKey(), filter);
  }

  /**
   * 更新ユーザーを指定して検索条件を追加します。
   * 
   * @param updAccountId
   *          更新ユーザID
   */
  public void setUpdAccount(int updAccountId) {
    CommonFilterRecordUpdAccount filter =
        (CommonFilterRecordUpdAccount) dff.createCommonRecord("updAccount", cabinet);
    filter.addAccountId(updAccountId + "");
    commonInfoSettings.put(filter.getKey(), filter);
  }

  /**
   * 更新日を指定し、検索条件を追加します。<BR>
   * 
   * @param from
   *          開始日
   * @param to
   *          終了日
   */
  public void setUpdDate(String from, String to) {
    // Both bounds are set as given with select method 4, matching the non-time branch of
    // setDateRange.
    CommonFilterRecordUpdDate filter =
        (CommonFilterRecordUpdDate) dff.createCommonRecord("updDate", cabinet);
    filter.setStart(from);
    filter.setEnd(to);
    filter.setSelectMethod(4);
    commonInfoSettings.put(filter.getKey(), filter);
  }

  /**
   * 登録日を指定し、検索条件を追加します。<BR>
   * 
   * @param from
   *          開始日
   * @param to
   *          終了日
   */
  public void setRegDate(String from, String to) {
    CommonFilterRecordRegDate filter =
        (CommonFilterRecordRegDate) dff.createCommonRecord("regDate", cabinet);
    filter.setStart(from);
    filter.setEnd(to);
    filter.setSelectMethod(4);
    commonInfoSettings.put(filter.getKey(), filter);
  }

  /**
   * 共通フイルタ設定
   * 
   * @param filterType
   *          regAccount, updAccount, regDate, updDate のいずれか
   * @param value
   *          条件値
   */
  public void setCommonFilter(String filterType, String value) {
    // Account types go through Integer.parseInt, which throws NumberFormatException for
    // non-numeric text; date types use the one value as both start and end of the range.
    if ("regAccount".equals(filterType)) {
      setRegAccount(Integer.parseInt(value));
    } else if ("updAccount".equals(filterType)) {
      setUpdAccount(Integer.parseInt(value));
    } else if ("regDate".equals(filterType)) {
      setRegDate(value, value);
    } else if ("updDate".equals(filterType)) {
      setUpdDate(value, value);
    } else {
      // Unlike the item setters, which log and return, an unknown type is reported to the caller
      // as an exception.
      throw new IllegalArgumentException("unknown common filter type " + filterType);
    }
  }

  /**
   * 
   * {@link FormItemFinderCriteria}の設定とViewerからの権限に基づいた{@link DataRecordFinderCriteria}を返します。
   * これをベースに{@link SmartDatabase#findRecord(DatabaseSession, DataRecordFinderCriteria, Account, Locale)}を呼んでください。
   * 
   * @param session
   *          ユーザセッション
   * @return DataRecordFinderCriteria
   * @throws SmartCabinetException
   *           処理に失敗した場合
   */
  protected DataRecordFinderCriteria getCriteria(Session session) throws SmartCabinetException,
      Exception {
    // Starts from a criteria the service builds for this cabinet; the steps below fill in the item
    // finder criteria, range, sort and authority conditions.
    DataRecordFinderCriteria criteria =
        service.createDataRecordFinderCriteriaWithFormItemFinderCriteria(binder.getSmartCabinet());

    BinderAuthorityChecker checker = null;
    // Both early returns mark the criteria IMPOSSIBLE without adding any filters, and search then
    // returns an empty set without opening a database session.
    if (checkPermission) {
      // 権限チェック
      checker = binder.getAuthorityChecker(viewer);
      if (checker == null) {
        log.warn("Can not validate permission when account is null. May be session is invalid, re-login to fix.");
        criteria.setFormItemFinderCriteria(FormItemFinderCriteria.IMPOSSIBLE);
        return criteria;
      }
      if (!checker.canHaveVisibleDocuments()) {
        criteria.setFormItemFinderCriteria(FormItemFinderCriteria.IMPOSSIBLE);
        return criteria;
      }
    }

    // A new AND criteria is built from settings, commonInfoSettings and viewList on every call.
    criteria.setFormItemFinderCriteria(getFormItemFinderCriteria(session));

    // recordId範囲
    criteria.setRecordIdRange(fromRecordId, toRecordId);

    // Only one of these two blocks takes effect, because the setSorter overloads clear each
    // other's field.
    if (sorter != null) {
      criteria.setSortField(1);
      criteria.getFormItemFinderCriteria().setSorter(sorter);
    }
    if (commonInfoSortField != null) {
      // タイトル（common-info=4の場合）はタイトルアイテムのソートに変換
      if (4 == commonInfoSortField.intValue()) {
        // Uses the binder overload of getTitleItem; if there is no title item, no sort is applied
        // at all for common-info field 4.
        AbstractFormItem item = (AbstractFormItem) BinderService.singleton.getTitleItem(binder);
        if (item != null) {
          criteria.setSortField(1);
          criteria.getFormItemFinderCriteria().setSorter(
              item.createSorter(cabinet, commonInfoSortOrder, criteria.getDelFlag()));
        }
      } else {
        // Any other common-info field is passed straight to the criteria with its order.
        criteria.setSortField(commonInfoSortField);
        criteria.setSortOrder(commonInfoSortOrder);
      }
    }

    // Only a BinderAuthorityCheckerImpl adds conditions; checker is non-null here whenever
    // checkPermission is true, because of the early return above.
    if (checkPermission && (checker instanceof BinderAuthorityCheckerImpl)) {
      // Viewerの権限による条件を加える
      ((BinderAuthorityCheckerImpl) checker).addAuthorityCriteria(
          2, criteria);
    }
    return criteria;
  }

  /**
   * {@link FormItemFinderCriteria}とViewerの権限に基づいて検索を実施し、{@link DataRecordSet}を返します。
   * 
   * @param session
   *          ユーザセッション
   * @return {@link DataRecordSet}
   * @throws Exception
   *           処理に失敗した場合
   */
  protected DataRecordSet search(Session session) throws Exception {
    SmartDatabase database = cabinet.getDatabase();
    DataRecordFinderCriteria criteria = getCriteria(session);
    // An impossible criteria yields an empty DataRecordSetImpl without touching the database.
    if (criteria.isImpossible()) {
      return new DataRecordSetImpl();
    }
    // The session is closed in finally, so it is released even when findRecord throws.
    DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
    try {
      return database.findRecord(db, criteria, viewer, locale);
    } finally {
      db.close();
    }
  }

  /**
   * 指定アイテムに設定された検索条件を返します。
   */
  public DataFilterRecord getDataFilterRecord(FormItem item) {
    // Covers item conditions only; common-info filters are not reachable here, and null is
    // returned when the item has no condition.
    return settings.get(item);
  }

  /**
   * {@link FormItemFinderCriteria}の検索条件を設定し、その{@link FormItemFinderCriteria}を返します。
   * 
   * @param session
   *          ユーザセッション
   * @return {@link FormItemFinderCriteria}
   */
  public FormItemFinderCriteria getFormItemFinderCriteria(Session session) {
    // A fresh criteria on each call keeps repeated calls from stacking conditions; with AND, a
    // record must satisfy every stored filter.
    FormItemFinderCriteria cond = finder.createCriteria("AND");
    setConditions(session, cond);
    return cond;
  }

  /**
   * recordIdフイルタ
   */
  private FormItemFinderCondition recordIdFilter;

  /**
   * フォームアイテム検索の条件を{@link FormItemFinderCriteria}に設定します。
   * 
   * @param cond {@link FormItemFinderCriteria}
   */
  private void setConditions(Session session, FormItemFinderCriteria cond) {
    // recordId
    if (recordIdFilter != null) {
      cond.addCondition(recordIdFilter);
    }
    // Item
    Collection<DataFilterRecord> it = settings.values();
    // Conditions are added in HashMap iteration order, not in the order the setters were called.
    for (DataFilterRecord record : it) {
      cond.addCondition(record.getFormItemFinderWorkers(finder, session, cabinet));
    }
    // Common
    Collection<DataFilterRecord> common = commonInfoSettings.values();
    for (DataFilterRecord record : common) {
      cond.addCondition(record.getFormItemFinderWorkers(finder, session, cabinet));
    }
    // view
    for (TableView tableView : viewList) {
      try {
        // A view whose filter cannot be built is logged and skipped, so the search runs without
        // that view's restriction.
        cond.addCondition(tableView.getFilterCriteria(cabinet, session));
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * 各{@link DataRecordSearcher}の条件をORで組み合わせた条件を返すクラスメソッドです。
   * 
   * ひとつも指定されない場合、何も返らないようにIMPOSSIBLEを返します。
   * 
   * @param session ユーザセッション
   * @param search 対象の{@link DataRecordSearcher}
   * @return {@link FormItemFinderCondition}
   */
  public static FormItemFinderCondition or(Session session, DataRecordSearcher... search) {
    // With no searchers, IMPOSSIBLE keeps the result empty instead of unrestricted.
    if (search.length == 0) {
      return FormItemFinderCondition.IMPOSSIBLE;
    }
    FormItemFinderCriteriaImpl or = new FormItemFinderCriteriaImpl("OR");
    for (DataRecordSearcher search2 : search) {
      // Each searcher contributes only its item, common and view conditions; record id ranges,
      // sorters and authority conditions come from getCriteria and are not part of the OR.
      or.addCondition(search2.getFormItemFinderCriteria(session));
    }

    return or;
  }

  public void addFilter(int filterId) {
  }

  /**
   * Filled only by addFilterFromView and never cleared; adding the same view twice adds its filter
   * twice.
   */
  private final List<TableView> viewList = new ArrayList<TableView>();

  /**
   * 指定されたviewIdの条件を適用します。<BR>
   * 通常グループの表示可能なビューのみが対象です。
   * 
   * @param viewId
   * @throws BinderException
   * @throws SmartCabinetException
   */
  public void addFilterFromView(int viewId) throws BinderException, SmartCabinetException {
    // Only views from the viewer's normal-group visible list count; the first one with a matching
    // id is kept, and an unknown id is logged and ignored.
    boolean err = true;
    for (TableView tableView : service.getNormalGroupVisibleTableViews(binder, viewer)) {
      if (tableView.getId() == viewId) {
        viewList.add(tableView);
        err = false;
        break;
      }
    }
    if (err) {
      log.error("Invalid viewId : " + viewId);
      return;
    }

  }

  /**
   * 指定されたviewIdのソート条件を適用します。
   * @param viewId
   * @param delFlag
   * @throws BinderException
   * @throws SmartCabinetException
   */
  public void setSorterFromView(int viewId, DelFlag delFlag) throws BinderException, SmartCabinetException {
    boolean err = true;
    // Searches the broader visible-view list rather than the normal-group list used by
    // addFilterFromView. A common-info sort column maps to setSorter(int, boolean), and a
    // form-item column maps to that item's sorter. A view with no usable sort column calls
    // setSorter(null), which clears both kinds of sort.
    for (TableView tableView : service.getVisibleTableViews(binder, viewer)) {
      if (tableView.getId() == viewId) {
        TableViewColumn column = tableView.getDefaultSortColumn();
        if(column != null){
          if(column.getType() == TableViewColumn.COMMON_INFO){
            setSorter(column.getSortCriteria(), tableView.getDefaultSortColumnOrder());
          } else {
            FormItem item = column.getFormItem();
            if(item instanceof AbstractFormItem){
              setSorter(((AbstractFormItem) item).createSorter(cabinet, tableView.getDefaultSortColumnOrder(), delFlag));
            } else {
              setSorter(null);
            }
          }
        } else {
          setSorter(null);
        }
        err = false;
        break;
      }
    }
    if (err) {
      log.error("Invalid viewId : " + viewId);
      return;
    }
  }
  
  /**
   * dataRecordSelectorアイテムの検索条件を設定します。
   * 
   * @param itemHandle
   *          対象アイテムハンドル
   * @param recordId
   *          選択されたレコードId
   */
  public void setDataRecordSelector(String itemHandle, long recordId) {
    try {
      // There is no "no condition" value here: once the item type matches, any earlier condition
      // is replaced by a filter for this single record id.
      FormItem f = form.findItem(itemHandle);
      if (!(f instanceof DataRecordSelectorItem)) {
        log.error(itemHandle + " is not a DataRecordSelector item, cannot set recordId");
        return;
      }
      settings.remove(f);

      DataRecordSelectorItem ti = (DataRecordSelectorItem) f;
      DataFilterRecordDataRecordSelector filter =
          (DataFilterRecordDataRecordSelector) ti.createDataFilterRecordInstance(cabinet);

      filter.setFormItem(ti);
      filter.setDataRecordIds(recordId);
      settings.put(ti, filter);

    } catch (Exception e) {
      log.error("failed to set recordId", e);
    }
  }

}
