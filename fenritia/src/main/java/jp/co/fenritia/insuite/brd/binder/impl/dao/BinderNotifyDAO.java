/*
 * Stores each binder's notification conditions as XML files in a "notify" directory, which sits
 * under the application data directory and the binder's base directory. Each condition has a file
 * "<id>.xml" and, for the system locale, mail body ".msg" and subject ".subject" text files.
 * findAll and find read a file through unmarshal and _unmarshal, set the id from the file name,
 * fill in the type for legacy ids, and prune filter ids to those the request account may use. save
 * assigns a missing id, stamps the updater, builds the XML through the Marshal inner class and
 * then writes the template files. delete removes all three files.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.FilterCondition;
import jp.co.fenritia.insuite.brd.binder.HttpCallInfo;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BinderNotifyDAO extends _BRDDAO {
	private static Log log = LogFactory.getLog(BinderNotifyDAO.class);
	
	/**
	 * Returns every readable notification in the binder's directory, ordered by file name. A file
	 * with no "notify" root element makes unmarshal return null and is left out. A file whose read
	 * throws DAOException is skipped silently, so one broken file does not hide the others.
	 */
	public List<BinderNotify> findAll(final Binder binder) {
		final String FILE_SUFFIX = ".xml";
		File dir = getDataDir(binder);
		
		// リストの対象を .xmlで終わるファイル限定にする
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(FILE_SUFFIX);
			}
		});
		
		// リストをソート(ファイル名の昇順)
		List<File> fileList = new ArrayList<File>(Arrays.asList(files));
		// This is a plain String comparison, not a numeric one, so "10002.xml" sorts before
		// "9.xml" and the result list follows that order.
		Collections.sort(fileList, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName()); // 昇順
			}
		});
		
		ArrayList<BinderNotify> result = new ArrayList<BinderNotify>();
		for (File file: fileList) {
			// The base name without its extension becomes the notification id, e.g. "10001.xml"
			// gives "10001". This is the same id that getDataFile turns back into a path.
			String handle = FilenameUtils.getBaseName(file.getName());
			
			// DAOException from parsing, or from a malformed value such as a non-numeric cron day,
			// is caught below and the file is dropped.
			try {
				BinderNotify notify = unmarshal(binder, file);
				// The map depends only on the binder and the request account, and it is rebuilt
				// for each file in the loop.
				Map<Integer,DataFilter> filterMap = getAvailableFilterMap(binder);
				if (notify != null) {
					notify.setId(handle);
					
					// The type attribute reads as "" when it is absent, because DOM getAttribute
					// returns an empty string. So an old file without it gets its file name as
					// type, e.g. handle "timer" gives type "timer".
					if (BinderNotify.isLegacyFormat(handle) && StringUtils.isEmpty(notify.getType())) {
						// legacyフォーマットでTypeが空ならファイル名をTypeにする
						notify.setType(handle);
					}
					
					// Filter ids are pruned after type resolution, so callers only ever see ids
					// present in the current filter map.
					resetFilterList(filterMap, notify);
					
					result.add(notify);
				}
			} catch (DAOException daoErr) {
				// ignore error
			}
		}
		
		return result;
	}

	/**
	 * Builds an id-to-filter map from the filters the current request account may use in the
	 * binder's cabinet. Any exception is logged and an empty map is returned. resetFilterList
	 * treats an empty map as "no filters available" and clears both filter lists.
	 */
	private Map<Integer,DataFilter> getAvailableFilterMap(Binder binder) {
		Account account = SessionValidator.getRequestAccount();
		Map<Integer,DataFilter> filterMap = new HashMap<Integer,DataFilter>();
		try {
			List<? extends DataFilter> filterList = binder.getSmartCabinet().getManager().getDataFilterFactory().getAvailableFilters(binder.getSmartCabinet(), account);
			for (DataFilter filter: filterList) {
				filterMap.put(filter.getId(), filter);
			}
		} catch (Exception e) {
			log.error("Failed to load Filter definition file", e);
		}
		return filterMap;
	}

	/**
	 * Keeps only filter ids found in the map and preserves their order, e.g. a before list [3,7,9]
	 * with map keys {3,9} becomes [3,9]. A null or empty id list is left as it is. With a null or
	 * empty map, both the before and the after conditions get a fresh empty list.
	 */
	private void resetFilterList(Map<Integer, DataFilter> filterMap,
			BinderNotify notify) {
		if (filterMap != null && !filterMap.isEmpty()) {
			List<Integer> beforeIds = new ArrayList<Integer>();
			List<Integer> filterIds = notify.getBeforeFilterCondition().getFilterIdList();
			if (filterIds != null && !filterIds.isEmpty()) {
				for (Integer id: filterIds) {
					if (filterMap.containsKey(id)) {
						beforeIds.add(id);
					}
				}
				notify.getBeforeFilterCondition().setFilterIdList(beforeIds);
			}
			filterIds = notify.getFilterCondition().getFilterIdList();
			List<Integer> ids = new ArrayList<Integer>();
			if (filterIds != null && !filterIds.isEmpty()) {
				for (Integer id: filterIds) {
					if (filterMap.containsKey(id)) {
						ids.add(id);
					}
				}
				notify.getFilterCondition().setFilterIdList(ids);
			} 
		} else {
			notify.getBeforeFilterCondition().setFilterIdList(new ArrayList<Integer>());
			
			notify.getFilterCondition().setFilterIdList(new ArrayList<Integer>());
		}
	}
	
	/**
	 * Narrows findAll to notifications whose type equals the given type exactly. The filter
	 * returns the notification on a match and null otherwise, so a notification with a null type
	 * never matches.
	 */
	public List<BinderNotify> findAllByType(final Binder binder, final String type) {
		return new ObjectFilterCondition.AbstractFilterCondition<BinderNotify, BinderNotify>() {
			@Override
			public BinderNotify filter(BinderNotify in) {
				BinderNotify notify = in;
				if (notify.getType() != null) {
					if (notify.getType().equals(type)) {
						return in;
					}
				}
				return null;
			}
		}.grep(findAll(binder));
	}

	/**
	 * Reads one notification by id and applies the same id, legacy-type and filter-pruning steps
	 * as findAll. A missing file gives null from unmarshal. A DAOException, including an id that
	 * resolves outside the notify directory, is swallowed and also gives null.
	 */
	public BinderNotify find(Binder binder, String id) {
		try {
			File file = getDataFile(binder, id);
			BinderNotify notify = unmarshal(binder, file);
			Map<Integer,DataFilter> filterMap = getAvailableFilterMap(binder);
			
			if (notify != null) {
				notify.setId(id);
				
				if (StringUtils.isEmpty(notify.getType()) && BinderNotify.isLegacyFormat(id)) {
					// 通知条件一覧のファイル名がtimerおよびlegacyフォーマットのものは、Typeが設定されていなかったら設定する
					notify.setType(id);
				}
				
				resetFilterList(filterMap,notify);
			}
			return notify;
		} catch (DAOException daoErr) {
			// ignore error
		}
		return null;
	}

	/**
	 * Persists a notification and its mail template. An empty id gets a fresh numeric one first.
	 * getDataFile can throw DAOException here, and that exception is not caught, so it reaches the
	 * caller before anything is written.
	 */
	public void save(Binder binder, BinderNotify notify, Account account) {
		if (StringUtils.isEmpty(notify.getId())) {
			// 通知条件IDが未指定の場合、通知条件ID を発番(今のところまだインクリメントしているだけ)
			notify.setId(String.valueOf(generateBinderNotifyId(binder)));
		} else if (BinderNotify.isLegacyFormat(notify.getId())) {
		}
		File file = getDataFile(binder, notify.getId());
		
		// The updater stamps must be set before marshal, which serializes getUpdAccount().getId()
		// and getUpdDate() into lastUpdateAccount and lastUpdateDate.
		notify.setUpdAccountId(account.getId());
        notify.setUpdDate(new Date());
		// The XML is written before the templates. A failure in saveMailTemplate therefore leaves
		// the new XML in place without matching .msg and .subject files.
		marshal(notify, file);
		
		// メールテンプレート保存
		saveMailTemplate(binder, notify);
	}

	/**
	 * Removes the XML file and the body and subject files of the current system locale. Files that
	 * are absent are skipped, and the boolean result of File.delete is not checked. Template names
	 * follow saveMailTemplate, e.g. id 10001 under a Japanese locale gives "10001_ja.msg" and
	 * "10001_ja.subject".
	 */
	public void delete(Binder binder, String id, Account account) {
		File dir = getDataDir(binder);
		Locale locale = Application.getHibikiApplication().getSystemLocale();
		String file = id + "_" + locale.getLanguage();
		
		// 通知条件ファイル
		File f = getDataFile(binder, id);
		// The path check in getDataFile runs before any deletion, so an id that escapes the
		// directory throws before any file is removed.
		if (f.exists() && f.isFile()) {
			// ファイルの削除
			f.delete();
		}
		
		// 本文ファイル
		File mf = resolveInDir(dir, file + ".msg");
		if (mf.exists() && mf.isFile()) {
			mf.delete();
		}
		
		// 件名ファイル
		File ms = resolveInDir(dir, file + ".subject");
		if (ms.exists() && ms.isFile()) {
			ms.delete();
		}
		
		if (log.isInfoEnabled()) {
			// A null account is logged as id 0.
			log.info("accountId=" + (account!=null?account.getId():0) + " deletes a binderNotify: " + f.getName());
		}
	}
	
	/**
	 * Returns one more than the largest numeric file name in the directory, with 10000 as the
	 * floor, so the first id is 10001. For example, with 10001.xml, 10005.xml and timer.xml the
	 * result is 10006. Non-numeric names are skipped through NumberFormatException, and numeric
	 * names at or below 10000 never raise the maximum.
	 */
	private int generateBinderNotifyId(Binder binder) {
		final String FILE_SUFFIX = ".xml";
		// 数値ファイル名の最大値 + 1 を新しいIDとする
		int maxId = 10000;
		File dir = getDataDir(binder);
		if (dir.exists() && dir.isDirectory()) {
			File files[] = dir.listFiles();
			for (File file: files) {
				if (file.isFile() && file.getName().endsWith(FILE_SUFFIX)) {
					String name = file.getName();
					name = name.substring(0, name.length() - FILE_SUFFIX.length());
					try {
						int currentId = Integer.parseInt(name);
						if (currentId > maxId) {
							maxId = currentId;
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}
		
		return maxId + 1;
	}
	
	/**
	 * メールテンプレート保存
	 * @param binder バインダ
	 * @param notify バインダ通知条件オブジェクト
	 */
	public void saveMailTemplate(Binder binder, BinderNotify notify) {
		File dir = getDataDir(binder);
		Locale locale = Application.getHibikiApplication().getSystemLocale();
		// The body goes to "<id>_<language>.msg" and the title to "<id>_<language>.subject". The
		// notification must already have an id, which save guarantees. Existing files are
		// overwritten.
		String file = notify.getId() + "_" + locale.getLanguage();
		
		write(resolveInDir(dir, file + ".msg"), notify.getContent());
		write(resolveInDir(dir, file + ".subject"), notify.getTitle());
	}
	
	/**
	 * インスタンスファイル書き込み
	 * @param file 対象ファイル
	 * @param buff 書き込みバッファ
	 */
	private void write(File file, String buff) {
		OutputStream os = null;
		OutputStreamWriter osw = null;
		
		// Text is encoded as UTF-8, and a null buffer produces an empty file. Failures are logged
		// and rethrown as RuntimeException rather than DAOException.
		try {
			os = new FileOutputStream(file);
			osw = new OutputStreamWriter(os, "UTF-8");
			osw.write((buff == null) ? "" : buff);
		} catch (FileNotFoundException e) {
			log.error(null, e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			log.error(null, e);
			throw new RuntimeException(e);
		} finally {
			// Closing the writer first flushes its buffered characters into the stream. Closing
			// only the raw stream could leave part of the text unwritten.
			if (osw != null) {
				try { osw.close(); } catch (IOException ignore) {}
			}
			if (os != null) {
				try { os.close(); } catch (IOException ignore) {}
			}
		}
	}
	
	/**
	 * Holds one fresh DOM Document that marshal fills and marshalize then writes to a file, so
	 * each save creates its own instance. A parser configuration error surfaces as DAOException.
	 */
	class Marshal {
		Document document;
		
		Marshal() {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.newDocument();
			} catch (ParserConfigurationException e) {
				throw new DAOException(e);
			}
		}
		
		Document getDocument() {
			return document;
		}
		
		/**
		 * Stores the group map as a single text node serialized by BinderLocalGroupFactory.
		 * Unmarshal.parseRecipients reads it back. A BinderException aborts the save with
		 * DAOException.
		 */
		void addRecipients(Node parent, BinderNotify.Recipients recipients) {
			try {
				BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
				String str = factory.serializeToString(recipients.getMap());
				parent.appendChild(document.createTextNode(str));
			} catch (BinderException e) {
				log.error(null, e);
				throw new DAOException(e);
			}
		}
		
		/**
		 * Writes "item" and "string" children as comma-joined lists, e.g. ["a","b"] becomes "a,b".
		 * Unmarshal.parseCustomRecipients splits them on ',' again.
		 */
		void addCustomRecipients(Node parent, BinderNotify.Recipients recipients) {
			Node item = XmlTools.appendElement(parent, "item");
			item.setTextContent(StringUtils.join(recipients.getCustomFormItem(), ','));
			parent.appendChild(item);
			
			Node string = XmlTools.appendElement(parent, "string");
			string.setTextContent(StringUtils.join(recipients.getCustomString(), ','));
			parent.appendChild(string);
		}
		
		/**
		 * Writes four children under the given node: the variable and constant group maps, and
		 * their custom item and string lists. This layout is the one that parseRecipientsSet
		 * dispatches on.
		 */
		void addRecipientsSet(Node parent, BinderNotify.RecipientsSet recipients) {
			Node variable = XmlTools.appendElement(parent, "variable");
			addRecipients(variable, recipients.getVariable());
			
			Node constant = XmlTools.appendElement(parent, "constant");
			addRecipients(constant, recipients.getConstant());
			
			Node customVariable = XmlTools.appendElement(parent, "customVariable");
			addCustomRecipients(customVariable, recipients.getVariable());
			
			Node customConstant = XmlTools.appendElement(parent, "customConstant");
			addCustomRecipients(customConstant, recipients.getConstant());
		}
		
		/**
		 * Writes the document through XmlTools and closes the stream in a finally block. It then
		 * sets the file's modification time one second past the current clock. I/O errors are
		 * logged and rethrown as DAOException.
		 */
		void marshalize(File file) {
			try {
				FileOutputStream ostream = new FileOutputStream(file);
				try {
					XmlTools.marshalize(ostream, document);
				} finally {
					ostream.close();
				}
				file.setLastModified(System.currentTimeMillis() + 1000L);
			} catch (FileNotFoundException e) {
				log.error(null, e);
				throw new DAOException(e);
			} catch (IOException e) {
				log.error(null, e);
				throw new DAOException(e);
			}
		}
		
		
	    /**
	     * Joins the values with commas, e.g. {1,3,5} becomes "1,3,5" and an empty array becomes
	     * "". convertStringToIntArray reverses this on read.
	     */
	    String convertToString(int[] values) {
	    	String	result = "";
	    	for (int i = 0; i < values.length; ++i) {
	    		if (i > 0) {
	    			result = result + "," + values[i];
	    		} else {
	    			result = "" + values[i];
	    		}
	    	}
	    	return result;
	    }
	}
	
	/**
	 * Parses the file into a DOM in its constructor and keeps the binder, which recipients need
	 * when their group map is set. Any parse or I/O error becomes DAOException, so constructing
	 * this object is itself the read step.
	 */
	class Unmarshal {
		Document document;
		Binder binder;
		
		Unmarshal(Binder binder, File file) {
			try {
				this.binder = binder;
				document = XmlTools.parse(file.getPath(), true);
			} catch (ParserConfigurationException e) {
				throw new DAOException(e);
			} catch (SAXException e) {
				throw new DAOException(e);
			} catch (IOException e) {
				throw new DAOException(e);
			}
		}
		
		Document getDocument() {
			return document;
		}
		
		/**
		 * Handles only a child named "to", matching the recipients/to structure that marshal
		 * writes.
		 */
		void parseRecipients(Node parent, BinderNotify notify) {
			NodeList elements = parent.getChildNodes();
			for (int i = 0; i < elements.getLength(); ++i) {
				Node node = elements.item(i);
				String nodeName = node.getNodeName();
				if (nodeName == "to") {
					parseRecipientsSet(node, notify.getTo());
				}
			}
		}
		
		/**
		 * Maps the four child names written by Marshal.addRecipientsSet back onto the variable and
		 * constant recipients. Children with other names are ignored.
		 */
		void parseRecipientsSet(Node parent, BinderNotify.RecipientsSet recipients) {
			NodeList elements = parent.getChildNodes();
			for (int i = 0; i < elements.getLength(); ++i) {
				Node node = elements.item(i);
				String nodeName = node.getNodeName();
				if (nodeName == "variable") {
					parseRecipients(node, recipients.getVariable());
				} else if (nodeName == "constant") {
					parseRecipients(node, recipients.getConstant());
				} else if (nodeName == "customVariable") {
					parseCustomRecipients(node, recipients.getVariable());
				} else if (nodeName == "customConstant") {
					parseCustomRecipients(node, recipients.getConstant());
				}
			}
		}
		
		/**
		 * Both lists start empty, and a later element with the same name replaces an earlier one.
		 * StringUtils.split drops empty tokens, so "a,,b" gives ["a","b"]. Missing text gives null
		 * from split, and the empty default is kept.
		 */
		void parseCustomRecipients(Node parent, BinderNotify.Recipients recipients) {
			String itemHandles[] = new String[0];
			String addresses[] = new String[0];
			
			NodeList elements = parent.getChildNodes();
			for (int i = 0; i < elements.getLength(); ++i) {
				Node node = elements.item(i);
				String nodeName = node.getNodeName();
				if (nodeName == "item") {
					String _itemHandles[] = StringUtils.split(XmlTools.getTextContent(node), ',');
					if (_itemHandles != null) itemHandles = _itemHandles;
				} else if (nodeName == "string") {
					String _addresses[] = StringUtils.split(XmlTools.getTextContent(node), ',');
					if (_addresses != null) addresses = _addresses;
				}
			}
			
			recipients.setCustomFormItem(itemHandles);
			recipients.setCustomString(addresses);
		}
		
		/**
		 * Errors while parsing the serialized group map are only logged. The recipients keep their
		 * previous state, and reading the rest of the notification continues.
		 */
		void parseRecipients(Node parent, BinderNotify.Recipients recipients) {
			BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
			try {
				Map<String,BinderLocalGroup> map = 
					factory.parseSerializedString(XmlTools.getTextContent(parent));
				recipients.setMap(binder, map);
			} catch (IllegalArgumentException e) {
				log.error(null, e);
			} catch (BinderException e) {
				log.error(null, e);
			}
		}
	    
	    /**
	     * Parses a comma list such as "1,3,5" into {1,3,5}, and empty or null input gives an empty
	     * array. A token that is not an integer, such as " 3", throws NumberFormatException.
	     * unmarshal wraps that in DAOException, so findAll skips the file.
	     */
	    public int[] convertStringToIntArray(String dayOfWeek){
	    	if (StringUtils.isEmpty(dayOfWeek)) {
	    		return new int[0];
	    	}
	    	String days[] = dayOfWeek.split(",");
	    	int result[] = new int[days.length];
	    	for(int i=0;i<days.length;i++){
	    		result[i] = Integer.parseInt(days[i]);
	    	}
	    	return result;
	    }
	}
	
	/**
	 * Builds the complete XML tree for one notification and writes it to the file. Sections for
	 * title, body, attachments, sender, recipients and HTTP call appear only when the display-info
	 * flags ask for them. _unmarshal dispatches on element names, so the order of the elements
	 * here does not matter to the reader.
	 */
	private void marshal(BinderNotify notify, File file) {
		BinderNotify.NotifyPropertyDisplayInfo showInfo = notify.getPropertyDisplayInfo();
		Marshal marshal = new Marshal();
		
		Node root = XmlTools.appendElement(marshal.getDocument(), "notify");
		((Element) root).setAttribute("type", notify.getType());
		
		// Message types are joined with ','. On read they are split on ',' and each token is
		// passed to MessageType.fromCode.
		XmlTools.appendElementWithTextContent(root, "messageTypes", Joiner.on(",").join(notify.getMessageTypes()));
		XmlTools.appendElementWithTextContent(root, "name", notify.getName());
		if (showInfo.isShowTitle()) {
			XmlTools.appendElementWithTextContent(root, "title", notify.getTitle());
		}
		if (showInfo.isShowBody()) {
			XmlTools.appendElementWithTextContent(root, "content", notify.getContent());
		}
		if (showInfo.isShowAttaches()) {
			XmlTools.appendElementWithTextContent(root, "attachment", notify.getAttachmentAsString());
		}
		
		if (showInfo.isShowSender()) {
			Node from = XmlTools.appendElement(root, "from");
			String fromType = notify.getFromType();
			String fromContent = notify.getFromContent();
			XmlTools.appendElementWithTextContent(from, "type", fromType);
			// Sender content is stored only for the "user", "text" and "custom" sender types. For
			// any other type, only the type element is written.
			if ("user".equals(fromType) || "text".equals(fromType) || "custom".equals(fromType)) {
				XmlTools.appendElementWithTextContent(from, "content", fromContent);
			}
		}
		
		if (showInfo.isShowRecipient()) {
			Node recipents = XmlTools.appendElement(root, "recipients");
			Node to = XmlTools.appendElement(recipents, "to");
			marshal.addRecipientsSet(to, notify.getTo());
		}
		
		// Dates go through DateUtil.serializeDate and are read back with DateUtil.parseDateString.
		XmlTools.appendElementWithTextContent(root, "beginDate", DateUtil.serializeDate(notify.getBeginDate()));
		XmlTools.appendElementWithTextContent(root, "endDate", DateUtil.serializeDate(notify.getEndDate()));
		XmlTools.appendElementWithTextContent(root, "lastUpdateDate", DateUtil.serializeDate(notify.getUpdDate()));
		XmlTools.appendElementWithTextContent(root, "lastUpdateAccount", String.valueOf(notify.getUpdAccount().getId()));
		XmlTools.appendElementWithTextContent(root, "enableNotify", new Boolean(notify.isEnableNotify()));
		XmlTools.appendElementWithTextContent(root, "enableAuto", new Boolean(notify.isEnableAuto()));
		XmlTools.appendElementWithTextContent(root, "enableUserEditRecipients", new Boolean(notify.isEnableUserEditRecipients()));
		
		// The filterCondition element is always written. The "before" condition and the useBefore
		// attribute appear only when isUseBefore is true, and "after" is always present.
		Node filterCondition = XmlTools.appendElement(root, "filterCondition");
		if (notify.isUseBefore()) {
			((Element) filterCondition).setAttribute("useBefore", String.valueOf(true));
			Node beforeCondition = XmlTools.appendElement(filterCondition, "before");
			marshalFilterCondtion(beforeCondition,notify.getBeforeFilterCondition());
		}
		Node afterCondition = XmlTools.appendElement(filterCondition, "after");
		marshalFilterCondtion(afterCondition,notify.getFilterCondition());
		
		// Cron properties are written only for type "cron". Weekly adds day-of-week. Monthly adds
		// sub-type, then day-of-month or nth-week plus day-of-week depending on the sub-type, and
		// months in every monthly case. Other schedule types keep only hour and minute.
		if (notify.getType().equals("cron")) {
			CronProperties cron = notify.getCronProperties();
			Node timerNotifyRoot = XmlTools.appendElement(root, "cronProperties");
			((Element) timerNotifyRoot).setAttribute("scheduleType", cron.getScheduleType());
			XmlTools.appendElementWithTextContent(timerNotifyRoot, "hour", cron.getHour());
			XmlTools.appendElementWithTextContent(timerNotifyRoot, "minute", cron.getMinute());
			if ("weekly".equals(cron.getScheduleType())) {
				XmlTools.appendElementWithTextContent(timerNotifyRoot, "day-of-week", marshal.convertToString(cron.getDayOfWeeks()));
			} else if ("monthly".equals(cron.getScheduleType())) {
				XmlTools.appendElementWithTextContent(timerNotifyRoot, "sub-type", cron.getSubType());
				
				if ("dayOfMonth".equals(cron.getSubType())) {
					XmlTools.appendElementWithTextContent(timerNotifyRoot, "day-of-month", cron.getDayOfMonth());
				}
				if ("dayOfNthWeek".equals(cron.getSubType())) {
					XmlTools.appendElementWithTextContent(timerNotifyRoot, "nth-week", cron.getNthWeek());
					XmlTools.appendElementWithTextContent(timerNotifyRoot, "day-of-week", marshal.convertToString(cron.getDayOfWeeks()));
				}
				XmlTools.appendElementWithTextContent(timerNotifyRoot, "months", marshal.convertToString(cron.getMonths()));
			} 
		}
		
		// The username and password elements are written only when basic authentication is on.
		if (showInfo.isShowHttpCall()) {
			HttpCallInfo httpCall = notify.getHttpCall();
			Node httpCallNode = XmlTools.appendElement(root, "httpCall");
			XmlTools.appendElementWithTextContent(httpCallNode, "method", httpCall.getMethod());
			XmlTools.appendElementWithTextContent(httpCallNode, "url", httpCall.getUrl());
			XmlTools.appendElementWithTextContent(httpCallNode, "basicAuth", httpCall.isBasicAuth());
			if (httpCall.isBasicAuth()) {
				XmlTools.appendElementWithTextContent(httpCallNode, "username", httpCall.getUsername());
				XmlTools.appendElementWithTextContent(httpCallNode, "password", httpCall.getPassword());
			}
			XmlTools.appendElementWithTextContent(httpCallNode, "contentType", httpCall.getContentType());
			XmlTools.appendElementWithTextContent(httpCallNode, "header", httpCall.getHeader());
			XmlTools.appendElementWithTextContent(httpCallNode, "body", httpCall.getBody());
		}
		
		// Runs only after the whole tree is built, so a failure above leaves the existing file
		// untouched.
		marshal.marshalize(file);
	}
	
	/**
	 * Writes the filter ids comma-joined, e.g. [3,9] becomes "3,9", and an empty list gives an
	 * empty element. Operator 0 is written as "OR" and any other value as "AND". The reader maps
	 * "AND" to 1 and everything else to 0, so a stored 2 comes back as 1.
	 */
	private void marshalFilterCondtion(Node root, FilterCondition condition) {
		StringBuffer filters = new StringBuffer();
		for ( Integer filterId:  condition.getFilterIdList()) {
			if (filters.length() > 0) {
				filters.append(",");
			}
			filters.append(filterId);
		}
		XmlTools.appendElementWithTextContent(root, "filters", filters.toString());

		String strOperator = null;
		if (condition.getFilterOperator() == 0) {
			strOperator = "OR";
		} else {
			strOperator = "AND";
		}
		XmlTools.appendElementWithTextContent(root, "filter-operator", strOperator.toString());
		
	}

	/**
	 * A missing file gives null, and a document with no top-level "notify" element also gives
	 * null. Any exception, including number-format errors inside _unmarshal, is logged and wrapped
	 * in DAOException.
	 */
	private BinderNotify unmarshal(Binder binder, File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			Unmarshal unmarshal = new Unmarshal(binder, file);
			NodeList elements = unmarshal.getDocument().getChildNodes();
			for (int i = 0;  i < elements.getLength(); ++i) {
				Node node = elements.item(i);
				String nodeName = node.getNodeName();
				if (nodeName.equals("notify")) {
					return _unmarshal(unmarshal, node);
				}
			}
			return null;
		} catch(Exception e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}
	
	/**
	 * Fills a new BinderNotify from the children of the notify root by element name. Unknown
	 * elements are ignored, and absent ones leave the object's defaults in place.
	 */
	private BinderNotify _unmarshal(Unmarshal unmarshal, Node root) {
		BinderNotify notify = new BinderNotify();
		
		String type = ((Element) root).getAttribute("type");
		if (type != null) {
			notify.setType(type);
		}
		Set<MessageType> messageTypes = null;
		NodeList elements = root.getChildNodes();
		for (int i = 0; i < elements.getLength(); ++i) {
			Node node = elements.item(i);
			String nodeName = node.getNodeName();
			// A LinkedHashSet keeps the stored order. An empty messageTypes element yields an
			// empty set, while a missing element triggers the MAIL default below.
			if ( nodeName.equals("messageTypes") ) {
				messageTypes = Sets.newLinkedHashSet();
				String messageTypesStr = XmlTools.getTextContent(node);
				if ( !StringUtils.isEmpty(messageTypesStr) ) {
					for ( String typeStr : messageTypesStr.split(",") ) {
						messageTypes.add(MessageType.fromCode(typeStr));
					}
				}
			}
			if (nodeName.equals("name")) {
				notify.setName(XmlTools.getTextContent(node));
			}
			if (nodeName.equals("title")) {
				notify.setTitle(XmlTools.getTextContent(node));
			} else if (nodeName.equals("content")) {
				notify.setContent(XmlTools.getTextContent(node));
			} else if (nodeName.equals("attachment")) {
				notify.setAttachment(XmlTools.getTextContent(node));
			} else if ("from".equals(nodeName)) {
				notify.setFromType(XmlTools.getTextContentFromChildElement(node, "type", ""));
				notify.setFromContent(XmlTools.getTextContentFromChildElement(node, "content", ""));
			} else if (nodeName.equals("recipients")) {
				unmarshal.parseRecipients(node, notify);
			} else if (nodeName.equals("beginDate")) {
				notify.setBeginDate(DateUtil.parseDateString(XmlTools.getTextContent(node)));
			} else if (nodeName.equals("endDate")) {
				notify.setEndDate(DateUtil.parseDateString(XmlTools.getTextContent(node)));
			} else if (nodeName.equals("lastUpdateDate")) {
				notify.setUpdDate(DateUtil.parseDateString(XmlTools.getTextContent(node)));
			} else if (nodeName.equals("lastUpdateAccount")) {
				notify.setUpdAccountId(XmlTools.getIntValue(node));
			} else if (nodeName.equals("enableNotify")) {
				notify.setEnableNotify(XmlTools.getBooleanValue(node, notify.isEnableNotify()));
			} else if (nodeName.equals("enableAuto")) {
				notify.setEnableAuto(XmlTools.getBooleanValue(node, notify.isEnableAuto()));
			} else if (nodeName.equals("enableUserEditRecipients")) {
				notify.setEnableUserEditRecipients(XmlTools.getBooleanValue(node, notify.isEnableUserEditRecipients()));
			}  else if (nodeName.equals("filterCondition")) {
				// useBefore changes only when the attribute exists. Boolean.valueOf makes "true"
				// (any case) true and every other value false.
				if (((Element) node).hasAttribute("useBefore")) {
					notify.setUseBefore(Boolean.valueOf(((Element) node).getAttribute("useBefore")));
				}
				NodeList nodeList =  node.getChildNodes() ;
				for(int k = 0 ; k < nodeList.getLength() ; k++ ) {
					Node childNode = nodeList.item(k);
					if (childNode.getNodeName().equals("before")) {
						NodeList childNodeList = childNode.getChildNodes() ;
						for (int l = 0 ; l < childNodeList.getLength() ; l++) {
							Node grandChildNode = childNodeList.item(l);
							if (grandChildNode.getNodeName().equals("filters")) {
								notify.getBeforeFilterCondition().setFilterIdList(XmlTools.getTextContent(grandChildNode));
							} else if (grandChildNode.getNodeName().equals("filter-operator")) {
								String strOp = XmlTools.getTextContent(grandChildNode);
								// "AND" in any case maps to operator 1, and any other text,
								// including empty, maps to 0.
								if ("AND".equalsIgnoreCase(strOp)) {
									notify.getBeforeFilterCondition().setFilterOperator(1);
								} else {
									notify.getBeforeFilterCondition().setFilterOperator(0);
								}
							}
						}
					} else if (childNode.getNodeName().equals("after")) {
						NodeList childNodeList = childNode.getChildNodes() ;
						for (int l = 0 ; l < childNodeList.getLength() ; l++) {
							Node grandChildNode = childNodeList.item(l);
							if (grandChildNode.getNodeName().equals("filters")) {
								notify.getFilterCondition().setFilterIdList(XmlTools.getTextContent(grandChildNode));
							} else if (grandChildNode.getNodeName().equals("filter-operator")) {
								String strOp = XmlTools.getTextContent(grandChildNode);
								if ("AND".equalsIgnoreCase(strOp)) {
									notify.getFilterCondition().setFilterOperator(1);
								} else {
									notify.getFilterCondition().setFilterOperator(0);
								}
							}
						}
					} 
				}
				
			} else if (nodeName.equals("cronProperties")) {
				// TimerNotify の読み込み
				CronProperties cron =  new CronProperties("dayOfMonth");
				// The attribute reads as "" when absent. The schedule type is then empty, and only
				// the child elements present are applied on top of the constructor's defaults.
				String scheduleType = ((Element) node).getAttribute("scheduleType");
				cron.setScheduleType(scheduleType);
				NodeList nodeList =  node.getChildNodes() ;
				for(int l = 0 ; l < nodeList.getLength() ; l++ ) {
					Node childNode = nodeList.item(l);
					String nName = childNode.getNodeName();
					if ("hour".equals(nName)) {
						cron.setHour(XmlTools.getIntValue(childNode));
					} else if ("minute".equals(nName)) {
						cron.setMinute(XmlTools.getIntValue(childNode));
					} else if ("sub-type".equals(nName)) {
						cron.setSubType(XmlTools.getTextContent(childNode));
					} else if ("day-of-month".equals(nName)) {
						cron.setDayOfMonth(XmlTools.getIntValue(childNode));
					} else if ("nth-week".equals(nName)) {
						cron.setNthWeek(XmlTools.getIntValue(childNode));
					} else if ("day-of-week".equals(nName)) {
						cron.setDayOfWeeks(unmarshal.convertStringToIntArray(XmlTools.getTextContent(childNode)));
					} else if ("months".equals(nName)) {
						cron.setMonths(unmarshal.convertStringToIntArray(XmlTools.getTextContent(childNode)));
					}
				}
				notify.setCronProperties(cron);
			} else if (nodeName.equals("httpCall")) {
				HttpCallInfo httpCall = new HttpCallInfo();
				NodeList nodeList =  node.getChildNodes() ;
				for(int l = 0 ; l < nodeList.getLength() ; l++ ) {
					Node childNode = nodeList.item(l);
					String nName = childNode.getNodeName();
					if ("method".equals(nName)) {
						httpCall.setMethod(XmlTools.getTextContent(childNode));
					} else if ("url".equals(nName)) {
						httpCall.setUrl(XmlTools.getTextContent(childNode));
					} else if ("basicAuth".equals(nName)) {
						// basicAuth falls back to false through the default passed to
						// XmlTools.getBooleanValue.
						httpCall.setBasicAuth(XmlTools.getBooleanValue(childNode, false));
					} else if ("username".equals(nName)) {
						httpCall.setUsername(XmlTools.getTextContent(childNode));
					} else if ("password".equals(nName)) {
						httpCall.setPassword(XmlTools.getTextContent(childNode));
					} else if ("contentType".equals(nName)) {
						httpCall.setContentType(XmlTools.getTextContent(childNode));
					} else if ("header".equals(nName)) {
						httpCall.setHeader(XmlTools.getTextContent(childNode));
					} else if ("body".equals(nName)) {
						httpCall.setBody(XmlTools.getTextContent(childNode));
					}
				}
				notify.setHttpCall(httpCall);
			}
		}

		// A file without a messageTypes element gets MAIL as its only message type.
		if ( messageTypes == null ) {
			messageTypes = Sets.newHashSet();
			messageTypes.add(MessageType.MAIL);
		}
		notify.setMessageTypes(messageTypes);
		
		return notify;
	}
	
	/**
	 * The directory is <data directory>/<binder base directory>/notify. mkdirs runs on every call
	 * and its result is ignored, which is why findAll can list the directory without checking that
	 * it exists.
	 */
	private File getDataDir(Binder binder) {
		File file = new File(Application.getHibikiApplication().getDataDirectory());
		file = new File(file, binder.getBaseDirectory());
		file = new File(file, "notify");
		file.mkdirs();
		return file;
	}
	
	/**
	 * The id maps to "<id>.xml" inside the notify directory. The containment check in resolveInDir
	 * applies to every read, save and delete that goes through here.
	 */
	private File getDataFile(Binder binder, String id) {
		File file = getDataDir(binder);
		file = resolveInDir(file, id + ".xml");
		return file;
	}
	
	/**
	 * Compares canonical paths to make sure the name stays inside the directory, and throws
	 * DAOException wrapping FileNotFoundException when it does not. The separator is appended to
	 * the base path so that a sibling with the same prefix fails the check. For example, dir
	 * /d/notify and name "../notify2/x.xml" give /d/notify2/x.xml, which does not start with
	 * "/d/notify/".
	 */
	private File resolveInDir(File dir, String name) {
		File file = new File(dir, name);
		String basePath;
		String filePath;
		try {
			basePath = dir.getCanonicalPath() + File.separator;
			filePath = file.getCanonicalPath();
		} catch (IOException e) {
			throw new DAOException(e);
		}
		if (!filePath.startsWith(basePath)) {
			throw new DAOException(new FileNotFoundException(name));
		}
		return file;
	}
	
	
	/**
	 * Describes table TBL_BRD_NOTIFY with four NUMBER(18) columns. Nothing else in this class
	 * reads or writes that table.
	 */
	public static TableDefinition getTableDefinition_BinderNotify() {
		final TableDefinition tbl = new TableDefinition("TBL_BRD_NOTIFY");
		tbl.addColumn("DEF_EVENT_ID", "NUMBER(18)", false);
		tbl.addColumn("BINDER_ID", "NUMBER(18)", false);
		tbl.addColumn("RECORD_ID", "NUMBER(18)", false);
		tbl.addColumn("NOTIFY_DEF_ID", "NUMBER(18)", false);
		return tbl;
	}	
}
