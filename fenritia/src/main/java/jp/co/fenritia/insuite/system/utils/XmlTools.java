package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the XML definition files.
 */
public class XmlTools {

	private static final String ELM_PROPERTIES = "properties";
	private static final String ELM_PROPERTY = "property";
	private static final String ATTR_NAME = "name";

	private XmlTools() {
	}

	private static DocumentBuilder newBuilder(boolean ignoreComments) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(ignoreComments);
		return factory.newDocumentBuilder();
	}

	public static Document parse(String filename) throws ParserConfigurationException, SAXException, IOException {
		return parse(filename, false, false);
	}

	/**
	 * @param ignoreWhitespace drop the text nodes that hold only white space between elements
	 */
	public static Document parse(String filename, boolean ignoreWhitespace) throws ParserConfigurationException, SAXException, IOException {
		return parse(filename, ignoreWhitespace, false);
	}

	public static Document parse(String filename, boolean ignoreWhitespace, boolean ignoreComments) throws ParserConfigurationException, SAXException, IOException {
		Document dom = newBuilder(ignoreComments).parse(new File(filename));
		if (ignoreWhitespace) {
			removeWhitespaceNodes(dom.getDocumentElement());
		}
		return dom;
	}

	public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder(false).parse(in);
	}

	private static void removeWhitespaceNodes(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				removeWhitespaceNodes(child);
			}
			child = next;
		}
	}

	/**
	 * Writes the document as UTF-8 XML.
	 */
	public static void marshalize(OutputStream out, Document dom) throws IOException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(dom), new StreamResult(out));
			out.flush();
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The text and CDATA children of the node joined, untrimmed; "" when it has none (an element
	 * written from an empty value reads back as that empty value, as with Node.getTextContent).
	 */
	public static String getTextContent(Node node) {
		StringBuilder sb = new StringBuilder();
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(c.getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the node's children with the value trimmed by {@link StringUtil#wtrim}. A null or
	 * empty value leaves the node empty.
	 */
	public static void setTextContent(Node node, String value) {
		setUntrimmedTextContent(node, StringUtil.wtrim(value));
	}

	public static void setUntrimmedTextContent(Node node, String value) {
		while (node.getFirstChild() != null) {
			node.removeChild(node.getFirstChild());
		}
		if (value != null && value.length() > 0) {
			node.appendChild(node.getOwnerDocument().createTextNode(value));
		}
	}

	/** @throws NumberFormatException when the text is missing or not an integer */
	public static int getIntValue(Node node) {
		return Integer.parseInt(StringUtil.wtrim(getTextContent(node)));
	}

	/** @throws NumberFormatException when the text is missing or not an integer */
	public static long getLongValue(Node node) {
		return Long.parseLong(StringUtil.wtrim(getTextContent(node)));
	}

	/** Null for empty text; NumberFormatException for other non-numbers. */
	public static Long getLongObjectValue(Node node) {
		String s = StringUtil.wtrim(getTextContent(node));
		return s == null || s.isEmpty() ? null : Long.valueOf(s);
	}

	/** Null for empty text; NumberFormatException for other non-numbers. */
	public static BigDecimal getDecimalValue(Node node) {
		String s = StringUtil.wtrim(getTextContent(node));
		return s == null || s.isEmpty() ? null : new BigDecimal(s);
	}

	public static Date getDateValue(Node node) {
		return DateUtil.parseDateString(getTextContent(node));
	}

	/** "true" or "false" in any case; def for anything else. */
	public static boolean getBooleanValue(Node node, boolean def) {
		String s = StringUtil.wtrim(getTextContent(node));
		if ("true".equalsIgnoreCase(s)) {
			return true;
		} else if ("false".equalsIgnoreCase(s)) {
			return false;
		}
		return def;
	}

	public static int getIntAttribute(Element elem, String name, int def) {
		try {
			return Integer.parseInt(StringUtil.wtrim(elem.getAttribute(name)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * The first child of the given node type and name, or null.
	 */
	public static Node findChildNode(Node parent, short nodeType, String name) {
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == nodeType && c.getNodeName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The text of the first child element of that name; def when there is no such element or it
	 * is empty.
	 */
	public static String getTextContentFromChildElement(Node parent, String name, String def) {
		Node c = findChildNode(parent, Node.ELEMENT_NODE, name);
		String s = c == null ? null : getTextContent(c);
		return s == null || s.isEmpty() ? def : s;
	}

	public static boolean getBooleanValueFromChildElement(Node parent, String name, boolean def) {
		Node c = findChildNode(parent, Node.ELEMENT_NODE, name);
		return c == null ? def : getBooleanValue(c, def);
	}

	public static int getIntValueFromChildElement(Node parent, String name, int def) {
		Node c = findChildNode(parent, Node.ELEMENT_NODE, name);
		try {
			return c == null ? def : getIntValue(c);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Creates an element, appends it to parent (a document or a node in one) and returns it.
	 */
	public static Element appendElement(Node parent, String name) {
		Document dom = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element elem = dom.createElement(name);
		parent.appendChild(elem);
		return elem;
	}

	/**
	 * Appends an element holding the value's text. A null value gives an empty element.
	 */
	public static Element appendElementWithTextContent(Node parent, String name, Object value) {
		Element elem = appendElement(parent, name);
		if (value != null) {
			setTextContent(elem, value.toString());
		}
		return elem;
	}

	/**
	 * Appends the properties as &lt;properties&gt;&lt;property name="key"&gt;value&lt;/property&gt;...
	 */
	public static void appendPropertiesContent(Node parent, Properties props) {
		if (props == null) {
			return;
		}
		Element elem = appendElement(parent, ELM_PROPERTIES);
		for (String key : props.stringPropertyNames()) {
			Element p = appendElement(elem, ELM_PROPERTY);
			p.setAttribute(ATTR_NAME, key);
			setUntrimmedTextContent(p, props.getProperty(key));
		}
	}

	/**
	 * Reads what appendPropertiesContent wrote; empty when the node has none.
	 */
	public static Properties getPropertiesContent(Node parent) {
		Properties props = new Properties();
		Node elem = findChildNode(parent, Node.ELEMENT_NODE, ELM_PROPERTIES);
		if (elem != null) {
			for (Node c = elem.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(ELM_PROPERTY)) {
					String value = getTextContent(c);
					props.setProperty(((Element) c).getAttribute(ATTR_NAME), value == null ? "" : value);
				}
			}
		}
		return props;
	}
}
