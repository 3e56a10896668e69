/*
 * Maps the seven basicInfo schema strings to Java constants, each holding its exact wire string so
 * callers can convert in both directions; DocumentSortOrderTransport uses it as a sort key.
 */
package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>basicInfo クラスの Java 表現。
 * 
 * <p>次の schema フラグメントは、このクラスに含まれる予期されるコンテンツを指定します。
 * <pre>
 * &lt;simpleType name="basicInfo">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="BinderId"/>
 *     &lt;enumeration value="RecordId"/>
 *     &lt;enumeration value="RegDate"/>
 *     &lt;enumeration value="RegAccount"/>
 *     &lt;enumeration value="LastUpdDate"/>
 *     &lt;enumeration value="LastUpdAccount"/>
 *     &lt;enumeration value="Title"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "basicInfo")
@XmlEnum
public enum BasicInfo {

    @XmlEnumValue("BinderId")
    BINDER_ID("BinderId"),
    @XmlEnumValue("RecordId")
    RECORD_ID("RecordId"),
    @XmlEnumValue("RegDate")
    REG_DATE("RegDate"),
    @XmlEnumValue("RegAccount")
    REG_ACCOUNT("RegAccount"),
    @XmlEnumValue("LastUpdDate")
    LAST_UPD_DATE("LastUpdDate"),
    @XmlEnumValue("LastUpdAccount")
    LAST_UPD_ACCOUNT("LastUpdAccount"),
    @XmlEnumValue("Title")
    TITLE("Title");
    private final String value;

    BasicInfo(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the one whose string matches exactly
     * and case-sensitively, so "RegDate" gives REG_DATE while "regdate", an empty string or null
     * each end in IllegalArgumentException carrying the input as its message.
     */
    public static BasicInfo fromValue(String v) {
        for (BasicInfo c : BasicInfo.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
