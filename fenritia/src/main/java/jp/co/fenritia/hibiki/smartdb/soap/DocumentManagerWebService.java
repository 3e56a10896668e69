/*
 * Exposes SmartDB document operations as a SOAP endpoint: loading, creating, saving and deleting
 * binder records, recalculating dynamic items, describing a binder's form, browsing categories and
 * searching record IDs. Each document operation gets a SmartdbAPI bound to the calling member ID
 * through GetAPI. It converts between transport objects and APIDocument through
 * DocumentTransportTranslator, which also receives the injected wsContext. Any exception is logged
 * as a warning and rethrown as SmartdbAPIFault_Exception whose fault message is e.toString(). The
 * category methods have no such wrapping, and getRecordCount is built on getRecordIds.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentSearchCondition;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.SortDocumentsBy;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.category.Category;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentManager;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentSortOrderTransport;
import jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport;
import jp.co.fenritia.hibiki.soap.smartdb.FormDefinitionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.ItemDefinitionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.OptionTransport;
import jp.co.fenritia.hibiki.soap.smartdb.SmartdbAPIFault;
import jp.co.fenritia.hibiki.soap.smartdb.SmartdbAPIFault_Exception;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;

import org.apache.commons.lang.StringUtils;

/**
 * SmartDB Document Manager via SOAP
 * 
 */
@WebService(
    serviceName="DocumentManagerService",
    portName="DocumentManagerPort",
    targetNamespace="http://soap.hibiki.fenritia.co.jp/smartdb/",
    endpointInterface="jp.co.fenritia.hibiki.soap.smartdb.DocumentManager")
public class DocumentManagerWebService implements DocumentManager {

    @Resource
    WebServiceContext wsContext;
    
