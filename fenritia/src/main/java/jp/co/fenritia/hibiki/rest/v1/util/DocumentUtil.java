/*
 * Turns REST requests into search, read, insert, update and delete calls on a binder's documents,
 * and shapes the results into the REST beans. Query parameters, or a JSON condition tree, become a
 * DocumentSearchCondition. Sort parameters become a SortDocumentsBy. The shared selectDocuments
 * overload runs the search, preloads only the item data the view's visible columns need, and
 * converts each hit. Writes first pass an optional authority check that returns the item ids the
 * caller may set; setValues then converts each form parameter by item type, gathers validation
 * errors, and the document is saved. Workflow history rows and per-value item counts are also
 * assembled here. The static basicInfoMap and matchModeMap lookup tables are filled once at class
 * load and only read afterwards.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import jp.co.fenritia.hibiki.api.common.criteria.HbkCriteria.SortType;
import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Activity;
import jp.co.fenritia.hibiki.rest.v1.bean.Attach;
import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.Choice;
import jp.co.fenritia.hibiki.rest.v1.bean.Document;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentIdentifier;
import jp.co.fenritia.hibiki.rest.v1.bean.Documents;
import jp.co.fenritia.hibiki.rest.v1.bean.Error;
import jp.co.fenritia.hibiki.rest.v1.bean.Item;
import jp.co.fenritia.hibiki.rest.v1.bean.ItemValueCount;
import jp.co.fenritia.hibiki.rest.v1.bean.Permission;
import jp.co.fenritia.hibiki.rest.v1.bean.View;
import jp.co.fenritia.hibiki.rest.v1.bean.WorkflowHistoryActivityRow;
import jp.co.fenritia.hibiki.rest.v1.bean.WorkflowHistoryItemData;
import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.DocumentAuthority;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SearchExtraInfo;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.server.SearchExtraInfoImpl;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIItem;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.documentlist.chart.ChartDataDAO;
import jp.co.fenritia.hibiki.smartdb.documentlist.chart.ChartDataDAO.AggregateResultBean;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.soap.smartdb.BasicInfo;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.smartdb.ProcessDocumentUtil;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.ActivityRowInfo;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.AskedCommentRowInfo;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem.WorkflowHistoryItemDisplayData;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderEventNotify;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.WorkflowDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderNotifyDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.ContentMapException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordIdentifier;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every member is static. The only shared state is the lookup maps and constants, which are filled
 * at class initialisation and then only read, so calls from different requests share nothing
 * mutable.
 */
public class DocumentUtil {
    
    /**
     * A form parameter key containing this separator is routed to setListTypeValue as a list-type
     * block cell. Examples: "blk:*" has two parts and "blk:0:5:name" has four parts.
     */
    private static final String LIST_TYPE_SEPERATOR       = ":";
    /**
     * Item types for which selectItemValueCount produces per-value counts. Items of any other type
     * are skipped with a warning.
     */
    private static final ItemTypes[] supportedMultiValuesItemTypes = new ItemTypes[] {
        ItemTypes.AccountList
        , ItemTypes.AccountChoice
        , ItemTypes.Category
        , ItemTypes.CheckBox
        , ItemTypes.DataRecordSelector
        , ItemTypes.Date
        , ItemTypes.Radio
        , ItemTypes.Select
        , ItemTypes.SelectInput
    };
    
    private static Log	                  log               = LogFactory.getLog(DocumentUtil.class);
    private static                 String TYPE_INSERT       = "insert";
    private static                 String TYPE_UPDATE       = "update";
    /**
     * Of these type tags, only TYPE_DELETE reaches notify, where getNotify uses it to select the
     * notification rules registered for that event type.
     */
    private static                 String TYPE_DELETE       = "delete";
    
    /**
     * Unwraps the REST binder to its underlying binder and loads the table view by the view's
     * integer id through the cabinet's TableViewFactory. The cast expects the binder's API object
     * to be a ServerAPIBinder.
     */
    public static TableViewImpl getAdapteeView(View view, Binder binder) throws Exception {
        ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
        SmartCabinet c = _binder.getSmartCabinet();
        TableViewFactory tvf = c.getManager().getTableViewFactory();
        return (TableViewImpl) tvf.load(c, view.getIdInteger());
    }    
    
    
    /**
     * Recursively converts a JSON condition tree. A node holding "param1" and/or "param2" is a
     * branch that combines its children. Any other node is a leaf whose keys are item keys, item
     * ids, basic-info aliases, "*" or "filter". Null or empty input yields null, so the caller
     * adds nothing. Example: {"operator":"or","param1":{...},"param2":{...}} ORs the two converted
     * children.
     */
    private static DocumentSearchCondition _convertMultiCondition(Binder binder, View view, JSONObject multiCondition) throws Exception {
        if ((multiCondition == null) || multiCondition.isEmpty()) {
            return null;
        } else if (multiCondition.has("param1") || multiCondition.has("param2")) {
            DocumentSearchCondition param1 = null;
            if (multiCondition.has("param1")) {
                param1 = _convertMultiCondition(binder, view, multiCondition.getJSONObject("param1"));
            }
            
            DocumentSearchCondition param2 = null;
            if (multiCondition.has("param2")) {
                param2 = _convertMultiCondition(binder, view, multiCondition.getJSONObject("param2"));
            }
            
            String operator = "AND";
            // The operator is matched case-insensitively. Only "OR" switches the mode; a missing
            // or any other value leaves AND.
            if (multiCondition.has("operator") && "OR".equals(multiCondition.getString("operator").toUpperCase())) { 
                operator = "OR";
            }
            
            // AND chains param2 onto param1. OR builds a new disjunction through the
            // DocumentManager, so neither child is modified.
            if ((param1 != null) && (param2 != null)) {
                if ("AND".equals(operator)) {
                    return param1.withSearchCondition(param2);
                } else {
                    SmartdbAPI api = APIUtil.getAPI();
                    DocumentManager dm = api.getDocumentManager();
                    return dm.orCondition(new DocumentSearchCondition[] {param1, param2});
                }
            } else if ((param1 != null) && (param2 == null)) {
                return param1;
            } else if ((param1 == null) && (param2 != null)) {
                return param2;
            } else {
                return null;
            }
        } else {
            String operator = "AND";
            if (multiCondition.has("operator") && "OR".equals(multiCondition.getString("operator").toUpperCase())) { 
                operator = "OR";
            }
            
            SmartdbAPI api = APIUtil.getAPI();
            DocumentManager dm = api.getDocumentManager();
            // In AND mode each key adds its condition directly onto this one leaf node. In OR mode
            // the node stays empty until the collected alternatives are attached after the loop.
            DocumentSearchCondition docLeafNode = dm.createDocumentSearchCondition();

            Iterator keyIt = multiCondition.keys();
            List<DocumentSearchCondition> searchConditionList = Lists.newArrayList();
            Object entity;
            while(keyIt.hasNext()) {
                entity = keyIt.next();
                // Only String keys are processed; anything else is logged and skipped. In OR mode,
                // a key that matches nothing returns null from getDocSearchCondition and is left
                // out of the disjunction.
                if (entity instanceof String) {
                    String _value = multiCondition.getString((String) entity);
                    if ("AND".equals(operator)) {
                        extractDocSearchCondition(binder, (String) entity, _value, docLeafNode);
                    } else {
                        DocumentSearchCondition tmpCond = getDocSearchCondition(binder, (String) entity, _value);
                        if (tmpCond != null) { 
                            searchConditionList.add(tmpCond);
                        }
                    }
                } else {
                    log.error("Format of MultiCondition with a problem"); 
                }
            }
            // The collected per-key conditions are ORed together and attached as a single
            // sub-condition of the leaf node.
            if ("OR".equals(operator)) {
                docLeafNode.withSearchCondition(dm.orCondition(searchConditionList.toArray(new DocumentSearchCondition[searchConditionList.size()])));
            }
            return docLeafNode;
        }
    }
    

    /**
     * Select Documents by View (with paging & multiCondition)
     * @param uiInfo
     * @param binder
     * @param view
     * @param _view
     * @param offset
     * @param limit
     * @return
     * @throws Exception
     */
    public static Documents selectDocuments(UriInfo uiInfo, Binder binder, View view, TableViewImpl _view, int offset, Integer limit, JSONObject multiCondition) throws Exception {
        
        // The top profile is started here. Its "prepare search documents" child keeps running
        // until the shared overload has built the sort condition.
        DAProf prof = DAProf.getOrCreateTopProf("selectDocuments");
        prof.start();
        
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager dm = api.getDocumentManager();
        DAProf child = DAProf.startProfChild(prof, "prepare search documents");
        DocumentSearchCondition cond = dm.createDocumentSearchCondition();
        cond.withBinderId(binder.getIdLong()).withFiltersFromView(view.getIdInteger());
        cond.setHybrid(view.isUseCacheTable());
        // This variant sets access mode 2 unconditionally, while the query-parameter variant does
        // so only when the API authority check is enabled.
        cond.withAccessMode(2);
        
        // Only the JSON tree adds conditions here; query parameters are not turned into filters.
        // The shared overload still reads the "sort" query parameter.
        DocumentSearchCondition multiDocSearchCondition = _convertMultiCondition(binder, view, multiCondition);
        if (multiDocSearchCondition != null) { 
            cond.withSearchCondition(multiDocSearchCondition);
        }
        
        return selectDocuments(uiInfo, binder, view, _view, offset, limit, prof, dm, child, cond);
    }

    /**
     * Select Documents by View (with paging)
     * @param uiInfo
     * @param binder
     * @param view
     * @param _view
     * @param offset
     * @param limit
     * @return
     * @throws Exception
     */
    public static Documents selectDocuments(UriInfo uiInfo, Binder binder, View view, TableViewImpl _view, int offset, Integer limit) throws Exception {
        DAProf prof = DAProf.getOrCreateTopProf("selectDocuments");
        prof.start();
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager dm = api.getDocumentManager();
        DAProf child = DAProf.startProfChild(prof, "prepare search documents");
        DocumentSearchCondition cond = dm.createDocumentSearchCondition();
        cond.withBinderId(binder.getIdLong()).withFiltersFromView(view.getIdInteger());
        cond.setHybrid(view.isUseCacheTable());
        // The access mode is added only when the API authority check is on.
        if (APIUtil.isAPIAuthorityCheck()) {
            cond.withAccessMode(2);
        }
        // Each query parameter value is run through extractDocSearchCondition onto the same
        // condition, so all of them are ANDed. Parameters that match no basic-info alias, item,
        // "*" or "filter" add nothing.
        _searchCondition(binder, view, uiInfo.getQueryParameters(), cond);
        return selectDocuments(uiInfo, binder, view, _view, offset, limit, prof, dm, child, cond);
    }

