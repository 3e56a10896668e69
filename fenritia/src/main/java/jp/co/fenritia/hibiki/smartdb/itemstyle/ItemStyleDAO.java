/*
 * Stores item-style definitions as XML files in a cabinet's base directory, and reads system
 * decoration formats from a shared format directory under the application data directory. Saving
 * goes through saveItemStyleDataMap: it takes a lock per base directory, stamps update and
 * registration fields, builds a DOM tree, writes it to a temporary file, then moves the old file
 * to a backup and copies the temporary file into place. Loading lists the files ending in the
 * suffix and parses each one, or takes it from a request cache. Item ids the cabinet's form lacks
 * are dropped, as are filter ids the requesting account cannot use, and a style left with no items
 * or no filters is marked unavailable. Style ids come from file names, and new ids are issued
 * above 10000.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, so nothing is shared between calls except the files on disk and the lock
 * taken while saving.
 */
public class ItemStyleDAO {
	private static Log log = LogFactory.getLog(ItemStyleDAO.class);

	/**
	 * File names are the style id plus this suffix, so "10005.isd" holds style 10005. Listing, id
	 * parsing and writing all depend on this one constant.
	 */
	public static final String FILE_SUFFIX = ".isd";


	/**
	 * The reader in parseFormatDataXml and the writer in buildDomTree both use these names, so
	 * changing one changes the format that existing files must follow.
	 */
	public static final String ELM_DATA_ROOT = "style-data";
	public static final String ELM_NAME = "name";
	public static final String ELM_ITEMS = "items";
	public static final String ELM_ITEM_ID = "item-id";

	public static final String ELM_FILTERS = "filters";
	public static final String ELM_FILTER_ID = "filter-id";

	public static final String ELM_DECORATION_FORMAT = "decoration-format";
	/**
	 * Despite where it is grouped, sort-order is written on the root style-data element, not on
	 * decoration-format.
	 */
	public static final String ATTR_SORT_ORDER = "sort-order";

	/**
	 * type and id appear as attributes both on a system format's root element and on the stored
	 * decoration-format element.
	 */
	public static final String ATTR_DECORATION_FORMAT_TYPE = "type";
	public static final String ATTR_DECORATION_FORMAT_ID = "id";

	public static final String ATTR_AVAILABLE = "available";

	public static final String ATTR_REG_DATE = "reg-date";
	public static final String ATTR_REG_ACCOUNT = "reg-account";
	public static final String ATTR_UPD_DATE = "upd-date";
	public static final String ATTR_UPD_ACCOUNT = "upd-account";

	/**
	 * Written on the filters element as an integer, and read back with Integer.parseInt.
	 */
	public static final String ATTR_CONDITION = "condition";
	
	/**
	 * Written only when true, and read as false when absent. getAllItemStyleDataMap skips styles
	 * flagged this way, but load still returns them.
	 */
	public static final String ATTR_DELETED = "deleted";


