/*
 * A select form item marked as a common item, whose settings are copied onto ordinary SelectItem
 * instances. A CommonFormItemDelegator holds the shared bookkeeping and common fields, while this
 * class handles the option map and the blank-option flag. JSON is the exchange format:
 * getProperties writes it, setPropertiesFromJSON merges it under a MergeMode, and
 * setProperties(JSONObject) assigns from it directly. applyProperties pushes the values onto a
 * target SelectItem according to the inherit list and the target's current state.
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
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonSelectFormItem extends jp.co.fenritia.insuite.smartcab.impl.SelectItem implements CommonFormItem {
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
     * Assigned once in the constructor; every delegating accessor above depends on it.
     */
    private final CommonFormItemDelegator delegator;
    public CommonSelectFormItem() {
        // Default inherit list; when options or haveBlankOption are in it, applyProperties
        // overwrites the target's value unconditionally.
        final List<String> defaultInherit = Lists.<String>newArrayList(
                "handle", "title", "titleStyle", "titleDecorator",
                "description", "descriptionStyle", "descriptionDecorator",
                "bgColor", "halign",
                "mustInputFlag",
                "options", "haveBlankOption"
        );

        delegator = new CommonFormItemDelegator(this);
        delegator.setInherit(defaultInherit);
    }
    @Override
    public JSONObject getProperties() {
        final JSONObject json = delegator.getProperties();
        if (!getOptionMap().isEmpty()) { json.put("options", toJSONArray(getOptionMap())); }
        final boolean haveBlankOption = isHaveBlankOption();
        // The flag is written only when true, so false reads back as absent.
        if (haveBlankOption){ json.put("haveBlankOption", haveBlankOption); }
        return json;
    }
    @Override
    public void setPropertiesFromJSON(final JSONObject json, final MergeMode mode) {
        final List<String> mandatory;
        // Same selection as in the radio item: "mandatory" wins; otherwise "inherit" replaces this
        // item's inherit list and doubles as the mandatory list; otherwise the list is empty.
        if (json.has("mandatory")) {
            mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
        } else if (json.has("inherit")) {
            setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
            mandatory = getInherit();
        } else {
            mandatory = ImmutableList.of();
        }
        // Delegator fields merge first; CommonItemUtils then applies options and haveBlankOption
        // under the same mandatory list and mode.
        delegator.setPropertiesFromJSON(json, mode);
        CommonItemUtils.mergeOptionMap(this, "options", json, mandatory, mode);
        CommonItemUtils.mergeBoolean(this, "haveBlankOption", json, mandatory, mode);
    }
    @Override
    public void setProperties(final CommonDataItem dataItem, final MergeMode mode) {
        // The data key is always copied; Recommend fills only an empty handle or title, and All
        // overwrites both. Without JSON properties the method ends after that.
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
        // Direct assignment: only keys present in the JSON are set, and options replace the whole
        // map.
        if (json.has("expression"))      { setExpression(json.getString("expression")); }
        if (json.has("haveBlankOption")) { setHaveBlankOption(json.getBoolean("haveBlankOption")); }
        if (json.has("options"))         { setOptionMap(fromJSONArray(json.getJSONArray("options"))); }
    }
    public static Map<Integer, Choice> fromJSONArray(final JSONArray jsonArray) {
        // Unlike the radio item, this uses a HashMap, so the array order is lost and toJSONArray
        // later emits options in the map's iteration order; a repeated id keeps only the last
        // Choice.
        final Map<Integer, Choice> optionMap = Maps.newHashMap();
        for (final Object object : jsonArray.toArray()) {
            // A non-object element makes the cast fail.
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
            json.put("id", option.getId());
            json.put("name", option.getName());
            json.put("order", option.getOrder());
            json.put("defaultFlag", option.isDefaultFlag());
            json.put("disabled", option.isDisabled());
            final String description = option.getDescription();
            // Description is omitted when null or empty; all other fields are always written.
            if (StringUtils.isNotEmpty(description)) { json.put("description", description); }
            jsonArray.put(json);
        }
        return jsonArray;
    }
    @Override
    public CommonSelectFormItem asAbstractFormItem() { return this; }
    @Override
    public void applyProperties(final AbstractFormItem abstractFormItem) {
        ActionErrorException ae = null;

        final SelectItem item = (SelectItem) abstractFormItem;
        // The target records which common item it came from.
        item.setCommonItemId(getId());

        final Collection<String> inherits = getInherit();

        delegator.applyProperties(abstractFormItem);

        // Options are copied when inherited or when the target has none; an empty map here never
        // clears the target.
        if (inherits.contains("options") || item.getOptionMap().isEmpty()) {
            final Map<Integer, Choice> optionMap = getOptionMap();
            if (!optionMap.isEmpty()) { item.setOptionMap(optionMap); }
        }
        // The flag is copied when inherited or when the target's flag is false, so a target
        // already set to true keeps true unless the flag is inherited.
        if (inherits.contains("haveBlankOption") || !item.isHaveBlankOption()) { item.setHaveBlankOption(isHaveBlankOption()); }

        if (ae != null) { throw ae; }
    }
    @Override
    public void setProperties(final HttpFormParameters params) {
        super.setProperties(params, null, false);
        final String[] array = params.getParameterValues("inherit");
        // Every "inherit" value is joined with commas and split again, dropping empty pieces; no
        // parameter gives an empty list.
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
