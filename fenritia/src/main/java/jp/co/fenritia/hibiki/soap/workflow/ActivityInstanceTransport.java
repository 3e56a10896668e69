package jp.co.fenritia.hibiki.soap.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>activityInstanceTransport complex type の Java クラス</p>
 *
 * <pre>
 * &lt;complexType name="activityInstanceTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="status" type="{http://soap.hibiki.fenritia.co.jp/workflow/}activityStatus" minOccurs="0"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="processInstance" type="{http://soap.hibiki.fenritia.co.jp/workflow/}processInstanceTransport" minOccurs="0"/>
 *         &lt;element name="activityDefId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="activityDefTitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="activityDefTypeCode" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="finisher" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="startDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="endDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="endKey" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="principalAndProxy" type="{http://soap.hibiki.fenritia.co.jp/workflow/}principalAndProxyTransport" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activityInstanceTransport", propOrder = {
    "status",
    "id",
    "processInstance",
    "activityDefId",
    "activityDefTitle",
    "activityDefTypeCode",
    "title",
    "finisher",
    "startDate",
    "endDate",
    "endKey",
    "principalAndProxy"
})
public class ActivityInstanceTransport {

    // Field order is fixed by propOrder above and must match the schema sequence. Renaming a field
    // means updating propOrder too. Null means the optional status element was absent.
    protected ActivityStatus status;
    // Required in the schema and held as a primitive. If the element is missing, this reads as 0,
    // so 0 cannot be told apart from absent.
    protected long id;
    protected ProcessInstanceTransport processInstance;
    // Also a required primitive. A missing element leaves 0 here.
    protected long activityDefId;
    protected String activityDefTitle;
    protected String activityDefTypeCode;
    protected String title;
    // Boxed because the element is optional. Null means absent, which is different from a finisher
    // value of 0.
    protected Integer finisher;
    // Marshalled as xs:dateTime, so both date and time are written. Null when the element is
    // absent.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    // Same dateTime mapping as startDate. Null when no endDate element was sent.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    // Optional string. Null when absent, which is distinct from an empty string.
    protected String endKey;
    // The schema allows nil items, so entries in this list may be null. Iterate with a null check.
    @XmlElement(nillable = true)
    protected List<PrincipalAndProxyTransport> principalAndProxy;

    /**
     * status プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link ActivityStatus }
     */
    public ActivityStatus getStatus() {
        return status;
    }

    /**
     * status プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link ActivityStatus }
     */
    public void setStatus(ActivityStatus value) {
        this.status = value;
    }

    /**
     * id プロパティの値を取得します。
     *
     */
    public long getId() {
        return id;
    }

    /**
     * id プロパティの値を設定します。
     *
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * processInstance プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link ProcessInstanceTransport }
     */
    public ProcessInstanceTransport getProcessInstance() {
        return processInstance;
    }

    /**
     * processInstance プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link ProcessInstanceTransport }
     */
    public void setProcessInstance(ProcessInstanceTransport value) {
        this.processInstance = value;
    }

    /**
     * activityDefId プロパティの値を取得します。
     *
     */
    public long getActivityDefId() {
        return activityDefId;
    }

    /**
     * activityDefId プロパティの値を設定します。
     *
     */
    public void setActivityDefId(long value) {
        this.activityDefId = value;
    }

    /**
     * activityDefTitle プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link String }
     */
    public String getActivityDefTitle() {
        return activityDefTitle;
    }

    /**
     * activityDefTitle プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActivityDefTitle(String value) {
        this.activityDefTitle = value;
    }

    /**
     * activityDefTypeCode プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link String }
     */
    public String getActivityDefTypeCode() {
        return activityDefTypeCode;
    }

    /**
     * activityDefTypeCode プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActivityDefTypeCode(String value) {
        this.activityDefTypeCode = value;
    }

    /**
     * title プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link String }
     */
    public String getTitle() {
        return title;
    }

    /**
     * title プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * finisher プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getFinisher() {
        return finisher;
    }

    /**
     * finisher プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setFinisher(Integer value) {
        this.finisher = value;
    }

    /**
     * startDate プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * startDate プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    /**
     * endDate プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    /**
     * endDate プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

    /**
     * endKey プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link String }
     */
    public String getEndKey() {
        return endKey;
    }

    /**
     * endKey プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEndKey(String value) {
        this.endKey = value;
    }

    /**
     * principalAndProxy プロパティの値を取得します。
     *
     * <p>
     * このメソッドはスナップショットではなくライブ リストへの参照を返すため、
     * 返されたリストへの変更は JAXB オブジェクトに反映されます。
     * このため、このプロパティには設定メソッドがありません。
     * <p>
     * たとえば、新しい項目を追加するには次のようにします。
     * <pre>
     * getPrincipalAndProxy().add(newItem);
     * </pre>
     * <p>
     * リストには {@link PrincipalAndProxyTransport } 型のオブジェクトを追加できます。
     */
    public List<PrincipalAndProxyTransport> getPrincipalAndProxy() {
        // Created on first access, so this getter never returns null. A missing element and an
        // empty list look the same to callers. There is no setter: add to or clear the returned
        // list instead.
        if (principalAndProxy == null) {
            principalAndProxy = new ArrayList<>();
        }
        return this.principalAndProxy;
    }

}
