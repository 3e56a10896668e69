/*
 * Translates two kinds of search input into a DocumentQueryFinder: an API
 * DocumentSearchConditionTransport with an optional SortDocumentsBy, and a
 * DataRecordFinderCriteria from the cabinet finder. The API path writes basic-info ranges onto the
 * finder first. It then gathers access-mode, view and saved-filter conditions into a fresh
 * DataRecordFinderCriteria and reuses convertFilterCondition to pour them into the finder, before
 * adding item conditions, nested OR groups and sort keys. The criteria path copies paging,
 * counting and basic-info settings, walks the filter condition tree into nested query groups, and
 * maps the sort field or comparator objects onto orderBy calls. Both public conversion methods
 * that take a finder end by defaulting an unset delete flag to DelFlag.ACTIVE.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria.SortType;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_DateDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.doclike.DocLikeDataRecordSorter;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DelInfo;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSortOrderTransport;
import jp.co.fenritia.hibiki.soap.smartdb.ItemSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.InBinderFullTextFinder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.calendar.CalendarUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DelFlagDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.smartcab.impl.MultiKeyDataRecordSorter;
import jp.co.fenritia.insuite.smartcab.impl.SubsetDataSorter;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.smartcab.lock.DocLockDAO;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Has only static methods and no fields besides a constant, so it keeps no state between calls;
 * the only outside values it reads are those SessionValidator returns.
 */
public class CriteriaConverter {

  public static final String NEED_ALL_RECORDS = "NEED_ALL_RECORDS";

  /**
   * API向けのインターフェース.
   *
   * @param finder base query finder
   * @param cond query conditions
   * @param sortOrder 並び順
   * @param binder データが所属するバインダ
   * @param itemSchema アイテムスキーマ
   * @param viewer 検索する権限が与えられたアカウント
   */
  public static DocumentQueryFinder convertAPISearchCondition(DocumentQueryFinder finder,
      DocumentSearchConditionTransport cond,
      SortDocumentsBy sortOrder,
      Binder binder,
      ServerAPIDocument itemSchema,
      Account viewer) throws Exception {
    // Basic-info ranges and the transport's delete flag go straight onto the finder's top level,
    // before any filter criteria is converted.
    filterAPIBasicInfoCondition(finder, cond);
    SmartCabinet cabinet = binder.getSmartCabinet();
    // This criteria is only a carrier: the next three calls add conditions to its
    // FormItemFinderCriteria, and nothing reaches the finder until convertFilterCondition runs, so
    // they must come before it.
    DataRecordFinderCriteria criteria = BinderService.singleton
        .createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
    filterAPIAccessModeCondition(cond, binder, viewer, criteria);
    filterAPIFilterViewIdsCondition(cond, cabinet, criteria);
    filterAPIFilterIdsCondition(cond, cabinet, criteria);
    // convertFilterCondition also passes the carrier criteria's delete flag to withDelFlag, after
    // the transport's flag was set above.
    convertFilterCondition(finder, criteria.getFormItemFinderCriteria());
    filterAPIFullTextSearchKeywordsCondition(finder, cond);

    // アイテム検索条件
    for (ItemSearchConditionTransport c : cond.getItemConditions()) {
      // Each item condition is added to the top-level finder, alongside the basic-info conditions.
      filterAPIItemCondition(cabinet, finder, c, itemSchema);
    }

    // ネスト.
    if (!cond.getNestedConditions().isEmpty()) {
      // All nested transports share one OR group, and each becomes its own AND group, so the OR
      // group is met when any one nested transport is met in full; the OR group is then one more
      // condition on the finder.
      DocumentQueryCondition queryCond = finder.newCondition("OR");
      for(DocumentSearchConditionTransport n : cond.getNestedConditions()) {
        queryCond.withSearchCondition(convertNestedCondition(cabinet, finder, n, itemSchema, binder, viewer));
      }
      finder.withSearchCondition(queryCond);
    }

    // Without a sort order no orderBy is added, and the finder keeps whatever ordering it already
    // had.
    if (sortOrder != null) {
      convertSorter(finder, sortOrder, binder, itemSchema);
    }

    // An unset delete flag defaults to active documents; a flag set from the transport or from the
    // filter criteria is kept.
    if (finder.getDelFlag() == null) {
      finder.withDelFlag(DelFlag.ACTIVE);
    }

    return finder;
  }

  /**
   * Adds one full-text condition holding all keywords with the transport's mode; a null or empty
   * keyword list adds nothing. It takes DocumentQueryConditionImpl so it serves both the finder
   * and a nested AND group.
   */
  private static void filterAPIFullTextSearchKeywordsCondition(DocumentQueryConditionImpl andQuery,
      DocumentSearchConditionTransport cond) {
    if (cond.getFullTextSearchKeywords() != null && !cond.getFullTextSearchKeywords().isEmpty()) {
      andQuery.withFullTextSearch(cond.getFullTextSearchMode(),
          cond.getFullTextSearchKeywords().toArray(new String[cond.getFullTextSearchKeywords().size()]));
    }
  }

