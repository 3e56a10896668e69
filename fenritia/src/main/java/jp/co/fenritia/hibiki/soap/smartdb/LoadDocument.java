package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>loadDocument complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="loadDocument">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="arg1" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="arg2" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loadDocument", propOrder = {
    "arg0",
    "arg1",
    "arg2"
})
public class LoadDocument {

    // arg0 is optional and boxed, so a null omits it. arg1 and arg2 are required longs that go out
    // as 0 when unset.
    protected Integer arg0;
    // propOrder fixes the wire order as arg0, arg1, arg2. Reordering it changes the message the
    // service receives.
    protected long arg1;
    protected long arg2;

    /**
     * arg0プロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getArg0() {
        return arg0;
    }

    /**
     * arg0プロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setArg0(Integer value) {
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
     */
    public long getArg2() {
        return arg2;
    }

    /**
     * arg2プロパティの値を設定します。
     * 
     */
    public void setArg2(long value) {
        this.arg2 = value;
    }

}