    /**
     * Shared tail of both selectDocuments overloads. The caller must pass a started top profile
     * and a running child profile, which is finished once sorting is resolved. After that the
     * method searches with paging, preloads item data for the hits, converts them to Document
     * beans, attaches main-record links when sub-forms are on, and returns the page with the total
     * count.
     */
    public static Documents selectDocuments(UriInfo uiInfo, Binder binder, View view, TableViewImpl _view, int offset, Integer limit, DAProf prof, DocumentManager dm, DAProf child, DocumentSearchCondition cond) throws Exception {
        SortDocumentsBy sort = _sortCondition(binder, _view, uiInfo.getQueryParameters());
        child.finish();

        List<Document> documents = new ArrayList<Document>();
        child = DAProf.startProfChild(prof, "search documents");
        SearchExtraInfo extraInfo = new SearchExtraInfoImpl();
        extraInfo.setOffset(offset);
        extraInfo.setLimit(limit);
        // The total count is requested only when the view is set to display the number of records.
        // Documents receives whatever total the search reports back in extraInfo.
        if (_view.isDisplayNumberOfRecords()) {
            extraInfo.setWantTotalCount(true);
        } else {
            extraInfo.setWantTotalCount(false);
        }
        List<APIDocument> apidocuments = Lists.newArrayList();
        // A ContentMapException from the search is logged and turned into a 400 response that
        // carries its message.
        try {
            apidocuments = ((ServerDocumentManager) dm).getSearchResult(cond, sort, extraInfo);
        } catch (ContentMapException ex) {
            org.apache.commons.logging.LogFactory.getLog(DocumentUtil.class).error("", ex);
            throw new RestErrorException(400, ex.getMessage());
        }
        Integer totalCount = extraInfo.getTotalCount();
        child.finish();
        // An empty result skips preloading and conversion, so the returned Documents holds an
        // empty list.
        if (!apidocuments.isEmpty()) {
            child = DAProf.startProfChild(prof, "preload data");
            ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
            jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
            Set<Integer> itemIds = new HashSet<Integer>();
            // A path parameter isForcedAuthCheck equal to "true", in any letter case, makes the
            // visible-column filtering apply even when the API authority check is off.
            boolean isForcedAuthCheck = StringUtils.equalsIgnoreCase("true", uiInfo.getPathParameters().getFirst("isForcedAuthCheck"));
            if (!APIUtil.isAPIAuthorityCheck() && !isForcedAuthCheck) { 
                itemIds.addAll(_view.getColumnFormItemIds());
            } else {
                List<TableViewColumn> cols = _view.getColumnList();
                Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(_binder, SessionValidator.getRequestAccount(), false, true, null);
                // Columns that fail the visibility predicate for the request account are removed,
                // so item data for hidden columns is never loaded or returned.
                Iterables.removeIf(cols, Predicates.not(visibility));
                for (TableViewColumn col:cols) {
                    if (col.getFormItem() != null) { 
                        itemIds.add(col.getFormItem().getId());
                    }
                }
                if (itemIds.size() == 0) { 
                }
            }
            
            // The title item is always loaded, whether or not the view shows it, because each
            // Document below is built with its title data.
            FormItem titleItem = BinderService.singleton.getTitleItem(_binder);
            if (titleItem != null) { 
                itemIds.add(titleItem.getId());
            }
            
            // The item data for all hits is loaded in one call, restricted to the collected item
            // ids rather than the whole form.
            dm.loadDocumentsItemsData(apidocuments, itemIds);
            child.finish();
            
            child = DAProf.startProfChild(prof, "convert documents");
            for (APIDocument apiDoc : apidocuments) {
                // The "withPermission" query parameter is read with Boolean.valueOf: an absent
                // value or anything other than "true" (ignoring case) gives false.
                documents.add(new Document(view, apiDoc, titleItem != null ? apiDoc.getItemData(String.valueOf(titleItem.getId())) : null, Boolean.valueOf(uiInfo.getQueryParameters().getFirst("withPermission"))));
            }
            
            
            
            // Main-record links are resolved only when sub-forms and main records are both enabled
            // in the form's meta block and the view contains a main-record column.
            MetaBlock metaBlock = _binder.getSmartCabinet().getForm().findMetaBlock();
            if (MetaBlockUtil.isEnableSubForm(metaBlock) 
                    && MetaBlockUtil.isEnableMainRecord(metaBlock)
                    && BinderService.singleton.containsMainRecordColumn(_view)) {
                // Lists.transform returns a lazy view, so each record id is read from its
                // APIDocument when the service call iterates the list.
                List<Long> subRecordIds = Lists.transform(apidocuments, new Function<APIDocument, Long>() {
                    @Override
                    public Long apply(final APIDocument input) {
                        return input.getRecordId();
                    }
                });
                
                ListMultimap<Long, DataRecordIdentifier> map = BinderService.singleton.getMainRecordIdentifiers(apiBinder.getId(), subRecordIds);
                    
                if (!map.isEmpty()) {
                    for (Document d : documents) {
                        Long subRecordId = d.getIdLong();
                        if (map.containsKey(subRecordId)) {
                            // When a sub-record is linked to several main records, only the first
                            // identifier in the multimap is exposed on the Document.
                            DataRecordIdentifier dataRecordIdentifier = map.get(subRecordId).get(0);
                            DocumentIdentifier docIdentifier = new DocumentIdentifier(dataRecordIdentifier.getBinderId(), dataRecordIdentifier.getRecordId());
                            d.setMainDocumentIdentifier(docIdentifier);
                        }
                    }
                }
                
            }
            
            child.finish();
        }
        prof.finish();
        
        return new Documents(totalCount, limit, documents);
    }
    
    
    /**
     * Reads one document without a visibility check. With no view it loads the document directly,
     * with checkAuth false. With a view it searches within the view's filters over the record-id
     * range [id, id], so a document the view would filter out gives 404 just like a missing one. A
     * non-numeric id gives 400.
     */
    public static Document selectDocumentWithVisibleNotCheck(Binder binder, View view, String document_id) throws Exception {
        if (view == null) {
            return selectDocument(binder, document_id, false);
        }
        
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager dm = api.getDocumentManager();
        DocumentSearchCondition cond = dm.createDocumentSearchCondition();
        cond.withBinderId(binder.getIdLong()).withFiltersFromView(view.getIdInteger());
        cond.setHybrid(view.isUseCacheTable());
        
        try {
            Long record_id = Long.parseLong(document_id);
            cond.withRecordIdRange(record_id, record_id);
            List<APIDocument> apidocuments = dm.getSearchResult(cond, null, 0, 1);
            APIDocument apidocument = 0 < apidocuments.size() ? apidocuments.get(0) : null;
            if (apidocument == null) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Not found document id " + document_id);
            }
            // Only the item data for the view's columns is loaded into the single hit before
            // conversion.
            TableViewImpl _view =  getAdapteeView(view, binder);
            if (_view != null) {
                Set<Integer> itemIds = new HashSet<Integer>();
                itemIds.addAll(_view.getColumnFormItemIds());
                ((ServerAPIDocument)apidocument).loadItemsData(itemIds);
            }
            return new Document(view, apidocument);
        } catch(NumberFormatException ex) {
            throw new RestErrorException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request document id " + document_id);
        }
    }

    /**
     * Same lookup as selectDocumentWithVisibleNotCheck, preceded by checkDocumentVisibleable,
     * which throws 404 when the account may not view the record. For views over deleted documents
     * the check only passes for a record that is actually deleted. Item data is then limited to
     * the columns visible to the request account.
     */
    public static Document selectDocumentWithVisibleCheck(Binder binder, View view, String document_id) throws Exception {
        boolean isForDeletedDoc;
        if (view == null) {
            isForDeletedDoc = false;
        }
        else {
            isForDeletedDoc = view.isForDeletedDocument();
        }
        try {
            // The id is parsed here and again below; a non-numeric id is reported as 400 at this
            // first parse.
            checkDocumentVisibleable(binder, Long.parseLong(document_id), isForDeletedDoc);
        } catch(NumberFormatException ex) {
            throw new RestErrorException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request document id " + document_id);
        }
        if (view == null) {
            return selectDocument(binder, document_id, true);
        }
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager dm = api.getDocumentManager();
        DocumentSearchCondition cond = dm.createDocumentSearchCondition();
        cond.withBinderId(binder.getIdLong()).withFiltersFromView(view.getIdInteger());
        cond.setHybrid(view.isUseCacheTable());
        
        try {
            Long record_id = Long.parseLong(document_id);
            cond.withRecordIdRange(record_id, record_id);
            List<APIDocument> apidocuments = dm.getSearchResult(cond, null, 0, 1);
            APIDocument apidocument = 0 < apidocuments.size() ? apidocuments.get(0) : null;
            if (apidocument == null) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Not found document id " + document_id);
            }
            TableViewImpl _view =  getAdapteeView(view, binder);
            if (_view != null) {
                Set<Integer> itemIds = new HashSet<Integer>();
                List<TableViewColumn> cols = _view.getColumnList();
                ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
                jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
                // This is the same visibility predicate as in selectDocuments, so the
                // single-document read exposes the same columns as the list.
                Predicate<TableViewColumn> visibility = BinderService.singleton.getVisibleTableViewColumnsPredicate(_binder, SessionValidator.getRequestAccount(), false, true, null);
                Iterables.removeIf(cols, Predicates.not(visibility));
                for (TableViewColumn col:cols) {
                    if (col.getFormItem() != null) { 
                        itemIds.add(col.getFormItem().getId());
                    }
                }
                ((ServerAPIDocument)apidocument).loadItemsData(itemIds);
            }
            return new Document(binder, view, apidocument, true);
        } catch(NumberFormatException ex) {
            throw new RestErrorException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request document id " + document_id);
        }
    }

    /**
     * Document id "0" asks for a template: a new default document, not saved, with view, create
     * and delete permissions computed for the session user. Any other id is read with or without
     * the visibility check depending on the API authority setting. When the check is on, a
     * document with no visible items is reported as 404.
     */
    public static Document selectDocument(Binder binder, View view, String document_id) throws Exception {
        Document doc = null;
        if ("0".equals(document_id)) {
            SmartdbAPI api = APIUtil.getAPI();
            APIDocument apiDoc = api.newDefaultDocument(binder.getId());
            doc = new Document(binder, view, apiDoc);
            DocumentAuthority auth = api.getDocumentManager().getDocumentAuthority()
                .setBinderId(apiDoc.getBinderId())
                .setDocument(apiDoc)
                .setAccount(api.getSessionUser());
            doc.setPermission(new Permission(auth.isViewable(), auth.isCreatable(), auth.isDeletable()));
        } else {
            if (!APIUtil.isAPIAuthorityCheck()) {
                doc = selectDocumentWithVisibleNotCheck(binder, view, document_id);
            } else {
                doc = selectDocumentWithVisibleCheck(binder, view, document_id);
                if (doc.getItems().size() == 0) {
                    throw new RestErrorException(404, "Not visibleable item in binder " + binder.getId());
                }
            }
        }
        return doc;
    }

    
    
    /**
     * Reads an activity's document limited to what that activity may show. It loads the document
     * without a visibility check, computes the blocks visible for the activity on a cloned
     * binder's cabinet, and keeps only items inside those blocks. It then sets editable from the
     * workflow checkers alone and forces viewable to true. Missing binder or document ids on the
     * activity give 404.
     */
    public static Document selectDocument(Activity activity, GetFormOption.GetFormFunc func) throws Exception {
        
        if ((activity.getBinderId() == null) || (activity.getDocumentId() == null)) {
            throw new RestErrorException(404, "There is no Document with this activity " + activity.getId());
        }
        
        Binder binder = BinderUtil.selectBinder(String.valueOf(activity.getBinderId()));
        
        Document document = selectDocumentWithVisibleNotCheck(binder, null, String.valueOf(activity.getDocumentId()));
        jp.co.fenritia.insuite.brd.binder.Binder _binder= ((ServerAPIBinder) binder._getAPIBinder()).getAdaptee();

        // Obtain a separate form for the activity from a cloned binder.
        BinderImpl nBinder = ((BinderImpl)_binder).clone();
        nBinder.setSmartCabinet(null);
        SmartCabinet cabinet = nBinder.getSmartCabinet();
        
        List<FormBlock> blocks = BlockUtil.getVisiableBlocksForActivity(activity, cabinet, document, func);
        
        final List<Integer> visiableItemIds = Lists.newArrayList();
        for (FormBlock block : blocks) {
            // Sub-form blocks contribute nothing. A list-type block contributes only its container
            // item id, because the Document exposes the whole list as that one item.
            if ("SubForm".equals(block.getTypeDescriptor())) {
                continue;
            }
            if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
                visiableItemIds.add( ((ContainerItem) block).getContainerItem().getId() );
            } else {
                visiableItemIds.addAll( Lists.transform(block.getFormItems(), new Function<FormItem, Integer>(){
                    @Override
                    public Integer apply(FormItem input) {
                        return input.getId();
                    }
                    
                }));
            }
        }
        
        ImmutableList<jp.co.fenritia.hibiki.rest.v1.bean.Item> visiableItems = 
                FluentIterable.from(document.getItems()).filter(new Predicate<jp.co.fenritia.hibiki.rest.v1.bean.Item>(){
            @Override
            public boolean apply(jp.co.fenritia.hibiki.rest.v1.bean.Item input) {
                // Items keep their original order from the Document; an item is dropped when its
                // id is in no visible block.
                return visiableItemIds.contains(input.getIdInteger());
            }
            
        }).toList();
        
        document.setItems(visiableItems);
        
        Permission permission = document.getPermission();
        // Editability here comes only from the workflow extension checkers, not from the ordinary
        // content authority that isEditable also consults.
        permission.setEditable(isEditableInWorkflow(((ServerAPIBinder) binder._getAPIBinder()).getAdaptee(), ((ServerAPIDocument)document._getAPIDocument()).getDataRecord()));
        permission.setViewable(true);
        
        
        return document;
    }

    /**
     * Loads a document directly by binder id and record id, without any view filter. A missing
     * document gives 404 and a non-numeric id gives 400. checkAuth is passed on to the Document
     * bean.
     */
    public static Document selectDocument(Binder binder, String document_id, boolean checkAuth) throws Exception {
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager dm = api.getDocumentManager();
        try {
            Long record_id = Long.parseLong(document_id);
            APIDocument apidocument = dm.loadDocument(binder.getId(), record_id);
            if (apidocument == null) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Not found document id " + document_id);
            }
            Document doc = new Document(binder, null, apidocument, checkAuth);
            return doc;
        } catch(NumberFormatException ex) {
            throw new RestErrorException(HttpURLConnection.HTTP_BAD_REQUEST, "Bad request document id " + document_id);
        }
    }

    /**
     * Loads the record as the request account and throws 404 unless the binder's document checker
     * reports it viewable. The database session is closed in finally, even when the lookup throws.
     */
    private static void checkDocumentVisibleable(Binder binder, long recordId, boolean isForDeletedDocument) throws Exception {
        ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
        SmartCabinet cabinet = _binder.getSmartCabinet();
        DatabaseSession db = null;
        DataRecord record = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            record = cabinet.getDatabase().get(db, recordId, SessionValidator.getRequestAccount(), null, null, isForDeletedDocument);
            // In deleted-document mode a record that exists but is not deleted is treated as
            // absent. Example: asking for record 15 through a trash view while 15 is live sets
            // record to null before the check.
            if (isForDeletedDocument && record != null && !record.isDeleted()) {
                record = null;
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // The checker is asked about the possibly null record, so both a missing record and a live
        // record seen through a trash view are judged by the checker's null handling.
        DocumentAuthorityChecker dac = _binder.getAuthorityChecker(SessionValidator.getRequestAccount()).getDocumentAuthorityChecker(record);
        if (!dac.isViewable()) { 
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document not visible in  binder id " + binder.getId()); 
        }
    }

    /**
     * Refuses creation with 404 in this order: the binder authority denies creation, any DenyFirst
     * extension denies it, another account holds a binder lock, or no item is creatable. Otherwise
     * it returns the ids of items in simple-layout blocks that the account can create in, that are
     * not invisible and that it can display. setValues later ignores every other item.
     */
    private static List<Integer> checkDocumentInsertable(Binder binder) throws BinderException {
        ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
        BinderAuthorityChecker bac = _binder.getAuthorityChecker(SessionValidator.getRequestAccount());
        if (!bac.isDocumentCreatable()) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not create in  binder id " + binder.getId());
        }
        
        { // BinderAuthorityCheckerExtension
            boolean extDocumentCreatableDenied = false;
            // Extensions are consulted in the order returned; the first one that denies stops the
            // loop, so one denial is enough.
            for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(DenyFirstDocumentAuthorityChecker.class, /*otherAttributes=*/ null)) {
                extDocumentCreatableDenied = ext.isCreatableDenied(_binder.getId(), SessionValidator.getRequestAccount());
                if (extDocumentCreatableDenied) {
                    break;
                }
            }
            if (extDocumentCreatableDenied) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document not create in  binder id " + binder.getId());
            }
        }
        
        // Any lock on the binder held by a different account blocks the write; a lock held by the
        // request account itself does not.
        List<PickupBinder> pickup = BinderService.singleton.getBinderLock(_binder.getId());
        for (PickupBinder l:pickup) {
            if (l.getAccountId() != SessionValidator.getRequestAccount().getId()) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not create in  binder id " + binder.getId());
            }
        }
        List<Integer> insertableItemIds = new ArrayList<Integer>();
        SmartCabinet sc = _binder.getSmartCabinet();
        
        for (FormBlock blck : sc.getForm().getBlockList().getList()) {
            if (blck instanceof SimpleLayoutBlock) {
                boolean canCreate = ((SimpleLayoutBlock)blck).canCreateIt(SessionValidator.getRequestAccount(), sc);
                if (canCreate && !blck.isInvisibleBlock() && blck.canDisplayIt(SessionValidator.getRequestAccount(), sc)) {
                    for (FormItem item : blck.getFormItems()) {
                        insertableItemIds.add(item.getId());
                    }
                }
            }
        }
        
        // if insertable items is zero, throw exception.
        if (insertableItemIds.isEmpty()) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "No createable item can not create in binder id " + binder.getId());
        }
        
        return insertableItemIds;
    }

    /**
     * Loads the record, then refuses the update with 404 unless isEditable passes, no other
     * account holds a binder lock, and at least one item is editable. With an activity, edit
     * permissions are judged on a cloned binder's form that has the activity's authority applied,
     * so the shared binder's form is left as it was. Returns the editable item ids, which
     * setValues uses to ignore other parameters.
     */
    private static List<Integer> checkDocumentUpdateable(Binder binder, long recordId, Activity activity) throws Exception {
        ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
        SmartCabinet cabinet = _binder.getSmartCabinet();
        DatabaseSession db = null;
        DataRecord record = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            record = cabinet.getDatabase().get(db, recordId, SessionValidator.getRequestAccount(), null);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        if (!isEditable(_binder, record)) { 
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not update in  binder id " + binder.getId());
        }
        
        List<PickupBinder> pickup = BinderService.singleton.getBinderLock(_binder.getId());
        for (PickupBinder l:pickup) {
            if (l.getAccountId() != SessionValidator.getRequestAccount().getId()) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not update in  binder id " + binder.getId());
            }
        }
        
        SmartCabinet sc;
        if (activity != null) {
            BinderImpl nBinder = ((BinderImpl)_binder).clone();
            nBinder.setSmartCabinet(null);
            sc = nBinder.getSmartCabinet();
            // The activity's authority is applied only to the clone's form, which the block loop
            // below then reads.
            BlockUtil.setActivityAuthToForm(activity, sc.getForm(true));
        } else {
            sc = _binder.getSmartCabinet();
        }
        
        List<Integer> editableItemIds = new ArrayList<Integer>();
        for (FormBlock blck : sc.getForm().getBlockList().getList()) {
            if (blck instanceof SimpleLayoutBlock) {
                boolean canEdit = ((SimpleLayoutBlock)blck).canEditIt(SessionValidator.getRequestAccount(), sc, record);
                if (canEdit && !blck.isInvisibleBlock() && blck.canDisplayIt(SessionValidator.getRequestAccount(), sc, record)) {
                    if ("ListTypeLayoutBlock".equals(blck.getTypeDescriptor())) {
                        // A list-type block contributes its container item id, obtained by
                        // reflection. This matches setListTypeValue, which checks the container
                        // item's id against this list.
                        Integer itemId = (Integer) blck.getClass().getMethod("getContainerItemId").invoke(blck);
                        editableItemIds.add(itemId);
                    } else {
                        for (FormItem item : blck.getFormItems()) {
                            editableItemIds.add(item.getId());
                        }
                    }
                }
            }
        }
        
        // if editable items is zero, throw exception.
        if (editableItemIds.isEmpty()) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "No editable item can not update in binder id " + binder.getId());
        }
        
        return editableItemIds;
    }

    /**
     * Editable when either a workflow checker grants it or the ordinary document authority checker
     * does; the workflow path is asked first.
     */
    private static boolean isEditable(jp.co.fenritia.insuite.brd.binder.Binder binder, DataRecord dataRecord) throws BinderException {
        // BinderAuthorityChecker.isEditableInWorkflow
        if (isEditableInWorkflow(binder, dataRecord)) {
            return true;
        }
        // BinderAuthorityChecker.isEditableForContents
        DocumentAuthorityChecker dac = binder.getAuthorityChecker(SessionValidator.getRequestAccount()).getDocumentAuthorityChecker(dataRecord);
        return dac.isEditable();
    }
    
    /**
     * Asks each registered WorkflowDocumentAuthorityChecker extension for a checker built from the
     * base checker. Returns true at the first that reports editable, and false when none is
     * registered or none grants it.
     */
    private static boolean isEditableInWorkflow(jp.co.fenritia.insuite.brd.binder.Binder binder, DataRecord dataRecord) throws BinderException {
        Account account = SessionValidator.getRequestAccount();
        DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(dataRecord);
        List<WorkflowDocumentAuthorityChecker> checkers = ExtensionPoints.getExtensionPoints().getInstances(WorkflowDocumentAuthorityChecker.class, /*otherAttributes=*/ null);
        if (checkers != null && !checkers.isEmpty()) {
            for (WorkflowDocumentAuthorityChecker c : checkers) {
                DocumentAuthorityChecker workflowDac = c.getDocumentAuthorityChecker(binder, dataRecord, account, authorityChecker);
                if (workflowDac != null && workflowDac.isEditable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refuses deletion with 404 in this order: the document authority says it is not deletable,
     * another account holds a binder lock, or the workflow process rules forbid deleting the
     * record.
     */
    private static void checkDocumentDeleteable(Binder binder, long recordId) throws Exception {
        ServerAPIBinder apiBinder = (ServerAPIBinder) binder._getAPIBinder();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = apiBinder.getAdaptee();
        SmartCabinet cabinet = _binder.getSmartCabinet();
        DatabaseSession db = null;
        DataRecord record = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            record = cabinet.getDatabase().get(db, recordId, SessionValidator.getRequestAccount(), null);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        DocumentAuthorityChecker dac = _binder.getAuthorityChecker(SessionValidator.getRequestAccount()).getDocumentAuthorityChecker(record);
        if (!dac.isDeletable()) { 
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not delete in  binder id " + binder.getId()); 
        }
        List<PickupBinder> pickup = BinderService.singleton.getBinderLock(_binder.getId());
        for (PickupBinder l:pickup) {
            if (l.getAccountId() != SessionValidator.getRequestAccount().getId()) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not delete in  binder id " + binder.getId());
            }
        }
        if (!ProcessDocumentUtil.isDocumentDeletable(SessionValidator.getRequestAccount(), _binder, record.getRecordId())) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Document can not delete in  binder id " + binder.getId());
        }
    }
    
    /**
     * Insert Document
     * @param binder
     * @param view
     * @param params
     * @return
     * @throws Exception
     */
    public static Document insertDocument(Binder binder, View view, MultivaluedMap<String, String> params) throws Exception {
        // Without the API authority check this stays null, which setValues treats as "every item
        // may be set".
        List<Integer> insertableItemIds = null;
        if (APIUtil.isAPIAuthorityCheck()) {
            insertableItemIds = checkDocumentInsertable(binder);
        }
        SmartdbAPI api = APIUtil.getAPI();
        APIDocument doc = api.newDefaultDocument(binder.getId());
        if (doc == null) {
            throw new RestErrorException(500, "Has error at insert new document");
        }
        // Insertion writes a fresh default document through the same set, clear and save path as
        // an update.
        return _updateDocument(TYPE_INSERT, binder, view, insertableItemIds, params, doc);
    }
    
    /**
     * Update Document
     * @param binder
     * @param view
     * @param params
     * @param id
     * @return
     * @throws Exception
     */
    public static Document updateDocument(Binder binder, View view, MultivaluedMap<String, String> params, String id) throws Exception {
        SmartdbAPI api = APIUtil.getAPI();
        APIDocument doc = api.loadDocument(binder.getId(), Long.parseLong(id));
        if (doc == null) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Not found document id " + id);
        }
        List<Integer> editableItemIds = null;
        if (APIUtil.isAPIAuthorityCheck()) {
            editableItemIds = checkDocumentUpdateable(binder, doc.getRecordId(), null);
        }
        
        // update check
        String updatedAt = params.getFirst("updated_at");
        // Optimistic concurrency check: when the client sends updated_at and it differs from the
        // stored last update date, the update is refused with 400. An absent or empty updated_at
        // skips the check entirely.
        if (!StringUtils.isEmpty(updatedAt) && !doc.getLastUpdDate().equals(APIUtil.parseDate(updatedAt))) {
            throw new RestErrorException(HttpURLConnection.HTTP_BAD_REQUEST, "Updated by other user.");
        }
        
        try {            
            // Both reference flags are set around the save and cleared in finally, so they never
            // stay set after this call, even when saving throws.
            ReferenceUtil.setDocumentDoUpdate();
            ReferenceUtil.setNeedForceRecalItems();
            // The view is passed as null, so the returned Document is built without view context.
            return _updateDocument(TYPE_UPDATE, binder, null, editableItemIds, params, doc);
        } finally {
            ReferenceUtil.clearDocumentDoUpdate();
            ReferenceUtil.clearNeedForceRecalItems();
        }
    }
    

    /**
     * Updates the document an activity points to. Passing the activity to checkDocumentUpdateable
     * makes the editable item ids follow the activity's form permissions rather than the binder's.
     * Concurrency check, reference flags and save match the binder-based updateDocument.
     */
    public static Document updateDocument(Activity activity, MultivaluedMap<String, String> params) throws Exception {
        if ((activity == null) || (activity.getBinderId() == null) || (activity.getDocumentId() == null)
            || (activity.getBinderId() == null) || (activity.getDocumentId() == null)) {
            throw new RestErrorException(404, "There is no Document with this activity " + (activity != null ? activity.getId() : null));
        }
 
        java.lang.Long binderId = activity.getBinderId();
        java.lang.Long documentId = activity.getDocumentId();
        
        SmartdbAPI api = APIUtil.getAPI();
        APIDocument doc = api.loadDocument(binderId, documentId);
        if (doc == null) {
            throw new RestErrorException(404, "Not found document id " + documentId);
        }

        Binder binder = BinderUtil.selectBinder(String.valueOf(activity.getBinderId()));
        
        List<Integer> editableItemIds = null;
        if (APIUtil.isAPIAuthorityCheck()) {
            editableItemIds = checkDocumentUpdateable(binder, doc.getRecordId(), activity);
        }
        
        // update check
        String updatedAt = params.getFirst("updated_at");
        if (!StringUtils.isEmpty(updatedAt) && !doc.getLastUpdDate().equals(APIUtil.parseDate(updatedAt))) {
            throw new RestErrorException(400, "Updated by other user.");
        }
        
        try {            
            ReferenceUtil.setDocumentDoUpdate();
            ReferenceUtil.setNeedForceRecalItems();
            return _updateDocument(TYPE_UPDATE, binder, null, editableItemIds, params, doc);
        } finally {
            ReferenceUtil.clearDocumentDoUpdate();
            ReferenceUtil.clearNeedForceRecalItems();
        }
    }
   
    /**
     * Deletes the activity's document through the activity's binder.
     */
    public static Document deleteDocument(Activity activity) throws Exception {
        return deleteDocument(BinderUtil.selectBinder(String.valueOf(activity.getBinderId())), null, String.valueOf(activity.getDocumentId()));
    }

    /**
     * Loads, checks deletability when the API authority check is on, deletes, and then fires the
     * "delete" notifications. The returned Document is built from the copy loaded before deletion.
     */
    public static Document deleteDocument(Binder binder, View view, String id) throws Exception {
        SmartdbAPI api = APIUtil.getAPI();
        APIDocument doc = api.loadDocument(binder.getId(), Long.parseLong(id));
        if (doc == null) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Not found document id " + id);
        }
        if (APIUtil.isAPIAuthorityCheck()) {
            checkDocumentDeleteable(binder, doc.getRecordId());
        }
        api.deleteDocument(binder.getId(), doc.getRecordId());
        // Notification runs after deletion; notify reads the record with the trash flag set, so
        // the deleted record can still be found.
        notify(TYPE_DELETE, binder, doc.getRecordId());
        return new Document(view, doc);
    }
    
    /**
     * Converts form parameters into item values on a new document, which is never saved, with no
     * item restriction. It returns a Document holding every item id, which lets a client see how
     * its input would be formatted.
     */
    public static Document formatItemValues(Binder binder, MultivaluedMap<String, String> params) throws Exception {
        SmartdbAPI api = APIUtil.getAPI();
        APIDocument doc = api.newDocument(binder.getId());
        setValues(binder, null, params, doc);
        return new Document(binder, doc, doc.getItemIdList());
    }

    
    /**
     * Null, an empty list, or a list of only empty strings count as empty. Example: ["", ""] gives
     * true, while ["", "x"] gives false at the second entry.
     */
    private static boolean checkEmpty(List<String> values) {
        if (values != null) {
            for (String v : values) {
                if (!StringUtils.isEmpty(v)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Write path shared by insert and update: apply the parameters, clear items in hidden blocks
     * that are flagged for clearing, then save with notifications. The returned timestamps are
     * truncated to whole seconds by formatting and reparsing, for example 12:00:00.789 becomes
     * 12:00:00.
     */
    private static Document _updateDocument(String type, Binder binder, View view, List<Integer> editableItemIds, MultivaluedMap<String, String> formParams, APIDocument doc) 

            throws NumberFormatException, Exception {
        SmartdbAPI api = APIUtil.getAPI();
        setValues(binder, editableItemIds, formParams, doc);
        clearItemsValue(doc, binder);
        api.getDocumentManager().saveDocumentWithNotify(doc);
        Document result = new Document(view, doc);
        // SimpleDateFormat is not thread-safe, so a new local instance is created for each call
        // rather than shared.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        result.setCreated_at(formatter.parse(formatter.format(result.getCreated_at())));
        result.setUpdated_at(formatter.parse(formatter.format(result.getUpdated_at())));
        
        return result;
    }
    
    /**
     * Clears the values of items inside blocks that the block-control rules both hide and flag for
     * clearing, for the record as it stands after setValues. Dyna items are recalculated first,
     * before the block control reads the data record. Items whose type is in
     * UNAVAILABLE_CLEAR_ITEMS_LIST keep their values, and a list-type block is cleared through its
     * container item.
     */
    private static void clearItemsValue(APIDocument doc, Binder binder) throws Exception {
        doc.updateDynaItems();
        jp.co.fenritia.insuite.brd.binder.Binder _binder = ((ServerAPIBinder)binder._getAPIBinder()).getAdaptee();
        DataRecord dataRecord = ((ServerAPIDocument)doc).getDataRecord();
        FormBlockList blockList = _binder.getSmartCabinet().getForm().getBlockList();
        Map<String, List<Integer>> layoutBlockControlResult = BlockUtil.getItemControlBlockList(_binder.getSmartCabinet(),
                SessionValidator.getRequestSession(), dataRecord, SessionValidator.getRequestAccount(), Lists.transform(
                        blockList.getList(), new Function<FormBlock, Integer>() {
                            @Override
                            public Integer apply(FormBlock input) {
                                return input.getId();
                            }
                        }));
        List<Integer> hideBlockIds = layoutBlockControlResult.get("hideBlockIds");
        List<Integer> clearFlagIds = layoutBlockControlResult.get("clearFlagIsTrueBlockIds");

        // A block flagged for clearing that is not hidden keeps its values; only blocks found in
        // both lists are cleared.
        for (Integer blockId : clearFlagIds) {
            if (hideBlockIds.contains(blockId)) {
                FormBlock block = blockList.getBlock(blockId);
                if ("SimpleLayoutBlock".equals(block.getTypeDescriptor())) {
                    for (FormItem item : block.getFormItems()) {
                        if (!ArrayUtils.contains(AbstractFormItemData.UNAVAILABLE_CLEAR_ITEMS_LIST, item.getTypeDescriptor())) {
                            doc.clear(item.getId());
                        }
                    }
                }
                if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
                    ListTypeLayoutBlock listBlock = (ListTypeLayoutBlock) block;
                    doc.clear(listBlock.getContainerItemId());
                }
            }
        }
    }
    
    /**
     * Applies every form parameter to the document. List-type keys go to setListTypeValue; any
     * other key is resolved as a numeric item id or an item key, and unknown keys are skipped.
     * When editableItemIds is non-null, items outside it are silently ignored. Errors are
     * collected across all items and thrown together as one 404 whose list ends with a "top"
     * summary message, so nothing is saved when any item fails.
     */
    private static void setValues(Binder binder, List<Integer> editableItemIds, MultivaluedMap<String, String> formParams, APIDocument doc) throws Exception, ParseException {
        List<Error.Message> error = new ArrayList<Error.Message>();
        HibikiMessageTool tool = new HibikiMessageTool();
        APIFormDefn form = binder._getForm();
        Map<String, APIItemDefn> map = form.getKeyItemMap();
        
        Map<String, List<APIItemDataMap>> blockDataMap = Maps.newHashMap();
        
        String notRequiredItemsStr =  formParams.getFirst("notRequiredItems");
        Map<String, Boolean> notRequiredItems = Maps.newHashMap();
        
        if (StringUtils.isNotBlank(notRequiredItemsStr)) {
            // Example: notRequiredItems "12,title" marks both item id 12 and item key "title",
            // which turns off required and number validation for them in setValue.
            for(String key : StringUtils.split(notRequiredItemsStr, ",")) {
                notRequiredItems.put(key, true);
            }
        }
        
        List<String> keys = Lists.newArrayList(formParams.keySet());
        // Sorting gives a fixed processing order. Within one block, "blk:*" sorts before
        // "blk:0:5:name" because '*' precedes digits, so the clear-all key runs before any cell
        // key.
        Collections.sort(keys);
        for (String key : keys) {
            if (key.contains(LIST_TYPE_SEPERATOR)) {
                setListTypeValue(form, editableItemIds, formParams, binder, doc, error, key, blockDataMap, notRequiredItems);		            
            } else {
                APIItemDefn def = StringUtils.isNotEmpty(key) && StringUtils.isNumeric(key) ? form.getItem(Integer.valueOf(key).intValue()) : map.get(key);
                if (def == null) continue;
                    if (editableItemIds != null) {
                        if (!editableItemIds.contains(def.getId()))
                            continue;
                    }
                    // Per-item error keys have the form "i_<id>", for example "i_12" for item 12.
                    setValue(binder, doc, error, def, key, formParams, "i_" + def.getId(),
                        notRequiredItems);
            }
        }
        if (error.size() > 0) {
            error.add(new Error.Message("top", tool.get("Document.message.itemInputError", "BRD")));
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Failed to save document because of some errors.", error);
        }
    }

    /**
     * Handles a list-type key. "block:*" empties the block's rows. "block:row:member:item" sets
     * one cell in the row whose member id matches. Rows are collected per block in blockDataMap
     * for the whole request. A row is first searched there, then copied from the document's
     * current rows, and otherwise created new. Keys with other part counts, unknown blocks, items
     * outside editableItemIds, or non-numeric member ids are ignored.
     */
    private static void setListTypeValue(APIFormDefn form, List<Integer>  editableItemIds, MultivaluedMap<String, String> formParams, 
            Binder binder, APIDocument doc, List<Error.Message> error, String key, Map<String, List<APIItemDataMap>> blockDataMap, Map<String, Boolean> notRequiredItems) 
            throws Exception {
        
        String[] keys = key.split(LIST_TYPE_SEPERATOR);
        String blockKey = keys[0];
        APIBlockDefn listTypeBlock = form.getLayoutBlock(blockKey);
        if (listTypeBlock == null) {
            return;
        }
        Integer listTypeItemId = listTypeBlock.getContainerItemId();
        if (listTypeItemId == null) {
            return;
        }
        APIItemDefn def = form.getItem(listTypeItemId);
        if (def == null) return;
        
        if (editableItemIds != null) {
            if (!editableItemIds.contains(def.getId())) {
                return;
            }
        }
        List<APIItemDataMap> dataMapList;
        // The two-part "*" form writes an empty list as the block's rows without registering it in
        // blockDataMap.
        if (keys.length == 2 && "*".equals(keys[1])) {
            dataMapList = Lists.newArrayList();
        } else if (keys.length == 4) {
            String memberIdStr = keys[2];
            if (!StringUtils.isNumeric(memberIdStr)) {
                return;
            }
            long memberId = Long.parseLong(memberIdStr);
            String itemKey = keys[3];
            if (StringUtils.isEmpty(itemKey)) {
                return;
            }
            SmartdbAPI api = APIUtil.getAPI();
            DocumentManager dm = api.getDocumentManager();
            // Because sorted keys are processed one by one, several cells of the same member reuse
            // one row from blockDataMap instead of creating or copying it again.
            dataMapList = blockDataMap.get(blockKey);
            List<APIItemDataMap> oldDataMapList = doc.getListOfItemRowValues(blockKey);
            if (dataMapList == null) {
                dataMapList = Lists.newArrayList();
                blockDataMap.put(blockKey, dataMapList);
            }    
            APIItemDataMap listTypeRow = getListTypeRow(memberId, dataMapList);
            if (listTypeRow == null) {
                listTypeRow = getListTypeRow(memberId, oldDataMapList);
                if (listTypeRow != null) {
                    dataMapList.add(listTypeRow);
                }
            }

            if (listTypeRow == null) {
                // A new row is built by reflection via createListTypeDataRow, from the binder id,
                // the block id, a new ListTypeData, the container item's adaptee and the cabinet
                // database. The member id is then set on it, also by reflection.
                Class<?> clazz = Class.forName("jp.co.fenritia.insuite.smartcab.impl.ListTypeDataManager");

                Method method = clazz.getMethod("createListTypeDataRow", DocumentManager.class, long.class, int.class,
                        AbstractFormItemData.class, AbstractFormItem.class, SmartDatabase.class);

                Object listData = Class.forName("jp.co.fenritia.insuite.smartcab.impl.ListTypeData").newInstance();
                ServerAPIItem  apiListItem  =  ((ServerAPIItem )binder._getAPIBinder().getForm().getItem(listTypeItemId));

                listTypeRow = (APIItemDataMap) method.invoke(clazz.newInstance(), dm, binder.getIdLong(),listTypeBlock.getId(),listData,apiListItem.getAdaptee(),
                            ((ServerAPIBinder)binder._getAPIBinder()).getAdaptee().getSmartCabinet().getDatabase());

                listTypeRow.getClass().getMethod("setMemberId", long.class).invoke(listTypeRow, memberId);
                dataMapList.add(listTypeRow);
            }
            
            List<APIItemDefn> itemList = listTypeBlock.getItems();

            // The inner item is matched by numeric id when itemKey is all digits, otherwise by
            // item key; an unmatched item leaves the row list unwritten for this key.
            APIItemDefn innerItem =  FluentIterable.from(itemList).firstMatch(new Predicate<APIItemDefn>(){
                @Override
                public boolean apply(APIItemDefn item) {
                    if (StringUtils.isNotEmpty(itemKey) && StringUtils.isNumeric(itemKey)) {
                        return item.getId() == Integer.parseInt(itemKey);
                    } else {
                        return itemKey.equals(item.getKey());
                    }
                }
            }).orNull();
                    
            if (innerItem == null) {
                return;
            }
            
            // Example: block 3, row part "0", member 5 and inner item 21 give the error key
            // "i_3_0_5_21".
            String errorKey = String.format("i_%d_%s_%d_%d", listTypeBlock.getId(), keys[1], memberId, innerItem.getId());
            setValue(binder, listTypeRow, error, innerItem, key, formParams, errorKey, notRequiredItems);
        } else {
            return;
        }
        // Only the rows touched so far in this request are handed to the document for this block.
        doc.setListOfItemRowValues(blockKey, dataMapList);
    }
    
    /**
     * Returns the first row whose member id equals memberId, or null when none does or the list is
     * empty.
     */
    private static APIItemDataMap getListTypeRow(final long memberId, List<APIItemDataMap> dataMapList) {
        return FluentIterable.from(dataMapList).firstMatch(new Predicate<APIItemDataMap>(){
            @Override
            public boolean apply(APIItemDataMap dataMap) {
                return ItemUtil.getMemberId(dataMap) == memberId;
            }
        }).orNull();
    }

    /**
     * Writes one item's submitted values into a document or a list-type row. A required item with
     * no non-empty value records an error and writes nothing, unless notRequiredItems covers it.
     * Each value is then converted according to the item type. Types that clear first let a later
     * value replace an earlier one.
     */
    private static void setValue(Binder binder, APIItemDataMap doc, List<Error.Message> error, APIItemDefn def, String key, MultivaluedMap<String, String> formParams, 
            String errorKey, Map<String, Boolean> notRequiredItems)
        throws Exception, ParseException {
        if (def == null) return;
        // The pattern splits on any line ending. Example: "A\r\nB\nC" splits into A, B and C.
        final String CRLF = "(\\r\\n|\\r|\\n)";
        int id = def.getId();
        HibikiMessageTool tool = new HibikiMessageTool();
        
        Item item = binder._getItem(id);
        List<String> values = formParams.get(key);
        if (item == null) {
            return;
        }
        // needCheck is false when notRequiredItems names this item by id or by key. That
        // suppresses the required error and also makes invalid numbers be skipped silently instead
        // of reported.
        boolean needCheck = notRequiredItems.get(String.valueOf(item.getId())) == null && (item.getKey() == null || notRequiredItems.get(String.valueOf(item.getKey())) == null );
        if (def.isRequired() && checkEmpty(values) && needCheck) { 
            error.add(new Error.Message(errorKey, tool.get("error.message.required", "CAB")));
            return;
        } 
        for (String value : values) {
            switch (def.getType()) {
            case Number:
                // The raw form item is passed so that NumberItem restrictions can be checked in
                // updateNumberTypeData.
                updateNumberTypeData(doc, binder._getRawItemMap().get(id), value, error, errorKey, needCheck);
                break;
            case Text:
            case LongText:
            case RichText:
            case SelectInput:
                doc.setText(id, value);
                break;
            case Date:
                // A value that does not parse as a date throws ParseException, which setValue does
                // not catch.
                doc.setDate(id, APIUtil.parseDate(value));
                break;
            case CheckBox:
            case Radio:
            case Select:
            {
                // Each line of every value is looked up as a choice; lines that match no choice
                // are dropped silently. Example: "A\nX" on an item with choices A and B stores
                // only A, after clearing the previous selection.
                List<Choice> choices = new ArrayList<Choice>();
                for (String val : values) {
                    for (String v : val.split(CRLF)) {
                        Choice c = item.getChoice(v);
                        if (c != null) {
                            choices.add(c);
                        }
                    }
                }
                if (0 <= choices.size()) {
                    doc.clear(id);
                    for (Choice c : choices) {
                        doc.addChoice(id, c.getIdInteger());
                    }
                }
            }
                break;
            case Image:
            {
                doc.clear(id);
                // The value is parsed as an Attach; when its id is empty the image stays cleared,
                // so an empty value removes the image.
                Attach image = new Attach(value);
                if (!StringUtils.isEmpty(image.getId())) { 
                    doc.setImage(id, image.getName(), image._getPath());
                }
            }
                break;
            case FileFolder:
            {
                doc.clear(id);
                // Existing files are cleared, then each line whose parsed Attach has a non-empty
                // id is added.
                for (String v : value.split(CRLF)) {
                    Attach file = new Attach(v);
                    if (!StringUtils.isEmpty(file.getId())) {
                        doc.addFile(id, file.getName(), file._getPath());
                    }
                }
            }
                break;
            case DataRecordSelector:
            {
                doc.clear(id);
                // The value must be exactly "binder-record", for example "sales-15". Any other
                // shape leaves the item cleared, and a non-numeric record part throws
                // NumberFormatException.
                String[] drs = value.split("-");
                if (drs.length == 2) {
                    doc.setLinkedDocument(id, drs[0], Long.parseLong(drs[1]));
                }
            }
                break;
            case DocLink:
            {
                doc.clear(id);
                // Each non-blank line is validated first, then linked by numeric binder id or by
                // binder key. Example: "10001-7" links record 7 of binder 10001. An unknown binder
                // key becomes a 404.
                for (String v : value.split(CRLF)) {
                    if (!StringUtils.isBlank(v)) {
                        validateDocLinkValue(v);
                        String[] ids = v.split("-");
                        long recordId = Long.parseLong(ids[1]);
                        if (StringUtil.isLongString(ids[0])) {
                            // binderId
                            long binderId = Long.parseLong(ids[0]);
                            doc.addLinkedDocument(id, binderId, recordId);
                        }
                        else {
                            // binderKey
                            String binderKey = ids[0];
                            try {
                                doc.addLinkedDocument(id, binderKey, recordId);
                            }
                            catch (NotFoundException ex) {
                                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Binder not found with key for Doclink: " + binderKey);
                            }
                        }
                    }
                }
            }
                break;
            case Link:
            {
                doc.clear(id);
                for (String v : value.split(CRLF)) {
                    // Each line must split on single spaces into exactly two parts, which are
                    // passed to addLink in reverse order; lines with more or fewer parts are
                    // skipped.
                    String[] ids = v.split(" ");
                    if (ids.length == 2) {
                        doc.addLink(id, ids[1], ids[0]);
                    }
                }
            }
                break;
            case AccountList:
            case AccountChoice:
            {
                doc.clear(id);
                for (String val : values) {
                    for (String v : val.split(CRLF)) {
                        if (!StringUtils.isEmpty(v)) {
                            // Account ids are read from every line of every value; a non-integer
                            // line throws NumberFormatException.
                            doc.addAccountId(id, Integer.parseInt(v));
                        }
                    }
                }
            }
                break;
            case Category:
            {
                doc.clear(id);
                // An empty value leaves the category cleared; otherwise it must parse as a long
                // category id.
                if (!StringUtils.isEmpty(value)) {
                    doc.setCategory(id, Long.parseLong(value));
                }
            }
                break;
            case BinderLink:
            {
                doc.clear(id);
                if (!StringUtils.isEmpty(value)) {
                    doc.setLinkedBinder(id, Long.parseLong(value));
                }
            }
                break;
            case DynaChangeableLabel:
                // Only items that allow editing are written. Data type 2 is stored as text; any
                // other type goes through the number path with this item's own restrictions.
                ServerAPIItem serverAPIItem = (ServerAPIItem)def;
                DynaChangeableLabelItem dynaItem = (DynaChangeableLabelItem)serverAPIItem.getAdaptee();
                if (dynaItem.isAllowEdit()) {
                    if (dynaItem.getDataType() == 2) {
                        doc.setText(id, value);
                    }
                    else {
                        updateNumberTypeData(doc, dynaItem, value, error, errorKey, needCheck);
                    }
                }
                break;
            default:
                // Unsupported types are only logged; their values are ignored and no error is
                // recorded.
                log.warn("Not supported item type: " + def.getType());
            }
        }
    }

    /**
     * Writes one number. An empty value clears the item. A value that fails the number format
     * check is skipped when needCheck is false, and otherwise aborts the whole request with 404. A
     * value that breaks a NumberItem restriction is added to the error list and not stored, unless
     * needCheck is false, in which case it is skipped silently. Valid values are stored as
     * BigDecimal.
     */
    private static void updateNumberTypeData(APIItemDataMap doc, FormItem item, String value, List<Error.Message> error, String errorKey, boolean needCheck) throws Exception {
        if(StringUtils.isEmpty(value)) {
            doc.clear(item.getId());
            return;
        }

        ActionErrorException e = NumberItem.validateValueAsNumber(value);
        if (e != null) {
            if(!needCheck) {
                return;
            }
            else {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid value for number: " + value);
            }
        }
        
        BigDecimal bigDecimal = NumberUtils.createBigDecimal(StringUtils.trimToNull(value));
        if (bigDecimal != null) {
            if (item instanceof NumberItem) {
                NumberItem numItem = (NumberItem)item;
                ActionErrorException ae = numItem.validateRestriction(bigDecimal);
                if (ae != null) {
                    if(!needCheck) {
                        return;
                    }
                    error.add(new Error.Message(errorKey, ae.getMessage()));
                }
                else {
                    doc.setNumber(item.getId(), bigDecimal);
                }
            }
            else {
                doc.setNumber(item.getId(), bigDecimal);
            }
        }
    }

    /**
     * A DocLink value must be "binder-record" with exactly two parts and a non-zero long record
     * id. A numeric binder part must lie within 10001 to 999999999999999999 inclusive; any other
     * binder part must pass CABHelper.checkKey. Example: "5-3" fails because 5 is below 10001, and
     * "10001--3" splits into three parts and fails.
     */
    private static void validateDocLinkValue(String v) throws RestErrorException {
        String[] ids = v.split("-");
        if (ids.length != 2) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid parameter for Doclink: " + v);
        }
        long recordId;
        try {
            recordId = Long.parseLong(ids[1]);
        }
        catch (NumberFormatException ex) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid recordId parameter for Doclink: " + ids[1]);
        }
        if (recordId == 0L) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid recordId parameter for Doclink: " + ids[1]);
        }
        if (StringUtil.isLongString(ids[0])) {
            // binderId
            long binderId = Long.parseLong(ids[0]);
            if (binderId < 10001L || binderId > 999999999999999999L) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid binderId parameter for Doclink: " + ids[0]);
            }
        }
        else {
            // binderKey
            String binderKey = ids[0];
            if (StringUtils.isEmpty(binderKey)) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid binder key parameter for Doclink: ");
            }
            try {
                CABHelper.checkKey(binderKey);
            }
            catch (IllegalArgumentException ex) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid binder key parameter for Doclink: " + binderKey);
            }
        }
    }
    
    /**
     * Loads the underlying binder again by id, reads the record including trashed ones as the
     * request account, and sends one event for each enabled automatic notification rule of the
     * given type. The database session is closed in finally.
     */
    private static void notify(String type, Binder _binder, long recordId) throws Exception {
        Account account = SessionValidator.getRequestAccount();
        jp.co.fenritia.insuite.brd.binder.Binder binder = BRD.getBinderFactory().loadBinder(_binder.getIdLong());
        DatabaseSession db = null;
        try {
            db = Application.getHibikiApplication().getDatabaseSession();
            SmartCabinet cabinet = binder.getSmartCabinet();
            DataRecord record = cabinet.getDatabase().get(db, recordId, account, null, null, /*trash*/ true);
            List<BinderNotify> autoNotifyList = getNotify(binder, type);
            for (BinderNotify notify : autoNotifyList) {
                BinderEventNotify.sendEvent(notify.getId(), binder, record, account, false);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    
    /**
     * Keeps only rules that are enabled, not in their incapable period, and set to fire
     * automatically.
     */
    private static List<BinderNotify> getNotify(jp.co.fenritia.insuite.brd.binder.Binder binder, String type) {
        BinderNotifyDAO dao = new BinderNotifyDAO();
        List<BinderNotify> notifyList = dao.findAllByType(binder, type);
        return FluentIterable.from(notifyList).filter(new Predicate<BinderNotify>(){
            @Override
            public boolean apply(BinderNotify notify) {
                if (!notify.isEnableNotify() || notify.isIncapablePeriod()) {
                    return false;
                }
                if(!notify.isEnableAuto()) {
                    return false;
                }
                return true;
            }
        }).toList();
    }
    
    /**
     * Maps search and sort names to basic-info fields: every BasicInfo by its value() string, plus
     * the REST aliases. The aliases are added afterwards, so they override any enum value with the
     * same name. "created" and "created_by" both map to REG_ACCOUNT.
     */
    private static Map<String, BasicInfo> basicInfoMap = new HashMap<String, BasicInfo>();
    static {
        for (BasicInfo c : BasicInfo.values()) {
            basicInfoMap.put(c.value(), c);
        }
        basicInfoMap.put("id", BasicInfo.RECORD_ID);
        
        // aliases used by the REST API
        basicInfoMap.put("created_at", BasicInfo.REG_DATE);
        basicInfoMap.put("created_by", BasicInfo.REG_ACCOUNT);
        basicInfoMap.put("created", BasicInfo.REG_ACCOUNT);
        basicInfoMap.put("updated_at", BasicInfo.LAST_UPD_DATE);
        basicInfoMap.put("updated_by", BasicInfo.LAST_UPD_ACCOUNT);
        basicInfoMap.put("updated", BasicInfo.LAST_UPD_ACCOUNT);
    }
    
    /**
     * MatchMode values keyed by value(); lookups use the upper-cased suffix taken after the last
     * colon of a condition value.
     */
    private static Map<String, MatchMode> matchModeMap = new HashMap<String, MatchMode>();
    static {
        for(MatchMode c : MatchMode.values()) {
            matchModeMap.put(c.value(), c);
        }
    }
    
    /**
     * Builds the sort order on top of a base of BINDER_ID ascending. A "sort" parameter holds
     * comma-separated "name:ORDER" entries, and only the exact text "ASC" gives ascending.
     * Example: "updated_at:ASC,12" sorts by LAST_UPD_DATE ascending, then by item "12" descending.
     * Without the parameter, the view's default sorts are used.
     */
    private static SortDocumentsBy _sortCondition(Binder binder, TableViewImpl _view, MultivaluedMap<String, String> formParams) throws NumberFormatException, Exception {
        List<String> list = formParams.get("sort");
        SortDocumentsBy result = new SortDocumentsBy(BasicInfo.BINDER_ID, SortType.ASC);
        if (list != null) {
            // If sort parameter exists, then use sort parameter.
            for (String _value : list) {
                for (String value : _value.split(",")) {
                    String[] v = value.split(":");
                    SortType t = (1 < v.length) && (0 == v[1].compareTo("ASC")) ? SortType.ASC : SortType.DESC ;
                    BasicInfo basicInfo = basicInfoMap.get(v[0]);
                    // Names found in basicInfoMap sort by that field; any other name is passed on
                    // as an item id or key string.
                    result = basicInfo != null ? result.by(basicInfo, t) : result.by(v[0], t);
                }
            }
        } else {
            // If sort paramter does not exists, then use TableView's setting.
            List<TableViewImpl.DefaultSort> sortList = _view.getDefaultSortList();
            for(TableViewImpl.DefaultSort sort : sortList) {
                // A false order flag on the view's default sort means ascending.
                SortType sortType = !sort.getOrder() ? SortType.ASC : SortType.DESC;
                FormItem formItem = sort.getColumn().getFormItem();
                if (formItem != null) {
                        result.by(String.valueOf(formItem.getId()), sortType);
                }
                else {
                    // Criteria other than the three handled here add no sort key.
                    int sortField = sort.getCriteria();
                    switch(sortField) {
                    case 2: // created_at
                        result.by(BasicInfo.REG_DATE, sortType);
                        break;
                    case 3: // updated_at
                        result.by(BasicInfo.LAST_UPD_DATE, sortType);
                        break;
                    case 10: // id(recordId)
                        result.by(BasicInfo.RECORD_ID, sortType);
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Every value of every query parameter is applied to the same condition, so repeated
     * parameters such as two "title" values are ANDed.
     */
    private static void _searchCondition(Binder binder, View view, MultivaluedMap<String, String> formParams, DocumentSearchCondition cond) throws Exception {
        for (String key : formParams.keySet()) {
            List<String> values = formParams.get(key);
            for (String _value : values) {
                extractDocSearchCondition(binder, key, _value, cond);
            }
        }

    }

    /**
     * Builds a standalone condition for one key, used for OR leaves, where
     * extractDocSearchCondition would mutate a shared one. The priority is: full text for "*",
     * then basic-info aliases, then items by id or key, then "filter". A key that matches nothing
     * returns null.
     */
    private static DocumentSearchCondition getDocSearchCondition(Binder binder, String key, String _value) throws Exception {
        SmartdbAPI api            = APIUtil.getAPI();
        DocumentManager dm        = api.getDocumentManager();

        // A trailing ":MODE" is stripped only when the last segment names a known MatchMode.
        // Example: "abc:xyz", where XYZ is no mode, keeps the whole text "abc:xyz" as the value
        // with a null mode.
        String[] param_option = _value.split(":");
        String _mode = 1 < param_option.length ? param_option[param_option.length - 1] : "";
        MatchMode mode = matchModeMap.get(_mode.toUpperCase());
        String value = _value;
        if (mode != null) {
            value = value.substring(0, value.length() - _mode.length() - 1);
        }
        
        if (key.equals("*")) {
            // full text search.
            if (StringUtils.isEmpty(_mode)) {
                mode = MatchMode.ONE;
            }
            if (mode != MatchMode.ONE && mode != MatchMode.ALL) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "Only MatchMode.ONE, MatchMode.ALL is implemented for full text search.");
            }
            DocumentSearchCondition fullTextCond = dm.createDocumentSearchCondition();
            fullTextCond.withFullTextSearch(mode, new String[] {value});
            return fullTextCond;
        }
        
        // Basic-info aliases are checked before items, so an item whose key equals an alias such
        // as "id" can only be searched by its numeric id.
        if (basicInfoMap.containsKey(key)) {
            DocumentSearchCondition baseInfoCond = dm.createDocumentSearchCondition();
            addBasicInfoCondition(key, value, baseInfoCond);
            return baseInfoCond;
        }
        
        APIFormDefn form = binder._getForm();

        Map<String, APIItemDefn> map = form.getKeyItemMap();
        APIItemDefn def = StringUtils.isNotEmpty(key) && StringUtils.isNumeric(key) ? form.getItem(Integer.valueOf(key).intValue()) : map.get(key);
        if (def != null) {
            DocumentSearchCondition itemCond = dm.createDocumentSearchCondition();
            addItemCondition(binder, def, mode, value, itemCond);
            return itemCond;
        } else if ("filter".equals(key)) {
            DocumentSearchCondition filterCond = dm.createDocumentSearchCondition();
            addFilterCondition(binder, filterCond, value);
            return filterCond;
        }
        return null;
        
    }
    
    /**
     * Same resolution as getDocSearchCondition, but it adds to the caller's condition. After a
     * full-text key it does not return, so the basic-info, item and filter lookups still run for
     * "*".
     */
    private static void extractDocSearchCondition(Binder binder, String key, String _value, DocumentSearchCondition cond) throws Exception {
        String[] param_option = _value.split(":");
        String _mode = 1 < param_option.length ? param_option[param_option.length - 1] : "";
        MatchMode mode = matchModeMap.get(_mode.toUpperCase());
        String value = _value;
        if (mode != null) {
            value = value.substring(0, value.length() - _mode.length() - 1);
        }
        
        if (key.equals("*")) {
            // full text search.
            if (StringUtils.isEmpty(_mode)) {
                mode = MatchMode.ONE;
            }
            if (mode != MatchMode.ONE && mode != MatchMode.ALL) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "Only MatchMode.ONE, MatchMode.ALL is implemented for full text search.");
            }
            cond.withFullTextSearch(mode, new String[] {value});
        }
        
        if (basicInfoMap.containsKey(key)) {
            addBasicInfoCondition(key, value, cond);
            return;
        }
        
        APIFormDefn form = binder._getForm();

        Map<String, APIItemDefn> map = form.getKeyItemMap();
        APIItemDefn def = StringUtils.isNotEmpty(key) && StringUtils.isNumeric(key) ? form.getItem(Integer.valueOf(key).intValue()) : map.get(key);
        if (def != null) {
            addItemCondition(binder, def, mode, value, cond);
        } else if ("filter".equals(key)) {
            addFilterCondition(binder, cond, value);
        }
    }

    /**
     * Blank values are logged and ignored. Date fields take a range from getDateRange. Account
     * fields take comma-separated integer ids, with non-numeric entries dropped and nothing added
     * when none remain. Keys that match none of the four fields add no condition.
     */
    private static void addBasicInfoCondition(String key, String value, DocumentSearchCondition cond) {
        if (StringUtils.isBlank(value)) {
            log.info(String.format("Ignored empty condition for %s ", key));
            return;
        }
        if (BasicInfo.REG_DATE.value().equals(key) || "created_at".equals(key)) {
            Date[] range = getDateRange(key, value);
            cond.withRegDateRange(range[0], range[1]);
        } else if (BasicInfo.REG_ACCOUNT.value().equals(key) || "created_by".equals(key)) {
            String[] option = value.split(",");
            int[] accountIds = toIntArray(option);
            if (accountIds.length > 0) {
                cond.withRegAccountId(accountIds);
            }
        } else if (BasicInfo.LAST_UPD_DATE.value().equals(key) || "updated_at".equals(key)) {
            Date[] range = getDateRange(key, value);
            cond.withLastUpdDateRange(range[0], range[1]);
        } else if (BasicInfo.LAST_UPD_ACCOUNT.value().equals(key) || "updated_by".equals(key)) {
            String[] option = value.split(",");
            int[] accountIds = toIntArray(option);
            if (accountIds.length > 0) {
                cond.withLastUpdAccountId(accountIds);
            }
        }
    }
    
    /**
     * Parses "from,to" with at most two parts. A single value becomes both ends. In a two-part
     * range, a 10-character date is widened to the whole day: "D1,D2" becomes D1T00:00:00 through
     * D2T23:59:59. The literal "blank" leaves that end open, as in "blank,D2". An unparsable end
     * gives 404.
     */
    private static Date[] getDateRange(String key, String value) {
        String[] option = value.split(",", 2);
        String from = option.length > 0 ? option[0] : "";
        String to = option.length > 1 ? option[1] : from;

        if (option.length == 2) {
            if (from.length() == 10) {
                from += "T00:00:00";
            }
            if (to.length() == 10) {
                to += "T23:59:59";
            }
        }
        
        Date[] range = new Date[2];
        try {
            range[0] = !"blank".equals(from) ? APIUtil.parseDate(from) : null;
            range[1] = !"blank".equals(to) ? APIUtil.parseDate(to) : null;
            return range;
        } catch (ParseException e) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, String.format("Invalid date range %s for %s", value, key));
        }
    }
    
    /**
     * A digit string is used as a filter id and must be positive. Anything else is treated as a
     * filter key: it must be non-empty, contain no comma, pass the key syntax check and resolve to
     * a filter of this binder. Every failure is reported as 404.
     */
    private static void addFilterCondition(Binder binder, DocumentSearchCondition cond, String v) throws RestErrorException {
        Integer filterId;
        if (StringUtil.isIntegerString(v)) {
            filterId = Integer.parseInt(v);
            if (filterId <= 0 || filterId > 999999999999999999L) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid filter parameter: " + filterId);
            }
        }
        else {
            // should be filterKey 
            if (StringUtils.isEmpty(v)) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid empty filter parameter");
            }
            if (StringUtils.contains(v, ",")) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid multiple parameters for filter:" + v);
            }
            try {
                CABHelper.checkKey(v);
            }
            catch (IllegalArgumentException ex) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid filter parameter: " + v);
            }
            try {
                filterId = ServerService.findFilterIdByKey(binder.getIdLong(), v);
                if (filterId == null) {
                    throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid filter parameter: " + v);
                }
            } catch (BinderException e) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid filter parameter: " + v);
            }
        }
        cond.withFilter(filterId);
    }
    
    /**
     * Adds one item's condition according to its type, or its data type for DynaChangeableLabel
     * items. Blank values are logged and ignored. Comma-separated lists mean ranges for numbers
     * and dates, and alternatives for choices, accounts and categories. Types without a search
     * mapping are only logged.
     */
    private static void addItemCondition(Binder binder, APIItemDefn def, MatchMode mode, String value, DocumentSearchCondition cond) throws RestErrorException {
        if (StringUtils.isBlank(value)) {
            log.info(String.format("Ignored empty condition for item %s", def.getFullName()));
            return;
        }
        
        String itemId = String.valueOf(def.getId());
        String[] option = value.split(",");
        ItemTypes type = def.getType();
        if ( type == ItemTypes.DynaChangeableLabel ) {
            try {
                type = ServerService.getDynaItemDataType(binder.getId(), def.getId());
            } catch (BinderException e) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, String.format("Invalid DynaChangeableLabel typed item %s: %s", def.getFullName(), e.getMessage()));
            }
        }
        switch(type) {
        case Number:
            try {
                // Empty tokens are kept, so the position of the comma decides which bound is open.
                // Example: "5" is 5..5, "5," is 5 and up, ",100" is up to 100. Exponent notation
                // or any parse error gives 404.
                option = StringUtils.splitPreserveAllTokens(value, ",");
                BigDecimal val1 = null;
                if (option.length > 0 && !"".equals(option[0]))  {
                    BigDecimalUtil.checkNotContainsExponent(option[0]);
                    val1 = BigDecimalUtil.convertObjectToBigDecimal(option[0]); 
                }

                BigDecimal val2 = null;
                if (option.length == 1) {
                    val2 = val1;
                } else if (option.length > 1 && !"".equals(option[1])) {
                    BigDecimalUtil.checkNotContainsExponent(option[1]);
                    val2 = BigDecimalUtil.convertObjectToBigDecimal(option[1]);
                }
                if (val1 != null || val2 != null) {
                    cond.withNumberRange(itemId, val1, val2);
                }
            } catch(Exception e) {
                throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, String.format("Invalid number range %s for item %s", value, def.getFullName()));
            }
            break;
        case Text:
        case LongText:
        case RichText:
        case SelectInput:
        case Link:
        case Counter:
            // Text-like items default to substring matching when no mode suffix was given.
            cond.withText(itemId, _matchDefault(mode, MatchMode.SUBSTRING), value);
            break;
        case Date:
            Date[] range = getDateRange(itemId, value);
            cond.withDateRange(itemId, range[0], range[1]);
            break;
        case CheckBox:
        case Radio:
        case Select:
            // Choice ids must be digit strings; other entries are dropped. Nothing is added when
            // none remain, and matching defaults to ONE.
            int[] ints = toIntArray(option);
            if (ints.length > 0) {
                cond.withChoices(itemId, _matchDefault(mode, MatchMode.ONE), ints);
            }
            break;
        case DataRecordSelector:
            // Every comma-separated entry must be a long record id, otherwise 404, before the
            // entries are converted to a long array.
            validateDataRecordSelectorSearchValue(option);
            cond.withLinkedDocument(itemId, toLongArray(option));
            break;
        case DocLink:
            // Exactly one "binder-record" pair is accepted. The binder part is passed on as text
            // whether it is an id or a key.
            validateDocLinkSearchValue(option);
            String arr[] = option[0].split("-");
            if (arr.length == 2) { 
                String binderKey = arr[0]; // key(String) or id(long) for binder.
                Long recordId = Long.valueOf(arr[1]);
                cond.withLinkedDocument(itemId, binderKey, recordId.longValue());
            }
            break;
        case AccountList:
        case AccountChoice:
            int[] accountIds = toIntArray(option);
            if (accountIds.length > 0) {
                cond.withAccountIds(itemId, _matchDefault(mode, MatchMode.ONE), accountIds);
            }
            break;
        case Category:
            // Only digit-only entries are converted to category ids, and no condition is added
            // when none remain.
            List<Long> sids = FluentIterable.of(option).filter(new Predicate<String>() {
                @Override
                public boolean apply(String input) {
                    return StringUtils.isNotEmpty(input) && StringUtils.isNumeric(input);
                }}).transform(Longs.stringConverter()).toList();

            if (!sids.isEmpty()) {
                cond.withCategories(itemId, _matchDefault(mode, MatchMode.ONE), Longs.toArray(sids));
            }
            break;
        case BinderLink: // not supported yet
        default:
            log.warn("Not supported item type for search condition: " + type);
        }
    }

    /**
     * Returns the mode from the request suffix when present, otherwise the given default for the
     * item type.
     */
    private static MatchMode _matchDefault(MatchMode val, MatchMode def) {
        return val != null ? val : def;
    }
    
    /**
     * Keeps digit-only strings in order and parses them. Example: ["3","x","","7"] gives [3, 7];
     * "-1" is dropped because the minus sign is not a digit.
     */
    private static int[] toIntArray(String[] values) {
        List<String> sids = Lists.newArrayList();
        for (String v : values) {
            if (StringUtils.isNotEmpty(v) && StringUtils.isNumeric(v)) {
                sids.add(v);
            }
        }
        int[] result = new int[sids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(sids.get(i));
        }
        return result;
    }
    
    /**
     * Rejects an empty list, and any entry that is not a long string, with 404.
     */
    private static void validateDataRecordSelectorSearchValue(String[] options) throws RestErrorException {
        if (options.length == 0) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid empty parameter for DataRecordSelector");
        }
        boolean valid = Iterables.all(Arrays.asList(options), new Predicate<String>(){
            @Override
            public boolean apply(String input) {
                return StringUtil.isLongString(input);
            }
        });
        if (!valid) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid recordId parameters for DataRecordSelector: " + StringUtils.join(options, ','));
        }
    }
    
    private static void validateDocLinkSearchValue(String[] option) throws RestErrorException {
        // An empty option list is rejected; the single pair is then checked by
        // validateDocLinkValue.
        if (option.length == 0) {
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid empty parameter for DocLink");
        }
        if (option.length != 1) {
            // DocLink search accepts only a single binder-record pair.
            throw new RestErrorException(HttpURLConnection.HTTP_NOT_FOUND, "Invalid multiple parameters for DocLink: " + StringUtils.join(option, ','));
        }
        validateDocLinkValue(option[0]);
    }
    
    private static long[] toLongArray(final String[] values) {
        // unsafe cast, assume all value string is long and valid recordId.
        return Longs.toArray(FluentIterable.from(Arrays.asList(values)).transform(new Function<String, Long>() {
            @Override
            public Long apply(String input) {
                return Long.valueOf(input);
            }
        }).filter(Predicates.notNull()).toList());
    }
    
    /**
     * Collects the workflow history for a record. The last linked process id is taken as the
     * current one; its ancestors and subprocesses are gathered, and the history item returns
     * display data for them all. That data is flattened into sorted activity rows. Null is
     * returned when no process is linked or no history exists.
     */
    public static WorkflowHistoryItemData getWorkflowHistoryData(jp.co.fenritia.insuite.brd.binder.Binder binder, long recordId, int itemId) throws Exception {
        List<Long> pids = LinkTables.getLinkedProcessIds(binder.getId(), recordId);
        if (pids.isEmpty()) {
            return null;
        }

        FormItem wfhItem = binder.getSmartCabinet().getForm().findItem(itemId);
        HttpServletRequest request = SessionValidator.getRequestContext();
        List<Long> processIds = Lists.newArrayList();
        
        // get parents ids
        long currentProcessIdForParent = pids.get(pids.size() - 1);
        // The current process is always included. Each step then adds its parent until the parent
        // id is 0. Example: current 30 with parent 20, whose parent is 0, gives [30, 20].
        do {
            processIds.add(currentProcessIdForParent);
            currentProcessIdForParent = LinkTables.getParentProcessId(currentProcessIdForParent);
        } while (currentProcessIdForParent != 0);
        
        // Subprocesses of the current process are appended after the ancestor chain.
        processIds.addAll(LinkTables.getSubProcessIdList(pids.get(pids.size() - 1)));
        List<Map<String, Object>> historyList = ((WorkflowHistoryItem) wfhItem).getHistoryInfoList(request, processIds);
        
        // parse displayList
        if (historyList == null || historyList.isEmpty()) {
            return null;
        }
            
        List<WorkflowHistoryItemDisplayData> displayDatas = Lists.newArrayList();
        for (Map<String, Object> historyMap :historyList) {
            // When objectList is a String, the display data comes from displayInfoList
            if ((historyMap.get("objectList") instanceof String)) {
                List<WorkflowHistoryItemDisplayData> displayList = (List)historyMap.get("displayInfoList");
                if (displayList != null && !displayList.isEmpty()) {
                    displayDatas.addAll(displayList);
                }
                continue;
            }
            
            List<Map.Entry<String,Object>> historyDataList = (List)historyMap.get("objectList");
            if (historyDataList == null || historyDataList.isEmpty()) {
                continue;
            }
            
            // Only entries whose value is display data are kept; all other entries in objectList
            // are dropped.
            displayDatas.addAll(FluentIterable.from(historyDataList).filter(new Predicate<Map.Entry<String,Object>>() {
                @Override
                public boolean apply(Map.Entry<String,Object> input) {
                    return input.getValue() instanceof WorkflowHistoryItemDisplayData;
                }
            }).transform(new Function<Map.Entry<String,Object>, WorkflowHistoryItemDisplayData>() {
                @Override
                public WorkflowHistoryItemDisplayData apply(Map.Entry<String,Object> input) {
                    return ((WorkflowHistoryItemDisplayData) input.getValue());
                }
            }).toList());
        }
        
        WorkflowHistoryItemData itemData = new WorkflowHistoryItemData();
        // The reported process id is the current, last linked process, not one of its parents or
        // subprocesses.
        itemData.setProcessId(pids.get(pids.size() - 1));
        itemData.setActivityRows(getSortedActivityRows(displayDatas));
        return itemData;
        
    }
    
    /**
     * Flattens the rows of every display entry and sorts them by WorkflowHistoryActivityRow's
     * natural ordering.
     */
    private static List<WorkflowHistoryActivityRow> getSortedActivityRows(List<WorkflowHistoryItemDisplayData> displayList) {
        List<WorkflowHistoryActivityRow> activityRowList = Lists.newArrayList();
        for(WorkflowHistoryItemDisplayData displayData : displayList) {
            activityRowList.addAll(getTransformActivityRows(displayData));
        }
        Collections.sort(activityRowList);
        return activityRowList;
    }
    
    /**
     * Steps with an execution date each become a "done" row. Steps without one are merged into a
     * single waiting row. Every asked comment gets its own row. A display entry with no info
     * contributes only its comment rows.
     */
    private static List<WorkflowHistoryActivityRow> getTransformActivityRows(WorkflowHistoryItemDisplayData displayData) {
        List<WorkflowHistoryActivityRow> rowList = Lists.newArrayList();
        if (displayData.getInfo() != null) {
            List<ActivityRowInfo> stepNotDoneList = Lists.newArrayList();
            List<ActivityRowInfo> stepDoneList = Lists.newArrayList();
            for (List<ActivityRowInfo> stepList : displayData.getInfo().values()) {
                for (ActivityRowInfo step : stepList) {
                    if (StringUtils.isEmpty(step.getExecDateGMT())) {
                        stepNotDoneList.add(step);
                    } else {
                        stepDoneList.add(step);
                    }
                }
            }

            if (!stepDoneList.isEmpty()) {
                multiStepDoneRow(rowList, displayData, stepDoneList);
            }
            
            if (!stepNotDoneList.isEmpty()) {
                multiStepWaitingRow(rowList, displayData, stepNotDoneList);
            }
        }
        
        if (displayData.getAskedComment() != null) {
            for (List<AskedCommentRowInfo> commentStepList : displayData.getAskedComment().values()) {
                for (AskedCommentRowInfo commentRow : commentStepList) {
                    rowList.add(new WorkflowHistoryActivityRow(commentRow));
                }
            }
        }
        return rowList;
    }

    /**
     * Lists.transform gives a lazy view, and addAll copies the converted rows into rowList at
     * once.
     */
    private static void multiStepDoneRow(List<WorkflowHistoryActivityRow> rowList, final WorkflowHistoryItemDisplayData displayData, List<ActivityRowInfo> activityRowInfoList) {
        rowList.addAll(Lists.transform(activityRowInfoList, new Function<ActivityRowInfo, WorkflowHistoryActivityRow>() {
            @Override
            public WorkflowHistoryActivityRow apply(ActivityRowInfo input) {
                return new WorkflowHistoryActivityRow(input, true, displayData.getActivityTitle());
            }
        }));
        
    }
    
    /**
     * The waiting row is built from the first waiting step, but carries the principals of all
     * waiting steps that have any, in step order. The caller only calls it with a non-empty list,
     * so get(0) always finds a step.
     */
    private static void multiStepWaitingRow(List<WorkflowHistoryActivityRow> rowList, final WorkflowHistoryItemDisplayData displayData, List<ActivityRowInfo> stepNotDoneList) {
        WorkflowHistoryActivityRow targetRow = new WorkflowHistoryActivityRow(stepNotDoneList.get(0), false, displayData.getActivityTitle());
        ImmutableList<jp.co.fenritia.hibiki.rest.v1.bean.Account> principals = FluentIterable
            .from(stepNotDoneList)
            .filter(new Predicate<ActivityRowInfo>() {
                @Override
                public boolean apply(ActivityRowInfo input) {
                    return input.getPrincipals() != null;
                }
            })
            .transformAndConcat(new Function<ActivityRowInfo, List<Account>>() {
                @Override
                public List<Account> apply(ActivityRowInfo input) {
                    return input.getPrincipals().getObjectList();
                }
            })
            .transform(new Function<Account, jp.co.fenritia.hibiki.rest.v1.bean.Account> () {
                @Override
                public jp.co.fenritia.hibiki.rest.v1.bean.Account apply(Account input) {
                    return new jp.co.fenritia.hibiki.rest.v1.bean.Account(input);
                }
            })
            .toList();
        targetRow._setPrincipals(principals);
        rowList.add(targetRow);
    }
    
    /**
     * Counts documents per value for each requested item within the view's filters and the
     * query-parameter conditions. The condition is converted to finder criteria once and reused
     * for every item. Item keys that are missing, of unsupported type, not displayable for the
     * request account, or that yield no aggregation are skipped with a log entry.
     */
    public static List<ItemValueCount> selectItemValueCount(Binder _binder, View _view, Iterable<String> itemKeys, UriInfo uriInfo) throws Exception {
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager dm = api.getDocumentManager();
        DocumentSearchCondition cond = dm.createDocumentSearchCondition();
        cond.withBinderId(_binder.getIdLong())
            .withFiltersFromView(_view.getIdInteger());
        cond.setHybrid(_view.isUseCacheTable());
        if (APIUtil.isAPIAuthorityCheck()) {
            cond.withAccessMode(2);
        }
        
        _searchCondition(_binder, _view, uriInfo.getQueryParameters(), cond);
        
        jp.co.fenritia.insuite.brd.binder.Binder binder = ((ServerAPIBinder)_binder._getAPIBinder()).getAdaptee();
        Account account = ServerService.getInsuiteAccount(api.getSessionUser());
        DataRecordFinderCriteria criteria = cond != null ? DocumentSearch.convertAPIConditionToCriteria(binder, cond, account) : null;
        
        SmartCabinet cabinet = binder.getSmartCabinet();
        List<ItemValueCount> result = Lists.newArrayList();
        for (String itemKey : itemKeys) {
            FormItem item = cabinet.getForm().findItem(itemKey);
            if (item == null || (item instanceof NullItem)) {
                log.info(String.format("item %s not found, ignored", itemKey));
                continue;
            }
            if (!ArrayUtils.contains(supportedMultiValuesItemTypes, ItemTypes.valueOf(item.getTypeDescriptor()))) {
                log.warn("Unsupported item specified for itemValues: " + itemKey + ", ignored.");
                continue;
            }
            if (!item.canDisplayIt(SessionValidator.getRequestAccount(), cabinet)) {
                log.warn("No permission for itemValues: " + itemKey + ", ignored.");
                continue;
            }
            // Each count comes from the chart aggregation with the "count" function, grouped by
            // the item's values.
            List<AggregateResultBean> beans = ChartDataDAO.singleton.loadChartData(binder, criteria, item, null, "count");
            if (beans == null) {
                log.warn("Bad item specified for itemValues: " + itemKey + ", ignored.");
                continue;
            }
            Map<String, Integer> valueCountMap = Maps.newHashMap();
            for (AggregateResultBean bean : beans) {
                // Counts are keyed by the grouping value; if a value appears twice, the later bean
                // overwrites the earlier one.
                valueCountMap.put(bean.getGroupingValue(), bean.getFunctionValue().intValue());
            }
            result.add(new ItemValueCount(item, valueCountMap));
        }
        return result;
    }
}
