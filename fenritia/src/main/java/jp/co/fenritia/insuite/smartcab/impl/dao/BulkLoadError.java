/*
 * Describes one failure found during bulk loading. It holds a message key, the record number, a
 * zero-based column number, the raw record and, optionally, the exception behind it. It extends
 * Throwable so it can be thrown, but its message lives in its own field and is returned by the
 * overridden getMessage. toString picks one of three layouts, depending on whether a CSV key or a
 * column number is present.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class BulkLoadError extends Throwable {
    
    protected static final long serialVersionUID = 1L;
    
    /**
     * These constants are message keys used as the error's message, and EXCEPTION is the default
     * when no message is given.
     */
    public static final String EXCEPTION =                "BulkLoadError.exception";
    public static final String NUMBER_FORMAT_ERROR =      "BulkLoadError.numberFormatError";
    public static final String NO_SUCH_RECORD =           "BulkLoadError.noSuchRecord";
    public static final String COLUMN_COUNT_MISMATCH =    "BulkLoadError.columnCount";
    public static final String RECORD_UPDATE_PERMISSION_DENIED = "BulkLoadError.recordUpdatePermissionDenied";
    public static final String MISSING_RECORD_ID =        "BulkLoadError.noRecordIdSpecified";
    public static final String MISSING_SUB_RECORD_ID =    "BulkLoadError.noSubRecordIdSpecified";
    public static final String ITEM_UPDATE_PERMISSION_DENIED = "BulkLoadError.formItemUpdatePermissionDenied";
    public static final String UNSUPPORTED_ITEM_TYPE =    "BulkLoadError.unsupportedItemType";
    public static final String DUPLICATE_ITEM =            "BulkLoadError.duplicateItem";
    public static final String NO_SUCH_ITEM =             "BulkLoadError.noSuchItem";
    public static final String REQUIRED_COLUMN_MISSING =  "BulkLoadError.mustInputFieldColumn";
    public static final String REQUIRED_FIELD_MISSING =   "BulkLoadError.mustInputFieldMissing";
    public static final String NO_ITEMS_SPECIFIED =       "BulkLoadError.noItemsSpecified";
    public static final String UNSUPPORTED_DOC_KEY_TYPE = "BulkLoadError.docKeyUnsuppotedType";
    public static final String DOC_KEY_LENGTH_OVERFLOW =  "BulkLoadError.docKeyLengthOverflow";
    public static final String DOC_KEY_INTEGER_RESTRICTION = 
                                                          "BulkLoadError.docKeyNotInteger";
    public static final String DUPLICATED_DOC_KEY =       "BulkLoadError.docKeyDuplicated";
    public static final String EMPTY_DOC_KEY =            "BulkLoadError.docKeyEmpty";
    
    
    private long recordNumber;
    private String csvKey;
    private int columnNumber;
    private Object[] record;
    private String message;
    private Exception exception;
    
    /**
     * This constructor leaves the exception null, so toString prints "null" in its place.
     */
    public BulkLoadError(String message, long recordNumber, int columnNumber, Object[] record) {
        this.message = message;
        this.record = record;
        this.recordNumber = recordNumber;
        this.columnNumber = columnNumber;
    }
    
    /**
     * A null message is replaced with the EXCEPTION key.
     */
    public BulkLoadError(String message, Exception exception, long recordNumber, int columnNumber, Object[] record) {
        this.message = message != null ? message : EXCEPTION;
        this.record = record;
        this.recordNumber = recordNumber;
        this.columnNumber = columnNumber;
        this.exception = exception;
    }
    
    @Override
    public String toString() {
        
        if (csvKey != null) {
            return String.format("%s  %s", 
                                 StringUtils.defaultString(message),
                                 csvKey);
        }
        else if (columnNumber > -1) {
            return String.format("%s  %s:%d [%s] %s", 
                                 StringUtils.defaultString(message), 
                                 recordNumber, 
                                 columnNumber + 1,
                                 getColumn(),
                                 exception);
        }
        else {
            return String.format("%s  %s:%s %s", 
                                 StringUtils.defaultString(message), 
                                 recordNumber,
                                 ArrayUtils.toString(record),
                                 exception);
        }
    }
    
    /**
     * Returns null when there is no record or the column is outside it. A null cell becomes an
     * empty string through ObjectUtils.toString.
     */
    public String getColumn() {
        if (record != null 
                && columnNumber > -1 
                && columnNumber < record.length) {
            
            return ObjectUtils.toString(record[columnNumber]);
        }
        
        return null;
    }
    
    public int getColumnNumber() {
        return columnNumber;
    }
    
    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }
    
    public Exception getException() {
        return exception;
    }
    
    public void setException(Exception exception) {
        this.exception = exception;
    }
    
    @Override
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public Object[] getRecord() {
        return record;
    }
    
    public void setRecord(Object[] record) {
        this.record = record;
    }
    
    public long getRecordNumber() {
        return recordNumber;
    }
    
    /**
     * The int argument is widened into the long field.
     */
    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }
}
