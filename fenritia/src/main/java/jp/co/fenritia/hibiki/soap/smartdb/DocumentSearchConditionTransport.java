package jp.co.fenritia.hibiki.soap.smartdb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;

/**
 * This search condition is sent to getRecordIds and getRecordCount. propOrder, not field
 * declaration order, fixes the XML element order. delAccountIds, minDelDate and maxDelDate are
 * declared last but are written after lastUpdAccountIds and before minRegDate. Every propOrder
 * name must match a field, and every mapped field must appear in propOrder, or creating the JAXB
 * context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentSearchConditionTransport", propOrder = {
    "binderId",
    "minRecordId",
    "maxRecordId",
    "accessMode",
    "delFlag",
    "regAccountIds",
    "lastUpdAccountIds",
    "delAccountIds",
    "minRegDate",
    "maxRegDate",
    "minLastUpdDate",
    "maxLastUpdDate",
    "minDelDate",
    "maxDelDate",
    "filterIds",
    "filterViewIds",
    "fullTextSearchKeywords",
    "fullTextSearchMode",
    "nestedConditions",
    "itemConditions"
})
public class DocumentSearchConditionTransport {
    // The boxed Long fields are left out of the XML when null, so null and an explicit value are
    // distinguishable on the wire.
    protected Long binderId;
    protected Long minRecordId;
    protected Long maxRecordId;
    // A primitive field is always written. If setAccessMode is never called, 0 is sent. Any int is
    // accepted as given.
    protected int accessMode;
    // delFlag and fullTextSearchMode are enums that are omitted when null. A non-null value is
    // written as its mapped enum string.
    protected DelFlag delFlag;
    // For the nillable lists, a null entry inside the list is written as an xsi:nil element. A
    // null list and an empty list both produce no elements, so the receiver cannot tell them
    // apart.
    @XmlElement(nillable = true)
    protected List<Integer> regAccountIds;
    @XmlElement(nillable = true)
    protected List<Integer> lastUpdAccountIds;
    // Each date bound is written as xs:dateTime only when non-null, so either side may be set
    // alone. A calendar whose timezone is undefined is written without an offset.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar minRegDate;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar maxRegDate;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar minLastUpdDate;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar maxLastUpdDate;
    @XmlElement(nillable = true)
    protected List<String> filterIds;
    @XmlElement(nillable = true)
    protected List<String> filterViewIds;
    @XmlElement(nillable = true)
    protected List<String> fullTextSearchKeywords;
    protected MatchMode fullTextSearchMode;
    // A condition may nest further conditions, so the graph must stay a tree. A condition
    // reachable from itself cannot be marshalled.
    @XmlElement(nillable = true)
    protected List<DocumentSearchConditionTransport> nestedConditions;
    @XmlElement(nillable = true)
    protected List<ItemSearchConditionTransport> itemConditions;
    @XmlElement(nillable = true)
    protected List<Integer> delAccountIds;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar minDelDate;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar maxDelDate;
    /**
     * binderId プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getBinderId() {
        return binderId;
    }

    /**
     * binderId プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setBinderId(Long value) {
        this.binderId = value;
    }

    /**
     * minRecordId プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMinRecordId() {
        return minRecordId;
    }

    /**
     * minRecordId プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMinRecordId(Long value) {
        this.minRecordId = value;
    }

    /**
     * maxRecordId プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMaxRecordId() {
        return maxRecordId;
    }

    /**
     * maxRecordId プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMaxRecordId(Long value) {
        this.maxRecordId = value;
    }

    /**
     * Gets the value of the regAccountIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the regAccountIds property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRegAccountIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getRegAccountIds() {
        // The first call stores a new empty ArrayList, and later calls return that same list.
        // There is no setter, so entries are added through the returned list. Calling the getter
        // alone changes nothing on the wire, since an empty list writes no elements.
        if (regAccountIds == null) {
            regAccountIds = new ArrayList<Integer>();
        }
        return this.regAccountIds;
    }

    /**
     * Gets the value of the lastUpdAccountIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the lastUpdAccountIds property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLastUpdAccountIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getLastUpdAccountIds() {
        if (lastUpdAccountIds == null) {
            lastUpdAccountIds = new ArrayList<Integer>();
        }
        return this.lastUpdAccountIds;
    }

    /**
     * minRegDate プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMinRegDate() {
        return minRegDate;
    }

    /**
     * minRegDate プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMinRegDate(XMLGregorianCalendar value) {
        this.minRegDate = value;
    }

    /**
     * maxRegDate プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMaxRegDate() {
        return maxRegDate;
    }

    /**
     * maxRegDate プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMaxRegDate(XMLGregorianCalendar value) {
        this.maxRegDate = value;
    }

    /**
     * minLastUpdDate プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMinLastUpdDate() {
        return minLastUpdDate;
    }

    /**
     * minLastUpdDate プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMinLastUpdDate(XMLGregorianCalendar value) {
        this.minLastUpdDate = value;
    }

    /**
     * maxLastUpdDate プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMaxLastUpdDate() {
        return maxLastUpdDate;
    }

    /**
     * maxLastUpdDate プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMaxLastUpdDate(XMLGregorianCalendar value) {
        this.maxLastUpdDate = value;
    }

    /**
     * Gets the value of the filterIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filterIds property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFilterIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFilterIds() {
        if (filterIds == null) {
            filterIds = new ArrayList<String>();
        }
        return this.filterIds;
    }

    /**
     * Gets the value of the filterViewIds property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filterViewIds property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFilterViewIds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFilterViewIds() {
        if (filterViewIds == null) {
            filterViewIds = new ArrayList<String>();
        }
        return this.filterViewIds;
    }

    /**
     * Gets the value of the fullTextSearchKeywords property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fullTextSearchKeywords property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFullTextSearchKeywords().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFullTextSearchKeywords() {
        if (fullTextSearchKeywords == null) {
            fullTextSearchKeywords = new ArrayList<String>();
        }
        return this.fullTextSearchKeywords;
    }

    /**
     * fullTextSearchMode プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link MatchMode }
     *     
     */
    public MatchMode getFullTextSearchMode() {
        return fullTextSearchMode;
    }

    /**
     * fullTextSearchMode プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link MatchMode }
     *     
     */
    public void setFullTextSearchMode(MatchMode value) {
        this.fullTextSearchMode = value;
    }

    /**
     * Gets the value of the nestedConditions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the nestedConditions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNestedConditions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentSearchConditionTransport }
     * 
     * 
     */
    public List<DocumentSearchConditionTransport> getNestedConditions() {
        // The same lazy creation applies here. Entries added are written in list order, each as a
        // full nested condition.
        if (nestedConditions == null) {
            nestedConditions = new ArrayList<DocumentSearchConditionTransport>();
        }
        return this.nestedConditions;
    }

    /**
     * Gets the value of the itemConditions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the itemConditions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItemConditions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemSearchConditionTransport }
     * 
     * 
     */
    public List<ItemSearchConditionTransport> getItemConditions() {
        if (itemConditions == null) {
            itemConditions = new ArrayList<ItemSearchConditionTransport>();
        }
        return this.itemConditions;
    }
    
    public void setAccessMode(int mode) {
        this.accessMode = mode;
    }
    
    public int getAccessMode() {
        return this.accessMode;
    }

    /**
     * delFlagを取得
     * @return delFlag
     */
    public DelFlag getDelFlag() {
        return delFlag;
    }

    /**
     * delFlagを設定
     * @param delFlag
     */
    public void setDelFlag(DelFlag delFlag) {
        this.delFlag = delFlag;
    }
    
    // Behaves like the other list getters: it is created on first call and shared after that. It
    // is filled by adding to the returned list.
    public List<Integer> getDelAccountIds() {
        if (delAccountIds == null) {
            delAccountIds = new ArrayList<Integer>();
        }
        return delAccountIds;
    }

    /**
     * minDelDateを取得
     * @return minDelDate
     */
    public XMLGregorianCalendar getMinDelDate() {
        return minDelDate;
    }

    /**
     * minDelDateを設定
     * @param minDelDate
     */
    public void setMinDelDate(XMLGregorianCalendar minDelDate) {
        this.minDelDate = minDelDate;
    }

    /**
     * maxDelDateを取得
     * @return maxDelDate
     */
    public XMLGregorianCalendar getMaxDelDate() {
        return maxDelDate;
    }

    /**
     * maxDelDateを設定
     * @param maxDelDate
     */
    public void setMaxDelDate(XMLGregorianCalendar maxDelDate) {
        this.maxDelDate = maxDelDate;
    }
}
