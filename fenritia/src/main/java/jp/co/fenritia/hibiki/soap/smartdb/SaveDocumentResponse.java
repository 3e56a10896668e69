package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for saveDocumentResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="saveDocumentResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://soap.hibiki.fenritia.co.jp/smartdb/}documentTransport" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveDocumentResponse", propOrder = { "_return" })
public class SaveDocumentResponse {

	// "return" is a Java keyword, so the field is named _return and this annotation restores the
	// XML element name. propOrder lists the Java field name _return, not the XML name.
	@XmlElement(name = "return")
	protected DocumentTransport _return;

	/**
	 * Gets the value of the return property.
	 * 
	 * @return possible object is {@link DocumentTransport }
	 * 
	 */
	public DocumentTransport getReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 * 
	 * @param value
	 *            allowed object is {@link DocumentTransport }
	 * 
	 */
	public void setReturn(DocumentTransport value) {
		this._return = value;
	}

}