  /**
   * Resolves each saved-filter reference to a DataFilter and adds its condition tree to criteria.
   * A reference made only of digits is used as the numeric id, e.g. "42" becomes 42; any other
   * string, including an empty one, is looked up by key through DataFilterDAO.
   */
  private static void filterAPIFilterIdsCondition(DocumentSearchConditionTransport cond, SmartCabinet cabinet,
      DataRecordFinderCriteria criteria) throws SmartCabinetException {
    List<String> filterIds = cond.getFilterIds();
    if (CollectionUtils.isNotEmpty(filterIds)) {
      FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
      DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();

      for (String filterKey : filterIds) {
        Integer filterId = null;
        // isNotEmpty is checked first because StringUtils.isNumeric returns true for an empty
        // string, and Integer.valueOf("") would throw.
        if (StringUtils.isNotEmpty(filterKey) && StringUtils.isNumeric(filterKey)) {
          filterId = Integer.valueOf(filterKey);
        } else {
          filterId = DataFilterDAO.findFilterIdByKey(cabinet, filterKey);
        }

        // A key with no matching id, a filter that does not load, and a deleted filter are all
        // skipped without error.
        if (filterId != null) {
          DataFilter df = dataFilterFactory.load(cabinet, filterId);
          if (df != null && !df.isDeleted()) {
            // The filter's condition is cast to FormItemFinderCriteria so it can be added to
            // criteria as one nested sub-condition.
            FormItemFinderCriteria c = (FormItemFinderCriteria) df.getFormItemFilterCondition(formItemFinder, null, cabinet);
            criteria.getFormItemFinderCriteria().addCondition(c);
          }
        }
      }
    }
  }

  /**
   * Adds the filter criteria of each table view named by a handle; handles that resolve to no view
   * are skipped without error.
   */
  private static void filterAPIFilterViewIdsCondition(DocumentSearchConditionTransport cond, SmartCabinet cabinet,
      DataRecordFinderCriteria criteria) throws SmartCabinetException {
    List<String> viewIds = cond.getFilterViewIds();
    if (CollectionUtils.isNotEmpty(viewIds)) {
      for (String handle : viewIds) {
        TableView view = cabinet.getManager().getTableViewFactory().getView(cabinet, handle);
        if (view != null) {
          criteria.getFormItemFinderCriteria().addCondition(view.getFilterCriteria(cabinet, null));
        }
      }
    }
  }

