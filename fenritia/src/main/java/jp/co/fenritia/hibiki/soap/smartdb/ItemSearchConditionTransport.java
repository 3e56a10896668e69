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
 * <p>itemSearchConditionTransport complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="itemSearchConditionTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="itemId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="matchMode" type="matchMode" minOccurs="0"/>
 *         &lt;element name="ids" type="{http://www.w3.org/2001/XMLSchema}long" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *         &lt;element name="keywords" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *         &lt;element name="minDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="maxDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="minValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="maxValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="linkedDocumentBinderId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="linkedDocumentRecordId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemSearchConditionTransport", propOrder = {
    "itemId",
    "matchMode",
    "ids",
    "keywords",
    "minDate",
    "maxDate",
    "minValue",
    "maxValue",
    "linkedDocumentBinderId",
    "linkedDocumentRecordId"
})
public class ItemSearchConditionTransport {

    // Every element of this type is optional. Each field is therefore a reference type, and a null
    // omits its element.
    protected String itemId;
    // The constant's name is written as the element text. A null leaves matchMode out.
    protected MatchMode matchMode;
    // ids holds boxed Longs so that nillable null entries can exist. Each entry becomes one ids
    // element, in list order.
    @XmlElement(nillable = true)
    protected List<Long> ids;
    // Each keyword becomes one keywords element. A null entry is sent as an xsi:nil element.
    @XmlElement(nillable = true)
    protected List<String> keywords;
    // minDate and maxDate are independent xs:dateTime bounds, and either may be null on its own.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar minDate;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar maxDate;
    // minValue and maxValue are carried as plain strings. No parsing or comparison happens in this
    // class.
    protected String minValue;
    protected String maxValue;
    // The two linked-document fields come last in propOrder, so they are marshalled after
    // maxValue. The binder id is a String, while the record id is a Long that is null when absent.
    protected String linkedDocumentBinderId;
    protected Long linkedDocumentRecordId;

    /**
     * itemIdプロパティの値を取得します。
     * 
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * itemIdプロパティの値を設定します。
     * 
     */
    public void setItemId(String value) {
        this.itemId = value;
    }

    /**
     * matchModeプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link MatchMode }
     *     
     */
    public MatchMode getMatchMode() {
        return matchMode;
    }

    /**
     * matchModeプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link MatchMode }
     *     
     */
    public void setMatchMode(MatchMode value) {
        this.matchMode = value;
    }

    /**
     * Gets the value of the ids property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ids property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getIds() {
        // The list is created lazily and there is no setter, so callers add ids through this live
        // list.
        if (ids == null) {
            ids = new ArrayList<Long>();
        }
        return this.ids;
    }

    /**
     * Gets the value of the keywords property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keywords property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeywords().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getKeywords() {
        // The same lazy rule applies: this getter never returns null, and an empty keywords list
        // sends no elements.
        if (keywords == null) {
            keywords = new ArrayList<String>();
        }
        return this.keywords;
    }

    /**
     * minDateプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMinDate() {
        return minDate;
    }

    /**
     * minDateプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMinDate(XMLGregorianCalendar value) {
        this.minDate = value;
    }

    /**
     * maxDateプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMaxDate() {
        return maxDate;
    }

    /**
     * maxDateプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMaxDate(XMLGregorianCalendar value) {
        this.maxDate = value;
    }

    /**
     * minValueプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMinValue() {
        return minValue;
    }

    /**
     * minValueプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMinValue(String value) {
        this.minValue = value;
    }

    /**
     * maxValueプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMaxValue() {
        return maxValue;
    }

    /**
     * maxValueプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMaxValue(String value) {
        this.maxValue = value;
    }

	// JAXB binds the field, not these accessors, so they serve callers only.
	public String getLinkedDocumentBinderId() {
		return linkedDocumentBinderId;
	}

	public void setLinkedDocumentBinderId(String linkedDocumentBinderId) {
		this.linkedDocumentBinderId = linkedDocumentBinderId;
	}

	public Long getLinkedDocumentRecordId() {
		return linkedDocumentRecordId;
	}

	public void setLinkedDocumentRecordId(Long linkedDocumentRecordId) {
		this.linkedDocumentRecordId = linkedDocumentRecordId;
	}

}
