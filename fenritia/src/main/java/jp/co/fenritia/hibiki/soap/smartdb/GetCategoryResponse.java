package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>getCategoryResponse complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="getCategoryResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="optionTransport" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCategoryResponse", propOrder = {
    "_return"
})
public class GetCategoryResponse {

    // return is a Java keyword, so the field is named _return and mapped back to the element name
    // here. propOrder refers to the field name. The element is optional, so null means no return
    // element.
    @XmlElement(name = "return")
    protected OptionTransport _return;

    /**
     * returnプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link OptionTransport }
     *     
     */
    public OptionTransport getReturn() {
        return _return;
    }

    /**
     * returnプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link OptionTransport }
     *     
     */
    public void setReturn(OptionTransport value) {
        this._return = value;
    }

}
