package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for updateDynaItemsAndSaveDocumentResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="updateDynaItemsAndSaveDocumentResponse">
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
@XmlType(name = "updateDynaItemsAndSaveDocumentResponse", propOrder = { "_return" })
public class UpdateDynaItemsAndSaveDocumentResponse {

	// The field is _return because "return" is reserved in Java. @XmlElement maps it back to the
	// XML element "return", and propOrder must keep naming the field _return.
	@XmlElement(name = "return")
	protected DocumentTransport _return;

	/**
	 * Gets the value of the return property.
	 * 
	 * @return possible object is {@link DocumentTransport }
	 * 
	 */
	public DocumentTransport getReturn() {
		// Null when the response carries no return element, which the schema allows with minOccurs
		// 0.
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
