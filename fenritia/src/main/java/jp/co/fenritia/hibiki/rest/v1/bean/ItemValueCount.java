/*
 * Turns a raw tally of one form item's stored values (value string to occurrence count) into an
 * XML-bound summary. The constructor copies id, key, title and type from the item. It then
 * switches on the type to pick a helper that re-keys and orders the tally, and copies each
 * resulting pair into valueCounts. For number, record-selector, document-link and binder-link
 * items it also builds formattedValues, one display string per entry, by iterating the same map as
 * the counts, so the two lists line up by index.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import com.google.common.base.Function;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.rest.v1.util.BinderUtil;
import jp.co.fenritia.hibiki.smartdb.api.APICategory;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.items.UrlLinkImpl;
import jp.co.fenritia.hibiki.smartdb.category.ServerCategoryManager;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "item")
public class ItemValueCount extends BaseBean {
    private FormItem item;
    private List<String> formattedValues;
    private String dataType;
    private List<ValueCount> valueCounts;
    private ItemTypes itemType;
    /**
     * Orders numeric strings by value through BigDecimal, so "9" sorts before "10" where plain
     * string order would put "10" first. A key that is not a numeric literal makes the BigDecimal
     * constructor throw NumberFormatException. Literals of equal value, such as "1" and "1.0",
     * compare as the same key.
     */
    private static final Comparator<String> numberLiteralComparator = new Comparator<String>() {
        public int compare(String o1, String o2) {
            return ComparisonChain.start().compare(new BigDecimal(o1), new BigDecimal(o2)).result();
        }
    };

    public ItemValueCount() {
    }

    /**
     * bag maps each raw stored value to how many times it occurs. The fields taken from the item
     * are set before the emptiness check, so a null or empty bag still yields a named, typed bean,
     * but one whose valueCounts stays null.
     */
    public ItemValueCount(FormItem formItem, Map<String, Integer> bag)
            throws Exception {
        setId(Integer.valueOf(formItem.getId()));
        setKey(formItem.getHandle());
        // ItemTypes is an enum here, so a descriptor with no matching constant throws
        // IllegalArgumentException before any counting starts.
        setItemType(ItemTypes.valueOf(formItem.getTypeDescriptor()));
        this.name = formItem.getTitle();
        this.item = formItem;
        if (MapUtils.isEmpty(bag))
            return;
        this.valueCounts = Lists.newArrayList();
        switch (getItemType()) {
            case ListType:
                break;
            case Number:
                Map<String, Integer> valueCountMap = createNumberValueCount(bag);
                for (Map.Entry<String, Integer> entry : valueCountMap.entrySet()) {
                    valueCounts.add(new ValueCount(entry.getKey(), entry.getValue()));
                }
                List<String> formatted = Lists.newArrayList();
                for (String value : valueCountMap.keySet()) {
                    // The cast holds only because Number items are NumberItem instances. Each
                    // display string is the left unit, the item-formatted number and the right
                    // unit concatenated, and a missing unit contributes an empty string.
                    NumberItem numberItem = (NumberItem) this.item;
                    String left = StringUtils.defaultString(numberItem.getUnitStringLeft());
                    String right = StringUtils.defaultString(numberItem.getUnitStringRight());
                    BigDecimal number = BigDecimalUtil.convertObjectToBigDecimal(value);
                    formatted.add(String.format("%s%s%s", new Object[]{left, numberItem.formatNumber(number), right}));
                }
                setFormattedValues(formatted);
                break;
            case DataRecordSelector:
                valueCountMap = createLongIdStringValueCount(bag);
                for (Map.Entry<String, Integer> entry : valueCountMap.entrySet()) {
                    valueCounts.add(new ValueCount(entry.getKey(), entry.getValue()));
                }
                // Every entry shares the item's binder, so it is looked up once. When the lookup
                // returns null, each formatted value is the empty string, which keeps the list the
                // same length as valueCounts.
                long binderId = ((DataRecordSelectorItem) formItem).getBinderId();
                Binder binderInfo = BinderUtil.selectBinder(String.valueOf(binderId));
                List<String> lists = Lists.newArrayList();
                for (String value : valueCountMap.keySet()) {
                    lists.add(binderInfo != null ? String.format("%s#%s", new Object[]{binderInfo.getName(), value}) : "");
                }
                setFormattedValues(lists);
                break;
            case DocLink:
                valueCountMap = createStringValueCount(bag);
                for (Map.Entry<String, Integer> entry : valueCountMap.entrySet()) {
                    valueCounts.add(new ValueCount(entry.getKey(), entry.getValue()));
                }
                List<String> formattedValues = Lists.newArrayList();
                // Keys are expected in the form binderId-recordId, and each key triggers its own
                // binder lookup. A key without a hyphen throws ArrayIndexOutOfBoundsException at
                // arr[1].
                for (String value : valueCountMap.keySet()) {
                    String[] arr = value.split("-");
                    String binderId1 = arr[0];
                    String recordId = arr[1];
                    Binder binder = BinderUtil.selectBinder(binderId1);
                    formattedValues.add(binder != null ? String.format("%s#%s", new Object[]{binder.getName(), recordId}) : "");
                }
                setFormattedValues(formattedValues);
                break;
            case BinderLink:
                valueCountMap = createLongIdStringValueCount(bag);
                for (Map.Entry<String, Integer> entry : valueCountMap.entrySet()) {
                    valueCounts.add(new ValueCount(entry.getKey(), entry.getValue()));
                }
                List<String> formattedValueList = Lists.newArrayList();
                // Here the key itself is the binder id, and the display string is only the binder
                // name.
                for (String value : valueCountMap.keySet()) {
                    Binder binder = BinderUtil.selectBinder(value);
                    formattedValueList.add(binder != null ? binder.getName() : "");
                }
                setFormattedValues(formattedValueList);
                break;
            case Date:
                DateItem dateItem = (DateItem) formItem;
                // After coarsening, several raw timestamps can fall into one bucket, so their
                // counts are summed rather than overwritten: two keys in the same bucket with
                // counts 3 and 2 give one entry of 5. The TreeMap keeps buckets in string order,
                // which matches time order for the zero-padded formats produced below.
                Map<String, Integer> moddedBag = Maps.newTreeMap();
                for (Map.Entry<String, Integer> entry : bag.entrySet()) {
                    String dateStr = entry.getKey();
                    dateStr = getAggregateDateString(dateItem.getDisplayMode(), dateStr);
                    int oldValue = moddedBag.containsKey(dateStr) ? moddedBag.get(dateStr).intValue() : 0;
                    moddedBag.put(dateStr, Integer.valueOf(oldValue + entry.getValue().intValue()));
                }
                for (Map.Entry<String, Integer> entry : moddedBag.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
            case Select:
            case Radio:
            case CheckBox:
                // Select, radio and checkbox items share the option-based helper, so their keys
                // must be option ids.
                Map<Choice, Integer> choices = createChoiceValueCount(bag);
                for (Map.Entry<Choice, Integer> entry : choices.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
            case Category:
                Map<Category, Integer> categories = createCategoryValueCount(bag);
                for (Map.Entry<Category, Integer> entry : categories.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
            case Image:
            case FileFolder:
                Map<Attach, Integer> attaches = createAttachValueCount(bag);
                for (Map.Entry<Attach, Integer> entry : attaches.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
            case AccountList:
            case AccountChoice:
                Map<Account, Integer> accounts = createAccountValueCount(bag);
                for (Map.Entry<Account, Integer> entry : accounts.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
            case Link:
                Map<Link, Integer> links = createLinkValueCount(bag);
                for (Map.Entry<Link, Integer> entry : links.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
            default:
                valueCountMap = createStringValueCount(bag);
                for (Map.Entry<String, Integer> entry : valueCountMap.entrySet()) {
                    this.valueCounts.add(new ValueCount(entry.getKey(), entry.getValue().intValue()));
                }
                break;
        }
    }

    /**
     * Coarsens a stored date string to the bucket for the item's display mode. Mode 1 keeps the
     * first seven characters, so a yyyy-MM-dd value becomes yyyy-MM. Mode 2 reformats to
     * yyyy-MM-dd only strings longer than ten characters. Mode 3 always reparses and reformats to
     * yyyy-MM-dd. Mode 4 keeps only the hour of day, so the same hour on different days shares a
     * bucket. Any other mode returns the string unchanged.
     */
    private String getAggregateDateString(int displayMode, String dateStr) {
        switch (displayMode) {
            case 1:
                if (dateStr.length() > 7) {
                    dateStr = dateStr.substring(0, 7);
                }
                break;
            case 2:
                if (dateStr.length() > 10) {
                    Date date = DateUtil.parseDateString(DateUtil.normalizeDateString(dateStr));
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // Day boundaries follow the request's time zone rather than the JVM default.
                    df.setTimeZone(SessionValidator.getRequestTimeZone());
                    dateStr = df.format(date);
                }
                break;
            case 3:
                Date date = DateUtil.parseDateString(DateUtil.normalizeDateString(dateStr));
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                df.setTimeZone(SessionValidator.getRequestTimeZone());
                dateStr = df.format(date);
                break;
            case 4:
                Date hourDate = DateUtil.parseDateString(DateUtil.normalizeDateString(dateStr));
                SimpleDateFormat dfHour = new SimpleDateFormat("HH");
                dfHour.setTimeZone(SessionValidator.getRequestTimeZone());
                dateStr = dfHour.format(hourDate);
        }

        return dateStr;
    }


    /**
     * Copies the tally into a TreeMap, so entries come out in natural string order (for example
     * "10" before "9") with their counts unchanged.
     */
    private Map<String, Integer> createStringValueCount(Map<String, Integer> countMap) {
        Map<String, Integer> valueCountMap = Maps.newTreeMap();
        valueCountMap.putAll(countMap);
        return valueCountMap;
    }

    /**
     * Drops everything from the first dot, so a key "42.0" becomes "42". If two raw keys reduce to
     * the same id, the one iterated later replaces the earlier count instead of adding to it.
     * Sorting is by string, not by numeric value.
     */
    private Map<String, Integer> createLongIdStringValueCount(Map<String, Integer> countMap) {
        Map<String, Integer> valueCountMap = Maps.newTreeMap();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            String key = StringUtils.substringBefore(entry.getKey(), ".");
            valueCountMap.put(key, entry.getValue());
        }
        return valueCountMap;
    }

    /**
     * Makes the same copy as createStringValueCount but orders it by numeric value. Keys equal in
     * value collapse into one entry that keeps a single count.
     */
    private Map<String, Integer> createNumberValueCount(Map<String, Integer> countMap) {
        Map<String, Integer> valueCountMap = Maps.newTreeMap();
        valueCountMap = Maps.newTreeMap(numberLiteralComparator);
        valueCountMap.putAll(countMap);
        return valueCountMap;
    }

    @XmlElement(name = "formattedValue")
    public List<String> getFormattedValues() {
        return this.formattedValues;
    }

    public void setFormattedValues(List<String> formattedValues) {
        this.formattedValues = formattedValues;
    }

    public String getDataType() {
        return this.dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Resolves ids to Account beans in one batch; each id is the part before any dot, parsed as an
     * int. The AccountList is sorted, converted and indexed by id, and the result map is then
     * filled in the sorted list's id order, so the output keeps that order. A non-integer key
     * throws NumberFormatException.
     */
    private Map<Account, Integer> createAccountValueCount(Map<String, Integer> countMap) {
        Map<Integer, Integer> keyCountMap = Maps.newHashMap();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            Integer key = Integer.valueOf(Integer.parseInt(StringUtils.substringBefore(entry.getKey(), ".")));
            keyCountMap.put(key, entry.getValue());
        }

        Integer[] arr = FluentIterable.from(keyCountMap.keySet()).toArray(Integer.class);
        AccountList list = new AccountList(ArrayUtils.toPrimitive(arr));
        Collections.sort(list);

        // Maps.uniqueIndex throws IllegalArgumentException if two converted accounts share an id.
        ImmutableMap<Integer, Account> keyValueMap = Maps.uniqueIndex(
                Account.convert(DataConverter.convertToAPIAccountList(list)),
                new Function<Account, Integer>() {
                    public Integer apply(Account input) {
                        return input.getIdInteger();
                    }
                }
        );
        Map<Account, Integer> accounts = Maps.newLinkedHashMap();
        for (Integer accountId : list.getIdList()) {
            accounts.put(keyValueMap.get(accountId), keyCountMap.get(accountId));
        }

        return accounts;
    }

    /**
     * Emits only options that appear in the tally, in the item's sorted option order, and ignores
     * tally keys that are not option ids. Keys that are not integers throw NumberFormatException.
     * Each Choice wraps the item's own option object, looked up by id.
     */
    private Map<Choice, Integer> createChoiceValueCount(Map<String, Integer> countMap) {
        ChoiceItem choiceItem = (ChoiceItem) this.item;
        Map<Integer, jp.co.fenritia.insuite.smartcab.impl.Choice> keyValueMap = choiceItem.getOptionMap();

        Map<Integer, Integer> keyCountMap = Maps.newHashMap();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            keyCountMap.put(Integer.valueOf(Integer.parseInt(entry.getKey())), entry.getValue());
        }

        List<Integer> olist = choiceItem.getSortedOptionIdList();

        Map<Choice, Integer> choices = Maps.newLinkedHashMap();
        for (Integer option : olist) {
            int optionId = option.intValue();
            if (keyCountMap.containsKey(Integer.valueOf(optionId))) {
                choices.put(new Choice(keyValueMap.get(Integer.valueOf(optionId))), keyCountMap.get(Integer.valueOf(optionId)));
            }
        }

        return choices;
    }

    /**
     * Each key holds a URL, optionally followed by a line break and a title. Entries are ordered
     * by title, or by URL when the title is blank. Two links with the same display text compare
     * equal, so only one is kept, and the later count replaces the earlier one.
     */
    private Map<Link, Integer> createLinkValueCount(Map<String, Integer> countMap) {
        Map<Link, Integer> links = Maps.newTreeMap(new Comparator<Link>() {
            public int compare(Link o1, Link o2) {
                return ComparisonChain.start().compare(
                        StringUtils.defaultIfBlank(o1.getName(), o1.getValue()), StringUtils.defaultIfBlank(o2.getName(), o2.getValue())).result();
            }
        });
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            // split treats each of \r and \n as a separator and a run of them as one, with at most
            // two parts, so "url\r\ntitle" gives ["url", "title"]. An empty key yields no parts
            // and is skipped.
            String[] arr = StringUtils.split(entry.getKey(), "\r\n", 2);
            if (arr.length <= 0) continue;
            UrlLinkImpl urlLink = new UrlLinkImpl();
            urlLink.setLinkUrl(arr[0]);
            if (arr.length > 1) {
                urlLink.setLinkTitle(arr[1]);
            }
            links.put(new Link(urlLink), entry.getValue());
        }

        return links;
    }

    /**
     * Takes each category id from the part of the key before any dot and loads all of them in one
     * call, which may throw SQLException. The result follows the order of the returned list, and
     * an id the manager does not return is absent from the map.
     */
    private Map<Category, Integer> createCategoryValueCount(Map<String, Integer> countMap) throws SQLException {
        Map<Long, Integer> keyCountMap = Maps.newHashMap();
        for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
            Long key = Long.valueOf(Long.parseLong(StringUtils.substringBefore(entry.getKey(), ".")));
            keyCountMap.put(key, entry.getValue());
        }
        List<Long> categoryIds = FluentIterable.from(keyCountMap.keySet()).toList();
        List<APICategory> categoryList = new ServerCategoryManager().loadCategories(categoryIds);

        Map<Category, Integer> categories = Maps.newLinkedHashMap();
        for (APICategory category : categoryList) {
            Category c = new Category(category);
            categories.put(new Category(category), keyCountMap.get(Long.valueOf(c.getIdLong())));
        }

        return categories;
    }

    private Map<Attach, Integer> createAttachValueCount(Map<String, Integer> countMap) {
        return ImmutableMap.of();
    }

    @XmlElement(name = "valueCount")
    public List<ValueCount> getValueCounts() {
        return this.valueCounts;
    }

    @XmlElement(name = "type")
    public ItemTypes getItemType() {
        return this.itemType;
    }

    public void setItemType(ItemTypes itemType) {
        this.itemType = itemType;
    }
}