    /**
     * delete specified document.
     * @param updateUserMid Member ID performing this operation
     * @param binderId Binder ID
     * @param recordId Record ID
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public void deleteDocument(
            int updateUserMid,
            long binderId,
            long recordId
            ) throws SmartdbAPIFault_Exception 
    {
        // The member ID picks the SmartdbAPI instance, so the deletion runs as that member.
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(updateUserMid);
            api.deleteDocument(binderId, recordId);
        } catch (Exception e) {
            // Catches every Exception, runtime ones included, so a client gets a SOAP fault rather
            // than an unmapped error; the fault message is e.toString(), which is the exception
            // class name plus its message.
            GetAPI.log.warn("failed to delete document", e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to delete document", fault, e);
        }
    }
    
    /**
     * Retrieve specified document.
     * @param viewerMid Member ID performing this operation
     * @param binderId Binder ID
     * @param recordId Record ID
     * @return document
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public DocumentTransport loadDocument(
            Integer viewerMid,
            long binderId,
            long recordId
            ) throws SmartdbAPIFault_Exception 
    {
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(viewerMid);
            // Loads the record through the member's API, then converts it for the response using
            // the request's wsContext.
            return DocumentTransportTranslator.translateToTransport(wsContext, api.loadDocument(binderId, recordId));
        } catch (Exception e) {
            GetAPI.log.warn("failed to load document", e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     * Create new default document.
     * @param viewerMid Member ID performing this operation
     * @param binderId Binder ID
     * @return newly created document 
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public DocumentTransport newDefaultDocument(
            Integer viewerMid,
            long binderId) throws SmartdbAPIFault_Exception 
    {
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(viewerMid);
            // The new document is translated and returned; this method makes no save call of its
            // own.
            return DocumentTransportTranslator.translateToTransport(wsContext, api.newDefaultDocument(binderId));
        } catch (Exception e) {
            GetAPI.log.warn("failed to load new default document", e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     * @param updateUserMid Update Member ID performing this operation
     * @param document Document to save
     * @return Saved document
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public DocumentTransport saveDocument(
            int updateUserMid,
            DocumentTransport document)
        throws SmartdbAPIFault_Exception 
    {
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(updateUserMid);
            // The incoming transport is rebuilt into an APIDocument with the member's API, which
            // gives the translator access to that API.
            APIDocument updated = DocumentTransportTranslator.translateToDocument(wsContext, api, document);
            api.saveDocument(updated);
            // The response is built from the same instance that was passed to saveDocument, so the
            // caller receives whatever state that object holds after the save.
            return DocumentTransportTranslator.translateToTransport(wsContext, updated);
        } catch (Exception e) {
            GetAPI.log.warn("failed to save document", e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     *  @param updateUserMid
     *  @param document Document with dynamic field values
     *  @return Document with updated dynamic fields, or null if nothing was updated
     *
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public DocumentTransport updateDynaItems(
            int updateUserMid,
            DocumentTransport document)
        throws SmartdbAPIFault_Exception 
    {
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(updateUserMid);
            APIDocument updated = DocumentTransportTranslator.translateToDocument(wsContext, api, document);
            // updateDynaItems reports whether anything changed. On false the method returns null
            // instead of a document, so callers must treat null as "no change". Nothing is saved
            // here on either branch.
            if (!updated.updateDynaItems()) {
                return null;
            }
            return DocumentTransportTranslator.translateToTransport(wsContext, updated);
        } catch (Exception e) {
            GetAPI.log.warn("failed to save document", e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     *  Update dynamic items and save document
     * 
     *  @param updateUserMid
     *  @param document Document with dynamic field values
     *  @return Document with updated fields (Saved document)
     *  
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public DocumentTransport updateDynaItemsAndSaveDocument(
            int updateUserMid,
            DocumentTransport document)
        throws SmartdbAPIFault_Exception 
    {
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(updateUserMid);
            APIDocument updated = DocumentTransportTranslator.translateToDocument(wsContext, api, document);
            // The boolean result is ignored, so the document is saved even when no dynamic item
            // changed.
            updated.updateDynaItems();
            api.saveDocument(updated);
            return DocumentTransportTranslator.translateToTransport(wsContext, updated);
        } catch (Exception e) {
            GetAPI.log.warn("failed to save document", e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     * @param binderId
     * @return Form item information of specified binder.
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public FormDefinitionTransport getFormDefinition(long binderId) throws SmartdbAPIFault_Exception 
    {
        try {
            // Looks the binder up through ServerService rather than a member-bound API, so no
            // member ID is involved. A missing binder, or one without a smart cabinet, yields a
            // null response rather than a fault.
            Binder binder = ServerService.getBinder(binderId);
            if (binder == null || binder.getSmartCabinet() == null) {
                return null;
            }
            // A null form or item list would throw here and surface as a fault. One transport
            // entry is produced per form item, in the item list's order.
            List<FormItem> items = binder.getSmartCabinet().getForm().getItemList();
            List<ItemDefinitionTransport> itemDef = new ArrayList<>(items.size());
            for (FormItem item : items) {
                ItemDefinitionTransport details = new ItemDefinitionTransport();
                details.setId(item.getId());
                
                String key = item.getHandle();
                // Blank handles and titles are left unset instead of being sent as empty strings;
                // for example, a title of "  " is omitted from the entry.
                if (StringUtils.isNotBlank(key)) {
                    details.setKey(key);
                }
                String title = item.getTitle();
                if (StringUtils.isNotBlank(title)) {
                    details.setTitle(title);
                }
                details.setType(item.getTypeDescriptor());
                // Only choice items carry options. Each option becomes an OptionTransport with its
                // name and ID, in getSortedOptionList order, and is appended through the list
                // returned by getOptions().
                if (item instanceof ChoiceItem) {
                    ChoiceItem c = (ChoiceItem) item;
                    List<OptionTransport> o = new ArrayList<>();
                    for (Choice cc : c.getSortedOptionList()) {
                        OptionTransport oo = new OptionTransport();
                        oo.setName(cc.getName());
                        oo.setId(cc.getId());
                        o.add(oo);
                    }
                    details.getOptions().addAll(o);
                }
                itemDef.add(details);
            }
            FormDefinitionTransport t = new FormDefinitionTransport();
            t.getItemDetails().addAll(itemDef);
            // The title item ID is set only when BinderService finds a title item for the binder;
            // otherwise it stays unset.
            FormItem titleItem = BinderService.singleton.getTitleItem(binder);
            if (titleItem != null) {
                t.setTitleItemId(titleItem.getId());
            }
            return t;
        } catch (Exception e) {
            GetAPI.log.warn("failed to get form item definitions for binder " + binderId, e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     * 
     * @param categoryId category to query for
     * @return category matching given ID
     */
    @Override
    public OptionTransport getCategory(long categoryId)
    {
        // This method has no try/catch and no throws clause, so anything thrown while building or
        // reading the Category propagates unwrapped instead of as a SmartdbAPIFault_Exception.
        Category cat = new Category(categoryId);
        OptionTransport t = new OptionTransport();
        t.setId(cat.getId());
        t.setName(cat.getName());
        return t;
    }


