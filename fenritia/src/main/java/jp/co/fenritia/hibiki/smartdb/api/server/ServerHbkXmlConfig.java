/*
 * Loads an XML file into a flat map of string settings and answers typed lookups from it. The
 * constructor parses the file, getPropertyMultimap turns each element's children into a multimap
 * of text values or nested groups, and flatternMultimap walks that tree into dotted keys, adding
 * "(n)" suffixes where a name repeats. Every getter reads only the resulting map, which is filled
 * once in the constructor.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.api.common.HbkXmlConfig;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * server 環境用の XML 設定クラスです。HbkXmlConfig の実装クラスです。
 */
public class ServerHbkXmlConfig implements HbkXmlConfig {
  private static final Log log = LogFactory.getLog(ServerHbkXmlConfig.class);

  /**
   * コンストラクタです。
   * @param xmlFile XML ファイル
   */
  public ServerHbkXmlConfig(File xmlFile) throws IOException {
    // Parser setup failures, including a rejected feature, and parse errors all surface as
    // IOException, so callers handle one checked type.
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // 外部エンティティを読み込まない
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // 通常の XML ファイル
      Document dom = builder.parse(xmlFile);
      // Only the root's children are read, so the root element's own name is never part of a key.
      ListMultimap<String, Object> mmap = getPropertyMultimap(dom.getDocumentElement());
      // The map field is declared below, but instance initializers run before the constructor
      // body, so it is already an empty HashMap here. A null parent key makes the top-level names
      // the keys.
      flatternMultimap(map, null, mmap);
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException(e);
    }
  }

  /**
   * Maps flattened keys to trimmed text values, such as "db.host" or "list.item(1)". Only the
   * constructor writes to it.
   */
  private final Map<String, String> map = new HashMap<String, String>();

  @Override
  public String getString(String name) {
    return map.get(name);
  }

  @Override
  public int getInt(String name) throws NumberFormatException {
    // A missing key passes null to parseInt, which throws NumberFormatException, as non-numeric
    // text does.
    return Integer.parseInt(getString(name));
  }

  @Override
  public boolean getBoolean(String name) {
    return Boolean.valueOf(getString(name));
  }

  @Override
  public long getLong(String name) throws NumberFormatException {
    return Long.parseLong(getString(name));
  }

  @Override
  public String getString(String name, String defaultValue) {
    String value = getString(name);
    if (value != null) {
      return value;
    }
    return defaultValue;
  }

  @Override
  public int getInt(String name, int defaultValue) {
    try {
      String str = getString(name);
      // isNumeric rejects null, signs and decimals, so "-5" or "1.5" fall back to the default
      // without a warning. "99999999999" passes isNumeric but overflows parseInt, so it lands in
      // the catch, which logs and returns the default.
      return StringUtils.isNumeric(str) ? Integer.parseInt(str) : defaultValue;
    } catch (Exception e) {
      log.warn(String.format("Invalid setting on %s, use default value %d", name, defaultValue));
      return defaultValue;
    }
  }

  @Override
  public boolean getBoolean(String name, boolean defaultValue) {
    String str = getString(name);
    // Only "true" or "false", in any case, count; "yes", "1" or a missing key give the default.
    if (!"true".equalsIgnoreCase(str) && !"false".equalsIgnoreCase(str)) {
      return defaultValue;
    }
    return Boolean.valueOf(str);
  }

  @Override
  public long getLong(String name, long defaultValue) {
    try {
      String str = getString(name);
      return StringUtils.isNumeric(str) ? Long.parseLong(str) : defaultValue;
    } catch (Exception e) {
      log.warn(String.format("Invalid setting on %s, use default value %d", name, defaultValue));
      return defaultValue;
    }
  }

  @Override
  public List<String> getNames() {
    return Ordering.natural().sortedCopy(map.keySet());
  }

  /**
   * Counts the entries under name. A single entry ("a" or "a.x") gives 1. Indexed entries give the
   * number of distinct prefixes: keys "a(0).x", "a(0).y" and "a(1).x" give 2. No match gives 0.
   */
  @Override
  public int getNameSize(String name) {
    Set<String> keys = new HashSet<String>();
    for (String key : getNames()) {
      // startsWith alone would also match "ab" for name "a". The checks below count a key only
      // when the next character is the end, '.' or '('.
      if (!key.startsWith(name)) continue;
      if (key.length() == name.length() || key.startsWith(".", name.length())) {
        keys.add(name);
        break;
      }
      if (key.startsWith("(", name.length())) {
        int index = key.indexOf(')', name.length() + 1);
        if (index > 0) {
          keys.add(key.substring(0, index + 1));
        }
      }
    }
    return keys.size();
  }

  private void flatternMultimap(Map<String, String> result, String parentKey, ListMultimap<String, Object> mmap) {
    for (String name : mmap.keySet()) {
      // キー
      String layerKey;
      if (StringUtils.isNotEmpty(parentKey)) {
        layerKey = parentKey + "." + name;
      } else {
        layerKey = name;
      }

      List<Object> list = mmap.get(name);
      // キーインデックス
      for (int index = 0; index < list.size(); index++) {
        // Only repeated names get an index. One <item> gives "list.item"; two give "list.item(0)"
        // and "list.item(1)", in document order.
        String key = list.size() == 1 ? layerKey : String.format("%s(%d)", layerKey, index);
        Object value = list.get(index);
        if (value instanceof String) {
          result.put(key, (String) value);

        } else if (value instanceof ListMultimap<?, ?>) {
          // A nested group recurses with the indexed key as its prefix, giving keys such as
          // "list.item(1).name".
          flatternMultimap(result, key, (ListMultimap<String, Object>) value);

        } else {
          throw new IllegalArgumentException("Unexpected type of mmap value: " + value.getClass().getName());
        }
      }
    }
  }

  private ListMultimap<String, Object> getPropertyMultimap(Element element) {
    ListMultimap<String, Object> mmap = ArrayListMultimap.create();

    NodeList nodelist = element.getChildNodes();
    for (int i = 0; i < nodelist.getLength(); i++) {
      Node node = nodelist.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE) continue;
      Element child = (Element) node;

      if (isLegacyProperty(child)) {
        Map.Entry<String, String> entry = getLegacyPropertyEntry(child);
        mmap.put(entry.getKey(), entry.getValue());

      } else {
        // Text that strips to null is treated as a group and recursed into. An empty element
        // yields an empty multimap, which flattening turns into no keys at all.
        String value = StringUtils.stripToNull(XmlTools.getTextContent(child));
        if (value != null) {
          mmap.put(child.getNodeName(), value);
        } else {
          mmap.put(child.getNodeName(), getPropertyMultimap(child));
        }
      }
    }

    return mmap;
  }

  /**
   * テキストを持たない property タグで、アトリビュートを name と value に保持するもの
   * @param elm タグ要素
   */
  private boolean isLegacyProperty(Element elm) {
    if (!"property".equals(elm.getNodeName()) || !StringUtils.isBlank(XmlTools.getTextContent(elm))) return false;

    // name, value のみである
    NamedNodeMap attrs = elm.getAttributes();
    // The attributes are checked by position, so the NamedNodeMap must return name first and value
    // second.
    return attrs.getLength() == 2
        && "name".equals(attrs.item(0).getNodeName())
        && "value".equals(attrs.item(1).getNodeName());
  }

  private Map.Entry<String, String> getLegacyPropertyEntry(Element elm) {
    NamedNodeMap attrs = elm.getAttributes();
    // These positions are valid only after isLegacyProperty has confirmed them. The value is
    // stripped to empty, so a blank value attribute still stores "", while the name is kept as
    // written.
    String name = attrs.item(0).getNodeValue();
    String value = StringUtils.stripToEmpty(attrs.item(1).getNodeValue());
    return new AbstractMap.SimpleEntry<String, String>(name, value);
  }
}
