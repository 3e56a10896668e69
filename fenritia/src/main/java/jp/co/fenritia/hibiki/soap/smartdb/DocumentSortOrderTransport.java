package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>documentSortOrderTransport complex typeの Java 表現。
 * 
 * <p>次の schema フラグメントは、このクラスに含まれる予期されるコンテンツを指定します。
 * 
 * <pre>
 * &lt;complexType name="documentSortOrderTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="itemId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="basicInfoKey" type="{http://soap.hibiki.fenritia.co.jp/smartdb/}basicInfo" minOccurs="0"/>
 *         &lt;element name="delInfoKey" type="{http://soap.hibiki.fenritia.co.jp/smartdb/}delInfo" minOccurs="0"/>
 *         &lt;element name="descending" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentSortOrderTransport", propOrder = {
    "itemId",
    "basicInfoKey",
    "delInfoKey",
    "descending"
})
public class DocumentSortOrderTransport {

    // itemId, basicInfoKey and delInfoKey are independent. Setting one does not clear the others,
    // and each key that is null is left out of the XML.
    protected String itemId;
    protected BasicInfo basicInfoKey;
    // Primitive, so it is always written and is false when never set.
    protected boolean descending;
    // Declared after descending but written before it, because propOrder decides the XML sequence.
    // The schema lists delInfoKey third, and its values are those of DelInfo.
    protected DelInfo delInfoKey;

    /**
     * itemId プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * itemId プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setItemId(String value) {
        this.itemId = value;
    }

    /**
     * basicInfoKey プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link BasicInfo }
     *     
     */
    public BasicInfo getBasicInfoKey() {
        return basicInfoKey;
    }

    /**
     * basicInfoKey プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link BasicInfo }
     *     
     */
    public void setBasicInfoKey(BasicInfo value) {
        this.basicInfoKey = value;
    }

    /**
     * descending プロパティの値を取得します。
     * 
     */
    public boolean isDescending() {
        return descending;
    }

    /**
     * descending プロパティの値を設定します。
     * 
     */
    public void setDescending(boolean value) {
        this.descending = value;
    }

    /**
     * delInfoKeyフィールドの値を設定します。
     */
    public void setDelInfoKey(DelInfo delInfoKey) {
        this.delInfoKey = delInfoKey;
    }

    /**
     * DelInfoKeyフィールドの値を取得します
     */
    public DelInfo getDelInfoKey() {
        return delInfoKey;
    }
}
