package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>updateDynaItemsResponse の Java クラス。
 *
 * <p>次のスキーマ断片は、このクラス内に含まれる必要なコンテンツを指定します。
 *
 * <pre>
 * &lt;complexType name="updateDynaItemsResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://soap.hibiki.fenritia.co.jp/smartdb/}documentTransport" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "updateDynaItemsResponse", propOrder = {
    "_return"
})
public class UpdateDynaItemsResponse {

    // The field cannot be called "return" because that is a Java keyword, so the element name is
    // set here. The field stays null when the optional element is absent.
    @XmlElement(name = "return")
    protected DocumentTransport _return;

    /**
     * documentTransport オブジェクトを取得します。
     *
     * @return
     *     possible object is
     *     {@link DocumentTransport }
     *
     */
    public DocumentTransport getReturn() {
        // Null means the response carried no "return" element. Callers must check before use.
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value
     *     allowed object is
     *     {@link DocumentTransport }
     *
     */
    public void setReturn(DocumentTransport value) {
        this._return = value;
    }

}
