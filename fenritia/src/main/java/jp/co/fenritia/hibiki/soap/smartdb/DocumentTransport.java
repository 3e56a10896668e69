package jp.co.fenritia.hibiki.soap.smartdb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>documentTransport complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="documentTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="binderId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="recordId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="lastUpdAccountId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="regAccountId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="lastUpdDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="regDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="itemData" type="itemDataTransport" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentTransport", propOrder = {
    "binderId",
    "recordId",
    "lastUpdAccountId",
    "regAccountId",
    "lastUpdDate",
    "regDate",
    "itemData"
})
public class DocumentTransport {

    // With field access, JAXB reads and writes these fields directly and never calls the accessors
    // below. Each field name is also its element name. Every field must stay listed in propOrder,
    // which fixes the element order on the wire.
    protected long binderId;
    // binderId and recordId are required by the schema and held as primitives. If either element
    // is missing on input, the field keeps its default of 0, so a zero cannot be told apart from
    // an absent value.
    protected long recordId;
    // Both account ids and both dates are optional in the schema. They are boxed or reference
    // types, and a null leaves the element out when marshalling.
    protected Integer lastUpdAccountId;
    protected Integer regAccountId;
    // The dateTime schema type makes the calendar travel as an xs:dateTime value.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar lastUpdDate;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar regDate;
    // Each list entry becomes one itemData element, in list order. Because the element is
    // nillable, a null entry is sent as an element marked xsi:nil rather than being dropped.
    @XmlElement(nillable = true)
    protected List<ItemDataTransport> itemData;

    /**
     * binderIdプロパティの値を取得します。
     * 
     */
    public long getBinderId() {
        return binderId;
    }

    /**
     * binderIdプロパティの値を設定します。
     * 
     */
    public void setBinderId(long value) {
        this.binderId = value;
    }

    /**
     * recordIdプロパティの値を取得します。
     * 
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * recordIdプロパティの値を設定します。
     * 
     */
    public void setRecordId(long value) {
        this.recordId = value;
    }

    /**
     * lastUpdAccountIdプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getLastUpdAccountId() {
        return lastUpdAccountId;
    }

    /**
     * lastUpdAccountIdプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setLastUpdAccountId(Integer value) {
        this.lastUpdAccountId = value;
    }

    /**
     * regAccountIdプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRegAccountId() {
        return regAccountId;
    }

    /**
     * regAccountIdプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRegAccountId(Integer value) {
        this.regAccountId = value;
    }

    /**
     * lastUpdDateプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getLastUpdDate() {
        return lastUpdDate;
    }

    /**
     * lastUpdDateプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setLastUpdDate(XMLGregorianCalendar value) {
        this.lastUpdDate = value;
    }

    /**
     * regDateプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getRegDate() {
        return regDate;
    }

    /**
     * regDateプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setRegDate(XMLGregorianCalendar value) {
        this.regDate = value;
    }

    /**
     * Gets the value of the itemData property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the itemData property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItemData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemDataTransport }
     * 
     * 
     */
    public List<ItemDataTransport> getItemData() {
        // The list is created on first access, so this getter never returns null. There is no
        // setter, so callers fill the property through this live list. An empty list marshals as
        // no itemData elements, the same as a field that was never touched.
        if (itemData == null) {
            itemData = new ArrayList<ItemDataTransport>();
        }
        return this.itemData;
    }

}
