/*
 * Item is a JAXB-bound bean that carries one item's definition details and current values in REST
 * v1 responses. The constructor that takes an APIItemDefn copies the identity fields, the required
 * flag and the description from the definition. It also builds a Decorator whose style strings are
 * inline CSS made from the title and description styles. Many getters share one XML element name
 * ("value", "choice", "defaultValue"). JAXB writes no element for a null property, so for each
 * item, whichever list is filled decides what appears under that name. getChoice and getChoiceId
 * turn a submitted string into one of the item's choices.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIListTypeItem;

/***
 * アイテム
 * 
 */
@XmlRootElement
public class Item extends BaseBean {
	private List<Attach> attaches;
	/**
	 * Plain string values; serialized under the element "value", the same name used by attaches,
	 * accounts, checks, links, categories and workflowHistoryData.
	 */
	private List<String> values;
	private List<Account> accounts;
	private List<Choice> checks;
	private List<Link> links;
	private List<Category> categories;
	private List<Choice> choices;
	/**
	 * Account options for account-type choosers; serialized as "choice", the same name as choices,
	 * and reached through getAccountChoices/setAccountChoices.
	 */
	private List<Account> account_choices;
	private WorkflowHistoryItemData workflowHistoryData;
	private List<ListTypeRow> listTypeRows;
	private String displayMode;
	private String defaultValue;
	private List<Account> defaultAccounts;
	private String selectType;
	private String multiSelectFlag;
	private Integer size;
	private String unitLeft;
	private String unitRight;
	private String leadingString;
	private String trailingString;
	private String hasBlankOption;
	/**
	 * 1 when the definition is required and 0 otherwise, as set by the APIItemDefn constructor;
	 * stays 0 for the other constructors.
	 */
	private int mustInputFlag;
	private String description;
	private Decorator decorator;
	private BigDecimal max;
	private BigDecimal min;
	private Integer halign;
	private Integer maxYear;
	private Integer minYear;
	private Long targetBinderId;
	private Integer targetViewId;
	private String linkTitle;
	private String linkStyle;
	private String linkType;
	private String linkUrl;
	private Integer linkColumns;
	private Category classification;
	private Boolean displayDocLinkAtEdit;
	private List<String> formattedValues;
	private Boolean preserveAspect;
	private Integer width;
	private Integer height;
	private String dataType;
	/**
	 * Definition this bean was built from; the copy constructor shares the same reference rather
	 * than cloning it.
	 */
	private APIItemDefn def;
	/**
	 * Starts true, so an item is editable unless a caller turns it off.
	 */
	private boolean editable = true;
	private boolean isDisplayDescriptionForEditingOnly;
	/**
	 * Filled only for ListType items by the APIItemDefn constructor, so it is null for every other
	 * type unless set directly.
	 */
	private Integer blockId;
	private ItemTypes itemType;
	private String displayType;
	private String chooserType;
	
	@XmlRootElement
	public static class Decorator {
		private String nameFontStyle;
		private String descriptionFontStyle;
		/**
		 * The JAXB property name follows the getter/setter spelling getBackgroudColor, so renaming
		 * them changes the serialized name.
		 */
		private String backgroudColor;
		private String nameAlignment;
		private String descriptionAlignment;

		public Decorator(){ }

		/**
		 * Sets the two font styles and the background color only; both alignments stay null.
		 */
		public Decorator(String nameFontStyle,
				String descriptionFontStyle,
				String backgroundColor){
			this.backgroudColor = backgroundColor;
			this.descriptionFontStyle = descriptionFontStyle;
			this.nameFontStyle = nameFontStyle;
		}

		public String getNameAlignment() {
			return nameAlignment;
		}

		public void setNameAlignment(String nameStyle) {
			this.nameAlignment = nameStyle;
		}

		public String getDescriptionAlignment() {
			return descriptionAlignment;
		}

		public void setDescriptionAlignment(String descriptionStyle) {
			this.descriptionAlignment = descriptionStyle;
		}

		public String getNameFontStyle() {
			return nameFontStyle;
		}

		public void setNameFontStyle(String nameFontStyle) {
			this.nameFontStyle = nameFontStyle;
		}

		public String getDescriptionFontStyle() {
			return descriptionFontStyle;
		}

		public void setDescriptionFontStyle(String descriptionFontStyle) {
			this.descriptionFontStyle = descriptionFontStyle;
		}

		public String getBackgroudColor() {
			return backgroudColor;
		}

		public void setBackgroudColor(String backgroudColor) {
			this.backgroudColor = backgroudColor;
		}
	}

	public Item() {
	}

