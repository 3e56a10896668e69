package jp.co.fenritia.hibiki.soap.smartdb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>formDefinitionTransport complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="formDefinitionTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="titleItemId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="itemDetails" type="itemDefinitionTransport" maxOccurs="unbounded" nillable="true" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formDefinitionTransport", propOrder = {
    "titleItemId",
    "itemDetails"
})
public class FormDefinitionTransport {

    // titleItemId is optional in the schema, so it is an Integer and a null leaves the element
    // out.
    protected Integer titleItemId;
    // Each list entry becomes one itemDetails element, in list order. Being nillable, a null entry
    // is sent as an xsi:nil element rather than skipped.
    @XmlElement(nillable = true)
    protected List<ItemDefinitionTransport> itemDetails;

    /**
     * titleItemIdプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTitleItemId() {
        return titleItemId;
    }

    /**
     * titleItemIdプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTitleItemId(Integer value) {
        this.titleItemId = value;
    }

    /**
     * Gets the value of the itemDetails property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the itemDetails property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItemDetails().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemDefinitionTransport }
     * 
     * 
     */
    public List<ItemDefinitionTransport> getItemDetails() {
        // The list is created lazily, so callers can add to it without a null check. With no
        // setter, this live list is the only way to fill the property. An empty list sends no
        // itemDetails elements.
        if (itemDetails == null) {
            itemDetails = new ArrayList<ItemDefinitionTransport>();
        }
        return this.itemDetails;
    }

}
