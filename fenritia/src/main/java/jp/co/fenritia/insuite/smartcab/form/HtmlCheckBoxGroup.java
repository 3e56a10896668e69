/*
 * Renders the options of a ChoiceItem as HTML checkboxes named by the item id plus a postfix,
 * keeps the set of checked option ids, and generates script that clears them. The checked set is
 * filled from the request or from a given set, each call replacing earlier contents, and toString
 * reads it to decide which options appear and which are ticked.
 */
package jp.co.fenritia.insuite.smartcab.form;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.RadioItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;

import org.apache.commons.lang.math.NumberUtils;

public class HtmlCheckBoxGroup {
    
    private final ChoiceItem item;
    private final String postfix;
    private boolean isShowInvalidOption;
    /**
     * Null until setValues is called; toString treats that as nothing checked.
     */
    private Set<Integer> checked;
    
    public HtmlCheckBoxGroup(ChoiceItem item, String inputNamePostfix, boolean isShowInvalidOption) {
        this.item = item;
        postfix = inputNamePostfix;
        this.isShowInvalidOption = isShowInvalidOption;
    }
    
    public void setValues(HttpServletRequest request) {
        checked = new HashSet<Integer>();
        // Non-integer values become 0 through NumberUtils.toInt. Example: item id 12 and postfix
        // "_v" read parameter "12_v".
        String[] values = request.getParameterValues(item.getId() + postfix);
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            checked.add(NumberUtils.toInt(values[i]));
        }
    }

    public void setValues(Set<Integer> set) {
        checked = new HashSet<Integer>();
        Iterator<Integer> itrt = set.iterator();
        while(itrt.hasNext()) {
            checked.add(itrt.next());
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        List<Integer> idList = item.getSortedOptionIdList();
        
        HtmlInputElement element = new HtmlInputElement();
        element.setType("checkbox");
        sb.append("<div class='CheckBoxGroup'>");
        for (Integer id : idList) {
            Choice choice = item.getOption(id);
            // A disabled option is hidden unless invalid options are to be shown or it is already
            // checked, so a stored value on a disabled option still renders and is sent again on
            // the next submit instead of dropping out.
            if (isShowInvalidOption
                    || !choice.isDisabled()
                    || (checked != null && checked.contains(id))) {
                element.setName(item.getId() + postfix);
                // Each box gets the id name_optionId, e.g. "12_v_3" for option 3 of the example
                // above.
                element.setId(element.getName() + "_" + choice.getId());
                element.setValue(String.valueOf(choice.getId()));
                element.setChecked(checked != null && checked.contains(choice.getId()));
                element.setLabel(choice.getName());
                sb.append(element);
            }            
        }
        sb.append("</div>");
        
        return sb.toString();
    }
    

    public String getClearJS() {
        StringBuilder sb = new StringBuilder();
        
        // The generated script calls getInputs on a variable named form that the page must
        // provide, and unchecks every checkbox whose name matches this group.
        sb.append("form.getInputs('checkbox', '");
        sb.append(item.getId()+postfix);
        sb.append("')");
        sb.append(".each(function(input){\n");
        sb.append("input.checked = \"\";\n");
        sb.append("});\n");

        // Items that are neither RadioItem nor SelectItem also have a select named itemId_method,
        // whose clearing script is appended; radio and select items get only the checkbox reset.
        if (!(item instanceof RadioItem) && !(item instanceof SelectItem)) {
            HtmlSelectElement modes = new HtmlSelectElement();
            modes.setName(item.getId() + "_method");
            
            sb.append(modes.getClearJS());
            return sb.toString();
            
        } else {
            return sb.toString();
            
        }
    }
}
