package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>deleteDocument complex typeの Java 表現。
 * 
 * <p>次の schema フラグメントは、このクラスに含まれる予期されるコンテンツを指定します。
 * 
 * <pre>
 * &lt;complexType name="deleteDocument">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int"/>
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
@XmlType(name = "deleteDocument", propOrder = {
    "arg0",
    "arg1",
    "arg2"
})
public class DeleteDocument {

    // These fields form the deleteDocument request body. propOrder fixes them as arg0, arg1, arg2,
    // and that must match the @WebParam names and order in DocumentManager. All three are
    // primitive and required by the schema, so an unset one is sent as 0 rather than left out.
    protected int arg0;
    protected long arg1;
    protected long arg2;

    /**
     * arg0 プロパティの値を取得します。
     * 
     */
    public int getArg0() {
        return arg0;
    }

    /**
     * arg0 プロパティの値を設定します。
     * 
     */
    public void setArg0(int value) {
        this.arg0 = value;
    }

    /**
     * arg1 プロパティの値を取得します。
     * 
     */
    public long getArg1() {
        return arg1;
    }

    /**
     * arg1 プロパティの値を設定します。
     * 
     */
    public void setArg1(long value) {
        this.arg1 = value;
    }

    /**
     * arg2 プロパティの値を取得します。
     * 
     */
    public long getArg2() {
        return arg2;
    }

    /**
     * arg2 プロパティの値を設定します。
     * 
     */
    public void setArg2(long value) {
        this.arg2 = value;
    }

}