  private static void filterAPIAccessModeCondition(DocumentSearchConditionTransport cond,
      Binder binder, Account viewer, DataRecordFinderCriteria criteria)
          throws SmartCabinetException, BinderException, Exception {
    // Only access modes 2, 3 and 4 add an authority restriction, and the mode value itself is
    // handed on to the binder's checker; every other value leaves criteria unchanged.
    switch (cond.getAccessMode()) {
    case 2:
    case 3:
    case 4:
      // The checker returned for the viewer is cast to BinderAuthorityCheckerImpl, the type that
      // offers addAuthorityCriteria.
      BinderAuthorityCheckerImpl binderAuthorityChecker =
          (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(viewer);
      binderAuthorityChecker.addAuthorityCriteria(cond.getAccessMode(), criteria);
      break;
    default:
      break;
    }
  }

  /**
   * Maps each sort entry onto finder.orderBy, in the order given; a descending entry gets
   * SortType.DESC and any other ASC. Each entry is read as a basic-info key first, then as a
   * delete-info key, and only when both are null as an item key.
   */
  private static void convertSorter(DocumentQueryFinder finder, SortDocumentsBy sortOrder, Binder binder, ServerAPIDocument itemSchema) {
    for (DocumentSortOrderTransport field : sortOrder) {
      if (field.getBasicInfoKey() != null) {
        switch (field.getBasicInfoKey()) {
        // Sorting by binder id is skipped without error and adds no sort key.
        case BINDER_ID:
          continue;
        case LAST_UPD_ACCOUNT:
        case LAST_UPD_DATE:
        case RECORD_ID:
        case REG_ACCOUNT:
        case REG_DATE:
          // These five keys are passed to the finder as the BasicInfo value itself.
          finder.orderBy(
              field.getBasicInfoKey(),
              field.isDescending() ? SortType.DESC : SortType.ASC);
          continue;
          case TITLE:
          // Title sorting uses the binder's title form item, passed by its numeric id as a string;
          // a binder without a title item adds no sort key for this entry.
          FormItem titleItem = BinderService.singleton.getTitleItem(binder);
          if (titleItem != null) {
            finder.orderBy(
                String.valueOf(titleItem.getId()),
                field.isDescending() ? SortType.DESC : SortType.ASC);
          }
          continue;
        default:
          // Any other basic-info key ends the whole conversion with an exception, discarding the
          // entries already processed.
          throw new UnsupportedOperationException("cannot sort by " + field.getBasicInfoKey());
        }
      } else if (field.getDelInfoKey() != null) {
        finder.orderBy(
            field.getDelInfoKey(),
            field.isDescending() ? SortType.DESC : SortType.ASC);
      } else {
        // The API item key is mapped to the item's numeric id through the schema; an unknown key
        // throws instead of being skipped.
        Integer id = itemSchema.getItemId(field.getItemId());
        if (id == null) {
          throw new IllegalArgumentException("cannot sort by missing item " + field.getItemId());
        }
        finder.orderBy(
            String.valueOf(id),
            field.isDescending() ? SortType.DESC : SortType.ASC);
      }
    }
  }

  /**
   * Builds one AND group for a nested transport, with the same steps as convertAPISearchCondition
   * except sorting and the delete-flag default. Each call gets its own carrier criteria, so
   * filters gathered at one level are not added at another, and deeper nested transports recurse
   * into an OR group inside this AND group, giving alternating AND and OR levels.
   */
  private static DocumentQueryCondition convertNestedCondition(SmartCabinet cabinet,
      DocumentQueryFinder finder,
      DocumentSearchConditionTransport cond,
      ServerAPIDocument itemSchema, Binder binder, Account viewer)
          throws SmartCabinetException, BinderException, Exception {

    DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
    // The cast lets the shared helpers that require DocumentQueryConditionImpl write into this
    // group.
    DocumentQueryConditionImpl andQuery = (DocumentQueryConditionImpl) finder.newCondition("AND");
    filterAPIBasicInfoCondition(andQuery, cond);
    filterAPIFullTextSearchKeywordsCondition(andQuery, cond);
    filterAPIAccessModeCondition(cond, binder, viewer, criteria);
    filterAPIFilterViewIdsCondition(cond, cabinet, criteria);
    filterAPIFilterIdsCondition(cond, cabinet, criteria);
    convertFilterCondition(andQuery, criteria.getFormItemFinderCriteria());

    // アイテム検索条件
    for (ItemSearchConditionTransport c : cond.getItemConditions()) {
      filterAPIItemCondition(cabinet, andQuery, c, itemSchema);
    }

    // ネスト検索条件.
    if (!cond.getNestedConditions().isEmpty()) {
      DocumentQueryCondition orCond =  finder.newCondition("OR");
      for(DocumentSearchConditionTransport n : cond.getNestedConditions()) {
        orCond.withSearchCondition(
            convertNestedCondition(cabinet, finder, n, itemSchema, binder, viewer));
      }
      // The inner OR group is attached to this AND group, not to the finder, so it applies only
      // within this nested branch.
      andQuery.withSearchCondition(orCond);
    }
    return andQuery;
  }

  /**
   * Turns one item condition into a typed query condition on query and returns query. The item key
   * is resolved through the schema to a numeric id and a type name, and the switch picks the query
   * method by type; most branches add nothing when the values they need are null or empty.
   */
  private static DocumentQueryCondition filterAPIItemCondition(SmartCabinet cabinet, DocumentQueryCondition query, ItemSearchConditionTransport cond, ServerAPIDocument itemSchema) {
    String itemKey = cond.getItemId();
    // This pseudo item key is accepted but adds no condition.
    if ("**withSubFormBinder".equals(itemKey)) {
      // 子フォームバインダ内も含めて検索する, は実装していないので無視する.
      return query;
    }
    Integer _itemId = itemSchema.getItemId(itemKey);
    if (_itemId == null) {
      // Thrown before the try, so an unknown item key keeps this IllegalArgumentException and its
      // message.
      throw new IllegalArgumentException("invalid item id " + itemKey);
    }
    String itemId = String.valueOf(_itemId);
    String _itemType = itemSchema.getItemType(_itemId);
    try {
      // valueOf throws IllegalArgumentException for a type name with no ItemTypes constant; the
      // catch at the end rethrows it as UnsupportedOperationException.
      ItemTypes itemType = ItemTypes.valueOf(_itemType);
      // A dynamically changeable label item is searched as the data type it resolves to, and then
      // follows that type's branch.
      if (itemType == ItemTypes.DynaChangeableLabel) {
        DynaChangeableLabelItem dynaItem = (DynaChangeableLabelItem)itemSchema.getItem(_itemId);
        itemType = ServerService.getDynaItemDataType(dynaItem);
      }
      switch (itemType) {
      case Category:
        if (CollectionUtils.isNotEmpty(cond.getIds())) {
          query.withCategories(itemId, cond.getMatchMode(), cond.getIds());
        }
        break;
      case AccountChoice:
      case AccountList:
        if (CollectionUtils.isNotEmpty(cond.getIds())) {
          // Account items accept only the three ONE match modes: ids with any other mode throw,
          // while the same mode with no ids adds nothing and does not throw.
          switch (cond.getMatchMode()) {
          case ONE:
          case ONE_INCLUDE_CHILDREN:
          case ONE_INCLUDE_PARENTS:
            // The API sends ids as longs; they are converted to ints for the account query.
            query.withAccountIds(itemId, cond.getMatchMode(), DocumentQueryConverter.longToInt(cond.getIds()));
            break;
          default:
            throw new UnsupportedOperationException(
                "matchMode " + cond.getMatchMode() + " is not supported for " + itemType);
          }
        }
        break;
      case Link:
      case Counter:
      case RichText:
      case LongText:
      case Text:
      case SelectInput:
        if (CollectionUtils.isNotEmpty(cond.getKeywords())) {
          // As for accounts, the mode is checked only when keywords are present; text-like items
          // accept EXACT, PREFIX, SUFFIX and SUBSTRING.
          switch (cond.getMatchMode()) {
          case EXACT:
          case PREFIX:
          case SUFFIX:
          case SUBSTRING:
            // Keywords are joined with single spaces into one search string, e.g. ["red", "car"]
            // becomes "red car".
            query.withText(itemId, cond.getMatchMode(), StringUtils.join(cond.getKeywords(), ' '));
            break;
          default:
            throw new UnsupportedOperationException(
                "matchMode " + cond.getMatchMode() + " is not supported for " + itemType);
          }
        }
        break;
      case Select:
      case Radio:
        // Choices can be given by id and by name; when both are present, withChoices is called
        // twice for the same item with the same match mode.
        if (cond.getIds() != null && !cond.getIds().isEmpty()) {
          query.withChoices(itemId, cond.getMatchMode(), DocumentQueryConverter.longToInt(cond.getIds()));
        }
        if (cond.getKeywords() != null && !cond.getKeywords().isEmpty()) {
          // The cast assumes that a Select or Radio item in the schema is a ChoiceItem.
          ChoiceItem ci = (ChoiceItem) itemSchema.getItem(_itemId);
          List<Integer> ids = new ArrayList<>();
          for (String k : cond.getKeywords()) {
            // A keyword that names no choice stops the whole search with an exception; valid names
            // are collected as choice ids.
            Choice c = ci.findChoiceByName(k);
            if (c == null) {
              throw new IllegalArgumentException("no choice named " + k + "  for " + itemKey);
            }
            ids.add(c.getId());
          }
          if (!ids.isEmpty()) {
            query.withChoices(itemId, cond.getMatchMode(), ids);
          }
        }
        break;
      case CheckBox:
        // Same as the Select and Radio branch, but the schema item is cast to CheckBoxItem.
        if (cond.getIds() != null && !cond.getIds().isEmpty()) {
          query.withChoices(itemId, cond.getMatchMode(), DocumentQueryConverter.longToInt(cond.getIds()));
        }
        if (cond.getKeywords() != null && !cond.getKeywords().isEmpty()) {
          CheckBoxItem ci = (CheckBoxItem) itemSchema.getItem(_itemId);
          List<Integer> ids = new ArrayList<>();
          for (String k : cond.getKeywords()) {
            Choice c = ci.findChoiceByName(k);
            if (c == null) {
              throw new IllegalArgumentException("no choice named " + k + "  for " + itemKey);
            }
            ids.add(c.getId());
          }
          if (!ids.isEmpty()) {
            query.withChoices(itemId, cond.getMatchMode(), ids);
          }
        }
        break;
      case DataRecordSelector:
        // Only null skips this branch; an empty id list still adds a condition with an empty
        // array.
        if (cond.getIds() != null) {
          query.withDataRecordIds(itemId, Longs.toArray(cond.getIds()));
        }
        break;
      case Date:
        // Either bound may be missing, which gives an open-ended range.
        if (cond.getMinDate() != null
        || cond.getMaxDate() != null) {
          DateItem item = (DateItem) itemSchema.getItem(_itemId);
          // A filter record is built only to compute the range: the API bounds are copied into it
          // field by field, and the filter's own worker then yields the from and to dates, so the
          // boundaries come from the filter's date logic, not from this method.
          DataFilterRecordDate filter = (DataFilterRecordDate) item.createDataFilterRecordInstance(null);
          filter.setFormItem(item);
          filter.setSelectMethod(4);

          // Only year, month, day, hour and minute of each bound are copied; seconds and smaller
          // fields are dropped.
          XMLGregorianCalendar start = DocumentSearch.convertToInputCalendar(cond.getMinDate());
          if (start != null) {
            filter.setStartYear(start.getYear());
            filter.setStartMonth(start.getMonth());
            filter.setStartDayOfMonth(start.getDay());
            filter.setStartHour(start.getHour());
            filter.setStartMinute(start.getMinute());
          }

          XMLGregorianCalendar end = DocumentSearch.convertToInputCalendar(cond.getMaxDate());
          if (end != null) {
            filter.setEndYear(end.getYear());
            filter.setEndMonth(end.getMonth());
            filter.setEndDayOfMonth(end.getDay());
            filter.setEndHour(end.getHour());
            filter.setEndMinute(end.getMinute());
          }
          // The worker is cast to DLC_DateDataFinder to read the computed dates, and a new
          // FormItemFinderImpl is passed to create it.
          DLC_DateDataFinder worker = (DLC_DateDataFinder) filter.getFormItemFinderWorkers(new FormItemFinderImpl(), null, cabinet);
          query.withDateRange(itemId, worker.getFromDate(), worker.getToDate());
        }
        break;
      case Number:
        // NumberUtils.createNumber returns null for a null string, so a missing bound passes null;
        // a string that is not a number throws NumberFormatException, an IllegalArgumentException,
        // which the catch below rethrows as UnsupportedOperationException.
        if (cond.getMinValue() != null
        || cond.getMaxValue() != null) {
          query.withNumberRange(
              itemId,
              NumberUtils.createNumber(cond.getMinValue()),
              NumberUtils.createNumber(cond.getMaxValue()));
        }
        break;
        case DocLink:
          // Only a missing binder id skips this condition; the linked record id is passed even
          // when it is null.
          if (cond.getLinkedDocumentBinderId() != null) {
            query.withLinkedDocument(itemId,
                cond.getLinkedDocumentBinderId(),
                cond.getLinkedDocumentRecordId());
          }
          break;
      default:
        // Item types without a branch, such as ones listed in ItemTypes but not handled here, stop
        // the search.
        throw new UnsupportedOperationException("not support item with type " + _itemType);
      }
      return query;
    } catch (IllegalArgumentException ex) {
      throw new UnsupportedOperationException("not support item with type " + _itemType);
    }
  }

  private static Date adjustStartDate_(Date date, int displayMode) {
    if (date == null) {
      return null;
    }
    Calendar cal = CalendarUtil.getInstance(date,
        SessionValidator.getRequestTimeZone(), null);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    if (displayMode == 1) { // Month
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.setTimeZone(DateUtil.GMT);
      DateItem.adjustDateRangeForAllTimeZone(cal);
    } else if (displayMode == 2) { // Day
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.setTimeZone(DateUtil.GMT);
      DateItem.adjustDateRangeForAllTimeZone(cal);
    }

    return cal.getTime();
  }

  private static Date adjustEndDate(Date date, int displayMode) {
    if (date == null) {
      return null;
    }
    Calendar cal = CalendarUtil.getInstance(date,
        SessionValidator.getRequestTimeZone(), null);
    if (displayMode == 1) {
      cal.set(Calendar.DAY_OF_MONTH, 1);
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.SECOND, -1);
      cal.setTimeZone(DateUtil.GMT);
      DateItem.adjustDateRangeForAllTimeZone(cal);
    } else if (displayMode == 2) {
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      cal.add(Calendar.DAY_OF_MONTH, 1);
      cal.add(Calendar.SECOND, -1);
      cal.setTimeZone(DateUtil.GMT);
      DateItem.adjustDateRangeForAllTimeZone(cal);
    }
    return cal.getTime();
  }

