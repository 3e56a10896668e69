package jp.co.fenritia.hibiki.soap.smartdb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>getParentCategoryPathResponse complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="getParentCategoryPathResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="optionTransport" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getParentCategoryPathResponse", propOrder = {
    "_return"
})
public class GetParentCategoryPathResponse {

    // The field is renamed because return cannot be a Java identifier. Each list entry becomes its
    // own return element, and list order is kept on the wire. A null entry is sent as an xsi:nil
    // element.
    @XmlElement(name = "return", nillable = true)
    protected List<OptionTransport> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OptionTransport }
     * 
     * 
     */
    public List<OptionTransport> getReturn() {
        // This never returns null. A response with no return elements and a list never filled both
        // yield an empty list.
        if (_return == null) {
            _return = new ArrayList<OptionTransport>();
        }
        return this._return;
    }

}
