package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>processStatus の Java クラス。
 * 
 * <p>次のスキーマ断片は、このクラス内に含まれる必要なコンテンツを指定します。
 * <pre>
 * &lt;simpleType name="processStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="WORKING"/>
 *     &lt;enumeration value="FINISHED"/>
 *     &lt;enumeration value="BROKEN"/>
 *     &lt;enumeration value="ABORTED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "processStatus")
@XmlEnum
public enum ProcessStatus {

    /**
     * The constant names are the XML values. Renaming one changes the wire format.
     */
    WORKING,
    FINISHED,
    BROKEN,
    ABORTED;

    public String value() {
        return name();
    }

    /**
     * Uses Enum.valueOf, which is case-sensitive. It throws IllegalArgumentException for unknown
     * text and NullPointerException for null.
     */
    public static ProcessStatus fromValue(String v) {
        return valueOf(v);
    }

}