  /**
   * 基本情報の検索条件を query に設定する.
   *
   * @param query
   * @param cond
   */
  private static void filterAPIBasicInfoCondition(DocumentQueryCondition query,
      DocumentSearchConditionTransport cond) {
    // レコードIDで範囲指定.
    Long first = cond.getMinRecordId();
    Long last = cond.getMaxRecordId();
    // A single bound gives an open range, e.g. a minimum of 100 with no maximum passes (100,
    // null).
    if (first != null || last != null) {
      query.withRecordIdRange(first, last);
    }

    // The delete flag is passed on every call, null included; convertAPISearchCondition defaults a
    // null flag to active only after all conditions are set.
    query.withDelFlag(cond.getDelFlag());

    Date fromUpdDate = convertXMLGregorianToDate(cond.getMinLastUpdDate());
    Date toUpdDate = convertXMLGregorianToDate(cond.getMaxLastUpdDate());
    if (fromUpdDate != null || toUpdDate != null) {
      query.withLastUpdDateRange(fromUpdDate, toUpdDate);
    }

    Date fromRegDate = convertXMLGregorianToDate(cond.getMinRegDate());
    Date toRegDate = convertXMLGregorianToDate(cond.getMaxRegDate());
    if (fromRegDate != null || toRegDate != null) {
      query.withRegDateRange(fromRegDate, toRegDate);
    }

    Date fromDelDate = convertXMLGregorianToDate(cond.getMinDelDate());
    Date toDelDate = convertXMLGregorianToDate(cond.getMaxDelDate());
    if (fromDelDate != null || toDelDate != null) {
      query.withDelDateRange(fromDelDate, toDelDate);
    }

    List<Integer> regAccountIds = cond.getRegAccountIds();
    // Each account list adds a condition only when it is non-empty.
    if (regAccountIds != null && !regAccountIds.isEmpty()) {
      query.withRegAccountId(regAccountIds);
    }

    List<Integer> updAccountIds = cond.getLastUpdAccountIds();
    if (updAccountIds != null && !updAccountIds.isEmpty()) {
      query.withLastUpdAccountId(updAccountIds);
    }

    List<Integer> delAccountIds = cond.getDelAccountIds();
    if (CollectionUtils.isNotEmpty(delAccountIds)) {
      query.withDelAccountId(delAccountIds);
    }
  }

