/*
 * Declares the SOAP operations a client can invoke on the document service; a port proxy from
 * DocumentManagerService implements it. Each call is marshalled into the request wrapper bean
 * named in its annotations and answered through the matching response wrapper. Parameters travel
 * as unqualified elements arg0, arg1 and so on, and the @WebParam name, not the Java parameter
 * name, decides which wrapper field a value fills. Document operations pass and return
 * DocumentTransport, the record queries take a DocumentSearchConditionTransport, and every method
 * declares server faults as SmartdbAPIFault_Exception.
 */
package jp.co.fenritia.hibiki.soap.smartdb;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * These attributes identify the port type in the WSDL; the namespace is the same one
 * DocumentManagerService uses for its service and port QNames.
 */
@WebService(targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "DocumentManager")
public interface DocumentManager {

    /**
     * Returns nothing, because the empty DeleteDocumentResponse only confirms completion, and a
     * server failure arrives as SmartdbAPIFault_Exception. The int and the two longs fill
     * DeleteDocument's arg0, arg1 and arg2 fields in that order.
     */
    @WebMethod
    @RequestWrapper(localName = "deleteDocument", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.DeleteDocument")
    @ResponseWrapper(localName = "deleteDocumentResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.DeleteDocumentResponse")
    public void deleteDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        long arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        long arg2
    ) throws SmartdbAPIFault_Exception;

    /**
     * Has the same argument shape as deleteDocument except that arg0 is a boxed Integer, so a
     * caller may pass null here where deleteDocument requires a value.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "loadDocument", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.LoadDocument")
    @ResponseWrapper(localName = "loadDocumentResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.LoadDocumentResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport loadDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        long arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        long arg2
    ) throws SmartdbAPIFault_Exception;

    /**
     * Mirrors loadDocument's first two parameters, including the nullable Integer, but drops the
     * third long; it likewise returns a DocumentTransport.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "newDefaultDocument", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.NewDefaultDocument")
    @ResponseWrapper(localName = "newDefaultDocumentResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.NewDefaultDocumentResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport newDefaultDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        long arg1
    ) throws SmartdbAPIFault_Exception;

    /**
     * saveDocument, updateDynaItems and updateDynaItemsAndSaveDocument share this exact signature,
     * so only the wrapper localName and className tell the server which operation runs. Copying
     * one declaration to make another therefore needs every name in both wrappers changed. The
     * caller's arg1 is serialized rather than updated, so the returned transport is where
     * server-side results appear.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveDocument", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.SaveDocument")
    @ResponseWrapper(localName = "saveDocumentResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.SaveDocumentResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport saveDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport arg1
    ) throws SmartdbAPIFault_Exception;

    /**
     * Takes the same parameters as saveDocument; its request and response wrappers must keep their
     * own distinct names.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateDynaItems", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.UpdateDynaItems")
    @ResponseWrapper(localName = "updateDynaItemsResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.UpdateDynaItemsResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport updateDynaItems(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport arg1
    ) throws SmartdbAPIFault_Exception;

    /**
     * Takes the same parameters as the two operations above, under the combined wrapper names.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateDynaItemsAndSaveDocument", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.UpdateDynaItemsAndSaveDocument")
    @ResponseWrapper(localName = "updateDynaItemsAndSaveDocumentResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.UpdateDynaItemsAndSaveDocumentResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport updateDynaItemsAndSaveDocument(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        jp.co.fenritia.hibiki.soap.smartdb.DocumentTransport arg1
    ) throws SmartdbAPIFault_Exception;

    /**
     * Takes a single long and returns one FormDefinitionTransport.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFormDefinition", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetFormDefinition")
    @ResponseWrapper(localName = "getFormDefinitionResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetFormDefinitionResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.FormDefinitionTransport getFormDefinition(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0
    ) throws SmartdbAPIFault_Exception;

    /**
     * Each of the category calls takes one long; this one returns a single OptionTransport, while
     * the next two return lists.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCategory", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetCategory")
    @ResponseWrapper(localName = "getCategoryResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetCategoryResponse")
    public jp.co.fenritia.hibiki.soap.smartdb.OptionTransport getCategory(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0
    ) throws SmartdbAPIFault_Exception;

    /**
     * Returns an ordered List of OptionTransport for the given long.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getParentCategoryPath", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetParentCategoryPath")
    @ResponseWrapper(localName = "getParentCategoryPathResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetParentCategoryPathResponse")
    public java.util.List<jp.co.fenritia.hibiki.soap.smartdb.OptionTransport> getParentCategoryPath(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0
    ) throws SmartdbAPIFault_Exception;

    /**
     * Has the same parameter and list return type as getParentCategoryPath and differs only in its
     * wrapper names.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getChildCategories", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetChildCategories")
    @ResponseWrapper(localName = "getChildCategoriesResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetChildCategoriesResponse")
    public java.util.List<jp.co.fenritia.hibiki.soap.smartdb.OptionTransport> getChildCategories(
        @WebParam(name = "arg0", targetNamespace = "")
        long arg0
    ) throws SmartdbAPIFault_Exception;

    /**
     * arg2 is a DocumentSearchConditionTransport, which can hold further conditions in its
     * nestedConditions list. arg3 is an ordered list of DocumentSortOrderTransport, each setting
     * an itemId, a BasicInfo key or a DelInfo key, plus a descending flag. The ids come back as
     * Long values. arg5 is a boxed Integer and may be null, unlike the primitive arg4.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getRecordIds", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetRecordIds")
    @ResponseWrapper(localName = "getRecordIdsResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetRecordIdsResponse")
    public java.util.List<Long> getRecordIds(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        long arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        List<DocumentSortOrderTransport> arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        int arg4,
        @WebParam(name = "arg5", targetNamespace = "")
        Integer arg5
    ) throws SmartdbAPIFault_Exception;

    /**
     * Takes the same first three arguments as getRecordIds, without the sort orders or the two
     * trailing ints, and returns an int.
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getRecordCount", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetRecordCount")
    @ResponseWrapper(localName = "getRecordCountResponse", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", className = "jp.co.fenritia.hibiki.soap.smartdb.GetRecordCountResponse")
    public int getRecordCount(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        long arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        jp.co.fenritia.hibiki.soap.smartdb.DocumentSearchConditionTransport arg2
    ) throws SmartdbAPIFault_Exception;
}
