package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.ws.WebFault;

/**
 * Name and namespace must match the SmartdbAPIFault element declaration so that a SOAP fault
 * detail of that element maps to this exception.
 */
@WebFault(name = "SmartdbAPIFault", targetNamespace = "http://soap.hibiki.fenritia.co.jp/smartdb/")
public class SmartdbAPIFault_Exception extends Exception {

	/**
	 * Java type that goes as soapenv:Fault detail element.
	 * 
	 */
	private SmartdbAPIFault faultInfo;

	public SmartdbAPIFault_Exception(String message, SmartdbAPIFault faultInfo) {
		super(message);
		// The fault bean is kept as passed, with no null check.
		this.faultInfo = faultInfo;
	}

	public SmartdbAPIFault_Exception(String message, SmartdbAPIFault faultInfo,
			Throwable cause) {
		super(message, cause);
		this.faultInfo = faultInfo;
	}

	/**
	 * 
	 * @return returns fault bean: {@link SmartdbAPIFault}
	 */
	public SmartdbAPIFault getFaultInfo() {
		return faultInfo;
	}

}