    /**
     * 
     * @param categoryId category to query for
     * @return category path of the given category ID
     */
    @Override
    public List<OptionTransport> getParentCategoryPath(long categoryId)
    {
        Category cat = new Category(categoryId);
        // The path list's order is kept: each element is copied into the array slot matching its
        // position.
        List<Category> cats = cat.getPath(null);
        OptionTransport[] result = new OptionTransport[cats.size()];
        int i = 0;   
        for ( Category c : cats ) { 
            OptionTransport t = new OptionTransport();
            t.setId(c.getId());
            t.setName(c.getName());
            result[i++] = t;
        }
        // Arrays.asList gives a fixed-size list backed by the array; an empty path yields an empty
        // list.
        return Arrays.asList(result);
    }

    /**
     * 
     * @param categoryId parent category to query for
     * @return child categories of the given category ID 
     */
    @Override
    public List<OptionTransport> getChildCategories(long categoryId)
    {
        Category cat = new Category(categoryId);
        // Children are mapped to ID and name pairs in the order getChildren returns them, the same
        // way as in getParentCategoryPath.
        List<Category> cats = cat.getChildren();
        OptionTransport[] result = new OptionTransport[cats.size()];
        int i = 0;   
        for ( Category c : cats ) {
            OptionTransport t = new OptionTransport();
            t.setId(c.getId());
            t.setName(c.getName());
            result[i++] = t;
        }
        return Arrays.asList(result);
    }

    /**
     * @param viewerMid Member ID performing this operation
     * @param binderId binderID to work on
     * @param searchCondition search condition
     * @param sortOrder sort order
     * @param offset 0 origin offset
     * @param limit if not set no limit
     * @return records conforms for the condition
     */
    @Override
    public List<Long> getRecordIds(
            int viewerMid,
            long binderId,
            DocumentSearchConditionTransport searchCondition,
            List<DocumentSortOrderTransport> sortOrder,
            int offset,
            Integer limit
            ) throws SmartdbAPIFault_Exception
    {
        try {
            SmartdbAPI api = GetAPI.getSmartdbAPI(viewerMid);
            jp.co.fenritia.hibiki.smartdb.api.DocumentManager dm = api.getDocumentManager();
            // The binder ID is folded into the search condition here. getRecordCount passes a null
            // sortOrder, so getSortOrder is reached with null on that path.
            DocumentSearchCondition cond = ConditionTransportTranslator.getCondition(binderId, searchCondition);
            SortDocumentsBy sort = ConditionTransportTranslator.getSortOrder(sortOrder);
            // offset and limit go straight to the search. Only each result's record ID is kept, in
            // the order the search returned the documents.
            List<APIDocument> result = dm.getSearchResult(cond, sort, offset, limit);
            List<Long> ids = new ArrayList<>();
            for (APIDocument d : result) {
                ids.add(d.getRecordId());
            }
            return ids;
        } catch (Exception e) {
            GetAPI.log.warn("failed to search binder " + binderId, e);
            SmartdbAPIFault fault = new SmartdbAPIFault();
            fault.setMessage(e.toString());
            throw new SmartdbAPIFault_Exception("failed to load document", fault, e);
        }
    }

    /**
     * @param viewerMid Member ID performing this operation
     * @param binderId binderID to work on
     * @param searchCondition search condition
     * @return number of records conforming to the condition
     * @exception SmartdbAPIFault_Exception 
     */
    @Override
    public int getRecordCount(
            int viewerMid,
            long binderId,
            DocumentSearchConditionTransport searchCondition
            ) throws SmartdbAPIFault_Exception
    {
        // Counts by running the full search with offset 0, no limit and no sort, then taking the
        // list size. With 250 matching records, for example, a list of 250 IDs is built just to
        // return 250. Faults come from getRecordIds, so the logged message names the binder
        // search.
        return getRecordIds(viewerMid, binderId, searchCondition, null, 0, null).size();
    }

}
