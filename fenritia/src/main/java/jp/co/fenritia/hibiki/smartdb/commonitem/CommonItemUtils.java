/*
 * Maps common data types to the form item type descriptors that can show them, builds template
 * items through CommonItemManager's factory, merges JSON attributes into beans by reflection, and
 * sorts lists of common data and form items. Most merge methods take a property name, build get,
 * is and set method names from it, and use the MergeMode and a mandatory name list to decide
 * whether a JSON value overwrites the property, is skipped, or resets it when the key is absent
 * but mandatory. Reflection and parse failures inside merges are logged and not rethrown, so a
 * caller merging many properties carries on past a bad one. Sorting reorders the given list in
 * place and, for an unknown key, also rewrites the SortBean.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.commonitem.CommonDataItem.DataType;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.system.utils.RGB;

import net.sf.json.JSONObject;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 共通項目ユーティリティクラス
 *
 */
public class CommonItemUtils {
    /**
     * Shared logger; merge and factory failures are reported here instead of propagating.
     */
    private static final Log log = LogFactory.getLog(CommonItemUtils.class);

    public static final int MAX_TITLE_LENGTH = 150;

    /**
     * 共通データの DataType に対応する、利用可能な共通フォームのテンプレートのリストを返す。
     * @param dataItem
     * @return
     */
    public static List<CommonFormItem> getCommonFormItemTemplates(CommonDataItem dataItem) {
        List<CommonFormItem> result = Lists.newArrayList();
        // Descriptors come from the DataType mapping below, so the templates follow its order,
        // e.g. a Choice data item yields a Radio template then a Select template.
        String[] typeDescriptors = getAvailableFormItemTypes(dataItem);
        for (String typeDescriptor : typeDescriptors) {
            // A descriptor the factory cannot build is logged and skipped, so the result may hold
            // fewer items than descriptors, or none.
            try {
                CommonFormItem commonFormItem = CommonItemManager.getFactory().createCommonFormItem(typeDescriptor);
                // Each template is bound to the source data item's key before it is returned.
                commonFormItem.setDataKey(dataItem.getDataKey());
                result.add(commonFormItem);
            } catch (Exception e) {
                log.warn("typeDescriptor not found for DataType " + typeDescriptor + ", ignored.");
            }
        }
        return result;
    }

    /**
     * Builds descriptor to localized name pairs in the order getAvailableFormItemTypes gives, by
     * creating each candidate item; a null from the factory drops that entry, and a factory
     * exception propagates to the caller.
     */
    public static Map<String, String> getSelectableFormItemTypeNameMap(CommonDataItem dataItem) {
        Map<String, String> result = Maps.newLinkedHashMap();
        String[] typeDescriptors = getAvailableFormItemTypes(dataItem);
        for (String typeDescriptor : typeDescriptors) {
            CommonFormItem item = CommonItemManager.getFactory().createCommonFormItem(typeDescriptor);
            if (item != null) {
                AbstractFormItem formItem = item.asAbstractFormItem();
                // The key is read back from the created item rather than taken from the loop
                // string.
                result.put(formItem.getTypeDescriptor(), formItem.getLocalizedTypeDescriptor());
            }
        }
        return result;
    }

    /**
     * 共通データの DataType に対応する、利用可能な共通フォームの TypeDescriptor の配列を返す。
     * @param dataItem
     * @return
     */
    public static String[] getAvailableFormItemTypes(CommonDataItem dataItem) {
        String[] result;
        // The stored type string must match a constant name exactly: an unknown name makes valueOf
        // throw IllegalArgumentException, and null throws NullPointerException.
        DataType dataType = DataType.valueOf(dataItem.getDataType());
        switch (dataType) {
        case Date:
            result = new String[] {
                    "Date",
            };
            break;
        case Text:
            result = new String[] {
                    "Text",
                    "SelectInput",
            };
            break;
        case Number:
            result = new String[] {
                    "Number",
            };
            break;
        case Account:
            result = new String[] {
                    "AccountList",
                    "AccountChoice",
            };
            break;
        case MultiAccount:
            result = new String[] {
                    "AccountList",
            };
            break;
        case Choice:
            result = new String[] {
                    "Radio",
                    "Select",
            };
            break;
        case MultiChoice:
            result = new String[] {
                    "CheckBox",
            };
            break;
        // Constants not listed above get an empty array, so callers simply iterate over nothing.
        default:
            result = new String[] {};
        }
        return result;
    }