  /**
   * Builds a new finder bound to cabinet and lets DocumentQueryFinder.convertCriteria do the
   * conversion; this method itself sets neither the user nor the delete-flag default.
   */
  public static DocumentQueryFinder convert(SmartCabinet cabinet, DataRecordFinderCriteria criteria) {
    DocumentQueryFinder f = new DocumentQueryFinder();
    return f.setCabinet(cabinet).convertCriteria(criteria);
  }

  /**
   * DataRecordFinderCriteria の条件を finder に変換する.
   *
   * @param finder base query
   * @param criteria criteria
   */
  public static DocumentQueryFinder convert(DocumentQueryFinder finder, DataRecordFinderCriteria criteria) {
    // The user comes from the current request through SessionValidator, not from criteria.
    finder.setUser(SessionValidator.getRequestAccount());
    // Every accessor here casts criteria to DataRecordFinderCriteriaImpl, so any other
    // implementation fails with ClassCastException.
    Integer countStop = ((DataRecordFinderCriteriaImpl)criteria).getCountOnlyUntil();
    if (countStop != null) {
      // The finder's count stop is one above the criteria's value, e.g. counting only until 100
      // sets 101.
      finder.setCountStop(countStop + 1);
    }

    if (BooleanUtils.toBoolean(((DataRecordFinderCriteriaImpl)criteria).getNeedTotalCount())) {
      finder.setNeedTotalCount(true);
    }

    if (((DataRecordFinderCriteriaImpl)criteria).isUseCacheTable()) {
      finder.setHybrid(true);
    }

    // Offset and limit are copied as given; a null bound leaves the finder's setting untouched.
    if (((DataRecordFinderCriteriaImpl)criteria).getDisplayOnlyFrom() != null) {
      finder.setOffset(((DataRecordFinderCriteriaImpl)criteria).getDisplayOnlyFrom());
    }

    if (((DataRecordFinderCriteriaImpl)criteria).getDisplayOnlyTo() != null) {
      finder.setLimit(((DataRecordFinderCriteriaImpl)criteria).getDisplayOnlyTo());
    }

    // Filter conditions are converted first, basic-info settings second and sort keys last.
    FormItemFinderCriteria formItemFinderCriteria = criteria.getFormItemFinderCriteria();

    // フィルタリング
    convertFilterCondition(finder, formItemFinderCriteria);

    // 基本情報
    filterBasicInfo(finder, criteria);

    // ソート
    SortType sortType = !((DataRecordFinderCriteriaImpl)criteria).getSortOrder() ? SortType.ASC : SortType.DESC;
    // A false sortOrder means ascending and true means descending; the sort field then chooses a
    // basic-info column, the lock or like column, or for 1 the comparators held by the form item
    // criteria.
    int sortField = ((DataRecordFinderCriteriaImpl)criteria).getSortField();
    switch (sortField) {
      case 2: // 登録日時
        finder.orderBy(BasicInfo.REG_DATE, sortType);
        break;
      case 3: // 更新日時
        finder.orderBy(BasicInfo.LAST_UPD_DATE, sortType);
        break;
      case 10: // レコードID
        finder.orderBy(BasicInfo.RECORD_ID, sortType);
        break;
      case 9: // 削除日時
        finder.orderBy(DelInfo.DEL_DATE, sortType);
        break;
      case 8: // 削除者
        finder.orderBy(DelInfo.DEL_ACCOUNT, sortType);
        break;
      case 7: // ロック
        finder.orderBy("lock", sortType);
        break;
      case 11: // いいね
        // The like column's name comes from the criteria's sorter, which is cast to
        // DocLikeDataRecordSorter here.
        finder.orderBy(((DocLikeDataRecordSorter)formItemFinderCriteria.getSorter()).getLike(), sortType);
        break;
      case 1: // フォームアイテムの sorter
        if (formItemFinderCriteria != null) {
          Comparator<DataRecord> sorter = formItemFinderCriteria.getSorter();
          if (sorter != null) {
            // A MultiKeyDataRecordSorter contributes each of its sorters in turn as an item,
            // subset or basic-info sort; a single sorter is used only if it is an SQL item sorter
            // or a subset sorter, and any other single comparator adds no ordering.
            if (sorter instanceof MultiKeyDataRecordSorter) {
              MultiKeyDataRecordSorter ms = (MultiKeyDataRecordSorter) sorter;
              for (@SuppressWarnings("unchecked")
              Comparator<DataRecord> s : ms.getSorters()) {
                if (s instanceof SqlDataRecordSorter) {
                  sortByItem(finder, s);
                } else if (s instanceof SubsetDataSorter) {
                  ((SubsetDataSorter)s).setSorter(finder);
                } else {
                  sortByBasicInfo(finder, s);
                }
              }
            } else if (sorter instanceof SqlDataRecordSorter) {
              sortByItem(finder, sorter);
            } else if (sorter instanceof SubsetDataSorter) {
              ((SubsetDataSorter)sorter).setSorter(finder);
            }
          }
        }
      // Case 1 runs on into default, which only breaks.
      default:
        break;
    }

    // As in the API path, an unset delete flag defaults to active records.
    if (finder.getDelFlag() == null) {
      finder.withDelFlag(DelFlag.ACTIVE);
    }

    return finder;
  }

