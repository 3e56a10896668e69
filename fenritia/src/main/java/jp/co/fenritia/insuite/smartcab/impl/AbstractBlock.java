/*
 * Holds the settings shared by every form block: id, handle, title, description, extra "ex-"
 * properties, display-view control, and per-action access rules for view, edit, create, print and
 * CSV export. setCommonProperties reads these from a block XML element, and createBlockElement
 * writes the same attributes and child elements back, so the two must stay in step. The canXxx
 * checks test a group expression against the account through the cabinet's GroupExpressionParser.
 * For view and edit they then run the record against a list of data filters combined with AND or
 * OR in matchFilter. Viewable and editable filters are each kept as an id list plus an id-keyed
 * definition map, chosen by a target of 0 or 1. parseHttpFormParameters turns a request into a
 * data object per form item for new or existing records.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilter.DataFilterDefinition;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.smartcab.helper.BlockDisplayControllUtil;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the type descriptor, their form items and marshalizeBlock; this class supplies
 * the common attributes and permission logic they share.
 */
public abstract class AbstractBlock implements FormBlock, Serializable {

	private static final long serialVersionUID = 5519958569516732638L;

	/**
	 * Messages from this class are logged under the FormBlock interface's category, not under
	 * AbstractBlock.
	 */
	private static Log log = LogFactory.getLog(FormBlock.class);

	protected static final String ELM_TITLE = "title";

	protected static final String ELM_DESCRIPTION = "description";

	protected static final String ATTR_TYPE = "type";

	protected static final String ATTR_ID = "id";

	protected static final String ATTR_DISPLAY_CONTROLL = "display-controll";

	protected static final String ATTR_DISPLAY_CONTROLL_VIEWABLES = "display-controll-viewables";

	protected static final String ATTR_CREATABLE_GROUPS = "creatable-groups";

	protected static final String ATTR_VIEWABLE_GROUPS = "viewable-groups";

	protected static final String ATTR_VIEWABLE_CONDITION_FILTER = "viewable-filter";

	protected static final String ATTR_EDITABLE_GROUPS = "editable-groups";

	protected static final String ATTR_EDITABLE_CONDITION_FILTER = "editable-filter";

	protected static final String ATTR_PRINTABLE_GROUPS = "printable-groups";

	protected static final String ATTR_CSV_EXPORTABLE_GROUPS = "csv-exportable-groups";

	/**
	 * An attribute such as "ex-color" becomes extra property "color"; createBlockElement adds the
	 * prefix back when writing.
	 */
	protected static final String ATTR_EXTRA_PREFIX = "ex-";

	private static final String ELM_VIEWABLE_FILTERS = "viewable-filters";

	private static final String ELM_EDITABLE_FILTERS = "editable-filters";

	private static final String ELM_FILTER = "filter";

	/**
	 * Same text as ATTR_ID, but read from each filter child element rather than from the block
	 * element.
	 */
	private static final String ATTR_FILTER_ID = "id";

	private static final String ATTR_FILTER_OPERATOR = "operator";

	private int id = 0;

	private String title = null;

	private String description = null;

	private boolean restrictView = false;

	private String viewableGroups = null;

	/**
	 * The operator fields hold these booleans; the XML form is "OR" for false and "AND" for true.
	 */
	public static final boolean OPERATOR_OR = false;

	public static final boolean OPERATOR_AND = true;

	/**
	 * Filter ids used to restrict viewing of a record; a class-based filter defined in XML may
	 * carry an id of 0 or less, with its definition in viewableConditionParams under the same key.
	 */
	private List<Integer> viewableConditionFilter = new ArrayList<Integer>();

	private Map<Integer, DataFilterDefinition> viewableConditionParams = new HashMap<Integer, DataFilterDefinition>();

	private boolean viewableConditionOperator = OPERATOR_OR;

	private boolean restrictEdit = false;

	private String editableGroups = null;

	private boolean restrictPrint = false;

	private String printableGroups = null;

	private boolean restrictCsvExport = false;

	private String csvExportableGroups = null;

	private List<Integer> editableConditionFilter = new ArrayList<Integer>();

	private Map<Integer, DataFilterDefinition> editableConditionParams = new HashMap<Integer, DataFilterDefinition>();

	private boolean editableConditionOperator = OPERATOR_OR;

	private boolean restrictCreate = false;

	private String creatableGroups = null;

	/**
	 * Transient, so after deserialization getForm returns null until setForm is called again.
	 */
	transient private SmartForm containerForm = null;

	private final Map<String, String> extraProperties = new HashMap<String, String>();

	/**
	 * When false, isDisplayableFor allows every view; when true, only the views in
	 * displayControllViewables.
	 */
	protected boolean displayControll = false;

	protected Set<DisplayView> displayControllViewables = new HashSet<DisplayView>();

	public abstract String getTypeDescriptor();

