package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java クラスについて.
 *
 *
 * <p>次のスキーマ断片は、このクラス内に含まれる必要なコンテンツを指定します。
 *
 * <pre>
 * &lt;complexType name="getWorklist">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="userMid" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="offset" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="limit" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getWorklist", propOrder = {
    "userMid",
    "offset",
    "limit"
})
public class GetWorklist {

    // Required and primitive, so it is always written. It is sent as 0 when never set.
    protected int userMid;
    // Start position of the worklist page. It is always sent, with 0 if unset.
    protected int offset;
    // Optional, so it is boxed. Null omits the element entirely. When set, it caps the number of
    // items returned in one call.
    protected Integer limit;

    /**
     * userMid プロパティの値を取得します。
     *
     */
    public int getUserMid() {
        return userMid;
    }

    /**
     * Sets the value of the userMid property.
     *
     */
    public void setUserMid(int value) {
        this.userMid = value;
    }

    /**
     * offset プロパティの値を取得します。
     *
     */
    public int getOffset() {
        return offset;
    }

    /**
     * offset プロパティの値を設定します。
     *
     */
    public void setOffset(int value) {
        this.offset = value;
    }

    /**
     * limit プロパティの値を取得します。
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getLimit() {
        return limit;
    }

    /**
     * Sets the value of the limit property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setLimit(Integer value) {
        this.limit = value;
    }

}