  /**
   * Copies a FormItemFinderCriteria onto finder. Its delete flag is passed first; then the
   * top-level conditions are dispatched by type: full-text workers become a full-text search,
   * finder workers write themselves into finder, nested criteria become query groups, and the TRUE
   * and FALSE constants become constant conditions. Conditions of any other type are ignored.
   */
  private static void convertFilterCondition(DocumentQueryConditionImpl finder,
      FormItemFinderCriteria formItemFinderCriteria) {
    if (formItemFinderCriteria != null) {
      finder.withDelFlag(formItemFinderCriteria.getDelFlag());
    }

    if (formItemFinderCriteria != null && formItemFinderCriteria.hasConditions()) {
      // IMPOSSIBLE, TRUE and FALSE are matched by identity; IMPOSSIBLE makes the whole query false
      // and skips all of its conditions.
      if (formItemFinderCriteria == FormItemFinderCriteria.IMPOSSIBLE) {
        finder.withFalse();
      } else {
        for (FormItemFilterCondition _cond : ((FormItemFinderCriteriaImpl) formItemFinderCriteria).getConditions()) {
          if (_cond instanceof InBinderFullTextFinder.InBinderFullTextWorker) {
            finder
            .withFullTextSearch(
                ((InBinderFullTextFinder.InBinderFullTextWorker)_cond).isUsingAND() ? MatchMode.ALL : MatchMode.ONE,
                    ((InBinderFullTextFinder.InBinderFullTextWorker)_cond).getKeyword());
          } else if (_cond instanceof FormItemFinderWorkerImpl) {
            ((FormItemFinderWorkerImpl) _cond).setQueryCondition(finder);
          } else if (_cond instanceof FormItemFinderCriteriaImpl) {
            FormItemFinderCriteriaImpl subCond = (FormItemFinderCriteriaImpl) _cond;
            // Sub-criteria without conditions are skipped, so no empty group is added.
            if (subCond.hasConditions()) {
              // The group takes its combining method from the sub-criteria's getMethod and is
              // filled completely before it is attached to finder.
              DocumentQueryCondition queryCond = finder.newCondition(subCond.getMethod());
              convertSubCondition(finder, subCond, queryCond);
              finder.withSearchCondition(queryCond);
            }
          } else if (_cond instanceof FormItemFinderCriteria) {
            if (_cond == FormItemFinderCriteria.FALSE) {
              finder.withFalse();
            } else if (_cond == FormItemFinderCriteria.TRUE) {
              finder.withTrue();
            }
          }
        }
      }
    }
  }

