/*
 * Holds the audit log settings: detail flags for several list and CSV operations, date format,
 * digest mode, a disabled switch, module filters, operation filters and optional field names.
 * String setters normalize their input. Most detail flags turn false only for the text "false" in
 * any case. List settings are split on single commas or whitespace characters. Optional field
 * names that match an AuditField constant are rejected, so the fixed fields and the optional ones
 * never overlap.
 */
package jp.co.fenritia.hibiki.audit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 監査ログの設定します。
 */
public class AuditConfig {

    public static final String DIGEST_MD5 = "md5";

    public static final String DIGEST_CHECKSUM = "checksum";

    public static final String DIGEST_NONE = "none";

    public static final String AUDIT_LOGGER = "AuditLog";

    public static final String AUDIT_MAP = "AuditMap";

    /**
     * getFixedFields derives the fixed set from these constants, so adding one here also bars that
     * name as an optional field.
     */
    public enum AuditField {
        when,
        where,
        who,
        module,
        operation,
        objective,
        target,
        targets,
        view,
        revision,

        method,
        result,
        digest,
        exception
    };

    /**
     * These detail flags start true, while bulkDocEditDetails starts false and has a plain boolean
     * setter instead of a text one.
     */
    private boolean csvExpDetails = true; // flags

    private boolean csvImpDetails = true;

    private boolean docListDetails = true;

    private boolean binderListDetails = true;

    private boolean procListDetails = true;

    private boolean bulkDocEditDetails;

    private String dateFormat; // when

    private boolean disabled = false;

    private String digest; // "checksum", "md5", "none" or null

    public boolean isCsvExpDetails() {
        return csvExpDetails;
    }

    public void setCsvExpDetails(String csvExpDetails) {
        // Any result other than "false" ignoring case turns the flag on, so "False" gives false
        // while "no" or null gives true; the other detail setters follow the same rule.
        String tmp = AuditUtil.bigTrim(csvExpDetails);
        if (tmp != null && tmp.equalsIgnoreCase("false")) {
            this.csvExpDetails = false;
        } else {
            this.csvExpDetails = true;
        }
    }

    public boolean isCsvImpDetails() {
        return csvImpDetails;
    }

    public void setCsvImpDetails(String csvImpDetails) {
        String tmp = AuditUtil.bigTrim(csvImpDetails);
        if (tmp != null && tmp.equalsIgnoreCase("false")) {
            this.csvImpDetails = false;
        } else {
            this.csvImpDetails = true;
        }
    }

    public boolean isBinderListDetails() {
        return binderListDetails;
    }

    public void setBinderListDetails(String binderListDetails) {
        String tmp = AuditUtil.bigTrim(binderListDetails);
        if (tmp != null && tmp.equalsIgnoreCase("false")) {
            this.binderListDetails = false;
        } else {
            this.binderListDetails = true;
        }
    }

    public boolean isProcListDetails() {
        return procListDetails;
    }

    public void setProcListDetails(String procListDetails) {
        String tmp = AuditUtil.bigTrim(procListDetails);
        if (tmp != null && tmp.equalsIgnoreCase("false")) {
            this.procListDetails = false;
        } else {
            this.procListDetails = true;
        }
    }

    public boolean isDocListDetails() {
        return docListDetails;
    }

    public void setDocListDetails(String docListDetails) {
        String tmp = AuditUtil.bigTrim(docListDetails);
        if (tmp != null && tmp.equalsIgnoreCase("false")) {
            this.docListDetails = false;
        } else {
            this.docListDetails = true;
        }
    }

    /**
     * No filters are built here; they are only stored, so filtering order is the insertion order
     * of this list.
     */
    private List<OperationFilter> operationFilters = new ArrayList<>();

    private String[] moduleFilter; // module

    private String[] whoFilter; // who

    private Set<String> optionalFields = new HashSet<>();

    public void addOperationFilter(AuditConfig.OperationFilter f) {
        operationFilters.add(f);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = AuditUtil.bigTrim(digest);
    }

    public String[] getModuleFilter() {
        return moduleFilter;
    }

    public void setModuleFilter(String[] moduleFilter) {
        this.moduleFilter = moduleFilter;
    }

