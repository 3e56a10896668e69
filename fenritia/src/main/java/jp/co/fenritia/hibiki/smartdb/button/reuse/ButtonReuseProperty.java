/*
 * Defines the form property that switches the reuse button on or off for an item: it has a
 * localized name, the id "button-reuse", and a one-row select with "true" (use) and "false" (do
 * not use) options.
 */
package jp.co.fenritia.hibiki.smartdb.button.reuse;

import java.util.Locale;

import jp.co.fenritia.insuite.brd.form.SimpleChoiceMetaBlockProperty;
import jp.co.fenritia.insuite.common.form.HtmlAbstractSelectElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * プロパティブロックの表示を設定するクラス
 */
public class ButtonReuseProperty extends SimpleChoiceMetaBlockProperty {

	public static final String ID="button-reuse";

	public String getName(Locale locale) {
		HibikiMessageTool text = new HibikiMessageTool(locale);
		return text.get(getClass().getName(), "BRD_Button_Reuse");
	}

	public HtmlSelectElement getOptions(Locale locale) {
		final HibikiMessageTool text = new HibikiMessageTool(locale);

		HtmlSelectElement e = new HtmlSelectElement( ){
            @Override

            public HtmlAbstractSelectElement setValueFromBean(Object bean) {
                super.setValueFromBean(bean);
                // When the bean holds no value for this property, the select shows "false", so an
                // unset item appears as "do not use".
                if (selected == null) {
                    selected = "false";
                }
                return this;
            }
        };
		e.setSize(1);
		e.addOption(new Object[] { "true", text.get("document.reuse.setting.use","BRD_Button_Reuse") });
		e.addOption(new Object[] { "false", text.get("document.reuse.setting.nouse","BRD_Button_Reuse") });
		return e;
		}

	public String getId() {
	return ID;
	}
}
