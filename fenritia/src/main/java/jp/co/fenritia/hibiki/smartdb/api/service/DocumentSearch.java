/*
 * Counts, searches and lists the records of one binder, turning an API search condition into
 * finder input and returning API documents or record ids. Both public entry points check the
 * binder id and take a pseudo item condition keyed "**withParentDocument" out of the condition's
 * item list. They then choose one of two paths. The DocumentQueryFinder path runs when
 * DocSearchUtils reports it enabled and the condition does not set its no-tiger flag; otherwise
 * the DataRecordFinderCriteria path runs. Each path opens its own DatabaseSession and closes it in
 * a finally block. The parent-document condition is applied afterwards, by removing found records
 * that are not descendants of the given document. The criteria path pages in memory after that
 * filter, while the query-finder path passes offset and limit to the finder.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SearchExtraInfo;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.server.SearchExtraInfoImpl;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.api.server.TransportableDocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.docsearch.CriteriaConverter;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocSearchUtils;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryFinder;
import jp.co.fenritia.hibiki.smartdb.api.server.TransportableDocumentSearchCondition;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSortOrderTransport;
import jp.co.fenritia.hibiki.soap.smartdb.ItemSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.binder.impl.InBinderFullTextFinder;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.DateFinder;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DelFlagDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.MultiKeyDataRecordSorter;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.RecordIdDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.RegAccountDataFinder;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordAccountList;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordCheckBox;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordChoice;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDataRecordSelector;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDocLink;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordLink;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordNumber;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordSelectInput;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and no fields, so each call gets its binder, session and viewer from
 * its arguments or from Application.
 */
public class DocumentSearch {


    // ------------------------------------------------
    // document count
    // ------------------------------------------------


    public static int getSearchResultCount(DocumentManager docMan, Account viewer,
            DocumentSearchCondition searchCondition) throws Exception {

        // The hybrid flag is read through the API interface before the cast below, and only the
        // query-finder path uses it.
        boolean hybrid = searchCondition.isHybrid();

        // The cast requires callers to pass a DocumentSearchConditionTransport; any other
        // DocumentSearchCondition implementation fails here with a ClassCastException.
        DocumentSearchConditionTransport cond = (DocumentSearchConditionTransport)searchCondition;

        // A missing binder id is rejected before any lookup or database session is opened.
        if (cond.getBinderId() == null) {
            throw new UnsupportedOperationException("must set binderId");
        }

        // A null from ServerService means no binder has that id, which is reported as an
        // unsupported operation rather than returned as a zero count.
        Binder binder = ServerService.getBinder(cond.getBinderId());
        if (binder == null) {
            throw new UnsupportedOperationException("binderId is not exist");
        }

        // withParentDocument
        ItemSearchConditionTransport withParentDocumentCondition = null;
        // Finds the pseudo item condition, keeps it for the in-memory filter, and removes it
        // through the iterator so the item-condition conversion later does not try to treat
        // "**withParentDocument" as a form item of the binder.
        for (Iterator<ItemSearchConditionTransport> it = cond.getItemConditions().iterator(); it.hasNext();) {
            ItemSearchConditionTransport i = it.next();
            if ("**withParentDocument".equals(i.getItemId())) {
                withParentDocumentCondition = i;
                it.remove();
                // Only the first matching pseudo condition is taken; any later one with the same
                // key stays in the list.
                break;
            }
        }

        // Both the global switch and the per-condition no-tiger flag send the count to the
        // criteria path; only when the switch is on and the flag is off does the query finder
        // count.
        boolean enableTigerSearch = DocSearchUtils.isEnableTigerSearch();
        if (!enableTigerSearch || searchCondition.isNoTiger()) {
            //search with DataRecordFinderCriteria
            return getSearchResultCountWithCriteriaFinder(binder, docMan, viewer, cond, withParentDocumentCondition);
        }

        return getSearchResultCountWithDocumentQueryFinder(binder, docMan, viewer, cond, withParentDocumentCondition, hybrid);
    }

