package jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the custom functions that the INSUITE server offers over SOAP 1.1: the superiors of an
 * account (GetSuperior), the ISESOAP function of workflow event handlers (ActionOfEventHandler)
 * and a connection test (Test). The endpoint is the system setting
 * "system.insuite.soap.custom-function.url".
 */
public class CustomFunction {

	private static final Log log = LogFactory.getLog(CustomFunction.class);

	public static final String NAMESPACE = "urn:DA/API/Hibiki/SDB/WSDL";
	private static final String CONF_ENDPOINT = "system.insuite.soap.custom-function.url";
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Calls one operation with string parameters given as name, value pairs, and returns the
	 * response element (the first element in the SOAP body). A SOAP fault is thrown as an Exception
	 * with the fault string.
	 */
	static Element invoke(String operation, String... params) throws Exception {
		String endpoint = Application.getHibikiApplication().getSystemDefault().getString(CONF_ENDPOINT);
		if (StringUtils.isBlank(endpoint)) {
			throw new IllegalStateException(CONF_ENDPOINT + " is not set");
		}
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_ENV).append("\"><soapenv:Body>");
		xml.append("<ns:").append(operation).append(" xmlns:ns=\"").append(NAMESPACE).append("\">");
		for (int i = 0; i + 1 < params.length; i += 2) {
			xml.append('<').append(params[i]).append('>');
			xml.append(StringEscapeUtils.escapeXml(StringUtils.defaultString(params[i + 1])));
			xml.append("</").append(params[i]).append('>');
		}
		xml.append("</ns:").append(operation).append("></soapenv:Body></soapenv:Envelope>");
		byte[] request = xml.toString().getBytes(StandardCharsets.UTF_8);

		HttpURLConnection con = (HttpURLConnection) new URL(endpoint.trim()).openConnection();
		byte[] response;
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			con.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "#" + operation + "\"");
			con.setFixedLengthStreamingMode(request.length);
			try (OutputStream out = con.getOutputStream()) {
				out.write(request);
			}
			// A SOAP fault comes back with status 500 and its envelope in the error stream.
			InputStream in = (con.getResponseCode() < 400) ? con.getInputStream() : con.getErrorStream();
			if (in == null) {
				throw new IllegalStateException("HTTP " + con.getResponseCode() + " from " + endpoint);
			}
			try {
				response = IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));
		NodeList bodies = doc.getElementsByTagNameNS(SOAP_ENV, "Body");
		if (bodies.getLength() == 0) {
			throw new IllegalStateException("no SOAP body in the response of " + operation);
		}
		Element result = firstElement(bodies.item(0));
		if (result == null) {
			throw new IllegalStateException("empty SOAP body in the response of " + operation);
		}
		if ("Fault".equals(result.getLocalName()) && SOAP_ENV.equals(result.getNamespaceURI())) {
			throw new Exception("SOAP fault from " + operation + ": " + childText(result, "faultstring"));
		}
		return result;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Text of the first child element with the given local name, or null.
	 */
	static String childText(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) {
				return n.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Connection test run at start-up.
	 */
	public static class Test {
		/**
		 * @return null when the server answered, else the error message
		 */
		public static String executeTest() {
			try {
				invoke("Test");
				return null;
			} catch (Exception e) {
				log.error("SOAP test failed", e);
				return "Failed to connect to SOAP server: " + e.getMessage();
			}
		}
	}

	/**
	 * Superiors of an account, as decided by the server for a process started by starter.
	 */
	public static class GetSuperior {

		public static class Result {
			/** Message of the server (or of the failed call), null when all went well. */
			public String warning;
			public AccountList superiors = new AccountList();
		}

		/**
		 * The server answers with "superiors" (comma separated account ids) and "warning". A failed
		 * call gives no superiors and the failure as warning.
		 */
		public Result execute(Account source, Account starter, Account.SuperiorType type) {
			Result result = new Result();
			try {
				Element response = invoke("GetSuperior",
						"source", String.valueOf(source.getId()),
						"starter", starter == null ? "" : String.valueOf(starter.getId()),
						"type", type.name());
				for (String id : StringUtils.split(StringUtils.defaultString(childText(response, "superiors")), ", ")) {
					result.superiors.add(Integer.parseInt(id));
				}
				result.warning = StringUtils.trimToNull(childText(response, "warning"));
			} catch (Exception e) {
				log.error("GetSuperior failed for account " + source.getId(), e);
				result.warning = e.getMessage();
			}
			return result;
		}
	}

	/**
	 * The ISESOAP function of workflow event handlers: the server maps the argument to a string.
	 */
	public static class ActionOfEventHandler {
		public String execute(String argument) {
			try {
				return childText(invoke("ActionOfEventHandler", "argument", argument), "return");
			} catch (Exception e) {
				throw new IllegalStateException("ActionOfEventHandler failed: " + e.getMessage(), e);
			}
		}
	}
}
