/*
 * Converts XMLEncodable objects to and from plain maps, and turns those maps into java.beans XML
 * text and back. On the way out, toBean() results are stored in a parent map under the class's
 * full name, and encodeFromAttributeMap or encodeBeans turns that map into an XML string. On the
 * way in, decodeToAttributeMap restores the map, and deserializeMapElement or
 * deserializeMapElements rebuilds instances with a no-arg constructor and fromBean(). Both
 * deserialize methods accept a single map or a Map array under the key and hand off to each other
 * to convert between the two shapes. Strings are turned into bytes as UTF-8, and there are also
 * helpers for DOM parsing, UTF-8 file reading and localized DOM node type names.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WfXmlUtil {
	/**
	 * Used to record the full text of XML that fails to decode, and to trace every encoded result.
	 */
	private static final Log log = LogFactory.getLog(WfXmlUtil.class);
	
	/**
	 * This can be used when implementing XMLable
	 */
	public static <E extends XMLEncodable> void serializeMapElement(Map<String, Object> map, Class<E> key, E data) {
		// A null target map is ignored, so callers need no null check of their own.
		if (map == null) {
			return;
		}
		if (data == null) {
			// A null value removes the entry, so an earlier value stored under the same class name
			// does not linger.
			map.remove(key.getName());
			return;
		}
		// The key is the fully qualified class name, so the same Class must be passed when
		// deserializing.
		map.put(key.getName(), data.toBean());
	}

	/**
	 * This can be used when implementing XMLable
	 */
	public static <E extends XMLEncodable> void serializeMapElement(Map<String, Object> map, Class<E> key, E[] data) {
		if (map == null) {
			return;
		}
		if (data == null) {
			map.remove(key.getName());
			return;
		}
		// Every element must be non-null, because each one is converted with toBean(); the array
		// is stored as Map[] so the deserializers can detect it with isArray().
		Map[] array = new Map[data.length];
		for (int i = 0 ; i < data.length ; i++) {
			array[i] = data[i].toBean();
		}
		map.put(key.getName(), array);
	}

	/**
	 * This can be used when using XMLable
	 */
	public static <E extends XMLEncodable> E deserializeMapElement(Map<String, Object> map, Class<E> key) {
		if (map == null) {
			return null;
		}
		Object o = map.get(key.getName());
		if (o == null) {
			return null;
		} else if (o.getClass().isArray()) {
			// Arrays go to deserializeMapElements: zero elements gives null, exactly one gives
			// that element, and more than one throws.
			Object[] e = deserializeMapElements(map, key);
			if (e.length == 0) {
				return null;
			} else if (e.length > 1) {
				throw new UnsupportedOperationException("there is more than one element of type " + key + ": " + ArrayUtils.toString(e));
			} else {
				return (E)e[0];
			}
		}
		else {
			// A non-array value is taken to be one bean map; the key class needs an accessible
			// no-arg constructor for newInstance().
			Map<String, Object> data = (Map<String, Object>)o;
			try {
				E instance = key.newInstance();
				instance.fromBean(data);
				return instance;
			} catch (Exception e) {
				// Any failure, including from fromBean(), is wrapped together with the map
				// contents and the class, to help diagnosis.
				throw new RuntimeException("failed to decode object " + data + " for " + key, e);
			}
		}
	}

	/**
	 * This can be used when using XMLable
	 */
	public static <E extends XMLEncodable> E[] deserializeMapElements(Map<String, Object> map, Class<E> key) {
		if (map == null) {
			return null;
		}
		Object o = map.get(key.getName());
		if (o == null) {
			return null;
		} else if (o.getClass().isArray() == false) {
			// A single stored map is decoded by deserializeMapElement and wrapped in a typed
			// one-element array. That call only happens for non-arrays, and the reverse call only
			// for arrays, so the two methods never loop.
			E e = deserializeMapElement(map, key);
			if (e == null) {
				return (E[])Array.newInstance(key, 0);
			} else {
				E[] es = (E[])Array.newInstance(key, 1);
				es[0] = e;
				return es;
			}
		}
		else {
			Map<String, Object>[] data = (Map[])o;
			// Array.newInstance builds a real E[] rather than Object[], so the unchecked cast
			// holds for callers.
			E[] instances = (E[])Array.newInstance(key, data.length);
			// i is declared outside the loop so the catch can name the failing map; for example, a
			// failure on the third element reports data[2].
			int i = 0;
			try {
				for (i = 0 ; i < data.length ; i++) {
					E instance = key.newInstance();
					instance.fromBean(data[i]);
					instances[i] = instance;
				}
				return instances;
			} catch (Exception e) {
				throw new RuntimeException("failed to decode object " + data[i] + " for " + key, e);
			}
		}
	}

	/**
	 * This can be used when implementing XMLable
	 */
	public static Object decodeXmlString(String xml) {
		Object result = null;
		// A null or blank string skips decoding and returns null.
		if (StringUtils.isNotBlank(xml)) {
			try {
				XMLDecoder decoder = new XMLDecoder(toInputStream(xml));
				// Only the first object in the XML is read.
				result = decoder.readObject();
				decoder.close();
			}catch (RuntimeException e) {
				// The whole input is logged before the exception is rethrown unchanged.
				log.error("invalid XML: " + xml);
				throw e;
			}
		}
		return result;
	}
	
	/**
	 * Encodes an AccountList as a no-arg construction plus one add(id) statement per id from
	 * getIdList(). Because super.initialize is not called, no other properties are written, and
	 * decoding replays the add calls.
	 */
	private static final PersistenceDelegate accountListPersistence = new DefaultPersistenceDelegate() {
		@Override
		protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
			AccountList cst = (AccountList)oldInstance;
			List<Integer> ids = cst.getIdList();
			for (Integer id: ids) {
				out.writeStatement(new Statement(oldInstance, "add", new Object[] {id}));
			}
		}
	};

	/**
	 * This can be used when using XMLable
	 */
	public static String encodeBeans(Object beans) {
		String xml = null;
		if(beans != null){
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			XMLEncoder encoder = new XMLEncoder(stream);
			// BigDecimalを適切にXMLへエンコードするために、
			// Integer用のPersistenceDelegateを登録しておく。
			encoder.setPersistenceDelegate(BigDecimal.class,
					encoder.getPersistenceDelegate(Integer.class));
			
			// Must be registered before writeObject, so that AccountList values anywhere inside
			// the beans use the id-based form.
			encoder.setPersistenceDelegate(AccountList.class, accountListPersistence);
			
			encoder.writeObject(beans);
			// close()は必ず呼び出すこと（flushだけでは上手くデコードできない）
			encoder.close();
			try {
				// XMLEncoder writes UTF-8 by default, so the bytes are decoded with the same
				// charset.
				xml = stream.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		// Logs null when beans is null.
		log.trace(xml);
		return xml;
	}

	/**
	 * 
	 * @param in XMLが格納されたストリーム
	 * @return XMLのNodeオブジェクトツリー
	 * @throws SAXException
	 */
	public static Node parseXmlStream(InputStream in) throws SAXException {
		Node document = null;
		try {
			// SAXException is passed through for bad input, while configuration and I/O failures
			// are unexpected and become unchecked.
			document = XmlTools.parse(in);
		} catch(SAXException e) {
			// この例外は入力値の異常を想定しているので必ず上位でcatchすること
			throw e;
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		return document;
	}

	/**
	 * 
	 * @param xml XMLのテキスト
	 * @return 解析後のXMLツリー
	 */
	public static Node parseXmlString(String xml) {
		// xml must not be null, because getBytes is called on it.
		InputStream in = toInputStream(xml);
		try {
			return parseXmlStream(in);
		} catch (SAXException e) {
			// Malformed XML is reported as an IllegalArgumentException, so callers of the string
			// form handle no checked exception.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * XML文字列をUTF-8でエンコードしたストリームに変換する。
	 */
	public static InputStream toInputStream(String xml) {
		try {
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * FileUtils.readFileToString(File, String)をUTF-8で呼び出すが、IOExceptionはRuntimeExceptionで送出する。
	 * ファイルが存在しない場合はnullを返す。
	 * @throws RuntimeException　あらゆるIOExceptionの代替
	 */
	public static String readFileToString(File file) {
		String value;
		try {
			// A missing file gives null instead of an exception; other read failures still throw.
			if (file.exists() == false) {
				return null;
			} else {
				value = FileUtils.readFileToString(file, "UTF-8");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return value;
	}
	
	/**
	 * This can be used when using XMLable
	 */
	public static Map<String, Object> decodeToAttributeMap(String xml) {
		// A blank input gives null, and decoded XML that is not a Map fails here with
		// ClassCastException.
		return (Map<String, Object>)decodeXmlString(xml);
	}

	/**
	 * This can be used when implementing XMLable
	 */
	public static String encodeFromAttributeMap(Map<String, Object> beans) {
		return encodeBeans(beans);
	}

	public static String getNodeTypeName(Node node) {
		String key = null;
		// Each known DOM node type is mapped to a message key under the "Wf" bundle.
		switch(node.getNodeType()) {
		case Node.ATTRIBUTE_NODE:
			key = "WfXmlUtil.NodeTypeName.ATTRIBUTE_NODE";
			break;
		case Node.CDATA_SECTION_NODE:
			key = "WfXmlUtil.NodeTypeName.CDATA_SECTION_NODE";
			break;
		case Node.COMMENT_NODE:
			key = "WfXmlUtil.NodeTypeName.COMMENT_NODE";
			break;
		case Node.DOCUMENT_FRAGMENT_NODE:
			key = "WfXmlUtil.NodeTypeName.DOCUMENT_FRAGMENT_NODE";
			break;
		case Node.DOCUMENT_NODE:
			key = "WfXmlUtil.NodeTypeName.DOCUMENT_NODE";
			break;
		case Node.DOCUMENT_TYPE_NODE:
			key = "WfXmlUtil.NodeTypeName.DOCUMENT_TYPE_NODE";
			break;
		case Node.ELEMENT_NODE:
			key = "WfXmlUtil.NodeTypeName.ELEMENT_NODE";
			break;
		case Node.ENTITY_NODE:
			key = "WfXmlUtil.NodeTypeName.ENTITY_NODE";
			break;
		case Node.ENTITY_REFERENCE_NODE:
			key = "WfXmlUtil.NodeTypeName.ENTITY_REFERENCE_NODE";
			break;
		case Node.NOTATION_NODE:
			key = "WfXmlUtil.NodeTypeName.NOTATION_NODE";
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			key = "WfXmlUtil.NodeTypeName.PROCESSING_INSTRUCTION_NODE";
			break;
		case Node.TEXT_NODE:
			key = "WfXmlUtil.NodeTypeName.TEXT_NODE";
			break;
		}
		String result;
		if (key == null) {
			// An unrecognized type gives a raw label; for example, type 13 gives "NodeType(13)".
			result = "NodeType(" + node.getNodeType() + ")";
		} else {
			String nodeName = node.getNodeName();
			String nodeValue = node.getNodeValue();
			// The node name and value are passed as message arguments, so the localized text can
			// include them.
			result = Workflow.MESSAGE_TOOL.get(key, "Wf", nodeName, nodeValue);
			if (result == null) {
				// If no message is defined, the prefix is stripped; for example,
				// "WfXmlUtil.NodeTypeName.TEXT_NODE" becomes "TEXT_NODE".
				result = key.replace("WfXmlUtil.NodeTypeName.", "");
			}
		}
		return result;
	}

}
