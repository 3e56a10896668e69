/*
 * Defines a form item whose value is one category picked from a tree under a configured root
 * classification id, with an optional maximum hierarchy depth. The two settings enter fields from
 * item XML (createInstance) or from admin form parameters (setProperties), and leave again through
 * marshalizeItem, cloneFormItem and toJSONObject. Record values are CategoryData objects, built by
 * createNewDataObject, createEmptyData, parseHttpFormParameters or genericValueOf, which resolve
 * categories through the CategoryDAO singleton. For search, sort and linkage the item returns
 * category-specific filter, sorter and linkage objects. As a data source it exposes three pseudo
 * text items (name, id, path), and getData fills them from the selected category.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AutoCalculateItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CategoryItem extends AbstractFormItem implements
		AutoCalculateItem, DynaChangeableTriggerItem, DataRecordSource {

	public boolean isCSVExportable() {
		return true;
	}
	
	private static Log log = LogFactory.getLog(CategoryItem.class);

	public static final String TYPE_DESCRIPTOR = "Category";
	/**
	 * Upper bound that setProperties accepts for maxHierarchySize; it is also the argument of the
	 * out-of-range error message.
	 */
	public static final int MAX_HIERARCHY_DEPTH = 999;

	/**
	 * Null means no depth limit was entered, and marshalizeItem then writes no maxHierarchySize
	 * element.
	 */
	private Integer maxHierarchySize;
	/**
	 * Id of the root category the choices hang under; 0 means none is set, so marshalizeItem omits
	 * it and isCategoryExists reports true.
	 */
	private long classificationId;
	/**
	 * Errors from the latest non-first setProperties call, reported later by isValid; null until
	 * setProperties has run past its first call.
	 */
	private ActionMessages userInputErrors;

	public static CategoryItem createInstance(SmartForm smartForm,
			FormBlock formBlock, Element itemElement) {
		CategoryItem _item = new CategoryItem();
		_item.setCommonProperties(smartForm, formBlock, itemElement);
		// Without an element only the common properties are set, leaving no depth limit and
		// classification id 0.
		if (itemElement == null) {
			return _item;
		}

        // Only element children are read, so whitespace text between tags is skipped and unknown
        // element names are ignored; both values go through XmlTools.getIntValue, so the
        // classification id is read as an int and widened to long.
        NodeList elements = itemElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
        	Node node = elements.item(i);
        	
        	if(node.getNodeType() == Node.ELEMENT_NODE){
	            String nodeName = node.getNodeName();
	            if ("maxHierarchySize".equals(nodeName)) {
					int value = XmlTools.getIntValue(node);
					_item.setMaxHierarchySize(value);
				} else if (nodeName.equals("classificationId")) {
					int value = XmlTools.getIntValue(node);
					_item.setClassificationId(value);
				}
        	}
        }
		return _item;
	}

	public static CategoryItem createInstance(SmartForm smartForm,
			FormBlock formBlock) {
		// Builds a bare item attached to the form and block; no XML or common properties are read.
		CategoryItem item = new CategoryItem();
		item.setForm(smartForm);
		item.setBlock(formBlock);
		return item;
	}

	public CategoryData createNewDataObject(SmartDatabase database, Account account) {
		CategoryData data = new CategoryData();
		// Without a database the signature uses database id 0; the second signature value is
		// always 0 here.
		data.setSignature(database != null ? database.getId() : 0L, 0L, getId(), getDefId());
		// A new value starts with the root classification category preselected, as loaded by
		// CategoryDAO.
		data.setSelectedCategory(getCategory(this.getClassificationId()));
		return data;
	}

	protected CategoryData _createNewDataObject(SmartDatabase database, Account account) {
		return createNewDataObject(database, account);
	}

	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	public String getBundle() {
		return "BRD_Category";
	}

	protected Element marshalizeItem(Document dom) throws Exception {
		Element itemElement = super.createItemElement(dom);
		if (this.maxHierarchySize != null) {
			Element maxHierarchySizeElement = dom
					.createElement("maxHierarchySize");
			XmlTools.setTextContent(maxHierarchySizeElement, String
					.valueOf(maxHierarchySize));
			itemElement.appendChild(maxHierarchySizeElement);
		}

		// Ids of 0 or below are not written, so reading the XML back leaves classificationId at 0
		// for them.
		if (this.classificationId > 0) {
			Element classificationIdElement = dom
					.createElement("classificationId");
			XmlTools.setTextContent(classificationIdElement, String
					.valueOf(classificationId));
			itemElement.appendChild(classificationIdElement);
		}

		return itemElement;
	}

	public void setProperties(HttpFormParameters param, SmartForm form,
			boolean isFirstTime) {
		// On the first call nothing is read, so the current settings and userInputErrors stay
		// untouched.
		if (!isFirstTime) {
			// A fresh message set per submission stops errors from an earlier submission from
			// reaching isValid.
			userInputErrors = new ActionMessages();

			String strSize = param.getParameter("maxHierarchySize");
			// When the parameter is absent or only whitespace, the previous maxHierarchySize is
			// kept unchanged.
			if (strSize != null) {
				// 最大階層数が空白のときにエラーが発生しないようにtrim（処理は定義なしのため
				// 下のチェックで行われる）
				if (StringUtil.wtrim(strSize).length() > 0) {
					try {
						// Called with bounds 1 and MAX_HIERARCHY_DEPTH; a
						// NumberValidationException from it clears the limit and records an error
						// keyed by the field name.
						int size = getIntParam(param, "maxHierarchySize", 1,
								MAX_HIERARCHY_DEPTH);
						this.maxHierarchySize = size;
					} catch (NumberValidationException nve) {
						userInputErrors.add("maxHierarchySize",
								new ActionMessage(
										"category.item.message.maxHierarchySize",
										MAX_HIERARCHY_DEPTH));
						this.maxHierarchySize = null;

						HttpServletRequest request = param
								.getHttpServletRequest();

						// The raw text is put on the request so the form can show again what the
						// user typed.
						request.setAttribute("maxHierarchySizeStr", strSize);
					}
				}
			}

			// A missing or non-numeric parameter becomes 0 through NumberUtils.toLong, which
			// clears the root classification.
			this.classificationId = NumberUtils.toLong(param
					.getParameter("classificationId"));
			super.setAutoCalculateProperties(param, form);
		}
	}

	public AbstractFormItemData parseHttpFormParameters(
			HttpFormParameters param, SmartDatabase database,
			boolean isFirstTime) throws Exception {
		// The form field name depends on the database id, and 0 is used when no database is given.
		long dbid = database != null ? database.getId() : 0;
		CategoryData data = new CategoryData();
		String strValue = param
				.getParameter(getHtmlFormName(dbid));
		// Blank input maps to id 0 before the category lookup.
		long categoryId = Long.valueOf(StringUtils.defaultIfBlank(strValue, "0"));
		Category choice = CategoryDAO.singleton.loadCategory(categoryId);

		if (!StringUtils.isBlank(strValue)) {
			try {
				long topCategoryId = this.getClassificationId();
				// On a mandatory item, choosing the root itself counts as no choice: with root 5
				// and submitted "5" the must-input error is flagged and nothing is selected.
				if (this.getMustInputFlag() == 1
						&& Long.valueOf(strValue).equals(topCategoryId)) {
					data.checkMustInputError();
				} else {
					data.setSelectedCategory(choice);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} else {
			// Blank input on a mandatory item is flagged; on an optional item the data is returned
			// with no selection set.
			if (this.getMustInputFlag() == 1) {
				data.checkMustInputError();
			}
		}

		return data;
	}

	/**
	 * フィンダーワーカーのデフォルト実装を上書き、レコード探索用。
	 */
	protected Class<CategoryDataFinder> getFinderWorkerClass() {
		return CategoryDataFinder.class;
	}

	public CategoryItem cloneFormItem(SmartForm form, FormBlock block,
			int newItemId) {
		// Only the two category settings are copied on top of what createFormItem sets up.
		CategoryItem item = (CategoryItem) super.createFormItem(form, block);
		item.setMaxHierarchySize(maxHierarchySize);
		item.setClassificationId(classificationId);
		
		return item;
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		// With auto-calculate on, the item is invalid if no filter expression is available or if
		// any expression failed to parse, as recorded in parseExceptionMap.
		if (this.isUseAutoCalculate()) {
			List<Map<String, String>> availableFilterExpressionMapList = this
					.getAvailableSortedFilterExpressionMapList();

			if (availableFilterExpressionMapList == null
					|| availableFilterExpressionMapList.isEmpty()) {
				messages
						.add(
								"noFilterExpressionError",
								new HibikiActionMessage(
										"smartcab.item.DynaChangeableLabel.message.noExpression",
										"CAB"));
				return false;
			}

			if (!parseExceptionMap.isEmpty()) {
				return false;
			}
		}

		// Range errors from setProperties are reported only after the auto-calculate checks have
		// passed.
		if (userInputErrors != null && !userInputErrors.isEmpty()) {
			messages.add(userInputErrors);
			return false;
		}

		return true;
	}

	public String getHtmlForHidden(long cabinetId, TextData data) {
		StringBuffer buf = new StringBuffer();
		// A missing value gives an empty single-quoted value attribute; otherwise the value is
		// XML-escaped inside double quotes.
		if (data == null) {
			buf.append("<input type='hidden' name='");
			buf.append(getHtmlFormName(cabinetId));
			buf.append("' value='");
			buf.append("' />");
		} else {
			buf.append("<input type='hidden' name='");
			buf.append(getHtmlFormName(cabinetId));
			buf.append("' value=\"");
			buf.append(StringFormatter.escapeXml(data.getValue()));
			buf.append("\" />");
		}
		return buf.toString();
	}

	public HtmlInputElement getHtmlInputElement(long cabinetId, TextData data) {
		HtmlInputElement result = new HtmlInputElement();
		result.setType("text");
		result.setId(getHtmlFormName(cabinetId));
		result.setName(getHtmlFormName(cabinetId));
		if (data != null) {
			result.setValue(data.getValue());
		}
		return result;
	}

	public HtmlInputElement getHtmlDisabledInputElement() {
		// Uses cabinet id 0 for the field name and sets no value.
		HtmlInputElement result = getHtmlInputElement(0, null);
		result.setDisabled(true);
		return result;
	}

	/**
	 * カテゴリ絞込対応するため、createDataFilterRecordInstanceメソットを実装する
	 */
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		DataFilterRecord record = null;
		record = new DataFilterRecordCategory(cabinet);
		return record;
	}

	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		return new LinkageRecordCategory(cabinet);
	}

	/**
	 * SQLによるソート対応
	 */
	public boolean isSortable() {
		return true;
	}

	/**
	 * SQLによるソート対応
	 */
	public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag) {
		// Builds SQL that pairs each record's category id (PARAM3) with that category's SORT
		// column, which SqlDataRecordSorter orders by in the requested direction.
		StringBuilder sqlbuf = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();

		sqlbuf.append("SELECT " + cabinet.getId()
				+ " AS DB_ID,A.RECORD_ID,B.SORT AS SORT_VAL FROM ");
		sqlbuf.append(cabinet.getDatabase().getTableName());

		String table = "TBL_HBK_CATEGORY";
		// When CategoryDAO reports the work table in use, it replaces the main category table; the
		// join needs CAT_ID and SORT in either one.
		if (CategoryDAO.useCategoryWorktable()) {
			table = "TBL_QDX_CATEGORY_WORK";
		}

		sqlbuf
				.append(" A JOIN "
						+ table
						+ " B ON (A.PARAM3 = B.CAT_ID) WHERE A.VER=0 AND A.DEL_FLAG=");
		// Only DelFlag.DELETED selects rows with DEL_FLAG 1; any other flag selects rows with 0.
		sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
		// The data table holds every item of the database, so rows are always narrowed to this
		// item by ITEM_ID, whatever the defId.
		sqlbuf.append(" AND A.ITEM_ID = ? ");
		binds.add(getId());
		// Records whose category id is 0 or less are left out of the sort query.
		sqlbuf.append(" AND A.PARAM3 > 0 ");

		SqlDataRecordSorter sorter = new SqlDataRecordSorter(order, sqlbuf
				.toString(), binds.toArray());
		sorter.setItemId(getId());
		
		return sorter;
	}

	public Category getCategory(Long id) {
		return CategoryDAO.singleton.loadCategory(id);
	}

	public String print(CategoryData data) {
		if (data == null) {
			return "";
		}
		// Yields the path string from getParentPathStr(0L), or an empty string when there is no
		// data or no selection.
		Category selected = data.getSelectedCategory();
		if (selected == null) {
			return "";
		}
		return selected.getParentPathStr(0L);
	}

	public long getClassificationId() {
		return classificationId;
	}

	public void setClassificationId(long classificationId) {
		this.classificationId = classificationId;
	}

	public Integer getMaxHierarchySize() {
		return maxHierarchySize;
	}

	public void setMaxHierarchySize(Integer maxHierarchy) {
		this.maxHierarchySize = maxHierarchy;
	}

	@Override
	public String getVelocityTemplateName(String type) {
		// For example type "input" resolves to /template/smartdb/category/item/input.vm.
		return "/template/smartdb/category/item/" + type + ".vm";
	}

	@Override
	public Object renderSearchBox(TableView tableView,
			HttpServletRequest request, DataFilterRecord defaultRec) {
		// The picker is preset from the default filter record and shows a clear button.
		HtmlCategoryItemPicker picker = new HtmlCategoryItemPicker(this,
				defaultRec);
		picker.setUseClearBtn(true);
		return picker.toString();
	}

	@Override
	public Object renderClearJS(TableView tableView,
			HttpServletRequest request, DataFilterRecord defaultRec) {
		StringBuilder sb = new StringBuilder();
		// For item 12 this yields window.target_12.clear();
		sb.append("window.target_" + getId());
		sb.append(".clear();");
		return sb.toString();
	}

	@Override
	public boolean isFullWidthHtml() {
		return true;
	}

	public boolean isCategoryExists() {
		// An unset root (0) counts as existing; otherwise the root category needs a non-null name
		// and a delete flag of 0.
		if (classificationId == 0) {
			return true;
		}
		Category category = new Category(classificationId);
		if (category.getName() == null || category.getDeleteFlag() != 0) {
			return false;
		}
		return true;
	}

	/**
	 * カテゴリのアクセス権をチェックするフィルター。
	 */
	public static abstract class CategoryFilter {
		/**
		 * このカテゴリが編集可能かどうか。
		 */
		public abstract boolean isEditable(Account user, long categoryId);

		/**
		 * カテゴリを作成可能かどうか。
		 */
		public abstract boolean isCreatable(Account user, long categoryId);

		/**
		 * カテゴリをゴミ箱に入れてもよいかどうかを指定可能。
		 * 
		 * @param hasChildren
		 *            子カテゴリを持っているかどうか
		 * @return ゴミ箱に入れていいならtrue
		 */
		public boolean isDeletable(Account user, long categoryId,
				boolean hasChildren) {
			// By default deletion is allowed whether or not the category has children; subclasses
			// may override.
			return true;
		}
	}

	public JSONObject toJSONObject() {
		// Adds classificationId to the JSON object the base class builds.
		return super.toJSONObject().put("classificationId", getClassificationId());
	}

	public static DataFilterRecordCategory createFilterCondition(SmartCabinet cabinet, CategoryItem item,
			List<Long> ids, MatchMode matchMode) {
		DataFilterRecordCategory filter = new DataFilterRecordCategory(cabinet);
		filter.setFormItem(item);
		// Exactly one id is accepted; null, empty or multiple ids throw before the match mode is
		// looked at.
		if (ids == null || ids.isEmpty()) {
			throw new UnsupportedOperationException(
					"must specify a category id to match");
		}
		if (ids.size() > 1) {
			throw new UnsupportedOperationException(
					"matching more than one category id is not supported");
		}
		// ONE and ONE_INCLUDE_CHILDREN differ only in the drill-down flag they set; every other
		// mode throws.
		switch (matchMode) {
		case ONE:
			filter.setDrillDown(false);
			filter.setclassificationId(ids.get(0).longValue());
			break;
		case ONE_INCLUDE_CHILDREN:
			filter.setDrillDown(true);
			filter.setclassificationId(ids.get(0).longValue());
			break;
		default:
			throw new UnsupportedOperationException("matchMode " + matchMode
					+ " is not supported for Category");
		}

		return filter;
	}

	public Object genericValueOf(Object objValue) {
		// A CategoryData value passes through unchanged, a numeric string is resolved to a
		// category, and anything else, including blank text, yields null.
		if (objValue instanceof CategoryData) {
			return objValue;
		} else if (objValue instanceof String) {
			CategoryData categoryData = (CategoryData) createEmptyData(null);
			String categoryValue = StringUtils.trimToNull((String) objValue);

			if (categoryValue != null) {
				try {
					// Text is trimmed first, so " 42 " parses as 42; an id that loads no category
					// still returns the data, keeping whatever createEmptyData preselected from
					// the root classification.
					long categoryId = Long.parseLong(categoryValue);
					Category category = CategoryDAO.singleton.loadCategory(categoryId);
					if (category == null) {
						// return CategoryData object containing null value
					} else {
						categoryData.setSelectedCategory(category);
					}
					return categoryData;
				} catch (NumberFormatException e) {
					// Non-numeric text is logged at info level and yields null instead of an
					// exception.
					log.info("NumberFormatException has occurred for '"
							+ categoryValue + "'");
					return null;
				}
			} else {
				// if STRING object's value is null, return null
				return null;
			}
		} else {
			return null;
		}
	}
	
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		CategoryData data = new CategoryData();
		data.setSignature(database != null ? database.getId() : 0L, 0L, getId(), getDefId());
		data.setSelectedCategory(getCategory(getClassificationId()));
		// Unlike createNewDataObject, this also copies classificationId into the data.
		data.setClassificationId(getClassificationId());
		return data;
	}
	
	@Override
	public void checkData(AbstractFormItemData _data) {
		// Applies the same must-input rule as parseHttpFormParameters: a selection equal to the
		// root, or a selection without an id, is flagged; data with no selection at all is not
		// flagged here.
		CategoryData data = (CategoryData) _data;
		Category choice = data.getSelectedCategory();
		if (choice != null) {
			Long value = choice.getId();
			if (value != null) {
				long topCategoryId = this.getClassificationId();
				if (this.getMustInputFlag() == 1
						&& value.equals(topCategoryId)) {
					data.checkMustInputError();
				}
			} else {
				if (this.getMustInputFlag() == 1) {
					data.checkMustInputError();
				}
			}
		}
	}

	/**
	 * Ids of the three pseudo items returned by getDataRecordVisibleItemList; getData chooses the
	 * value by comparing against them.
	 */
	public static final int PROPERTY_NAME = 10001;
	public static final int PROPERTY_ID = 10002;
	public static final int PROPERTY_PATH = 10003;

	public List<FormItem> getDataRecordVisibleItemList(Account viewer) {

		// Each call builds new pseudo item objects.
		List<FormItem> list = Lists.newArrayList();

		list.add(makeTextItem(PROPERTY_NAME, "name"));
		list.add(makeTextItem(PROPERTY_ID, "id"));
		list.add(makeTextItem(PROPERTY_PATH, "path"));
		return list;
	}

	private TextItem makeTextItem(Integer id, String handle) {
		// The anonymous subclass keeps its own handle field for getHandle, and its pretty handle
		// puts the id in brackets before the localized title, e.g. "[10001] " followed by the
		// title.
		TextItem textItem = new TextItem() {
			private String handle;

			public String getHandle() {
				return handle;
			}

			public String getPrettyHandle() {
				return "[" + getId() + "] " + getLocalizedTitle();
			}

			public void setHandle(String handle) {
				this.handle = handle;
			}
		};

		// The title key ends with the handle, so each pseudo item gets its own label.
		textItem.setLocalizedTitleKey("smartcab.item.AutoCalculate.allowEditPropers.handleAs.categoryItem."+ handle);
		textItem.setId(id);
		textItem.setHandle(handle);
		return textItem;
	}

	public FormItemData getData(SmartCabinet cabinet,
			FormItem triggerItem, Object data,
			FormItem dataSourceItem, Account viewer,
			boolean forceLookup) {

		// 選択されたカテゴリから参照先プロパティに応じた値を取得する
		TextData result = new TextData();
		// The value stays null when data is not CategoryData or the source id matches none of the
		// three properties, giving an empty TextData.
		String value = null;
		if (data != null
				&& data instanceof CategoryData) {

			CategoryData categoryData = (CategoryData) data;
			Category selectedCategory = categoryData.getSelectedCategory();

			if (dataSourceItem.getId() == PROPERTY_NAME) {
				value = selectedCategory != null ? selectedCategory.getName() : null;

			} else if (dataSourceItem.getId() == PROPERTY_ID) {
				value = selectedCategory != null && selectedCategory.getId() != null
						? selectedCategory.getId().toString() : null;

			} else if (dataSourceItem.getId() == PROPERTY_PATH) {
				// The path is built by CategoryData with this item and the viewer, while name and
				// id are read directly from the selected category.
				value = categoryData.getCategoryClassPath(this, viewer);
			}
		}
		result.setValue(value);
		return result;
	}
}
