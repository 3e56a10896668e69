/*
 * Pairs the two delete-related wire strings with constants, used as delInfoKey sort keys in
 * DocumentSortOrderTransport.
 */
package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlEnumValue;

public enum DelInfo {

    @XmlEnumValue("DelAccount")
    DEL_ACCOUNT("DelAccount"),
    @XmlEnumValue("DelDate")
    DEL_DATE("DelDate");

    private final String value;

    DelInfo(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup; unknown or null input throws IllegalArgumentException.
     */
    public static DelInfo fromValue(String v) {
        for (DelInfo c : DelInfo.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
