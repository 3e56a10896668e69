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
 * &lt;complexType name="principalAndProxyTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="principals" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *         &lt;element name="proxies" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "principalAndProxyTransport", propOrder = {
    "principals",
    "proxies"
})
public class PrincipalAndProxyTransport {

    // Holds boxed Integer because nil items may arrive. Entries can be null, so unboxing without a
    // check can throw NullPointerException.
    @XmlElement(nillable = true)
    protected List<Integer> principals;
    // Same nil rule as principals: individual entries may be null.
    @XmlElement(nillable = true)
    protected List<Integer> proxies;

    /**
     * principals プロパティの値を取得します。
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the principals property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrincipals().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     *
     *
     */
    public List<Integer> getPrincipals() {
        // Created on first access, so this never returns null. Callers add to or remove from this
        // live list directly.
        if (principals == null) {
            principals = new ArrayList<Integer>();
        }
        return this.principals;
    }

    /**
     * proxies プロパティの値を取得します。
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the proxies property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProxies().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     *
     *
     */
    public List<Integer> getProxies() {
        // Lazily created like principals. An absent element reads as an empty list.
        if (proxies == null) {
            proxies = new ArrayList<Integer>();
        }
        return this.proxies;
    }

}
