/*
 * Exposes a CheckBoxItem's choices as OptionDefn values and replaces them from an OptionDefn list,
 * dropping options with negative ids and refusing to leave the item without options.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.itemdefns.CheckBoxItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.itemdefns.OptionDefn;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.Choice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerCheckBoxItem extends ServerAPIItem implements CheckBoxItemDefn {

    private static final Log log = LogFactory.getLog(ServerCheckBoxItem.class);

    public ServerCheckBoxItem(CheckBoxItem item) {
        super(item);
    }

    public List<OptionDefn> getOptionList() {
        List<OptionDefn> apiOptionList = Lists.newArrayList();

        // Reads the item's sorted choice list, so the returned order follows that sort. Each
        // choice is copied into a new OptionDefn, so changing the returned list does not change
        // the item.
        List<Choice> optionList = ((CheckBoxItem) this.item).getSortedOptionList();
        for (Choice c : optionList) {
            apiOptionList.add(new OptionDefn(c.getId(), c.getName(), c.isDefaultFlag(), c.isDisabled()));
        }
        return apiOptionList;
    }

    public void setOptionList(List<OptionDefn> optionList) {

        List<OptionDefn> validOptionList = validateOptions(optionList);

        // An empty result, from null, empty or all-negative-id input, leaves the existing options
        // untouched and only logs a warning. For ids [-1] nothing changes, while ids [-1, 3, 5]
        // clear the item and add options 3 and 5.
        if (validOptionList == null || validOptionList.isEmpty()) {
            log.warn("Cannot clear CheckBoxItemDefn option list, ignored.");
            return;
        }

        ((CheckBoxItem) this.item).optionClear();
        for (OptionDefn ac : validOptionList) {
            ((CheckBoxItem) this.item).addOption(ac.getId(), ac.getName(), ac.isDefaultFlag(), -1, ac.isDisabled());
        }
    }

    List<OptionDefn> validateOptions(List<OptionDefn> optionList) {
        if (optionList == null || optionList.isEmpty()) {
            return null;
        }

        // FIXME: add more validations?
        List<OptionDefn> validOptionList = FluentIterable.from(optionList)
                                                         .filter(new Predicate<OptionDefn>() {
                            @Override
                            public boolean apply(OptionDefn input) {
                                // Only ids of 0 or more pass. Null or empty input returns null,
                                // and the filtered list built by toList is immutable.
                                return input.getId() >= 0;
                            }
                        })
                                                         .toList();
        return validOptionList;
    }
}
