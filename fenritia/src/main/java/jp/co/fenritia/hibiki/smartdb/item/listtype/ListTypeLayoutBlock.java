/*
 * Defines a form layout block whose inner items repeat once per row of a list, with all rows
 * stored in one list data object under a lazily created container item. The block writes its list
 * settings into a list-type-def XML element. It turns HTTP parameters into that list data,
 * recalculates auto-calculated inner items row by row along the form's item dependency graph, and
 * reports the results as JSON entries and Struts messages. Rows are told apart by a per-row
 * database id. Parsing temporarily writes that id into the shared database object, then restores
 * the original id. Each row keeps its own SmartFormException, and these are rolled up into the
 * list data's valid flag and validation exception.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.exception.IgnoreableException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableItems;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LookupException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.mozilla.javascript.RhinoException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Layout block holding repeated rows of inner items. It implements ContainerItem so callers reach
 * the single list item whose data carries every row.
 */
public class ListTypeLayoutBlock extends SimpleLayoutBlock implements ContainerItem {
    private static final Log log = LogFactory.getLog(ListTypeLayoutBlock.class);

    private static final long serialVersionUID = 2635662761001012537L;

    /**
     * The same text is sent as the blockType value in setItemControlResultInfo, written there as a
     * literal.
     */
    public static final String TYPE_DESCRIPTOR = "ListTypeLayoutBlock";

    /** definition element name. */
    static final String ELM_LIST_TYPE_DEF = "list-type-def";

    /**
     * Child element carrying the container item id; marshalizeBlock writes it only when that id is
     * positive.
     */
    static final String ELM_ITEM_ID = "item-id";

    /**
     * Child element for displayType; it is written only when the value is positive.
     */
    static final String ELM_DISPLAY_TYPE = "display-type";

    /**
     * Child element for sortType; it is written only when the value is positive.
     */
    static final String ELM_SORT_TYPE = "sort-type";

    /**
     * Wrapper element holding one edit and one delete child; each child carries an allow attribute
     * and a nested type element.
     */
    static final String ELM_LIST_OPERATION = "list-operation";

    static final String ELM_LIST_OPERATION_EDIT = "edit";

    static final String ELM_LIST_OPERATION_DELETE = "delete";

    /**
     * Child of both edit and delete; it holds editType or deleteType as decimal text.
     */
    static final String ELM_TYPE = "type";

    static final String ATTR_ALLOW = "allow";

    /**
     * Holds the upper fixed block id inherited from the superclass, and is written
     * unconditionally.
     */
    static final String ELM_UPPER_FIXED_BLOCKID = "upperFixedBlockId";

    /**
     * Holds the lower fixed block id inherited from the superclass, and is written
     * unconditionally.
     */
    static final String ELM_LOWER_FIXED_BLOCKID = "lowerFixedBlockId";

    /**
     * Holds displayFixedRow as decimal text, written even when it is 0.
     */
    static final String ELM_DISPLAY_FIXED_ROW = "displayFixedRow";

    /**
     * Holds displayOneRowWhenNoData as "true" or "false"; the constant name is kept as it stands.
     */
    static final String ELM_DISPLAY_ONE_ROW_WNEN_NO_DATA = "displayOneRowWhenNoData";

    /**
     * One of the DISPLAY_TYPE_* values, starting at DISPLAY_TYPE_LAST_RECORD (2). It is copied as
     * is by setProperties.
     */
    private int displayType = DISPLAY_TYPE_LAST_RECORD;

    public static final int DISPLAY_TYPE_ALL = 1;

    public static final int DISPLAY_TYPE_LAST_RECORD = 2;

    public static final int DISPLAY_TYPE_VIEW_ONLY = 3;

    /**
     * Row order setting. The value 2 makes parseHttpFormParameters reverse the submitted row
     * arrays; the default 1 keeps them in submitted order.
     */
    private int sortType = 1;

    /**
     * Whether list rows may be edited. It is paired with editType, and both are serialized under
     * list-operation/edit.
     */
    private boolean isAllowEdit;

    /**
     * One of the EDIT_TYPE_* values. It starts at 0, and marshalizeBlock writes it even when allow
     * is false.
     */
    private int editType;

    public static final int EDIT_TYPE_ALL = 1;

    public static final int EDIT_TYPE_LAST_RECORD = 2;

    public static final int EDIT_TYPE_INSERT_BY_LOGIN_USER = 3;

    /**
     * Whether list rows may be deleted. It is paired with deleteType, and both are serialized
     * under list-operation/delete.
     */
    private boolean isAllowDelete;

    /**
     * One of the DELETE_TYPE_* values. It starts at 0 and is always serialized under the delete
     * element.
     */
    private int deleteType;

    public static final int DELETE_TYPE_ALL = 1;

    public static final int DELETE_TYPE_LAST_RECORD = 2;

    public static final int DELETE_TYPE_INSERT_BY_LOGIN_USER = 3;

    /**
     * Id of the list item that stores the rows. It is compared with a trigger item's id to detect
     * add and remove row events, and a copy gets a fresh id.
     */
    private int containerItemId;

    /**
     * Row count setting serialized as displayFixedRow; it defaults to 0 and is copied as is.
     */
    private int displayFixedRow = 0;

    /**
     * Flag serialized as displayOneRowWhenNoData; it defaults to true.
     */
    private boolean displayOneRowWhenNoData = true;

    /**
     * ListTypeLayoutBlock Constructor
     * @param form SmartForm
     */
    public ListTypeLayoutBlock(SmartForm form) {
        super(form);
    }

    /**
     * getTypeDescriptor.
     * @return String
     */
    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * getContainerItemId.
     * @return int
     */
    public int getContainerItemId() {
        return containerItemId;
    }

    /**
     * setContainerItemId.
     * @param itemId int
     */
    public void setContainerItemId(int itemId) {
        this.containerItemId = itemId;
    }

    /**
     * getDisplayType.
     * @return int
     */
    public int getDisplayType() {
        return displayType;
    }

    /**
     * setDisplayType.
     * @param displayType int
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    /**
     * getSortType.
     * @return int
     */
    public int getSortType() {
        return sortType;
    }

    /**
     * setSortType.
     * @param sortType int
     */
    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    /**
     * isAllowEdit.
     * @return boolean
     */
    public boolean isAllowEdit() {
        return isAllowEdit;
    }

    /**
     * setAllowEdit.
     * @param isAllowEdit boolean
     */
    public void setAllowEdit(boolean isAllowEdit) {
        this.isAllowEdit = isAllowEdit;
    }

    /**
     * getEditType.
     * @return int
     */
    public int getEditType() {
        return editType;
    }

    /**
     * setEditType.
     * @param editType int
     */
    public void setEditType(int editType) {
        this.editType = editType;
    }

    /**
     * isAllowDelete.
     * @return boolean
     */
    public boolean isAllowDelete() {
        return isAllowDelete;
    }

    /**
     * setAllowDelete.
     * @param isAllowDelete boolean
     */
    public void setAllowDelete(boolean isAllowDelete) {
        this.isAllowDelete = isAllowDelete;
    }

    /**
     * getDeleteType.
     * @return int
     */
    public int getDeleteType() {
        return deleteType;
    }

    /**
     * setDeleteType.
     * @param deleteType int
     */
    public void setDeleteType(int deleteType) {
        this.deleteType = deleteType;
    }

