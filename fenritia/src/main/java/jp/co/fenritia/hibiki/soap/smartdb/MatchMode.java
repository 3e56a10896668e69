package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>matchMode の Java クラス。
 * 
 * <p>次のスキーマ・フラグメントは、このクラス内に含まれる予期されるコンテンツを指定します。
 * <pre>
 * &lt;simpleType name="matchMode">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ONE"/>
 *     &lt;enumeration value="ALL"/>
 *     &lt;enumeration value="EXACT"/>
 *     &lt;enumeration value="SUBSTRING"/>
 *     &lt;enumeration value="PREFIX"/>
 *     &lt;enumeration value="SUFFIX"/>
 *     &lt;enumeration value="ONE_INCLUDE_CHILDREN"/>
 *     &lt;enumeration value="ONE_INCLUDE_PARENTS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "matchMode")
@XmlEnum
public enum MatchMode {

    /**
     * Without any XmlEnumValue, each constant's name is its XML value. Renaming a constant changes
     * what is sent and accepted.
     */
    ONE,
    ALL,
    EXACT,
    SUBSTRING,
    PREFIX,
    SUFFIX,
    ONE_INCLUDE_CHILDREN,
    ONE_INCLUDE_PARENTS;

    public String value() {
        return name();
    }

    public static MatchMode fromValue(String v) {
        // valueOf throws IllegalArgumentException for an unknown string and NullPointerException
        // for null.
        return valueOf(v);
    }

}