    /**
     * 監査のトリガーとなるモジュール
     * 
     * @param moduleFilter comma or whitespace separated module names
     */
    public void setModuleFilter(String moduleFilter) {
        if (StringUtils.stripToNull(moduleFilter) == null) {
            this.moduleFilter = null;
        } else {
            // The untrimmed input is split on each single separator character, so "a, b" gives
            // "a", "", "b" and " a" gives "", "a"; Java's split drops only trailing empty strings.
            this.moduleFilter = moduleFilter.split("[,\\s]");
        }
    }

    /**
     * 固定項目
     */
    public static Set<String> getFixedFields() {
        // A new set is built on every call, so callers may change it without affecting this class.
        Set<String> fields = new HashSet<>();
        for (AuditField field : AuditField.values()) {
            fields.add(field.name());
        }
        return fields;
    }

    /**
     * 任意追加項目
     */
    public Set<String> getOptionalFields() {
        // Returns the live set, so changes made by the caller alter this configuration.
        return optionalFields;
    }

    public void setOptionalFields(String[] optionalFields) {
        // Replaces the set rather than merging into it; a null array leaves it empty.
        this.optionalFields.clear();
        if (optionalFields != null) {
            for (String field : optionalFields) {
                addOptionalFiled(field);
            }
        }
    }

    public void addOptionalFiled(String optionalField) {
        Set<String> fixedFields = AuditConfig.getFixedFields();
        String field = StringUtils.stripToNull(optionalField);
        // Matching is case-sensitive against constant names, so "when" is rejected while "When" is
        // accepted as an optional field.
        if (field != null && (!fixedFields.contains(field))) {
            optionalFields.add(field);
        }
    }

    
    public void setOptionalFields(String optionalFields) {
        if (StringUtils.stripToNull(optionalFields) == null) {
            // Blank input empties the set, so getOptionalFields then returns an empty set.
            this.optionalFields.clear();
        } else {
            // Empty pieces from adjacent separators are dropped by stripToNull in
            // addOptionalFiled, e.g. "dept, site" splits into "dept", "", "site" and stores {dept,
            // site}.
            setOptionalFields(optionalFields.split("[,\\s]"));
        }
    }


    public static class OperationFilter {

        /**
         * Package-private arrays where null means the filter part is unset.
         */
        String[] operation;

        String[] objective;

        String[] who;

        /**
        * @return objective
        */
        public String[] getObjective() {
            return objective;
        }

        /**
         * @param objective セットする objective
         */
        public void setObjective(String objective) {
            // The parameter is replaced by the bigTrim result; null clears the filter, otherwise
            // that result, not the raw input, is split on commas or whitespace.
            objective = AuditUtil.bigTrim(objective);
            if (objective == null) {
                this.objective = null;
            } else {
                this.objective = objective.split("[,\\s]");
            }
        }

        public String[] getOperation() {
            return operation;
        }

        /**
         * Comma separated String
         */
        public void setOperation(String operation) {
            operation = AuditUtil.bigTrim(operation);
            if (operation == null) {
                this.operation = null;
            } else {
                this.operation = operation.split("[,\\s]");
            }
        }

        public String[] getWho() {
            return who;
        }

        public void setWho(String who) {
            who = AuditUtil.bigTrim(who);
            if (who == null) {
                this.who = null;
            } else {
                this.who = who.split("[,\\s]");
            }
        }
    }

    /**
    * @return operationFilters
    */
    public List<OperationFilter> getOperationFilters() {
        return operationFilters;
    }

    /**
     * @param operationFilters セットする operationFilters
     */
    public void setOperationFilters(List<OperationFilter> operationFilters) {
        // The given list is kept, not copied, and addOperationFilter appends to it, so it must be
        // non-null and modifiable for later adds to work.
        this.operationFilters = operationFilters;
    }

    /**
     * @return bulkDocEditDetails
     */
    public boolean isBulkDocEditDetails() {
        return bulkDocEditDetails;
    }

    /**
     * @param bulkDocEditDetails セットする bulkDocEditDetails
     */
    public void setBulkDocEditDetails(boolean bulkDocEditDetails) {
        this.bulkDocEditDetails = bulkDocEditDetails;
    }
}