	/**
	 * def must not be null, since its getters are called at once; key, id and name go into fields
	 * inherited from BaseBean.
	 */
	public Item(APIItemDefn def) {
		this.def = def;
		this.itemType = def.getType();
		this.key = def.getKey();
		this.setId(def.getId());
		this.name = def.getTitle();
		// Example: a definition whose isRequired() is true gives mustInputFlag 1.
		this.mustInputFlag = def.isRequired() ? 1 : 0;

		this.setDisplayDescriptionForEditingOnly(def.isDisplayItemDescriptionForEditingOnly());
		// Calls the private setDecorator(APIItemDefn) overload, which also copies the description;
		// the public setDecorator(Decorator) with the same name only stores a prebuilt decorator.
		this.setDecorator(def);
		if(def.getType() == ItemTypes.ListType){
			// A ListType definition is assumed to be a ServerAPIListTypeItem; any other
			// implementation would throw ClassCastException here.
			this.blockId = ((ServerAPIListTypeItem)def).getBlockId();
		}
	}

	/**
	 * Builds a new Decorator from def. It converts each style's font keywords, weight, style,
	 * decoration and color into a CSS string, and copies alignment and background color as they
	 * are. The description is copied only when non-empty, so an empty string leaves the
	 * description field unchanged.
	 */
	private void setDecorator(APIItemDefn def){
		Item.Decorator dec = new Item.Decorator();

		if(def.getDescription() != null && def.getDescription().length() > 0){
			setDescription(def.getDescription());
		}
		if(def.getBgColor() != null){
			dec.setBackgroudColor(def.getBgColor());
		}

		// getTitleStyle() is dereferenced without a null check, so the definition must always
		// supply a style object.
		APIItemDefn.Style titleStyle = def.getTitleStyle();
		if(titleStyle.getAlignment() != null){
			dec.setNameAlignment(titleStyle.getAlignment().toString());
		}
		StringBuilder nameStyle = new StringBuilder();

		// Maps size keywords to percentages; a null or unrecognized size appends nothing. Example:
		// size "large", weight "bold" and color "#333" give
		// "font-size:134%;font-weight:bold;color:#333;".
		String nameFontSize = titleStyle.getFontSize();
		if("xx-large".equals(nameFontSize)){
			nameStyle.append("font-size:350%;");
		}else if("x-large".equals(nameFontSize)){
			nameStyle.append("font-size:205%;");
		}else if("large".equals(nameFontSize)){
			nameStyle.append("font-size:134%;");
		}else if("medium".equals(nameFontSize)){
			nameStyle.append("font-size:100%;");
		}else if("small".equals(nameFontSize)){
			nameStyle.append("font-size:84%;");
		}else if("x-small".equals(nameFontSize)){
			nameStyle.append("font-size:67%;");
		}
		if("bold".equals(titleStyle.getFontWeight())){
			nameStyle.append("font-weight:bold;");
		}
		if("italic".equals(titleStyle.getFontStyle())){
			nameStyle.append("font-style:italic;");
		}
		if("underline".equals(titleStyle.getTextDecoration())){
			nameStyle.append("text-decoration:underline;");
		}
		if(titleStyle.getColor() != null){
			// The color is appended exactly as supplied, with no validation or escaping.
			nameStyle.append(("color:"+ titleStyle.getColor() + ";"));
		}

		// When no property matched, nameFontStyle is left null rather than set to an empty string.
		if(nameStyle.length() > 0){
			dec.setNameFontStyle(nameStyle.toString());
		}

		// The description style goes through the same mapping as the title style above; changing
		// one percentage table without the other would make name and description render
		// differently.
		APIItemDefn.Style descriptionStyle = def.getDescriptionStyle();
		if(descriptionStyle.getAlignment() != null){
			dec.setDescriptionAlignment(descriptionStyle.getAlignment().toString());
		}

		StringBuilder descStyle = new StringBuilder();

		String descFontSize = descriptionStyle.getFontSize();
		if("xx-large".equals(descFontSize)){
			descStyle.append("font-size:350%;");
		}else if("x-large".equals(descFontSize)){
			descStyle.append("font-size:205%;");
		}else if("large".equals(descFontSize)){
			descStyle.append("font-size:134%;");
		}else if("medium".equals(descFontSize)){
			descStyle.append("font-size:100%;");
		}else if("small".equals(descFontSize)){
			descStyle.append("font-size:84%;");
		}else if("x-small".equals(descFontSize)){
			descStyle.append("font-size:67%;");
		}
		if("bold".equals(descriptionStyle.getFontWeight())){
			descStyle.append("font-weight:bold;");
		}
		if("italic".equals(descriptionStyle.getFontStyle())){
			descStyle.append("font-style:italic;");
		}
		if("underline".equals(descriptionStyle.getTextDecoration())){
			descStyle.append("text-decoration:underline;");
		}
		if(descriptionStyle.getColor() != null){
			descStyle.append(("color:"+ descriptionStyle.getColor() + ";"));
		}

		// Same rule as for the name: an empty result leaves descriptionFontStyle null.
		if(descStyle.length() > 0){
			dec.setDescriptionFontStyle(descStyle.toString());
		}

		// Always replaces any earlier decorator, even when every field of the new one is null.
		this.decorator = dec;
	}

