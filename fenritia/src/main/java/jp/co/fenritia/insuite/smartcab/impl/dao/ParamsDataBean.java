/*
 * Carries the three param column values of one form item data row. The long constructor turns
 * param3 into a BigDecimal with BigDecimal.valueOf. The NotNullString getters return null when
 * param1 or param2 holds the literal text "NULL" or "null", so callers can tell a stored null
 * marker from real text.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.math.BigDecimal;

/**
 * POJO class that holds the param1, param2 and param3 values
 * of a form item data row.
 */
public class ParamsDataBean {
    private String param1;
    private String param2;
    private BigDecimal param3;
    public ParamsDataBean(String param1, String param2, BigDecimal param3) {
        this.setParam1(param1);
        this.setParam2(param2);
        this.setParam3(param3);
    }
    public ParamsDataBean(String param1, String param2, long param3) {
        this.setParam1(param1);
        this.setParam2(param2);
        this.setParam3(BigDecimal.valueOf(param3));
    }
    public String getParam1() {
        return param1;
    }
    public String getParam1NotNullString() {
        // Only the exact spellings "NULL" and "null" count as a null marker; "Null" is returned as
        // it is, and a real null also comes back as null.
        if(!"NULL".equals(param1) && !"null".equals(param1)) {
            return param1;
        }
        return null;
        
    }
    public void setParam1(String param1) {
        this.param1 = param1;
    }
    public String getParam2() {
        return param2;
    }
    public String getParam2NotNullString() {
        if(!"NULL".equals(param2) && !"null".equals(param2)) {
            return param2;
        }
        return null;
        
    }
    public void setParam2(String param2) {
        this.param2 = param2;
    }
    public BigDecimal getParam3() {
        return param3;
    }
    public void setParam3(BigDecimal param3) {
        this.param3 = param3;
    }
}
