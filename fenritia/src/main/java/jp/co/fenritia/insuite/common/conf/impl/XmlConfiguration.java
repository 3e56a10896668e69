package jp.co.fenritia.insuite.common.conf.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.conf.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Configuration read from an XML file. The root element is skipped and nested element names are
 * joined with "." to form the key, so both
 * <code>&lt;hibiki&gt;&lt;brd&gt;&lt;binderPageSize&gt;20&lt;/...</code> and
 * <code>&lt;hibiki.brd.binderPageSize&gt;20&lt;/...</code> under the root give the key
 * "hibiki.brd.binderPageSize". A repeated key keeps all its values in document order; getString
 * returns the first. "${name}" in a value is replaced by the system property of that name.
 */
public class XmlConfiguration implements Configuration {

	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public XmlConfiguration(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
		read(root, null);
	}

	private void read(Element e, String prefix) {
		boolean leaf = true;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				leaf = false;
				String name = n.getNodeName();
				read((Element) n, prefix == null ? name : prefix + "." + name);
			}
		}
		if (leaf && prefix != null) {
			List<String> list = values.get(prefix);
			if (list == null) {
				list = new ArrayList<String>();
				values.put(prefix, list);
			}
			list.add(substitute(e.getTextContent().trim()));
		}
	}

	private static String substitute(String v) {
		Matcher m = PROPERTY.matcher(v);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public String getString(String key) {
		List<String> list = values.get(key);
		return list == null ? null : list.get(0);
	}

	/**
	 * @return every value of the key in document order (empty if it is not set)
	 */
	public List<String> getList(String key) {
		List<String> list = values.get(key);
		return list == null ? Collections.<String>emptyList() : Collections.unmodifiableList(list);
	}

	/**
	 * @return the keys in document order
	 */
	public Set<String> getKeys() {
		return Collections.unmodifiableSet(values.keySet());
	}
}
