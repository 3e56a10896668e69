/*
 * A number form item that can also act as a shared common item: NumberItem supplies the numeric
 * fields, and a CommonFormItemDelegator created in the constructor keeps the data key,
 * registration and update metadata, and the inherit list, and handles the base properties.
 * Properties travel as JSON: getProperties writes them, while setProperties(JSONObject) and
 * setPropertiesFromJSON read them, the latter through the CommonItemUtils merge rules.
 * applyProperties pushes this item's values onto a concrete NumberItem, copying a field when it is
 * inherited or when the target still holds its unset value.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 共通数値フォームアイテム
 *
 */
public class CommonNumberFormItem extends NumberItem implements CommonFormItem {

    /**
     * The metadata accessors from here through setInherit forward to the delegator, which holds
     * that state in place of this class.
     */
    @Override
    public String getDataKey() {
        return delegator.getDataKey();
    }

    @Override
    public void setDataKey(String dataKey) {
        delegator.setDataKey(dataKey);
    }

    @Override
    public Date getLastUpdDate() {
        return delegator.getLastUpdDate();
    }

    @Override
    public void setLastUpdDate(Date lastUpdDate) {
        delegator.setLastUpdDate(lastUpdDate);
    }

    @Override
    public Account getLastUpdAccount() {
        return delegator.getLastUpdAccount();
    }

    @Override
    public Date getRegDate() {
        return delegator.getRegDate();
    }

    @Override
    public void setRegDate(Date regDate) {
        delegator.setRegDate(regDate);
    }

    @Override
    public Account getRegAccount() {
        return delegator.getRegAccount();
    }

    /**
     * Names of the properties that applyProperties forces onto targets, and that
     * setPropertiesFromJSON treats as mandatory when the JSON has no mandatory key.
     */
    @Override
    public List<String> getInherit() {
        return delegator.getInherit();
    }

    public void setInherit(List<String> inherit) {
        delegator.setInherit(inherit);
    }

    /**
     * Created once in the constructor with this item as its owner; all metadata calls go through
     * it.
     */
    private final CommonFormItemDelegator delegator;

