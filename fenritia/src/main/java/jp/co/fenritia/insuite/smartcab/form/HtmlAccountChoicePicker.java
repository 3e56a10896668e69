/*
 * Renders the selectable accounts of an AccountChoiceItem as HTML checkboxes that share one input
 * name, and remembers which account ids are ticked. setValues(HttpServletRequest) replaces the
 * ticked set while setValues(AccountList) adds to it, so the request must be applied first for the
 * two to merge. toString then builds the markup from that set.
 */
package jp.co.fenritia.insuite.smartcab.form;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;

import org.apache.commons.lang.math.NumberUtils;

public class HtmlAccountChoicePicker {
    AccountChoiceItem item;
    String prefix;
    /**
     * Null until a setValues call; toString then renders every box unchecked.
     */
    Set<Integer> checked;
    
    public HtmlAccountChoicePicker(String inputNamePrefix, AccountChoiceItem item) {
        this.item = item;
        prefix = inputNamePrefix;
    }
    
    public void setValues(HttpServletRequest request) {
        checked = new HashSet<Integer>();
        String[] values = request.getParameterValues(prefix);
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            // NumberUtils.toInt yields 0 for text that is not an integer, so such a value marks id
            // 0 as checked; repeated values collapse in the set.
            checked.add(NumberUtils.toInt(values[i]));
        }
    }

    public void setValues(AccountList list) {
        if (checked == null) {
            checked = new HashSet<Integer>();
        }
        Iterator<Integer> itrt = list.getIdList().iterator();
        while(itrt.hasNext()) {
            checked.add(itrt.next());
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        AccountList selectableAccounts = item.getExtractedSelectableAccounts();
        
        HtmlInputElement element = new HtmlInputElement();
        element.setType("checkbox");
        sb.append("<div class='CheckBoxGroup'>");
        Locale l = SessionValidator.getRequestLocale();
        for (Account account : selectableAccounts.getObjectList()) {
            Integer id = account.getId();
            element.setName(prefix);
            element.setId(element.getName() + "_" + id);
            element.setValue(String.valueOf(id));
            // The one element object is reused, and StringBuilder.append turns it into text at
            // once, so every property including the checked flag is reset on each pass. Example:
            // prefix "acc" and id 5 give name "acc", id "acc_5", value "5".
            element.setChecked(checked != null && checked.contains(id));
            element.setLabel(getAccountPrefix(account) + " " + account.getName(l));
            sb.append(element);
        }
        sb.append("</div>");
        return sb.toString();
    }

    private String getAccountPrefix(Account account) {
        // Type codes 1, 2, 3, 4 and 7 get a bracketed tag; any other code gets an empty tag,
        // leaving the label starting with a space.
        switch (account.getType()) {
            case 1:
                return "[U]";
            case 2:
                return "[G]";
            case 3:
                return "[P]";
            case 4:
                return "[T]";
            case 7:
                return "[D]";
            default:
                return "";
        }
    }
}
