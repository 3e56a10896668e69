/*
 * Builds the REST representation of one SmartDB document from an APIDocument. Each constructor
 * copies the id, the title (or a given title) and the creation and update stamps. It then fills
 * the item list and the permission, and finally reads cabinetId from the server-side data record.
 * Items come from an explicit list of ids checked against the binder's form, from a View through
 * ItemUtil, or from BinderUtil when no view is given. No constructor sets transactionId or
 * mainDocumentIdentifier; they stay null until their setters are called.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.rest.v1.util.BinderUtil;
import jp.co.fenritia.hibiki.rest.v1.util.ItemUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.DocumentAuthority;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;

@XmlRootElement
public class Document extends BaseBean {

	private List<Item> items;
	private APIDocument apidocument;
	private Permission permission;
	private String transactionId;
	private DocumentIdentifier mainDocumentIdentifier;
	/**
	 * Final with no setter, so it is fixed when the bean is built; the no-arg constructor sets it
	 * to 0.
	 */
	private final long cabinetId;

	public Document() {
		cabinetId = 0;
	}

	/**
	 * Builds items only for the given form item ids, in that order. Each id is looked up in the
	 * binder's form and filled with this document's value by ItemUtil.setItemData; a null itemIds
	 * leaves items null.
	 */
	public Document(Binder binder, APIDocument apidocument, List<Integer> itemIds) throws Exception {

		this.apidocument = apidocument;
		setId(apidocument.getRecordId());
		setName(apidocument.getTitle());
		setCreated_at(apidocument.getRegDate());
		setCreated(apidocument.getRegAccount());
		setUpdated_at(apidocument.getLastUpdDate());
		setUpdated(apidocument.getLastUpdAccount());
		// An empty id list gives an empty items list, not null.
		if (itemIds != null && itemIds.size() >= 0) {
			List<Item> items = new ArrayList<Item>();
			APIFormDefn apiFormDefn = binder._getAPIBinder().getForm();
			for (int id : itemIds) {
				Item item = new Item(apiFormDefn.getItem(id));
				ItemUtil.setItemData(item, apidocument);
				items.add(item);
			}
			setItems(items);
		}
		// The permission reflects the session user of the server API, so the same document can
		// report different flags for different callers.
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		DocumentManager dman = api.getDocumentManager();
		DocumentAuthority auth = dman.getDocumentAuthority().setBinderId(apidocument.getBinderId()).setDocument(apidocument).setAccount(api.getSessionUser());
		setPermission(new Permission(auth.isViewable(), auth.isEditable(), auth.isDeletable()));
		// apidocument must be a ServerAPIDocument; any other implementation makes this cast throw
		// ClassCastException.
		cabinetId = ((ServerAPIDocument) apidocument).getDataRecord().getDbId();
	}

	/**
	 * Takes items from the view; with a null view, items stays null.
	 */
	public Document(View view, APIDocument apidocument) throws Exception {

		this.apidocument = apidocument;
		setId(apidocument.getRecordId());
		setName(apidocument.getTitle());
		setCreated_at(apidocument.getRegDate());
		setCreated(apidocument.getRegAccount());
		setUpdated_at(apidocument.getLastUpdDate());
		setUpdated(apidocument.getLastUpdAccount());

		if (view != null) {
			// ItemUtil receives this half-built bean: apidocument, id, name and timestamps are set
			// at this point, but permission and cabinetId are not yet.
			setItems(ItemUtil.getItems(view, this));
		}

		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		DocumentManager dman = api.getDocumentManager();
		DocumentAuthority auth = dman.getDocumentAuthority().setBinderId(apidocument.getBinderId()).setDocument(apidocument).setAccount(api.getSessionUser());
		setPermission(new Permission(auth.isViewable(), auth.isEditable(), auth.isDeletable()));
		cabinetId = ((ServerAPIDocument) apidocument).getDataRecord().getDbId();

	}

	/**
	 * Delegates with checkAuth true, so the permission is computed.
	 */
	public Document(View view, APIDocument apidocument, String title) throws Exception {
		this(view, apidocument, title, true);
	}

	/**
	 * Uses the caller's title instead of the document's own title.
	 */
	public Document(View view, APIDocument apidocument, String title, boolean checkAuth) throws Exception {

		this.apidocument = apidocument;
		setId(apidocument.getRecordId());
		setName(title);
		setCreated_at(apidocument.getRegDate());
		setCreated(apidocument.getRegAccount());
		setUpdated_at(apidocument.getLastUpdDate());
		setUpdated(apidocument.getLastUpdAccount());

		if (view != null) {
			setItems(ItemUtil.getItems(view, this));
		}

		// With checkAuth false, no authority lookup runs and the permission stays null.
		if (checkAuth) {
			SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
			DocumentManager dman = api.getDocumentManager();
			DocumentAuthority auth = dman.getDocumentAuthority().setBinderId(apidocument.getBinderId()).setDocument(apidocument).setAccount(api.getSessionUser());
			setPermission(new Permission(auth.isViewable(), auth.isEditable(), auth.isDeletable()));
		}
		cabinetId = ((ServerAPIDocument) apidocument).getDataRecord().getDbId();
	}

	/**
	 * Delegates with checkAuth true.
	 */
	public Document(Binder binder, View view, APIDocument apidocument) throws Exception {
		this(binder, view, apidocument, true);
	}

	/**
	 * Unlike the other view constructors, a null view still yields items, read from the binder by
	 * BinderUtil.
	 */
	public Document(Binder binder, View view, APIDocument apidocument, boolean checkAuth) throws Exception {

		this.apidocument = apidocument;
		setId(apidocument.getRecordId());
		setName(apidocument.getTitle());
		setCreated_at(apidocument.getRegDate());
		setCreated(apidocument.getRegAccount());
		setUpdated_at(apidocument.getLastUpdDate());
		setUpdated(apidocument.getLastUpdAccount());

		if (view != null) {
			setItems(ItemUtil.getItems(view, this));
		} else {
			// checkAuth reaches only BinderUtil here; the permission below is computed whatever
			// its value.
			setItems(BinderUtil.getItemList(binder, apidocument, checkAuth));
		}

		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		DocumentManager dman = api.getDocumentManager();
		DocumentAuthority auth = dman.getDocumentAuthority().setBinderId(apidocument.getBinderId()).setDocument(apidocument).setAccount(api.getSessionUser());
		setPermission(new Permission(auth.isViewable(), auth.isEditable(), auth.isDeletable()));
		cabinetId = ((ServerAPIDocument) apidocument).getDataRecord().getDbId();
	}

	@XmlElement(name = "item")
	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * Returns the API document this bean was built from; _setAPIDocument replaces it without
	 * refreshing the fields already copied.
	 */
	public APIDocument _getAPIDocument() {
		return apidocument;
	}

	public void _setAPIDocument(APIDocument apidocument) {
		this.apidocument = apidocument;
	}

	@XmlElement(name = "permission")
	public Permission getPermission() {
		return permission;
	}

	public void setPermission(Permission permission) {
		this.permission = permission;
	}

	@XmlElement(name = "cabinetId")
	public long getCabinetId() {
		return cabinetId;
	}

	@XmlElement(name = "transactionId")
	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	
	@XmlElement(name = "mainDocument")
	public DocumentIdentifier getMainDocumentIdentifier() {
		return mainDocumentIdentifier;
	}
	
	public void setMainDocumentIdentifier(DocumentIdentifier identifier) {
		mainDocumentIdentifier = identifier;
	}
}