    public CommonNumberFormItem() {
        // 水平位置のデフォルト
        setHalign(2);

        // Default inherit set: the base display properties followed by the numeric ones, so a
        // fresh item pushes all of them in applyProperties.
        List<String> inherit = Lists.newArrayList(new String[] {
                "handle",
                "title", "titleStyle", "titleDecorator",
                "description", "descriptionStyle", "descriptionDecorator", "bgColor", "halign", "mustInputFlag",

                "size",
                "defaultValue",
                "numberFormat",
                "restriction",
                "maxValue",
                "minValue",
                "unitStringLeft",
                "unitStringRight",
        });

        delegator = new CommonFormItemDelegator(this);
        // Joining and splitting again copies the names into a fresh mutable list with empty
        // entries dropped, e.g. size, an empty string and title become just size and title.
        delegator.setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(inherit))));
    }

    @Override
    public JSONObject getProperties() {
        // Extends the delegator's JSON. Size and restriction are always written; BigDecimals are
        // written as plain strings (1E+3 becomes 1000) so they parse back with new BigDecimal;
        // null numbers and blank strings are left out.
        JSONObject json = delegator.getProperties();
        json.put("size", getSize());
        BigDecimal defaultValue = getDefaultValue();
        if (defaultValue != null) {
            json.put("defaultValue", defaultValue.toPlainString());
        }
        if (StringUtils.isNotBlank(getNumberFormat())) {
            json.put("numberFormat", getNumberFormat());
        }
        json.put("restriction", getRestriction());
        BigDecimal minValue = getMinValue();
        if (minValue != null) {
            json.put("minValue", minValue.toPlainString());
        }
        BigDecimal maxValue = getMaxValue();
        if (maxValue != null) {
            json.put("maxValue", maxValue.toPlainString());
        }
        String unitStringLeft = getUnitStringLeft();
        if (StringUtils.isNotBlank(unitStringLeft)) {
            json.put("unitStringLeft", unitStringLeft);
        }
        String unitStringRight = getUnitStringRight();
        if (StringUtils.isNotBlank(unitStringRight)) {
            json.put("unitStringRight", unitStringRight);
        }
        // "inherit" is written by the delegator above: json-lib's put of the same key again would make it a list of two
        return json;
    }

    @Override
    public void setPropertiesFromJSON(JSONObject json, MergeMode mode) {
        List<String> mandatory;
        // An explicit comma list under mandatory takes priority; otherwise the inherit list is
        // stored on the item and also used as mandatory; with neither, nothing is forced and only
        // the mode decides.
        if (json.has("mandatory")) {
            // StringUtils.split drops empty tokens, and the fixed-size list returned by
            // Arrays.asList is only read.
            mandatory = Arrays.asList(StringUtils.split(json.getString("mandatory"), ','));
        } else if (json.has("inherit")) {
            // JSON に mandatory が無い場合は inherit を使う。
            setInherit(Arrays.asList(StringUtils.split(json.getString("inherit"), ',')));
            mandatory = getInherit();
        } else {
            mandatory = ImmutableList.of();
        }
        // Base properties merge first, then each numeric field with the same mode and mandatory
        // list.
        delegator.setPropertiesFromJSON(json, mode);
        CommonItemUtils.mergeInt(this, "size", json, mandatory, mode);
        // Keeps the string copy of size in step with the merged int, e.g. a size of 20 gives the
        // string 20.
        setStrSizeValue("" + getSize());
        CommonItemUtils.mergeBigDecimal(this, "defaultValue", json, mandatory, mode);
        CommonItemUtils.mergeString(this, "numberFormat", json, mandatory, mode);
        CommonItemUtils.mergeInt(this, "restriction", json, mandatory, mode);
        CommonItemUtils.mergeBigDecimal(this, "maxValue", json, mandatory, mode);
        CommonItemUtils.mergeBigDecimal(this, "minValue", json, mandatory, mode);
        CommonItemUtils.mergeString(this, "unitStringLeft", json, mandatory, mode);
        CommonItemUtils.mergeString(this, "unitStringRight", json, mandatory, mode);
    }

    @Override
    public void setProperties(CommonDataItem dataItem, MergeMode mode) {
        // The data key always comes from the data item; handle and title come from its key and
        // name, filling only empty values in Recommend mode and overwriting them in All mode.
        setDataKey(dataItem.getDataKey());
        if (mode == MergeMode.Recommend) {
            if (StringUtils.isEmpty(getHandle())) setHandle(dataItem.getDataKey());
            if (StringUtils.isEmpty(getTitle())) setTitle(dataItem.getName());
        } else if (mode == MergeMode.All) {
            setHandle(dataItem.getDataKey());
            setTitle(dataItem.getName());
        }
        JSONObject json = dataItem.getProperties();
        // A data item without properties stops here, after the key, handle and title are set.
        if (json == null) return;
        setPropertiesFromJSON(json, mode);
    }

    @Override
    public void setProperties(JSONObject json) {
        // Only keys present in the JSON are read and other fields keep their values, except size:
        // when it is missing, the size flag is turned off and its string is cleared.
        if(json.has("expression")){
            setExpression(json.getString("expression"));
        }

        if(json.has("size")){
            setSize(json.getInt("size"));
        }else{
            setSizeNumFlg(false);
            setStrSizeValue("");
        }
        if(json.has("numberFormat")){
            setNumberFormat(json.getString("numberFormat"));
        }
        if(json.has("defaultValue")){
            // Numbers are parsed from strings to match the plain-string form that getProperties
            // writes.
            setDefaultValue(new BigDecimal(json.getString("defaultValue")));
        }
        if(json.has("restriction")){
            setRestriction(json.getInt("restriction"));
        }

        if(json.has("maxValue")){
            setMaxValue(new BigDecimal(json.getString("maxValue")));
        }
        if(json.has("minValue")){
            setMinValue(new BigDecimal(json.getString("minValue")));
        }

        if(json.has("unitStringLeft")){
            setUnitStringLeft(json.getString("unitStringLeft"));
        }

        if(json.has("unitStringRight")){
            setUnitStringRight(json.getString("unitStringRight"));
        }
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.smartdb.commonitem.CommonFormItem#asAbstractFormItem()
     */
    @Override
    public CommonNumberFormItem asAbstractFormItem() {
        // Returns itself, since this object already is the form item.
        return this;
    }

    /* (non-Javadoc)
     * @see jp.co.fenritia.hibiki.smartdb.commonitem.CommonFormItem#applyProperties(jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem)
     */
    @Override
    public void applyProperties(AbstractFormItem abstractFormItem) {
        ActionErrorException ae = null;

        // The target must be a NumberItem or the cast throws ClassCastException; it is then linked
        // back to this item by id.
        NumberItem item = (NumberItem)abstractFormItem;
        item.setCommonItemId(getId());

        Collection<String> inherits = getInherit();

        // The delegator applies the base properties before the numeric fields are copied.
        delegator.applyProperties(abstractFormItem);

        // A field is copied when it is inherited or the target value is unset; for size, unset
        // means the target still holds 10. The string copy of the value is set along with it.
        if (inherits.contains("size") || item.getSize() == 10) {
            item.setSize(getSize());
            item.setStrSizeValue(String.valueOf(getSize()));
        }
        // Defaults and bounds are copied only when this item has a value, so a null here never
        // clears the target; e.g. a source minValue of 5 onto a target with none sets 5 and the
        // string 5.
        if (inherits.contains("defaultValue") || item.getDefaultValue() == null) {
            BigDecimal defaultValue = getDefaultValue();
            if (defaultValue != null) {
                item.setDefaultValue(defaultValue);
                item.setStrDefaultValue(defaultValue.toPlainString());
            }
        }
        if (inherits.contains("numberFormat") || StringUtils.isEmpty(item.getNumberFormat())) {
            item.setNumberFormat(getNumberFormat());
        }
        // A restriction of 0 on the target counts as unset.
        if (inherits.contains("restriction") || item.getRestriction() == 0) {
            item.setRestriction(getRestriction());
        }
        if (inherits.contains("maxValue") || item.getMaxValue() == null) {
            BigDecimal maxValue = getMaxValue();
            if (maxValue != null) {
                item.setMaxValue(maxValue);
                item.setStrMaxValue(maxValue.toPlainString());
            }
        }
        if (inherits.contains("minValue") || item.getMinValue() == null) {
            BigDecimal minValue = getMinValue();
            if (minValue != null) {
                item.setMinValue(minValue);
                item.setStrMinValue(minValue.toPlainString());
            }
        }
        if (inherits.contains("unitStringLeft") || StringUtils.isEmpty(item.getUnitStringLeft())) {
            item.setUnitStringLeft(getUnitStringLeft());
        }
        if (inherits.contains("unitStringRight") || StringUtils.isEmpty(item.getUnitStringRight())) {
            item.setUnitStringRight(getUnitStringRight());
        }

        if (ae != null) {
            throw ae;
        }
    }

    @Override
    public void setProperties(HttpFormParameters params) {
        // Form fields go to the superclass. The inherit parameter may arrive as several values or
        // as one comma list, and both are flattened, e.g. size,title plus halign gives three
        // names; a missing parameter gives an empty list.
        super.setProperties(params, null, false);
        String[] array = params.getParameterValues("inherit");
        setInherit(Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(Joiner.on(',').join(array == null ? new String[0] : array))));
    }

    @Override
    public boolean isCommonItem() {
        // Always reports true, marking this item as a common item.
        return true;
    }

    @Override
    public void initSession(HttpFormParameters params) {
        // 何もしない
    }

    @Override
    public void setLastUpdAccountId(int lastUpdAccountId) {
        // Account ids are stored through the delegator, like the other metadata.
        delegator.setLastUpdAccountId(lastUpdAccountId);
    }

    @Override
    public void setRegAccountId(int regAccountId) {
        delegator.setRegAccountId(regAccountId);
    }
}
