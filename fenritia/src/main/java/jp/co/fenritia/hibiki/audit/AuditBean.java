/*
 * Extends the API audit bean with typed setters that turn an account, a Date, numeric ids and an
 * enum result into the strings the parent stores. It also keeps a map of optional named fields.
 */
package jp.co.fenritia.hibiki.audit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.lang.StringUtils;

public class AuditBean extends jp.co.fenritia.hibiki.api.audit.AuditBean {

    protected static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public enum OperationResult {
        OK, NG
    };

    private DateFormat df;

    private Date whenDate;

    private final Map<String, String> optionMap = new HashMap<>();

    public void setWho(Account account) {
        if (account != null) {
            // Whitespace is removed from the name and the id appended in brackets, e.g. name
            // "Sales Team" with id 12 gives "SalesTeam[12]"; a null account leaves who unchanged.
            setWho(account.getName().replaceAll("\\s", "") + "[" + account.getId() + "]");
        }
    }

    @Override
    public String getWhen() {
        if (this.whenDate == null) {
            // Without a Date, the parent's own value is returned; otherwise the set formatter is
            // used, or a new one with the default pattern on each call.
            return super.getWhen(); // in case
        }
        DateFormat formatter = (df != null) ? df : new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        return formatter.format(this.whenDate);
    }

    public void setWhen(Date now) {
        this.whenDate = now;
    }

    public void setTargets(long[] targets) {
        // Each id becomes its decimal string, e.g. {7, 42} gives {"7", "42"}.
        String[] array = new String[targets.length];
        for (int i = 0; i < targets.length; i++) {
            array[i] = String.valueOf(targets[i]);
        }
        setTargets(array);
    }

    @Override
    public void setTargets(String[] targets) {
        super.setTargets(targets);
    }

    public void setResult(OperationResult result) {
        // A null result leaves the parent's result untouched; otherwise "OK" or "NG" is stored.
        if (result != null) {
            setResult(result.name());
        }
    }

    public DateFormat getDateFormat() {
        return df;
    }

    public void setDateFormat(DateFormat df) {
        this.df = df;
    }

    public String getOption(String field) {
        return optionMap.get(field);
    }

    public Map<String, String> getOptionMap() {
        return optionMap;
    }

    public void setOption(String optionalField, String value) {
        // Names are stripped and blank or null names dropped; a repeated name overwrites the
        // earlier value.
        String field = StringUtils.stripToNull(optionalField);
        if (field != null) {
            optionMap.put(field, value); // nullable value
        }
    }

}