  /**
   * Recursively fills queryCond from a nested criteria: workers write into the group, and
   * non-empty nested criteria become child groups attached to it. New groups are still created
   * through the top-level finder.
   */
  private static void convertSubCondition(DocumentQueryConditionImpl finder,
      FormItemFinderCriteriaImpl cond,
      DocumentQueryCondition queryCond) {
    for (FormItemFilterCondition c : cond.getConditions()) {
      if (c instanceof FormItemFinderWorkerImpl) {
        ((FormItemFinderWorkerImpl)c).setQueryCondition(queryCond);
        // A delete-flag worker is also given the top-level finder, not only the group it sits in.
        if (c instanceof DelFlagDataFinder) {
          ((DelFlagDataFinder)c).setQueryCondition(finder);
        }
      } else if (c instanceof FormItemFinderCriteriaImpl) {
        if (((FormItemFinderCriteriaImpl)c).hasConditions()) {
          DocumentQueryCondition subQueryCond = finder.newCondition(((FormItemFinderCriteriaImpl)c).getMethod());
          convertSubCondition(finder, (FormItemFinderCriteriaImpl)c, subQueryCond);
          queryCond.withSearchCondition(subQueryCond);
        }
      }
    }
  }

  /**
   * Copies the criteria's basic-info restrictions onto finder; each range is added when either
   * bound is set, and each id collection only when it is non-empty. Unlike the API variant, it
   * sets no delete flag but can restrict to an explicit set of record ids.
   */
  private static void filterBasicInfo(DocumentQueryFinder finder, DataRecordFinderCriteria criteria) {
    // レコードIDで範囲指定.
    Long first = ((DataRecordFinderCriteriaImpl) criteria).getFirstRecordIdInRange();
    Long last = ((DataRecordFinderCriteriaImpl) criteria).getLastRecordIdInRange();
    if (first != null || last != null) {
      finder.withRecordIdRange(first, last);
    }

    Date fromUpdDate = ((DataRecordFinderCriteriaImpl) criteria).getFromUpdDate();
    Date toUpdDate = ((DataRecordFinderCriteriaImpl) criteria).getToUpdDate();
    if (fromUpdDate != null || toUpdDate != null) {
      finder.withLastUpdDateRange(fromUpdDate, toUpdDate);
    }

    Date fromRegDate = ((DataRecordFinderCriteriaImpl) criteria).getFromRegDate();
    Date toRegDate = ((DataRecordFinderCriteriaImpl) criteria).getToRegDate();
    if (fromRegDate != null || toRegDate != null) {
      finder.withRegDateRange(fromRegDate, toRegDate);
    }

    List<Integer> regAccountIds = ((DataRecordFinderCriteriaImpl) criteria).getRegAccountIdList();
    if (regAccountIds != null && !regAccountIds.isEmpty()) {
      finder.withRegAccountId(regAccountIds);
    }

    List<Integer> updAccountIds = ((DataRecordFinderCriteriaImpl) criteria).getUpdAccountIdList();
    if (updAccountIds != null && !updAccountIds.isEmpty()) {
      finder.withLastUpdAccountId(updAccountIds);
    }

    Date fromDelDate = ((DataRecordFinderCriteriaImpl) criteria).getFromDelDate();
    Date toDelDate = ((DataRecordFinderCriteriaImpl) criteria).getToDelDate();
    if (fromDelDate != null || toDelDate != null) {
      finder.withDelDateRange(fromDelDate, toDelDate);
    }

    Collection<Integer> delAccountIds = ((DataRecordFinderCriteriaImpl) criteria).getDelAccountIdList();
    if (!CollectionUtils.isEmpty(delAccountIds)) {
      finder.withDelAccountId(delAccountIds);
    }

    Set<Long> redIds = ((DataRecordFinderCriteriaImpl) criteria).getRecordIds();
    if (redIds != null && !redIds.isEmpty()) {
      finder.withRecordIds(redIds);
    }
  }

