/*
 * Keeps a form definition in an XML file and turns submitted HTTP form values into a data record.
 * load reads the file under a read lock, builds blocks from the block elements using the built-in
 * types or extension-point factories, and links list-type blocks to their fixed blocks before
 * initializing items. save writes a temporary file under a write lock, keeps a backup and clears
 * the factory cache. parseHttpFormParameters runs a pipeline: it parses values per block, restores
 * values the viewer may not edit through recheckEditableItem, and then recalculates dynamic items
 * in dependency-graph order. Errors from every stage go into one SmartFormException that is
 * attached to the returned record.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import jp.co.fenritia.hibiki.smartdb.graph.FormItemEdge;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemVertex;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.LogItemValuesUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.exception.IgnoreableException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormAuthorityChecker;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockFactory;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.LookupException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.impl.HibikiScriptJSImpl;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.EqualsFilterCondition;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.LoggingUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgrapht.traverse.BreadthFirstIterator;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.RhinoException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLファイルにフォームの情報を格納し永続化します。
 */
public class SmartFormImpl implements SmartForm {

	private static Log log = LogFactory.getLog(SmartFormImpl.class);

	private String xmlFilename = null;
	/**
	 * Resolved from xmlFilename by setXmlFilename. It is the key for the read/write lock shared by
	 * load, save and copyForm, and for the factory cache that save clears.
	 */
	private String absoluteXmlFilename = null;
	/**
	 * File timestamp taken by load when the file exists, and 0 before then. getStylesheet compares
	 * it with xsltCTime, and only load updates it.
	 */
	private long lastModified = 0;
	/**
	 * Parent directory of absoluteXmlFilename. calculateDynaChangeableItems compares base
	 * directories to decide whether a trigger item belongs to this form.
	 */
	private String baseDirectory = null;
	private String title = null;
	private String description = null;
	private Account ownerAccount = null;
	private AccountList adminAccountList = null; // 管理者リスト
	/**
	 * Last item id handed out. Zero means not seeded yet, which makes getNextItemId scan the
	 * existing items. load sets it from the next-item-id attribute.
	 */
	private int nextItemId = 0;
	private int nextBlockId = 0;
	/**
	 * The block list is where all items come from: every item lookup and map below is derived by
	 * walking it. traverseDomElements appends to it while loading.
	 */
	private final FormBlockList formBlockList = new FormBlockList();

	/**
	 * Written to the file only while restrictView is true. Reading a view-accounts attribute back
	 * sets both this list and the flag.
	 */
	private AccountList viewAccounts = null; // 閲覧制限
	private boolean restrictView = false;    // 閲覧制限フラグ

	/**
	 * Filled once, on the first findItem(Integer) call, from getAllItemMap, so it includes
	 * container items. getItemMap does not use this field and builds a new map on every call.
	 */
	private Map<Integer, FormItem> itemMap = null;   // itemIDに対応する FormItem のマップ
	/**
	 * Built lazily by findDefinedItem and keyed by definition id. Lookups for unknown ids add a
	 * NullItem entry here.
	 */
	private Map<Integer, FormItem> definedItemMap = null; // defIDに対応する FormItem のマップ
	/**
	 * Prefix of the session key built by getUpdateAllFlagKey, e.g. cabinet 5 and record 12 give
	 * ".updateAllFlag-5-12".
	 */
	private static final String UPDATE_ALL_FLAG = ".updateAllFlag";
	/**
	 * Lowest seed for item ids, so the first id getNextItemId hands out on a form whose ids are
	 * all below it is 10001.
	 */
	private static final int RESERVED_ITEM_ID = 10000;
	private static final int RESERVED_BLOCK_ID = 10000;

	/**
	 * Request attribute that parseHttpFormParameters sets to the set of realtime layout filter
	 * item ids.
	 */
	public static final String REQ_REALTIME_LAYOUT_FILTER_ITEMS = "usedLayoutFilterItems";
	/**
	 * Read with Boolean.valueOf in isUseableExecuteRealtimeFilter, so only a case-insensitive
	 * "true" enables the feature.
	 */
	public static final String PROP_ALLOW_EXEC_REALTIME_LAYOUTFILTER = "allowExecRealtimeLayoutFilter"; // MetaBlockのプロパティ
	/**
	 * Holds comma-separated item ids that getRealtimeLayoutFilterItems parses into integers.
	 */
	public static final String PROP_REALTIME_LAYOUTFILTER_ITEMS = "realtimeLayoutFilterItems"; // MetaBlockのプロパティ
	public static final String FILTER_RECORD = "filterRecord";
	/**
	 * Session key prefix: recheckEditableItem appends the request's transactionId attribute to it
	 * and reads an item-id to data map stored under the result.
	 */
	public static final String HP_UPDATED_ITEM_DATA_MAP = "hookpoint.updated.itemDataMap";
	/**
	 * Not referenced in the shown methods; it is a public constant for other callers.
	 */
	public static final String REQ_BINDER = "binder";

	/**
	 * Request parameter whose presence makes parseHttpFormParameters hand the parsed record to
	 * LinkageValuesSetter.
	 */
	public static final String LINKAGE_ID = "linkageId";

	/**
	 * Used to create NullItems, to build the form returned by copyForm and to clear its cache
	 * after save. save checks it for null, but the lookup methods call it without a check.
	 */
	private final SmartFormFactoryImpl factory;

	/**
	 * Seeds the counter from the highest id in getAllItemMap (container items included) but never
	 * below 10000, then pre-increments. Example: ids 42, 10003 and 10007 seed 10007, so calls
	 * return 10008, then 10009. After a load that read next-item-id the scan is skipped.
	 */
	@Override
	public synchronized int getNextItemId() {
		if (nextItemId == 0) {
			int maxItemId = RESERVED_ITEM_ID;
			Map<Integer, FormItem> itemMap = getAllItemMap();
			for (Integer itemId : itemMap.keySet()) {
				if (itemId > maxItemId) {
					maxItemId = itemId.intValue();
				}
			}
			nextItemId = maxItemId;
		}
		// Pre-increment makes nextItemId always hold the id just issued, which is why the
		// marshalled attribute subtracts one again.
		return ++nextItemId;
	}

	/**
	 * Stores the last issued id, not the next one: getNextItemId adds one before returning.
	 */
	protected void setNextItemId(int id) {
		nextItemId = id;
	}

	/**
	 * Same scheme as getNextItemId, over the block list: blocks 5 and 10002 seed 10002, so the
	 * first call returns 10003.
	 */
	@Override
	public synchronized int getNextBlockId() {
		if (nextBlockId == 0) {
			int maxBlockId = RESERVED_BLOCK_ID;
			List<FormBlock> blockList = getBlockList().getList();
			for (int b = 0; b < blockList.size(); b++) {
				FormBlock block = blockList.get(b);
				if (block.getId() > maxBlockId) {
					maxBlockId = block.getId();
				}
			}
			nextBlockId = maxBlockId;
		}
		return ++nextBlockId;
	}

	/**
	 * Stores the last issued block id, as read from the next-block-id attribute.
	 */
	protected void setNextBlockId(int id) {
		nextBlockId = id;
	}

	/**
	 * Sets the paths and base directory first, because load locks and reads absoluteXmlFilename.
	 * It throws SmartFormException if the file does not exist.
	 */
	protected SmartFormImpl(SmartFormFactoryImpl factory, String xmlFilename) throws Exception {
		this.factory = factory;
		setXmlFilename(xmlFilename);
		load();
	}

	@Override
	public SmartFormFactoryImpl getFactory() {
		return this.factory;
	}

	/**
	 * Creates an empty form with no file. The paths stay null until setXmlFilename is called, so
	 * load and save need that call first.
	 */
	public SmartFormImpl(SmartFormFactoryImpl factory) {
		this.factory = factory;
	}

	/**
	 *  マルシャリングされた XMLファイル にフォームデータを保存します。
	 * @param updAccount
	 * @throws Exception
	 */
	@Override
	public void save(Account updAccount) throws Exception {
		// The DOM is built before the lock is taken, so only the file writes run under the write
		// lock. That lock is keyed by the same absolute path that load and copyForm lock.
		ReadWriteLock _lock = null;

		if (log.isTraceEnabled()) {
			log.trace("SmartForm#save(): xmlFilename='" + this.xmlFilename + "'");
		}

		// Marshalling calls getNextItemId and getNextBlockId, so each save moves both in-memory
		// counters forward by one.
		Document dom = marshalizeToDomDocument(updAccount);

		try {
			// データファイルのロック
			_lock = Application.getHibikiApplication().getLockManager().getLock(this.absoluteXmlFilename);
			// writeLock selects the exclusive mode before lock acquires it. load uses readLock the
			// same way.
			_lock.writeLock();
			_lock.lock();

			if (log.isTraceEnabled()) {
				log.trace("lock file: " + this.xmlFilename);
			}

			if (dom != null) {
				// The content goes to a .tmp file first, so an exception while writing leaves the
				// existing XML file unchanged.
				String tmpFilename = this.absoluteXmlFilename + ".tmp";
				FileUtil.mkdirs(tmpFilename);
				FileOutputStream ostream = new FileOutputStream(tmpFilename);
				try {
					XmlTools.marshalize(ostream, dom);
				} finally {
					ostream.close();
				}

				// バックアップファイル作成
				if (new File(this.absoluteXmlFilename).exists()) {
					FileUtil.copyFile(this.absoluteXmlFilename,  this.absoluteXmlFilename + ".bak");
				}

				// 元ファイルを更新
				FileUtil.copyFile(tmpFilename, this.absoluteXmlFilename);
				new File(tmpFilename).delete();
			}
		} finally {
			// キャッシュをクリア
			if (this.factory != null) {
				// Runs in finally, so the factory's cached form for this path is dropped even when
				// writing failed, and the next lookup goes back to the file.
				factory.clearCache(this.absoluteXmlFilename);
			}

			// データファイルのロックを解除
			if (_lock != null) {
				_lock.unlock();

				if (log.isTraceEnabled()) {
					log.trace("unlock file: " + this.xmlFilename);
				}
			}
		}
	}

	/**
	 * Builds a form root holding owner, administrators, optional view-accounts and the two id
	 * counters, plus title, description and one element per block. If a block fails to marshal,
	 * the error is logged and that block is left out, so save still writes a file without it.
	 */
	private Document marshalizeToDomDocument(Account updAccount) throws Exception {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
		Document dom = domBuilder.newDocument();

		Element root = dom.createElement("form");

		if (getOwnerAccount() != null) {
			// The owner is stored as a numeric account id. traverseDomElements parses it with
			// Integer.parseInt and resolves it through the account manager.
			root.setAttribute("owner", String.valueOf(getOwnerAccount().getId()));
		}
		if (getAdministrators() != null) {
			// AccountList.toString here and new AccountList(String) in traverseDomElements must
			// round-trip for the administrators to survive a save and load.
			root.setAttribute("administrators", String.valueOf(getAdministrators().toString()));
		}

		// When restriction is off, no attribute is written, and load then leaves the flag at its
		// default of false.
		if (isRestrictView()) {
			root.setAttribute("view-accounts", viewAccounts.toString());
		}

		// getNextItemId() - 1 is the id just issued. Example: with nextItemId at 10008 the call
		// returns 10009, and 10009 is written back as 10008... more precisely, 10008 is written to
		// the file while memory moves to 10009.
		root.setAttribute("next-item-id", String.valueOf(getNextItemId() - 1));
		root.setAttribute("next-block-id", String.valueOf(getNextBlockId() - 1));

		dom.appendChild(root);

		if (getTitle() != null) {
			Element titleElement = dom.createElement("title");
			XmlTools.setTextContent(titleElement, getTitle());
			root.appendChild(titleElement);
		}

		if (getDescription() != null) {
			Element descElement = dom.createElement("description");
			XmlTools.setTextContent(descElement, getDescription());
			root.appendChild(descElement);
		}

		Element blocksElement = dom.createElement("blocks");
		root.appendChild(blocksElement);

		// Each block must extend AbstractBlock, or the cast throws and aborts the save.
		for (Iterator<FormBlock> it = formBlockList.getList().iterator(); it.hasNext();) {
			AbstractBlock _block = (AbstractBlock) it.next();

			if (_block != null) {
				Element blockElement = null;
				try {
					blockElement = _block.marshalizeBlock(dom);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					blockElement = null;
				}
				if (blockElement != null) {
					blocksElement.appendChild(blockElement);
				}
			}
		}

		return dom;
	}