	/**
	 * 装飾フォーマット情報ファイルを読み込み、DecorationFormatオブジェクトのマップを返す.
	 * 存在しない場合は、空のマップが返る.
	 *
	 * @return　DecorationFormatオブジェクトのマップ.
	 */
	public static Map<Integer, DecorationFormat> getSystemDecorationFormatMap() {
		// System formats are the files ending in ".sfd" inside the "format" subdirectory of the
		// application data directory.
		String formatBaseDir = Application.getHibikiApplication().getDataDirectory() + "/format";
		String surfix = ".sfd";
		Map<Integer, DecorationFormat> systemDecorationFormatMap = new HashMap<Integer, DecorationFormat>();

		File formatDir = new File(formatBaseDir);
		// When the directory is missing, the method returns an empty map rather than failing.
		if (formatDir.exists() && formatDir.isDirectory()) {
			FileFilter filter = new FileFilter() {
				public boolean accept(File file) {
					return (file.isFile() && file.getName().endsWith(surfix));
				}
			};
			File[] listFile = formatDir.listFiles(filter);

			//読み込み
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder parser = factory.newDocumentBuilder();

				for (File file : listFile) {
					 // Each file has its own try block, so a malformed file or a bad id is logged
					 // and skipped while the other files still load.
					 try {
						 Document dom = parser.parse(file);
						 // "/format" matches only a root element named format, so each file adds
						 // at most one entry.
						 DOMXPath xpath = new DOMXPath("/format");
						 List<?> sources = xpath.selectNodes(dom);
						 for (Object node : sources) {
							 if ((node instanceof Element)) {
								 DecorationFormat decorationFormat = readDecorationFormat((Element)node);
								 if (decorationFormat != null) {
									 // The key is the id attribute read from inside the file, not
									 // the file name. If two files carry the same id, the one
									 // listed later replaces the earlier one.
									 systemDecorationFormatMap.put(decorationFormat.getFormatId(), decorationFormat);
								 }
							 }
						 }
					 } catch (Exception e) {
						 log.error(e.getMessage(), e);
					 }
				}

			} catch (ParserConfigurationException e) {
				log.error(e.getMessage(), e);
			}
		}
		return systemDecorationFormatMap;
	}

	/**
	 * formatid で指定されたフォーマットを取得する
	 *
	 * @param formatid 装飾フォーマットID.
	 * @return　DecorationFormatオブジェクト.
	 */
	public static DecorationFormat getSystemDecorationFormatById(int formatid) {
		// The path is built straight from the id, so id 5 reads the file "format/5.sfd" under the
		// data directory. The id attribute inside that file is not compared with formatid.
		String formatBaseDir = Application.getHibikiApplication().getDataDirectory() + "/format/" +  formatid + ".sfd";

		File formatDir = new File(formatBaseDir);
		DecorationFormat decorationFormat = null;

		//ファイルがあるか
		if (formatDir.exists()) {
			//読み込み
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder parser = factory.newDocumentBuilder();
				try {
					Document dom = parser.parse(formatDir);
					DOMXPath xpath = new DOMXPath("/format");
					List<?> sources = xpath.selectNodes(dom);

					for (Object node : sources) {
						 if ((node instanceof Element)) {
							 decorationFormat = readDecorationFormat((Element)node);
						 }
					 }
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return decorationFormat;
	}

	/**
	 * 項目スタイルIDの最大値を取得(var配下のみ)
	 * @param cabinet
	 * @return 項目スタイルIDの最大値 + 1
	 */
	public static int getItemStyleDataNextIdFromVar(SmartCabinet cabinet){
		// Ids of 10000 and below are never issued. With no files, or only file 42, the result is
		// 10001; with files 42 and 10003, it is 10004.
		int maxId = 10000; // 10000以下のIDは払い出さない

		// Only the file names are read. A style flagged deleted still keeps its file, so its id is
		// never reused.
		List<Integer> idList = getItemStyleDataIdListFromVar(cabinet);
		for(Integer id : idList){
			if(id > maxId){
				maxId = id;
			}
		}

		return maxId + 1;
	}

	/**
	 * 項目スタイルIDの一覧を取得(var配下のみ)
	 * @param cabinet
	 * @return 項目スタイルIDの一覧
	 */
	private static List<Integer> getItemStyleDataIdListFromVar(SmartCabinet cabinet) {
		// A relative base directory is resolved against the application data directory, the same
		// way the save and load methods resolve it.
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());

		List<Integer> result = new ArrayList<Integer>();
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
					String name = file.getName();
					// The suffix is stripped, so "10005.isd" becomes "10005". A name that is not a
					// number is logged and left out of the list.
					name = name.substring(0, name.length() - FILE_SUFFIX.length());
					try {
						result.add(Integer.parseInt(name));
					} catch (NumberFormatException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}

		return result;
	}


	/**
	 * Nodeを読み込み、DecorationFormatオブジェクトを返す.
	 * @param node ノード
	 * @return DecorationFormatオブジェクト
	 */
	private static DecorationFormat readDecorationFormat(Element node) throws ParserConfigurationException {
		// The id attribute must parse as an int. A missing or non-numeric id becomes a
		// ParserConfigurationException that names the value, and the caller logs it and skips that
		// file.
		DecorationFormat format = new DecorationFormat();
		try {
			format.setFormatId(Integer.parseInt(node.getAttribute(ATTR_DECORATION_FORMAT_ID)));
			format.setType(node.getAttribute(ATTR_DECORATION_FORMAT_TYPE));


			// Only direct child elements are read, and any name not listed below is ignored. They
			// are applied in document order, so a later element overwrites a field an earlier one
			// set.
			NodeList nodeList = node.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node _node = nodeList.item(i);
				if (_node.getNodeType() == Node.ELEMENT_NODE) {
					Element elm = (Element)_node;
					// The camelCase names copy their text verbatim. The hyphenated "font-style"
					// and "font-size" names are converted through the ItemStyleDecoration enums
					// instead.
					if ("title".equals(elm.getNodeName())) {
						format.setTitle(elm.getTextContent());
					} else if ("key".equals(elm.getNodeName())) {
						format.setKey(elm.getTextContent());
					} else if ("color".equals(elm.getNodeName())) {
						format.setColor(elm.getTextContent());
					} else if ("bgColor".equals(elm.getNodeName())) {
						format.setBgColor(elm.getTextContent());
					} else if ("description".equals(elm.getNodeName())) {
						format.setDescription(elm.getTextContent());
					} else if ("fontSize".equals(elm.getNodeName())) {
						format.setFontSize(elm.getTextContent());
					} else if ("fontStyle".equals(elm.getNodeName())) {
						format.setFontStyle(elm.getTextContent());
					} else if ("fontWeight".equals(elm.getNodeName())) {
						format.setFontWeight(elm.getTextContent());
					} else if ("textDecoration".equals(elm.getNodeName())) {
						format.setTextDecoration(elm.getTextContent());
					} else if ("font-style".equals(elm.getNodeName())) {
						parseFontStyleElement(format, elm);
					} else if ("font-size".equals(elm.getNodeName())) {
						parseFontSizeElement(format, elm);
					}
				}
			}
			return format;

		} catch (NumberFormatException ex) {
			throw new ParserConfigurationException("Error for parsing Decoration format, id is invalid " + node.getAttribute(ATTR_DECORATION_FORMAT_ID));
		}
	}

	/**
	 * Empty text leaves the font size unchanged. Otherwise the trimmed text is looked up with
	 * FontSize.fromString, and its style name is stored. An unknown value is logged as a warning
	 * and the earlier value is kept.
	 */
	private static void parseFontSizeElement(DecorationFormat format, Element elm) {
		if (StringUtils.isNotEmpty(elm.getTextContent())) {
			ItemStyleDecoration.FontSize size = ItemStyleDecoration.FontSize.fromString(elm.getTextContent().trim());
			if (size != null) {
				format.setFontSize(size.getStyleName());
			} else {
				log.warn("font-size setting is illegal argument:", new IllegalArgumentException(elm.getTextContent()));
			}
		}
	}

	private static void parseFontStyleElement(DecorationFormat format, Element elm) {
		// The text is a comma-separated list, and each token is trimmed before the lookup. For
		// example, "Bold, Italic" sets fontWeight and fontStyle but leaves textDecoration alone.
		String[] params = elm.getTextContent().split(",");
		if (params.length > 0) {
			for (String param : params) {
				ItemStyleDecoration.FontStyle styleName = ItemStyleDecoration.FontStyle.fromString(param.trim());
				if (styleName != null) {
					// Each recognised style writes to a different field, so several can combine.
					// An unknown token only logs a warning, and the remaining tokens are still
					// applied.
					switch (styleName) {
					case Bold:
						format.setFontWeight(ItemStyleDecoration.FontStyle.Bold.getStyle());	break;
					case Italic:
						format.setFontStyle(ItemStyleDecoration.FontStyle.Italic.getStyle());	break;
					case Underline:
						format.setTextDecoration(ItemStyleDecoration.FontStyle.Underline.getStyle());	break;
					default:
						break;
					}

				} else {
					log.warn("font-style setting is illegal argument:", new IllegalArgumentException(param));
				}
			}
		}
	}

	/**
	 * 複数の装飾フォーマット情報を一括して保存する
	 */
	public static void saveItemStyleDataMap(Map<Integer, ItemStyleData> itemStyleDataMap, SmartCabinet cabinet, Account updAccount) throws Exception {

		// Timing is taken only when trace logging is enabled, so there is no clock call otherwise.
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String baseDirectory = cabinet.getBaseDirectory();
			// One Date serves every entry, so all styles saved in this call get the same update
			// time, and the same registration time if they are new.
			Date updDate = new Date();

			// The lock key is built from the base directory string, so saves to the same directory
			// run one at a time. The unlock sits in finally so the lock is released even when a
			// save throws, though entries saved before the failure stay written.
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("DecorationFormatDAO-" + baseDirectory);
			try {
				lock.lock();
				// The map keys are not used. Each file name comes from the value's own getId().
				for (Map.Entry<Integer, ItemStyleData> entry : itemStyleDataMap.entrySet()) {
					saveItemStyleData(entry.getValue(), cabinet, updDate, updAccount);
				}
			} finally {
				lock.unlock();
			}

		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDataFilter() took " + String.valueOf((System.currentTimeMillis() - beginTime)) + "[ms]");
			}
		}
	}

	/**
	 * 装飾フォーマット情報オブジェクトを保存する。 上書きされてしまうため、必ずIDを指定すること。
	 */
	private static void saveItemStyleData(ItemStyleData formatData, SmartCabinet cabinet, Date updDate, Account  updAccount) throws Exception {

		String baseDirectory = cabinet.getBaseDirectory();
		// Update fields are stamped only for entries marked edited. The flag is then cleared, so
		// saving again without new edits keeps the earlier update date and account.
		if (formatData.isEdited()) {
			formatData.setUpdDate(updDate);
			formatData.setUpdAccountId(updAccount.getId());
			formatData.setEdited(false);
		}

		// Registration fields are filled only when both the registration account and the
		// registration date are null, which is the case on a style's first save.
		if (formatData.getRegAccount() == null && formatData.getRegDate() == null) {
			formatData.setRegDate(updDate);
			formatData.setRegAccountId(updAccount.getId());
		}

		// The file name is derived from the id, so id 10001 writes "10001.isd" and replaces any
		// file already stored under that id.
		formatData.setDefinitionFilename(generateDefinitionFilename(formatData.getId()));
		String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
		String absoluteFilename = binderBaseDirectory + "/" + formatData.getDefinitionFilename();

		// The new content goes to ".tmp" first, so a failed write leaves the current file
		// untouched. After that the old ".bak" is removed, the current file is copied to ".bak",
		// and the temporary file is copied into place and deleted. After a successful save, ".bak"
		// holds the previous version.
		saveFormatData(formatData, absoluteFilename + ".tmp", updAccount);
		File bak = new File(absoluteFilename + ".bak");
		if (bak.exists()) {
			bak.delete();
		}

		File f = new File(absoluteFilename);
		if (f.exists()) {
			FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
			f.delete();
		}
		FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
		new File(absoluteFilename + ".tmp").delete();

	}

	/**
	 * 装飾フォーマット情報オブジェクトを保存する。
	 */
	private static void saveFormatData(ItemStyleData formatData, String absoluteFilename, Account updAccount) throws SmartCabinetException {
		try {
			Document dom = buildDomTree(formatData);

			FileUtil.mkdirs(absoluteFilename);
			// The stream is closed in finally. Any failure is logged here and rethrown as a
			// SmartCabinetException that carries only the message.
			FileOutputStream ostream = new FileOutputStream(absoluteFilename);
			try {
				XmlTools.marshalize(ostream, dom);
			} finally {
				ostream.close();
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new SmartCabinetException(e.getMessage());
		}
	}

	/**
	 * 装飾フォーマット情報データオブジェクトから定義ファイルのDOMツリーを構築し
	 * Documentオブジェクトを返す.
	 */
	private static Document buildDomTree(ItemStyleData formatData) throws ParserConfigurationException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// A fresh builder is made on each call, and the style-data element built below becomes the
		// document root.
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

		Document dom = domBuilder.newDocument();
		Element topElement = buildDomTree(formatData, dom);
		dom.appendChild(topElement);
		return dom;
	}

	private static Element buildDomTree(ItemStyleData formatData, Document dom) throws ParserConfigurationException {
		// Sort order, availability and both account ids are always written. Dates are serialized
		// through DateUtil so that parseFormatDataXml can read them back with
		// DateUtil.parseDateString.
		Element root = dom.createElement(ELM_DATA_ROOT);
		root.setAttribute(ATTR_SORT_ORDER, String.valueOf(formatData.getSortOrder()));
		root.setAttribute(ATTR_AVAILABLE, String.valueOf(formatData.isAvailable()));

		if (formatData.isDeleted()) {
			root.setAttribute(ATTR_DELETED, "true");
		}

		root.setAttribute(ATTR_REG_ACCOUNT, String.valueOf(formatData.getRegAccountId()));
		root.setAttribute(ATTR_REG_DATE, DateUtil.serializeDate(formatData.getRegDate()));

		root.setAttribute(ATTR_UPD_ACCOUNT, String.valueOf(formatData.getUpdAccountId()));
		root.setAttribute(ATTR_UPD_DATE, DateUtil.serializeDate(formatData.getUpdDate()));


		//アイテム
		Element itemsElement = dom.createElement(ELM_ITEMS);
		// One item-id element is written per array entry, in array order, so the id arrays must
		// not be null.
		for (int i = 0; i < formatData.getItemIds().length; i++) {
			Element itemIdElm = dom.createElement(ELM_ITEM_ID);
			XmlTools.setTextContent(itemIdElm, String.valueOf(formatData.getItemIds()[i]));
			itemsElement.appendChild(itemIdElm);
		}
		root.appendChild(itemsElement);

		//フィルタ
		Element filtersElement = dom.createElement(ELM_FILTERS);
		// The condition is always written, even when no filter ids follow.
		filtersElement.setAttribute(ATTR_CONDITION, String.valueOf(formatData.getFilterCondition()));
		for (int i = 0; i < formatData.getFilterIds().length; i++) {
			Element filterIdElm = dom.createElement(ELM_FILTER_ID);
			XmlTools.setTextContent(filterIdElm, String.valueOf(formatData.getFilterIds()[i]));
			filtersElement.appendChild(filterIdElm);
		}
		root.appendChild(filtersElement);

		//Decoration format
		Element decorationElm = dom.createElement(ELM_DECORATION_FORMAT);

		setDecorationFormat(decorationElm, formatData.getDecorationFormat());
		root.appendChild(decorationElm);

		return root;
	}

	/**
	 * A null field is left out, and the format id is written only when positive. A style whose
	 * format id is 0 or less therefore reads back with no id attribute.
	 */
	private static void setDecorationFormat(Element element, DecorationFormat decorator) {
		if (decorator.getType() != null) {
			element.setAttribute(ATTR_DECORATION_FORMAT_TYPE,  decorator.getType().toString());
		}
		if (decorator.getFormatId() > 0) {
			element.setAttribute(ATTR_DECORATION_FORMAT_ID,  String.valueOf(decorator.getFormatId()));
		}
		if (decorator.getFontSize() != null) {
			element.setAttribute("fontSize",  decorator.getFontSize());
		}
		if (decorator.getFontStyle() != null) {
			element.setAttribute("fontStyle",  decorator.getFontStyle());
		}
		if (decorator.getFontWeight() != null) {
			element.setAttribute("fontWeight",  decorator.getFontWeight());
		}
		if (decorator.getTextDecoration() != null) {
			element.setAttribute("textDecoration",  decorator.getTextDecoration());
		}
		if (decorator.getColor() != null) {
			element.setAttribute("color",  decorator.getColor());
		}
		if (decorator.getBgColor() != null) {
			element.setAttribute("bgColor",  decorator.getBgColor());
		}
		if (decorator.getDescription()  != null) {
			element.setAttribute("description", decorator.getDescription());
		}
		if (decorator.getTitle()  != null) {
			element.setAttribute("title", decorator.getTitle());
		}
	}




	/**
	 * 定義ファイル名を生成します。　ファイル名は [ID]+".isd"　とする。
	 * @param id ItemStyle
	 */
	public static String generateDefinitionFilename(int id) {
		// This is the inverse of the id parsing done when loading and listing: id 7 gives "7.isd".
		return String.valueOf(id) + FILE_SUFFIX;
	}

	private static String normalizeBaseDirectory(String baseDirectory) {
		// A path starting with "/" is used as given. Anything else is placed under the application
		// data directory.
		if (baseDirectory.startsWith("/")) {
			return baseDirectory;
		} else {
			return Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory;
		}
	}



	/**
	 * キャビネット内のすべての装飾フォーマットの情報を取得し、マップに詰めて返す。
	 */
	public static Map<Integer, ItemStyleData> getAllItemStyleDataMap(SmartCabinet cabinet) throws SmartCabinetException {

		Map<Integer, ItemStyleData> allFormats = new HashMap<Integer, ItemStyleData>();
		// A null cabinet returns an empty map instead of throwing.
		if (cabinet == null) {
			return allFormats;
		}
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();

			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
					String filename = file.getName();

					// A file that fails to load throws out of this loop, so one bad file stops the
					// whole call instead of being skipped.
					ItemStyleData _formatData = loadItemStyleData(cabinet, filename);

					// Deleted styles are left out. The key is the id parsed from the file name.
					if(_formatData != null && !_formatData.isDeleted()){
						allFormats.put(_formatData.getId(), _formatData);
					}
				}
			}
		}

		return allFormats;
	}

	/**
	 * 装飾フォーマット情報を読み込み、オブジェクトを返す。
	 */
	private static ItemStyleData loadItemStyleData(SmartCabinet cabinet, String defFilename) throws SmartCabinetException {
		// ロード処理中におきてる時間を測っています。
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {

			String absoluteFilename = null;
			int id = 0;

			// An absolute name leaves id at 0. A relative name takes its id from the text before
			// the suffix, and if that is not a number the error is logged and id stays 0.
			if (defFilename.startsWith("/")) {
				absoluteFilename = defFilename;
			} else {
				try {
					id = Integer.parseInt(defFilename.substring(0, defFilename.length() - FILE_SUFFIX.length()));
				} catch (NumberFormatException e) {
					log.error(e.getMessage(), e);
				}
				absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;
			}

			Document dom = null;
			ItemStyleData df = null;
			try {
				// The request cache is looked up by absolute file name before the file is parsed.
				// Both the cached object and a newly parsed one get their id and file name set
				// here.
				df = ItemStyleDataInRequestCache.retrieve(cabinet, absoluteFilename);
				if (df == null) {
					dom = XmlTools.parse(absoluteFilename, true);
					df = parseFormatDataXml(cabinet, dom.getDocumentElement());
				}
				df.setId(id);
				df.setDefinitionFilename(defFilename);

				return df;

			} catch(Exception e) {
				log.error("Failed to load Filter definition file: " + absoluteFilename);
				throw new SmartCabinetException("Failed to load Filter definition file: " + absoluteFilename);
			}

		}finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadDecorationFormatData() took " + String.valueOf((System.currentTimeMillis() - beginTime)) + "[ms]");
			}
		}
	}

	/**
	 * 定義ファイルにあるDOMツリーをたどって、ItemStyleDataを組み立て返す
	 */
	public static ItemStyleData parseFormatDataXml(SmartCabinet cabinet, Element root) throws SmartCabinetException {

		ItemStyleData formatData = new ItemStyleData();

		// Only a style-data root is accepted. Any other root name throws before any field is read.
		if (! (ELM_DATA_ROOT.equals(root.getNodeName())) ) {
			throw new SmartCabinetException("root element must be '" + ELM_DATA_ROOT + "'");
		}

		if (root.hasAttribute(ATTR_SORT_ORDER)) {
			// Numeric attributes are parsed with Integer.parseInt, so a non-numeric value throws
			// NumberFormatException to the caller.
			formatData.setSortOrder(Integer.parseInt(root.getAttribute(ATTR_SORT_ORDER)));
		}

		if(root.hasAttribute(ATTR_DELETED)){
			// The Boolean string constructor yields true only for "true", in any letter case, and
			// false for anything else.
			Boolean b = new Boolean(root.getAttribute(ATTR_DELETED));
			formatData.setDeleted(b);
		} else {
			formatData.setDeleted(false);
		}

		if (root.hasAttribute(ATTR_UPD_DATE)) {
			formatData.setUpdDate(DateUtil.parseDateString(root.getAttribute(ATTR_UPD_DATE)));
		}
		if (root.hasAttribute(ATTR_UPD_ACCOUNT)) {
			formatData.setUpdAccountId(Integer.parseInt(root.getAttribute(ATTR_UPD_ACCOUNT)));
		}
		if (root.hasAttribute(ATTR_REG_DATE)) {
			formatData.setRegDate(DateUtil.parseDateString(root.getAttribute(ATTR_REG_DATE)));
		}
		if (root.hasAttribute(ATTR_REG_ACCOUNT)) {
			formatData.setRegAccountId(Integer.parseInt(root.getAttribute(ATTR_REG_ACCOUNT)));
		}


		//type 別に&共通項目をマージ
		Map<String, FormItem> itemMap = ItemStyleUtil.convertTypeItemMap(cabinet.getForm().getItemMap());
		ItemStyleUtil.addCommonInfoItems(itemMap, cabinet.getForm());


		Set<String> itemIdSet = itemMap.keySet();

		// Filters are limited to those available to the account of the current request, so the
		// same file can give different filter ids to different users.
		Set<Integer> filterIdSet = getFilterIdSet(cabinet, SessionValidator.getRequestAccount());
		boolean isAvailableItemStyle = true;
		//構成要素部分を読み出し
		NodeList elements = root.getChildNodes();
		// If the items or filters element is missing, the defaults of ItemStyleData stay in place
		// and availability is not cleared for that part.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (ELM_ITEMS.equals(nodeName)) {
					String[] itemIds = parseItemElements((Element)node, itemIdSet);

					if (itemIds != null) {
						formatData.setItemIds(itemIds);
					}
					// When every stored item id has left the form, the array is empty and the
					// style becomes unavailable. For example, a file listing items A and B against
					// a form that has neither gives an empty array.
					if (itemIds.length == 0) {
						isAvailableItemStyle = false;
					}
				} else if (ELM_FILTERS.equals(nodeName)) {
					int[] filterIds = parseFilterElements((Element)node, filterIdSet);

					if (filterIds != null) {
						formatData.setFilterIds(filterIds);
					}
					if (filterIds.length == 0) {
						isAvailableItemStyle = false;
					}

					if (((Element)node).hasAttribute(ATTR_CONDITION)) {
						formatData.setFilterCondition(Integer.parseInt(((Element)node).getAttribute(ATTR_CONDITION)));
					}
				} else if (ELM_DECORATION_FORMAT.equals(nodeName)) {
					DecorationFormat decorationFormat = parseDecorationFormatElements((Element)node, cabinet);
					if (decorationFormat != null) {
						formatData.setDecorationFormat(decorationFormat);
					}
				}
			}
		}

		// A style is available only when the attribute is present, reads as true, and no filtered
		// list came out empty. Otherwise it is forced to false, and a later save writes that false
		// back to the file.
		if (root.hasAttribute(ATTR_AVAILABLE) && isAvailableItemStyle) {
			formatData.setAvailable(Boolean.valueOf(root.getAttribute(ATTR_AVAILABLE)));
		} else {
			formatData.setAvailable(false);
		}
		return formatData;
	}

	private static Set<Integer> getFilterIdSet(SmartCabinet cabinet, Account account) throws SmartCabinetException {
		Set<Integer> filterIdSet = new HashSet<Integer>();

		// The set is built from the ids of the filters the factory reports as available for this
		// cabinet and account.
		List<? extends DataFilter> df = cabinet.getManager().getDataFilterFactory().getAvailableFilters(cabinet, account);

		for (DataFilter dataFilter : df) {
			filterIdSet.add(dataFilter.getId());
		}
		return filterIdSet;
	}

	private static DecorationFormat parseDecorationFormatElements(Element elm, SmartCabinet smartCabinet) {
		DecorationFormat decorationFormat = new DecorationFormat();

		if (elm.hasAttribute(ATTR_DECORATION_FORMAT_TYPE)) {
			decorationFormat.setType(elm.getAttribute(ATTR_DECORATION_FORMAT_TYPE));
		}
		if (elm.hasAttribute(ATTR_DECORATION_FORMAT_ID)) {
			// The id is parsed with Integer.valueOf, so a non-numeric value throws
			// NumberFormatException. Every other attribute is copied as a string only when
			// present.
			decorationFormat.setFormatId(Integer.valueOf(elm.getAttribute(ATTR_DECORATION_FORMAT_ID)));
		}
		if (elm.hasAttribute("bgColor")) {
			decorationFormat.setBgColor(elm.getAttribute("bgColor"));
		}
		if (elm.hasAttribute("color")) {
			decorationFormat.setColor(elm.getAttribute("color"));
		}
		if (elm.hasAttribute("fontSize")) {
			decorationFormat.setFontSize(elm.getAttribute("fontSize"));
		}
		if (elm.hasAttribute("fontStyle")) {
			decorationFormat.setFontStyle(elm.getAttribute("fontStyle"));
		}
		if (elm.hasAttribute("fontWeight")) {
			decorationFormat.setFontWeight(elm.getAttribute("fontWeight"));
		}
		if (elm.hasAttribute("textDecoration")) {
			decorationFormat.setTextDecoration(elm.getAttribute("textDecoration"));
		}
		if (elm.hasAttribute("description")) {
			decorationFormat.setDescription(elm.getAttribute("description"));
		}
		if (elm.hasAttribute("title")) {
			decorationFormat.setTitle(elm.getAttribute("title"));
		}

		return decorationFormat;
	}

	/**
	 * A filter id is kept only when it is in filterIdSet, with file order kept and duplicates left
	 * in. Stored ids 3, 7 and 9 with available ids {3, 9} give [3, 9].
	 */
	private static int[] parseFilterElements(Element elm, Set<Integer> filterIdSet) throws SmartCabinetException {

		List<Integer> result = new ArrayList<Integer>();

		NodeList list = elm.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Element _elm = (Element)list.item(i);
			if (ELM_FILTER_ID.equals(_elm.getNodeName())) {

				int filterId = Integer.valueOf(_elm.getTextContent());
				if (filterIdSet.contains(filterId)) {
					result.add(filterId);
				}
			}
		}
		// The kept ids are unboxed into an int array of the same length and order.
		int[] ids = new int[result.size()];
		int idx = 0;
		for (Integer id : result) {
			ids[idx++] = id;
		}
		return ids;
	}

	/**
	 * Item ids are matched as exact text against the form's keys, with no trimming, so an id with
	 * surrounding whitespace is dropped.
	 */
	private static String[] parseItemElements(Element elm, Set<String> itemIdSet) {

		List<String> result = new ArrayList<String>();

		NodeList list = elm.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Element _elm = (Element)list.item(i);
			if (ELM_ITEM_ID.equals(_elm.getNodeName())) {
				String itemId = _elm.getTextContent();
				if (itemIdSet.contains(itemId)) {
					result.add(itemId);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * 装飾フォーマット情報ファイルを読み込み、中身を装飾フォーマット情報オブジェクトに詰めて返す.
	 */
	public static ItemStyleData load(SmartCabinet cabinet, int formatDataId) throws SmartCabinetException {

		// The file name is built the same way generateDefinitionFilename builds it, then resolved
		// under the cabinet's base directory by loadItemStyleData.
		String defFilename = String.valueOf(formatDataId) + FILE_SUFFIX;
		ItemStyleData formatData = loadItemStyleData(cabinet, defFilename);

		if (formatData != null) {
			// A style flagged deleted is still returned here, unlike getAllItemStyleDataMap, which
			// skips it.
			formatData.setId(formatDataId);
			return formatData;
		}
		return null;
	}
}
