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
 * <p>itemDataTransport complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="itemDataTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="csvData" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="options" type="optionTransport" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *         &lt;element name="files" type="fileAttachmentTransport" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *         &lt;element name="date" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemDataTransport", propOrder = {
    "id",
    "csvData",
    "options",
    "files",
    "date"
})
public class ItemDataTransport {

    // id is required and primitive, so a missing element leaves 0. csvData and date are optional
    // and stay null when absent.
    protected int id;
    protected String csvData;
    // propOrder places all options elements before all files elements in the sequence. Within each
    // list, entry order is kept.
    @XmlElement(nillable = true)
    protected List<OptionTransport> options;
    // A null entry in files is sent as an xsi:nil element rather than dropped.
    @XmlElement(nillable = true)
    protected List<FileAttachmentTransport> files;
    // The date is marshalled as xs:dateTime.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;

    /**
     * idプロパティの値を取得します。
     * 
     */
    public int getId() {
        return id;
    }

    /**
     * idプロパティの値を設定します。
     * 
     */
    public void setId(int value) {
        this.id = value;
    }

    /**
     * csvDataプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCsvData() {
        return csvData;
    }

    /**
     * csvDataプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCsvData(String value) {
        this.csvData = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the options property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOptions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OptionTransport }
     * 
     * 
     */
    public List<OptionTransport> getOptions() {
        // The list is created on first access, so this never returns null. It is the only way to
        // fill options, since no setter exists.
        if (options == null) {
            options = new ArrayList<OptionTransport>();
        }
        return this.options;
    }

    /**
     * Gets the value of the files property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the files property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFiles().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FileAttachmentTransport }
     * 
     * 
     */
    public List<FileAttachmentTransport> getFiles() {
        // An empty files list marshals as no files elements, which cannot be told apart from a
        // list never created.
        if (files == null) {
            files = new ArrayList<FileAttachmentTransport>();
        }
        return this.files;
    }

    /**
     * dateプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDate() {
        return date;
    }

    /**
     * dateプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDate(XMLGregorianCalendar value) {
        this.date = value;
    }

}