    /**
     * getDisplayFixedRow.
     * @return int
     */
    public int getDisplayFixedRow() {
        return displayFixedRow;
    }

    /**
     * setDisplayFixedRow.
     * @param displayFixedRow int
     */
    public void setDisplayFixedRow(int displayFixedRow) {
        this.displayFixedRow = displayFixedRow;
    }

    /**
     * Builds on the superclass block element and appends one list-type-def child in a fixed order:
     * item-id, display-type, sort-type, list-operation, the upper and lower fixed block ids,
     * displayFixedRow, then displayOneRowWhenNoData.
     */
    @Override
    public Element marshalizeBlock(Document dom) throws Exception {
        Element elm = super.marshalizeBlock(dom);
        // list-type-def
        Element listTypeDefElement = dom.createElement(ELM_LIST_TYPE_DEF);

        // item-id
        if (getContainerItem() != null && getContainerItemId() > 0) {
            // Reached only when the container id is positive, so a block still holding id 0 gets
            // no item-id element. The getContainerItem call in the test also creates the container
            // item when it is absent.
            Element itemIdElement = dom.createElement(ELM_ITEM_ID);
            XmlTools.setTextContent(itemIdElement, String.valueOf(getContainerItemId()));
            listTypeDefElement.appendChild(itemIdElement);
        }
        // display-type
        if (getDisplayType() > 0) {
            // A value of 0 or below is left out entirely; for example, the default 2 is written as
            // the text "2".
            Element displayTypeElement = dom.createElement(ELM_DISPLAY_TYPE);
            XmlTools.setTextContent(displayTypeElement, String.valueOf(getDisplayType()));
            listTypeDefElement.appendChild(displayTypeElement);
        }
        // sort-type
        if (getSortType() > 0) {
            Element sortTypeElement = dom.createElement(ELM_SORT_TYPE);
            XmlTools.setTextContent(sortTypeElement, String.valueOf(getSortType()));
            listTypeDefElement.appendChild(sortTypeElement);
        }
        // list-operation
        Element listOperationElement = dom.createElement(ELM_LIST_OPERATION);

        // edit
        Element editElement = dom.createElement(ELM_LIST_OPERATION_EDIT);
        // The allow attribute is "true" or "false". The type child follows even when editing is
        // not allowed, so an unset editType is written as "0".
        editElement.setAttribute(ATTR_ALLOW, String.valueOf(isAllowEdit()));
        Element editTypeElement = dom.createElement(ELM_TYPE);
        XmlTools.setTextContent(editTypeElement, String.valueOf(getEditType()));
        editElement.appendChild(editTypeElement);
        listOperationElement.appendChild(editElement);

        // delete
        Element deleteElement = dom.createElement(ELM_LIST_OPERATION_DELETE);
        // Mirrors the edit element: the allow attribute comes from isAllowDelete, and the type
        // child carries deleteType, including 0.
        deleteElement.setAttribute(ATTR_ALLOW, String.valueOf(isAllowDelete()));
        Element deleteTypeElement = dom.createElement(ELM_TYPE);
        XmlTools.setTextContent(deleteTypeElement, String.valueOf(getDeleteType()));
        deleteElement.appendChild(deleteTypeElement);
        listOperationElement.appendChild(deleteElement);

        listTypeDefElement.appendChild(listOperationElement);

        // Written unconditionally, so the value produced by getUpperFixedBlockId always appears in
        // the XML.
        Element upperFixedBlockElement = dom.createElement(ELM_UPPER_FIXED_BLOCKID);
        XmlTools.setTextContent(upperFixedBlockElement, String.valueOf(getUpperFixedBlockId()));
        listTypeDefElement.appendChild(upperFixedBlockElement);

        Element lowerFixedBlockElement = dom.createElement(ELM_LOWER_FIXED_BLOCKID);
        XmlTools.setTextContent(lowerFixedBlockElement, String.valueOf(getLowerFixedBlockId()));
        listTypeDefElement.appendChild(lowerFixedBlockElement);

        Element displayFixedRowElement = dom.createElement(ELM_DISPLAY_FIXED_ROW);
        XmlTools.setTextContent(displayFixedRowElement, String.valueOf(getDisplayFixedRow()));
        listTypeDefElement.appendChild(displayFixedRowElement);

        // String.valueOf on a boolean gives "true" or "false".
        Element displayOneRowWhenNoDataElement = dom.createElement(ELM_DISPLAY_ONE_ROW_WNEN_NO_DATA);
        XmlTools.setTextContent(displayOneRowWhenNoDataElement, String.valueOf(isDisplayOneRowWhenNoData()));
        listTypeDefElement.appendChild(displayOneRowWhenNoDataElement);

        // The whole list definition becomes one child of the block element returned by the
        // superclass.
        elm.appendChild(listTypeDefElement);
        return elm;
    }

    @Override
    public String getVelocityTemplateName(String type) {
        String[] typeList = new String[] { "edit", "view", "banner-title" };
        if (ArrayUtils.contains(typeList, type)) {
            return "/template/smartdb/item/listtype/block-" + type + ".vm";
        }
        return super.getVelocityTemplateName(type);
    }

    /**
     * getFormItems.
     * @return List<FormItem>
     */
    @Override
    public List<FormItem> getFormItems() {
        // Delegates unchanged. These are the block's inner items, iterated per row in parsing,
        // calculation and JSON output.
        return super.getFormItems();
    }

    // listtypeitem
    private FormItem containerItem = null;

    @Override
    public FormItem getContainerItem() {
        if (containerItem == null) {
            containerItem = ListTypeItem.createInstance(getForm(), this);
        }
        return containerItem;
    }

    /**
     * Reads all values of a request parameter, but when the first value holds commas, only that
     * value is split and the others are dropped. For example, ["3,5,7"] gives ["3","5","7"],
     * ["3","5"] is returned unchanged, and null or empty arrays pass through.
     */
    private String[] getParameterValues(HttpFormParameters param, String key) {
        String[] values = param.getParameterValues(key);
        if (ArrayUtils.isNotEmpty(values)
                && values[0].contains(",")) {
            values = values[0].split(",");
        }
        return values;

    }

