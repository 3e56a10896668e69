package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>activityStatus の Java クラス</p>
 * <p>
 * <p>次のスキーマ断片は、このクラス内に含まれる必要なコンテンツを指定します。</p>
 * <pre>
 * &lt;simpleType name="activityStatus">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="RUNNABLE"/>
 *     &lt;enumeration value="WAITING"/>
 *     &lt;enumeration value="FINISHED"/>
 *     &lt;enumeration value="BROKEN"/>
 *     &lt;enumeration value="ABORTED"/>
 *     &lt;enumeration value="SUSPENDED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "activityStatus")
@XmlEnum
public enum ActivityStatus {

    RUNNABLE,
    WAITING,
    FINISHED,
    BROKEN,
    ABORTED,
    SUSPENDED;

    public String value() {
        return name();
    }

    /**
     * Uses Enum.valueOf, which is case-sensitive. Unknown text throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public static ActivityStatus fromValue(String v) {
        return valueOf(v);
    }

}
