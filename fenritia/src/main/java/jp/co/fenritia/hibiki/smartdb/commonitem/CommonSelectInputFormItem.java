/*
 * A SelectInputItem marked as a common item, whose settings are copied onto ordinary
 * SelectInputItem instances. A CommonFormItemDelegator holds the shared bookkeeping, and this
 * class adds options, size and enableLength while keeping their string forms (strSize,
 * strEnableLength) in step with the numbers. Options are converted with CommonRadioFormItem's
 * helpers, so their JSON array order is kept. applyProperties copies each value onto a target when
 * it is inherited or when the target holds a particular value.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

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
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class CommonSelectInputFormItem extends SelectInputItem implements CommonFormItem {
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
    /**
     * Public here, unlike in the radio and select items, so outside code may replace the inherit
     * list directly.
     */
    public void setInherit(final List<String> inherit) { delegator.setInherit(inherit); }

    private final CommonFormItemDelegator delegator;
    public CommonSelectInputFormItem() {
        // Default inherit list; when options, size or enableLength are in it, applyProperties
        // overwrites the target's value unconditionally.
        final List<String> defaultInherit = Lists.<String>newArrayList(
                "handle", "title", "titleStyle", "titleDecorator",
                "description", "descriptionStyle", "descriptionDecorator",
                "bgColor", "halign",
                "mustInputFlag",
                "options", "size", "enableLength"
        );
        delegator = new CommonFormItemDelegator(this);
        delegator.setInherit(defaultInherit);
    }
    @Override
    public AbstractFormItem asAbstractFormItem() { return this; }
    @Override
    public JSONObject getProperties() {
        final JSONObject json = delegator.getProperties();
        if (!getOptionMap().isEmpty()) { json.put("options",    CommonRadioFormItem.toJSONArray(getOptionMap())); }
        // Size is always written; enableLength is written only when non-null, so a null reads back
        // as absent.
        json.put("size",                    getSize());
        final Integer enableLength = getEnableLength();
        if (enableLength != null) { json.put("enableLength",    enableLength); }
        return json;
    }
    @Override
    public void setPropertiesFromJSON(final JSONObject json, final MergeMode mode) {
        // The mandatory list is chosen as in the other common items: "mandatory" wins; otherwise
        // "inherit" also replaces this item's inherit list.
        final List<String> mandatory;
        if (json.has("mandatory")) {
            mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
        } else if (json.has("inherit")) {
            setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
            mandatory = getInherit();
        } else {
            mandatory = ImmutableList.of();
        }

        delegator.setPropertiesFromJSON(json, mode);

        CommonItemUtils.mergeOptionMap(this, "options",     json, mandatory, mode);
        CommonItemUtils.mergeInt(this, "size",              json, mandatory, mode);
        // The string form of size is refreshed after the merge, whether or not size changed.
        setStrSize(""+getSize());
        // enableLength is merged here rather than through CommonItemUtils: it is taken only when
        // the JSON has it and it is mandatory or the mode is All.
        if (json.has("enableLength")) {
            if (mandatory.contains("enableLength") || mode == MergeMode.All) {
                setEnableLength(json.getInt("enableLength"));
            }
        }
        // The string form becomes "" for a null enableLength, else its decimal text, e.g. 40 gives
        // "40".
        if (getEnableLength() != null) {
            setStrEnableLength(getEnableLength().toString());
        } else {
            setStrEnableLength("");
        }
    }
    @Override
    public void setProperties(final HttpFormParameters params) {
        super.setProperties(params, null, false);
        final String[] array = params.getParameterValues("inherit");
        // Repeated "inherit" values are joined and re-split on commas, dropping empty pieces; no
        // parameter gives an empty list.
        setInherit(Lists.<String>newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array == null ? new String[0] : array))));
    }
    @Override
    public void setProperties(final CommonDataItem dataItem, final MergeMode mode) {
        // The data key is always copied; Recommend fills only an empty handle or title, and All
        // overwrites both. Null JSON properties end the method.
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
    public void applyProperties(final AbstractFormItem abstractFormItem) {
        ActionErrorException ae = null;

        final SelectInputItem item = (SelectInputItem) abstractFormItem;
        item.setCommonItemId(getId());

        final Collection<String> inherits = getInherit();

        delegator.applyProperties(abstractFormItem);

        // Options are copied when inherited or when the target has none; an empty map here never
        // clears the target.
        if (inherits.contains("options")      || item.getOptionMap().isEmpty())   {
            final Map<Integer, Choice> optionMap = getOptionMap();
            if (!optionMap.isEmpty()) { item.setOptionMap(optionMap); }
        }
        // Size is copied, together with its string form, when inherited or when the target's size
        // is 10.
        if (inherits.contains("size")         || item.getSize() == 10) {
            item.setSize(getSize());
            item.setStrSize(String.valueOf(getSize()));
        }
        // enableLength is copied when inherited or when the target has none. A null or 0 gives an
        // empty string form, so 0 shows blank while the number stays 0.
        if (inherits.contains("enableLength") || item.getEnableLength() == null) {
            final Integer enableLength = getEnableLength();
            item.setEnableLength(enableLength);
            if (enableLength == null || enableLength == 0) {
                item.setStrEnableLength("");
            } else {
                item.setStrEnableLength(enableLength.toString());
            }
        }

        if (ae != null) { throw ae; }
    }

    @Override
    public void setProperties(final JSONObject json) {
        if (json.has("expression"))        { setExpression(json.getString("expression")); }
        // Direct assignment of present keys only; options use the radio item's parser, which keeps
        // array order.
        if (json.has("options"))           { setOptionMap(CommonRadioFormItem.fromJSONArray(json.getJSONArray("options"))); }
        if (json.has("size"))              {
            setSize(json.getInt("size"));
            setStrSize("" + getSize());
        }
        if (json.has("enableLength"))      { setEnableLength(json.getInt("enableLength")); }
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
