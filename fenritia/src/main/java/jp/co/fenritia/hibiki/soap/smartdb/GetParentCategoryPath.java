package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>getParentCategoryPath complex typeのJavaクラス。
 * 
 * <p>次のスキーマ断片は、このクラスに必要とされる予期される内容を指定します。
 * 
 * <pre>
 * &lt;complexType name="getParentCategoryPath">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getParentCategoryPath", propOrder = {
    "arg0"
})
public class GetParentCategoryPath {

    // The schema requires this long. As a primitive it defaults to 0, so an unset value is sent as
    // 0 rather than omitted.
    protected long arg0;

    /**
     * arg0プロパティの値を取得します。
     * 
     */
    public long getArg0() {
        return arg0;
    }

    /**
     * arg0プロパティの値を設定します。
     * 
     */
    public void setArg0(long value) {
        this.arg0 = value;
    }

}
