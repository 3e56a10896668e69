package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the jp.co.fenritia.hibiki.soap.smartdb
 * package.
 * 
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _GetParentCategoryPath_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getParentCategoryPath");
	/**
	 * Request and response elements are separate declarations, such as deleteDocument and
	 * deleteDocumentResponse. A response name is its own constant and is never built from the
	 * request name at runtime.
	 */
	private final static QName _DeleteDocumentResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"deleteDocumentResponse");
	private final static QName _GetParentCategoryPathResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getParentCategoryPathResponse");
	private final static QName _UpdateDynaItems_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "updateDynaItems");
	private final static QName _SmartdbAPIFault_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "SmartdbAPIFault");
	private final static QName _GetCategory_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "getCategory");
	/**
	 * The combined update-and-save operation has its own request element. It is not a sequence of
	 * the updateDynaItems and saveDocument elements.
	 */
	private final static QName _UpdateDynaItemsAndSaveDocument_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"updateDynaItemsAndSaveDocument");
	private final static QName _GetRecordCountResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getRecordCountResponse");
	private final static QName _GetRecordIds_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "getRecordIds");
	private final static QName _SaveDocument_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "saveDocument");
	private final static QName _GetRecordIdsResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getRecordIdsResponse");
	private final static QName _UpdateDynaItemsAndSaveDocumentResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"updateDynaItemsAndSaveDocumentResponse");
	private final static QName _UpdateDynaItemsResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"updateDynaItemsResponse");
	private final static QName _GetFormDefinitionResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getFormDefinitionResponse");
	private final static QName _GetFormDefinition_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "getFormDefinition");
	private final static QName _GetRecordCount_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "getRecordCount");
	private final static QName _GetChildCategories_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "getChildCategories");
	private final static QName _SaveDocumentResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"saveDocumentResponse");
	private final static QName _NewDefaultDocumentResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"newDefaultDocumentResponse");
	private final static QName _GetCategoryResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getCategoryResponse");
	private final static QName _GetChildCategoriesResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"getChildCategoriesResponse");
	private final static QName _DeleteDocument_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "deleteDocument");
	private final static QName _LoadDocumentResponse_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/",
			"loadDocumentResponse");
	private final static QName _LoadDocument_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "loadDocument");
	private final static QName _NewDefaultDocument_QNAME = new QName(
			"http://soap.hibiki.fenritia.co.jp/smartdb/", "newDefaultDocument");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * jp.co.fenritia.hibiki.soap.smartdb
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link DocumentSearchConditionTransport }
	 * 
	 */
	public DocumentSearchConditionTransport createDocumentSearchConditionTransport() {
		// Each no-argument create method returns a fresh, empty bean on every call. Fields start
		// at Java defaults (null for references, 0 for int and long) until set. Classes listed
		// here become known to a JAXB context built from this package through the @XmlRegistry
		// class.
		return new DocumentSearchConditionTransport();
	}

	/**
	 * Create an instance of {@link SaveDocumentResponse }
	 * 
	 */
	public SaveDocumentResponse createSaveDocumentResponse() {
		// Response beans are normally filled in by unmarshalling. Creating one by hand is mainly
		// useful on the service side or in tests.
		return new SaveDocumentResponse();
	}

	/**
	 * Create an instance of {@link GetRecordIdsResponse }
	 * 
	 */
	public GetRecordIdsResponse createGetRecordIdsResponse() {
		return new GetRecordIdsResponse();
	}

	/**
	 * Create an instance of {@link NewDefaultDocumentResponse }
	 * 
	 */
	public NewDefaultDocumentResponse createNewDefaultDocumentResponse() {
		return new NewDefaultDocumentResponse();
	}

	/**
	 * Create an instance of {@link GetCategory }
	 * 
	 */
	public GetCategory createGetCategory() {
		return new GetCategory();
	}

	/**
	 * Create an instance of {@link ItemDataTransport }
	 * 
	 */
	public ItemDataTransport createItemDataTransport() {
		return new ItemDataTransport();
	}

	/**
	 * Create an instance of {@link GetRecordIds }
	 * 
	 */
	public GetRecordIds createGetRecordIds() {
		// Request beans like this one are built by the caller, filled through their setters, and
		// then wrapped by the one-argument create method of the same name.
		return new GetRecordIds();
	}

	/**
	 * Create an instance of {@link GetFormDefinitionResponse }
	 * 
	 */
	public GetFormDefinitionResponse createGetFormDefinitionResponse() {
		return new GetFormDefinitionResponse();
	}

	/**
	 * Create an instance of {@link GetParentCategoryPath }
	 * 
	 */
	public GetParentCategoryPath createGetParentCategoryPath() {
		return new GetParentCategoryPath();
	}

	/**
	 * Create an instance of {@link LoadDocument }
	 * 
	 */
	public LoadDocument createLoadDocument() {
		return new LoadDocument();
	}

	/**
	 * Create an instance of {@link LoadDocumentResponse }
	 * 
	 */
	public LoadDocumentResponse createLoadDocumentResponse() {
		return new LoadDocumentResponse();
	}

	/**
	 * Create an instance of {@link GetChildCategoriesResponse }
	 * 
	 */
	public GetChildCategoriesResponse createGetChildCategoriesResponse() {
		return new GetChildCategoriesResponse();
	}

	/**
	 * Create an instance of {@link DeleteDocument }
	 * 
	 */
	public DeleteDocument createDeleteDocument() {
		return new DeleteDocument();
	}

	/**
	 * Create an instance of {@link DeleteDocumentResponse }
	 * 
	 */
	public DeleteDocumentResponse createDeleteDocumentResponse() {
		return new DeleteDocumentResponse();
	}

	/**
	 * Create an instance of {@link GetRecordCountResponse }
	 * 
	 */
	public GetRecordCountResponse createGetRecordCountResponse() {
		return new GetRecordCountResponse();
	}

	/**
	 * Create an instance of {@link SmartdbAPIFault }
	 * 
	 */
	public SmartdbAPIFault createSmartdbAPIFault() {
		// This builds only the fault detail bean. The checked exception SmartdbAPIFault_Exception
		// carries such a bean through getFaultInfo().
		return new SmartdbAPIFault();
	}

	/**
	 * Create an instance of {@link UpdateDynaItemsAndSaveDocument }
	 * 
	 */
	public UpdateDynaItemsAndSaveDocument createUpdateDynaItemsAndSaveDocument() {
		return new UpdateDynaItemsAndSaveDocument();
	}

	/**
	 * Create an instance of {@link ItemSearchConditionTransport }
	 * 
	 */
	public ItemSearchConditionTransport createItemSearchConditionTransport() {
		return new ItemSearchConditionTransport();
	}

	/**
	 * Create an instance of {@link GetParentCategoryPathResponse }
	 * 
	 */
	public GetParentCategoryPathResponse createGetParentCategoryPathResponse() {
		return new GetParentCategoryPathResponse();
	}

	/**
	 * Create an instance of {@link GetCategoryResponse }
	 * 
	 */
	public GetCategoryResponse createGetCategoryResponse() {
		return new GetCategoryResponse();
	}

	/**
	 * Create an instance of {@link GetRecordCount }
	 * 
	 */
	public GetRecordCount createGetRecordCount() {
		return new GetRecordCount();
	}

	/**
	 * Create an instance of {@link FormDefinitionTransport }
	 * 
	 */
	public FormDefinitionTransport createFormDefinitionTransport() {
		// Transport types like this one appear only nested inside request and response beans. They
		// have no element declaration and no wrapping method of their own.
		return new FormDefinitionTransport();
	}

	/**
	 * Create an instance of {@link UpdateDynaItemsAndSaveDocumentResponse }
	 * 
	 */
	public UpdateDynaItemsAndSaveDocumentResponse createUpdateDynaItemsAndSaveDocumentResponse() {
		return new UpdateDynaItemsAndSaveDocumentResponse();
	}

	/**
	 * Create an instance of {@link GetChildCategories }
	 * 
	 */
	public GetChildCategories createGetChildCategories() {
		return new GetChildCategories();
	}

	/**
	 * Create an instance of {@link GetFormDefinition }
	 * 
	 */
	public GetFormDefinition createGetFormDefinition() {
		return new GetFormDefinition();
	}

	/**
	 * Create an instance of {@link OptionTransport }
	 * 
	 */
	public OptionTransport createOptionTransport() {
		return new OptionTransport();
	}

	/**
	 * Create an instance of {@link DocumentTransport }
	 * 
	 */
	public DocumentTransport createDocumentTransport() {
		return new DocumentTransport();
	}

	/**
	 * Create an instance of {@link UpdateDynaItemsResponse }
	 * 
	 */
	public UpdateDynaItemsResponse createUpdateDynaItemsResponse() {
		return new UpdateDynaItemsResponse();
	}

	/**
	 * Create an instance of {@link SaveDocument }
	 * 
	 */
	public SaveDocument createSaveDocument() {
		return new SaveDocument();
	}

	/**
	 * Create an instance of {@link ItemDefinitionTransport }
	 * 
	 */
	public ItemDefinitionTransport createItemDefinitionTransport() {
		return new ItemDefinitionTransport();
	}

	/**
	 * Create an instance of {@link NewDefaultDocument }
	 * 
	 */
	public NewDefaultDocument createNewDefaultDocument() {
		return new NewDefaultDocument();
	}

	/**
	 * Create an instance of {@link DocumentSortOrderTransport }
	 * 
	 */
	public DocumentSortOrderTransport createDocumentSortOrderTransport() {
		return new DocumentSortOrderTransport();
	}

	/**
	 * Create an instance of {@link UpdateDynaItems }
	 * 
	 */
	public UpdateDynaItems createUpdateDynaItems() {
		return new UpdateDynaItems();
	}

	/**
	 * Create an instance of {@link FileAttachmentTransport }
	 * 
	 */
	public FileAttachmentTransport createFileAttachmentTransport() {
		return new FileAttachmentTransport();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetParentCategoryPath }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getParentCategoryPath")
	public JAXBElement<GetParentCategoryPath> createGetParentCategoryPath(
			GetParentCategoryPath value) {
		// Each one-argument create method overloads the no-argument one of the same name and wraps
		// a bean as a global element. The null third argument is the scope and marks the element
		// as global rather than local to a type. The class argument must equal the type parameter.
		// A null value makes JAXBElement.isNil() return true.
		return new JAXBElement<GetParentCategoryPath>(
				_GetParentCategoryPath_QNAME, GetParentCategoryPath.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link DeleteDocumentResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "deleteDocumentResponse")
	public JAXBElement<DeleteDocumentResponse> createDeleteDocumentResponse(
			DeleteDocumentResponse value) {
		// The element name comes from the matching static QName, not from the value's class.
		// Passing a bean to the wrong wrapping method therefore writes it under the wrong element.
		return new JAXBElement<DeleteDocumentResponse>(
				_DeleteDocumentResponse_QNAME, DeleteDocumentResponse.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetParentCategoryPathResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getParentCategoryPathResponse")
	public JAXBElement<GetParentCategoryPathResponse> createGetParentCategoryPathResponse(
			GetParentCategoryPathResponse value) {
		return new JAXBElement<GetParentCategoryPathResponse>(
				_GetParentCategoryPathResponse_QNAME,
				GetParentCategoryPathResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link UpdateDynaItems }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "updateDynaItems")
	public JAXBElement<UpdateDynaItems> createUpdateDynaItems(
			UpdateDynaItems value) {
		return new JAXBElement<UpdateDynaItems>(_UpdateDynaItems_QNAME,
				UpdateDynaItems.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link SmartdbAPIFault }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "SmartdbAPIFault")
	public JAXBElement<SmartdbAPIFault> createSmartdbAPIFault(
			SmartdbAPIFault value) {
		// The fault element wrapper uses the upper-case "SmartdbAPIFault" name like its QName and
		// @XmlElementDecl. Renaming only one of the three would break fault detail mapping.
		return new JAXBElement<SmartdbAPIFault>(_SmartdbAPIFault_QNAME,
				SmartdbAPIFault.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link GetCategory }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getCategory")
	public JAXBElement<GetCategory> createGetCategory(GetCategory value) {
		return new JAXBElement<GetCategory>(_GetCategory_QNAME,
				GetCategory.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link UpdateDynaItemsAndSaveDocument }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "updateDynaItemsAndSaveDocument")
	public JAXBElement<UpdateDynaItemsAndSaveDocument> createUpdateDynaItemsAndSaveDocument(
			UpdateDynaItemsAndSaveDocument value) {
		// The request sent for the combined update-and-save operation. Its content type has the
		// same arg0 and arg1 shape as updateDynaItems and saveDocument, but the element name is
		// what tells the operations apart.
		return new JAXBElement<UpdateDynaItemsAndSaveDocument>(
				_UpdateDynaItemsAndSaveDocument_QNAME,
				UpdateDynaItemsAndSaveDocument.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetRecordCountResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getRecordCountResponse")
	public JAXBElement<GetRecordCountResponse> createGetRecordCountResponse(
			GetRecordCountResponse value) {
		return new JAXBElement<GetRecordCountResponse>(
				_GetRecordCountResponse_QNAME, GetRecordCountResponse.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetRecordIds }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getRecordIds")
	public JAXBElement<GetRecordIds> createGetRecordIds(GetRecordIds value) {
		return new JAXBElement<GetRecordIds>(_GetRecordIds_QNAME,
				GetRecordIds.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link SaveDocument }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "saveDocument")
	public JAXBElement<SaveDocument> createSaveDocument(SaveDocument value) {
		return new JAXBElement<SaveDocument>(_SaveDocument_QNAME,
				SaveDocument.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetRecordIdsResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getRecordIdsResponse")
	public JAXBElement<GetRecordIdsResponse> createGetRecordIdsResponse(
			GetRecordIdsResponse value) {
		return new JAXBElement<GetRecordIdsResponse>(
				_GetRecordIdsResponse_QNAME, GetRecordIdsResponse.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link UpdateDynaItemsAndSaveDocumentResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "updateDynaItemsAndSaveDocumentResponse")
	public JAXBElement<UpdateDynaItemsAndSaveDocumentResponse> createUpdateDynaItemsAndSaveDocumentResponse(
			UpdateDynaItemsAndSaveDocumentResponse value) {
		// The response element for the combined operation. It wraps a bean whose single optional
		// element is named "return".
		return new JAXBElement<UpdateDynaItemsAndSaveDocumentResponse>(
				_UpdateDynaItemsAndSaveDocumentResponse_QNAME,
				UpdateDynaItemsAndSaveDocumentResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link UpdateDynaItemsResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "updateDynaItemsResponse")
	public JAXBElement<UpdateDynaItemsResponse> createUpdateDynaItemsResponse(
			UpdateDynaItemsResponse value) {
		return new JAXBElement<UpdateDynaItemsResponse>(
				_UpdateDynaItemsResponse_QNAME, UpdateDynaItemsResponse.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetFormDefinitionResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getFormDefinitionResponse")
	public JAXBElement<GetFormDefinitionResponse> createGetFormDefinitionResponse(
			GetFormDefinitionResponse value) {
		return new JAXBElement<GetFormDefinitionResponse>(
				_GetFormDefinitionResponse_QNAME,
				GetFormDefinitionResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetFormDefinition }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getFormDefinition")
	public JAXBElement<GetFormDefinition> createGetFormDefinition(
			GetFormDefinition value) {
		return new JAXBElement<GetFormDefinition>(_GetFormDefinition_QNAME,
				GetFormDefinition.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetRecordCount }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getRecordCount")
	public JAXBElement<GetRecordCount> createGetRecordCount(
			GetRecordCount value) {
		return new JAXBElement<GetRecordCount>(_GetRecordCount_QNAME,
				GetRecordCount.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetChildCategories }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getChildCategories")
	public JAXBElement<GetChildCategories> createGetChildCategories(
			GetChildCategories value) {
		return new JAXBElement<GetChildCategories>(_GetChildCategories_QNAME,
				GetChildCategories.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link SaveDocumentResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "saveDocumentResponse")
	public JAXBElement<SaveDocumentResponse> createSaveDocumentResponse(
			SaveDocumentResponse value) {
		// Like the other response wrappers, this expects the bean as built by
		// createSaveDocumentResponse() or by unmarshalling.
		return new JAXBElement<SaveDocumentResponse>(_SaveDocumentResponse_QNAME,
				SaveDocumentResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link NewDefaultDocumentResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "newDefaultDocumentResponse")
	public JAXBElement<NewDefaultDocumentResponse> createNewDefaultDocumentResponse(
			NewDefaultDocumentResponse value) {
		return new JAXBElement<NewDefaultDocumentResponse>(
				_NewDefaultDocumentResponse_QNAME,
				NewDefaultDocumentResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetCategoryResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getCategoryResponse")
	public JAXBElement<GetCategoryResponse> createGetCategoryResponse(
			GetCategoryResponse value) {
		return new JAXBElement<GetCategoryResponse>(_GetCategoryResponse_QNAME,
				GetCategoryResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link GetChildCategoriesResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "getChildCategoriesResponse")
	public JAXBElement<GetChildCategoriesResponse> createGetChildCategoriesResponse(
			GetChildCategoriesResponse value) {
		return new JAXBElement<GetChildCategoriesResponse>(
				_GetChildCategoriesResponse_QNAME,
				GetChildCategoriesResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link DeleteDocument }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "deleteDocument")
	public JAXBElement<DeleteDocument> createDeleteDocument(
			DeleteDocument value) {
		return new JAXBElement<DeleteDocument>(_DeleteDocument_QNAME,
				DeleteDocument.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link LoadDocumentResponse }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "loadDocumentResponse")
	public JAXBElement<LoadDocumentResponse> createLoadDocumentResponse(
			LoadDocumentResponse value) {
		return new JAXBElement<LoadDocumentResponse>(
				_LoadDocumentResponse_QNAME, LoadDocumentResponse.class, null,
				value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link LoadDocument }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "loadDocument")
	public JAXBElement<LoadDocument> createLoadDocument(LoadDocument value) {
		return new JAXBElement<LoadDocument>(_LoadDocument_QNAME,
				LoadDocument.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link NewDefaultDocument }{@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/", name = "newDefaultDocument")
	public JAXBElement<NewDefaultDocument> createNewDefaultDocument(
			NewDefaultDocument value) {
		return new JAXBElement<NewDefaultDocument>(_NewDefaultDocument_QNAME,
				NewDefaultDocument.class, null, value);
	}

}