    /**
     * Inverse of getAvailableFormItemTypes: gives the data types a form descriptor can be bound
     * to, e.g. AccountList maps to both Account and MultiAccount because both of those list it.
     */
    public static DataType[] getSelectableDataTypes(FormItem item) {
        String typeDescriptor = item.getTypeDescriptor();
        DataType[] dataType;

        if ("AccountList".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Account,
                DataType.MultiAccount,
            };

        } else if ("AccountChoice".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Account,
            };
        } else if ("CheckBox".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.MultiChoice,
            };
        } else if ("Radio".equals(typeDescriptor) || "Select".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Choice,
            };
        } else if ("Date".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Date,
            };
        } else if ("Text".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Text,
            };
        } else if ("SelectInput".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Text,
            };
        } else if ("Number".equals(typeDescriptor)) {
            dataType = new DataType[] {
                DataType.Number,
            };
        } else {
            // Unknown descriptors give null, not an empty array, so callers must check before
            // iterating.
            dataType = null;
        }
        return dataType;
    }

    /**
     * 共通データテンプレートのリストを返す
     * @return
     */
    public static List<CommonDataItem> getTemplates() {
        List<CommonDataItem> templates = Lists.newArrayList();
        // One template per DataType constant, in declaration order, each created from the
        // constant's name.
        for (CommonDataItem.DataType dataType : CommonDataItem.DataType.values()) {
            templates.add(CommonItemManager.getFactory().createCommonDataItem(dataType.name()));
        }
        return templates;
    }

    /**
     * 共通データ／フォームアイテムの属性をマージする。
     * @param bean              属性を設定する対象
     * @param name              プロパティ名
     * @param json              対象のJSON
     * @param mandatory         常に上書きするプロパティ名のリスト
     * @param mode              マージモード
     */
    public static void mergeColor(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            // Overwrite rule shared by the merge methods: a present key is applied when the name
            // is mandatory, or the mode is All, or the mode is Recommend and the bean's current
            // value is still unset (null here). For example, Recommend with a color already set
            // leaves it alone.
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isNull(bean, name))) {
                    // A malformed color string is caught here and only warned about, so the
                    // previous color stays.
                    try {
                        setValue(bean, name, new RGB(json.getString(name)));
                    } catch (Exception e) {
                        log.warn(String.format("Color of %s is in wrong format: %s, ignored.", bean, json.getString(name)));
                    }
                }
            } else {
                if (mandatory.contains(name)) {
                    // Absent but mandatory clears the property to null; the parameter type is
                    // passed explicitly because a null argument carries no class to match a setter
                    // on.
                    clearValue(bean, name, RGB.class);
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Same rule as mergeColor, with the value parsed from the JSON string as a BigDecimal; a parse
     * failure is caught by the outer handler, logged as a reflection failure, and leaves the
     * property unchanged.
     */
    public static void mergeBigDecimal(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isNull(bean, name))) {
                    setValue(bean, name, new BigDecimal(json.getString(name)));
                }
            } else {
                if (mandatory.contains(name)) {
                    clearValue(bean, name, BigDecimal.class);
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Integer variant: in Recommend mode the property counts as unset when it is 0 or null, so a
     * bean with size 0 takes a JSON size of 20 while a bean with size 10 keeps 10. Absent and
     * mandatory resets it to 0.
     */
    public static void mergeInt(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isZeroInt(bean, name))) {
                    setValue(bean, name, json.getInt(name));
                }
            } else {
                if (mandatory.contains(name)) {
                    setValue(bean, name, 0);
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Boolean variant: the unset check reads through the is-prefixed getter, so Recommend mode
     * needs an isName method on the bean. Absent and mandatory resets the property to false.
     */
    public static void mergeBoolean(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isFalse(bean, name))) {
                    setValue(bean, name, json.getBoolean(name));
                }
            } else {
                if (mandatory.contains(name)) {
                    setValue(bean, name, false);
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * String variant: unset means null or zero length, and absent and mandatory clears the
     * property to null.
     */
    public static void mergeString(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isEmptyString(bean, name))) {
                    setValue(bean, name, json.getString(name));
                }
            } else {
                if (mandatory.contains(name)) {
                    clearValue(bean, name, String.class);
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Decorator variant: a present value is built from the nested JSON object, and absent and
     * mandatory installs a new default FormItemDecorator instead of null.
     */
    public static void mergeFormDecorator(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isNull(bean, name))) {
                    setValue(bean, name, FormItemDecorator.fromJSON(json.getJSONObject(name)));
                }
            } else {
                if (mandatory.contains(name)) {
                    setValue(bean, name, new FormItemDecorator());
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Works on the ChoiceItem directly, without reflection: Recommend mode fills only an empty
     * option map, and absent but mandatory installs an empty map that keeps insertion order.
     */
    public static void mergeOptionMap(ChoiceItem bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && bean.getOptionMap().isEmpty())) {
                    Map<Integer, Choice> map = CommonRadioFormItem.fromJSONArray(json.getJSONArray("options"));
                    bean.setOptionMap(map);
                }
            } else {
                if (mandatory.contains(name)) {
                    bean.setOptionMap(new LinkedHashMap<Integer, Choice>());
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Account list variant: the JSON string is wrapped in a new AccountList. In Recommend mode the
     * unset check passes only when the current value is null or an empty String.
     */
    public static void mergeAccountList(Object bean, String name, JSONObject json, List<String> mandatory, MergeMode mode) {
        try {
            if (json.has(name)) {
                if (mandatory.contains(name) || mode == MergeMode.All
                        || (mode == MergeMode.Recommend && isEmptyString(bean, name))) {
                    setValue(bean, name, new AccountList(json.getString(name)));
                }
            } else {
                if (mandatory.contains(name)) {
                    clearValue(bean, name, String.class);
                }
            }
        } catch (Exception e) {
            log.error(String.format("Failed on reflection, %s.%s", bean, name), e);
        }
    }

    /**
     * Calls the get-prefixed method with no arguments, e.g. the name maxValue invokes
     * getMaxValue().
     */
    private static Object getValue(Object bean, String name)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return MethodUtils.invokeMethod(bean, getter(name), null);
    }

    /**
     * The setter is matched against the runtime class of the value, so null cannot be passed
     * through here; clearValue handles that case.
     */
    private static void setValue(Object bean, String name, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        MethodUtils.invokeMethod(bean, setter(name), value);
    }

    /**
     * Invokes the setter with a single null argument, whose declared parameter type selects the
     * method.
     */
    private static void clearValue(Object bean, String name, Class<?> clazz)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        MethodUtils.invokeMethod(bean, setter(name), new Object[]{ null }, new Class[]{ clazz });
    }

    private static boolean isNull(Object bean, String name)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object value = getValue(bean, name);
        return (value == null);
    }

    /**
     * Null and an Integer equal to 0 both count as unset.
     */
    private static boolean isZeroInt(Object bean, String name)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object value = MethodUtils.invokeMethod(bean, getter(name), null);
        return (value == null || value.equals(0));
    }

    /**
     * Reads through the is-prefixed getter; null and FALSE both count as false.
     */
    private static boolean isFalse(Object bean, String name)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object value = MethodUtils.invokeMethod(bean, iser(name), null);
        return (value == null || value.equals(Boolean.FALSE) || value.equals(false));
    }

    /**
     * Null or a zero-length String counts as empty; a value that is not a String is empty only
     * when it is null.
     */
    private static boolean isEmptyString(Object bean, String name)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object value = getValue(bean, name);
        return (value == null || (value instanceof String && ((String)value).length() == 0));
    }

    /**
     * Capitalises only the first character, so size gives getSize; an empty name fails at
     * charAt(0), which the merge methods catch and log.
     */
    private static String getter(String name) {
        return new StringBuilder("get").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
    }

    private static String iser(String name) {
        return new StringBuilder("is").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
    }

    private static String setter(String name) {
        return new StringBuilder("set").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
    }

    /**
     * Property names accepted for sorting data items; each is read from the item with
     * PropertyUtils, so the item needs a readable property of that name.
     */
    private static final List<String> COMMON_DATA_SORT_KEYS = Lists.newArrayList(
            new String[] {"name", "dataKey","dataType", "lastUpdAccount", "lastUpdDate"});
    public static final String COMMON_DATA_SORT_KEY_DEFAULT = "name";

    /**
     * 一覧の並び順変更
     * @param list
     * @param sortBean
     * @return
     */
    public static List<CommonDataItem> sortCommonDataItems(List<CommonDataItem> list, final SortBean sortBean){

        // An unknown or null key is replaced by the default key and the order is set to ascending,
        // which changes the caller's SortBean as well.
        if(!COMMON_DATA_SORT_KEYS.contains(sortBean.getKey())){
            sortBean.setKey("name");
            sortBean.setOrder(1);
        }

        // Sorts in place by the natural order of the property values. If reading or comparing
        // fails, for example when the first value is null, the failure is logged and the pair
        // counts as equal.
        Collections.sort(list, new Comparator<CommonDataItem>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(CommonDataItem o1, CommonDataItem o2) {
                int result = 0;
                try {
                    Comparable val1 = (Comparable)PropertyUtils.getNestedProperty(o1, sortBean.getKey());
                    Comparable val2 = (Comparable)PropertyUtils.getNestedProperty(o2, sortBean.getKey());
                    result = val1.compareTo(val2);
                } catch (Exception e) {
                    log.warn("Failed to sort.", e);
                }
                return result;
            }
        });

        // Only an order of -1 reverses the ascending result; any other value stays ascending.
        // Because the whole list is reversed, items that compared equal also end up in reverse of
        // their input order.
        if(sortBean.getOrder() == -1) {
            Collections.reverse(list);
        }
        // Returns the same list instance that was passed in, now reordered.
        return list;
    }

    /**
     * Property names accepted by sortCommonFormItems; any other key falls back to title in
     * ascending order.
     */
    private static final List<String> COMMON_FORM_SORT_KEYS = Lists.newArrayList(
            new String[] {"title", "dataKey", "localizedTypeDescriptor", "lastUpdAccount", "lastUpdDate"});
    public static final String COMMON_FORM_SORT_KEY_DEFAULT = "title";

    /**
     * 共通フォームの一覧並び順変更
     * @param list
     * @param sortBean
     * @return
     */
    public static List<CommonFormItem> sortCommonFormItems(List<CommonFormItem> list, final SortBean sortBean){

        // Same flow as sortCommonDataItems: an unknown key resets the caller's SortBean to title
        // ascending, the list is sorted in place, and an order of -1 reverses it.
        if(!COMMON_FORM_SORT_KEYS.contains(sortBean.getKey())){
            sortBean.setKey("title");
            sortBean.setOrder(1);
        }

        Collections.sort(list, new Comparator<CommonFormItem>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(CommonFormItem o1, CommonFormItem o2) {
                int result = 0;
                try {
                    Comparable val1 = (Comparable)PropertyUtils.getNestedProperty(o1, sortBean.getKey());
                    Comparable val2 = (Comparable)PropertyUtils.getNestedProperty(o2, sortBean.getKey());
                    // A failed read or compare, such as a null first value, is logged and the pair
                    // is treated as equal.
                    result = val1.compareTo(val2);
                } catch (Exception e) {
                    log.warn("Failed to sort.", e);
                }
                return result;
            }
        });

        if(sortBean.getOrder() == -1) {
            Collections.reverse(list);
        }
        return list;
    }
}
