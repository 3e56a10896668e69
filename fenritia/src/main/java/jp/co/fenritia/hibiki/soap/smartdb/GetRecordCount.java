package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>getRecordCount complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="getRecordCount">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="arg1" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="arg2" type="documentSearchConditionTransport" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRecordCount", propOrder = {
    "arg0",
    "arg1",
    "arg2"
})
public class GetRecordCount {

    // arg0 and arg1 are required by the schema and held as primitives. An unset value therefore
    // goes out as 0 instead of being omitted.
    protected int arg0;
    protected long arg1;
    // arg2 is optional, so leaving it null omits the element entirely.
    protected DocumentSearchConditionTransport arg2;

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

}