    @SuppressWarnings("deprecation")
    @Override
    protected Map<AbstractFormItem, AbstractFormItemData> parseHttpFormParameters(HttpFormParameters param, SmartDatabase database,
            SmartCabinet cabinet, DataRecord currentRecord, long recordId, boolean isFirstTime, int screeningLevel,
            SmartFormException formException) {
        Map<AbstractFormItem, AbstractFormItemData> dataMap = new HashMap<>();

        // The viewer decides whether items and the block may be created on a new record.
        Account viewer = param.getUser();
        // The original database id, 0 when database is null; it is written back after each
        // temporary switch to a row's database id.
        long dbid = database != null ? database.getId() : 0;

        ListTypeItem listItem = (ListTypeItem) getContainerItem();
        // The raw value under the list item's own form name. It matters only when no row arrays
        // arrived: null versus present picks between copying or building rows and returning an
        // empty list.
        String listStrValue = param.getParameter(listItem.getHtmlFormName(dbid));
        ListTypeData listData = null;

        // These parallel arrays share the form-name prefix, and index i across all of them
        // describes one submitted row.
        String formName = listItem.getHtmlFormName(database.getId());
        String[] databaseIds = getParameterValues(param, formName + "_databaseId");
        String[] memberIds = getParameterValues(param, formName + "_memberId");
        String[] displayModes = getParameterValues(param, formName + "_displayMode");
        String[] editables = getParameterValues(param, formName + "_editable");
        String[] deletables = getParameterValues(param, formName + "_deletable");
        String[] dummyRecords = getParameterValues(param, formName + "_dummy");
        // The row-array route needs both databaseIds and memberIds; the other arrays are indexed
        // by the same position, so they must be at least as long.
        if (databaseIds != null && memberIds != null) {
            listData = (ListTypeData) listItem.createNewDataObject(database);
            // With sortType 2, all six arrays are reversed together so each index still describes
            // the same row; for example, submitted rows A, B, C are processed as C, B, A.
            if (sortType == 2) {
                ArrayUtils.reverse(databaseIds);
                ArrayUtils.reverse(memberIds);
                ArrayUtils.reverse(displayModes);
                ArrayUtils.reverse(editables);
                ArrayUtils.reverse(deletables);
                ArrayUtils.reverse(dummyRecords);
            }
            for (int i = 0; i < databaseIds.length; i++) {
                // Rows whose dummy flag parses true are skipped. Boolean.parseBoolean gives false
                // for null or any text other than "true", so those rows are kept.
                if (!Boolean.parseBoolean(dummyRecords[i])) {
                    String databaseId = databaseIds[i];
                    String memberId = memberIds[i];
                    String displayMode = displayModes[i];
                    boolean editable;
                    try {
                        // Boolean.valueOf on a string never throws. The catch turns a missing or
                        // too-short editables array into false.
                        editable = Boolean.valueOf(editables[i]);
                    } catch (Exception e) {
                        editable = false;
                    }
                    boolean deletable;
                    try {
                        // Same rule as editable: a missing or too-short deletables array yields
                        // false.
                        deletable = Boolean.valueOf(deletables[i]);
                    } catch (Exception e) {
                        deletable = false;
                    }
                    // Long.valueOf throws NumberFormatException for a non-numeric member or
                    // database id, and nothing here catches it.
                    ListTypeItemDataRow dataRow = new ListTypeItemDataRow(Long.valueOf(memberId));
                    dataRow.setDatabaseId(Long.valueOf(databaseId));
                    dataRow.setEditable(editable);
                    dataRow.setDeletable(deletable);
                    dataRow.setDisplayMode(displayMode);
                    // Collects the errors of every inner item in this one row; it becomes the
                    // row's validation exception.
                    SmartFormException _formException = new SmartFormException();
                    for (FormItem innerItem : getFormItems()) {
                        // NullItem placeholders and static items carry no per-row data, so they
                        // are not parsed.
                        if (!(innerItem instanceof NullItem)
                                && !innerItem.isStaticItem()) {
                            // Switching the shared database id to the row's id makes the inner
                            // item read that row's parameters. The original dbid is put back after
                            // each item, and because the catch does not rethrow, this also happens
                            // after a failure.
                            database.setId(Long.valueOf(databaseId));
                            try {
                                AbstractFormItemData innerData = null;

                                if (recordId > 0) {
                                    // On an existing record (recordId above 0), each inner item
                                    // keeps whatever it parsed from the request.
                                    innerData = (AbstractFormItemData) innerItem.parseHttpFormParameters(param, database, isFirstTime);
                                } else {
                                    if (isFirstTime == false
                                            && innerItem.canCreateIt(viewer, cabinet, screeningLevel) && (isDisplayableFor(DisplayView.ADD) || isContainHiddenHTML())) {
                                        innerData = (AbstractFormItemData) innerItem.parseHttpFormParameters(param, database, isFirstTime);
                                    } else {
                                        innerData = (AbstractFormItemData) innerItem.parseHttpFormParameters(param, database, isFirstTime);

                                        // Otherwise the parsed value is replaced by a fresh data
                                        // object unless this is the first request and the item is
                                        // an editable auto-calculated item. For example, on the
                                        // first request a plain text item gets a fresh default,
                                        // while an editable auto-calculated item keeps its parsed
                                        // value.
                                        if (!isFirstTime || !ReferenceUtil.isEditabeAutoCalculateItem(innerItem)) {
                                            innerData = ((AbstractFormItem) innerItem).createNewDataObject(database, viewer);
                                        }
                                    }
                                }

                                if (innerData != null) {
                                    // Tags the data with the row's database id, its own record id,
                                    // the item id and the definition id, so later steps can place
                                    // it back in the right row.
                                    innerData.setSignature(Long.valueOf(databaseId).longValue(), innerData.getRecordId(),
                                            innerItem.getId(), innerItem.getDefId());
                                    if (innerData.getValidationException() != null
                                            && !ReferenceUtil.isAutoCalculateItem(innerItem)) {
                                        _formException.add(innerItem.getId(), innerData.getValidationException());
                                    }

                                    // Row data is keyed by item id, so each inner item has at most
                                    // one entry per row.
                                    dataRow.getDataMap().put(innerData.getItemId(), innerData);
                                }
                            } catch (Exception e) {
                                // ActionErrorException is treated as a user input error and is not
                                // logged. Every failure is still recorded against the item id.
                                if (!(e instanceof ActionErrorException)) {
                                    log.error(e.getMessage(), e);
                                }
                                _formException.add(innerItem.getId(), e);
                            }
                            database.setId(dbid);
                            dataRow.setValidationException(_formException);
                        }
                    }
                    // Rows of an existing record are always kept. On a new record, rows are kept
                    // only when the viewer may create this block and it is shown when adding.
                    if (recordId > 0) {
                        listData.getDataRecordRowList().add(dataRow);

                    } else {
                        if (canCreateIt(viewer, cabinet)
                                && isDisplayableFor(DisplayView.ADD)) {
                            listData.getDataRecordRowList().add(dataRow);
                        }
                    }
                    // Ends as the database id of the last kept index in processing order, which is
                    // after any reversal.
                    listData.setCurDatabaseId(Long.valueOf(databaseId));
                }
            }
        } else {
            if (recordId > 0) {
                // Without row arrays or a list parameter, the rows come from the current record. A
                // null current record leaves listData null, so nothing is put in the result map.
                if (listStrValue == null) {
                    listData = (ListTypeData) (currentRecord != null ? currentRecord.getData(listItem) : null);
                    if (listData != null) {
                        // Rows are renumbered from 100001 upward; for example, three rows get
                        // 100001, 100002 and 100003, and curDatabaseId ends at 100003.
                        long curDatabaseId = 100000;
                        for (ListTypeItemDataRow dataRow : listData.getDataRecordRowList()) {
                            dataRow.setDatabaseId(++curDatabaseId);
                        }
                        listData.setCurDatabaseId(curDatabaseId);
                        // Each inner item then parses the request with the database id set to the
                        // last row's id. The parsed results are not stored, and failures other
                        // than ActionErrorException are only logged.
                        database.setId(curDatabaseId);
                        for (FormItem innerItem : getFormItems()) {
                            try {
                                innerItem.parseHttpFormParameters(param, database, isFirstTime);
                            } catch (Exception e) {
                                if (!(e instanceof ActionErrorException)) {
                                    log.error(e.getMessage(), e);
                                }

                            }
                        }
                        database.setId(dbid);
                    }
                } else {
                    // A list parameter without row arrays on an existing record yields empty list
                    // data.
                    listData = (ListTypeData) listItem.createNewDataObject(database);
                }
            } else {
                // New record without row arrays: a single row with member id 0 is built, editable,
                // deletable, in edit display mode, and with database id 100001.
                if (listStrValue == null) {
                    // new record: start with one editable row
                    listData = (ListTypeData) listItem.createNewDataObject(database);
                    ListTypeItemDataRow dataRow = new ListTypeItemDataRow(Long.valueOf(0));
                    dataRow.setEditable(true);
                    dataRow.setDeletable(true);
                    dataRow.setDisplayMode(ListTypeItemDataRow.DISPLAY_MODE.edit.name());
                    long curDatabaseId = 100000;
                    dataRow.setDatabaseId(++curDatabaseId);
                    listData.setCurDatabaseId(curDatabaseId);
                    database.setId(curDatabaseId);
                    SmartFormException _formException = new SmartFormException();
                    for (FormItem innerItem : getFormItems()) {
                        if (!(innerItem instanceof NullItem)
                                && !innerItem.isStaticItem()) {
                            AbstractFormItemData innerData = null;
                            try {
                                if (isFirstTime == false
                                        && innerItem.canCreateIt(viewer, cabinet, screeningLevel) && isDisplayableFor(DisplayView.ADD)) {
                                    innerData = (AbstractFormItemData) innerItem.parseHttpFormParameters(param, database, isFirstTime);
                                } else {
                                    innerData = (AbstractFormItemData) innerItem.parseHttpFormParameters(param, database, isFirstTime);

                                    if (!isFirstTime || !ReferenceUtil.isEditabeAutoCalculateItem(innerItem)) {
                                        innerData = ((AbstractFormItem) innerItem).createNewDataObject(database, viewer);
                                    }
                                }

                                // On this route only thrown exceptions reach the row's error set;
                                // the data's own validation exceptions are not copied into it.
                                if (innerData != null) {
                                    innerData.setSignature(Long.valueOf(curDatabaseId).longValue(), innerData.getRecordId(),
                                            innerItem.getId(), innerItem.getDefId());
                                    dataRow.getDataMap().put(innerData.getItemId(), innerData);
                                }
                            } catch (Exception e) {
                                if (!(e instanceof ActionErrorException)) {
                                    log.error(e.getMessage(), e);
                                }
                                _formException.add(innerItem.getId(), e);
                            }
                        }
                    }
                    // The original database id is restored once, after all inner items are done.
                    database.setId(dbid);
                    dataRow.setValidationException(_formException);
                    // The fresh row is added only when the viewer may create this block and it is
                    // shown when adding; otherwise the list stays empty.
                    if (canCreateIt(viewer, cabinet)
                            && isDisplayableFor(DisplayView.ADD)) {
                        listData.getDataRecordRowList().add(dataRow);
                    }
                } else {
                    // A list parameter on a new record without row arrays yields empty list data.
                    listData = (ListTypeData) listItem.createNewDataObject(database);
                }
            }
        }
        if (listData != null) {
            // The result map holds at most this one entry, list item to list data; it stays empty
            // when listData is null.
            dataMap.put(listItem, listData);
            // check ListItem inner item must Input error.
            for (ListTypeItemDataRow dataRow : listData.getDataRecordRowList()) {
                Exception ex = dataRow.getValidationException();
                // Any row with at least one recorded error makes the whole list invalid. The list
                // exception wraps that row's error set, so when several rows fail, the last one in
                // list order is the one wrapped.
                if (ex != null && ex instanceof SmartFormException
                        && ((SmartFormException) ex).size() > 0) {
                    List<FormItem> mustInputErrors = getMustInputErrors(cabinet, currentRecord, dataRow, viewer);
                    dataRow.setMustInputErrors(mustInputErrors);
                    // getMustInputErrors returns null when nothing is found, so the null test is
                    // needed before checking the size.
                    if (mustInputErrors != null && mustInputErrors.size() > 0) {
                        listData.checkMustInputError();
                    }
                    listData.setValidFlag(false);
                    listData.setValidationException(new ActionErrorException(ex, "Document.message.itemInputError", "BRD"));
                }
            }
        }

        // The returned map is the only output; list data is not written into currentRecord here.
        return dataMap;
    }

