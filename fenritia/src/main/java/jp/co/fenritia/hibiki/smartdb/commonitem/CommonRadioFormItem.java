/*
 * A radio form item marked as a common item, whose settings are copied onto ordinary RadioItem
 * instances. Shared bookkeeping (data key, dates, accounts, the inherit list and the common
 * fields) lives in a CommonFormItemDelegator, and this class adds columns and options on top.
 * Settings travel as JSON: getProperties writes them, setPropertiesFromJSON merges them back under
 * a MergeMode, and fromJSONArray and toJSONArray convert the option map. applyProperties then
 * pushes values onto a target RadioItem, copying each one that is inherited or that the target
 * still holds at a particular value.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonRadioFormItem extends RadioItem implements CommonFormItem {
    @Override
    public String getDataKey() { return delegator.getDataKey(); }
    @Override
    public void setDataKey(final String dataKey) { delegator.setDataKey(dataKey); }
    @Override
    public Date getLastUpdDate() { return delegator.getLastUpdDate(); }
    @Override
    public void setLastUpdDate(final Date lastUpdDate) { delegator.setLastUpdDate(lastUpdDate); }
    @Override
    public Account getLastUpdAccount() { return delegator.getLastUpdAccount(); }
    @Override
    public Date getRegDate() { return delegator.getRegDate(); }
    @Override
    public void setRegDate(final Date regDate) { delegator.setRegDate(regDate); }
    @Override
    public Account getRegAccount() { return delegator.getRegAccount(); }
    @Override
    public List<String> getInherit() { return delegator.getInherit(); }
    private void setInherit(final List<String> inherit) { delegator.setInherit(inherit); }

    /**
     * Owns the shared state that every delegating accessor above reads; assigned once in the
     * constructor.
     */
    private final CommonFormItemDelegator delegator;
    public CommonRadioFormItem() {
        // Default inherit list; when columns or options are in it, applyProperties overwrites the
        // target's value unconditionally.
        final List<String> defaultInherit = Lists.<String>newArrayList(
                "handle", "title", "titleStyle", "titleDecorator",
                "description", "descriptionStyle", "descriptionDecorator",
                "bgColor", "halign",
                "mustInputFlag",
                "columns", "options"
        );
        delegator = new CommonFormItemDelegator(this);
        delegator.setInherit(defaultInherit);
    }
    @Override
    public JSONObject getProperties() {
        final JSONObject json = delegator.getProperties();
        final int columns = getColumns();
        // A columns value of 0 is not written, so it reads back as absent rather than as 0.
        if (columns != 0) { json.put("columns", columns); }
        if (!getOptionMap().isEmpty()) { json.put("options", toJSONArray(getOptionMap())); }
        return json;
    }
    @Override
    public void setPropertiesFromJSON(final JSONObject json, final MergeMode mode) {
        final List<String> mandatory;
        // An explicit comma list under "mandatory" wins; failing that, "inherit" both replaces
        // this item's inherit list and serves as the mandatory list; otherwise nothing is
        // mandatory. StringUtils.split drops empty pieces, so "title,,options" gives [title,
        // options].
        if (json.has("mandatory")) {
            mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
        } else if (json.has("inherit")) {
            setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
            mandatory = getInherit();
        } else {
            mandatory = ImmutableList.of();
        }
        // Common fields merge first through the delegator; CommonItemUtils then decides from
        // mandatory and mode whether the JSON's columns and options overwrite the current ones.
        delegator.setPropertiesFromJSON(json, mode);
        CommonItemUtils.mergeInt(this, "columns", json, mandatory, mode);
        CommonItemUtils.mergeOptionMap(this, "options", json, mandatory, mode);
    }
    @Override
    public void setProperties(final CommonDataItem dataItem, final MergeMode mode) {
        // The data key is always taken; Recommend fills handle and title only when they are empty,
        // All overwrites them, and other modes leave them. A data item without JSON properties
        // stops after this step.
        setDataKey(dataItem.getDataKey());
        if (mode == MergeMode.Recommend) {
            if (StringUtils.isEmpty(getHandle())) { setHandle(dataItem.getDataKey()); }
            if (StringUtils.isEmpty(getTitle())) { setTitle(dataItem.getName()); }
        } else if (mode == MergeMode.All) {
            setHandle(dataItem.getDataKey());
            setTitle(dataItem.getName());
        }
        final JSONObject json = dataItem.getProperties();
        if (json == null) { return; }
        setPropertiesFromJSON(json, mode);
    }
    @Override
    public void setProperties(final JSONObject json) {
        // Plain assignment with no merge rules: each key present in the JSON replaces the current
        // value, and absent keys leave it alone.
        if (json.has("expression")) { setExpression(json.getString("expression")); }
        if (json.has("options"))    { setOptionMap(fromJSONArray(json.getJSONArray("options"))); }
        if (json.has("columns"))    { setColumns(json.getInt("columns")); }
    }
    public static Map<Integer, Choice> fromJSONArray(final JSONArray jsonArray) {
        // LinkedHashMap keeps the array's order; entries are keyed by id, so a repeated id
        // replaces the earlier Choice but keeps its position.
        final Map<Integer, Choice> optionMap = Maps.newLinkedHashMap();
        for (final Object object : jsonArray.toArray()) {
            // Each element must be a JSON object, or the cast fails.
            JSONObject json = (JSONObject) object;
            final Choice option = new Choice();
            if (json.has("id"))          { option.setId          (json.getInt    ("id")); }
            if (json.has("name"))        { option.setName        (json.getString ("name")); }
            if (json.has("order"))       { option.setOrder       (json.getInt    ("order")); }
            if (json.has("defaultFlag")) { option.setDefaultFlag (json.getBoolean("defaultFlag")); }
            if (json.has("disabled"))    { option.setDisabled    (json.getBoolean("disabled")); }
            if (json.has("description")) { option.setDescription (json.getString ("description")); }

            optionMap.put(option.getId(), option);
        }
        return optionMap;
    }
    public static JSONArray toJSONArray(final Map<Integer, Choice> optionMap) {
        final JSONArray jsonArray = new JSONArray();
        for (final Choice option : optionMap.values()) {
            final JSONObject json = new JSONObject();
            json.put("id",          option.getId());
            json.put("name",        option.getName());
            json.put("order",       option.getOrder());
            json.put("defaultFlag", option.isDefaultFlag());
            json.put("disabled",    option.isDisabled());
            final String description = option.getDescription();
            // Description is left out when null or empty; every other field is always written, in
            // the map's iteration order.
            if (StringUtils.isNotEmpty(description)) { json.put("description", description); }
            jsonArray.put(json);
        }
        return jsonArray;
    }
    @Override
    public CommonRadioFormItem asAbstractFormItem() { return this; }
    @Override
    public void applyProperties(final AbstractFormItem abstractFormItem) {
        ActionErrorException ae = null;

        final RadioItem item = (RadioItem) abstractFormItem;
        item.setCommonItemId(getId());

        final Collection<String> inherits = getInherit();

        delegator.applyProperties(abstractFormItem);

        // Columns are copied when inherited or when the target's value is 3; otherwise the target
        // keeps its own.
        if (inherits.contains("columns") || item.getColumns() == 3)   { item.setColumns(getColumns()); }

        // Options are copied when inherited or when the target has none, but an empty map here
        // never clears the target's options.
        if (inherits.contains("options") || item.getOptionMap().isEmpty()) {
            final Map<Integer, Choice> optionMap = getOptionMap();
            if (!optionMap.isEmpty()) { item.setOptionMap(optionMap); }
        }

        if (ae != null) { throw ae; }
    }
    @Override
    public void setProperties(final HttpFormParameters params) {
        super.setProperties(params, null, false);
        final String[] array = params.getParameterValues("inherit");
        // Repeated "inherit" values are joined and split again, so ["title,options", "columns"]
        // becomes [title, options, columns]; a missing parameter gives an empty list.
        setInherit(Lists.<String>newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array == null ? new String[0] : array))));
    }
    @Override
    public boolean isCommonItem() { return true; }
    @Override
    public void initSession(final HttpFormParameters params) { }
    @Override
    public void setLastUpdAccountId(final int lastUpdAccountId) { delegator.setLastUpdAccountId(lastUpdAccountId); }
    @Override
    public void setRegAccountId(final int regAccountId) { delegator.setRegAccountId(regAccountId); }
}
