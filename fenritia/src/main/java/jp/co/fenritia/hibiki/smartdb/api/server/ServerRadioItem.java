/*
 * Adapts a radio-button item to the API option definitions. getOptionList copies the item's sorted
 * choices into OptionDefn values, and setOptionList replaces those choices with the ones that pass
 * validateOptions.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.itemdefns.OptionDefn;
import jp.co.fenritia.hibiki.smartdb.api.itemdefns.RadioItemDefn;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerRadioItem extends ServerAPIItem implements RadioItemDefn {
  private static final Log log = LogFactory.getLog(ServerRadioItem.class);

  public ServerRadioItem(RadioItem item) {
    super(item);
  }

  @Override
  public List<OptionDefn> getOptionList() {
    List<OptionDefn> apiOptionList = Lists.newArrayList();
    List<Choice> optionList =
        ((RadioItem) item).getSortedOptionList();
    for (Choice c : optionList) {
      apiOptionList.add(new OptionDefn(c.getId(), c.getName(), c.isDefaultFlag(), c.isDisabled()));
    }
    return apiOptionList;
  }

  @Override
  public void setOptionList(List<OptionDefn> optionList) {
    List<OptionDefn> validOptionList = validateOptions(optionList);
    // Null, empty or all-negative-id input leaves the current options untouched, so this method
    // never clears the item to zero choices.
    if (validOptionList == null || validOptionList.isEmpty()) {
      log.warn("Cannot clear RadioItemDefn option list, ignored.");
      return;
    }

    ((RadioItem) item).optionClear();
    for (OptionDefn ac : validOptionList) {
      ((RadioItem) item).addOption(ac.getId(), ac.getName(), ac.isDefaultFlag(), -1, ac.isDisabled());
    }
  }

  /**
   * Keeps the options whose id is >= 0, so ids [-1, 0, 5] give [0, 5]. Null or empty input returns
   * null, and otherwise the result is an immutable list.
   */
  List<OptionDefn> validateOptions(List<OptionDefn> optionList) {
    if (optionList == null || optionList.isEmpty()) {
      return null;
    }

    List<OptionDefn> validOptionList = FluentIterable.from(optionList).filter(new Predicate<OptionDefn>() {
      @Override
      public boolean apply(OptionDefn input) {
        return input.getId() >= 0;
      }
    }).toList();

    return validOptionList;
  }
}