    @SuppressWarnings("unchecked")
    public void addActionMessages(HttpServletRequest request, ListTypeData listData) {
        for (ListTypeItemDataRow row : listData.getDataRecordRowList()) {
            Exception validationException = row.getValidationException();
            if (validationException instanceof SmartFormException) {
                SmartFormException smartFormException = (SmartFormException) validationException;
                ActionMessages actionMessages = (ActionMessages) request
                        .getAttribute("org.apache.struts.action.ACTION_MESSAGE");
                if (actionMessages != null) {
                    try {
                        convertSmartFormException(row.getDatabaseId(), actionMessages, smartFormException);
                    } catch (Exception e) {
                        log.info("failed to show listType validation error messages", e);
                    }
                }
            }
        }
    }

    /**
     * Generate ActionMessages from SmartFormException.
     * @param databaseId long
     * @param messages ActionMessages
     * @param formException SmartFormException
     */
    private void convertSmartFormException(long databaseId, ActionMessages messages,
            SmartFormException formException) {
        // Only ActionErrorException entries become messages; any other Throwable in the map is
        // passed over.
        Map<Integer, Throwable> exceptionMap = formException.getExceptionMap();

        for (Iterator<Integer> it = exceptionMap.keySet().iterator(); it.hasNext();) {
            Integer itemId = it.next();
            Exception exception = (Exception) exceptionMap.get(itemId);
            if (exception instanceof ActionErrorException) {
                // The message key combines the row and item ids, for example "item_100001_12" for
                // item 12 in row 100001.
                messages.add("item_" + String.valueOf(databaseId) + "_" + itemId.toString(),
                        ((ActionErrorException) exception).getError());
            }
        }
    }

    /**
     * Get list inner item must input error info.
     * @param cabinet SmartCabinet
     * @param dataRecord DataRecord
     * @param dataRow ListTypeItemDataRow
     * @param account Account
     * @return List
     */
    private List<FormItem> getMustInputErrors(SmartCabinet cabinet, DataRecord dataRecord,
            ListTypeItemDataRow dataRow, Account account) {
        // Lists the row's required items whose data reports a must-input error. With a null
        // cabinet the edit permission test is skipped. The method returns null, not an empty list,
        // when no item qualifies.
        List<FormItem> mustInputErrors = null;
        for (FormItem item : getFormItems()) {
            if (item.getMustInputFlag() != 0) {
                // Required items the account cannot edit on this record are not reported.
                if (cabinet == null || item.canEditIt(account, cabinet, dataRecord)) {
                    FormItemData _data = dataRow.getDataMap().get(item.getId());
                    // Data that is missing or not an AbstractFormItemData cannot report a
                    // must-input error and is passed over.
                    if (_data != null && _data instanceof AbstractFormItemData) {
                        AbstractFormItemData data = (AbstractFormItemData) _data;
                        if (data.isMustInputError()) {
                            if (mustInputErrors == null) {
                                mustInputErrors = new ArrayList<>();
                            }
                            mustInputErrors.add(item);
                        }
                    }
                }
            }
        }
        return mustInputErrors;
    }

