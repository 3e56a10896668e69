package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java クラスについて.
 *
 *
 * <p>次のスキーマ断片は、このクラス内に含まれる必要なコンテンツを指定します。
 *
 * <pre>
 * &lt;complexType name="processInstanceTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="processDefId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="processDefNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="processDefTitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="status" type="{http://soap.hibiki.fenritia.co.jp/workflow/}processStatus" minOccurs="0"/>
 *         &lt;element name="starter" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="startDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="endDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="comment" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processInstanceTransport", propOrder = {
    "id",
    "processDefId",
    "processDefNumber",
    "processDefTitle",
    "status",
    "starter",
    "startDate",
    "endDate",
    "title",
    "comment"
})
public class ProcessInstanceTransport {

    // Field order must follow propOrder and the schema sequence. id is a required primitive, and a
    // missing element reads as 0.
    protected long id;
    protected long processDefId;
    // Required int. A missing element leaves 0, which looks the same as a real value of 0.
    protected int processDefNumber;
    protected String processDefTitle;
    // Optional, so null means the process status element was absent.
    protected ProcessStatus status;
    // Required int. It reads as 0 if the element is missing.
    protected int starter;
    // Marshalled as xs:dateTime. Null when absent.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startDate;
    // Marshalled as xs:dateTime. Null when absent.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endDate;
    // Optional string. Null when absent, which is distinct from an empty string.
    protected String title;
    // Optional string. Null when no comment element is present.
    protected String comment;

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
     * processDefId プロパティの値を取得します。
     *
     */
    public long getProcessDefId() {
        return processDefId;
    }

    /**
     * processDefId プロパティの値を設定します。
     *
     */
    public void setProcessDefId(long value) {
        this.processDefId = value;
    }

    /**
     * processDefNumber プロパティの値を取得します。
     *
     */
    public int getProcessDefNumber() {
        return processDefNumber;
    }

    /**
     * processDefNumber プロパティの値を設定します。
     *
     */
    public void setProcessDefNumber(int value) {
        this.processDefNumber = value;
    }

    /**
     * processDefTitle プロパティの値を取得します。
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getProcessDefTitle() {
        return processDefTitle;
    }

    /**
     * processDefTitle プロパティの値を設定します。
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setProcessDefTitle(String value) {
        this.processDefTitle = value;
    }

    /**
     * status プロパティの値を取得します。
     *
     * @return
     *     possible object is
     *     {@link ProcessStatus }
     */
    public ProcessStatus getStatus() {
        return status;
    }

    /**
     * status プロパティの値を設定します。
     *
     * @param value
     *     allowed object is
     *     {@link ProcessStatus }
     */
    public void setStatus(ProcessStatus value) {
        this.status = value;
    }

    /**
     * starter プロパティの値を取得します。
     *
     */
    public int getStarter() {
        return starter;
    }

    /**
     * starter プロパティの値を設定します。
     *
     */
    public void setStarter(int value) {
        this.starter = value;
    }

    /**
     * startDate プロパティの値を取得します。
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getStartDate() {
        return startDate;
    }

    /**
     * startDate プロパティの値を設定します。
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     */
    public void setStartDate(XMLGregorianCalendar value) {
        this.startDate = value;
    }

    /**
     * endDate プロパティの値を取得します。
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getEndDate() {
        return endDate;
    }

    /**
     * endDate プロパティの値を設定します。
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     */
    public void setEndDate(XMLGregorianCalendar value) {
        this.endDate = value;
    }

    /**
     * title プロパティの値を取得します。
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getTitle() {
        return title;
    }

    /**
     * title プロパティの値を設定します。
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * comment プロパティの値を取得します。
     *
     * @return possible object is
     *         {@link String }
     */
    public String getComment() {
        return comment;
    }

    /**
     * comment プロパティの値を設定します。
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setComment(String value) {
        this.comment = value;
    }

}
