/*
 * Defines a two-choice setting, identified as "button-history", whose display name and option
 * labels are read from the "BRD_History" messages for the given locale. The options carry the
 * values "true" and "false", and a select that receives no value from its bean falls back to
 * "false".
 */
package jp.co.fenritia.hibiki.smartdb.history;

import java.util.Locale;

import jp.co.fenritia.insuite.brd.form.SimpleChoiceMetaBlockProperty;
import jp.co.fenritia.insuite.common.form.HtmlAbstractSelectElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

public class ButtonHistoryProperty extends SimpleChoiceMetaBlockProperty {
    public static final String ID = "button-history";
    @Override
    public String getId() { return ID; }

    @Override
    public String getName(Locale locale) {
        return new HibikiMessageTool(locale).get(this.getClass().getName(), "BRD_History");
      }

    @Override
    public HtmlSelectElement getOptions(Locale locale) {
      HibikiMessageTool m = new HibikiMessageTool(locale);
      HtmlSelectElement e = new HtmlSelectElement() {
        @Override
        public HtmlAbstractSelectElement setValueFromBean(Object bean) {
          super.setValueFromBean(bean);
          // A bean that yields no selection would leave the select with nothing chosen, so "false"
          // becomes the default choice.
          if (selected == null) {
            selected = "false";
          }
          return this;
        }
      };
      // A size of 1 shows the select as a single-row dropdown.
      e.setSize(1);
      e.addOption(new Object[] { "true", m.get("document.history.setting.use", "BRD_History") });
      e.addOption(new Object[] { "false", m.get("document.history.setting.nouse", "BRD_History") });
      return e;
    }

}