    /**
     * whether list inner items have input error(except must input errors and item id 9002)
     * @param listData ListTypeData
     * @return boolean
     */
    public boolean hasItemInputErrors(ListTypeData listData) {
        // Returns true at the first row that still has an error after must-input items and the
        // document title item are removed. For example, row errors on items 12 and 15, with 15 a
        // must-input item, leave item 12, so the result is true.
        for (ListTypeItemDataRow dataRow : listData.getDataRecordRowList()) {
            Exception validationException = dataRow.getValidationException();
            if (validationException instanceof SmartFormException) {
                SmartFormException smartFormException = (SmartFormException) validationException;
                Collection<Integer> itemInputErrors = smartFormException.getExceptionMap().keySet();

                // Null when the row was never checked or had no must-input errors; in that case
                // every error key takes part in the next filter.
                List<FormItem> mustInputErrorItems = dataRow.getMustInputErrors();

                if (mustInputErrorItems != null) {
                    // getId values are collected for the contains test in the predicate below; the
                    // exception map keys are compared against them.
                    final List<Long> mustInputErrorItemIds = (List<Long>) CollectionUtils.collect(mustInputErrorItems, new Transformer() {
                        @Override
                        public Object transform(Object o) {
                            return ((FormItem) o).getId();
                        }
                    });

                    itemInputErrors = CollectionUtils.select(smartFormException.getExceptionMap().keySet(), new Predicate() {
                        @Override
                        public boolean evaluate(Object itemId) {
                            return !mustInputErrorItemIds.contains(itemId);
                        }
                    });
                }

                // skip errors of item id 9002
                itemInputErrors = CollectionUtils.select(itemInputErrors, new Predicate() {
                    @Override
                    public boolean evaluate(Object itemId) {
                        int iid = ((Integer) itemId).intValue();
                        // The document title item's error never counts as an item input error.
                        return iid == Binder.DOCUMENT_TITLE_ITEM_ID ? false : true;
                    }
                });
                if (!itemInputErrors.isEmpty()) {
                    return true;
                }
            }
        }
        // False also when the list has no rows or no row holds a SmartFormException.
        return false;
    }

    /**
     * getBannerStyle.
     * @return String
     */
    @Override
    public String getBannerStyle() {
        // Fixed CSS used for this block's banner.
        return "background: url(images/brd/formdesign/bt_bg_03.gif) repeat-x top;";
    }

    /**
     * copyLayoutBlock.
     * @param form SmartForm
     * @return FormBlock
     */
    @Override
    public FormBlock copyLayoutBlock(SmartForm form) {
        // The copy is attached to the given form, and all list settings are carried over through
        // setProperties.
        ListTypeLayoutBlock _block = new ListTypeLayoutBlock(form);
        setProperties(form, _block);
        return _block;
    }

    /**
     * setProperties.
     * @param form SmartForm
     * @param _block ListTypeLayoutBlock
     */
    public void setProperties(SmartForm form, ListTypeLayoutBlock _block) {
        // The copy gets a new container id from form.getNextItemId() rather than this block's id.
        // Its cached container item is not copied, so the copy builds its own on first use. All
        // other list settings are copied verbatim.
        super.setProperties(form, _block);
        _block.setContainerItemId(form.getNextItemId());
        _block.setDeleteType(getDeleteType());
        _block.setDisplayFixedRow(getDisplayFixedRow());
        _block.setDisplayOneRowWhenNoData(isDisplayOneRowWhenNoData());
        _block.setDisplayType(getDisplayType());
        _block.setEditType(getEditType());
        _block.setAllowDelete(isAllowDelete());
        _block.setAllowEdit(isAllowEdit());
        _block.setSortType(getSortType());
    }

