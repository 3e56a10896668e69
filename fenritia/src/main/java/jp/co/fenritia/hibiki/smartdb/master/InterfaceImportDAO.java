/*
 * Stores, for one binder, the list of interfaces imported into it as an XML file named
 * importedInterfaces.xml under that binder's smart cabinet base directory. saveImportedInterfaces
 * writes one element per interface with its binderId and interfaceId, plus the update time and the
 * saving account's ID. getImportedInterfaces parses the file back and reloads each listed
 * interface from its own binder. Both paths use the same named lock built from the binder ID. A
 * missing file reads as an empty list.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InterfaceImportDAO {

	private static final String ELM_IMPORTED_INTERFACES = "importedInterfaces";
	private static final String ELM_INTERFACE = "interface";
	private static final String ATTR_BINDER_ID = "binderId";
	private static final String ATTR_INTERFACE_ID = "interfaceId";

	private static final String ELM_UPD_DATE = "updDate";
	private static final String ELM_UPD_ACCOUNT = "updAccountId";

	private Binder binder;

	public InterfaceImportDAO(Binder binder) throws Exception {
		this.binder = binder;
	}

	public InterfaceImportDAO(long binderId) throws Exception {
		this.binder = BRD.getBinderFactory().loadBinder(binderId);
	}

	public List<jp.co.fenritia.hibiki.smartdb.master.Interface> getImportedInterfaces() throws Exception {
		Document dom;
		File defFile = getDefinitionFile();
		// This lock name must match the one in saveImportedInterfaces, so that reading and
		// rewriting the file are coordinated for the same binder.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
				.getLock("saveImportedInterfaces-" + binder.getId());
		lock.readLock();
		try {
			lock.lock();
			// Only the file parse happens under the lock. On the early return for an absent file,
			// the finally block still releases the lock.
			if (defFile.exists()) {
				dom = XmlTools.parse(defFile.getAbsolutePath(), true);
			} else {
				return Lists.newArrayList();
			}
		} finally {
			lock.unlock();
		}

		// The interface list is built after the lock is released, because that step works only on
		// the parsed DOM and on other binders.
		return fromDom(dom);
	}

	private List<jp.co.fenritia.hibiki.smartdb.master.Interface> fromDom(Document dom)
			throws Exception {
		List<jp.co.fenritia.hibiki.smartdb.master.Interface> interfaces = Lists.newArrayList();
		Element root = dom.getDocumentElement();
		NodeList elements = root.getChildNodes();
		Element ele;
		// Only interface elements are used; the updDate and updAccountId elements fall through the
		// switch and are ignored, and non-element nodes such as whitespace text are skipped.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				ele = (Element) node;
				String nodeName = node.getNodeName();
				switch (nodeName) {
					case ELM_INTERFACE:
						// A missing attribute defaults to 0. An entry whose binder or interface
						// can't be loaded is skipped without error, so sources that no longer
						// exist drop out of the result.
						int binderId = XmlTools.getIntAttribute(ele, ATTR_BINDER_ID, 0);
						int intfId = XmlTools.getIntAttribute(ele, ATTR_INTERFACE_ID, 0);
						Binder tmpBinder = BRD.getBinderFactory().loadBinder(binderId);
						if (tmpBinder != null) {
							Interface intf = tmpBinder.getInterface(intfId);
							if (intf != null) {
								interfaces.add(intf);
							}
						}
						break;
				}
			}
		}

		return interfaces;
	}

	public void saveImportedInterfaces(List<jp.co.fenritia.hibiki.smartdb.master.Interface> interfaces) throws Exception {
		// The lock is keyed by binder id. Saves for the same binder run one at a time, and saves
		// for different binders do not wait on each other. getImportedInterfaces takes this lock
		// shared while reading the file.
		ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
				.getLock("saveImportedInterfaces-" + binder.getId());
		try {
			lock.lock();
			Document dom = toDom(interfaces);
			File defFile = getDefinitionFile();
			// Opening the stream truncates the existing file, so the whole list is rewritten on
			// each save. An empty list leaves a file holding only the timestamp and account
			// elements.
			FileOutputStream ostream = new FileOutputStream(defFile);
			try {
				XmlTools.marshalize(ostream, dom);
			} finally {
				ostream.close();
			}
		} finally {
			lock.unlock();
		}
	}

	private Document toDom(List<jp.co.fenritia.hibiki.smartdb.master.Interface> interfaces)
			throws ParserConfigurationException {
		DocumentBuilderFactory domFactory;
		DocumentBuilder domBuilder;
		domFactory = DocumentBuilderFactory.newInstance();
		domBuilder = domFactory.newDocumentBuilder();
		Document dom;
		dom = domBuilder.newDocument();
		Element root = dom.createElement("importedInterfaces");
		Element intfEle;
		for (Interface intf : interfaces) {
			intfEle = dom.createElement(ELM_INTERFACE);
			// The IDs are written as decimal text, which is the form fromDom reads back with
			// getIntAttribute.
			intfEle.setAttribute(ATTR_BINDER_ID, "" + intf.getBinderId());
			intfEle.setAttribute(ATTR_INTERFACE_ID, "" + intf.getId());
			root.appendChild(intfEle);
		}

		// update timestamp
		Element eleUpdDate = dom.createElement(ELM_UPD_DATE);
		eleUpdDate.setTextContent(DateUtil.serializeDate(new Date()));
		root.appendChild(eleUpdDate);

		// update account ID
		Element eleUpdAccountId = dom.createElement(ELM_UPD_ACCOUNT);
		// Records the account that made the save, taken from the current request; fromDom does not
		// read this value back.
		eleUpdAccountId.setTextContent("" + SessionValidator.getRequestAccount().getId());
		root.appendChild(eleUpdAccountId);

		dom.appendChild(root);

		return dom;
	}

	private File getDefinitionFile() throws BinderException {
		// Builds the path as dataDirectory/cabinetBaseDirectory/importedInterfaces.xml. A
		// BinderException from getSmartCabinet passes up through both public methods.
		return new File(Application.getHibikiApplication().getDataDirectory()
				+ "/" + binder.getSmartCabinet().getBaseDirectory()
				+ "/importedInterfaces.xml");
	}
}
