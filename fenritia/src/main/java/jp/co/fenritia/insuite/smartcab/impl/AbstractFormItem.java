package jp.co.fenritia.insuite.smartcab.impl;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeExpressionHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeJSHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ASTCompile;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGenerator;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeReferenceItemsVisitor;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.RGB;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.utils.ZipCompress;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of every form item: the common settings (id, key, title, description, styles, display and
 * edit restrictions, free properties), their XML form in the form definition, the auto-calculate
 * settings (an expression, or filter expressions chosen by data filters) and the helpers the item
 * types share.
 *
 * <p>The item element written by {@link #createItemElement(Document)} and read by
 * {@link #setCommonProperties(SmartForm, FormBlock, Element)} looks like
 * <pre>
 * &lt;item type="Text" id="3" handle="name" must-input="1" ...&gt;
 *   &lt;title&gt;..&lt;/title&gt; &lt;description&gt;..&lt;/description&gt;
 *   &lt;property name=".." value=".."/&gt;
 *   &lt;expression&gt;..&lt;/expression&gt;
 *   &lt;filter-expression key=".." condition="AND" filters="1,2" available="true"&gt;..&lt;/filter-expression&gt;
 *   (type specific children)
 * &lt;/item&gt;
 * </pre>
 */
public abstract class AbstractFormItem implements FormItem, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(AbstractFormItem.class);

	/** Keys of one filter expression entry. */
	public static final String FILTER_EXP_KEY = "filterExpressionKey";
	public static final String FILTER_CONDITION = "filterCondition";
	public static final String FILTER_SELECTOR = "filterSelector";
	public static final String FILTER_EXPRESSION = "filterExpression";
	public static final String IS_AVAILABLE = "isAvailable";

	private static final String PARSE_ERROR_EXPRESSION = "expression";

	protected static final HibikiMessageTool messages = new HibikiMessageTool();

	/**
	 * Thrown by the number parameter parsers with the reason of the rejection.
	 */
	public static class NumberValidationException extends Exception {
		private static final long serialVersionUID = 1L;

		public enum Reason {
			NOT_A_NUMBER, TOO_SMALL, TOO_LARGE, NOT_INTEGER_NUMBER
		}

		private final Reason reason;

		public NumberValidationException(Reason reason) {
			super(reason.name());
			this.reason = reason;
		}

		public Reason getReason() {
			return reason;
		}
	}

	/** Key extractors for ObjectFilterCondition searches over item lists. */
	public static final ObjectFilterCondition<FormItem, String> getHandle = new ObjectFilterCondition.AbstractFilterCondition<FormItem, String>() {
		public String filter(FormItem in) {
			return in.getHandle();
		}
	};

	public static final ObjectFilterCondition<FormItem, String> getMasterItemKey = new ObjectFilterCondition.AbstractFilterCondition<FormItem, String>() {
		public String filter(FormItem in) {
			return in.getMasterItemKey();
		}
	};

	/**
	 * Decides the CSV export of an item; null leaves the decision to the next checker or the
	 * item.
	 */
	public interface ExtraCSVExportableChecker {
		Boolean isCSVExportable(SmartForm form, AbstractFormItem item);
	}

	private static final List<ExtraCSVExportableChecker> extraCSVExportableCheckers = new java.util.concurrent.CopyOnWriteArrayList<ExtraCSVExportableChecker>();

	public static void registerExtraCSVExportableChecker(ExtraCSVExportableChecker checker) {
		extraCSVExportableCheckers.add(checker);
	}

	private int id;
	private int defId;
	private String handle;
	private String masterItemKey;
	private String masterReferKey;
	private int mode = MODE_NORMAL;
	private int mustInputFlag;
	private String title;
	/** When set, the item's views are taken from this path prefix instead of the default one. */
	protected String customTemplatePrefix;
	protected String localizedTitleKey;
	private int titleStyle;
	private String description;
	private int descriptionStyle;
	private String descriptionForEditingOnly;
	private FormItemDecorator titleDecorator = new FormItemDecorator();
	private FormItemDecorator descriptionDecorator = new FormItemDecorator();
	private int level;
	private String bgColor;
	private boolean restrictView;
	private String viewableGroups;
	private boolean restrictEdit;
	private String editableGroups;
	private int halign = ALIGN_LEFT;
	private int commonItemId;
	private boolean allowEdit;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	transient private SmartForm form;
	private FormBlock block;

	// auto-calculate settings
	private boolean useAutoCalculate;
	private String expression;
	private List<Map<String, String>> filterExpressionMapList = new ArrayList<Map<String, String>>();
	private boolean realtimeRefer;
	private boolean allowNaNValue;
	private String useJS;
	private boolean doCalculateOnInit;
	private boolean showReCalculateIcon;
	private int autoCalculateMode;

	/** Expressions that failed to parse, keyed by filter expression key (or "expression"). */
	protected Map<String, ActionMessage> parseExceptionMap = new LinkedHashMap<String, ActionMessage>();

	// ------------------------------------------------------------------ type specific parts

	/**
	 * The item element with the common settings and the type's own settings.
	 */
	protected abstract Element marshalizeItem(Document dom) throws Exception;

	/**
	 * A new item of the same type in the given form and block, with this item's settings; the
	 * caller gives it its id.
	 */
	public abstract AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId);

	/**
	 * The finder worker that searches this item's data, or null when it cannot be searched.
	 */
	protected abstract Class<? extends FormItemFinderWorker> getFinderWorkerClass();

	// ------------------------------------------------------------------ identity

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDefId() {
		return defId;
	}

	public void setDefId(int defId) {
		this.defId = defId;
	}

	public String getHandle() {
		return handle;
	}

	/**
	 * The key is checked (letters, digits and "_", starting with a letter) and must not be used by
	 * another item of the form; a rejected key throws IllegalArgumentException whose cause is the
	 * ActionErrorException to show.
	 */
	public void setHandle(String handle) {
		this.handle = validateHandle(handle, this, getId(), getHandle(), getForm());
	}

	/**
	 * Checks the key of an item or block: its characters, and that no other item (for an item) or
	 * block (for a block) of the form has it. A blank key gives null; the owner's current key is
	 * always accepted.
	 */
	public static String validateHandle(String handle, Object owner, int id, String currentHandle, SmartForm form) {
		String key = CABHelper.checkKey(handle);
		if (key == null || key.equals(currentHandle) || form == null) {
			return key;
		}
		boolean used;
		if (owner instanceof FormBlock) {
			FormBlock block = form.findBlock(key);
			used = block != null && block != owner && block.getId() != id;
		} else {
			FormItem item = form.findItem(key);
			used = item != null && item != owner && item.getId() != id;
		}
		if (used) {
			throw new IllegalArgumentException(key + " is already used in the form",
					new ActionErrorException("Error.message.duplicatedKey", "CAB", key));
		}
		return key;
	}

	/**
	 * "[key] title", or "[id] title" without a key: the bracketed word is what the CSV column
	 * mapping matches.
	 */
	public String getPrettyHandle() {
		String h = StringUtils.isNotBlank(getHandle()) ? getHandle() : String.valueOf(getId());
		return "[" + h + "] " + StringUtils.defaultString(getLocalizedTitle());
	}

	public String getFullHandle() {
		return getPrettyHandle();
	}

	/** The pretty handle, as lists and drop-downs show an item. */
	@Override
	public String toString() {
		return getPrettyHandle();
	}

	public String getMasterItemKey() {
		return masterItemKey;
	}

	public void setMasterItemKey(String masterItemKey) {
		this.masterItemKey = CABHelper.checkKey(masterItemKey);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		if (mode == MODE_NORMAL || mode == MODE_MASTER || mode == MODE_MASTER_REF) {
			this.mode = mode;
		}
	}

	/**
	 * Master reference of a MODE_MASTER_REF item: "selectorItemId:binderId_interfaceId".
	 */
	public String getMasterReferKey() {
		return masterReferKey;
	}

	public void setMasterReferKey(String masterReferKey) {
		this.masterReferKey = StringUtils.trimToNull(masterReferKey);
	}

	/**
	 * The document selector item that reads the master data, or null.
	 */
	public DataRecordSelectorItem getMasterRefButtonItem() {
		if (masterReferKey == null || getForm() == null || masterReferKey.indexOf(':') < 0) {
			return null;
		}
		FormItem item = getForm().findItem(parseIntOrZero(StringUtils.substringBefore(masterReferKey, ":")));
		return (item instanceof DataRecordSelectorItem) ? (DataRecordSelectorItem) item : null;
	}

	/**
	 * "binderId_interfaceId" of the master interface item this item shows.
	 */
	public String getMasterRefInterfaceItemKey() {
		return StringUtils.substringAfter(StringUtils.defaultString(masterReferKey), ":");
	}

	private static int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getCommonItemId() {
		return commonItemId;
	}

	public void setCommonItemId(int commonItemId) {
		this.commonItemId = commonItemId;
	}

	/**
	 * True when the item takes its settings from a common item.
	 */
	public boolean isCommonItem() {
		return commonItemId > 0;
	}

	// ------------------------------------------------------------------ form and block

	public SmartForm getForm() {
		return form;
	}

	public void setForm(SmartForm form) {
		this.form = form;
	}

	public FormBlock getBlock() {
		return block;
	}

	public void setBlock(FormBlock block) {
		this.block = block;
	}

	/**
	 * Called when the form has been read.
	 */
	public void initialize(SmartFormImpl form) {
		this.form = form;
	}

	/**
	 * Whether the item is shown in the given screen; items follow the display control of their
	 * block.
	 */
	public boolean isDisplayableFor(FormBlock.DisplayView view) {
		return block == null || block.isDisplayableFor(view);
	}

	// ------------------------------------------------------------------ texts

	public String getBundle() {
		return "CAB";
	}

	public String getLocalizedTypeDescriptor(Locale locale) {
		return messages.get(locale, "smartcab.item." + getTypeDescriptor(), getBundle());
	}

	public String getLocalizedTypeDescriptor() {
		return getLocalizedTypeDescriptor(SessionValidator.getRequestLocale());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLocalizedTitleKey(String localizedTitleKey) {
		this.localizedTitleKey = localizedTitleKey;
	}

	/**
	 * The title, or else the text of the localized title key.
	 */
	public String getLocalizedTitle(Locale locale) {
		if (title != null || localizedTitleKey == null) {
			return title;
		}
		return messages.get(locale, localizedTitleKey, getBundle());
	}

	public String getLocalizedTitle() {
		return getLocalizedTitle(SessionValidator.getRequestLocale());
	}

	public int getTitleStyle() {
		return titleStyle;
	}

	public void setTitleStyle(int titleStyle) {
		this.titleStyle = titleStyle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDescriptionStyle() {
		return descriptionStyle;
	}

	public void setDescriptionStyle(int descriptionStyle) {
		this.descriptionStyle = descriptionStyle;
	}

	public String getDescriptionForEditingOnly() {
		return descriptionForEditingOnly;
	}

	public void setDescriptionForEditingOnly(String descriptionForEditingOnly) {
		this.descriptionForEditingOnly = descriptionForEditingOnly;
	}

	public boolean isDisplayItemDescriptionForEditingOnly() {
		return StringUtils.isNotEmpty(descriptionForEditingOnly);
	}

	public FormItemDecorator getTitleDecorator() {
		return titleDecorator;
	}

	public void setTitleDecorator(FormItemDecorator titleDecorator) {
		this.titleDecorator = titleDecorator;
	}

	public FormItemDecorator getDescriptionDecorator() {
		return descriptionDecorator;
	}

	public void setDescriptionDecorator(FormItemDecorator descriptionDecorator) {
		this.descriptionDecorator = descriptionDecorator;
	}

	/**
	 * The escaped title in a span whose classes are the title decorator's.
	 */
	public String getHtmlForTitle() {
		return decorate(titleDecorator, getLocalizedTitle());
	}

	public String getHtmlForDescription() {
		return decorate(descriptionDecorator, getDescription());
	}

	private static String decorate(FormItemDecorator decorator, String text) {
		String css = decorator == null ? "" : decorator.toString().trim();
		return "<span class=\"" + StringFormatter.escapeXml(css) + "\">"
				+ StringUtils.defaultString(StringFormatter.escapeXml(text)) + "</span>";
	}

	public boolean hideTitleAndDescription() {
		return false;
	}

	public boolean isFullWidthHtml() {
		return false;
	}

	/**
	 * "/template/smartcab/View/items/{type}_{view}.vm", e.g. Text_edit.vm.
	 */
	public String getVelocityTemplateName(String type) {
		return "/template/smartcab/View/items/" + getTypeDescriptor() + "_" + type + ".vm";
	}

	// ------------------------------------------------------------------ layout

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public RGB getBgColor() {
		return bgColor == null ? null : new RGB(bgColor);
	}

	public void setBgColor(RGB bgColor) {
		this.bgColor = bgColor == null ? null : bgColor.toString();
	}

	public int getHalign() {
		return halign;
	}

	public void setHalign(int halign) {
		this.halign = halign;
	}

	/**
	 * True when the value is to be aligned center or right.
	 */
	public boolean getHAlignMode() {
		return halign != ALIGN_LEFT;
	}

	public int getMustInputFlag() {
		return mustInputFlag;
	}

	public void setMustInputFlag(int mustInputFlag) {
		this.mustInputFlag = mustInputFlag;
	}

	public boolean isAllowEdit() {
		return allowEdit;
	}

	public void setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
	}

	public boolean isStaticItem() {
		return false;
	}

	public boolean isListable() {
		return !isStaticItem();
	}

	public boolean isSearchable() {
		return getFinderWorkerClass() != null;
	}

	public boolean isCSVExportable() {
		return false;
	}

	/**
	 * CSV export of the items that hold data, unless a registered checker decides otherwise.
	 */
	protected boolean _isCSVExportable() {
		for (ExtraCSVExportableChecker checker : extraCSVExportableCheckers) {
			Boolean result = checker.isCSVExportable(getForm(), this);
			if (result != null) {
				return result;
			}
		}
		return !isStaticItem();
	}

	// ------------------------------------------------------------------ rights

	public boolean isRestrictView() {
		return restrictView;
	}

	public void setRestrictViewFlag(boolean restrictView) {
		this.restrictView = restrictView;
	}

	public String getViewableGroups() {
		return viewableGroups != null ? viewableGroups : "";
	}

	public void setViewableGroups(String viewableGroups) {
		this.viewableGroups = viewableGroups;
	}

	public boolean isRestrictEdit() {
		return restrictEdit;
	}

	public void setRestrictEditFlag(boolean restrictEdit) {
		this.restrictEdit = restrictEdit;
	}

	public String getEditableGroups() {
		return editableGroups != null ? editableGroups : "";
	}

	public void setEditableGroups(String editableGroups) {
		this.editableGroups = editableGroups;
	}

	public boolean canDisplayIt(Account account, SmartCabinet cabinet) {
		return canDisplayIt(account, cabinet, (DataRecord) null);
	}

	public boolean canDisplayIt(Account account, SmartCabinet cabinet, int formDef) {
		return canDisplayIt(account, cabinet);
	}

	public boolean canDisplayIt(Account account, SmartCabinet cabinet, DataRecord dataRecord, int formDef) {
		return canDisplayIt(account, cabinet, dataRecord);
	}

	/**
	 * The block must be visible to the account (for the record, if given) and, when the item is
	 * restricted, the account must belong to its viewable groups.
	 */
	public boolean canDisplayIt(Account account, SmartCabinet cabinet, DataRecord dataRecord) {
		if (account == null) {
			return false;
		}
		if (block != null && !block.canDisplayIt(account, cabinet, dataRecord)) {
			return false;
		}
		return inGroups(restrictView, getViewableGroups(), account, cabinet);
	}

	public boolean canEditIt(Account account, SmartCabinet cabinet) {
		return canEditIt(account, cabinet, (DataRecord) null);
	}

	public boolean canEditIt(Account account, SmartCabinet cabinet, int formDef) {
		return canEditIt(account, cabinet);
	}

	public boolean canEditIt(Account account, SmartCabinet cabinet, DataRecord dataRecord, int formDef) {
		return canEditIt(account, cabinet, dataRecord);
	}

	/**
	 * Editing needs display rights, the block's edit rights and, when restricted, the editable
	 * groups.
	 */
	public boolean canEditIt(Account account, SmartCabinet cabinet, DataRecord dataRecord) {
		if (!canDisplayIt(account, cabinet, dataRecord)) {
			return false;
		}
		if (block != null && !block.canEditIt(account, cabinet, dataRecord)) {
			return false;
		}
		return inGroups(restrictEdit, getEditableGroups(), account, cabinet);
	}

	public boolean canCreateIt(Account account, SmartCabinet cabinet) {
		if (account == null) {
			return false;
		}
		if (block != null && !block.canCreateIt(account, cabinet)) {
			return false;
		}
		return inGroups(restrictEdit, getEditableGroups(), account, cabinet);
	}

	public boolean canCreateIt(Account account, SmartCabinet cabinet, int formDef) {
		return canCreateIt(account, cabinet);
	}

	/**
	 * Without a restriction everyone passes; without a group parser a restriction denies.
	 */
	private static boolean inGroups(boolean restricted, String groups, Account account, SmartCabinet cabinet) {
		if (!restricted) {
			return true;
		}
		GroupExpressionParser parser = cabinet != null ? cabinet.getGroupExpressionParser() : null;
		return parser != null && parser.indirectlyContainsAccount(groups, account);
	}

	// ------------------------------------------------------------------ free properties

	public String getProperty(String key) {
		return properties.get(key);
	}

	public String getProperty(String key, String defaultValue) {
		String value = properties.get(key);
		return value != null ? value : defaultValue;
	}

	public void removeProperty(String key) {
		properties.remove(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	// ------------------------------------------------------------------ html names and request values

	/**
	 * "i{databaseId}_{itemId}".
	 */
	public String getHtmlFormName(long id) {
		return "i" + id + "_" + getId();
	}

	/**
	 * The form name with the transaction id appended ("i{databaseId}_{itemId}_{transactionId}"),
	 * used as the session key of data edited over several requests.
	 */
	public String getTransactionHtmlFormName(long id, String transactionId) {
		String name = getHtmlFormName(id);
		return transactionId == null ? name : name + "_" + transactionId;
	}

	/**
	 * A request is a commit unless it only redisplays the form for a selector event.
	 */
	protected boolean isCommitTime(HttpFormParameters param) {
		String event = param.getSelector().getEvent();
		return StringUtils.isEmpty(event) || "commit".equals(event);
	}

	/**
	 * The parameter converted to half-width and parsed as an int within min..max (null: no limit).
	 */
	protected int getIntParam(HttpFormParameters param, String name, Integer min, Integer max)
			throws NumberValidationException {
		return (int) getLongParam(param, name, min == null ? null : min.longValue(),
				max == null ? null : max.longValue());
	}

	protected long getLongParam(HttpFormParameters param, String name, Long min, Long max)
			throws NumberValidationException {
		String value = StringUtils.trimToEmpty(StringUtil.wtrim(param.getParameter(name)));
		value = KanaConverter.hankakuConvert(value);
		BigDecimal number;
		try {
			number = new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new NumberValidationException(NumberValidationException.Reason.NOT_A_NUMBER);
		}
		if (number.stripTrailingZeros().scale() > 0) {
			throw new NumberValidationException(NumberValidationException.Reason.NOT_INTEGER_NUMBER);
		}
		if (min != null && number.compareTo(BigDecimal.valueOf(min)) < 0) {
			throw new NumberValidationException(NumberValidationException.Reason.TOO_SMALL);
		}
		if (max != null && number.compareTo(BigDecimal.valueOf(max)) > 0) {
			throw new NumberValidationException(NumberValidationException.Reason.TOO_LARGE);
		}
		return number.longValue();
	}

	// ------------------------------------------------------------------ data

	/**
	 * A new data object; by default the one for the current request's account.
	 */
	public FormItemData createNewDataObject(SmartDatabase database) {
		return _createNewDataObject(database, SessionValidator.getRequestAccount());
	}

	@Deprecated
	public FormItemData createNewDataObject() {
		return createNewDataObject((SmartDatabase) null);
	}

	/**
	 * A new data object whose initial value may depend on the account. Items without such values
	 * give the account independent one.
	 */
	public AbstractFormItemData createNewDataObject(SmartDatabase database, Account account) {
		return (AbstractFormItemData) createNewDataObject(database);
	}

	/**
	 * Account dependent data object; only items that override it have one.
	 */
	protected AbstractFormItemData _createNewDataObject(SmartDatabase database, Account account) {
		throw new UnsupportedOperationException("item type " + getTypeDescriptor() + " has no data");
	}

	/**
	 * A data object without the initial value.
	 */
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		return (AbstractFormItemData) createNewDataObject(database);
	}

	/**
	 * Checks data set through the API or bulk load; items with data override it.
	 */
	public void checkData(AbstractFormItemData data) {
	}

	/**
	 * The error of a value given for bulk load, or null when it is accepted.
	 */
	public ActionErrorException validateForBulkLoad(Object value) {
		return null;
	}

	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database)
			throws Exception {
		return parseHttpFormParameters(param, database, true);
	}

	/**
	 * The value of the data as used by calculations (the value itself by default).
	 */
	public Object genericValueOf(Object objValue) {
		return objValue;
	}

	/**
	 * Marks this item's data as changed in the current session (data sources read it again).
	 */
	public void setDirtyFlag(SmartDatabase database) {
		Session session = SessionValidator.getRequestSession();
		if (session != null) {
			session.setAttribute(dirtyKey(database), Boolean.TRUE);
		}
	}

	public boolean isDirty(SmartDatabase database) {
		Session session = SessionValidator.getRequestSession();
		return session != null && Boolean.TRUE.equals(session.getAttribute(dirtyKey(database)));
	}

	private String dirtyKey(SmartDatabase database) {
		return "dirty_" + getHtmlFormName(database != null ? database.getId() : 0L);
	}

	// ------------------------------------------------------------------ search

	public boolean isSortable() {
		return false;
	}

	/**
	 * A new instance of the finder worker class, or null.
	 */
	public FormItemFinderCondition createFormItemFinder() {
		Class<? extends FormItemFinderWorker> c = getFinderWorkerClass();
		if (c == null) {
			return null;
		}
		try {
			return (FormItemFinderCondition) c.newInstance();
		} catch (Exception e) {
			log.error("failed to create finder worker " + c, e);
			return null;
		}
	}

	public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag) {
		return null;
	}

	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		return null;
	}

	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		return null;
	}

	/**
	 * The search box of the item in the document list; items that cannot be searched have none.
	 */
	public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec)
			throws Exception {
		return "";
	}

	public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec)
			throws Exception {
		return "";
	}

	/**
	 * A keyword box "{itemId}_keyword" filled with the keyword of the default search.
	 */
	protected Object renderTextSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) {
		String keyword = request.getParameter(getId() + "_keyword");
		if (keyword == null && defaultRec instanceof DataFilterRecordText) {
			keyword = ((DataFilterRecordText) defaultRec).getStrKeyword();
		}
		return "<input type=\"text\" name=\"" + getId() + "_keyword\" value=\""
				+ StringUtils.defaultString(StringFormatter.escapeXml(keyword)) + "\" size=\"30\" />";
	}

	/**
	 * Script that clears the keyword box.
	 */
	protected Object renderTextClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) {
		return "form.getInputs('text', '" + getId() + "_keyword').each(function(input){\ninput.clear();\n});\n";
	}

	/**
	 * Script that clears the number range boxes "{itemId}_minValue" and "{itemId}_maxValue".
	 */
	protected Object renderNumberClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) {
		return "form.getInputs('text', '" + getId() + "_minValue').each(function(input){\ninput.clear();\n});\n"
				+ "form.getInputs('text', '" + getId() + "_maxValue').each(function(input){\ninput.clear();\n});\n";
	}

	// ------------------------------------------------------------------ auto calculation

	public boolean isUseAutoCalculate() {
		return useAutoCalculate;
	}

	public void setUseAutoCalculate(boolean useAutoCalculate) {
		this.useAutoCalculate = useAutoCalculate;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = StringUtils.trimToNull(expression);
	}

	/**
	 * Sets the expression and checks it against the form; an error is kept for getParseError.
	 */
	public void setExpression(String expression, SmartForm form) {
		setExpression(expression);
		parseExceptionMap.remove(PARSE_ERROR_EXPRESSION);
		checkExpression(PARSE_ERROR_EXPRESSION, this.expression, form);
	}

	/**
	 * The first expression error, or null when all expressions parsed.
	 */
	public ActionMessage getParseError() {
		return parseExceptionMap.isEmpty() ? null : parseExceptionMap.values().iterator().next();
	}

	private void checkExpression(String key, String exp, SmartForm form) {
		if (exp == null || form == null) {
			return;
		}
		try {
			referencedItemIds(exp, form);
		} catch (Throwable e) {
			parseExceptionMap.put(key, new HibikiActionMessage(
					"smartcab.item.DynaChangeableLabel.message.invalidExpression", "CAB",
					new Object[] { StringFormatter.escapeXml(String.valueOf(e.getMessage())) }));
		}
	}

	/**
	 * Ids of the items the expression refers to.
	 */
	private static Set<Integer> referencedItemIds(String exp, SmartForm form) throws Exception {
		try (InputStream in = IOUtils.toInputStream(exp, "UTF-8")) {
			CodeReferenceItemsVisitor visitor = new CodeReferenceItemsVisitor(form);
			ASTCompile compile = (ASTCompile) new CodeGenerator(in).Compile();
			compile.jjtAccept(visitor, form);
			return visitor.getReferenceItemIds();
		}
	}

	/**
	 * All filter expression entries (keys FILTER_EXP_KEY, FILTER_CONDITION, FILTER_SELECTOR,
	 * FILTER_EXPRESSION, IS_AVAILABLE), in their order.
	 */
	public List<Map<String, String>> getFilterExpressionMapList() {
		return filterExpressionMapList;
	}

	public void setFilterExpressionMapList(List<Map<String, String>> filterExpressionMapList) {
		this.filterExpressionMapList = filterExpressionMapList != null ? filterExpressionMapList
				: new ArrayList<Map<String, String>>();
	}

	/**
	 * Sets the entries and checks their expressions against the binder's form.
	 */
	public void setFilterExpressionMapList(List<Map<String, String>> filterExpressionMapList,
			Binder binder, SmartForm form) {
		setFilterExpressionMapList(filterExpressionMapList);
		parseExceptionMap.clear();
		for (Map<String, String> map : getAvailableSortedFilterExpressionMapList()) {
			checkExpression(map.get(FILTER_EXP_KEY), StringUtils.trimToNull(map.get(FILTER_EXPRESSION)), form);
		}
	}

	/**
	 * The entries marked available, in their order.
	 */
	public List<Map<String, String>> getAvailableSortedFilterExpressionMapList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> map : filterExpressionMapList) {
			if (map != null && "true".equals(map.get(IS_AVAILABLE))) {
				list.add(map);
			}
		}
		return list;
	}

	/**
	 * The expression of the first available entry whose data filters (all of them, or any of them
	 * for condition OR) match the record; an entry without filters always matches. Null when none
	 * matches.
	 */
	public String getFilterExpression(SmartCabinet cabinet, DataRecord record, Session session,
			DatabaseSession db, Account account) throws SmartCabinetException {
		FormItemFinder finder = cabinet.getManager().getFormItemFinder();
		for (Map<String, String> map : getAvailableSortedFilterExpressionMapList()) {
			String[] filterIds = StringUtils.split(StringUtils.defaultString(map.get(FILTER_SELECTOR)), ",");
			FormItemFinderCriteria criteria = finder.createCriteria(
					"OR".equalsIgnoreCase(map.get(FILTER_CONDITION)) ? "OR" : "AND");
			for (String filterId : filterIds) {
				DataFilter filter = cabinet.getManager().getDataFilterFactory().load(cabinet,
						Integer.parseInt(filterId.trim()));
				if (filter != null && !filter.isDeleted()) {
					criteria.addCondition(filter.getFormItemFilterCondition(finder, session, cabinet));
				}
			}
			if (!criteria.hasConditions() || criteria.matches(db, record, account)) {
				return map.get(FILTER_EXPRESSION);
			}
		}
		return null;
	}

	/**
	 * Ids of the items a realtime calculation needs: those in the expressions and in the data
	 * filters of the available entries.
	 */
	public Set<Integer> getRealtimeReferNeededItems(SmartCabinet cabinet) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		SmartForm smartForm = cabinet.getForm();
		List<String> exps = new ArrayList<String>();
		if (expression != null) {
			exps.add(expression);
		}
		for (Map<String, String> map : getAvailableSortedFilterExpressionMapList()) {
			exps.add(map.get(FILTER_EXPRESSION));
			for (String filterId : StringUtils.split(StringUtils.defaultString(map.get(FILTER_SELECTOR)), ",")) {
				try {
					DataFilter filter = cabinet.getManager().getDataFilterFactory().load(cabinet,
							Integer.parseInt(filterId.trim()));
					if (filter != null) {
						for (DataFilterRecord rec : filter.getFilterRecordList()) {
							if (rec.getFormItem() != null) {
								ids.add(rec.getFormItem().getId());
							}
						}
					}
				} catch (Exception e) {
					log.warn("failed to load filter " + filterId + " of item " + getId(), e);
				}
			}
		}
		for (String exp : exps) {
			if (StringUtils.isNotBlank(exp)) {
				try {
					ids.addAll(referencedItemIds(exp, smartForm));
				} catch (Throwable e) {
					log.warn("failed to analyse expression of item " + getId() + ": " + exp, e);
				}
			}
		}
		ids.remove(getId());
		return ids;
	}

	/**
	 * The auto calculation of items that implement DynaChangeableItem: evaluates the expression,
	 * or else the filter expression that applies to the record being calculated, in the expression
	 * language or (with useJS) as JavaScript. Null when there is nothing to calculate.
	 */
	public FormItemData getDynamicChangeResult(SmartCabinet cabinet, long recordId, FormItem triggerItem,
			Map<FormItem, Object> currentValueMap, Map<FormItem, Object> lookupValueMap,
			Map<FormItem, Object> resultMap, boolean forceLookup) throws Throwable {
		String exp = expression;
		if (exp == null) {
			DataRecord record = (DataRecord) DynaChangeHandler.getParam("record");
			if (record == null) {
				return null;
			}
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try {
				exp = getFilterExpression(cabinet, record, SessionValidator.getRequestSession(), db,
						SessionValidator.getRequestAccount());
			} finally {
				db.close();
			}
			if (StringUtils.isBlank(exp)) {
				return null;
			}
		}
		DynaChangeableItem handler = isDisplayUseJS() ? new DynaChangeJSHandler(this, cabinet.getForm(), exp)
				: new DynaChangeExpressionHandler(this, cabinet.getForm(), exp);
		Object previous = DynaChangeHandler.getParam("currentCalItem");
		DynaChangeHandler.setParam("currentCalItem", this);
		try {
			return handler.getDynamicChangeResult(cabinet, recordId, triggerItem, currentValueMap, lookupValueMap,
					resultMap, forceLookup);
		} finally {
			DynaChangeHandler.setParam("currentCalItem", previous);
		}
	}

	/**
	 * The script of a JavaScript calculation: the expression is the body of calculate(items), with
	 * the calculation functions in "functions".
	 */
	public static String getExp(String expression) {
		return "function calculate(items) {\n  var functions = new DynaChangeableItemFunctionsJS();\n"
				+ expression + "\n}\n";
	}

	public boolean isRealtimeRefer() {
		return realtimeRefer;
	}

	public void setRealtimeRefer(boolean realtimeRefer) {
		this.realtimeRefer = realtimeRefer;
	}

	/**
	 * Whether an empty number stays empty in calculations instead of counting as 0.
	 */
	public boolean isAllowNaNValue() {
		return allowNaNValue;
	}

	public void setAllowNaNValue(boolean allowNaNValue) {
		this.allowNaNValue = allowNaNValue;
	}

	public String getUseJS() {
		return useJS;
	}

	public void setUseJS(String useJS) {
		this.useJS = useJS;
	}

	/**
	 * Whether the calculation also runs in the browser.
	 */
	public boolean isDisplayUseJS() {
		return "true".equals(useJS) || "on".equals(useJS);
	}

	public boolean isDoCalculateOnInit() {
		return doCalculateOnInit;
	}

	public void setDoCalculateOnInit(boolean doCalculateOnInit) {
		this.doCalculateOnInit = doCalculateOnInit;
	}

	public boolean isShowReCalculateIcon() {
		return showReCalculateIcon;
	}

	public void setShowReCalculateIcon(boolean showReCalculateIcon) {
		this.showReCalculateIcon = showReCalculateIcon;
	}

	public int getAutoCalculateMode() {
		return autoCalculateMode;
	}

	public void setAutoCalculateMode(int autoCalculateMode) {
		this.autoCalculateMode = autoCalculateMode;
	}

	/**
	 * Reads the calculation options of the item edit screen: "realtimeRefer", "allowNaNValue" and
	 * "showReCalculateIcon".
	 */
	protected void setCommonPropertiesForAutoCalculate(HttpFormParameters param) {
		setRealtimeRefer(isOn(param.getParameter("realtimeRefer")));
		setAllowNaNValue(isOn(param.getParameter("allowNaNValue")));
		setShowReCalculateIcon(isOn(param.getParameter("showReCalculateIcon")));
	}

	/**
	 * Reads "useAutoCalculate" and, when on, the calculation options.
	 */
	protected void setAutoCalculateProperties(HttpFormParameters param, SmartForm form) {
		setUseAutoCalculate(isOn(param.getParameter("useAutoCalculate")));
		if (isUseAutoCalculate()) {
			setCommonPropertiesForAutoCalculate(param);
			setDoCalculateOnInit(false);
			setAutoCalculateMode(1);
		} else {
			parseExceptionMap.clear();
		}
	}

	/**
	 * Common settings given on the item edit screen: "allowEdit".
	 */
	protected void setProperties(HttpFormParameters param, SmartForm form) {
		setAllowEdit(isOn(param.getParameter("allowEdit")));
	}

	private static boolean isOn(String value) {
		return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	// ------------------------------------------------------------------ hooks of the form designer

	public void copyFormItemHandler(SmartForm srcSmartForm, SmartForm newSmartForm) throws SmartFormException {
	}

	public void setPropertiesOnCommit() {
	}

	public void compressFormItemHandler(ZipCompress zip, SmartForm form) throws SmartCabinetException {
	}

	/**
	 * A new item of this type in the given form and block with this item's common settings (but
	 * not its key, which must stay unique).
	 */
	protected FormItem createFormItem(SmartForm newForm, FormBlock newBlock) {
		AbstractFormItem item;
		try {
			item = (AbstractFormItem) newForm.getFactory().createFormItem(newForm, newBlock, getTypeDescriptor());
		} catch (Exception e) {
			throw new IllegalStateException("failed to create item of type " + getTypeDescriptor(), e);
		}
		item.setForm(newForm);
		item.setBlock(newBlock);
		item.defId = defId;
		item.mode = mode;
		item.masterItemKey = masterItemKey;
		item.masterReferKey = masterReferKey;
		item.mustInputFlag = mustInputFlag;
		item.title = title;
		item.localizedTitleKey = localizedTitleKey;
		item.titleStyle = titleStyle;
		item.description = description;
		item.descriptionStyle = descriptionStyle;
		item.descriptionForEditingOnly = descriptionForEditingOnly;
		item.titleDecorator = titleDecorator == null ? null : (FormItemDecorator) titleDecorator.clone();
		item.descriptionDecorator = descriptionDecorator == null ? null : (FormItemDecorator) descriptionDecorator.clone();
		item.level = level;
		item.bgColor = bgColor;
		item.restrictView = restrictView;
		item.viewableGroups = viewableGroups;
		item.restrictEdit = restrictEdit;
		item.editableGroups = editableGroups;
		item.halign = halign;
		item.allowEdit = allowEdit;
		item.properties.putAll(properties);
		item.useAutoCalculate = useAutoCalculate;
		item.expression = expression;
		item.filterExpressionMapList = copy(filterExpressionMapList);
		item.realtimeRefer = realtimeRefer;
		item.allowNaNValue = allowNaNValue;
		item.useJS = useJS;
		item.doCalculateOnInit = doCalculateOnInit;
		item.showReCalculateIcon = showReCalculateIcon;
		item.autoCalculateMode = autoCalculateMode;
		return item;
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> map : list) {
			result.add(new HashMap<String, String>(map));
		}
		return result;
	}

	// ------------------------------------------------------------------ XML

	/**
	 * The item element with the common settings; types append their own children.
	 */
	protected Element createItemElement(Document dom) {
		Element e = dom.createElement("item");
		e.setAttribute("type", getTypeDescriptor());
		e.setAttribute("id", String.valueOf(getId()));
		setAttr(e, "handle", handle);
		setAttr(e, "must-input", String.valueOf(mustInputFlag));
		setAttr(e, "mode", String.valueOf(mode));
		setAttr(e, "master-item-key", masterItemKey);
		setAttr(e, "master-refer-key", masterReferKey);
		setAttr(e, "title-style", String.valueOf(titleStyle));
		setAttr(e, "description-style", String.valueOf(descriptionStyle));
		setAttr(e, "halign", String.valueOf(halign));
		setAttr(e, "level", String.valueOf(level));
		setAttr(e, "bg-color", bgColor);
		if (restrictView) {
			e.setAttribute("viewable-groups", getViewableGroups());
		}
		if (restrictEdit) {
			e.setAttribute("editable-groups", getEditableGroups());
		}
		if (commonItemId > 0) {
			e.setAttribute("common-item-id", String.valueOf(commonItemId));
		}
		if (allowEdit) {
			e.setAttribute("allow-edit", "true");
		}

		Element titleElement = XmlTools.appendElementWithTextContent(e, "title", StringUtils.defaultString(title));
		if (titleDecorator != null) {
			titleDecorator.setToXML(titleElement);
		}
		Element descElement = dom.createElement("description");
		XmlTools.setUntrimmedTextContent(descElement, StringUtils.defaultString(description));
		if (descriptionDecorator != null) {
			descriptionDecorator.setToXML(descElement);
		}
		e.appendChild(descElement);
		if (descriptionForEditingOnly != null) {
			Element d = dom.createElement("description-for-editing-only");
			XmlTools.setUntrimmedTextContent(d, descriptionForEditingOnly);
			e.appendChild(d);
		}
		for (Map.Entry<String, String> p : properties.entrySet()) {
			Element prop = XmlTools.appendElement(e, "property");
			prop.setAttribute("name", p.getKey());
			prop.setAttribute("value", StringUtils.defaultString(p.getValue()));
		}

		if (useAutoCalculate) {
			e.setAttribute("use-auto-calculate", "true");
		}
		if (realtimeRefer) {
			e.setAttribute("realtime-refer", "true");
		}
		if (allowNaNValue) {
			e.setAttribute("allow-nan", "true");
		}
		setAttr(e, "use-js", useJS);
		if (showReCalculateIcon) {
			e.setAttribute("show-recalculate-icon", "true");
		}
		if (expression != null) {
			XmlTools.appendElementWithTextContent(e, "expression", expression);
		}
		for (Map<String, String> map : filterExpressionMapList) {
			Element f = dom.createElement("filter-expression");
			setAttr(f, "key", map.get(FILTER_EXP_KEY));
			setAttr(f, "condition", map.get(FILTER_CONDITION));
			setAttr(f, "filters", map.get(FILTER_SELECTOR));
			setAttr(f, "available", map.get(IS_AVAILABLE));
			XmlTools.setUntrimmedTextContent(f, StringUtils.defaultString(map.get(FILTER_EXPRESSION)));
			e.appendChild(f);
		}
		return e;
	}

	private static void setAttr(Element e, String name, String value) {
		if (value != null) {
			e.setAttribute(name, value);
		}
	}

	/**
	 * Reads the common settings written by createItemElement. A null element sets only the form
	 * and block.
	 */
	protected void setCommonProperties(SmartForm form, FormBlock block, Element e) {
		setForm(form);
		setBlock(block);
		if (e == null) {
			return;
		}
		try {
			setId(Integer.parseInt(e.getAttribute("id")));
		} catch (NumberFormatException ex) {
			log.error("invalid item id '" + e.getAttribute("id") + "'", ex);
		}
		handle = StringUtils.trimToNull(e.getAttribute("handle"));
		mustInputFlag = XmlTools.getIntAttribute(e, "must-input", 0);
		mode = XmlTools.getIntAttribute(e, "mode", MODE_NORMAL);
		masterItemKey = e.hasAttribute("master-item-key") ? e.getAttribute("master-item-key") : null;
		masterReferKey = e.hasAttribute("master-refer-key") ? e.getAttribute("master-refer-key") : null;
		titleStyle = XmlTools.getIntAttribute(e, "title-style", 0);
		descriptionStyle = XmlTools.getIntAttribute(e, "description-style", 0);
		halign = XmlTools.getIntAttribute(e, "halign", ALIGN_LEFT);
		level = XmlTools.getIntAttribute(e, "level", 0);
		bgColor = e.hasAttribute("bg-color") ? e.getAttribute("bg-color") : null;
		restrictView = e.hasAttribute("viewable-groups");
		viewableGroups = restrictView ? e.getAttribute("viewable-groups") : null;
		restrictEdit = e.hasAttribute("editable-groups");
		editableGroups = restrictEdit ? e.getAttribute("editable-groups") : null;
		commonItemId = XmlTools.getIntAttribute(e, "common-item-id", 0);
		allowEdit = "true".equals(e.getAttribute("allow-edit"));
		useAutoCalculate = "true".equals(e.getAttribute("use-auto-calculate"));
		realtimeRefer = "true".equals(e.getAttribute("realtime-refer"));
		allowNaNValue = "true".equals(e.getAttribute("allow-nan"));
		useJS = e.hasAttribute("use-js") ? e.getAttribute("use-js") : null;
		showReCalculateIcon = "true".equals(e.getAttribute("show-recalculate-icon"));

		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			String name = child.getNodeName();
			if ("title".equals(name)) {
				title = StringUtils.defaultIfEmpty(child.getTextContent(), null);
				titleDecorator = FormItemDecorator.fromXML(child);
			} else if ("description".equals(name)) {
				description = StringUtils.defaultIfEmpty(child.getTextContent(), null);
				descriptionDecorator = FormItemDecorator.fromXML(child);
			} else if ("description-for-editing-only".equals(name)) {
				descriptionForEditingOnly = child.getTextContent();
			} else if ("property".equals(name)) {
				properties.put(child.getAttribute("name"), child.getAttribute("value"));
			} else if ("expression".equals(name)) {
				expression = StringUtils.trimToNull(child.getTextContent());
			} else if ("filter-expression".equals(name)) {
				Map<String, String> map = new HashMap<String, String>();
				map.put(FILTER_EXP_KEY, child.getAttribute("key"));
				map.put(FILTER_CONDITION, child.hasAttribute("condition") ? child.getAttribute("condition") : null);
				map.put(FILTER_SELECTOR, child.hasAttribute("filters") ? child.getAttribute("filters") : null);
				map.put(IS_AVAILABLE, child.getAttribute("available"));
				map.put(FILTER_EXPRESSION, child.getTextContent());
				filterExpressionMapList.add(map);
			}
		}
	}

	// ------------------------------------------------------------------ misc

	/**
	 * The common settings as JSON; types add their own.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("id", getId());
		json.put("key", StringUtils.defaultString(getHandle()));
		json.put("type", getTypeDescriptor());
		json.put("title", StringUtils.defaultString(getLocalizedTitle()));
		json.put("description", StringUtils.defaultString(getDescription()));
		json.put("mustInput", getMustInputFlag() != 0);
		return json;
	}

	/**
	 * Items order by id.
	 */
	public int compareTo(Object o) {
		return Integer.compare(getId(), ((FormItem) o).getId());
	}

}
