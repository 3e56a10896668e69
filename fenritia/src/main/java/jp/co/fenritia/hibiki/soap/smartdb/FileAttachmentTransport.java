package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>fileAttachmentTransport complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="fileAttachmentTransport">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="size" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="url" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileAttachmentTransport", propOrder = {
    "name",
    "size",
    "url"
})
public class FileAttachmentTransport {

    // name and url are optional and stay null when their elements are absent. size is required, so
    // it is a primitive that reads 0 when the element is missing. Field names double as element
    // names and must match propOrder.
    protected String name;
    // Because size is a long, values beyond the int range pass through unchanged.
    protected long size;
    protected String url;

    /**
     * nameプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * nameプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * sizeプロパティの値を取得します。
     * 
     */
    public long getSize() {
        return size;
    }

    /**
     * sizeプロパティの値を設定します。
     * 
     */
    public void setSize(long value) {
        this.size = value;
    }

    /**
     * urlプロパティの値を取得します。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
    }

    /**
     * urlプロパティの値を設定します。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
    }

}