	public int getId() {
	    return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * True when any one of the five restriction flags is set.
	 */
	public boolean isRestrict() {
		return isRestrictView() || isRestrictEdit() || isRestrictCreate() || isRestrictPrint() || isRestrictCsvExport();
	}

	/**
	 * Returns an empty string instead of null, so the group parser is never handed null from here.
	 */
	public String getViewableGroups() {
		return viewableGroups != null ? viewableGroups : "";
	}

	public void setViewableGroups(String viewableGroups) {
		this.viewableGroups = viewableGroups;
	}

	/**
	 * With a cabinet, each stored id is reloaded through the filter factory, and only filters that
	 * load and are not deleted survive; the stored list is replaced, so the pruning is lasting.
	 * Example: [3, 7, 9] with 7 deleted and 9 throwing becomes [3], and the failure is logged only
	 * at trace level. With a null cabinet the stored list itself is returned, which lets
	 * setCommonProperties append to it and createBlockElement read it without a factory.
	 */
	public List<Integer> getViewableConditionFilter(SmartCabinet cabinet) {
		if (cabinet != null && viewableConditionFilter != null && viewableConditionFilter.size() > 0) {
			DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
			List<Integer> availableList = new ArrayList<Integer>(viewableConditionFilter.size());
			for (Integer filterId : viewableConditionFilter) {
				try  {
					DataFilter filter = dataFilterFactory.load(cabinet, filterId.intValue(),viewableConditionParams.get(filterId));
					if (filter != null && !filter.isDeleted()) {
						availableList.add(filterId);
					}
				}
				catch (Exception e){
					if (log.isTraceEnabled()) {
						log.trace(e.getMessage(), e);
					}
				}
			}
			viewableConditionFilter = availableList;
		}
		return viewableConditionFilter;
	}

	public boolean getViewableConditionOperator() {
		return viewableConditionOperator;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, DataFilterDefinition> getViewableConditionParams() {
		return viewableConditionParams;
	}

	public Map<Integer, DataFilterDefinition> getEditableConditionParams() {
		return editableConditionParams;
	}

	public Map<String, String> getExtraProperties() {
		return extraProperties;
	}

	/**
	 * Stores the caller's list and map by reference; later changes by the caller show through.
	 */
	public void setViewableConditionFilter(List<Integer> filter,
			boolean operator, Map<Integer, DataFilterDefinition> paramMap) {
		this.viewableConditionFilter = filter;
		this.viewableConditionOperator = operator;
		this.viewableConditionParams = paramMap;
	}

	public boolean isRestrictView() {
		return restrictView;
	}

	public void setRestrictViewFlag(boolean restricted) {
		this.restrictView = restricted;
	}

	/**
	 * Passes a null record, so only the group restriction is checked and the record filters are
	 * skipped.
	 */
	public boolean canDisplayIt(Account account, SmartCabinet cabinet) {
		return canDisplayIt(account, cabinet, (DataRecord)null);
	}

	/**
	 * A null account is refused before any group or filter check.
	 */
	public boolean canDisplayIt(Account account, SmartCabinet cabinet,
			DataRecord dataRecord) {
		if (account == null) {
			return false;
		}

		return _canDisplayIt(account, cabinet, dataRecord);
	}

	public boolean canEditIt(Account account, SmartCabinet cabinet) {
		return canEditIt(account, cabinet, null);
	}

	/**
	 * Editing also requires display permission for the same record, so the viewable filters apply
	 * to edits too.
	 */
	public boolean canEditIt(Account account, SmartCabinet cabinet,
			DataRecord dataRecord) {
		if (account == null) {
			return false;
		}

		if (!canDisplayIt(account, cabinet, dataRecord)) {
			return false;
		}

		return _canEditIt(account, cabinet, dataRecord);
	}

	/**
	 * Unlike edit, creation does not first require display permission.
	 */
	public boolean canCreateIt(Account account, SmartCabinet cabinet) {
		if (account == null) {
			return false;
		}

		return _canCreateIt(account, cabinet);
	}

	/**
	 * The display check runs with no record, so only the view groups, not the record filters, gate
	 * export; a null account fails there.
	 */
	public boolean canCsvExportIt(Account account, SmartCabinet cabinet) {
		if (cabinet == null && log.isTraceEnabled()) {
			log.fatal("#canCsvExportIt() with null cabinet.");
		}

		if (!canDisplayIt(account, cabinet)) {
			return false;
		}

		// Without a cabinet or parser, an export-restricted block is refused, while an
		// unrestricted one is allowed.
		GroupExpressionParser parser = cabinet != null ? cabinet
				.getGroupExpressionParser() : null;

		if (parser != null) {
			if (isRestrictCsvExport()) {
				if (!parser.indirectlyContainsAccount(getCsvExportableGroups(),
						account)) {
					return false;
				}
			}
		} else {
			if (isRestrictCsvExport()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Mirrors canCsvExportIt, using the print flag and printable groups instead.
	 */
	public boolean canPrintIt(Account account, SmartCabinet cabinet) {
		if (cabinet == null && log.isTraceEnabled()) {
			log.fatal("#canPrintIt() with null cabinet.");
		}

		if (!canDisplayIt(account, cabinet)) {
			return false;
		}

		GroupExpressionParser parser = cabinet != null ? cabinet
				.getGroupExpressionParser() : null;

		if (parser != null) {
			if (isRestrictPrint()) {
				if (!parser.indirectlyContainsAccount(getPrintableGroups(),
						account)) {
					return false;
				}
			}
		} else {
			if (isRestrictPrint()) {
				return false;
			}
		}

		return true;
	}

	public String getCreatableGroups() {
		return creatableGroups;
	}

	public void setCreatableGroups(String creatableGroups) {
		this.creatableGroups = creatableGroups;
	}

	public boolean isRestrictCreate() {
		return restrictCreate;
	}

	public void setRestrictCreateFlag(boolean restricted) {
		this.restrictCreate = restricted;
	}

	public String getEditableGroups() {
		return editableGroups != null ? editableGroups : "";
	}

	public void setEditableGroups(String editableGroups) {
		this.editableGroups = editableGroups;
	}

	public String getPrintableGroups() {
		return printableGroups != null ? printableGroups : "";
	}

	public void setPrintableGroups(String printableGroups) {
		this.printableGroups = printableGroups;
	}

	public String getCsvExportableGroups() {
		return csvExportableGroups != null ? csvExportableGroups : "";
	}

	public void setCsvExportableGroups(String csvExportableGroups) {
		this.csvExportableGroups = csvExportableGroups;
	}

	/**
	 * Same pruning as getViewableConditionFilter, but load failures are logged at error level
	 * rather than trace.
	 */
	public List<Integer> getEditableConditionFilter(SmartCabinet cabinet) {
		if (cabinet != null && editableConditionFilter != null && editableConditionFilter.size() > 0) {
			DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
			List<Integer> availableList = new ArrayList<Integer>(editableConditionFilter.size());
			for (Integer filterId : editableConditionFilter) {
				try  {
					DataFilter filter = dataFilterFactory.load(cabinet, filterId.intValue(),editableConditionParams.get(filterId));
					if (filter != null && !filter.isDeleted()) {
						availableList.add(filterId);
					}
				}
				catch (Exception e) {

					log.error(e.getMessage(), e);
				}
			}
			editableConditionFilter = availableList;
		}
		return editableConditionFilter;
	}

	public boolean getEditableConditionOperator() {
		return editableConditionOperator;
	}

	public void setEditableConditionFilter(List<Integer> filter,
			boolean operator, Map<Integer, DataFilterDefinition> paramMap) {
		this.editableConditionFilter = filter;
		this.editableConditionOperator = operator;
		this.editableConditionParams = paramMap;
	}

	public boolean isRestrictEdit() {
		return restrictEdit;
	}

	public void setRestrictEditFlag(boolean restricted) {
		this.restrictEdit = restricted;
	}

	public boolean isRestrictPrint() {
		return restrictPrint;
	}

	public void setRestrictPrintFlag(boolean restricted) {
		this.restrictPrint = restricted;
	}

	public boolean isRestrictCsvExport() {
		return restrictCsvExport;
	}

	public void setRestrictCsvExportFlag(boolean restricted) {
		this.restrictCsvExport = restricted;
	}

	/**
	 * If the cabinet has no group parser, a view-restricted block is always hidden. The record
	 * filters are checked only when both cabinet and record are given.
	 */
	private boolean _canDisplayIt(Account account, SmartCabinet cabinet, DataRecord dataRecord) {
		GroupExpressionParser parser = cabinet != null ? cabinet
				.getGroupExpressionParser() : null;

		if (parser != null) {
			if (isRestrictView()) {
				if (!parser.indirectlyContainsAccount(getViewableGroups(),
						account)) {
					return false;
				}
			}
		} else {
			if (isRestrictView()) {
				return false;
			}
		}

		if (cabinet != null && dataRecord != null) {
			// Reads the stored list directly rather than through the pruning getter; deleted or
			// missing filters are skipped inside matchFilter instead.
			return matchFilter(0, cabinet, dataRecord,
					viewableConditionFilter, viewableConditionOperator);
		}

		return true;
	}

	/**
	 * Creation has no record, so only the creatable groups are checked; with no parser a
	 * create-restricted block is refused.
	 */
	private boolean _canCreateIt(Account account, SmartCabinet cabinet) {
		GroupExpressionParser parser = cabinet != null ? cabinet.getGroupExpressionParser() : null;

		if (parser != null) {
			if (isRestrictCreate()) {
				if (!parser.indirectlyContainsAccount(getCreatableGroups(), account)) {
					return false;
				}
			}
		} else {
			if (isRestrictCreate()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Follows _canDisplayIt, using the edit flag, editable groups and the editable filters (target
	 * 1).
	 */
	private boolean _canEditIt(Account account, SmartCabinet cabinet, DataRecord dataRecord) {
		if (cabinet == null && log.isTraceEnabled()) {
			log.fatal("#_canEditIt() with null cabinet.");
		}

		GroupExpressionParser parser = cabinet != null ? cabinet.getGroupExpressionParser() : null;

		if (parser != null) {
			if (isRestrictEdit()) {
				if (!parser.indirectlyContainsAccount(getEditableGroups(), account)) {
					return false;
				}
			}
		} else {
			if (isRestrictEdit()) {
				return false;
			}
		}

		if (cabinet != null && dataRecord != null) {
			return matchFilter(1, cabinet, dataRecord,
					editableConditionFilter, editableConditionOperator);
		}

		return true;
	}

	// target: 0 = viewable filters, 1 = editable filters
	private boolean matchFilter(int target, SmartCabinet cabinet, DataRecord dataRecord, List<Integer> filterList, boolean filterOperator) {
		// With no record or no filters there is nothing to test, so access is allowed.
		if (dataRecord == null) {
			return true;
		}

		if (filterList == null || filterList.size() == 0) {
			return true;
		}

		// The session and account come from the current request, not from the account passed to
		// the canXxx caller, so filter matching is for the request's user.
		Session session = SessionValidator
				.getRequestSession();
		Account account = SessionValidator.getRequestAccount();

		FormItemFinder finder = cabinet.getManager().getFormItemFinder();
		// The criteria join conditions with AND, so every filter must match, or with OR, so any
		// one may.
		FormItemFinderCriteria formItemFinderCriteria = finder.createCriteria(filterOperator ? "AND" : "OR");
		DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();

		// A SmartCabinetException while loading skips just that filter; any other exception denies
		// access at once by returning false.
		for (int i=0; i<filterList.size(); i++) {
			DataFilter filter = null;
			Integer filterId = filterList.get(i);

			try {
				if (target == 0) {
					filter = dataFilterFactory.load(cabinet, filterId.intValue(), viewableConditionParams.get(filterId));
				}
				else {
					filter = dataFilterFactory.load(cabinet, filterId.intValue(), editableConditionParams.get(filterId));
				}
			}
			catch (SmartCabinetException e) {
				continue;
			}
			catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Unable to load filter for cabinetId=" + String.valueOf(cabinet.getId())
							+ ", filterId=" + filterId.toString());
				}
				return false;
			}
			if (filter == null || filter.isDeleted()) {
				continue;
			}
			formItemFinderCriteria.addCondition(filter.getFormItemFilterCondition(finder, session, cabinet));
		}
		// If every filter was skipped, no condition remains and access is allowed; for example, a
		// list of only one deleted filter yields true.
		if (!formItemFinderCriteria.hasConditions()) {
			return true;
		}
		// The database session is opened only for matching and closed in finally on both success
		// and failure; a match failure becomes an ActionErrorException for the caller.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return formItemFinderCriteria.matches(db, dataRecord, account);
		}
		catch (SmartCabinetException e) {
			log.error(null, e);
			throw new ActionErrorException("smartcab.error.item.failedToLoadFilter","CAB");
		}
		finally {
			if (db != null) {
				db.close();
			}
		}

	}

	/**
	 * Reads the common block attributes and child elements into this object. Each restriction flag
	 * is reset to false when its attribute is absent, so a reparse clears it; the old group string
	 * stays, but checks and serialization ignore it while the flag is off.
	 */
	protected void setCommonProperties(Element blockNode) {
		// Under DOM an absent attribute comes back as an empty string, so parseInt fails, the
		// error is logged and the id keeps its old value.
		String attrId = blockNode.getAttribute(ATTR_ID);
		if (attrId != null) {
			int id = 0;
			try {
				id = Integer.parseInt(attrId);
				this.setId(id);
			}
			catch (NumberFormatException e) {
				log.error(null, e);
			}
		}

		// The id must be set before the handle, because setHandle passes getId() into the handle
		// validation.
		if (blockNode.hasAttribute("handle")) {
			this.setHandle(blockNode.getAttribute("handle"));
		} else {
			this.setHandle(null);
		}

		if (blockNode.hasAttribute(ATTR_DISPLAY_CONTROLL)) {
			String disp = blockNode.getAttribute(ATTR_DISPLAY_CONTROLL);
			// Boolean.valueOf yields true only for "true" in any case; any other value turns
			// display control off.
			boolean displayControll = Boolean.valueOf(disp);
			this.setDisplayControll(displayControll);
		} else {
			this.setDisplayControll(false);
		}

		if (blockNode.hasAttribute(ATTR_DISPLAY_CONTROLL_VIEWABLES)) {
			String viewables = blockNode.getAttribute(ATTR_DISPLAY_CONTROLL_VIEWABLES);
			this.setDisplayControllViewables(
					BlockDisplayControllUtil.singleton.getSet(viewables));
		} else {

			// With no explicit list, subclasses may supply other defaults by overriding
			// getDefaultDisplayControllViewables.
			this.setDisplayControllViewables(this.getDefaultDisplayControllViewables());
		}


		if (blockNode.hasAttribute(ATTR_CREATABLE_GROUPS)) {
			setRestrictCreateFlag(true);
			setCreatableGroups(blockNode.getAttribute(ATTR_CREATABLE_GROUPS));
		}
		else {
			setRestrictCreateFlag(false);
		}

		if (blockNode.hasAttribute(ATTR_VIEWABLE_GROUPS)) {
			setRestrictViewFlag(true);
			setViewableGroups(blockNode.getAttribute(ATTR_VIEWABLE_GROUPS));
		}
		else {
			setRestrictViewFlag(false);
		}

		// Appends to the current list unpruned, because a null cabinet is passed; a non-numeric
		// value throws NumberFormatException out of this method. A later viewable-filters child
		// element replaces the whole list, since children are read after attributes.
		if (blockNode.hasAttribute(ATTR_VIEWABLE_CONDITION_FILTER)) {
			this.getViewableConditionFilter(null).add(
					new Integer(blockNode.getAttribute(ATTR_VIEWABLE_CONDITION_FILTER)));
		}

		if (blockNode.hasAttribute(ATTR_EDITABLE_GROUPS)) {
			setRestrictEditFlag(true);
			setEditableGroups(blockNode.getAttribute(ATTR_EDITABLE_GROUPS));
		}
		else {
			setRestrictEditFlag(false);
		}

		if (blockNode.hasAttribute(ATTR_EDITABLE_CONDITION_FILTER)) {
			this.getEditableConditionFilter(null).add(
					new Integer(blockNode.getAttribute(ATTR_EDITABLE_CONDITION_FILTER)));
		}

		if (blockNode.hasAttribute(ATTR_PRINTABLE_GROUPS)) {
			setRestrictPrintFlag(true);
			setPrintableGroups(blockNode.getAttribute(ATTR_PRINTABLE_GROUPS));
		} else {
			setRestrictPrintFlag(false);
		}
		if (blockNode.hasAttribute(ATTR_CSV_EXPORTABLE_GROUPS)) {
			setRestrictCsvExportFlag(true);
			setCsvExportableGroups(blockNode
					.getAttribute(ATTR_CSV_EXPORTABLE_GROUPS));
		} else {
			setRestrictCsvExportFlag(false);
		}

		// Only attributes longer than the prefix with a non-empty value are kept; entries are
		// added but never cleared, so keys from an earlier parse remain.
		NamedNodeMap nnm = blockNode.getAttributes();
		int nnmSize = nnm.getLength();
		for (int i = 0;i < nnmSize;i++) {
			Node n = nnm.item(i);
			if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
				Attr a = (Attr)n;
				String attrName = a.getNodeName();
				if (attrName.startsWith(ATTR_EXTRA_PREFIX) && attrName.length() > ATTR_EXTRA_PREFIX.length()) {
					String key = attrName.substring(ATTR_EXTRA_PREFIX.length());
					String val = a.getNodeValue();
					if (key != null && key.length() > 0 && val != null && val.length() > 0) {
						this.extraProperties.put(key, val);
					}
				}
			}
		}

		// Only title, description and the two filter-list elements are read; other elements are
		// ignored, and a repeated title or description keeps the last one.
		NodeList elements = blockNode.getChildNodes();

		for (int i = 0;i < elements.getLength();i++) {
			Node node = elements.item(i);

			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String nodeName = node.getNodeName();
			if (ELM_TITLE.equals(nodeName)) {
				this.setTitle(XmlTools.getTextContent(node));
			}
			else if (ELM_DESCRIPTION.equals(nodeName)) {
				this.setDescription(XmlTools.getTextContent(node));
			}
			else if (nodeName.equals(ELM_VIEWABLE_FILTERS)) {
				traverseFiltersElement(0, (Element)node);
			}
			else if (nodeName.equals(ELM_EDITABLE_FILTERS)) {
				traverseFiltersElement(1, (Element)node);
			}
		}
	}

	/**
	 * Builds a new filter id list and definition map from a viewable-filters (target 0) or
	 * editable-filters (target 1) element and installs them together. The operator is OR unless
	 * the attribute reads "AND" in any case.
	 */
	private void traverseFiltersElement(int target, Element filtersElement) {
		boolean operator = OPERATOR_OR;
		if (filtersElement.hasAttribute(ATTR_FILTER_OPERATOR)) {
			String strOperator = filtersElement.getAttribute(ATTR_FILTER_OPERATOR);
			if ("AND".equalsIgnoreCase(strOperator)) {
				operator = OPERATOR_AND;
			}
		}

		List<Integer> filterList = new ArrayList<Integer>();
		HashMap<Integer,DataFilterDefinition> paramMap = new HashMap<Integer,DataFilterDefinition>();

		NodeList filterElements = filtersElement.getChildNodes();
		for (int j = 0;j < filterElements.getLength();j++) {
			Node filterNode = filterElements.item(j);
			if (filterNode.getNodeType() != Node.ELEMENT_NODE || !ELM_FILTER.equals(filterNode.getNodeName())) {
				continue;
			}
			Element filterElement = (Element) filterNode;
			int filterId = XmlTools.getIntAttribute(filterElement, ATTR_FILTER_ID, 0);
			// The id is added before the class is resolved, so a filter whose class is not found
			// stays in the list without a definition.
			filterList.add(Integer.valueOf(filterId));

			String className = null;
			DataFilterDefinition params = null;
			// A class-based definition is made only for ids of 0 or less; a positive id is loaded
			// by id alone.
			if (filterId <= 0 && filterElement.hasAttribute("class-name")) {
				className = filterElement.getAttribute("class-name");
				try {
					params = new DataFilterDefinition(className);
				}
				catch (ClassNotFoundException e) {
					log.error(e.getMessage(), e);
					continue;
				}
			}
			// Every attribute of the filter element, including id and class-name, is copied into
			// the definition. Two class-based filters with the same id share one map key, so the
			// later definition replaces the earlier one.
			if (params != null) {
				NamedNodeMap nnm = filterElement.getAttributes();
				for (int i=0; i<nnm.getLength(); i++) {
					Node node = nnm.item(i);
					if (node instanceof Attr) {
						Attr attr = (Attr)node;
						params.put(attr.getName(), attr.getValue());
					}
					else {
						log.error(String.valueOf(node.getNodeType())+": "+node.getNodeName());
					}
				}
				paramMap.put(new Integer(filterId), params);
			}
		}

		// Replaces the whole list, operator and map for that target, dropping any filter added
		// earlier from a single attribute.
		if (target == 0) {
			this.setViewableConditionFilter(filterList, operator, paramMap);
		}
		else {
			this.setEditableConditionFilter(filterList, operator, paramMap);
		}
	}

	abstract protected Element marshalizeBlock(Document dom) throws Exception;

	/**
	 * Writes the same attributes and children that setCommonProperties reads. The type comes from
	 * the block argument, while every other value comes from this object. display-controll is
	 * written only when true, but the viewables list is always written.
	 */
	protected Element createBlockElement(Document dom, AbstractBlock block) {
		Element blockElement = dom.createElement("block");
		blockElement.setAttribute(ATTR_TYPE, block.getTypeDescriptor());
		blockElement.setAttribute(ATTR_ID, String.valueOf(getId()));

		if (getHandle() != null) {
			blockElement.setAttribute("handle", getHandle());
		}

		if (isDisplayControll()) {
			blockElement.setAttribute(ATTR_DISPLAY_CONTROLL, Boolean.valueOf(isDisplayControll()).toString());
		}
		String viewables = BlockDisplayControllUtil.singleton.getString(getDisplayControllViewables());
		blockElement.setAttribute(ATTR_DISPLAY_CONTROLL_VIEWABLES, viewables);

		if (isRestrictCreate()) {
			blockElement.setAttribute(ATTR_CREATABLE_GROUPS, getCreatableGroups());
		}
		if (isRestrictView()) {
			blockElement.setAttribute(ATTR_VIEWABLE_GROUPS, getViewableGroups());
		}
		// A null cabinet is passed, so the stored list is serialized as is, without reloading
		// filters.
		if (getViewableConditionFilter(null).size() > 0) {
			blockElement.appendChild(createFilterElement(0, dom));
		}
		if (isRestrictEdit()) {
			blockElement.setAttribute(ATTR_EDITABLE_GROUPS, getEditableGroups());
		}
		if (getEditableConditionFilter(null).size() > 0) {
			blockElement.appendChild(createFilterElement(1, dom));
		}
		if (isRestrictPrint()) {
			blockElement.setAttribute(ATTR_PRINTABLE_GROUPS, getPrintableGroups());
		}
		if (isRestrictCsvExport()) {
			blockElement.setAttribute(ATTR_CSV_EXPORTABLE_GROUPS, getCsvExportableGroups());
		}

		// Keys get the "ex-" prefix back so that setCommonProperties maps them to the same extra
		// properties on reload.
		if (this.extraProperties.size() > 0) {
			for (String key : this.extraProperties.keySet()) {
				String val = this.extraProperties.get(key);
				if (key != null && val != null) {
					blockElement.setAttribute(ATTR_EXTRA_PREFIX + key, val);
				}
			}
		}

		if (getTitle() != null) {
			Element titleElement = dom.createElement(ELM_TITLE);
			XmlTools.setTextContent(titleElement, getTitle());
			blockElement.appendChild(titleElement);
		}

		if (getDescription() != null) {
			Element descElement = dom.createElement(ELM_DESCRIPTION);
			XmlTools.setTextContent(descElement, getDescription());
			blockElement.appendChild(descElement);
		}

		return blockElement;
	}

	/**
	 * Builds a viewable-filters (target 0) or editable-filters (target 1) element with the
	 * operator as "AND" or "OR" and one filter child per id.
	 */
	private Element createFilterElement(int target, Document dom) {
		String tagName = null;
		List<Integer> filters = null;
		Map<Integer, DataFilterDefinition> paramMap = null;
		boolean operator = false;
		if (target == 0) {
			tagName = ELM_VIEWABLE_FILTERS;
			filters = getViewableConditionFilter(null);
			paramMap = viewableConditionParams;
			operator = viewableConditionOperator;
		}
		else {
			tagName = ELM_EDITABLE_FILTERS;
			filters = getEditableConditionFilter(null);
			paramMap = editableConditionParams;
			operator = editableConditionOperator;
		}

		Element filtersElement = dom.createElement(tagName);
		String strOperator = null;
		if (operator) {
			strOperator = "AND";
		}
		else {
			strOperator = "OR";
		}
		filtersElement.setAttribute(ATTR_FILTER_OPERATOR, strOperator);

		for (int i=0; i<filters.size(); i++) {
			Integer filterId = filters.get(i);
			Element filterElement = dom.createElement(ELM_FILTER);
			filterElement.setAttribute(ATTR_FILTER_ID, filterId.toString());

			if (paramMap != null) {
				DataFilterDefinition params = paramMap.get(filterId);
				if (params != null) {
					String val = null;
					// Writes every definition entry as an attribute; since parsing stored the id
					// and class-name in the definition, they are written back under the same names
					// and round-trip.
					for (String key: params.keySet()) {
						if (key != null) {
							val = (String) params.get(key);
							filterElement.setAttribute(key, val);
						}
					}
				}
			}
			filtersElement.appendChild(filterElement);
		}

		return filtersElement;
	}

	public SmartForm getForm() {
		return containerForm;
	}

	public String getExtraProperty(String propName) {
		return this.extraProperties.get(propName);
	}

	public void setExtraProperty(String propName, String value) {
		this.extraProperties.put(propName, value);
	}

	public void setForm(SmartForm form) {
		this.containerForm = form;
	}

	abstract public List<FormItem> getFormItems();

	public boolean isInvisibleBlock() {
		return false;
	}

	/**
	 * Example: type "view" maps to "/template/brd/Document/block-view.vm"; only "design-content"
	 * uses the form-design folder.
	 */
	public String getVelocityTemplateName(String type) {
		if ("design-content".equals(type)) {
			return "/template/brd/FormDesign/block-design-content.vm";
		}

		return "/template/brd/Document/block-" + type + ".vm";
	}

	private String handle;

	public String getHandle() {
		return handle;
	}

	/**
	 * The validator receives the current handle, the id and the form, and its result is what gets
	 * stored.
	 */
	public void setHandle(String handle) {
		this.handle = AbstractFormItem.validateHandle(handle, this, getId(), getHandle(), getForm());
	}

	/**
	 * Example: handle "main", id 4, title "Info" gives "[main:4] Info"; without a handle it gives
	 * "[4] Info". A blank title is replaced by a localized label that includes the id.
	 */
	public String getFullHandle() {
		StringBuilder fullHandle = new StringBuilder();
		fullHandle.append("[");
		if (StringUtils.isNotBlank(getHandle())) {
			fullHandle.append(getHandle() + ":");
		}
		fullHandle.append(getId() + "] ");
		String title = getTitle();
		if (StringUtils.isBlank(title)) {
			title = new HibikiMessageTool(SessionValidator.getRequestLocale())
				.get("EditForm.NoTitleBlock.label", "BRD", new String[] { String.valueOf(getId()) });
		}
		fullHandle.append(title);
		return fullHandle.toString();
	}

	/**
	 * Unlike getFullHandle, the handle replaces the id: "[main] Info", or "[4] Info" with no
	 * handle.
	 */
	public String getPrettyHandle() {
		StringBuilder prettyHandle = new StringBuilder();
		prettyHandle.append("[");
		if (StringUtils.isNotBlank(getHandle())) {
			prettyHandle.append(getHandle() + "] ");
		} else {
			prettyHandle.append(getId() + "] ");
		}
		String title = getTitle();
		if (StringUtils.isBlank(title)) {
			title = new HibikiMessageTool(SessionValidator.getRequestLocale())
				.get("EditForm.NoTitleBlock.label", "BRD", new String[] { String.valueOf(getId()) });
		}
		prettyHandle.append(title);
		return prettyHandle.toString();
	}

	public String getBannerStyle() {
		return "background: url(images/brd/formdesign/bt_bg_01.gif) repeat-x top;";
	}

	public boolean isDisplayableFor(DisplayView view) {
		if (!this.isDisplayControll()) {
			return true;
		} else {
			return this.displayControllViewables.contains(view);
		}
	}

	public boolean isDisplayableFor(String view) {
		return isDisplayableFor(DisplayView.fromString(view));
	}

	public boolean isDisplayControll() {
		return displayControll;
	}

	public void setDisplayControll(boolean displayControll) {
		this.displayControll = displayControll;
	}

	public Set<DisplayView> getDisplayControllViewables() {
		return displayControllViewables;
	}


	public void setDisplayControllViewables(Set<DisplayView> displayControllViewables) {
		this.displayControllViewables = displayControllViewables;
	}

	/**
	 * Collections.sort orders enum constants by declaration order, so the list follows
	 * DisplayView's own order.
	 */
	public List<DisplayView> getDisplayControllViewablesAll() {
		List<DisplayView> result = new ArrayList<DisplayView>();
		for(DisplayView view : DisplayView.values()) {
			result.add(view);
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * A new set is built on each call, so callers may change it without affecting other blocks.
	 */
	protected Set<DisplayView> getDefaultDisplayControllViewables() {
		Set<DisplayView> defaults = new HashSet<DisplayView>();
		defaults.add(DisplayView.LIST);
		defaults.add(DisplayView.LIST_PRINT);
		defaults.add(DisplayView.LIST_SEARCH);
		defaults.add(DisplayView.CSV);
		return defaults;
	}

	/**
	 * Maps each non-static form item to data built from the request. Counter items are kept even
	 * though static. For an existing record, meta-block items take stored data, and other items
	 * parse the request and fall back to stored data. For a new record, parsed data is kept only
	 * when creatable and shown in the ADD view or hidden HTML, or on a first load for an editable
	 * auto-calculated item. An item's failure is added to formException and the loop goes on.
	 */
	protected Map<AbstractFormItem,AbstractFormItemData> parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, SmartCabinet cabinet, DataRecord currentRecord, long recordId, boolean isFirstTime, int screeningLevel, SmartFormException formException) {
		Map<AbstractFormItem,AbstractFormItemData> result = new HashMap<AbstractFormItem,AbstractFormItemData>();

		Account viewer = param.getUser();

		for (FormItem item: getFormItems()) {
			AbstractFormItem _item = (AbstractFormItem) item;
			FormBlock block = _item.getBlock();
			if (_item.isStaticItem() && !(_item instanceof CounterItem)) {
				continue;
			}

			try {
				AbstractFormItemData _data = null;

				if (recordId > 0) {
					if (block != null && block instanceof MetaBlock) {
						_data = (AbstractFormItemData) (currentRecord != null ? currentRecord.getData(_item.getId()) : null);
					}
					else {
						_data = (AbstractFormItemData) _item.parseHttpFormParameters(param, database, isFirstTime);
						if (_data == null) {
							// When the request carries nothing for the item, the record's existing
							// data is kept instead of clearing it.
							FormItemData _dataPtr = currentRecord != null ? currentRecord.getData(_item.getId()) : null;
							if (_dataPtr instanceof AbstractFormItemData) {
								_data = (AbstractFormItemData) _dataPtr;
							}

							// When the form uses realtime filters, an image item restored from the
							// record gets a "postLoad" event tagged with the request's
							// transactionId.
							if (_item instanceof ImageItem && _data != null
									&& ((SmartFormImpl) database.getCabinet().getForm()).isUseableExecuteRealtimeFilter()) {

								SessionHandlerBean info = new SessionHandlerBean("postLoad",
										param.getHttpServletRequest().getParameter("transactionId"));
								((SetToSessionHandler.SetToSessionHandlerListener2) item).catchDatabaseEvent(info, _data);
							}
						}
					}
				}
				else if (!isFirstTime && _item.canCreateIt(viewer, cabinet, screeningLevel) && !(block instanceof MetaBlock)
						&& (block.isDisplayableFor(FormBlock.DisplayView.ADD) || block.isContainHiddenHTML())) {
					_data = (AbstractFormItemData) _item.parseHttpFormParameters(param, database, isFirstTime);
				}
				else {
					_data = (AbstractFormItemData) _item.parseHttpFormParameters(param, database, isFirstTime);
					// Parsed data survives only on a first load of an editable auto-calculated
					// item; otherwise fresh default data replaces it.
					if (!isFirstTime || !ReferenceUtil.isEditabeAutoCalculateItem(_item)) {
						_data = _item.createNewDataObject(database, viewer);
					}
				}

				if (_data != null) {
					// Record-selector data not yet marked dirty is compared with the stored value;
					// it is marked dirty when the stored data is missing, is of another type or
					// holds a different value, and the same object counts as unchanged.
					if (!isFirstTime && _data instanceof DataRecordSelectorData
							&& !_data.isDirty()
							&& _item instanceof DataRecordSource) {
						try {
							FormItemData _dataPtr = currentRecord != null ? currentRecord.getData(_item.getId()) : null;
							if (_dataPtr != _data) {
								DataRecordSelectorData nd1 = (DataRecordSelectorData) _data;
								if (! (_dataPtr instanceof DataRecordSelectorData)) {
									_data.setDirtyFlag(true);
									_item.setDirtyFlag(database);
								}
								else {
									DataRecordSelectorData nd2 = (DataRecordSelectorData) _dataPtr;
									if (!ObjectUtils.equals(nd1.getValue(), nd2.getValue())) {
										_data.setDirtyFlag(true);
										_item.setDirtyFlag(database);
									}
								}
							}
						}
						catch (Exception e) {
							log.info("failed to check or set dirty flag for " + _item + " : " + _data, e);
						}
					}
					result.put(_item, _data);
				}
			}
			catch (Exception e) {
				// ActionErrorException is not logged here but is still recorded against the item.
				if (!(e instanceof ActionErrorException)) {
					log.error(e.getMessage(),e);
				}
				formException.add(_item.getId(), e);
			}
		}
		return result;
	}

	public boolean isContainHiddenHTML() {
		// Reads a system default and treats hidden HTML as present when the setting is unset.
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.brd.displayControl.containHiddenHTML", true);
	}
}
