package jp.co.fenritia.hibiki.soap.smartdb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>getRecordIds complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="getRecordIds">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="arg1" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="arg2" type="documentSearchConditionTransport" minOccurs="0"/>
 *         &lt;element name="arg3" type="documentSortOrderTransport" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *         &lt;element name="arg4" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="arg5" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRecordIds", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3",
    "arg4",
    "arg5"
})
public class GetRecordIds {

    // arg0, arg1 and arg4 are required by the schema and held as primitives. An unset value goes
    // out as 0 instead of being left out.
    protected int arg0;
    protected long arg1;
    // arg2 is optional, and a null value omits the element.
    protected DocumentSearchConditionTransport arg2;
    // arg3 may repeat, and list order becomes element order on the wire. Being nillable, a null
    // entry is sent as an xsi:nil element.
    @XmlElement(nillable = true)
    protected List<DocumentSortOrderTransport> arg3;
    protected int arg4;
    // Unlike arg4, arg5 is optional. It is an Integer, and a null leaves the element out.
    protected Integer arg5;

    /**
     * arg0プロパティの値を取得します。
     * 
     */
    public int getArg0() {
        return arg0;
    }

    /**
     * arg0プロパティの値を設定します。
     * 
     */
    public void setArg0(int value) {
        this.arg0 = value;
    }

    /**
     * arg1プロパティの値を取得します。
     * 
     */
    public long getArg1() {
        return arg1;
    }

    /**
     * arg1プロパティの値を設定します。
     * 
     */
    public void setArg1(long value) {
        this.arg1 = value;
    }

    /**
     * arg2プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link DocumentSearchConditionTransport }
     *     
     */
    public DocumentSearchConditionTransport getArg2() {
        return arg2;
    }

    /**
     * arg2プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link DocumentSearchConditionTransport }
     *     
     */
    public void setArg2(DocumentSearchConditionTransport value) {
        this.arg2 = value;
    }

    /**
     * Gets the value of the arg3 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg3 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg3().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentSortOrderTransport }
     * 
     * 
     */
    public List<DocumentSortOrderTransport> getArg3() {
        // The list is created lazily, and with no setter, callers fill arg3 through this live
        // list. An empty list sends no arg3 elements.
        if (arg3 == null) {
            arg3 = new ArrayList<DocumentSortOrderTransport>();
        }
        return this.arg3;
    }

    /**
     * arg4プロパティの値を取得します。
     * 
     */
    public int getArg4() {
        return arg4;
    }

    /**
     * arg4プロパティの値を設定します。
     * 
     */
    public void setArg4(int value) {
        this.arg4 = value;
    }

    /**
     * arg5プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getArg5() {
        return arg5;
    }

    /**
     * arg5プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setArg5(Integer value) {
        this.arg5 = value;
    }

}
