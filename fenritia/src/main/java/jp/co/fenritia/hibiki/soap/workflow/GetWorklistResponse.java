package jp.co.fenritia.hibiki.soap.workflow;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java クラスについて.
 *
 *
 * <p>次のスキーマ断片は、このクラス内に含まれる必要なコンテンツを指定します。
 *
 * <pre>
 * &lt;complexType name="getWorklistResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://soap.hibiki.fenritia.co.jp/workflow/}activityInstanceTransport" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getWorklistResponse", propOrder = {
    "_return"
})
public class GetWorklistResponse {

    // Maps the keyword-named "return" element. Because nil items are allowed, list entries may be
    // null.
    @XmlElement(name = "return", nillable = true)
    protected List<ActivityInstanceTransport> _return;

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
     * {@link ActivityInstanceTransport }
     *
     *
     */
    public List<ActivityInstanceTransport> getReturn() {
        // Created on first access, so this never returns null. An absent element and an empty list
        // look the same. There is no setter: mutate the returned list.
        if (_return == null) {
            _return = new ArrayList<ActivityInstanceTransport>();
        }
        return this._return;
    }

}