	/**
	 * Reads the file under a read lock and parses it only if it exists, recording its timestamp.
	 * The lock is released before the DOM is traversed, so blocks are built without it. A missing
	 * file raises SmartFormException. initialize runs only after every block is in formBlockList,
	 * so each item's initialize sees the complete form.
	 */
	@Override
	public void load() throws Exception {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			Document dom = null;
			ReadWriteLock lock = null;
			try {

				// データファイルのロック
				lock = Application.getHibikiApplication().getLockManager().getLock(this.absoluteXmlFilename);
				lock.readLock();
				lock.lock();

				// XMLファイルにアクセス
				File file = FileUtil.getSafeFile(this.absoluteXmlFilename);
				if (file.exists()) {
					this.lastModified = file.lastModified();
					dom = XmlTools.parse(this.absoluteXmlFilename, false, true);
				}
			} finally {
				// データファイルのロックを解除
				if (lock != null) {
					lock.unlock();
				}
			}

			// dom stays null when the file is missing, which also covers a path that
			// FileUtil.getSafeFile resolves to a non-existent file.
			if (dom == null) {
				throw new SmartFormException("Definition XML file is not found. ("
						+ this.absoluteXmlFilename + ")");
			}

			// DOM document traversal
			traverseDomElements(dom);
			initialize();
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#load() took " + String.valueOf((System.currentTimeMillis() - beginTime)) + "[ms]");
			}
		}
	}

	/**
	 * Reads the root attributes, then the children. A non-numeric owner or counter, an unknown
	 * account, a title over 480 bytes or an unknown block type throws and aborts the load. Child
	 * elements other than title, description and blocks are ignored.
	 */
	private void traverseDomElements(Document dom) throws Exception {
		AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
		Element top = dom.getDocumentElement();
		if (!top.getNodeName().equals("form")) {
			throw new Exception("root element is not 'form'");
		}
		if (top.hasAttribute("owner")) {
			String strOwner = top.getAttribute("owner");
			if (strOwner != null) {
				try {
					// The catch only rethrows, so any failure to resolve the owner account
					// propagates out of load.
					setOwnerAccount(accountManager.getAccountInstance(Integer.parseInt(strOwner)));
				} catch (Exception e) {
					throw e;
				}
			}
		}
		if (top.hasAttribute("administrators")) {
			String strAdministrators = top.getAttribute("administrators");
			if (strAdministrators != null) {
				setAdministrators(new AccountList(strAdministrators));
			}
		}
		if (top.hasAttribute("view-accounts")) {
			String strViewAccounts = top.getAttribute("view-accounts");

			if (strViewAccounts != null) {
				setRestrictViewFlag(true);
				setViewAccounts(new AccountList(strViewAccounts));
			} else {
				setRestrictViewFlag(false);
			}
		}
		// A non-numeric next-item-id throws NumberFormatException from parseInt, which ends the
		// load.
		if (top.hasAttribute("next-item-id")) {
			String strNextItemId = top.getAttribute("next-item-id");
			if (strNextItemId != null) {
				setNextItemId(Integer.parseInt(strNextItemId));
			}
		}
		if (top.hasAttribute("next-block-id")) {
			String strNextBlockId = top.getAttribute("next-block-id");
			if (strNextBlockId != null) {
				setNextBlockId(Integer.parseInt(strNextBlockId));
			}
		}

		NodeList elements = top.getChildNodes();

		for (int i = 0; i < elements.getLength(); i++) {
			Node node = (Node) elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (nodeName.equals("title")) {
					setTitle(XmlTools.getTextContent(node));
				} else if (nodeName.equals("description")) {
					setDescription(XmlTools.getTextContent(node));
				}

				// Each blocks element is processed fully: first every block element inside it is
				// added, then fixed blocks are linked.
				if (node.getNodeName().equals("blocks")) {
					NodeList blockNodeList = node.getChildNodes();

					for (int j = 0; j < blockNodeList.getLength(); j++) {
						Node _bnode = (Node) blockNodeList.item(j);

						// Only block elements are read. Text nodes and other elements inside
						// blocks are skipped.
						if (_bnode.getNodeType() == Node.ELEMENT_NODE
								&& _bnode.getNodeName().equals("block")) {
							FormBlock _block = traverseBlockElement((Element) _bnode);
							if (_block != null) {
								this.formBlockList.addBlock(_block);
							}
						}
					}

					// Linking is a second pass because a list-type block can refer to fixed blocks
					// that appear after it in the file. It happens only when both the upper and
					// the lower fixed block ids are non-zero. If only one is set, neither is
					// linked.
					for (FormBlock block : this.formBlockList.getList()) {
						if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
							SimpleLayoutBlock _block = (SimpleLayoutBlock) block;
							// A block whose type descriptor is "ListTypeLayoutBlock" must be a
							// SimpleLayoutBlock, or this cast fails the load.
							if (_block.getUpperFixedBlockId() != 0
									&& _block.getLowerFixedBlockId() != 0) {
								_block.setUpperFixedBlock(this.formBlockList.getBlock(_block
										.getUpperFixedBlockId()));
								_block.setLowerFixedBlock(this.formBlockList.getBlock(_block
										.getLowerFixedBlockId()));
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Uses getItemMap, so NullItems and container items are not initialized here. Items that are
	 * not AbstractFormItem are skipped.
	 */
	private void initialize() {
		for (Iterator<FormItem> itItem = this.getItemMap().values().iterator(); itItem.hasNext();) {
			FormItem item = itItem.next();
			if (item instanceof AbstractFormItem) {
				((AbstractFormItem) item).initialize(this);
			}
		}
	}

	/**
	 * The two built-in types are checked first. Otherwise extension-point FormBlockFactory
	 * instances registered for the type are tried in order, and the first non-null block wins. A
	 * missing type attribute yields an empty string, which no factory is expected to match, and
	 * any unmatched type throws SmartFormException.
	 */
	private FormBlock traverseBlockElement(Element blockElement) throws Exception {
		String strType = blockElement.getAttribute("type");

		if (strType.equals("SimpleLayoutBlock")) {
			return SimpleLayoutBlock.createInstanceFromDomElement(this, blockElement);
		}
		if (strType.equals("MetaBlock")) {
			return MetaBlock.createInstanceFromDomElement(this, blockElement);
		}
		for (FormBlockFactory factory : ExtensionPoints.getExtensionPoints().getInstances(
				FormBlockFactory.class, ExtensionPoints.filter("type", strType))) {
			FormBlock block = factory.createInstance(this, blockElement);
			if (block != null)
				return block;
		}
		throw new SmartFormException("do not know how to load a FormBlock of type " + strType);
	}

	@Override
	public String getXmlFilename() {
		return this.xmlFilename;
	}

	@Override
	public void setXmlFilename(String xmlFilename) {
		this.xmlFilename = xmlFilename;
		this.absoluteXmlFilename = CABHelper.getAbsoluteDataFilename(xmlFilename);

		// フォームディレクトリの設定
		File f = new File(this.absoluteXmlFilename);
		setBaseDirectory(f.getParent());
		
		if (log.isTraceEnabled()) {
			log.trace("#setXmlFilename('" + this.absoluteXmlFilename + "')");
		}
	}

	@Override
	public String getBaseDirectory() {
		return this.baseDirectory;
	}

	private void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * Returns 0 until load has found the file.
	 */
	public long getFileLastModified() {
		return this.lastModified;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void setTitle(String title) throws Exception {
		// The limit is in UTF-8 bytes, not characters: 160 three-byte characters (480 bytes) are
		// accepted, 161 are rejected.
		if (StringUtil.getUtf8Length(title) <= 480) {
			this.title = title;
		} else {
			throw new Exception("too long title. must be under 480bytes.");
		}
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * このフォームのオーナーを返します。
	 */
	@Override
	public Account getOwnerAccount() {
		return this.ownerAccount;
	}

	/**
	 * ユーザオブジェクトをこのフォームのオーナーとして設定します。
	 */
	@Override
	public void setOwnerAccount(Account owner) {
		this.ownerAccount = owner;
	}

	@Override
	public AccountList getAdministrators() {
		return this.adminAccountList;
	}

	@Override
	public void setAdministrators(AccountList accountList) {
		this.adminAccountList = accountList;
	}

	/**
	 * The list and the restrictView flag are set independently. Marshalling writes the list only
	 * while the flag is true.
	 */
	@Override
	public AccountList getViewAccounts() {
		return this.viewAccounts;
	}

	@Override
	public boolean isRestrictView() {
		return this.restrictView;
	}

	@Override
	public void setViewAccounts(AccountList viewAccounts) {
		this.viewAccounts = viewAccounts;
	}

	@Override
	public void setRestrictViewFlag(boolean restricted) {
		this.restrictView = restricted;
	}

	@Override
	public FormBlockList getBlockList() {
		return this.formBlockList;
	}

	/**
	 * Returns the first MetaBlock in block order, or null when the form has none.
	 */
	@Override
	public MetaBlock findMetaBlock() {
		for (Iterator<FormBlock> it = formBlockList.getList().iterator(); it.hasNext();) {
			FormBlock block = it.next();
			if (block instanceof MetaBlock) {
				return (MetaBlock) block;
			}
		}
		return null;
	}

	/**
	 * Get property string value in MetaBlock.
	 */
	public String getMetaBlockProperty(String key, String defaultValue) {
		// When a MetaBlock exists, defaulting is left to MetaBlock.getProperty. defaultValue is
		// returned directly only when there is no MetaBlock.
		MetaBlock meta = findMetaBlock();
		if (meta != null) {
			return meta.getProperty(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Returns null when the form has no MetaBlock.
	 */
	public String getMetaBlockProperty(String key) {
		MetaBlock meta = findMetaBlock();
		if (meta != null) {
			return meta.getProperty(key);
		}
		return null;
	}

	/**
	 * Takes values from getItemMap, so the order follows the hash map and container items are not
	 * included.
	 */
	@SuppressWarnings("unchecked")
	private List<FormItem> getAllDynaChangeableItems() {
		return BeanFilter.isInstanceOf(DynaChangeableItem.class).grep(getItemMap().values());
	}

	/**
	 * Keeps block and item order from getItemList, unlike getAllDynaChangeableItems.
	 * parseHttpFormParameters uses this list only to check whether any dynamic items exist.
	 */
	@SuppressWarnings("unchecked")
	private List<FormItem> getAllDynaChangeableItemsByExistOrder() {
		List<FormItem> list = Lists.newArrayList();

		for(Iterator<FormItem> itemit = getItemList().iterator(); itemit.hasNext();) {
			FormItem item = itemit.next();
			if (item == null || item instanceof NullItem) {
				continue;
			}

			list.add(item);
		}

		return BeanFilter.isInstanceOf(DynaChangeableItem.class).grep(list);
	}

	/*
	 * currentRecord の登録者・登録日時・最終更新者・最終更新日時を record にコピーします。
	 */
	void setRecordMetaData(DataRecordImpl record, DataRecordImpl currentRecord) {
		// Does nothing when either record is null, so a new record keeps whatever registration and
		// update metadata its constructor gave it.
		if (record == null || currentRecord == null) {
			return;
		}
		record.setRegAccountId(currentRecord.getRegAccountId());
		record.setRegDate(currentRecord.getRegDate());
		record.setLastUpdAccountId(currentRecord.getLastUpdAccountId());
		record.setLastUpdDate(currentRecord.getLastUpdDate());
	}

	/**
	 * リアルタイムフィルターによって‘編集不可’となったデータを新規データまたは保存データの値に戻す
	 * @param cabinet
	 * @param filterRecord
	 * @param currentRecord 修正前のレコード
	 * @param record Http引数が適用されたレコード
	 * @param screeningLevel
	 * @param isFirstTime
	 * @param updateAll
	 * @param formException
	 * @param request
	 */
	@SuppressWarnings("unchecked")
	private void recheckEditableItem(SmartCabinet cabinet, DataRecordImpl currentRecord, DataRecordImpl record,
			DataRecordImpl filterRecord, int screeningLevel, boolean isFirstTime, boolean updateAll, SmartFormException formException, HttpServletRequest request) {

		// Runs in two passes. The first fills filterRecord, which later editability checks use as
		// the record. The second replaces values in record with stored values for items the viewer
		// may not edit. The profiling label reuses the parseHttpFormParameters name.
		DAProf prof = CABHelper.startLastProfChild(request, "parseHttpFormParameters(recordId:" + record.getRecordId() + ")");
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			Account viewer = SessionValidator.getRequestAccount();
			boolean isUseable = isUseableExecuteRealtimeFilter();
			Iterator<FormItem> itItem = this.getItemMap().values().iterator();
			AbstractFormItemData _data = null;
			Session session = SessionValidator.getRequestSession();
			// Starts as an empty map, but the session lookup below can replace it with null when
			// nothing is stored under the key, so it is null-checked before use.
			Map<Integer, FormItemData> hpUpdatedItemDataMap = new HashMap<Integer, FormItemData>();

			if (request != null) {
				try  {
					// Example: transactionId "T1" reads the session attribute
					// "hookpoint.updated.itemDataMap" followed by "T1".
					String transactionId = (String) request.getAttribute("transactionId");
					hpUpdatedItemDataMap = (Map<Integer, FormItemData>) session.getAttribute(HP_UPDATED_ITEM_DATA_MAP+transactionId);
				} catch (Exception e) {
					log.error("has error when get data from Session: " + e);
				}
			}
			DAProf child = CABHelper.startProfChild(prof, "add custom data to record");
			while (itItem.hasNext()) {
				// Every item must extend AbstractFormItem. A ClassCastException here is not caught
				// inside the loop.
				AbstractFormItem _item = (AbstractFormItem) itItem.next();
				FormItemData _dataPtr = null;
				// Only an existing stored record with a positive id counts as an update, which
				// decides whether realtime filter items apply.
				boolean isUpdate = (currentRecord != null && currentRecord.getRecordId() > 0);

				// Source of each filterRecord value, in priority order: on a resubmission, the
				// hook-point value; then, for realtime layout filter items, the value just
				// submitted; otherwise the stored value. Example: on a first display every item
				// takes its stored value.
				if (!isFirstTime && hpUpdatedItemDataMap != null && hpUpdatedItemDataMap.containsKey(_item.getId())) {
					_dataPtr = hpUpdatedItemDataMap.get(_item.getId());
				} else if (!isFirstTime && isUseable && getRealtimeLayoutFilterItems(cabinet, isUpdate).contains(_item.getId())) {
					_dataPtr = (record != null) ? record.getData(_item.getId()) : null;
				} else {
					_dataPtr = (currentRecord != null) ? currentRecord.getData(_item.getId()) : null;
				}

				// Items without stored or submitted data are left out of filterRecord.
				if (_dataPtr != null && _dataPtr instanceof AbstractFormItemData) {
					_data = (AbstractFormItemData) _dataPtr;
					try {
						// Errors while building filterRecord are only logged and never reach
						// formException, because this record is used only for checks.
						putDataObjectToRecord(cabinet, filterRecord, _item, _data, null, null, updateAll);
					} catch (Exception e) {
						if (!(e instanceof ActionErrorException)) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
			CABHelper.finishProf(child);

			child = CABHelper.startProfChild(prof, "reset not editable data");

			itItem = this.getItemMap().values().iterator();
			while (itItem.hasNext()) {
				AbstractFormItem _item = (AbstractFormItem) itItem.next();
				FormBlock block = _item.getBlock();

				// Static items are left alone, except CounterItem, which goes through the restore
				// logic below.
				if (_item.isStaticItem() && !(_item instanceof CounterItem)) {
					continue;
				}

				try {
					_data = null;

					// メタブロックの項目と、編集可能かつ編集画面に表示されるモード 1 以外の項目は送信値のまま残す
					if ((block != null && block instanceof MetaBlock)
							|| (_item.canEditIt(viewer, cabinet, filterRecord, screeningLevel)
									&& _item.isDisplayableFor(FormBlock.DisplayView.EDIT)
									&& _item.getMode() != 1)) {
						// Meta block items stay as submitted. So do items the viewer may edit
						// (judged against filterRecord at this screening level) that are
						// displayable in the EDIT view and not in mode 1. Example: an item the
						// viewer may edit but that is hidden in EDIT falls through and gets its
						// stored value back.
						continue;
					}

					// On a new record currentRecord is null, so nothing is restored and the
					// submitted value stays in record.
					FormItemData _dataPtr = (currentRecord != null) ? currentRecord.getData(_item.getId()) : null;

					if (_dataPtr instanceof AbstractFormItemData) {
						_data = (AbstractFormItemData) _dataPtr;
						// The stored value replaces the submitted one. Its must-input error and
						// any exception for the item are dropped, because the viewer could not
						// have corrected this field.
						_data.clearMustInputError();
						formException.getExceptionMap().remove(_item.getId());
					}

					if (_data != null) {
						// putDataObjectToRecord signs the stored data with this record's id. If
						// that data is invalid it throws, and the error is recorded in the catch
						// below.
						putDataObjectToRecord(cabinet, record, _item, _data, null, null, updateAll);
					}
				} catch (Exception e) {
					if (!(e instanceof ActionErrorException)) {
						log.error(e.getMessage(), e);
					}
					// Unlike the first pass, failures here are recorded against the item in
					// formException.
					formException.add(_item.getId(), e);
				}
			}
			CABHelper.finishProf(child);
		} finally {
			CABHelper.finishProf(prof);
			if (log.isTraceEnabled()) {
				log.trace(LoggingUtil.generateTimeKeeperMessage("recheckEditableItem", beginTime));
			}
		}
	}

	/**
	 * パラメータで更新されたデータをDBから取得したレコードに上書きします。
	 * @param param データを上書きするパラメータ フォームで使用されるリクエストオブジェクト
	 * @param cabinet キャビネットインスタンス
	 * @param recordId 更新対象のレコードID
	 * @param currentRecord 現在のレコードデータ DBから取得された今のデータ
	 * @param updateAll setValueを双方向でするかどうかのフラグ
	 * @param currentValueMap setValueを双方向でするためのフォームアイテムに対して入力されたデータのマップ
	 * @param lookupValueMap lookupを動作させるために必要な参照型のフォームアイテムに対して入力されたデータのマップ
	 * @param formException フォームでエラーが起きた場合に格納するオブジェクト
	 */
	private void parseParametersAndSetValues(HttpFormParameters param,
			SmartCabinet cabinet, long recordId, DataRecordImpl currentRecord, DataRecordImpl record,
			int screeningLevel, boolean isFirstTime, boolean updateAll, Map<FormItem, Object> currentValueMap, Map<FormItem, Object> lookupValueMap, SmartFormException formException) {
		// Each block parses its own parameters into an item-to-data map, and each entry is put
		// into record. A failing item is recorded in formException under its id and the remaining
		// items continue. parseHttpFormParameters passes null value maps, so
		// putCalcDynaChangeableMap is not called at this stage.
		DAProf prof = CABHelper.startLastProfChild(param.getHttpServletRequest(), "parseParametersAndSetValues(recordId:" + recordId + ")");
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			// Blocks receive a null database when no cabinet is given.
			SmartDatabase database = (cabinet != null) ? cabinet.getDatabase() : null;
			for (FormBlock block : this.getBlockList().getList()) {
				AbstractBlock _block = (AbstractBlock) block;
				for (Map.Entry<AbstractFormItem, AbstractFormItemData> e : _block.parseHttpFormParameters(
						param, database, cabinet, currentRecord, recordId, isFirstTime, screeningLevel, formException ).entrySet()) {

					try {
						putDataObjectToRecord(cabinet, record, e.getKey(), e.getValue(), currentValueMap, lookupValueMap, updateAll);
					} catch (Exception ex) {
						if (!(ex instanceof ActionErrorException)) {
							log.error(ex.getMessage(), ex);
						}
						formException.add(e.getKey().getId(), ex);
					}
				}
			}
		} finally {
			CABHelper.finishProf(prof);
			if (log.isTraceEnabled()) {
				log.trace(LoggingUtil.generateTimeKeeperMessage("parseParametersAndSetValues", beginTime));
			}
		}
	}

	/**
	 * Runs each item whose type descriptor is "SubForm" once more after the main calculation loop,
	 * with updateAll false and the shared maps. The returned data is discarded. Items come from
	 * the cabinet's form list that includes container items, and any Throwable is printed and
	 * ignored.
	 */
	private void syncSubFormCommonOption(
			SmartCabinet cabinet,
			Map<FormItem, Object> currentValueMap,
			long recordId,
			FormItem triggerItem, Map<FormItem, Object> lookupValueMap,
			Map<FormItem, Object> resultMap) {

		SmartForm smartForm = cabinet.getForm();
		List<FormItem> allItems = smartForm.getItemListWithContainerItem();

		for (FormItem item : allItems) {
			if (! "SubForm".equals(item.getTypeDescriptor())) {
				continue;
			}
			try {
				((DynaChangeableItem) item).getDynamicChangeResult(cabinet, recordId, triggerItem, currentValueMap, lookupValueMap, resultMap, false);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 動的変化アイテム(DynaChangeableItem) の計算処理をします。
	 *
	 * @param param フォームから送信された値を保持するフォームで使用されるリクエストオブジェクト。
	 * @param cabinet CABインスタンス。
	 * @param recordId 更新対象のレコードID。
	 * @param currentRecord 現在DBに入っているレコードデータ。
	 * @param record 計算結果を格納するレコード。
	 * @param updateAll 全項目更新フラグ。
	 * @param formException フォームでのエラーを保存するフォームExceptionインスタンス。
	 * @param calcEditableDyna 編集可能な自動計算項目を計算し直すかどうか。
	 */
	@SuppressWarnings("unchecked")
	private void calculateDynaChangeableItems(boolean isFirstTime, Account account, HttpFormParameters param,
			SmartCabinet cabinet, List<FormItem> dynaChangeableItemList, long recordId,
			DataRecordImpl currentRecord, DataRecordImpl record, boolean updateAll,
			SmartFormException formException, boolean calcEditableDyna) {

		// Refreshes master-reference items, builds value maps from record, and optionally locks
		// per transaction. It then lets list-type blocks calculate, calculates the remaining items
		// in graph order after removing cycles, writes results to record, prunes errors the user
		// could not fix, and syncs sub-forms. Failures outside the per-item handling are logged
		// and swallowed, so record may be only partly calculated. The finally block always saves
		// force-recalculation items, unlocks and clears the handler parameters.
		DAProf prof = CABHelper.startLastProfChild(param.getHttpServletRequest(), "calculateDynaChangeableItems(recordId:" + recordId + ")");

		// A func value of "itemControl" marks the Ajax path below: errors go into the request's
		// errors map instead of formException, and checkData is skipped.
		String func = param.getParameter("func");
		long beginTime = 0;

		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		ReadWriteLock dynaCalLock = null;

		try {
			// The binder is found from the cabinet's database id, so the cabinet and its database
			// must be non-null here. Otherwise the outer catch only logs the failure.
			Long binderId = new BinderDAO().getBinderIdFromDbId(cabinet.getDatabase().getId());
			Binder binder = BRD.getBinderDAO().findById(binderId);
			SmartdbUtil sdbUtil = new SmartdbUtil(account);
			// Runs before createCalcDynaChangeableMap, so the value maps are built from record as
			// it stands after this refresh.
			sdbUtil.loadDocument(binder, record).refreshMasterReferItems();

			// DynaChangeへの受け渡し変数設定
			Map<FormItem, Object> currentValueMap = new TreeMap<FormItem, Object>();
			Map<FormItem, Object> lookupValueMap = new TreeMap<FormItem, Object>();

			createCalcDynaChangeableMap(cabinet, record, currentValueMap, lookupValueMap);

			// 編集可能な自動計算項目を強制再計算する場合、トランザクションID単位でロックを取得する
			if (!ReferenceUtil.isDocumentInit()
					&& ReferenceUtil.isNeedForceRecalItems()
					&& SmartdbUtil.containsEditableAutoCalculateItem(cabinet.getForm())) {
				// The lock is keyed by the transactionId request parameter, so concurrent requests
				// of one transaction that force-recalculate editable auto-calculated items run one
				// at a time. Without that parameter no lock is taken.
				HttpServletRequest request = param.getHttpServletRequest();
				if (request != null && request.getParameter("transactionId") != null) {
					dynaCalLock = Application.getHibikiApplication().getLockManager()
							.getLock(request.getParameter("transactionId"));
					dynaCalLock.lock();
				}
			}

			// DynaChangeHandler が保持するインスタンス変数に、
			// 今回用のデータを入れる
			DynaChangeHandler.setDynaParams(cabinet, record, account);
			DynaChangeHandler.setParam("oldRecord", currentRecord);

			// リクエストからトリガー項目を取得する
			FormItem triggerItem = null;
			if (param.getHttpServletRequest() != null) {
				triggerItem = (FormItem) param.getHttpServletRequest().getAttribute("triggerItem");

				if (triggerItem != null) {
					// 別フォームのトリガー項目は無視する
					AbstractFormItem absTriggerItem = (AbstractFormItem)triggerItem;
					// Example: a trigger item loaded from another form directory is set to null,
					// so the calculation runs as if no trigger had been given.
					if (!cabinet.getForm().getBaseDirectory().equals(absTriggerItem.getForm().getBaseDirectory())) {
						triggerItem = null;
					}
				}
			}

			// ajax計算の場合、該当リクエストでレスポンス対象となるフォームアイテムを特定しリクエストスコープのattributeに保持する。
			if (ReferenceUtil.isAjaxDynaRefresh()) {
				// Runs only for Ajax refreshes. If it sets nothing, every item is treated as a
				// response target.
				setResponseTargetItems(triggerItem, cabinet);
			}

			// List-type blocks are ContainerItems and calculate their rows themselves with the
			// shared maps. A failure is recorded under the container item's id, and the graph loop
			// below skips their items.
			for (Iterator<FormBlock> it = this.getBlockList().getList().iterator(); it.hasNext();) {
				FormBlock block = it.next();
				if (!SmartdbUtil.isListTypeBlock(block)) { continue; }

				ContainerItem cItem = (ContainerItem) block;

				try {
					cItem.calculateDynaChangeableItems(isFirstTime, account, param,
							cabinet, recordId, currentRecord, record,
							currentValueMap, lookupValueMap, updateAll, calcEditableDyna, null);
				} catch (Exception e) {
					if (!(e instanceof ActionErrorException)) {
						log.info("Failed to calculate listtype item.", e);
					}
					formException.add(cItem.getContainerItem().getId(), e);
				}
			}

			// 取得した値の格納先
			Map<FormItem, Object> resultMap = new HashMap<FormItem, Object>();
			Map<DynaChangeableItem, Throwable> errors = null;

			// The errors map exists only when an earlier step put an errorsMap attribute on the
			// request. Otherwise it stays null.
			if (param.getHttpServletRequest() != null && param.getHttpServletRequest().getAttribute("errorsMap") != null ) {
				errors = (Map<DynaChangeableItem, Throwable>) param.getHttpServletRequest().getAttribute("errorsMap");
			}

			// 計算対象アイテムの計算順に並んだリストを生成する
			FormItemGraph graph = (FormItemGraph) DynaChangeHandler.getParam("graph");
			FormItemGraph calTargetGraph = graph.getSubGraphByEndVertices(null);
			// Items on a reference cycle are removed from the calculation graph. They are reported
			// with the loop message only when an errors map exists; otherwise they are silently
			// left uncalculated.
			if (calTargetGraph.detectCycles()) {
				List<FormItem> deleteTargetItemList = calTargetGraph.deleteCyclicItems();
				if (errors != null) {
					for (FormItem item : deleteTargetItemList) {
						errors.put((DynaChangeableItem) item, new ActionErrorException("smartcab.item.DynaChangeableLabel.message.itemRefLooped", "CAB"));
					}
				}
			}

			// Items are calculated in this dependency order, so each item sees the results of the
			// items it refers to in currentValueMap and resultMap.
			List<FormItem> calculateSortList = calTargetGraph.getCalculateOrderList();

			for (FormItem temp : calculateSortList) {
				AbstractFormItem _item = (AbstractFormItem) temp;

				// List-type items were already handled by their container blocks above.
				if (SmartdbUtil.isListTypeBlock(_item.getBlock())) {
					continue;
				}

				// SubForm以外は再計算前に既存の例外を除去する
				if (! "SubForm".equals(_item.getTypeDescriptor())) {
					// Old errors are cleared so that a successful recalculation removes them.
					// SubForm items keep theirs.
					formException.getExceptionMap().remove(_item.getId());
				}

				AbstractFormItemData _data = null;

				DAProf child = CABHelper.startProfChild(prof, "getDynamicChangeResult(" + _item + ")");

				try {
					// Editable auto-calculated items follow calcEditableDyna and the rest follow
					// updateAll. Example: the six-argument parseHttpFormParameters passes
					// calcEditableDyna true, so editable auto-calculated items are recalculated
					// fully even when updateAll is false.
					boolean realUpdateAll = true;

					// 編集可能な自動計算項目は calcEditableDyna に従う
					if (ReferenceUtil.isEditabeAutoCalculateItem(_item)) {
						realUpdateAll = calcEditableDyna;
					} else {
						realUpdateAll = updateAll;
					}

					_data = (AbstractFormItemData)
							((DynaChangeableItem) _item).getDynamicChangeResult(cabinet, recordId, triggerItem, currentValueMap, lookupValueMap, resultMap, realUpdateAll);

					// Ajax時のみ、文字列を入力された編集可能な自動計算項目を、エラー通知対象として検査・収集する
					if ("itemControl".equals(func) && _data instanceof NumberData) {
						if (ReferenceUtil.isAutoCalculateItem(_item) && _item.isAllowEdit()) {
							if (! ((NumberData) _data).isValid()) {
								ActionErrorException e2 = new ActionErrorException("smartcab.error.item.Number.stringInput", "CAB");
								errors.put((DynaChangeableItem) _item, e2);
							}
						}
					}

				} catch (Throwable e) {
					// calculation failed.
					FormItemData _dataPtr =
								(currentRecord != null) ? currentRecord.getData(_item.getId()) : null;
					// The stored value from before this request, if it is AbstractFormItemData, is
					// the fallback both error paths use.
					AbstractFormItemData previousData = null;
					if (_dataPtr instanceof AbstractFormItemData) {
						previousData = (AbstractFormItemData) _dataPtr;
					}

					// Ajax時はエラーを収集し、それ以外はフォームの例外として扱う
					if ("itemControl".equals(func)) {
						// Ajax errors are collected for the response and never reach
						// formException. The item keeps its previous value, or empty data if it
						// has none.
						collectErrors(cabinet, _item, e, errors);
						_data = setDataOnErrors(cabinet, previousData, _item);
					} else {
						// Outside Ajax, the exception type decides between keeping the previous
						// value, blanking the item and recording an error.
						_data = calExceptionProcessWithoutAjax(param, cabinet, previousData, formException, _item, _data, e);
					}
				} finally {
					CABHelper.finishProf(child);
				}

				// A null result leaves both resultMap and record unchanged for this item.
				if (_data != null) {
					// 既に結果がある場合は上書きしない
					if (!resultMap.containsKey(_item)) {
						resultMap.put(_item, _data);
					}
					// Validation runs only outside Ajax, so an Ajax response can carry values that
					// a full submit would reject.
					if (!"itemControl".equals(func)) {
						_item.checkData(_data);
					}

					// record上の値を書き換える
					try {
						// A failing put is recorded in formException. Whether the value stays in
						// record depends on putDataObjectToRecord, which stores it before it
						// throws.
						putDataObjectToRecord(cabinet, record, _item, _data, null, null, updateAll);
					} catch (Exception e) {
						formException.add(_item.getId(), e);
					}
				}

				// formExceptionが生成されている場合、権限チェックを行い、
				// 入力できない項目については例外を取り除く
				if (formException.getExceptionMap().containsKey(_item.getId())
						&& cabinet != null && account != null) {
					// Errors the user could not fix are dropped. On a new record (id 0) an error
					// stays only if the item may be created and is shown in the ADD view. On an
					// existing record it stays only if the item is editable and shown in EDIT.
					// Without a cabinet or account nothing is pruned.
					if (record.getRecordId() == 0) {
						// 新規の場合は新規入力可能かチェック
						if (_item.canCreateIt(account, cabinet) && _item.isDisplayableFor(FormBlock.DisplayView.ADD)) {
						} else {
							if (_data != null) {
								_data.clearMustInputError();
							}
							formException.getExceptionMap().remove(_item.getId());
						}
					} else {
						// 既存更新の場合は編集可能かチェック
						if (_item.canEditIt(account, cabinet, currentRecord) && _item.isDisplayableFor(FormBlock.DisplayView.EDIT)) {
						} else {
							if (_data != null) {
								_data.clearMustInputError();
							}
							formException.getExceptionMap().remove(_item.getId());
						}
					}
				}
			}

			// Runs after all graph items so sub-forms see the final resultMap. It reads the
			// cabinet's form, not necessarily this instance.
			syncSubFormCommonOption(cabinet, currentValueMap, recordId, triggerItem, lookupValueMap, resultMap);

		} catch (Exception e) {
			if (!(e instanceof ActionErrorException)) {
				log.error(e.getMessage(), e);
			}
		} finally {
			CABHelper.finishProf(prof);
			if (log.isTraceEnabled()) {
				log.trace(LoggingUtil.generateTimeKeeperMessage("calculateDynaChangeableItems", beginTime));
			}
			// Runs before the transaction lock is released, so force-recalculation items are saved
			// while other requests of the same transaction still wait.
			DynaChangeHandler.saveForceRecalItems();
			if (dynaCalLock != null) {
				try {
					// An interrupted unlock is ignored, so clearParams below still runs.
					dynaCalLock.unlock();
				} catch (InterruptedException e) {
				}
			};
			DynaChangeHandler.clearParams();
		}
	}

	/***
	 * Ajax計算の場合のレスポンス対象アイテムを特定して格納します。
	 * Ajaxリクエストで保持されたトリガーから再計算対象を特定し、リクエストスコープのattributeにレスポンス対象としてセットする。
	 * (レスポンス対象アイテムのidをSetで保持し、現在のcabinetIdを含むkeyで設定する)
	 * きっかけとなったトリガーがない場合は、attributeを設定せず全件レスポンス対象として扱う。
	 * @param triggerItem #param.getHttpServletRequest().getAttribute("triggerItem")
	 * @param cabinet
	 */
	private void setResponseTargetItems(
			FormItem triggerItem, SmartCabinet cabinet) {
		// Marks as response targets every item the breadth-first iterator reaches from the
		// trigger's vertex, including the trigger itself. They are stored under a per-cabinet key,
		// e.g. "responseTargetItemIds_42". Nothing is set when there is no trigger, when the
		// trigger is a list-type item, or when it is not in the graph.
		if (triggerItem != null && ! SmartdbUtil.isListTypeItem(triggerItem)) {

			FormItemGraph graph = (FormItemGraph) DynaChangeHandler.getParam("graph");
			FormItemVertex triggerVertex = graph.getVertex(triggerItem);

			if (triggerVertex == null) {
				return;
			}

			// triggerVertexからたどれるアイテムをレスポンス対象アイテムと見なす
			BreadthFirstIterator<FormItemVertex, FormItemEdge> iterator =
					new BreadthFirstIterator<FormItemVertex, FormItemEdge>(graph, triggerVertex);
			Set<Integer> targetItemIds = Sets.newHashSet();
			while (iterator.hasNext()) {
				targetItemIds.add(((FormItemVertex) iterator.next()).getFormItem().getId());
			}

			// 特定できたレスポンス対象アイテムをリクエストスコープにセットする。
			HttpServletRequest req = SessionValidator.getRequestContext();
			// The request comes from SessionValidator, not from the HttpFormParameters, so the
			// attribute lands on the current request context.
			req.setAttribute("responseTargetItemIds_" + cabinet.getId(), targetItemIds);
		}
	}

	/**
	 * 動的項目計算において、例外を検出した際の対処分岐
	 * @param param
	 * @param cabinet
	 * @param previousData
	 * @param formException
	 * @param _item
	 * @param _data
	 * @param e
	 * @return
	 */
	private AbstractFormItemData calExceptionProcessWithoutAjax(
			HttpFormParameters param, SmartCabinet cabinet,
			AbstractFormItemData previousData, SmartFormException formException,
			AbstractFormItem _item, AbstractFormItemData _data, Throwable e) {

		// Non-Ajax error handling. An ignorable error keeps the previous value. Lookup codes 10
		// and 11 keep it silently, and other codes add the lookup's ActionErrorException. An
		// ActionErrorException keeps the value but is reported only when an event is selected. A
		// number format error reports NaN and blanks the value. A script error reports the item
		// id, and any other error is added as it is.
		if (e instanceof IgnoreableException) {
			// 以前の値を維持する
		    _data = previousData;
		} else if (e instanceof LookupException) {

			switch(((LookupException) e).getErrorCode()) {
			case 10:
			case 11:
				// 参照先が見つからない場合は以前の値を維持する
				_data = previousData;
				break;
			default:
				formException.add(_item.getId(), ((LookupException) e).getActionErrorException());
				break;
			}
		} else if (e instanceof ActionErrorException) {
			_data = previousData;

			// イベントがある場合のみエラーとして扱う
			String event = param.getSelector().getEvent();
			// Example: with no selected event (null or ""), an ActionErrorException leaves the
			// previous value without any error. With an event, the error is recorded too.
			if (!(event == null || event.length() <= 0)) {
				formException.add(_item.getId(), e);
			}
		} else if (e instanceof NumberFormatException) {
			// NaN型用
			ActionErrorException e2 = new ActionErrorException(
				"smartcab.error.item.DynaChangeableLabel.NaNType",
				 "CAB");
			formException.add(_item.getId(), e2);
			// A fresh data object for the requesting account replaces the failed value. Number
			// data is then set to an empty generic value.
			_data = _item.createNewDataObject(cabinet.getDatabase(), SessionValidator.getRequestAccount());
			if (_data instanceof NumberData) {
				((NumberData) _data).setGenericValue(""); // ブランク化
			}
		} else if (e instanceof RhinoException) {
			// This branch sets no data, so the item falls through to empty data below.
			ActionErrorException e2 = new ActionErrorException(
					"smartcab.error.item.DynaChangeableLabel.invalidExpression",
					 "CAB",
					 new Integer(_item.getId()));
			formException.add(_item.getId(), e2);
			if (e instanceof EcmaError) {
				log.info(((EcmaError) e).getErrorMessage() + " ItemId: " + _item.getId());
			}
		} else {
			if (log.isTraceEnabled()) {
				log.trace(e.getMessage(), e);
			}
			formException.add(_item.getId(), e);
		}

		// When no branch supplied data, for example previousData was null or a script error
		// occurred, the item gets empty data instead of null, so the caller still writes it to the
		// record.
		if (_data == null) {
			_data = _item.createEmptyData(cabinet.getDatabase());
		}
		return _data;
	}

	private void collectErrors(SmartCabinet cabinet, AbstractFormItem _item,
			Throwable e, Map<DynaChangeableItem, Throwable> errors) {
		// The Ajax counterpart of calExceptionProcessWithoutAjax, which reports into the errors
		// map only. Ignorable and IllegalArgumentException errors are not reported. A lookup error
		// is reported only if it carries an ActionErrorException, with no special case for codes
		// 10 and 11. Script and JS errors get the invalid-expression message without the item id.
		// Anything else is stored unchanged, and logged unless it is an ActionErrorException.
		if (log.isTraceEnabled()) {
			log.trace(null, e);
		}

		if (e instanceof IgnoreableException) {
			// ignore
		}
		else if (e instanceof LookupException) {
			ActionErrorException e2 = ((LookupException) e).getActionErrorException();
			if (e2 != null) {
				errors.put((DynaChangeableItem) _item, e2);
			}
		} else if (e instanceof NumberFormatException) {
			// NaN型用
			ActionErrorException e2 = new ActionErrorException(
					"smartcab.error.item.DynaChangeableLabel.NaNType",
					 "CAB");
			errors.put((DynaChangeableItem) _item, e2);
		} else if (e instanceof RhinoException) {
			ActionErrorException e2 = new ActionErrorException(
					"smartcab.error.item.DynaChangeableLabel.invalidExpression",
					 "CAB");
			errors.put((DynaChangeableItem) _item, e2);
			if (e instanceof EcmaError) {
				log.info(((EcmaError) e).getErrorMessage() + " ItemId: " + _item.getId());
			}
		} else if (e instanceof HibikiScriptJSImpl.JsError) {
			// JS errors from the script engine get the same message as Rhino errors, and their own
			// message is logged with the item id.
			ActionErrorException e2 = new ActionErrorException(
					"smartcab.error.item.DynaChangeableLabel.invalidExpression",
					 "CAB");
			errors.put((DynaChangeableItem) _item, e2);
			log.info(((HibikiScriptJSImpl.JsError) e).getErrorMessage() + " ItemId: " + _item.getId());
		} else if (e instanceof IllegalArgumentException) {
			// 不正な引数による例外は収集しない
		}
		else {
			if (! (e instanceof ActionErrorException)) {
				log.info("DynaChangeScript error: ", e);
			}
			errors.put((DynaChangeableItem) _item, e);
		}
	}

	private AbstractFormItemData setDataOnErrors(SmartCabinet cabinet, AbstractFormItemData previousData, AbstractFormItem _item) {

		// 以前の値があればそれを、無ければ空データを返す
		AbstractFormItemData _data = null;

		if (previousData != null) {
			_data = previousData;
		} else {
			_data = _item.createEmptyData(cabinet.getDatabase());
		}

		return _data;
	}

	@Override
	public DataRecord parseHttpFormParameters(Account account, HttpFormParameters param,
			SmartCabinet cabinet, long recordId, int screeningLevel,
			boolean isFirstTime) {

		// Delegates with calcEditableDyna true, so editable auto-calculated items are always
		// recalculated on this path.
		return this.parseHttpFormParameters(account, param, cabinet, recordId, screeningLevel,
				isFirstTime, true);
	}

	@Override
	public DataRecord parseHttpFormParameters(Account account, HttpFormParameters param,
			SmartCabinet cabinet, long recordId, int screeningLevel,
			boolean isFirstTime, boolean calcEditableDyna) {
		// Pipeline: load the stored record, build a new record from the parameters (phase 1),
		// restore values that may not be edited into it (phase 1-1), then recalculate dynamic
		// items (phase 2). The record is always returned. When any stage recorded an error it is
		// marked invalid, carries the SmartFormException and, on a resubmission, also lists its
		// must-input errors.
		DAProf prof = CABHelper.startLastProfChild(param.getHttpServletRequest(), "parseHttpFormParameters(recordId:" + recordId + ")");
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			// The explicit account wins, and the request's account is only a fallback.
			Account viewer = (account != null) ? account : SessionValidator.getRequestAccount();
			List<FormItem> dynaChangeableItemList = getAllDynaChangeableItemsByExistOrder();

			// 保存されているidから編集対象のレコードデータを読み込む。
			DataRecordImpl currentRecord = null;
			// Only positive ids refer to a stored record. 0 or a negative id is treated as a new
			// record, leaving currentRecord null throughout.
			if (recordId > 0) {
				// 現在のDBに保存されているデータをcurrentRecordとして取得
				DAProf child = CABHelper.startProfChild(prof, "loadCurrentData(recordId:" + recordId + ")");
				currentRecord = loadCurrentData(cabinet, recordId, viewer);
				CABHelper.finishProf(child);

				// POSTでかつ既存レコードのときは、保存済みデータの複製をリクエストに保持する
				HttpServletRequest request = param.getHttpServletRequest();
				// On a POST that edits a stored record, a copy of that record is kept in the
				// request under a key made from the cabinet and record ids, for code that later
				// reads the value as it was saved.
				if (request != null && "POST".equals(request.getMethod().toUpperCase()) && currentRecord != null) {
					child = CABHelper.startProfChild(prof, "cloneCacheableFormItemData(recordId:" + recordId + ")");
					DataRecordImpl savedRecord = currentRecord.cloneCacheableFormItemData();
					request.setAttribute(DataRecordImpl.getContextKey("savedRecord", cabinet.getId(), recordId), savedRecord);
					CABHelper.finishProf(child);
				}
			}

			// The cabinet's database must be a SmartDatabaseImpl, or this cast throws.
			SmartDatabaseImpl database = (SmartDatabaseImpl) (cabinet != null ?
					cabinet.getDatabase() : null);
			DataRecordImpl record = (database != null) ?
					new DataRecordImpl(database, recordId) :
						new DataRecordImpl(0, recordId);

			// Registration and update metadata are copied from the stored record, so the parsed
			// record does not lose them.
			setRecordMetaData(record, currentRecord);

			boolean updateAll = false;
			// Only for stored records: the first display clears the session's update-all flag, and
			// later submissions read it. Example: after setUpdateAllFlag for cabinet 5 and record
			// 12, the next non-first parse of record 12 runs with updateAll true.
			if (recordId > 0) {
				if (isFirstTime) {
					DAProf child = CABHelper.startProfChild(prof, "unsetUpdateAllFlag");
					unsetUpdateAllFlag(cabinet, recordId);
					CABHelper.finishProf(child);
				} else {
					DAProf child = CABHelper.startProfChild(prof, "isUpdateAll");
					updateAll = isUpdateAll(cabinet, recordId);
					CABHelper.finishProf(child);
				}
			}

			SmartFormException formException = new SmartFormException();
/*
 * ここから下はリクエストパラメータから項目1つ1つの データを解析して変数に収める
 * 最終的にはrecordに項目データが詰められたものを返す。
 */
			Set<Integer> realtimeLayoutFilterItemSet = getRealtimeLayoutFilterItems(cabinet, recordId > 0);

			HttpServletRequest request = param.getHttpServletRequest();
			if (request != null) {
				request.setAttribute(REQ_REALTIME_LAYOUT_FILTER_ITEMS, realtimeLayoutFilterItemSet);
			}

			// 第一段階	画面から送信されたデータ一つ一つの解析を行う。
			//				出来上がったDataRecordImplインスタンスにはアイテム毎のデータが
			//				対応するアイテムのidでデータの挿入された形で保存される。
			DAProf child = CABHelper.startProfChild(prof, "phase-1:parseParametersAndSetValues");
			parseParametersAndSetValues(param, cabinet, recordId, currentRecord, record, screeningLevel, isFirstTime, updateAll, null, null, formException);

			boolean doLogItemValues = false;
			Binder itemValuesBinder = null;
			// Value logging happens only for inserts and updates on binders that allow it. It
			// records the record after phase 1, after the editability recheck and after phase 2,
			// under the suffixes _1, _2 and _3.
			if (ReferenceUtil.isDocumentDoInsert() || ReferenceUtil.isDocumentDoUpdate()) {
				Long binderId = new BinderDAO().getBinderIdFromDbId(cabinet.getDatabase().getId());
				doLogItemValues = LogItemValuesUtil.canDoLog(binderId);
				if (doLogItemValues) {
					itemValuesBinder = BRD.getBinderDAO().findById(binderId);
				}
			}
			if (doLogItemValues) {
				LogItemValuesUtil.logItemValues(record, itemValuesBinder, account, "parseHttpFormParameters_1");
			}

			// Linkage遷移時は値をリクエストに設定する
			if (request != null && request.getParameter(LINKAGE_ID) != null) {
				LinkageValuesSetter linkageValuesSetter = new LinkageValuesSetter();
				linkageValuesSetter.setValueToRequest(request, cabinet, record);
			}

			CABHelper.finishProf(child);

			// 編集不可項目にデータが送信されてきたものについて処理
			DataRecordImpl filterRecord = new DataRecordImpl((database != null)?database.getId():0, recordId);
			setRecordMetaData(filterRecord, currentRecord);

			child = CABHelper.startProfChild(prof, "phase-1-1:recheckEditableItem");
			// Must run after phase 1, which fills record, and before phase 2, so calculations use
			// the restored values and not values the viewer was not allowed to submit.
			recheckEditableItem(cabinet, currentRecord, record, filterRecord, screeningLevel, isFirstTime, updateAll, formException, request);
			CABHelper.finishProf(child);

			if (request != null) {
				// filterRecord is published on the request for later code.
				request.setAttribute(FILTER_RECORD, filterRecord);
			}

			if (doLogItemValues) {
				LogItemValuesUtil.logItemValues(record, itemValuesBinder, account, "parseHttpFormParameters_2");
			}

			// 第二段階	動的変化項目の計算を行う。
			if (dynaChangeableItemList.size() > 0) {
				child = CABHelper.startProfChild(prof, "phase-2:calculateDynaChangeableItems");
				calculateDynaChangeableItems(isFirstTime, account, param, cabinet, dynaChangeableItemList, recordId,
						currentRecord, record, updateAll, formException, calcEditableDyna);
				if (doLogItemValues) {
					LogItemValuesUtil.logItemValues(record, itemValuesBinder, account, "parseHttpFormParameters_3");
				}
				CABHelper.finishProf(child);
			}

			if (formException.size() > 0) {
				if (!isFirstTime) {
					// Must-input errors are listed only on resubmission. With realtime filtering
					// on, only items the account may edit count; otherwise every required item
					// with a must-input error counts.
					if (isUseableExecuteRealtimeFilter()) {
						// リアルタイムフィルタがある場合、編集可能な項目から必須入力エラーを抽出する
						record.setMustInputErrors(getMustInputErrors(cabinet, record, account));
					} else {
						record.setMustInputErrors(getMustInputErrors(record));
					}
				}
				record.setValidFlag(false);
				record.setValidationException(formException);
			}

			return record;
		} finally {
			CABHelper.finishProf(prof);
			if (log.isTraceEnabled()) {
				log.trace(LoggingUtil.generateTimeKeeperMessage("parseHttpFormParameters", beginTime));
			}
		}
	}

	/**
	 * 必須入力エラーとなっているフォームアイテムを保持したリストを返却します。
	 * cabinet が指定された場合は、編集可能な項目のみを対象とします。
	 * @param cabinet
	 * @param dataRecord
	 * @param account
	 * @return 必須入力エラーのリスト。無ければnullを返却します
	 */
	private List<FormItem> getMustInputErrors(SmartCabinet cabinet, DataRecordImpl dataRecord, Account account) {
		// Goes through getItemMap, so the result follows hash order and leaves out container
		// items. It returns null rather than an empty list when nothing is missing. A null cabinet
		// skips the permission check.
		List<FormItem> mustInputErrors = null;

		for (Map.Entry<Integer, FormItem> entry : getItemMap().entrySet()) {
			FormItem item = entry.getValue();
			if (item.getMustInputFlag() == 0) { continue; } // 必須入力ではない
			// キャビネットが指定されていれば、項目編集権限がある場合のみ必須入力エラーの対象とする
			if ((cabinet == null) || item.canEditIt(account, cabinet, dataRecord)) {
				FormItemData _data = dataRecord.getData(item.getId());
				if (_data != null && _data instanceof AbstractFormItemData) {
					AbstractFormItemData data = (AbstractFormItemData) _data;
					if (data.isMustInputError()) {
						if (mustInputErrors == null){
							mustInputErrors = new ArrayList<FormItem>();
						}
						mustInputErrors.add(item);
					}
				}
			}
		}
		return mustInputErrors;
	}


	/**
	 * 権限を考慮せずに必須入力エラーのリストを返却します。
	 * @param dataRecord
	 * @return
	 */
	private List<FormItem> getMustInputErrors(DataRecordImpl dataRecord) {
		return getMustInputErrors(null, dataRecord, null);
	}

	/**
	 * Returns null without touching the database when there is no cabinet or database. Checked
	 * exceptions are wrapped in RuntimeException, and the database session is closed in every
	 * case.
	 */
	private DataRecordImpl loadCurrentData(SmartCabinet cabinet, long recordId, Account account) {
		if (cabinet == null) {
			return null;
		}

		SmartDatabase database = cabinet.getDatabase();
		if (database == null) {
			return null;
		}
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			return (DataRecordImpl) database.get(db, recordId, account, null);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Signs the data with cabinet, record, item and definition ids before storing it. Mode 1 items
	 * are signed and checked but never stored. Invalid data is stored first and then its
	 * validation exception is thrown, so the record still holds the rejected value. Data marked
	 * invalid without an exception is not thrown.
	 */
	private void putDataObjectToRecord(SmartCabinet cabinet, DataRecordImpl record, AbstractFormItem item,
			AbstractFormItemData data, Map<FormItem, Object> currentValueMap, Map<FormItem, Object> lookupValueMap, boolean updateAll) throws Exception {

		// 値の送信されてきたデータについて処理
		data.setSignature((cabinet != null) ? cabinet.getId() : 0, record.getRecordId(), item.getId(), item.getDefId());
		// モード 1 の項目はレコードに格納しない
		if (item.getMode() != 1) {
			record.putData(data);
		}
		// Only the calculation paths pass value maps. Phase 1 and the editability recheck pass
		// null, so the maps are not touched there.
		if (currentValueMap != null) {
			putCalcDynaChangeableMap(cabinet, item, data, currentValueMap, lookupValueMap);
		}

		// 検証エラーがあれば送出する
		if (data.isValid() == false && data.getValidationException() != null) {
			throw data.getValidationException();
		}
	}

	/**
	 * 値計算に必要となるデータをcurrentValueMapに格納します。
	 * これは動的項目のgetDynamicChangeResultに渡されるデータのマップです。
	 * @param cabinet
	 * @param item
	 * @param data
	 * @param currentValueMap 動的項目計算の対象データのマップ
	 * @param lookupValueMap 動的項目でlookupが可能なデータのマップ
	 */
	private void putCalcDynaChangeableMap(SmartCabinet cabinet, AbstractFormItem item,
			AbstractFormItemData data, Map<FormItem, Object> currentValueMap, Map<FormItem, Object> lookupValueMap) {
		// トリガー項目は汎用値を格納する
		if (item instanceof DynaChangeableTriggerItem) {
			// Trigger items contribute their generic value. When that value is null the item is
			// not added to currentValueMap, and any earlier entry for it stays.
			Object objValue = ((DynaChangeableTriggerItem) item).genericValueOf(data);
			if (objValue != null) {
				currentValueMap.put(item, objValue);
			}
		} else {
			// Other items contribute the data object itself, which can be null when the record has
			// no data for them.
			currentValueMap.put(item, data);
		}

		// 参照元となる項目はlookup用のマップにも格納する
		if (item instanceof DataRecordSource && lookupValueMap != null && cabinet != null) {
			// Only DataRecordSource items go into the lookup map, and only when a lookup map and a
			// cabinet are given.
			lookupValueMap.put(item, data);
		}
	}

	/**
	 * 指定のレコードデータから、一覧型以外の項目の値計算用マップを作成します。
	 * @param cabinet
	 * @param record
	 * @param currentValueMap 動的項目計算の対象データのマップ
	 * @param lookupValueMap 動的項目でlookupが可能なデータのマップ
	 * @throws Exception
	 */
	private void createCalcDynaChangeableMap(SmartCabinet cabinet, DataRecordImpl record,
			Map<FormItem, Object> currentValueMap, Map<FormItem, Object> lookupValueMap) throws Exception {

		// Covers every item from getItemMap except list-type items and items in list-type blocks.
		// Values are read from record as it stands at this point.
		Iterator<FormItem> itItem = this.getItemMap().values().iterator();
		while (itItem.hasNext()) {
			AbstractFormItem item = (AbstractFormItem) itItem.next();

			if (SmartdbUtil.isListTypeItem(item) || SmartdbUtil.isListTypeBlock(item.getBlock())) {
				// 一覧型は値計算に関与しない
				continue;
			}

			AbstractFormItemData data = (AbstractFormItemData) record.getData(item.getId());
			putCalcDynaChangeableMap(cabinet, item, data, currentValueMap, lookupValueMap);
		}
	}

	@Override
	public FormItem findDefinedItem(int defId) throws Exception {
		// Double-checked lazy initialization, so the map is built at most once per instance and
		// later reads need no lock.
		if (this.definedItemMap == null) {
			synchronized (this) {
				if (this.definedItemMap == null) {
					definedItemMap = getDefinedItemMap();
				}
			}
		}
		Integer id = new Integer(defId);
		// Example: defId 7, if unknown, gets a NullItem that is cached under 7, so later calls
		// return the same NullItem, unlike findItem, which creates a new one each time.
		if (this.definedItemMap.containsKey(id)) {
			return (FormItem) this.definedItemMap.get(id);
		}
		// 存在しないDefIdに対してはなるべく例外を投げず NullItem を提供します
		FormItem item = factory.createFormItem(this, (FormBlock) null, "Null");
		synchronized (this) {
			this.definedItemMap.put(id, item);
		}
		return item;
	}

	@Override
	public synchronized Map<Integer, FormItem> getDefinedItemMap() {
		// Builds a new map on each call and skips null and NullItems. If two items share a
		// definition id, the one found later in block order wins.
		Map<Integer, FormItem> map = new HashMap<Integer, FormItem>();

		for (Iterator<FormBlock> blockit = this.formBlockList.getList().iterator(); blockit.hasNext();) {
			AbstractBlock block = (AbstractBlock) blockit.next();
			if (block != null) {
				for (Iterator<FormItem> itemit = block.getFormItems().iterator(); itemit.hasNext();) {
					FormItem item = itemit.next();
					if ((item != null) && !(item instanceof NullItem)) {
						map.put(item.getDefId(), item);
					}
				}
			}
		}

		return map;
	}

	@Override
	public FormItem findItem(int itemId) {
		return findItem(new Integer(itemId));
	}

	@Override
	public FormItem findItem(Integer itemId) {

		// A null id returns null. The first call caches getAllItemMap, so container items can be
		// found here.
		if (itemId == null) {
			return null;
		}

		synchronized (this) {
			if (this.itemMap == null) {
				itemMap = getAllItemMap();
			}
		}

		if (itemMap.containsKey(itemId)) {
			return (FormItem) itemMap.get(itemId);
		} else {
			try {
				// Unknown ids get a new NullItem carrying the requested id, created on each call
				// and not cached. If creating it fails, null is returned.
				FormItem item = factory.createFormItem(this, (FormBlock)null, "Null");
				item.setId(itemId);
				return item;
			} catch (Exception e) {
				log.error("failed to create NullItem for non-existing itemID " + itemId, e);
			}
			return null;
		}
	}

	/**
	 * handle からアイテムを取得します。数字で始まる場合はアイテムIDとして扱います。
	 * @param handle
	 * @return
	 */
	@Override
	public FormItem findItem(String handle) {
		// A handle starting with a digit is treated as an item id: "123" looks up id 123, while
		// "12ab" fails to parse and returns null. Other handles return the first match in
		// getItemList order, which does not include container items.
		if (StringUtils.isBlank(handle)) {
			return null;
		} else if (Character.isDigit(handle.charAt(0))) {
			// backwards compatibility
			try {
				return findItem(Integer.valueOf(handle));
			} catch (Exception e) {
				log.error("failed to convert numeric 'handle' into itemId: " + handle, e);
			}
			return null;
		}

		// 検索条件によるインスタンスの抽出
		return (FormItem)
			new EqualsFilterCondition(handle).
					findFirst(this.getItemList(), AbstractFormItem.getHandle);
	}

	/**
	 * マスタ項目キーからアイテムを取得します。数字で始まる場合はアイテムIDとして扱います。
	 * @param masterItemKey
	 * @return
	 */
	@Override
	public FormItem findItemByMasterItemKey(String masterItemKey) {
		// Same rules as findItem(String): a leading digit means an item id, otherwise it returns
		// the first item in getItemList order whose master item key equals the argument.
		if (StringUtils.isBlank(masterItemKey)) {
			return null;
		} else if (Character.isDigit(masterItemKey.charAt(0))) {
			// backwards compatibility
			try {
				return findItem(Integer.valueOf(masterItemKey));
			} catch (Exception e) {
				log.error("failed to convert numeric 'masterItemKey' into itemId: " + masterItemKey, e);
			}
			return null;
		}

		// 検索条件によるインスタンスの抽出
		return (FormItem)
			new EqualsFilterCondition(masterItemKey).
				findFirst(this.getItemList(), AbstractFormItem.getMasterItemKey);
	}

	private Map<Integer, FormItem> getAllItemMap() {
		// Starts from getItemMap and adds each ContainerItem block's container item, replacing any
		// item with the same id.
		Map<Integer, FormItem> map = this.getItemMap();

		for (FormBlock block : this.getBlockList().getList()) {
			if (block instanceof ContainerItem) {
				FormItem containerItem = ((ContainerItem) block).getContainerItem();
				map.put(containerItem.getId(), containerItem);
			}
		}

		return map;
	}

	@Override
	public Map<Integer, FormItem> getItemMap() {
		// Builds a new map on each call, so adding blocks or items is reflected at once. Null and
		// NullItems are skipped, and a later item with the same id replaces an earlier one.
		Map<Integer, FormItem> map = new HashMap<Integer, FormItem>();

		for (Iterator<FormItem> itemit = this.getItemList().iterator(); itemit.hasNext();) {
			FormItem item = itemit.next();
			if (item == null || item instanceof NullItem) {
				continue;
			}

			map.put(new Integer(item.getId()), item);
		}

		return map;
	}

	@Override
	public List<FormItem> getItemList() {
		return getItemList(CABHelper.allNotNullItems);
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<FormItem> getItemList(ObjectFilterCondition<? super FormItem, ?> itemFilter) {
		// Items are visited in block order, then item order within each block. Null blocks are
		// skipped, and the filter decides which items are copied.
		List<FormItem> list = new ArrayList<FormItem>();

		for (Iterator<FormBlock> blockit = this.formBlockList.getList().iterator(); blockit.hasNext();) {
			AbstractBlock block = (AbstractBlock) blockit.next();
			if (block != null) {
				Iterator<FormItem> itemit = block.getFormItems().iterator();
				itemFilter.grepInto(itemit, list);
			}
		}

		return list;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<FormItem> getItemListWithContainerItem(ObjectFilterCondition<? super FormItem, ?> itemFilter) {
		// A ContainerItem block contributes only its container item, which is tested with the
		// filter, and none of its inner items. Other blocks contribute their filtered items.
		List<FormItem> list = new ArrayList<FormItem>();

		for (Iterator<FormBlock> blockit = this.formBlockList.getList().iterator(); blockit.hasNext();) {
			AbstractBlock block = (AbstractBlock) blockit.next();
			if (block != null) {
				if (block instanceof ContainerItem) {
					FormItem item = ((ContainerItem) block).getContainerItem();

					if (itemFilter.matches(item)) {
						list.add(item);
					}
				} else {
					Iterator<FormItem> itemit = block.getFormItems().iterator();
					itemFilter.grepInto(itemit, list);
				}
			}
		}

		return list;
	}

	@Override
	public FormItem findItem(String htmlFormName, long cabinetId) throws Exception {
		// Returns the first item whose HTML form name for this cabinet equals the argument, or
		// null. A null name throws NullPointerException on the first item.
		for (Iterator<FormBlock> blockit = this.formBlockList.getList().iterator(); blockit.hasNext();) {
			AbstractBlock block = (AbstractBlock) blockit.next();
			if (block != null) {
				for (Iterator<FormItem> itemit = block.getFormItems().iterator(); itemit.hasNext();) {
					FormItem item = itemit.next();
					if (item != null && htmlFormName.equals(item.getHtmlFormName(cabinetId))) {
						return item;
					}
				}
			}
		}

		return null;
	}

	/**
	 * 指定レコードの全項目更新フラグをセッションに設定します。
	 */
	@Override
	public void setUpdateAllFlag(SmartCabinet cabinet, long recordId) {
		// Failures are logged at fatal level and not thrown. Without a session nothing is stored.
		try {
			Session session = SessionValidator.getRequestSession();
			if (session != null) {
				String key = getUpdateAllFlagKey(cabinet, recordId);
				session.setAttribute(key, new Boolean(true));
			}
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
	}

	@Override
	public void unsetUpdateAllFlag(SmartCabinet cabinet, long recordId) {
		try {
			Session session = SessionValidator.getRequestSession();
			if (session != null) {
				String key = getUpdateAllFlagKey(cabinet, recordId);
				session.removeAttribute(key);
			}
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
	}

	/**
	 * 指定recordIdの全項目更新フラグが立っているかを返します
	 */
	@Override
	public boolean isUpdateAll(SmartCabinet cabinet, long recordId) {
		// A missing session, a missing attribute and false all return false. A non-Boolean
		// attribute causes a cast failure that is logged, and the method returns false.
		try {
			Session session = SessionValidator.getRequestSession();
			if (session == null) {
				return false;
			}
			String key = getUpdateAllFlagKey(cabinet, recordId);
			Boolean flag = (Boolean) session.getAttribute(key);
			if (flag == null || flag.booleanValue() == false) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
		return false;
	}

	private String getUpdateAllFlagKey(SmartCabinet cabinet, long recordId) {
		// Example: cabinet 5 and record 12 give ".updateAllFlag-5-12". A null cabinet uses 0,
		// giving ".updateAllFlag-0-12".
		return UPDATE_ALL_FLAG + "-"
				+ String.valueOf((cabinet != null) ? cabinet.getId() : 0) + "-"
				+ String.valueOf(recordId);
	}

	/**
	 * 与えられたフォームにこのフォームのが持ついろいろなアイテムハンドラをコピーします。
	 * <p>
	 * フォーム内のすべてのアイテムインスタンスと、そのアイテムに紐付くアイテムハンドラインスタンスをコピーします。
	 * フォーム、アイテム、アイテムハンドラはすべて同じ型同士であることを前提とします。
	 * </p>
	 */
	@Override
	public void copyFormHandler(SmartForm dstForm) throws SmartFormException {
		// Only items from getItemMap are copied, so container items and NullItems are not passed
		// to copyFormItemHandler.
		for (Iterator<FormItem> it = this.getItemMap().values().iterator(); it.hasNext();) {
			FormItem item = it.next();
			item.copyFormItemHandler(this, dstForm);
		}
	}


	/**
	 * A null destination throws IllegalArgumentException. Both paths are resolved to absolute
	 * names, and only the source file is read-locked. The lock is held while the destination is
	 * replaced, a form is built from it through the factory and the handlers are copied.
	 */
	public SmartForm copyForm(String _dstXmlFilename) throws Exception {

		if (_dstXmlFilename == null)  {
			throw new IllegalArgumentException();
		}

		String orgXmlFilename = CABHelper.getAbsoluteDataFilename(this.getXmlFilename());
		String dstXmlFilename = CABHelper.getAbsoluteDataFilename(_dstXmlFilename);

		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}

		try {
			// データファイルのロック
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(orgXmlFilename);

			try {
				lock.readLock();
				lock.lock();

				// ファイルをコピーする
				File dstFile = FileUtil.getSafeFile(dstXmlFilename);
				// An existing destination file is deleted before the copy.
				if (dstFile.exists()) {
					dstFile.delete();
				}
				FileUtil.copyFile(orgXmlFilename, dstXmlFilename);

				// dstFormオブジェクトを構築する
				SmartForm dstForm = factory.createInstance(_dstXmlFilename, true);
				copyFormHandler(dstForm);
				return dstForm;
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#copyForm('" + _dstXmlFilename + "') took " + String.valueOf((System.currentTimeMillis() - beginTime)) + "[ms]");
			}
		}
	}

	/**
	 * Time the stylesheet was last generated. It is 0 until then, so the first getStylesheet call
	 * always generates.
	 */
	private long xsltCTime;
	private Node xsltDoc;

	/**
	 * このフォームを記載したXMLファイルの dom document から、XSLTスタイルシート
	 * のコードを生成します。
	 * <p>
	 * xslt-gen.xsl をスタイルシートとして、フォームを表す
	 * XMLドキュメントから、表示用のスタイルシートを作成します。
	 * </p>
	 *
	 * @throws Exception
	 *
	 */
	private void updateXSLT(Document dom) throws Exception {
		// Transforms the form XML with the xslt-gen.xsl resource found next to this class. The
		// real path of /images/ and the form's base directory are passed as the parameters IMG_DIR
		// and FORM_BASE_DIR, and the resulting DOM node is kept with its generation time.
		log.info(
                "SmartForm XSLT self-generator: Building XSLT stylesheet for SmartForm: "
                + this.getTitle() + " " + this.getBaseDirectory());
		TransformerFactory factory = TransformerFactory.newInstance();
		Source xslt = new StreamSource(getClass().getResourceAsStream("xslt-gen.xsl"));
		Transformer transformer = factory.newTransformer(xslt);
		Source src = new DOMSource(dom);
		DOMResult res = new DOMResult();

		transformer.setParameter("IMG_DIR", Application.getInstance().getServletContext().getRealPath("/images/"));
		transformer.setParameter("FORM_BASE_DIR", this.getBaseDirectory());

		transformer.transform(src, res);

		this.xsltDoc = res.getNode();
		this.xsltCTime = System.currentTimeMillis();
	}

	/**
	 * 表示用のスタイルシートを返します。
	 * 既にスタイルシートが作成済みで、XMLファイルがそれより更新されていなければ、
	 * 再生成を行わず同じものを返します。
	 */
	@Override
	public Source getStylesheet() throws Exception {
		// Regenerates when the file timestamp taken at load is newer than the last generation or
		// nothing has been generated yet. The file is parsed again here, not taken from load.
		if (this.getFileLastModified() > this.xsltCTime || this.xsltDoc == null) {
			this.updateXSLT(XmlTools.parse(this.absoluteXmlFilename, false, true));
		}

		return new DOMSource(this.xsltDoc);
	}

	/**
	 * QDX互換用のスタブです。常に NotImplementedException を送出します。
	 *
	 * @param cabinet
	 * @param checkTarget
	 * @return
	 */
	@Override
	public FormAuthorityChecker getAuthorityChecker(SmartCabinet cabinet, Account checkTarget) {
		throw new NotImplementedException("just a stub for QDX compatibility");
	}

	/**
	 * QDX互換用のスタブです。常に NotImplementedException を送出します。
	 *
	 * @param cabinet
	 * @param checkTarget
	 * @param record
	 * @return
	 */
	@Override
	public FormAuthorityChecker getAuthorityChecker(SmartCabinet cabinet, Account checkTarget, DataRecord record) {
		throw new NotImplementedException("just a stub for QDX compatibility");
	}

	@Override
	public boolean hasEditableDynaItem() {
		// Scans getItemMap values, so dynamic items used only as container items are not checked.
		List<FormItem> dynaItemList = getAllDynaChangeableItems();

		for (FormItem _item : dynaItemList) {
			if (ReferenceUtil.isEditabeAutoCalculateItem(_item)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * システム設定でリアルタイムフィルタの実行が有効かを返します。
	 * @return
	 */
	@Deprecated
	private boolean isUseableExecuteRealtimeFilterFunc() {
		// Reads the system default "brd.executeRealtimeFilter" with false as default. Any error
		// while reading it also gives false.
		try {
			if (Application.getHibikiApplication().getSystemDefault().getBoolean("brd.executeRealtimeFilter", false)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			log.error(null, e);
		}
		return false;
	}

	/**
	 * システム設定とMetaBlockの設定の両方でリアルタイムレイアウトフィルタの実行が許可されているかを返します。
	 * @return
	 */
	public boolean isUseableExecuteRealtimeFilter() {
		// Both the system setting and the MetaBlock property must be true. A form without a
		// MetaBlock throws inside the try and ends up false, and so does a missing property,
		// because Boolean.valueOf(null) is false.
		try {
			if (this.isUseableExecuteRealtimeFilterFunc() == false) {
				return false;
			}
			MetaBlock b = getMetaBlock();
			String val =  b.getProperty(PROP_ALLOW_EXEC_REALTIME_LAYOUTFILTER);
			return Boolean.valueOf(val);
		} catch (Exception e) {
			log.error(null, e);
		}
		return false;
	}

	/**
	 * Behaves like findMetaBlock: the first MetaBlock in block order, or null. Iteration errors
	 * are logged and give null.
	 */
	private MetaBlock getMetaBlock() {
		try {
			for (Iterator iterator = this.getBlockList().getList().iterator(); iterator.hasNext();) {
				FormBlock b = (FormBlock)iterator.next();
				if (b instanceof MetaBlock) {
					return (MetaBlock)b;
				}
			}
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * SimpleLayoutBlock 内の選択肢系項目(リアルタイムレイアウトフィルタで使用可能な項目)を返す
	 * @param cabinet
	 * @return
	 */
	public Set<FormItem> getUseableLayoutFilterItems(SmartCabinet cabinet) {
		// Collects choice, account-choice and account-list items from SimpleLayoutBlocks only. It
		// checks only the system setting, not the MetaBlock property, and returns an empty set
		// when that setting is off.
		Set<FormItem> useableLayoutFilterItemSet = new HashSet<FormItem>();
		if (this.isUseableExecuteRealtimeFilterFunc() == false) {
			return useableLayoutFilterItemSet;
		}
		for (Iterator<FormBlock> it = formBlockList.getList().iterator(); it.hasNext();) {
			AbstractBlock _block = (AbstractBlock) it.next();

			if (!(_block instanceof SimpleLayoutBlock)) {
				continue;
			}

			for (Iterator<FormItem> itForms = _block.getFormItems().iterator(); itForms.hasNext();) {
				FormItem item = itForms.next();
				if (item != null && (item instanceof ChoiceItem || item instanceof AccountChoiceItem || item instanceof AccountListItem)) {
					useableLayoutFilterItemSet.add(item);
				}
			}
		}
		return useableLayoutFilterItemSet;
	}

	/**
	 * MetaBlockに設定されたリアルタイムレイアウトフィルタ項目のIDを返す（更新時のみ）
	 */
	private Set<Integer> getRealtimeLayoutFilterItems(SmartCabinet cabinet, boolean isUpdate) {
		// Returns ids only for updates with the system setting on and a MetaBlock present.
		// Example: the property "101,,abc,103" yields {101, 103}, with "abc" logged. If the
		// blocks' condition filters use only item 103, the retainAll below reduces the result to
		// {103}. New records always get an empty set.
		Set<Integer> layoutControlItems = new HashSet<Integer>();
		if (isUpdate) {
			// 新規の時は除く
			if (this.isUseableExecuteRealtimeFilterFunc() == false) {
				return layoutControlItems;
			}
			MetaBlock b = getMetaBlock();
			if (b == null) {
				return layoutControlItems;
			}
			String val =  b.getProperty(PROP_REALTIME_LAYOUTFILTER_ITEMS);
			if (StringUtils.isEmpty(val) == false) {
				String[] items = val.split(",");

				for (int i = 0; i < items.length; i++) {
					try {
						if (StringUtils.isEmpty(items[i]) == false) {
							layoutControlItems.add(new Integer(items[i]));
						}
					} catch (Exception e) {
						log.error("invalid value :" + items[i]);
					}
				}
			}
			// ユーザーが設定した項目内で、リアルタイムレイアウトフィルタで実際に扱う項目集合をとる
			layoutControlItems.retainAll(getAutoUsedLayoutFilterItemIds(cabinet));
		}
		return layoutControlItems;
	}

	public Set<Integer> getAutoUsedLayoutFilterItemIds(SmartCabinet cabinet) {
		// The union of item ids used by every block's viewable and editable condition filters for
		// this cabinet. It is empty when the system setting is off.
		Set<Integer> usedLayoutFilterItemSet = new HashSet<Integer>();
		if (this.isUseableExecuteRealtimeFilterFunc() == false) {
			return usedLayoutFilterItemSet;
		}
		for (Iterator<FormBlock> it = formBlockList.getList().iterator(); it.hasNext();) {
			AbstractBlock _block = (AbstractBlock) it.next();

			// filter
			List<Integer> viewableFilters = _block.getViewableConditionFilter(cabinet);
			addUsedLayoutFilterItem(cabinet, viewableFilters, usedLayoutFilterItemSet);
			List<Integer> editableFilters = _block.getEditableConditionFilter(cabinet);
			addUsedLayoutFilterItem(cabinet, editableFilters, usedLayoutFilterItemSet);
		}

		return usedLayoutFilterItemSet;
	}

	private void addUsedLayoutFilterItem(SmartCabinet cabinet,
			List<Integer> filters, Set<Integer> usedLayoutFilterItemSet) {
		// Does nothing without filters or a cabinet. Each filter record adds its item's id.
		// Filters that fail with SmartCabinetException are skipped silently, and other failures
		// are logged as warnings.
		if (filters == null || cabinet == null) {
			return;
		}
		DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();

		for (int i = 0; i < filters.size(); i++) {
			DataFilter filter = null;
			Integer filterId = filters.get(i);
			try {
				filter = dataFilterFactory.load(cabinet, filterId);
				if (filter != null) {
					for (Iterator<DataFilterRecord> filterIt = filter.getFilterRecordList().iterator(); filterIt.hasNext();) {
						DataFilterRecord record = filterIt.next();
						usedLayoutFilterItemSet.add(record.getFormItem().getId());
					}
				}
			} catch (SmartCabinetException e) {
				// ignore
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Unable to load filter for cabinetId=" + String.valueOf(cabinet.getId()) + ", filterId=" + filterId.toString());
				}
			}
		}
	}

	private FormBlock findBlock(int blockId) {
		// Linear scan that returns the first block with the id, or null.
		for (FormBlock block : this.formBlockList.getList()) {
			if (block.getId() == blockId) {
				return block;
			}
		}
		return null;
	}

	@Override
	public FormBlock findBlock(String handle) {
		// A handle starting with a digit is parsed as a block id, e.g. "10003" finds block 10003.
		// Unparsable numeric handles give null. Other handles return the first block whose handle
		// equals the argument.
		if (StringUtils.isBlank(handle)) {
			return null;
		} else if (Character.isDigit(handle.charAt(0))) {
			// backwards compatibility
			try {
				return findBlock(Integer.valueOf(handle));
			} catch (Exception e) {
				log.error("failed to convert numeric 'handle' into itemId: " + handle, e);
			}
			return null;
		}

		for (FormBlock block : this.formBlockList.getList()) {
			if (handle.equals(block.getHandle())) {
				return block;
			}
		}
		return null;
	}

	@Override
	public List<FormItem> getItemListWithContainerItem() {
		// Uses the same all-not-null filter as getItemList, but adds container items in place of
		// their inner items.
		return getItemListWithContainerItem(CABHelper.allNotNullItems);
	}
}