	/**
	 * Copies only the definition, type, key, ids and name. Values, choices, decorator and the
	 * display settings stay null, mustInputFlag stays 0 and editable stays true.
	 */
	public Item(Item item) {
		this.def = item.def;
		this.itemType = item.itemType;
		this.key = item.key;
		this.id = item.id;
		this.id_long = item.id_long;
		this.name = item.name;
	}

	/**
	 * Shares the element name "value" with several other getters; keep only the list that fits the
	 * item type non-null so the output is unambiguous.
	 */
	@XmlElement(name = "value")
	public List<String> getValues() {
		return this.values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	@XmlElement(name = "value")
	public List<Account> getAccounts() {
		return this.accounts;
	}

	public void setAccounts(List<Account> accounts) {
		this.accounts = accounts;
	}

	/**
	 * Serialized as an int, 1 or 0, not as a boolean.
	 */
	@XmlElement(name = "mustInputFlag")
	public int getMustInputFlag() {
		return this.mustInputFlag;
	}

	public void setMustInputFlag(int mustInputFlag) {
		this.mustInputFlag = mustInputFlag;
	}

	@XmlElement(name = "value")
	public List<Attach> getAttaches() {
		return attaches;
	}

	public void setAttaches(List<Attach> attaches) {
		this.attaches = attaches;
	}

	@XmlElement(name = "value")
	public List<Choice> getChecks() {
		return checks;
	}

	public void setChecks(List<Choice> checks) {
		this.checks = checks;
	}

	@XmlElement(name = "value")
	public List<Link> getLinks() {
		return this.links;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	@XmlElement(name = "value")
	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	@XmlElement(name = "choice")
	public List<Choice> getChoices() {
		return this.choices;
	}

	public void setChoices(List<Choice> choices) {
		this.choices = choices;
	}

	/**
	 * Shares the element name "choice" with getChoices.
	 */
	@XmlElement(name = "choice")
	public List<Account> getAccountChoices() {
		return this.account_choices;
	}

	public void setAccountChoices(List<Account> account_choices) {
		this.account_choices = account_choices;
	}

	@XmlElement(name = "displayMode")
	public String getDisplayMode() {
		return this.displayMode;
	}

	public void setDisplayMode(String displayMode) {
		this.displayMode = displayMode;
	}

	/**
	 * Returns null when getChoice finds no match, so callers must handle a null id.
	 */
	public Integer getChoiceId(String value) {
		Choice choice = getChoice(value);
		return choice == null ? null : choice.getIdInteger();
	}

	// Looks up a choice by numeric id, or by name when the value is not a number
	public Choice getChoice(String value) {
		// choices must be non-null, or both loops throw NullPointerException. A null value makes
		// parseInt throw NumberFormatException, so it goes to the name search, where equals(null)
		// never matches. A numeric string is never compared by name: "10" finds the choice whose
		// id is 10, not a choice named "10". Example: with choices {id 3 "Red"}, "3" and "Red"
		// both return that choice, and "4" returns null.
		try {
			int id = Integer.parseInt(value);
			for (jp.co.fenritia.hibiki.rest.v1.bean.Choice choice : this.choices) {
				// The first choice with a matching id wins if ids repeat.
				if (choice.getIdInteger() == id)
					return choice;
			}

			return null;
		}
		catch( NumberFormatException e) {
			for (jp.co.fenritia.hibiki.rest.v1.bean.Choice choice : this.choices) {
				// Names are compared case-sensitively, and the first matching name wins.
				if (choice.name.equals(value))
					return choice;
			}

			return null;
		}
	}

	@XmlElement(name = "defaultValue")
	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Shares the element name "defaultValue" with getDefaultValue, for account-type defaults.
	 */
	@XmlElement(name = "defaultValue")
	public List<Account> getDefaultAccounts() {
		return defaultAccounts;
	}

	public void setDefaultAccounts(List<Account> defaultAccounts) {
		this.defaultAccounts = defaultAccounts;
	}

	@XmlElement(name = "selectType")
	public String getSelectType() {
		return this.selectType;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}

	@XmlElement(name = "multiSelectFlag")
	public String getMultiSelectFlag() {
		return this.multiSelectFlag;
	}

	public void setMultiSelectFlag(String multiSelectFlag) {
		this.multiSelectFlag = multiSelectFlag;
	}

	@XmlElement(name = "unitLeft")
	public String getUnitLeft() {
		return this.unitLeft;
	}

	public void setUnitLeft(String unitLeft) {
		this.unitLeft = unitLeft;
	}

	@XmlElement(name = "unitRight")
	public String getUnitRight() {
		return this.unitRight;
	}

	public void setUnitRight(String unitRight) {
		this.unitRight = unitRight;
	}

	@XmlElement(name = "hasBlankOption")
	public String getHasBlankOption() {
		return this.hasBlankOption;
	}

	public void setHasBlankOption(String hasBlankOption) {
		this.hasBlankOption = hasBlankOption;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Decorator getDecorator() {
		return decorator;
	}

	public void setDecorator(Decorator decorator) {
		this.decorator = decorator;
	}

	public BigDecimal getMax() {
		return max;
	}

	public void setMax(BigDecimal max) {
		this.max = max;
	}

	public BigDecimal getMin() {
		return min;
	}

	public void setMin(BigDecimal min) {
		this.min = min;
	}

	public Integer getMaxYear() {
		return maxYear;
	}

	public void setMaxYear(Integer maxYear) {
		this.maxYear = maxYear;
	}
	public Integer getMinYear() {
		return minYear;
	}

	public void setMinYear(Integer minYear) {
		this.minYear = minYear;
	}

	public Long getTargetBinderId() {
		return targetBinderId;
	}

	public void setTargetBinderId(Long targetBinderId) {
		this.targetBinderId = targetBinderId;
	}

	public Integer getTargetViewId() {
		return targetViewId;
	}

	public void setTargetViewId(Integer targetViewId) {
		this.targetViewId = targetViewId;
	}

	public String getLinkTitle() {
		return linkTitle;
	}

	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}

	public String getLinkStyle() {
		return linkStyle;
	}

	public void setLinkStyle(String linkStyle) {
		this.linkStyle = linkStyle;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * Workflow history data is also serialized as "value".
	 */
	@XmlElement(name = "value")
	public WorkflowHistoryItemData getWorkflowHistoryData() {
		return this.workflowHistoryData;
	}

	public void setWorkflowHistoryData(WorkflowHistoryItemData workflowHistoryData) {
		this.workflowHistoryData = workflowHistoryData;
	}

	/**
	 * Each row of a list-type item is serialized as a "row" element.
	 */
	@XmlElement(name = "row")
	public List<ListTypeRow> getListTypeRows() {
		return listTypeRows;
	}

	public void setListTypeRows(List<ListTypeRow> listTypeRows) {
		this.listTypeRows = listTypeRows;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public Category getClassification() {
		return classification;
	}

	public void setClassification(Category classification) {
		this.classification = classification;
	}

	public Integer getLinkColumns() {
		return linkColumns;
	}

	public void setLinkColumns(Integer linkColumns) {
		this.linkColumns = linkColumns;
	}

	public Integer getHalign() {
		return halign;
	}

	public void setHalign(Integer halign) {
		this.halign = halign;
	}

	public Boolean getDisplayDocLinkAtEdit() {
		return displayDocLinkAtEdit;
	}

	public void setDisplayDocLinkAtEdit(Boolean displayDocLinkAtEdit) {
		this.displayDocLinkAtEdit = displayDocLinkAtEdit;
	}

	/**
	 * Display-formatted strings, serialized as "formattedValue" next to the raw "value" entries.
	 */
	@XmlElement(name = "formattedValue")
	public List<String> getFormattedValues() {
		return formattedValues;
	}

	public void setFormattedValues(List<String> formattedValues) {
		this.formattedValues = formattedValues;
	}

	public Boolean getPreserveAspect() {
		return preserveAspect;
	}

	public void setPreserveAspect(Boolean preserveAspect) {
		this.preserveAspect = preserveAspect;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLeadingString() {
		return leadingString;
	}

	public void setLeadingString(String leadingString) {
		this.leadingString = leadingString;
	}

	public String getTrailingString() {
		return trailingString;
	}

	public void setTrailingString(String trailingString) {
		this.trailingString = trailingString;
	}

	public boolean isDisplayDescriptionForEditingOnly() {
		return isDisplayDescriptionForEditingOnly;
	}

	public void setDisplayDescriptionForEditingOnly(boolean isDisplayDescriptionForEditingOnly) {
		this.isDisplayDescriptionForEditingOnly = isDisplayDescriptionForEditingOnly;
	}

	public Integer getBlockId() {
		return blockId;
	}

	public void setBlockId(Integer blockId) {
		this.blockId = blockId;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	/**
	 * Serialized under the element name "type".
	 */
	@XmlElement(name = "type")
	public ItemTypes getItemType() {
		return itemType;
	}

	public void setItemType(ItemTypes itemType) {
		this.itemType = itemType;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getChooserType() {
		return chooserType;
	}

	public void setChooserType(String chooserType) {
		this.chooserType = chooserType;
	}
}