    /**
     * Count with document query finder
     */
    private static int getSearchResultCountWithDocumentQueryFinder(
            Binder binder, DocumentManager docMan, Account viewer,
            DocumentSearchConditionTransport cond, ItemSearchConditionTransport withParentDocumentCondition, boolean hybirdMode)
            throws Exception {

        // The session is owned by this method and closed in the finally block, even when
        // conversion or the search throws.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            SmartCabinet cabinet = binder.getSmartCabinet();

            // A new, empty document of the binder serves as the item schema, which the converter
            // uses to map item keys to form items.
            ServerAPIDocument itemSchema = (ServerAPIDocument) docMan.newDocument(binder.getId());

            DocumentQueryFinder finder = new DocumentQueryFinder().setCabinet(cabinet);

            finder.setUser(viewer);
            // Asking for the total count is what makes getFoundRows meaningful after find below.
            finder.setNeedTotalCount(true);

            finder.setHybrid(hybirdMode);

            // The sort order is null because a count does not depend on ordering.
            CriteriaConverter.convertAPISearchCondition(finder, cond, null, binder, itemSchema, viewer);
            // With a parent-document condition the finder's own total cannot be used, because that
            // filter runs in memory; all matching records are loaded, filtered in place, and the
            // size of what remains is returned.
            if (withParentDocumentCondition != null) {
                Collection<DataRecord> records = finder.search(db, false).getCollection();
                intersectDataRecordsWithParentDocument(db, records,
                        withParentDocumentCondition, viewer);
                return records.size();
            }
            // Without a parent-document condition, find runs only so the found-rows total can be
            // read back.
            finder.find(db);

            int searchResultCount = finder.getFoundRows();

            return searchResultCount;
        } finally {
            db.close();
        }
    }

    /**
     * Count with criteria finder.
     */
    private static int getSearchResultCountWithCriteriaFinder(
            Binder binder, DocumentManager docMan, Account viewer,
            DocumentSearchConditionTransport cond, ItemSearchConditionTransport withParentDocumentCondition)
                    throws Exception {

        // The session is closed in the finally block whatever the search does.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            ServerAPIDocument itemSchema = (ServerAPIDocument) docMan.newDocument(binder.getId());

            // No sort, offset 0 and a null limit are passed, so convertAndSearchWithCriteriaFinder
            // sets no count or display cap and every matching record is returned.
            DataRecordSet set = convertAndSearchWithCriteriaFinder(itemSchema, viewer, binder, cond, null, 0, null, withParentDocumentCondition, db);

            Collection<DataRecord> records = set.getCollection();
            // The filter removes records from the collection in place, so the size taken
            // afterwards is the filtered count.
            if (withParentDocumentCondition != null) {
                intersectDataRecordsWithParentDocument(db, records,
                        withParentDocumentCondition, viewer);
            }
            int searchResultCount = records.size();
            return searchResultCount;
        } finally {
            db.close();
        }
    }


    // ------------------------------------------------
    // Search
    // ------------------------------------------------

    /**
     * search with params
     * @param extraInfo paging information; must be a SearchExtraInfoImpl when the total count is wanted
     * with the document query finder, since the count is written back into it.
     */
    public static List<APIDocument> getSearchResult(DocumentManager docMan, Account viewer,
            DocumentSearchCondition searchCondition, SortDocumentsBy sortOrder, SearchExtraInfo extraInfo)
                    throws Exception {

        // As in the count method, the condition must be a DocumentSearchConditionTransport.
        DocumentSearchConditionTransport cond = (DocumentSearchConditionTransport)searchCondition;

        if (cond.getBinderId() == null) {
            throw new UnsupportedOperationException("must set binderId");
        }

        Binder binder = ServerService.getBinder(cond.getBinderId());
        if (binder == null) {
            throw new UnsupportedOperationException("binderId is not exist");
        }

        // withParentDocument
        ItemSearchConditionTransport withParentDocumentCondition = null;

        // Same removal of the pseudo condition as in the count method: the first
        // "**withParentDocument" entry is kept aside and taken out of the item list.
        Iterator<ItemSearchConditionTransport> it = cond.getItemConditions().iterator();
        while ( it.hasNext()) {
            ItemSearchConditionTransport i = it.next();
            if ("**withParentDocument".equals(i.getItemId())) {
                withParentDocumentCondition = i;
                it.remove();
                break;
            }
        }

        boolean enableTigerSearch = DocSearchUtils.isEnableTigerSearch();
        // The same switch and no-tiger flag choose the path here as for counting.
        if (!enableTigerSearch || searchCondition.isNoTiger()) {
            // search with criteria;
            return searchWithCriteriaFinder(binder, docMan, viewer, cond, sortOrder,  extraInfo.getOffset(), extraInfo.getLimit() , withParentDocumentCondition);
        }

        // extraInfo is passed whole because this path can write the total count back into it.
        return searchWithDocumentQueryFinder(binder, docMan, viewer, cond, sortOrder, extraInfo, withParentDocumentCondition);
    }

    /**
     * Convenience overload taking offset and limit directly.
     */
    public static List<APIDocument> getSearchResult(DocumentManager docMan, Account viewer,
            DocumentSearchCondition searchCondition, SortDocumentsBy sortOrder, int offset, Integer limit)
            throws Exception {
        // The extra info is created here and not returned, so any total count written into it is
        // not seen by this overload's caller.
        SearchExtraInfo extraInfo = new SearchExtraInfoImpl();
        extraInfo.setOffset(offset);
        extraInfo.setLimit(limit);
        return getSearchResult(docMan, viewer, searchCondition, sortOrder, extraInfo);
    }

    private static List<APIDocument> searchWithDocumentQueryFinder(
            Binder binder, DocumentManager docMan, Account viewer,
            DocumentSearchConditionTransport cond, SortDocumentsBy sortOrder, SearchExtraInfo extraInfo,
            ItemSearchConditionTransport withParentDocumentCondition) throws Exception {

        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            SmartCabinet cabinet = binder.getSmartCabinet();

            ServerAPIDocument itemSchema = (ServerAPIDocument) docMan.newDocument(binder.getId());

            DocumentQueryFinder finder = new DocumentQueryFinder().setCabinet(cabinet);

            finder.setUser(viewer);

            //Set paging
            int offset = extraInfo.getOffset();
            Integer limit = extraInfo.getLimit();
            if (extraInfo.isWantTotalCount()) {
                finder.setNeedTotalCount(true);
            }
            // A null, zero or negative limit sets no limit at all, so every record after the
            // offset is returned.
            if (limit != null && limit > 0) {
                finder.setLimit(limit);
            }
            // The offset is always set, including 0.
            finder.setOffset(offset);

            // The hybrid flag is read through a cast, so the condition object must also be a
            // TransportableDocumentSearchCondition at run time.
            finder.setHybrid(((TransportableDocumentSearchCondition) cond).isHybrid());
            CriteriaConverter.convertAPISearchCondition(finder, cond, sortOrder, binder, itemSchema, viewer);
            // search is called with true here, unlike the count method, which passes false.
            DataRecordSet set = finder.search(db, true);

            // The cast means a caller asking for the total count must pass a SearchExtraInfoImpl;
            // the count is the finder's found rows.
            if (extraInfo.isWantTotalCount()) {
                ((SearchExtraInfoImpl)extraInfo).setTotalCount(finder.getFoundRows());
            }

            // Because the finder has already paged, the parent-document filter then works on this
            // page only. The returned list can therefore hold fewer records than the limit, and
            // the total count set above is taken before that filter.
            return convertResultToAPIDocumentListFromQueryFinderResult(docMan, viewer, withParentDocumentCondition, binder, db, set, itemSchema);
        } finally {
            db.close();
        }
    }

    private static List<APIDocument> convertResultToAPIDocumentListFromCriteriaFinderResult(
            DocumentManager docMan, Account viewer,
            ItemSearchConditionTransport withParentDocumentCondition,
            Binder binder, DatabaseSession db, DataRecordSet set, int offset,
            Integer limit) throws Exception, BinderException {
        // Here the parent filter runs first and paging second, over the filtered records. With 25
        // records left, offset 20 and limit 10 give endIndex min(30, 25) = 25 and a page of
        // indices 20 to 24. Offset 30 gives a start of min(30, 25) = 25 and an empty page. A null
        // limit makes endIndex the full size.
        Collection<DataRecord> records = set.getCollection();

        if (withParentDocumentCondition != null) {
            intersectDataRecordsWithParentDocument(db, records,
                    withParentDocumentCondition, viewer);
        }
        // done with paging here
        int endIndex = (limit != null && limit >0) ? Math.min(offset+limit,
                records.size()) : records.size();

        // subList requires start <= endIndex <= size. An offset past the end of the remaining
        // records yields an empty page.
        List<DataRecord> list = Lists.newArrayList(records).subList(Math.min(offset, endIndex),
                endIndex);

        // The sublist is a view on a fresh copy, so the conversion reads only the selected page.
        return convertDataRecordToAPIDocument(docMan, binder, list);
    }

    private static List<APIDocument> convertResultToAPIDocumentListFromQueryFinderResult(
            DocumentManager docMan, Account viewer,
            ItemSearchConditionTransport withParentDocumentCondition,
            Binder binder, DatabaseSession db, DataRecordSet set, ServerAPIDocument itemSchema)
                    throws Exception, BinderException {

        // Records arrive already paged by the query finder and in its order.
        Collection<DataRecord> records = set.getCollection();

        // The filter removes non-descendants in place before conversion.
        if (withParentDocumentCondition != null) {
            intersectDataRecordsWithParentDocument(db, records,
                    withParentDocumentCondition, viewer);
        }
        // paging done in query finder
        return convertDataRecordToAPIDocument(docMan, binder, records);
    }

    /**
     * Builds one ServerAPIDocument per record, in the collection's iteration order. The first
     * document is built from the binder and then reused as the item schema for every later record,
     * so the binder's item metadata is set up once per call. An empty collection gives an empty
     * list and builds no schema.
     */
    private static List<APIDocument> convertDataRecordToAPIDocument(
            DocumentManager docMan, Binder binder,
            Collection<DataRecord> records) throws BinderException {

        List<APIDocument> result =  new ArrayList<>(records.size());
        ServerAPIDocument itemSchema = null;
        for (DataRecord r : records) {
            ServerAPIDocument doc;
            if (itemSchema == null) {
                doc = new ServerAPIDocument(docMan, binder, r);
                // itemSchemas are all the same within the binder
                // so we can apply it to the rest
                itemSchema = doc;
            } else {
                doc = new ServerAPIDocument(docMan, binder.getId(), r,
                        itemSchema);
            }

            result.add(doc);
        }
        return result;
    }

    /**
     * The search and its conversion share one session, which is closed in the finally block after
     * the API documents have been built.
     */
    private static List<APIDocument> searchWithCriteriaFinder(
            Binder binder, DocumentManager docMan, Account viewer,
            DocumentSearchConditionTransport cond, SortDocumentsBy sortOrder, int offset, Integer limit, ItemSearchConditionTransport withParentDocumentCondition)
            throws Exception {

        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            ServerAPIDocument itemSchema = (ServerAPIDocument) docMan.newDocument(binder.getId());

            // Offset and limit go to the search only as a cap on how many records it counts and
            // shows; the slicing itself happens in the conversion call below.
            DataRecordSet set = convertAndSearchWithCriteriaFinder(itemSchema, viewer, binder, cond, sortOrder,  offset, limit, withParentDocumentCondition, db);

            return convertResultToAPIDocumentListFromCriteriaFinderResult(docMan, viewer, withParentDocumentCondition, binder, db, set, offset, limit);
        } finally {
            db.close();
        }
    }

    /**
     * Converts the search condition to finder criteria and runs the search on the cabinet's database.
     * @param sortOrder The sort order description, may be null
     * @param limit when positive, the search counts and displays only up to offset + limit records
     */
    private static DataRecordSet convertAndSearchWithCriteriaFinder(
            ServerAPIDocument itemSchema, Account viewer, Binder binder,
            DocumentSearchConditionTransport cond, SortDocumentsBy sortOrder,
            int offset, Integer limit,
            ItemSearchConditionTransport withParentDocumentCondition,
            DatabaseSession db) throws Exception {

        // The condition is wrapped before conversion, and convertAPIConditionToCriteria casts it
        // back to DocumentSearchConditionTransport, so the wrapper must pass that cast. The
        // criteria must be a DataRecordFinderCriteriaImpl for the no-tiger flag to be set.
        DataRecordFinderCriteria criteria = convertAPIConditionToCriteria(binder, new TransportableDocumentSearchCondition(cond), viewer);
        ((DataRecordFinderCriteriaImpl)criteria).setNoTiger(true);

        SmartCabinet cabinet = binder.getSmartCabinet();

        // The cap covers the records before the offset too, since they are cut off later in
        // memory. For example offset 20 and limit 10 cap both counting and display at 30.
        if (limit != null && limit >0) {
            criteria.setCountOnlyUntil(offset+ limit);
            criteria.setDisplayOnlyTo(offset+ limit);
        }
        // setup sort
        if (sortOrder != null) {
            // The sorter is attached to the form item finder criteria, and the sort field is set
            // to 1 only when a sort order was given; otherwise the criteria keep whatever sort
            // they were built with.
            FormItemFinderCriteria formItemCriteria = criteria.getFormItemFinderCriteria();
            FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
            // criteria.getDelFlag() has already been set to DelFlag.ACTIVE by
            // convertAPIConditionToCriteria when the condition gave none, which makes the sorter
            // skip deletion-info keys.
            formItemCriteria.setSorter(createDataRecordSorter(sortOrder,
                    cabinet, itemSchema, formItemFinder,  criteria.getDelFlag()));
            criteria.setSortField(1);
        }

        // A null viewer falls back to the application's system locale for the search.
        DataRecordSet set = cabinet.getDatabase().findRecord(db, criteria,
                viewer, viewer!=null ? viewer.getLocale() : Application.getHibikiApplication().getSystemLocale());

        return set;
    }


    // ------------------------------------------------
    // util
    // ------------------------------------------------


    public static DataRecordFinderCriteria convertAPIConditionToCriteria(Binder binder,DocumentSearchCondition condition,Account viewer) throws SmartCabinetException, BinderException, Exception {
        DocumentSearchConditionTransport cond = (DocumentSearchConditionTransport)condition;

        SmartCabinet cabinet = binder.getSmartCabinet();

        DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
        // The del flag may be null at this point; it is defaulted only after all other conditions
        // are added.
        criteria.setDelFlag(cond.getDelFlag());

        // Only access modes 2, 3 and 4 add anything to the criteria; other values leave the
        // criteria unchanged.
        convertAccessModeCondition(viewer, binder, cond, criteria);

        convertFilterViewIdsCondition(cond, cabinet,criteria);

        convertFilterIdsCondition(cond, cabinet, criteria);

        // The record id range is set even when both bounds are null; the criteria receive the
        // nulls as given.
        criteria.setRecordIdRange(cond.getMinRecordId(), cond.getMaxRecordId());

        // Each null XML bound becomes a null Date, so a period can be open on either side.
        criteria.setRegPeriod(convertXMLGregorianToDate(cond.getMinRegDate()), convertXMLGregorianToDate(cond.getMaxRegDate()));
        criteria.setUpdPeriod(convertXMLGregorianToDate(cond.getMinLastUpdDate()), convertXMLGregorianToDate(cond.getMaxLastUpdDate()));
        criteria.setDelPeriod(convertXMLGregorianToDate(cond.getMinDelDate()), convertXMLGregorianToDate(cond.getMaxDelDate()));

        // account
        if (CollectionUtils.isNotEmpty(cond.getRegAccountIds())){
            criteria.addRegAccountList(new AccountList(cond.getRegAccountIds()));
        }

        if (CollectionUtils.isNotEmpty(cond.getLastUpdAccountIds())){
            criteria.addUpdAccountList(new AccountList(cond.getLastUpdAccountIds()));
        }
        if (CollectionUtils.isNotEmpty(cond.getDelAccountIds())){
            criteria.addDelAccountList(new AccountList(cond.getDelAccountIds()));
        }

        FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();

        // The API is built for the viewer's id, so viewer must not be null on this path. Its
        // factory type follows the application's standalone setting.
        SmartdbAPI api = newSmartdbAPI(viewer.getId());
        DocumentManager dman = api.getDocumentManager();

        // The item schema is built here from the new API's document manager, separate from the
        // schema the search methods build for the same binder.
        ServerAPIDocument itemSchema = (ServerAPIDocument) dman.newDocument(binder.getId());

        // Item conditions are converted after the access, filter and date parts, and each one adds
        // its own condition to the same form item finder criteria.
        convertItemConditions(cond, cabinet, criteria, formItemFinder, itemSchema);

        convertFullTextSearchKeywords(viewer, binder, cond, criteria);
        // Nested conditions are added last, as one OR group.
        convertNestedConditions(binder, itemSchema, formItemFinder, cond,
                viewer, criteria);

        if (criteria.getDelFlag() == null) {
            criteria.setDelFlag(DelFlag.ACTIVE);
        }
        return criteria;
    }

    /**
     * Apply search criteria from the item conditions in the params.
     * @return true if at least one criterion was generated, false otherwise
     */
    private static boolean convertItemConditions(
            DocumentSearchConditionTransport cond, SmartCabinet cabinet,
            DataRecordFinderCriteria criteria, FormItemFinder formItemFinder,
            ServerAPIDocument itemSchema) {
        boolean hasCondition = false;
        // search by item
        for (ItemSearchConditionTransport i : cond.getItemConditions()) {
            // Each item condition becomes exactly one filter condition, built by the per-item
            // overload. An unknown item id or an unsupported match mode throws from there and
            // stops the whole conversion.
            criteria.getFormItemFinderCriteria().addCondition(
                    getFormItemFilterCondition(formItemFinder, itemSchema, cabinet, i));
            // The result is true whenever the item list is non-empty, because every entry adds a
            // condition.
            hasCondition = true;
        }
        return hasCondition;
    }

    /**
     * Adds one full-text condition built from all keywords joined by single spaces; for example
     * ["red", "car"] becomes "red car". MatchMode.ALL asks the worker for AND matching and
     * MatchMode.ONE for OR. Null or empty keywords add nothing and return false, and the match
     * mode is checked only when keywords are present.
     */
    private static boolean convertFullTextSearchKeywords(Account viewer,
            Binder binder, DocumentSearchConditionTransport cond,
            DataRecordFinderCriteria criteria) throws Exception {
        FormItemFinderCriteria formItemCriteria = criteria.getFormItemFinderCriteria();

        // full-text search
        List<String> keywords = cond.getFullTextSearchKeywords();
        if (keywords!=null && !keywords.isEmpty()) {
            MatchMode mode = cond.getFullTextSearchMode();
            // Any other mode, null included, is rejected before a worker is created.
            if (!(mode == MatchMode.ONE || mode == MatchMode.ALL)) {
                throw new UnsupportedOperationException(
                        "Only MatchMode.ONE or MatchMode.ALL is implemented for full text search, not " +  mode);
            }
            boolean usingAND = (mode == MatchMode.ALL);
            formItemCriteria.addCondition(new InBinderFullTextFinder(
                    binder, viewer).getWorker(StringUtils.join(keywords, " "), usingAND));
            return true;
        }
        return false;
    }

    private static boolean convertFilterIdsCondition(
            DocumentSearchConditionTransport cond, SmartCabinet cabinet,
            DataRecordFinderCriteria criteria) throws SmartCabinetException {
        DataFilter df;
        boolean hasConditions = false;
        // search by filter
        List<String> filterIds = cond.getFilterIds();
        // Nothing is added for a null or empty filter list.
        if (CollectionUtils.isNotEmpty(filterIds)) {
            FormItemFinder formItemFinder = cabinet.getManager().getFormItemFinder();
            DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
            for (String i : filterIds) {
                Integer filterId = null;
                // An all-digit entry is used directly as a filter id; any other entry is looked up
                // as a filter key. A digit string too long for an int makes Integer.valueOf throw
                // a NumberFormatException.
                if (StringUtils.isNotEmpty(i) && StringUtils.isNumeric(i)) {
                    filterId = Integer.valueOf(i);
                } else {
                    filterId = DataFilterDAO.findFilterIdByKey(cabinet,i);
                }
                // A key with no matching filter yields null and the entry is skipped without
                // error.
                if (filterId != null) {
                    df = dataFilterFactory.load(cabinet, filterId);
                    // Filters that fail to load or are marked deleted are skipped, so an entry can
                    // contribute nothing while the call still succeeds.
                    if (df != null && !df.isDeleted()) {
                        // The filter's condition is built with no account, and the cast requires
                        // it to be a FormItemFinderCriteria.
                        FormItemFinderCriteria c = (FormItemFinderCriteria)
                                    df.getFormItemFilterCondition(formItemFinder, null, cabinet);

                        // Each loaded filter adds its own condition to the shared criteria, one
                        // per entry.
                        criteria.getFormItemFinderCriteria().addCondition(c);
                        hasConditions = true;
                    }
                }
            }
        }
        return hasConditions;
    }

    private static boolean convertFilterViewIdsCondition(
            DocumentSearchConditionTransport cond, SmartCabinet cabinet,
            DataRecordFinderCriteria criteria) throws SmartCabinetException {
        List<String> viewIds;
        viewIds = cond.getFilterViewIds();
        boolean hasCondition = false;
        // Each handle is resolved to a table view of the cabinet; handles with no view are
        // skipped.
        if(CollectionUtils.isNotEmpty(viewIds)){
            for (String handle : viewIds) {
                TableView view = cabinet.getManager().getTableViewFactory().getView(cabinet, handle);
                if(view != null){
                    // The view's filter criteria are built with no account, the same as for saved
                    // filters.
                    criteria.getFormItemFinderCriteria().addCondition(view.getFilterCriteria(cabinet, null));
                    hasCondition = true;
                }
            }
        }
        return hasCondition;
    }

    private static boolean convertAccessModeCondition(Account viewer, Binder binder,
            DocumentSearchConditionTransport cond,
            DataRecordFinderCriteria criteria) throws SmartCabinetException,
            BinderException, Exception {
        // authorities
        switch (cond.getAccessMode()) {
        case 2:
        case 3:
        case 4:
            // same for each of these modes
            BinderAuthorityCheckerImpl binderAuthorityChecker = (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(viewer);
            binderAuthorityChecker.addAuthorityCriteria(cond.getAccessMode(), criteria);
            return true;
        default:
            return false;
        }
    }

    private static Date convertXMLGregorianToDate(XMLGregorianCalendar xmlCal) {
        // The result is the instant the calendar denotes, converted through GregorianCalendar; a
        // null input gives null.
        return xmlCal!=null ? xmlCal.toGregorianCalendar().getTime() : null;
    }

    /**
     * Filters records in place, keeping only those whose id is among the descendants of a parent
     * document. The condition's ids must hold, in order, the parent's binder id, its record id and
     * a depth. For example ids [5, 120, 2] load record 120 of binder 5 and keep only found records
     * whose id is among the documents getDescendants returns for depth 2.
     */
    private static void intersectDataRecordsWithParentDocument(
            DatabaseSession db, Collection<DataRecord> records,
            ItemSearchConditionTransport withParentDocumentCondition, Account viewer)
                    throws Exception {
        Long[] ids = (Long[]) withParentDocumentCondition.getIds().toArray(new Long[3]);
        long binderId = ids[0];
        long recordId = ids[1];
        int depth = ids[2].intValue();

        // This API is always built with the Server factory type, unlike newSmartdbAPI, and the
        // hierarchy manager shares the caller's session.
        SmartdbAPI api = new SmartdbAPI(SmartdbAPI.APIFactoryType.Server, viewer.getId());
        ServerDocumentHierarchyManager hman = new ServerDocumentHierarchyManager(api, db);
        APIDocument parentDocument = api.loadDocument(binderId, recordId);
        // list of ids of all records that are this one's children or descendants
        final List<Long> recordIds = new CollectionTransformFilter<APIDocument, Long>() {
            @Override
            public Long transform(APIDocument in) {
                return in.getRecordId();
            }}.transformFilter(hman.getDescendants(parentDocument, depth));
        // CollectionUtils.filter removes every record the predicate rejects from the given
        // collection, which is why callers read the size or contents of that same collection
        // afterwards.
        CollectionUtils.filter(records, new Predicate() {
            @Override
            public boolean evaluate(Object obj) {
                DataRecord rec = (DataRecord)obj;
                // The lookup is a linear List.contains, so the cost grows with records times
                // descendants.
                return recordIds.contains(rec.getRecordId());
            }
        });
    }


    /**
     * Builds one multi-key sorter, adding one sorter per sort field in the order the fields are
     * given. Basic-info keys map to fixed numeric codes for the common-info sorter. Deletion-info
     * keys map to their own codes, and item keys become item sorters from the form item finder.
     */
    private static DataRecordSorter createDataRecordSorter(SortDocumentsBy sortOrder, SmartCabinet cabinet, ServerAPIDocument itemSchema, FormItemFinder formItemFinder, DelFlag delFlag) {

        MultiKeyDataRecordSorter sorter = new MultiKeyDataRecordSorter();
        for (DocumentSortOrderTransport field : sortOrder) {
            if(field.getBasicInfoKey()!=null){
                // common info
                int basicInfoCode =0;
                // Each supported key selects the code passed to createCommonInfoSorter; any other
                // key throws.
                switch(field.getBasicInfoKey()){
                case LAST_UPD_ACCOUNT:
                    basicInfoCode = 6;
                    break;
                case LAST_UPD_DATE:
                    basicInfoCode = 3;
                    break;
                case REG_ACCOUNT :
                    basicInfoCode = 5;
                    break;
                case REG_DATE:
                    basicInfoCode = 2;
                    break;
                case RECORD_ID:
                    basicInfoCode = 10;
                    break;
                case TITLE:
                    basicInfoCode = 4;
                    break;
                // BINDER_ID adds no sorter; the loop moves on to the next field.
                case BINDER_ID:
                    continue;
                default :
                    throw new UnsupportedOperationException("cannot sort by "+field.getBasicInfoKey());
                }
                sorter.addSorter(DataRecordFinderCriteriaImpl.createCommonInfoSorter(basicInfoCode, cabinet, field.isDescending()));
            }else if(field.getDelInfoKey()!=null){
                // del info
                if(delFlag == DelFlag.ACTIVE){
                    // no sort for del info.
                    continue;
                }
                int delInfoCode;
                switch(field.getDelInfoKey()){
                case DEL_ACCOUNT :
                    delInfoCode = 8;
                    break;
                case DEL_DATE :
                    delInfoCode = 9;
                    break;
                default :
                    throw new UnsupportedOperationException("cannot sort by "+field.getDelInfoKey());
                }
                sorter.addSorter(DataRecordFinderCriteriaImpl.createCommonInfoSorter(delInfoCode, cabinet, field.isDescending()));
            }else {
                // item
                Integer iid = itemSchema.getItemId(field.getItemId());
                if(iid == null){
                    throw new IllegalArgumentException("cannot sort by missing item "+field.getItemId());
                }

                FormItem formItem = itemSchema.getItem(iid);
                // The del flag is passed to the item sorter too.
                sorter.addSorter(formItemFinder.createSorter(formItem, cabinet, field.isDescending(), delFlag));
            }
        }
        return sorter;
    }

    /**
     * Builds the filter for one nested condition. It uses a fresh criteria for the same cabinet
     * and returns only that criteria's form item finder criteria. Basic fields are added to that
     * result as individual finders instead of through criteria setters. The result is
     * FormItemFilterCondition.TRUE when hasConditions stays false. Nested conditions inside this
     * one recurse through convertNestedConditions, so nesting can go to any depth.
     */
    private static FormItemFilterCondition getFormItemFilterCondition(Binder binder, ServerAPIDocument itemSchema, FormItemFinder formItemFinder, DocumentSearchConditionTransport cond,Account viewer) throws Exception {

        SmartCabinet cabinet = binder.getSmartCabinet();
        DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);
        FormItemFinderCriteria result = criteria.getFormItemFinderCriteria();
        boolean hasConditions = false;
        if(cond.getDelFlag()!=null){
            result.addCondition(new DelFlagDataFinder(cabinet,cond.getDelFlag()));
        }
        // The helpers add their conditions to the same fresh criteria, whose form item finder
        // criteria is the result returned below, and their return values are OR-ed into
        // hasConditions.
        hasConditions |= convertAccessModeCondition(viewer, binder, cond, criteria);
        hasConditions |= convertFilterViewIdsCondition(cond, cabinet, criteria);

        // Record id, date and account conditions are added only when at least one bound or id is
        // present; a single bound gives an open range.
        if(cond.getMinRecordId()!=null || cond.getMaxRecordId()!=null){
            result.addCondition(new RecordIdDataFinder(cabinet,cond.getMinRecordId(),cond.getMaxRecordId()));
            hasConditions = true;
        }
        if(cond.getMinRegDate()!=null || cond.getMaxRegDate()!=null){
            // Each date finder is tied to its field name, and null bounds pass through
            // convertXMLGregorianToDate as null.
            DateFinder regDateFinder = new DateFinder(cabinet,"REG_DATE");
            regDateFinder.setRange(convertXMLGregorianToDate(cond.getMinRegDate()), convertXMLGregorianToDate(cond.getMaxRegDate()));
            result.addCondition(regDateFinder);
            hasConditions = true;
        }
        if(cond.getMinLastUpdDate()!=null || cond.getMaxLastUpdDate()!=null){
            DateFinder updDateFinder = new DateFinder(cabinet,"UPD_DATE");
            updDateFinder.setRange(convertXMLGregorianToDate(cond.getMinLastUpdDate()), convertXMLGregorianToDate(cond.getMaxLastUpdDate()));
            result.addCondition(updDateFinder);
            hasConditions = true;
        }
        if(cond.getMinDelDate()!=null || cond.getMaxDelDate()!=null){
            DateFinder delDateFinder = new DateFinder(cabinet,"DEL_DATE");
            delDateFinder.setRange(convertXMLGregorianToDate(cond.getMinDelDate()), convertXMLGregorianToDate(cond.getMaxDelDate()));
            result.addCondition(delDateFinder);
            hasConditions = true;
        }
        if(CollectionUtils.isNotEmpty(cond.getRegAccountIds())){
            // The same RegAccountDataFinder class serves all three account fields; the field name
            // passed in selects which one.
            RegAccountDataFinder regAccountDataFinder = new RegAccountDataFinder(cabinet,"REG_ACCOUNT");
            regAccountDataFinder.setSelectedAccountList(new AccountList(cond.getRegAccountIds()));
            result.addCondition(regAccountDataFinder);
            hasConditions = true;
        }
        if(CollectionUtils.isNotEmpty(cond.getLastUpdAccountIds())){
            RegAccountDataFinder updAccountDataFinder = new RegAccountDataFinder(cabinet,"UPD_ACCOUNT");
            updAccountDataFinder.setSelectedAccountList(new AccountList(cond.getLastUpdAccountIds()));
            result.addCondition(updAccountDataFinder);
            hasConditions = true;
        }
        if(CollectionUtils.isNotEmpty(cond.getDelAccountIds())){
            RegAccountDataFinder delAccountDataFinder = new RegAccountDataFinder(cabinet,"DEL_ACCOUNT");
            delAccountDataFinder.setSelectedAccountList(new AccountList(cond.getDelAccountIds()));
            result.addCondition(delAccountDataFinder);
            hasConditions = true;
        }

        // Item conditions, saved filters, full-text keywords and nested conditions are added after
        // the basic fields.
        hasConditions |= convertItemConditions(cond, cabinet, criteria, formItemFinder, itemSchema);
        hasConditions |= convertFilterIdsCondition(cond, cabinet, criteria);
        hasConditions |= convertFullTextSearchKeywords(viewer, binder, cond, criteria);
        hasConditions |= convertNestedConditions(binder, itemSchema, formItemFinder,
                cond, viewer, criteria);
        if (hasConditions) {
            return result;
        } else {
            return FormItemFilterCondition.TRUE;
        }
    }

    private static boolean convertNestedConditions(Binder binder, ServerAPIDocument itemSchema,
            FormItemFinder formItemFinder, DocumentSearchConditionTransport cond,
            Account viewer, DataRecordFinderCriteria criteria) throws Exception {
        boolean hasConditions = false;
        // The nested condition list must not be null.
        if(!cond.getNestedConditions().isEmpty()){
            // Each nested condition becomes one entry in a single OR group, so records matching
            // any nested condition pass; two nested conditions A and B give A or B. The group is
            // added to the criteria even when empty, while the returned flag follows
            // or.hasConditions().
            FormItemFinderCriteria or = formItemFinder.createCriteria("OR");
            for (DocumentSearchConditionTransport n : cond.getNestedConditions()) {
                or.addCondition(getFormItemFilterCondition(binder, itemSchema, formItemFinder, n, viewer));
            }
            hasConditions = or.hasConditions();
            criteria.getFormItemFinderCriteria().addCondition(or);
        }
        return hasConditions;
    }

    /**
     * Builds the filter condition for a single item condition of a Document Service call.
     * @param itemCondition the item condition; its item id selects the form item
     */
    private static FormItemFilterCondition getFormItemFilterCondition(
            FormItemFinder formItemFinder, ServerAPIDocument itemSchema,
            SmartCabinet cabinet, ItemSearchConditionTransport itemCondition) {
        String itemKey = itemCondition.getItemId();
        // The "**withSubFormBinder" pseudo key is handled before the schema lookup, because it
        // names no form item of the binder.
        if ("**withSubFormBinder".equals(itemKey)) {
            return getSubFormFilterCondition(formItemFinder, itemSchema, cabinet, itemCondition);
        }
        // An item key the binder's schema does not know throws IllegalArgumentException.
        Integer itemId = itemSchema.getItemId(itemKey);
        if (itemId == null){
            throw new IllegalArgumentException("invalid item id " + itemKey);
        }
        // The item's type name selects the branch below, compared with the ItemTypes constant
        // names; a type with no branch throws at the end.
        String itemType = itemSchema.getItemType(itemId);

        // CHECK BOX item
        if (ItemTypes.CheckBox.name().equals(itemType)) {
            CheckBoxItem ci =(CheckBoxItem) itemSchema.getItem(itemId);
            DataFilterRecordCheckBox filter = (DataFilterRecordCheckBox) ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            // MatchMode.ONE matches any selected option and MatchMode.ALL requires all; every
            // other mode is rejected.
            if (MatchMode.ONE == itemCondition.getMatchMode()) {
                filter.setMethod("OR");
            } else if (MatchMode.ALL == itemCondition.getMatchMode()) {
                filter.setMethod("AND");
            } else {
                throw new UnsupportedOperationException("matchMode " + itemCondition.getMatchMode() + " is not supported for " + itemType);
            }
            // Ids and keywords may both be given and add to the same option set. For example ids
            // [3] and a keyword naming the choice with id 7 give options 3 and 7. Each id is
            // narrowed to int with a cast.
            if (itemCondition.getIds() != null) {
                for (long l : itemCondition.getIds()) {
                    filter.addOptionId((int)l);
                }
            }
            if (itemCondition.getKeywords() != null) {
                for (String k : itemCondition.getKeywords()) {
                    // A keyword is resolved by choice name; a name with no choice throws instead
                    // of being ignored.
                    Choice c = ci.findChoiceByName(k);
                    if (c == null) {
                        throw new IllegalArgumentException("no choice named " + k+ "  for " + itemKey);
                    }
                    filter.addOptionId(c.getId());
                }
            }
            return filter.getFormItemFinderWorkers(formItemFinder, null,cabinet);
            // RADIO or SELECT
        } else if (ItemTypes.Radio.name().equals(itemType)
                || ItemTypes.Select.name().equals(itemType)) {
            // Radio and select items take option ids and choice names the same way as check boxes,
            // but set no match method and do not check the match mode.
            ChoiceItem ci =(ChoiceItem) itemSchema.getItem(itemId);
            DataFilterRecordChoice filter = (DataFilterRecordChoice) ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            if (itemCondition.getIds() != null) {
                for (long l : itemCondition.getIds()) {
                    filter.addOptionId((int)l);
                }}
            if (itemCondition.getKeywords() != null) {
                for (String k : itemCondition.getKeywords()) {
                    Choice c = ci.findChoiceByName(k);
                    if (c == null) {
                        throw new IllegalArgumentException("no choice named " + k+ "  for " + itemKey);
                    }
                    filter.addOptionId(c.getId());
                }
            }
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // NUMBER
        } else if (ItemTypes.Number.name().equals(itemType)) {
            NumberItem ni =(NumberItem) itemSchema.getItem(itemId);
            DataFilterRecordNumber filter = (DataFilterRecordNumber)ni.createDataFilterRecordInstance(cabinet);
            // The minimum and maximum are passed through as given, so either bound can be left
            // unset.
            filter.setMinValue(itemCondition.getMinValue());
            filter.setMaxValue(itemCondition.getMaxValue());
            filter.setFormItem(ni);
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            //DATE
        } else if (ItemTypes.Date.name().equals(itemType)) {
            DateItem ni =(DateItem) itemSchema.getItem(itemId);
            DataFilterRecordDate filter = (DataFilterRecordDate)ni.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ni);
            // The select method is set to 4 before the start and end fields are filled.
            filter.setSelectMethod(4);

            // The bound is first re-expressed in the request's time zone, so the fields below are
            // local to that zone. For example 23:30 UTC becomes 08:30 of the next day in a zone
            // nine hours ahead, and the next day's fields are used. Only year through minute are
            // copied, so seconds are dropped.
            XMLGregorianCalendar start = convertToInputCalendar(itemCondition.getMinDate());
            if (start != null) {
                filter.setStartYear(start.getYear());
                filter.setStartMonth(start.getMonth());
                filter.setStartDayOfMonth(start.getDay());

                filter.setStartHour(start.getHour());
                filter.setStartMinute(start.getMinute());
            }
            // A null bound leaves that side of the range unset.
            XMLGregorianCalendar end = convertToInputCalendar(itemCondition.getMaxDate());
            if (end != null) {
                filter.setEndYear(end.getYear());
                filter.setEndMonth(end.getMonth());
                filter.setEndDayOfMonth(end.getDay());

                filter.setEndHour(end.getHour());
                filter.setEndMinute(end.getMinute());
            }
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // ACCOUNT LIST i.e. more than one account
        } else if (ItemTypes.AccountList.name().equals(itemType)) {
            // Account ids are narrowed to int and collected; null ids leave the list empty.
            AccountList accts = new AccountList();
            if (itemCondition.getIds() != null) {
                for (long l : itemCondition.getIds()) {
                    accts.add((int)l);
                }}

            AccountListItem ci =(AccountListItem) itemSchema.getItem(itemId);
            DataFilterRecordAccountList filter = (DataFilterRecordAccountList) ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            // Every supported mode uses OR. ONE passes the accounts as given, and
            // ONE_INCLUDE_CHILDREN sets the descendants flag. ONE_INCLUDE_PARENTS replaces the
            // list with getSuperordinateAccounts(0). Any other mode throws.
            switch (itemCondition.getMatchMode()) {
            case ONE:
                filter.setMethod("OR");
                filter.setAccountList(accts, false/* with descendants */);
                break;
            case ONE_INCLUDE_CHILDREN:
                filter.setMethod("OR");
                filter.setAccountList(accts, true/* with descendants */);
                break;
            case ONE_INCLUDE_PARENTS:
                // all superordinate accounts are added, regardless of the
                // item's settings, so this search might retrieve
                // too many records
                filter.setMethod("OR");
                filter.setAccountList(accts.getSuperordinateAccounts(0), false/* with descendants */);
                break;
            default:
                throw new UnsupportedOperationException("matchMode " + itemCondition.getMatchMode() + " is not supported for " + itemType);
            }
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // ACCOUNT Choice
        } else if (ItemTypes.AccountChoice.name().equals(itemType)) {
            // ONE_INCLUDE_CHILDREN, ONE_INCLUDE_PARENTS and ONE are all valid -- treat the same as AccountList
            AccountList accts = new AccountList();
            // The ids are collected the same way as for account lists.
            if (itemCondition.getIds() != null) {
                for (long l : itemCondition.getIds()) {
                    accts.add((int)l);
                }}

            // The account choice item builds the same DataFilterRecordAccountList filter type as
            // an account list item.
            AccountChoiceItem ci =(AccountChoiceItem) itemSchema.getItem(itemId);
            DataFilterRecordAccountList filter = (DataFilterRecordAccountList) ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            switch (itemCondition.getMatchMode()) {
            case ONE:
                filter.setMethod("OR");
                filter.setAccountList(accts, false/* with descendants */);
                break;
            case ONE_INCLUDE_CHILDREN:
                filter.setMethod("OR");
                filter.setAccountList(accts, true/* with descendants */);
                break;
            case ONE_INCLUDE_PARENTS:
                // all superordinate accounts are added, regardless of the
                // item's settings, so this search might retrieve
                // too many records
                filter.setMethod("OR");
                filter.setAccountList(accts.getSuperordinateAccounts(0), false/* with descendants */);
                break;
            default:
                throw new UnsupportedOperationException("matchMode " + itemCondition.getMatchMode() + " is not supported for " + itemType);
            }
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // TEXT, SELECTINPUT, DynaChangeableLabelItem
        } else if (ItemTypes.Text.name().equals(itemType)) {
            // Text and select-input items both match keywords through setKeywordCondition, which
            // maps the match mode.
            TextItem ci =(TextItem) itemSchema.getItem(itemId);
            DataFilterRecordText filter = (DataFilterRecordText) ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            setKeywordCondition(filter, itemCondition, itemType);
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
        } else if (ItemTypes.SelectInput.name().equals(itemType)) {
            SelectInputItem ci = (SelectInputItem)itemSchema.getItem(itemId);
            DataFilterRecordSelectInput filter = (DataFilterRecordSelectInput)ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            setKeywordCondition(filter, itemCondition, itemType);
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
        } else if (ItemTypes.DynaChangeableLabel.name().equals(itemType)) {
            DynaChangeableLabelItem ci = (DynaChangeableLabelItem)itemSchema.getItem(itemId);
            // The item itself chooses the filter type. A text filter gets keywords and a number
            // filter gets the range; any other filter type gets only the form item and no values.
            DataFilterRecord filter = ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);

            if (filter instanceof DataFilterRecordText) {
                setKeywordCondition((DataFilterRecordText) filter, itemCondition, itemType);
            } else if (filter instanceof DataFilterRecordNumber) {
                DataFilterRecordNumber numFilter = (DataFilterRecordNumber) filter;
                numFilter.setMinValue(itemCondition.getMinValue());
                numFilter.setMaxValue(itemCondition.getMaxValue());
            }
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // CATEGORY (TagBox, Folders, pseudo-category)
        } else if (ItemTypes.Category.name().equals(itemType)) {
            FormItem ci = itemSchema.getItem(itemId);
            try {
                // Category search is delegated to BinderService with the raw ids and match mode.
                // Its checked exceptions are wrapped in RuntimeException, because this method
                // declares none.
                return BinderService.singleton.createCategoryItemFilterCondition(
                        cabinet, formItemFinder, ci, itemCondition.getIds(),
                        itemCondition.getMatchMode());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // DATARECORDSELECTOR
        } else if (ItemTypes.DataRecordSelector.name().equals(itemType)) {
            DataRecordSelectorItem di = (DataRecordSelectorItem)itemSchema.getItem(itemId);
            DataFilterRecordDataRecordSelector filter = (DataFilterRecordDataRecordSelector) di.createDataFilterRecordInstance(cabinet);
            // The ids become a primitive long array of selected record ids, so they must be
            // present for this item type.
            filter.setDataRecordIds(Longs.toArray(itemCondition.getIds()));
            filter.setFormItem(di);
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // DocLink
        } else if (ItemTypes.DocLink.name().equals(itemType)) {
            DocLinkItem di = (DocLinkItem)itemSchema.getItem(itemId);
            DataFilterRecordDocLink filter = (DataFilterRecordDocLink) di.createDataFilterRecordInstance(cabinet);

            // The linked document's binder is given by key and turned into an id through the
            // binder DAO; the record id is passed on as given.
            Long binderId= BRD.getBinderDAO().findBinderIdByKey(itemCondition.getLinkedDocumentBinderId());
            filter.setDocLinkBinderId(binderId);
            filter.setDocLinkRecordId(itemCondition.getLinkedDocumentRecordId());
            filter.setFormItem(di);
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
        } else if (ItemTypes.Counter.name().equals(itemType)) {
            // COUNTER
            CounterItem ci = (CounterItem)itemSchema.getItem(itemId);
            // Counter items are searched as text: their filter is cast to DataFilterRecordText and
            // gets the same keyword handling.
            DataFilterRecordText filter= (DataFilterRecordText)ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            setKeywordCondition(filter, itemCondition, itemType);
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
            // Link
        } else if (ItemTypes.Link.name().equals(itemType)) {
            LinkItem ci =(LinkItem) itemSchema.getItem(itemId);
            DataFilterRecordLink filter = (DataFilterRecordLink) ci.createDataFilterRecordInstance(cabinet);
            filter.setFormItem(ci);
            // All keywords are joined with spaces into one keyword for the link filter.
            filter.setKeyword(StringUtils.join(itemCondition.getKeywords()," "));
            return filter.getFormItemFinderWorkers(formItemFinder, null, cabinet);
        } else {
            // Item types with no branch above are rejected.
            throw new UnsupportedOperationException("searching " + itemType + " is not yet implemented");
        }
    }
    /**
     * Re-expresses an XML calendar in the time zone of the current request, keeping the same
     * instant but changing the field values. A null input gives null. A failure to create the
     * DatatypeFactory is rethrown as RuntimeException.
     */
    public static XMLGregorianCalendar convertToInputCalendar(XMLGregorianCalendar cal) {
        XMLGregorianCalendar inputCalendar = null;
        if(cal != null){
            GregorianCalendar gcal = new GregorianCalendar(SessionValidator.getRequestTimeZone());
            gcal.setTime(cal.toGregorianCalendar().getTime());
            try {
                inputCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return inputCalendar;
    }

    private static void setKeywordCondition(DataFilterRecordText filter,
            ItemSearchConditionTransport itemCondition, String itemType) {
        int searchType;
        // Maps the four supported text match modes to the filter's numeric search types; any other
        // mode throws before the filter is touched.
        switch (itemCondition.getMatchMode()) {
        case EXACT:
            searchType = 0;
            break;
        case PREFIX:
            searchType = 5;
            break;
        case SUFFIX:
            searchType = 6;
            break;
        case SUBSTRING:
            searchType = 7;
            break;
        default:
            throw new UnsupportedOperationException("matchMode " + itemCondition.getMatchMode() + " is not supported for " + itemType);
        }

        // The keywords must be non-null; they are copied into an array of exactly their size.
        filter.setKeywords((String[])itemCondition.getKeywords().toArray(new String[itemCondition.getKeywords().size()]));
        filter.setSearchType(searchType);
        // Every keyword filter is set to the "TOKEN" method, whichever match mode was chosen.
        filter.setMethod("TOKEN");
    }

    /**
     * Builds a filter on sub-form blocks from the condition's keywords. The first keyword is a
     * block key, where a blank key means every SubForm block; each further keyword is a binder
     * key. For example a blank first entry followed by two binder keys gives every SubForm block's
     * first item the ids of those two binders. The keyword list needs at least one entry, or
     * next() throws NoSuchElementException.
     */
    private static FormItemFilterCondition getSubFormFilterCondition(
            FormItemFinder formItemFinder, ServerAPIDocument itemSchema,
            SmartCabinet cabinet, ItemSearchConditionTransport itemCondition) {
        Iterator<String> binderKeys = itemCondition.getKeywords().iterator();
        String blockKey = binderKeys.next();
        List<Integer> subFormItemIds = new ArrayList<Integer>();
        if (StringUtils.isBlank(blockKey)) {
            // use all SubForm items
            for (FormBlock block :  cabinet.getForm().getBlockList().getList()) {
                if ("SubForm".equals(block.getTypeDescriptor())) {
                    // The first form item of each SubForm block stands for the block in the
                    // filter.
                    subFormItemIds.add(((FormItem) block.getFormItems().get(0)).getId());
                }
            }
            // A blank block key in a form with no SubForm block is rejected.
            if (subFormItemIds.isEmpty()) {
                throw new IllegalArgumentException("no subform block found");
            }
        } else {
            FormBlock block = cabinet.getForm().findBlock(blockKey);
            // A named block must exist and be of type SubForm.
            if (block==null || !"SubForm".equals(block.getTypeDescriptor())) {
                throw new IllegalArgumentException("invalid subform block key "  + blockKey);
            }
            subFormItemIds.add(((FormItem) block.getFormItems().get(0)).getId());
        }
        List<Long> binderIds = new ArrayList<Long>();

        while (binderKeys.hasNext()) {
            String key = binderKeys.next();
            try {
                // Each binder key is resolved to an id; a failing lookup is rethrown as
                // IllegalArgumentException with the key and the cause.
                binderIds.add(ServerService.findBinderIdByKey(key));
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid binder key " + key, e);
            }
        }

        // At least one binder key after the block key is required.
        if (binderIds.isEmpty()) {
            throw new IllegalArgumentException("missing binder ids for the subforms to search");
        }
        List<FormItemFinderCondition> workers = new ArrayList<FormItemFinderCondition>();
        for (Integer iid : subFormItemIds) {
            AbstractFormItem sfi = (AbstractFormItem)itemSchema.getItem(iid);
            DataFilterRecord r = sfi.createDataFilterRecordInstance(cabinet);
            r.setFormItem(sfi);
            try {
                // setSubFormBinderIds is found by reflection because it is called on the generic
                // DataFilterRecord; a filter type without that public method, or a failing call,
                // ends in RuntimeException.
                r.getClass().getMethod("setSubFormBinderIds", Collection.class).invoke(r, binderIds);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
            workers.add(r.getFormItemFinderWorkers(formItemFinder, null, cabinet));
        }
        // A single block's worker is returned as it is; several are combined with OR, so matching
        // any block is enough.
        if (workers.size() == 1) {
            return workers.get(0);
        } else {
            FormItemFinderCriteria or = formItemFinder.createCriteria("OR");
            for (FormItemFinderCondition w : workers) {
                or.addCondition(w);
            }
            return or;
        }
    }


    private static SmartdbAPI newSmartdbAPI(int accountId) throws  Exception {
        SmartdbAPI.APIFactoryType type;
        // The factory type follows whether the application runs standalone.
        if(Application.getHibikiApplication().isStandAlone()){
            type = SmartdbAPI.APIFactoryType.Standalone;
        }else{
            type = SmartdbAPI.APIFactoryType.Server;
        }

        return new SmartdbAPI(type,accountId);
    }


    // ------------------------------------------------
    // Item ID List
    // ------------------------------------------------

    public static List<Long> getAllRecordIdList(Binder binder ,Account account) throws Exception{

        // The session is opened for this call and closed by try-with-resources after the ids are
        // read.
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            return getAllRecordIdList(db, binder, account);
        }
    }

    /**
     * Returns the ids of the records the account is allowed to read.
     */
    public static List<Long> getAllRecordIdList(DatabaseSession db, Binder binder, Account account) throws Exception {
        // Builds a fresh criteria for the cabinet and lets the binder's authority checker for the
        // account modify it with mode 2 before the ids are read.
        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
        SmartCabinet cabinet = binder.getSmartCabinet();

        DataRecordFinderCriteria criteria = BinderService.singleton.createDataRecordFinderCriteriaWithFormItemFinderCriteria(cabinet);

        bac.modifyCriteria(2, criteria);

        return getRecordIds(db, binder, criteria, account);
    }

    public static List<Long> getAllRecordIds(DatabaseSession db, Binder binder) throws Exception{
        // No criteria and no account are passed, so getRecordIds builds default criteria from the
        // database and no authority check is added here.
        return getRecordIds(db, binder,null, null);
    }

    /**
     * @return A non-null list of all record ids matching the criteria.
     */
    @Nonnull
    private static List<Long> getRecordIds(DatabaseSession db, Binder binder, DataRecordFinderCriteria criteria,Account account) throws Exception {

        SmartCabinet cabinet = binder.getSmartCabinet();
        SmartDatabaseImpl database = (SmartDatabaseImpl)cabinet.getDatabase();

        // Without criteria from the caller, new ones come from the cabinet's database, which must
        // be a SmartDatabaseImpl.
        if( criteria == null ){
            criteria = database.newCriteria();
        }

        // The sort field and order are overwritten on every call, including on criteria the caller
        // built.
        criteria.setSortField(10);
        criteria.setSortOrder(false);
        DataRecordFinderImpl finder = new DataRecordFinderImpl();
        // The criteria must be a DataRecordFinderCriteriaImpl, because the finder takes that
        // class.
        List<Long> recordIds = finder.findRecordIds(db, cabinet, (DataRecordFinderCriteriaImpl)criteria, account);
        // A null from the finder becomes an empty immutable list, so the result is never null but
        // may not accept additions.
        return recordIds != null ? recordIds : ImmutableList.<Long> of();
    }
}