    @SuppressWarnings("unused")
    @Override
    public void calculateDynaChangeableItems(boolean isFirstTime, Account account, HttpFormParameters param,
            SmartCabinet cabinet, long recordId, DataRecordImpl currentRecord, DataRecordImpl record,
            Map<FormItem, Object> baseCurrentValueMap, Map<FormItem, Object> baseLookupValueMap,
            boolean updateAll, boolean calcEditableDyna, Collection<FormItem> targetItems) throws Exception {
        // Returns early for an explicitly empty target collection, or when no inner item is
        // auto-calculated. A null targetItems means all inner items are candidates, as the &&
        // binds before ||.
        if (targetItems != null && targetItems.isEmpty()
                || !containsDynaChangeableItem()) {
            return;
        }
        List<DynaChangeableItems> dynaContextList = Lists.newArrayList();
        AbstractFormItem triggerItem = null;
        if (param != null && param.getHttpServletRequest() != null) {
            HttpServletRequest req = param.getHttpServletRequest();
            // The trigger comes from the request attribute "triggerItem". It is dropped when its
            // form lives in another base directory than the cabinet's form, so it then influences
            // nothing below.
            triggerItem = (AbstractFormItem) req.getAttribute("triggerItem");

            if (triggerItem != null) {
                AbstractFormItem absTriggerItem = triggerItem;
                if (!cabinet.getForm().getBaseDirectory().equals(absTriggerItem.getForm().getBaseDirectory())) {
                    triggerItem = null;
                }
            }
        }

        // Stays -1 unless the trigger identifies a row, and listTriggerRowNo is set only for a row
        // whose database id equals it.
        long innerListTriggerRowDbId = -1;
        boolean addListRow = false;
        boolean removeListRow = false;
        if (triggerItem != null) {
            HttpServletRequest request = param.getHttpServletRequest();
            if (SmartdbUtil.isListTypeItem(triggerItem)
                    && triggerItem.getId() == getContainerItemId()) {
                String addListRowParam = request.getParameter("addListRow");
                if (!StringUtils.isEmpty(addListRowParam)) {
                    addListRow = true;
                    innerListTriggerRowDbId = Long.parseLong(addListRowParam.split(",")[1]);
                }
                String removeListRowParam = request.getParameter("removeListRow");
                if (!StringUtils.isEmpty(removeListRowParam)) {
                    removeListRow = true;
                }
            } else {
                // The trigger is an inner item of this block. The row id is the part of itemName
                // before the first underscore minus its first character; for example, "x100002_15"
                // gives 100002.
                if (triggerItem.getBlock().getId() == getId()) {
                    String triggerItemName = request.getParameter("itemName");
                    innerListTriggerRowDbId = Long.valueOf(triggerItemName.split("_")[0].substring(1));
                }
            }
        }

        // Rows are read from record, the record being built, not from currentRecord.
        ListTypeData listData = (ListTypeData) record.getData(getContainerItem());
        List<ListTypeItemDataRow> dataRowList = listData.getDataRecordRowList();
        int listTriggerRowNo = -1;

        for (int i = 0; i < dataRowList.size(); i++) {
            ListTypeItemDataRow row = dataRowList.get(i);
            // Each row works on copies of the base maps, so one row's values do not leak into
            // another row's context.
            Map<FormItem, Object> currentValueMap = Maps.newHashMap(baseCurrentValueMap);
            Map<FormItem, Object> lookupValueMap = Maps.newHashMap(baseLookupValueMap);
            Map<Integer, AbstractFormItemData> dataMap = row.getDataMap();
            for (FormItem item : getFormItems()) {
                FormItemData data = dataMap.get(item.getId());
                // Trigger items store their generic value, and only when it is non-null; other
                // items store their raw row data. DataRecordSource items also go into the lookup
                // map when a cabinet is present.
                if (item instanceof DynaChangeableTriggerItem) {
                    Object objValue = ((DynaChangeableTriggerItem) item).genericValueOf(data);
                    if (objValue != null) {
                        currentValueMap.put(item, objValue);
                    }
                } else {
                    currentValueMap.put(item, data);
                }
                if (item instanceof DataRecordSource) {
                    if (lookupValueMap != null && cabinet != null) {
                        lookupValueMap.put(item, data);
                    }
                }
            }
            // One context per row, each with its own empty result map. The contexts are stored in
            // row order, so index i in dynaContextList matches index i in dataRowList.
            DynaChangeableItems items = new DynaChangeableItems();
            items.setCabinet(cabinet);
            items.setRecordId(recordId);
            items.setTriggerItem(triggerItem);
            items.setCurrentValueMap(currentValueMap);
            items.setLookupValueMap(lookupValueMap);
            items.setDynaChangeableResultMap(new HashMap<FormItem, Object>());
            items.setForceUpdateFlag(updateAll);
            // Remembers the list index of the row the trigger belongs to, which the add-row and
            // same-row rules below use.
            if (row.getDatabaseId() == innerListTriggerRowDbId) {
                listTriggerRowNo = i;
            }
            items.setListRowDbId(row.getDatabaseId());
            dynaContextList.add(items);
        }
        // Builds the subgraph that ends at the auto-calculated target items. When it has cycles,
        // the cyclic items are removed and kept aside, filtered to auto-calculated items; they are
        // appended after the ordered list and are never calculated.
        FormItemGraph graph = cabinet.getGraph();
        // 取得计算目标项目结合的顺序并进行计算
        ImmutableList<FormItem> targetItemList = FluentIterable.from(targetItems != null ? targetItems : getFormItems())
                .filter(new com.google.common.base.Predicate<FormItem>() {
                    @Override
                    public boolean apply(FormItem item) {
                        return ReferenceUtil.isAutoCalculateItem(item);
                    }
                })
                .toList();
        FormItemGraph calTargetGraph = graph.getSubGraphByEndVertices(targetItemList);
        // Stays empty when no cycle is detected, so the cycle checks below match nothing.
        List<FormItem> cycleItemList = Lists.newArrayList();
        if (calTargetGraph.detectCycles()) {
            cycleItemList = calTargetGraph.deleteCyclicItems();
            cycleItemList = FluentIterable.from(cycleItemList)
                    .filter(new com.google.common.base.Predicate<FormItem>() {
                        @Override
                        public boolean apply(FormItem item) {
                            return ReferenceUtil.isAutoCalculateItem(item);
                        }
                    })
                    .toList();
        }
        List<FormItem> calTargetList = calTargetGraph.getCalculateOrderList();
        // 延迟计算
        calTargetList.addAll(cycleItemList);
        for (FormItem item : calTargetList) {
            AbstractFormItem _item = (AbstractFormItem) item;
            /*
             * 处理List Container内的项目，处理单行内的计算及赋值 或者 使用外部单项项目
             */
            boolean isListInnerItem = _item.getBlock().getId() == getId();
            // Only inner items of this block and outer simple items are handled; any other item in
            // the order is skipped.
            if (isListInnerItem || SmartdbUtil.isOuterSimpleItem(_item)) {
                for (int i = 0; i < dynaContextList.size(); i++) {
                    DynaChangeableItems items = dynaContextList.get(i);
                    ListTypeItemDataRow dataRow = dataRowList.get(i);
                    SmartFormException formException = (SmartFormException) dataRow.getValidationException();
                    // The row's error set is created on demand so the adds below always have a
                    // target.
                    if (formException == null) {
                        formException = new SmartFormException();
                        dataRow.setValidationException(formException);
                    }
                    Object value = items.getCurrentValueMap().get(_item);
                    boolean setDocInit = false;
                    boolean doCal = true;
                    // 出现计算循环时，不计算
                    if (cycleItemList.contains(_item)) {
                        doCal = false;
                    } else {
                        // Non-cyclic items that are not editable are always calculated. Editable
                        // items are skipped unless one of the following cases applies, checked in
                        // this order.
                        if (_item.isAllowEdit()) {
                            doCal = false;
                            Set<Integer> forceRecalItems = (Set<Integer>) DynaChangeHandler.getParam("forceRecalItems");
                            /*
                             * DynaChangeableLabel根据系统默认配置值，数据为空时继续计算
                             */
                            if (_item instanceof DynaChangeableLabelItem
                                    && Application.getHibikiApplication().getSystemDefault()
                                            .defaultBoolean("hibiki.brd.dynaChangeableLabelItem.recalculateByEmpty", true)
                                    && (value == null || StringUtils.isEmpty(value.toString()))) {
                                doCal = true;
                            } else if (ReferenceUtil.isDocumentInit()) {
                                doCal = _item.isDoCalculateOnInit();
                            } else if (forceRecalItems != null && forceRecalItems.contains(_item.getId())) {
                                doCal = true;
                            } else if (ReferenceUtil.isAjaxDynaRefresh() && triggerItem != null) {
                                // During an ajax refresh triggered inside this block, with the
                                // item also inside this block, the decision is made per row. In
                                // the plain same-row case, rows other than the trigger row keep
                                // doCal false.
                                if (triggerItem.getBlock().getId() == getId()
                                        && isListInnerItem) {
                                    if (addListRow) {
                                        // 新增行
                                        if (listTriggerRowNo == i) {
                                            // 新增行的计算基于是否首次执行文档
                                            doCal = _item.isDoCalculateOnInit();
                                            setDocInit = doCal;
                                        } else {
                                            // 其他行的计算，依赖于触发项目可影响目标项目
                                            doCal = graph.isConnected(triggerItem, _item);
                                        }
                                    } else if (removeListRow) {
                                        // 删除行：其他行的计算，依赖于触发项目可影响目标项目
                                        doCal = graph.isConnected(triggerItem, _item);
                                    } else {
                                        // 基于触发项所在List的行，如果触发项目即为该计算项则依赖于forceRefresh，否则依赖于触发项目可影响目标项目
                                        if (listTriggerRowNo == i) {
                                            if (triggerItem.getId() == _item.getId()) {
                                                // forceRefresh的后续计算
                                                doCal = param.getHttpServletRequest().getParameter("forceRefresh") != null;
                                            } else {
                                                doCal = graph.isConnected(triggerItem, _item);
                                            }
                                        }
                                    }
                                } else {
                                    // A trigger outside this block, or an outer item, applies the
                                    // same rule to every row: itself only on forceRefresh,
                                    // otherwise when the graph connects trigger and item.
                                    if (triggerItem.getId() == _item.getId()) {
                                        // forceRefresh的后续计算
                                        doCal = param.getHttpServletRequest().getParameter("forceRefresh") != null;
                                    } else {
                                        doCal = graph.isConnected(triggerItem, _item);
                                    }
                                }
                            }
                        }
                    }
                    // Clears this item's previous error in the row before recomputing, so only the
                    // new outcome is left.
                    formException.getExceptionMap().remove(_item.getId());
                    AbstractFormItemData _data = null;
                    // Document-init mode is switched on only for this one calculation; the finally
                    // block switches it off even when the calculation throws.
                    if (setDocInit) {
                        // 新增行的计算时开启docInit状态
                        ReferenceUtil.setDocumentInit();
                    }
                    Map<FormItem, Object> listRowResultMap = items.getDynaChangeableResultMap();
                    try {
                        if (doCal) {
                            // Editable auto-calculated items use calcEditableDyna as their
                            // force-update flag, all others use updateAll.
                            boolean realUpdateAll = ReferenceUtil.isEditabeAutoCalculateItem(_item)
                                    ? calcEditableDyna : updateAll;
                            _data = (AbstractFormItemData) ((DynaChangeableItem) _item).getDynamicChangeResult(cabinet, recordId, triggerItem,
                                    items.getCurrentValueMap(), items.getLookupValueMap(), listRowResultMap, realUpdateAll);
                        } else {
                            // Without calculation, empty data is filled from the row's current
                            // value when that value is non-empty. SelectInputItem data is set as
                            // text, others through setGenericValue.
                            _data = _item.createEmptyData(items.getCabinet().getDatabase());
                            if (value != null && !StringUtils.isEmpty(value.toString())) {
                                if (_item instanceof SelectInputItem) {
                                    ((TextData) _data).setValue(value.toString());
                                } else {
                                    _data.setGenericValue(value);
                                }
                            }
                        }

                        // An editable auto-calculated number item whose value is not a valid
                        // number gets a string-input error.
                        if (_data instanceof NumberData
                                && ReferenceUtil.isAutoCalculateItem(_item)
                                && _item.isAllowEdit()
                                && !((NumberData) _data).isValid()) {
                            formException.add(_item.getId(), new ActionErrorException(
                                    "smartcab.error.item.Number.stringInput", "CAB"));
                        }
                        // During an ajax refresh, cyclic items report a looped reference error.
                        if (ReferenceUtil.isAjaxDynaRefresh() && cycleItemList.contains(_item)) {
                            formException.add(_item.getId(), new ActionErrorException(
                                    "smartcab.item.DynaChangeableLabel.message.itemRefLooped", "CAB"));
                        }
                    } catch (Throwable e) {
                        // Without request parameters every failure is simply recorded. Otherwise
                        // the previous value is looked up, for list inner items by member id in
                        // the current record's list, and the failure type decides between keeping
                        // that value and recording an error.
                        if (param == null) {
                            formException.add(_item.getId(), e);
                        } else {
                            AbstractFormItemData previousData = null;
                            if (currentRecord != null) {
                                if (isListInnerItem) {
                                    ListTypeData curListData = (ListTypeData) currentRecord.getData(getContainerItem());
                                    previousData = (AbstractFormItemData) curListData.getMemberData(dataRow.getMemberId(), item.getId());
                                } else {
                                    previousData = (AbstractFormItemData) currentRecord.getData(_item.getId());
                                }
                            }

                            if (e instanceof IgnoreableException) {
                                _data = previousData;
                            } else {
                                if (e instanceof LookupException) {
                                    switch (((LookupException) e).getErrorCode()) {
                                        // Lookup error codes 10 and 11 keep the previous data
                                        // instead of recording an error.
                                        case 10:
                                        case 11:
                                            // ignore these errors and keep the previous data
                                            _data = previousData;
                                            break;

                                        default:
                                            formException.add(_item.getId(), ((LookupException) e).getActionErrorException());
                                            break;
                                    }

                                } else if (e instanceof ActionErrorException) {
                                    // An ActionErrorException is recorded only when the request
                                    // carries a selector event or func is itemControl; otherwise
                                    // it is dropped silently.
                                    String event = param.getSelector().getEvent();
                                    if ((event != null && event.length() > 0)
                                            || "itemControl".equals(param.getParameter("func"))) {
                                        formException.add(_item.getId(), e);
                                    }
                                } else if (e instanceof NumberFormatException) {
                                    // A number format failure records a NaN error and resets the
                                    // item to fresh data; number data is given an empty value.
                                    ActionErrorException e2 = new ActionErrorException(
                                            "smartcab.error.item.DynaChangeableLabel.NaNType", "CAB");
                                    formException.add(_item.getId(), e2);
                                    _data = _item.createNewDataObject(cabinet.getDatabase(), null);
                                    if (_data instanceof NumberData) {
                                        ((NumberData) _data).setGenericValue("");
                                    }
                                } else if (e instanceof RhinoException) {
                                    // A script failure is reported as an invalid expression, with
                                    // the item id as the message argument.
                                    ActionErrorException e2 = new ActionErrorException(
                                            "smartcab.error.item.DynaChangeableLabel.invalidExpression",
                                            "CAB", new Integer(_item.getId()));
                                    formException.add(_item.getId(), e2);
                                } else {
                                    formException.add(_item.getId(), e);
                                }
                            }
                            // After a failure the item always ends with some data: the previous
                            // value or empty data. An item with no error, a must-input flag and an
                            // empty text is then marked as a must-input error.
                            if (_data == null) {
                                _data = _item.createEmptyData(items.getCabinet().getDatabase());
                            }
                            if (formException.getExceptionMap().get(_item.getId()) == null
                                    && _item.getMustInputFlag() != 0
                                    && StringUtils.isEmpty(_data.toString())) {
                                _data.checkMustInputError();
                            }

                        }
                    } finally {
                        if (setDocInit) {
                            ReferenceUtil.clearDocumentInit();
                        }
                    }
                    // The first result stored for an item in a row's result map stays there; later
                    // calculations in the same row read it as the item's value.
                    if (_data != null && !listRowResultMap.containsKey(_item)) {
                        listRowResultMap.put(_item, _data);
                    }

                    if (isListInnerItem) {
                        if (_data != null) {
                            // checkData is skipped when there are no request parameters or func is
                            // itemControl.
                            if (param != null
                                    && !"itemControl".equals(param.getParameter("func"))) {
                                _item.checkData(_data);
                            }
                            // The signature ties the result to this row's database id and the
                            // record id passed in, and the data's own validation error is added to
                            // the row's errors.
                            _data.setSignature(Long.valueOf(dataRow.getDatabaseId()).longValue(), recordId,
                                    item.getId(), item.getDefId());
                            if (_data.getValidationException() != null) {
                                formException.add(item.getId(), _data.getValidationException());
                            }

                            dataRow.getDataMap().put(_data.getItemId(), _data);
                        }

                        // remove item form Exception when not allow edit or display
                        if (formException.getExceptionMap().containsKey(_item.getId())
                                && cabinet != null && account != null) {
                            if (record.getRecordId() == 0) {
                                if (!_item.canCreateIt(account, cabinet) || !_item.isDisplayableFor(DisplayView.ADD)) {
                                    if (_data != null) {
                                        _data.clearMustInputError();
                                    }
                                    formException.getExceptionMap().remove(_item.getId());
                                }
                            } else {
                                if (!_item.canEditIt(account, cabinet, currentRecord) || !_item.isDisplayableFor(DisplayView.EDIT)) {
                                    if (_data != null) {
                                        _data.clearMustInputError();
                                    }
                                    formException.getExceptionMap().remove(_item.getId());
                                }
                            }
                        }
                    } else {
                        // Outer simple item results go straight to the record, and no error for
                        // them stays in the row.
                        record.putData(_data);
                        formException.getExceptionMap().remove(_item.getId());
                    }

                }

            }
        }
        // On the first request every row's errors are cleared, so the roll-up below finds none and
        // nothing is thrown.
        if (isFirstTime) {// clear error exception when is first time
            for (ListTypeItemDataRow row : listData.getDataRecordRowList()) {
                SmartFormException formException = (SmartFormException) row.getValidationException();
                if (formException != null) {
                    formException.getExceptionMap().clear();
                }
            }
        }

        // The list is reset to valid and then rebuilt from row errors, using the same roll-up as
        // parseHttpFormParameters.
        listData.setValidFlag(true);
        listData.setValidationException(null);

        // check ListItem inner item must Input error.
        for (ListTypeItemDataRow dataRow : dataRowList) {
            Exception ex = dataRow.getValidationException();
            if (ex != null && ex instanceof SmartFormException
                    && ((SmartFormException) ex).size() > 0) {
                List<FormItem> mustInputErrors = getMustInputErrors(cabinet, currentRecord, dataRow, account);

                dataRow.setMustInputErrors(mustInputErrors);
                if (mustInputErrors != null && mustInputErrors.size() > 0) {
                    listData.checkMustInputError();
                }
                listData.setValidFlag(false);
                listData.setValidationException(new ActionErrorException(
                        ex, "Document.message.itemInputError", "BRD"));
            }
        }

        // 抛出错误。
        Exception exception = listData.getValidationException();
        // Callers receive the wrapped list exception whenever any row still holds an error after
        // recalculation.
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * True when at least one inner item is auto-calculated; both calculation and JSON output
     * return early otherwise.
     */
    private boolean containsDynaChangeableItem() {
        for (FormItem item : getFormItems()) {
            if (ReferenceUtil.isAutoCalculateItem(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setItemControlResultInfo(JSONArray dynaCalculateItemList, Binder binder, DataRecord record) throws Exception {
        if (!containsDynaChangeableItem()) {
            return;
        }
        SmartCabinet cabinet = binder.getSmartCabinet();
        HttpServletRequest request = SessionValidator.getRequestContext();
        ListTypeItem listItem = (ListTypeItem) getContainerItem();
        ListTypeData listData = (ListTypeData) record.getData(listItem);
        List<ListTypeItemDataRow> dataRowList = listData.getDataRecordRowList();
        for (ListTypeItemDataRow row : dataRowList) {
            Map<Integer, AbstractFormItemData> dataMap = row.getDataMap();
            SmartFormException formException = (SmartFormException) row.getValidationException();
            for (FormItem item : getFormItems()) {
                if (!ReferenceUtil.isAutoCalculateItem(item)) {
                    continue;
                }
                JSONObject jsonDynaItem = new JSONObject();

                if (request != null) {
                    // When the request names the target item ids for this cabinet and this item is
                    // not among them, the entry carries removeFlag true; without that attribute no
                    // removeFlag is added.
                    Set<Integer> targetItemIds = (Set<Integer>) request.getAttribute("responseTargetItemIds_"
                            + cabinet.getId());
                    if (targetItemIds != null
                            && !targetItemIds.contains(item.getId())) {
                        jsonDynaItem.put("removeFlag", true);
                    }
                }
                jsonDynaItem.put("itemName", item.getHtmlFormName(row.getDatabaseId()));
                String strValue = "";
                FormItemData data = dataMap.get(item.getId());
                // An item without data in this row gets no entry, even though removeFlag and
                // itemName were already put on the discarded object.
                if (data == null) {
                    continue;
                }
                if (item instanceof DynaChangeableLabelItem) {
                    DynaChangeableLabelItem labelItem = (DynaChangeableLabelItem) item;
                    switch (labelItem.getDataType()) {
                        // Data type 1 is read as NumberData: editable labels send the raw string,
                        // others the formatted number. Every other type sends the data's text.
                        case 1:
                            if (labelItem.isAllowEdit()) {
                                strValue = ((NumberData) data).getStrValue();
                            } else {
                                strValue = labelItem.formatNumber(((NumberData) data).getValue());
                            }
                            break;
                        default:
                            strValue = (data != null) ? data.toString() : "";
                            break;
                    }

                    jsonDynaItem.put("blockId", getId());
                    jsonDynaItem.put("value", strValue);
                } else {
                    JSONObject json = data.toJSONObject();
                    // When the data gives no JSON, the entry still carries itemName, binderId and
                    // any error, but no value fields.
                    if (json != null) {
                        jsonDynaItem.put("jsonDataStr", json);
                        jsonDynaItem.put("itemtype", item.getTypeDescriptor());
                        jsonDynaItem.put("allowEdit", ((AbstractFormItem) item).isAllowEdit());
                        jsonDynaItem.put("blockId", getId());
                        jsonDynaItem.put("blockType", "ListTypeLayoutBlock");
                        if (request != null) {
                            jsonDynaItem.put("forceRefresh", request.getParameter("forceRefresh") != null);
                            jsonDynaItem.put("triggerItemName", request.getParameter("itemName"));
                        }

                    }
                }
                jsonDynaItem.put("binderId", binder.getId());
                Throwable error = formException.getExceptionMap().get(item.getId());
                // Must-input errors are not sent as an error text; any other error, including
                // non-Action exceptions, sends its localized message.
                if (error != null
                        && (!(error instanceof ActionErrorException)
                        || !"smartcab.error.item.all.mustInput".equals(((ActionErrorException) error).getKey()))) {
                    jsonDynaItem.put("error", error.getLocalizedMessage());
                }
                dynaCalculateItemList.put(jsonDynaItem);
            }
        }
    }

    /**
     * Collects the ids of items in the upper and then the lower fixed block, skipping missing
     * blocks and items with id 0. The result is an immutable list.
     */
    public List<Integer> getFixedRowItemIDs() {
        List<FormItem> fixedItems = Lists.newArrayList();
        FormBlock upperFixedBlock = getUpperFixedBlock();
        FormBlock lowerFixedBlock = getLowerFixedBlock();
        if (upperFixedBlock != null) {
            fixedItems.addAll(upperFixedBlock.getFormItems());
        }
        if (lowerFixedBlock != null) {
            fixedItems.addAll(lowerFixedBlock.getFormItems());
        }

        ImmutableList<Integer> itemIds = FluentIterable.from(fixedItems)
                .filter(new com.google.common.base.Predicate<FormItem>() {
                    @Override
                    public boolean apply(@Nullable FormItem input) {
                        return input.getId() != 0;
                    }
                })
                .transform(new Function<FormItem, Integer>() {
                    @Override
                    public Integer apply(FormItem input) {
                        return input.getId();
                    }
                })
                .toList();
        return itemIds;
    }

    /**
     * Read by marshalizeBlock and copied by setProperties.
     */
    public boolean isDisplayOneRowWhenNoData() {
        return displayOneRowWhenNoData;
    }

    public void setDisplayOneRowWhenNoData(boolean displayOneRowWhenNoData) {
        this.displayOneRowWhenNoData = displayOneRowWhenNoData;
    }

}