  /**
   * Maps a basic-info comparator to an orderBy. Lock and like sorters are matched by type and
   * carry their own direction, true meaning descending; the rest are shared
   * DataRecordFinderCriteriaImpl constants matched by identity. An unmatched comparator returns
   * finder with no sort key added.
   */
  private static DocumentQueryFinder sortByBasicInfo(DocumentQueryFinder finder, Comparator<DataRecord> s) {
    if (s instanceof DocLockDAO.DocLockDataRecordSorter) {
      return finder.orderBy("lock", ((DocLockDAO.DocLockDataRecordSorter)s).getOrder() ? SortType.DESC : SortType.ASC);
    } else if (s instanceof DocLikeDataRecordSorter) {
      return finder.orderBy(((DocLikeDataRecordSorter)s).getLike(),
          ((DocLikeDataRecordSorter)s).isOrder() ? SortType.DESC : SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.REG_ACCOUNT_ASC) {
      return finder.orderBy(BasicInfo.REG_ACCOUNT, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.REG_ACCOUNT_DESC) {
      return finder.orderBy(BasicInfo.REG_ACCOUNT, SortType.DESC);
    } else if (s == DataRecordFinderCriteriaImpl.UPD_ACCOUNT_ASC) {
      return finder.orderBy(BasicInfo.LAST_UPD_ACCOUNT, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.UPD_ACCOUNT_DESC) {
      return finder.orderBy(BasicInfo.LAST_UPD_ACCOUNT, SortType.DESC);
    } else if (s == DataRecordFinderCriteriaImpl.REG_DATE_ASC) {
      return finder.orderBy(BasicInfo.REG_DATE, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.REG_DATE_DESC) {
      return finder.orderBy(BasicInfo.REG_DATE, SortType.DESC);
    } else if (s == DataRecordFinderCriteriaImpl.UPD_DATE_ASC) {
      return finder.orderBy(BasicInfo.LAST_UPD_DATE, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.UPD_DATE_DESC) {
      return finder.orderBy(BasicInfo.LAST_UPD_DATE, SortType.DESC);
    } else if (s == DataRecordFinderCriteriaImpl.DATA_RECORD_ASC) {
      return finder.orderBy(BasicInfo.RECORD_ID, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.DATA_RECORD_DESC) {
      return finder.orderBy(BasicInfo.RECORD_ID, SortType.DESC);
    } else if (s == DataRecordFinderCriteriaImpl.DEL_DATE_ASC) {
      return finder.orderBy(DelInfo.DEL_DATE, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.DEL_DATE_DESC) {
      return finder.orderBy(DelInfo.DEL_DATE, SortType.DESC);
    } else if (s == DataRecordFinderCriteriaImpl.DEL_ACCOUNT_ASC) {
      return finder.orderBy(DelInfo.DEL_ACCOUNT, SortType.ASC);
    } else if (s == DataRecordFinderCriteriaImpl.DEL_ACCOUNT_DESC) {
      return finder.orderBy(DelInfo.DEL_ACCOUNT, SortType.DESC);
    }
    return finder;
  }

  /**
   * The SQL item sorter writes its own ordering into finder; the cast requires a
   * SqlDataRecordSorter.
   */
  private static DocumentQueryFinder sortByItem(DocumentQueryFinder finder, Comparator<DataRecord> sorter) {
    ((SqlDataRecordSorter)sorter).setSorter(finder);
    return finder;
  }

  /**
   * Converts through GregorianCalendar to the instant the XML value describes; null stays null, so
   * an absent bound stays open.
   */
  private static java.util.Date convertXMLGregorianToDate(XMLGregorianCalendar xmlCal) {
    return xmlCal != null ? xmlCal.toGregorianCalendar().getTime() : null;
  }

}
