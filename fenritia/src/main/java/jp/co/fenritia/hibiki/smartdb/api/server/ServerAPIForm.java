/*
 * Exposes a stored form definition through the API form interface by wrapping its blocks and items
 * in API adapters on every call. Item and block lookups rebuild the full wrapped list and then
 * scan it, by numeric id or by key, so each lookup costs a full pass and returns fresh adapter
 * objects. String keys made only of digits are treated as ids rather than matched as keys. Item
 * wrapping picks an adapter class from each item's type descriptor.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIBlockDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.itemdefns.CheckBoxItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.service.CollectionSelector;
import jp.co.fenritia.hibiki.smartdb.api.service.CollectionTransformFilter;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;

import org.apache.commons.lang.StringUtils;

public class ServerAPIForm implements APIFormDefn {
    private final SmartForm form;
    
    public ServerAPIForm(SmartForm form) {
        this.form = form;
    }

    @Override
    public List<APIBlockDefn> getLayoutBlocks() {
        // With no form, an empty list is returned instead of wrapping anything.
        if (this.form != null) {
            return new CollectionTransformFilter<FormBlock,APIBlockDefn>() {
                @Override
                public APIBlockDefn transform(FormBlock in) {
                    return new ServerAPIBlock(in);
                }
    
                @Override
                public boolean prefilter(FormBlock in) {
                    // The test is the block's invisible flag; which blocks end up in the result
                    // depends on how CollectionTransformFilter treats a true prefilter result.
                    return in.isInvisibleBlock();
                }
                
            }.transformFilter(this.form.getBlockList().getList());
        } else {
            return new ArrayList<APIBlockDefn>();
        }
    }

    public FullLayoutInfo getFullLayout() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null for a null key; a digits-only key is parsed and looked up by id, and anything
     * else is matched against each adapter's getKey.
     */
    public APIItemDefn getItem(final String key) {
        if (key == null) {
            return null;
        } else if (StringUtils.isNumeric(key)) {
            try {
                // Keys such as "99999999999" pass isNumeric but overflow int, so valueOf throws
                // and the catch gives null; commons-lang's isNumeric also accepts an empty string,
                // which lands here and fails the same way.
                return this.getItem(Integer.valueOf(key).intValue());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return new CollectionSelector<APIItemDefn>() {
                @Override
                public boolean select(APIItemDefn in) {
                    // StringUtils.equals is null-safe, so adapters with a null key simply never
                    // match the non-null key.
                    return StringUtils.equals(in.getKey(), key);
                }
            }.find(this.getItems());
        }
    }

    @Override
    public APIItemDefn getItem(final int id) {
        return new CollectionSelector<APIItemDefn>() {
            @Override
            public boolean select(APIItemDefn in) {
                return in.getId() == id;
            }
        }.find(this.getItems());
    }

    @Override
    public List<APIItemDefn> getItems() {
        return new CollectionTransformFilter<FormItem, APIItemDefn>() {
            @Override
            public APIItemDefn transform(FormItem in) {
                APIItemDefn defn;
                // The descriptor decides the adapter: ListType, CheckBox, Select and Radio get
                // dedicated wrappers, and their casts assume the item is that implementation
                // class; any other type gets the plain ServerAPIItem.
                String itemType = in.getTypeDescriptor();
                switch (itemType) {
                case "ListType":
                    defn = new ServerAPIListTypeItem(in);
                    break;
                case "CheckBox":
                    defn = new ServerCheckBoxItem((CheckBoxItem)in);
                    break;
                case "Select":
                    defn = new ServerSelectItem((SelectItem)in);
                    break;
                case "Radio":
                    defn = new ServerRadioItem((RadioItem)in);
                    break;
                default:
                    defn = new ServerAPIItem(in);
                    break;
                }
                return defn;
            }
            
        }.transformFilter(this.form.getItemListWithContainerItem());
    }

    /**
     * Mirrors getItem(String): null gives null, digits-only keys go to the id lookup with
     * overflowing or empty input giving null, and other keys are matched against block keys.
     */
    @Override
    public APIBlockDefn getLayoutBlock(final String key) {
        if (key == null) {
            return null;
        } else if (StringUtils.isNumeric(key)) {
            try {
                return this.getLayoutBlock(Integer.valueOf(key).intValue());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return new CollectionSelector<APIBlockDefn>() {
                @Override
                public boolean select(APIBlockDefn in) {
                    return StringUtils.equals(in.getKey(), key);
                }
            }.find(this.getLayoutBlocks());
        }
    }

    public APIBlockDefn getLayoutBlock(final int id) {
        return new CollectionSelector<APIBlockDefn>() {
            @Override
            public boolean select(APIBlockDefn in) {
                return in.getId() == id;
            }
        }.find(this.getLayoutBlocks());
    }

    @Override
    public Map<String, APIItemDefn> getKeyItemMap() {
        // Builds a new key-to-item map on every call from getItems; items with a null key are left
        // out, and when two items share a key the later one in the list replaces the earlier.
        Map<String,APIItemDefn> map = new HashMap<String,APIItemDefn>();
        for (APIItemDefn item : this.getItems()) {
            if (item.getKey() != null) {
                map.put(item.getKey(), item);
            }
        }
        return map;
    }
    
    public CheckBoxItemDefn getCheckBoxItem(int i) {
        // Id lookup, then null unless the adapter found implements CheckBoxItemDefn, so a missing
        // id and a non-checkbox item both give null.
        APIItemDefn item = this.getItem(i);
        if (item instanceof CheckBoxItemDefn) {
            return (CheckBoxItemDefn)item;
        } else {
            return null;
        }
    }
    
    protected SmartForm getForm() {
        return this.form;
    }

    public CheckBoxItemDefn getCheckBoxItem(String item_key) {
        // Same as the id variant, but the lookup follows getItem(String) rules, so a digits-only
        // string is read as an id.
        APIItemDefn item = this.getItem(item_key);
        if (item instanceof CheckBoxItemDefn) {
            return (CheckBoxItemDefn)item;
        } else {
            return null;
        }
    }
}
