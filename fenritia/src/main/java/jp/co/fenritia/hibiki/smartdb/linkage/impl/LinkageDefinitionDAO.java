/*
 * Stores data linkage definitions as XML files under a cabinet's base directory, one file per
 * numeric id, plus a keys file that maps each unique string key to a linkage id. Loading parses
 * the root element's attributes and child elements into a LinkageDefinition, and turns each record
 * element into a LinkageRecord through the target binder's form items. Saving builds the matching
 * DOM, so the element and attribute names below are shared by both directions. A full save holds a
 * lock per base directory, checks that the key is unique, gives a new definition its id, and
 * writes through a .tmp file while keeping a .bak copy. It then rewrites the keys file. Every
 * member is static, and the only state between calls is the files on disk and the named lock.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; callers pass the cabinet or definition explicitly on every call, and
 * nothing is cached between calls.
 */
public class LinkageDefinitionDAO {

    /**
     * this class's logger.
     */
    private static Log log = LogFactory.getLog(LinkageDefinitionDAO.class);

    /**
     * Definition files are named by id plus this suffix, for example 10001.dld, and the id is read
     * back from that name when loading.
     */
    public static final String FILE_SUFFIX = ".dld";

    /**
     * Element/Attribute name constants.
     */
    public static final String ELM_DATA_LINKAGE = "data-linkage";
    /**
     * The child elements written by buildDomTree and read by parseDataLinkageXml; renaming any of
     * these makes existing files unreadable for that field.
     */
    public static final String ELM_NAME = "name";
    public static final String ELM_DESCRIPTION = "description";
    public static final String ELM_LINKAGE_RECORD = "linkage-record";
    public static final String ELM_TARGET_VIEW_ID = "target-view-id";
    public static final String ELM_TARGET_BINDER_KEY = "target-binder-key";
    public static final String ELM_LINK_TYPE = "link-type";
    /**
     * Attributes on the root element that hold audit data, the deleted flag and the next record
     * id; record-id, item-id and key go on each record element.
     */
    public static final String ATTR_REG_DATE = "reg-date";
    public static final String ATTR_REG_ACCOUNT = "reg-account";
    public static final String ATTR_UPD_DATE = "upd-date";
    public static final String ATTR_UPD_ACCOUNT = "upd-account";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_ITEM_ID = "item-id";
    public static final String ATTR_KEY = "key";
    public static final String ATTR_RECORD_ID = "record-id";
    public static final String ATTR_NEXT_RECORD_ID = "next-record-id";
    public static final String ATTR_CONDITION = "condition";
    public static final String ATTR_DELETED = "deleted";

    // linkage-keys.xml
    public static final String LINKAGE_KEYS_XML = "linkage-keys.xml";
    /**
     * These names are used only in the keys file, whose layout is data-linkages, then linkages,
     * then one child per key with key and id attributes.
     */
    private static final String ELM_DATA_LINKAGES = "data-linkages";
    private static final String ELM_LINKAGES = "linkages";
    private static final String ELM_LINKAGE = "lingkage";
    private static final String ATTR_LINKAGE_KEY = "key";
    private static final String ATTR_LINKAGE_ID = "id";

    /**
     * A null cabinet gives an empty list. Otherwise each regular file ending in .dld is loaded,
     * and definitions marked deleted are left out. A file that fails to load is logged and
     * skipped, so one broken file does not stop the others.
     */
    public static List<LinkageDefinition> getAllLinkages(SmartCabinet cabinet) {
        List<LinkageDefinition> allLinkages = new ArrayList<LinkageDefinition>();
        if (cabinet == null) {
            return allLinkages;
        }
        // A relative base directory is resolved against the application data directory, the same
        // way the save path does it, so both read and write the same folder.
        String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
        File dir = new File(absoluteBinderBase);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().endsWith(FILE_SUFFIX)) {
                    String filename = files[i].getName();
                    try {
                        LinkageDefinition _dataLinkage = loadDataLinkage(cabinet, filename);
                        if (_dataLinkage != null && _dataLinkage.isDeleted() == false) {
                            allLinkages.add(_dataLinkage);
                        }
                    } catch (SmartCabinetException e) {
                        log.error("Failed to load Linkage.");
                    }
                }
            }
        }
        // The caller gets a new list sorted by id, highest first.
        return sortLinkages(allLinkages);
    }

    /**
     * Sorts by id in descending order, because the comparator compares o2 before o1. For ids
     * 10001, 10003 and 10002 the result is 10003, 10002, 10001. The input list is not changed.
     */
    private static List<LinkageDefinition> sortLinkages(List<LinkageDefinition> linkages) {
        return Ordering.from(new Comparator<LinkageDefinition>() {
            @Override
            public int compare(LinkageDefinition o1, LinkageDefinition o2) {
                return ComparisonChain.start().compare(o2.getId(), o1.getId()).result();
            }
        }).sortedCopy(linkages);
    }

    /**
     * load by id
     * @param cabinet
     * @param linkageId
     * @return
     * @throws SmartCabinetException
     */
    public static LinkageDefinition loadDataLinkage(SmartCabinet cabinet, int linkageId) throws SmartCabinetException {
        // Ids of zero or below never match a stored file, because generated ids start at 10001, so
        // null is returned without touching the disk.
        if (linkageId > 0) {
            return loadDataLinkage(cabinet, String.valueOf(linkageId) + FILE_SUFFIX);
        } else {
            return null;
        }
    }

    /**
     * A name without a leading slash is treated as relative to the cabinet's base directory, and
     * its id is taken from the name. A name with a leading slash is used as an absolute path, and
     * the id stays 0.
     */
    public static LinkageDefinition loadDataLinkage(SmartCabinet cabinet, String defFilename)
            throws SmartCabinetException {

        long beginTime = 0;
        // The start time is only read when trace logging is on; the finally block checks the same
        // flag before logging the elapsed time.
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        try {
            String absoluteFilename = null;
            int id = 0;
            if (!defFilename.startsWith("/")) {
                try {
                    // Strips the suffix and parses the rest, so 10002.dld gives id 10002. A
                    // non-numeric name is logged and leaves id 0, and loading still goes on.
                    id = Integer.parseInt(defFilename.substring(0,
                            defFilename.length() - FILE_SUFFIX.length()));
                } catch (NumberFormatException e) {
                    log.error("Failed to load Linkage definition id: "
                            + defFilename.substring(0, defFilename.length() - FILE_SUFFIX.length()));
                }
                absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;
            } else {
                absoluteFilename = defFilename;
            }

            Document dom = null;
            LinkageDefinition df = null;
            try {
                // Any failure in parsing, in building the definition or in the key lookup ends up
                // in the catch below and is reported as a SmartCabinetException that names the
                // file.
                dom = XmlTools.parse(absoluteFilename, true);
                df = parseDataLinkageXml(cabinet, dom.getDocumentElement());
                df.setId(id);
                df.setDefinitionFilename(defFilename);
                // The key is not stored in the definition file; it is looked up by id in the keys
                // file, and is null when that file has no entry for the id.
                df.setKey(getKey(cabinet, id));
                return df;
            } catch (Exception e) {
                log.warn("Failed to load Linkage definition file: " + absoluteFilename);
                throw new SmartCabinetException("Failed to load Linkage definition file: " + absoluteFilename);
            }

        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#loadDataLinkage() took " + String.valueOf(System.currentTimeMillis() - beginTime)
                        + "[ms]");
            }
        }
    }

    /**
     * Reads the root attributes first, then the child elements in document order. Integer
     * attributes that are not numbers throw NumberFormatException, which loadDataLinkage turns
     * into a SmartCabinetException.
     */
    protected static LinkageDefinition parseDataLinkageXml(SmartCabinet cabinet, Element top)
            throws SmartCabinetException, BinderException {
        LinkageDefinition dataLinkage = new LinkageDefinition(cabinet);
        // Rejects any document whose root is not data-linkage before reading anything else.
        if (!ELM_DATA_LINKAGE.equals(top.getNodeName())) {
            throw new SmartCabinetException("root element must be '" + ELM_DATA_LINKAGE + "'");
        }

        if (top.hasAttribute(ATTR_DELETED)) {
            // Boolean's string constructor gives true only for "true", in any letter case; any
            // other value, including an empty one, gives false.
            Boolean b = new Boolean(top.getAttribute(ATTR_DELETED));
            dataLinkage.setDeleted(b.booleanValue());
        } else {
            dataLinkage.setDeleted(false);
        }

        if (top.hasAttribute(ATTR_UPD_DATE)) {
            dataLinkage.setUpdDate(DateUtil.parseDateString(top.getAttribute(ATTR_UPD_DATE)));
        }
        if (top.hasAttribute(ATTR_UPD_ACCOUNT)) {
            dataLinkage.setUpdAccountId(Integer.parseInt(top.getAttribute(ATTR_UPD_ACCOUNT)));
        }

        if (top.hasAttribute(ATTR_REG_DATE)) {
            dataLinkage.setRegDate(DateUtil.parseDateString(top.getAttribute(ATTR_REG_DATE)));
        }
        if (top.hasAttribute(ATTR_REG_ACCOUNT)) {
            dataLinkage.setRegAccountId(Integer.parseInt(top.getAttribute(ATTR_REG_ACCOUNT)));
        }

        if (top.hasAttribute(ATTR_NEXT_RECORD_ID)) {
            // The next-record-id attribute fills the maximum record id, which buildDomTree writes
            // back under the same attribute.
            dataLinkage.setMaxLinkageRecordId(Integer.parseInt(top.getAttribute(ATTR_NEXT_RECORD_ID)));
        }

        NodeList elements = top.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            // Text and comment nodes between elements are skipped, and unknown element names are
            // ignored.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (ELM_NAME.equals(nodeName)) {
                    try {
                        dataLinkage.setName(XmlTools.getTextContent(node));
                    } catch (SmartCabinetException e) {
                        // Error code 98 from reading the name is accepted, and the name is simply
                        // left unset; any other code stops the whole load.
                        if (e.getErrorCode() != 98) {
                            throw e;
                        }
                        // error code 98 is tolerated here.
                    }
                } else if (ELM_DESCRIPTION.equals(nodeName)) {
                    dataLinkage.setDescription(XmlTools.getTextContent(node));
                } else if (ELM_TARGET_VIEW_ID.equals(nodeName)) {
                    dataLinkage.setTargetViewId(XmlTools.getIntValue(node));
                } else if (ELM_TARGET_BINDER_KEY.equals(nodeName)) {
                    dataLinkage.setTargetBinderKey(XmlTools.getTextContent(node));
                } else if (ELM_LINK_TYPE.equals(nodeName)) {
                    dataLinkage.setLinkType(XmlTools.getTextContent(node));
                } else if (ELM_LINKAGE_RECORD.equals(nodeName)) {

                    // The binder comes from the definition as parsed up to this point. It supplies
                    // the cabinet whose form items the records refer to.
                    Binder targetBinder = dataLinkage.getTargetBinder();
                    // With no target binder, a new definition is built with the name, description,
                    // link type, audit fields and next record id read so far. It is returned at
                    // once, so no later child element is read.
                    if (targetBinder == null) {
                        LinkageDefinition _dataLinkage = new LinkageDefinition(cabinet);
                        _dataLinkage.setName(dataLinkage.getName());
                        _dataLinkage.setDescription(dataLinkage.getDescription());
                        _dataLinkage.setLinkType(dataLinkage.getLinkType());
                        _dataLinkage.setUpdDate(dataLinkage.getUpdDate());
                        _dataLinkage.setUpdAccountId(dataLinkage.getUpdAccountId());
                        _dataLinkage.setRegDate(dataLinkage.getRegDate());
                        _dataLinkage.setRegAccountId(dataLinkage.getRegAccountId());
                        _dataLinkage.setMaxLinkageRecordId(dataLinkage.getMaxLinkageRecordId());
                        return _dataLinkage;
                    } else {
                        LinkageRecord record = parseRecordElement((Element) node, targetBinder.getSmartCabinet());
                        // Records that cannot be resolved come back as null and are dropped, so
                        // the definition keeps only the records whose form item exists.
                        if (record != null) {
                            dataLinkage.setLinkageRecordList(record);
                        }
                    }
                }
            }
        }
        return dataLinkage;
    }

    /**
     * Looks up the form item named by the item-id attribute in the given cabinet, and asks that
     * item to create a record of its own type. The record then parses the rest of the element. A
     * missing cabinet, a missing item or a NullItem gives null. Any exception, including a bad
     * item-id or a failed parse, also gives null instead of failing the whole definition.
     */
    private static LinkageRecord parseRecordElement(Element elm, SmartCabinet cabinet) {
        try {
            LinkageRecord record = null;
            if (cabinet != null) {
                int itemId = Integer.parseInt(elm.getAttribute(ATTR_ITEM_ID));
                FormItem formItem = cabinet.getForm().findItem(itemId);
                if (formItem != null && !(formItem instanceof NullItem)) {
                    record = ((AbstractFormItem) formItem).createDataLinkageRecordInstance(cabinet);
                    record.setTargetBinderFormItem(formItem);
                }
                if (record != null) {
                    record.parseRecordElement(elm, cabinet);
                }
            }
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * save a DataLinkage to specified file.
     *
     * @param dataLinkage
     * @param absoluteFilename
     * @param updAccount
     * @throws SmartCabinetException
     */
    public static void saveDataLinkage(LinkageDefinition dataLinkage, String absoluteFilename, Account updAccount)
            throws SmartCabinetException {

        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        try {
            // The DOM is fully built before the directories are created and the file is opened, so
            // a failure while building leaves the target file untouched.
            Document dom = buildDomTree(dataLinkage);
            FileUtil.mkdirs(absoluteFilename);
            FileOutputStream ostream = new FileOutputStream(absoluteFilename);
            try {
                XmlTools.marshalize(ostream, dom);
            } finally {
                // The stream is closed even when marshalling fails, and the failure still goes to
                // the catch below.
                ostream.close();
            }
        } catch (Exception e) {
            // A SmartCabinetException is rethrown as it is; any other exception is wrapped with
            // error code 97.
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException) e;
            } else {
                throw new SmartCabinetException(e, 97);
            }
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#saveDataLinkage() took " + String.valueOf(System.currentTimeMillis() - beginTime)
                        + "[ms]");
            }
        }
    }

    /**
     * save a DataLinkage. A new DataLinkage (id 0) gets a generated id.
     *
     * @param dataLinkage
     * @param updAccount
     * @throws Exception
     */
    public static void saveDataLinkage(LinkageDefinition dataLinkage, Account updAccount) throws Exception {

        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        try {
            String baseDirectory = dataLinkage.getCabinet().getBaseDirectory();

            Date updDate = new Date();
            // These values are used only for the registration fields of a new definition; the
            // update fields are set just below.
            int updAccountId = (updAccount != null) ? updAccount.getId() : 0;

            dataLinkage.setUpdDate(new Date());
            dataLinkage.setUpdAccountId((updAccount != null) ? updAccount.getId() : 0);

            // The lock name is built from the raw base directory string. saveLinkageKeysWithLock
            // uses the same name, so the two cannot rewrite the keys file at the same time for one
            // cabinet.
            ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
                    .getLock("DataLinkageDAO-" + baseDirectory);
            try {
                lock.lock();
                // Holding the lock while checking the key stops two saves from claiming the same
                // key. A key already held by this same id is allowed, which lets a definition be
                // re-saved with its own key.
                Integer idFoundByKey = findLinkageIdByKey(dataLinkage.getCabinet(), dataLinkage.getKey());

                if (idFoundByKey != null && idFoundByKey.intValue() != dataLinkage.getId()) {
                    // The ActionErrorException passed as the cause carries a message key the
                    // caller can use to show the duplicate-key error.
                    throw new IllegalArgumentException("The linkage key must be unique, but there is already a key called '"
                            + dataLinkage.getKey() + "' used in another linkage.",
                            new ActionErrorException("EditLinkage.message.keyDuplicate", "BRD"));
                }
                
                // Id 0 marks a definition that has never been saved. It gets the next free id and
                // its registration date and account. Existing definitions keep the registration
                // values they were loaded with.
                if (dataLinkage.getId() == 0) {
                    dataLinkage.setId(generateDataLinkageId(baseDirectory));
                    dataLinkage.setRegDate(updDate);
                    dataLinkage.setRegAccountId(updAccountId);
                }
                // The file name is always rebuilt from the id, so a definition loaded by an
                // absolute path is saved under its id-based name in the base directory.
                dataLinkage.setDefinitionFilename(generateDefinitionFilename(dataLinkage.getId()));

                String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
                // For base directory cab1 and id 10003 this is the data directory followed by
                // /cab1/10003.dld.
                String absoluteFilename = binderBaseDirectory + "/" + dataLinkage.getDefinitionFilename();

                // First, save as .tmp file.
                saveDataLinkage(dataLinkage, absoluteFilename + ".tmp", updAccount);

                // Delete xxx.dld.bak if it exists.
                File bak = new File(absoluteFilename + ".bak");
                // The old backup is removed first, so that the copy below can replace it.
                if (bak.exists()) {
                    bak.delete();
                }

                // If xxx.dld exists, rename it to xxx.dld.bak.
                File f = new File(absoluteFilename);
                // The current file, if any, is copied to .bak before it is removed. If the next
                // copy fails, the previous version is still in .bak and the new one in .tmp.
                if (f.exists()) {
                    FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
                    f.delete();
                }

                // Rename xxx.dld.tmp to xxx.dld and delete xxx.dld.tmp.
                FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
                // The .tmp file is only deleted after it has been copied to the final name.
                new File(absoluteFilename + ".tmp").delete();

                // The keys file is updated only after the definition file is in place, and still
                // under the same lock.
                saveLinkageKey(dataLinkage);
            } finally {
                // The lock is released even when the key check or any write throws.
                lock.unlock();
            }
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#saveDataLinkage() took " + String.valueOf(System.currentTimeMillis() - beginTime)
                        + "[ms]");
            }
        }
    }

    /**
     * delete DataLinkage.
     *
     * @param dataLinkage
     * @param updAccount
     * @throws Exception
     */
    public static void deleteDataLinkage(LinkageDefinition dataLinkage, Account updAccount) throws Exception {
        dataLinkage.setDeleted(true);
        dataLinkage.setKey(null);
        saveDataLinkage(dataLinkage, updAccount);
    }
    
    /**
     * check correctness of the key.
     *
     * @param id
     * @param key
     * @param cabinet
     * @return
     * @throws SmartCabinetException
     * @throws IllegalArgumentException
     */
    public static String checkKey(int id, String key, SmartCabinet cabinet)
            throws SmartCabinetException, IllegalArgumentException {
        key = CABHelper.checkKey(key);
        if (key == null) {
            return key;
        }
        Integer existsId = findLinkageIdByKey(cabinet, key);
        if (existsId != null && existsId.intValue() != id) {
            throw new IllegalArgumentException("The linkage key must be unique, but there is already a key called '"
                    + key + "' used in another linkage.",
                    new ActionErrorException("EditLinkage.message.keyDuplicate", "BRD"));
        }
        return key;
    }

    /**
     * convert DataLinkage into DOM object.
     *
     * @param dataLinkage
     * @return DOM object
     * @throws ParserConfigurationException
     */
    private static Document buildDomTree(LinkageDefinition dataLinkage)
            throws ParserConfigurationException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
        Document dom = domBuilder.newDocument();
        Element topElement = buildDomTree(dataLinkage, dom);
        dom.appendChild(topElement);
        return dom;
    }

    /**
     * The root element is created in the given document but not appended; the caller decides where
     * it goes.
     */
    protected static Element buildDomTree(LinkageDefinition dataLinkage, Document dom)
            throws ParserConfigurationException {

        Element root = dom.createElement(ELM_DATA_LINKAGE);

        Element elmName = dom.createElement(ELM_NAME);
        // Every child element is written, even when its value is null. Text handling for null is
        // left to XmlTools.
        XmlTools.setTextContent(elmName, dataLinkage.getName());
        root.appendChild(elmName);

        Element elmDescription = dom.createElement(ELM_DESCRIPTION);
        XmlTools.setTextContent(elmDescription, dataLinkage.getDescription());
        root.appendChild(elmDescription);

        Element elmTargetViewId = dom.createElement(ELM_TARGET_VIEW_ID);
        XmlTools.setTextContent(elmTargetViewId, String.valueOf(dataLinkage.getTargetViewId()));
        root.appendChild(elmTargetViewId);

        Element elmTargetBinderKey = dom.createElement(ELM_TARGET_BINDER_KEY);
        XmlTools.setTextContent(elmTargetBinderKey, dataLinkage.getTargetBinderKey());
        root.appendChild(elmTargetBinderKey);

        Element elmLinkType = dom.createElement(ELM_LINK_TYPE);
        XmlTools.setTextContent(elmLinkType, dataLinkage.getLinkType());
        root.appendChild(elmLinkType);

        // The deleted attribute is written only when it is true, and parseDataLinkageXml reads a
        // missing attribute as false.
        if (dataLinkage.isDeleted()) {
            root.setAttribute(ATTR_DELETED, "true");
        }

        // attributes
        root.setAttribute(ATTR_REG_ACCOUNT, String.valueOf(dataLinkage.getRegAccountId()));
        root.setAttribute(ATTR_REG_DATE, DateUtil.serializeDate(dataLinkage.getRegDate()));
        root.setAttribute(ATTR_UPD_ACCOUNT, String.valueOf(dataLinkage.getUpdAccountId()));
        root.setAttribute(ATTR_UPD_DATE, DateUtil.serializeDate(dataLinkage.getUpdDate()));
        root.setAttribute(ATTR_NEXT_RECORD_ID, String.valueOf(dataLinkage.getMaxLinkageRecordId()));

        // records
        for (LinkageRecord record : dataLinkage.getLinkageRecordList()) {
            if (record != null) {
                try {
                    Element elm = record.marshalize(dom);
                    if (elm != null) {
                        root.appendChild(elm);
                    }
                } catch (SmartCabinetException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return root;
    }

    /**
     * Writes the attributes shared by every record type. The item-id is written when the record
     * has a form item, and otherwise its key, so the two are never both written.
     */
    public static void setRecordElementAttributes(Element elmRecord, LinkageRecord record) {
        elmRecord.setAttribute(ATTR_RECORD_ID, String.valueOf(record.getId()));
        FormItem formItem = record.getTargetBinderFormItem();
        if (formItem != null) {
            elmRecord.setAttribute(ATTR_ITEM_ID, String.valueOf(formItem.getId()));
        } else {
            elmRecord.setAttribute(ATTR_KEY, record.getKey());
        }
    }

    /**
     * Reads back the record-id and item-id attributes. A missing or non-numeric record-id gives an
     * empty or bad string for parseInt, and the NumberFormatException is wrapped in a
     * SmartCabinetException.
     */
    public static void parseRecordElementAttributes(Element elmRecord, SmartCabinet cabinet, LinkageRecord record)
            throws SmartCabinetException {
        try {
            String strRecordId = elmRecord.getAttribute(ATTR_RECORD_ID);
            int recordId = Integer.parseInt(strRecordId);
            record.setId(recordId);

            String strItemId = elmRecord.getAttribute(ATTR_ITEM_ID);
            // The item id is passed as a string to findItem; what comes back for an empty or
            // unknown id is set on the record as it is.
            FormItem formItem = cabinet.getForm().findItem(strItemId);
            record.setTargetBinderFormItem(formItem);
        } catch (Exception e) {
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException) e;
            } else {
                throw new SmartCabinetException(e);
            }
        }
    }

    /**
     * Returns the next id, one above the largest numeric definition file name (at least 10001).
     *
     * @param baseDirectory
     * @return
     * @throws Exception
     */
    private static int generateDataLinkageId(String baseDirectory) throws Exception {
        // Any file ending in .dld whose name is not a number is ignored. For files 10001.dld,
        // 10005.dld and abc.dld the result is 10006, and an empty or missing directory gives
        // 10001.
        String absoluteBinderBase = normalizeBaseDirectory(baseDirectory);
        int maxId = 10000;
        File dir = new File(absoluteBinderBase);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().endsWith(FILE_SUFFIX)) {
                    String name = files[i].getName();
                    name = name.substring(0, name.length() - FILE_SUFFIX.length());

                    try {
                        int currentId = Integer.parseInt(name);
                        if (currentId > maxId) {
                            maxId = currentId;
                        }
                    } catch (NumberFormatException e) {
                        // it's OK.
                    }
                }
            }
        }
        // The floor of 10000 keeps generated ids above 10000, which also keeps them positive, as
        // loadDataLinkage by id requires.
        return maxId + 1;
    }

    /**
     * Resolves a relative base directory against the data directory.
     *
     * @param baseDirectory
     * @return
     */
    private static String normalizeBaseDirectory(String baseDirectory) {
        // A leading slash marks an absolute path, which is used as it is. For example cab1 becomes
        // the data directory followed by /cab1.
        if (baseDirectory.startsWith("/")) {
            return baseDirectory;
        } else {
            return Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory;
        }
    }

    /**
     * Produces the file name that loadDataLinkage by id expects, for example 10004 becomes
     * 10004.dld.
     */
    public static String generateDefinitionFilename(int id) {
        return String.valueOf(id) + FILE_SUFFIX;
    }

    /**
     * Resolves the key to an id through the keys file and then loads that id. An unknown key, or a
     * keys file that cannot be read, gives null.
     */
    public static LinkageDefinition getLinkageByKey(SmartCabinet cabinet, String key) throws SmartCabinetException {
        Integer id = findLinkageIdByKey(cabinet, key);
        if (id == null) {
            return null;
        }
        return loadDataLinkage(cabinet, id.intValue());
    }

    /**
     * Returns null both when the keys file cannot be read and when the key is not in it. Callers
     * treat both cases as no linkage holding the key.
     */
    public static Integer findLinkageIdByKey(SmartCabinet cabinet, String key) {
        Map<String, Integer> map = getKeys(cabinet);
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    /**
     * save key.
     *
     * @param linkage
     * @throws SmartCabinetException
     */
    private static void saveLinkageKey(LinkageDefinition linkage) throws SmartCabinetException {
        // Reads the current keys file, removes the entry for this linkage id, adds the new key if
        // there is one, and writes the whole map back. A missing file or a wrong root element
        // starts from an empty map.
        SmartCabinet cabinet = linkage.getCabinet();
        try {
            String absoluteFilename = getLinkageKeysXmlAbsoluteFileName(cabinet);

            // load existing keys.
            File file = new File(absoluteFilename);
            Map<String, Integer> linkageKeyIdMap = null;
            if (file.exists()) {
                Document originalDom = XmlTools.parse(absoluteFilename);
                linkageKeyIdMap = loadKeys(originalDom);
                if (linkageKeyIdMap == null) {
                    linkageKeyIdMap = new HashMap<String, Integer>();
                }
            } else {
                linkageKeyIdMap = new HashMap<String, Integer>();
            }

            // delete a linkage id from keyIdMap
            for (String key : linkageKeyIdMap.keySet()) {
                if (linkageKeyIdMap.get(key).intValue() == linkage.getId()) {
                    linkageKeyIdMap.remove(key);
                    break;
                }
            }

            // add/update new key/linkageId
            if (StringUtils.isNotEmpty(linkage.getKey())) {
                linkageKeyIdMap.put(linkage.getKey(), linkage.getId());
            }

            saveLinkageKeys(cabinet, linkageKeyIdMap);
        } catch (Exception e) {
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException) e;
            } else {
                throw new SmartCabinetException(e, 97);
            }
        }
    }

    /**
     * keys of data linkage in cabinet will be save in
     * (dataDirectory)/(baseDirectory)/linkage-keys.xml
     *
     * @param cabinet
     * @param linkageKeyIdMap
     * @throws SmartCabinetException
     */
    private static void saveLinkageKeys(SmartCabinet cabinet, Map<String, Integer> linkageKeyIdMap)
            throws SmartCabinetException {
        // The keys file path is always built under the data directory together with the base
        // directory.
        String absoluteFilename = getLinkageKeysXmlAbsoluteFileName(cabinet);
        saveLinkageKeys(linkageKeyIdMap, absoluteFilename);
    }

    /**
     * Save keys with locking
     *
     * @param cabinet
     * @param linkageKeyIdMap
     * @throws SmartCabinetException
     */
    public static void saveLinkageKeysWithLock(SmartCabinet cabinet, Map<String, Integer> linkageKeyIdMap)
            throws SmartCabinetException {
        // Takes the same named lock as the full save, for callers that replace the whole key map
        // outside saveDataLinkage.
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
                .getLock("DataLinkageDAO-" + cabinet.getBaseDirectory());
        try {
            lock.lock();
            saveLinkageKeys(cabinet, linkageKeyIdMap);
        } catch (Exception e) {
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException) e;
            } else {
                throw new SmartCabinetException(e, 97);
            }
        } finally {
            // Unlocking can throw InterruptedException, which is wrapped with error code 97 like
            // the other failures here.
            try {
                lock.unlock();
            } catch (InterruptedException e) {
                throw new SmartCabinetException(e, 97);
            }
        }
    }

    /**
     * @param linkageKeyIdMap
     * @param absoluteFilename
     * @throws SmartCabinetException
     */
    private static void saveLinkageKeys(Map<String, Integer> linkageKeyIdMap, String absoluteFilename)
            throws SmartCabinetException {
        // Builds a new document from the map and writes it with the same .tmp and .bak rotation as
        // the definition files. A null map writes an empty linkages element.
        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
            Document dom;
            {
                dom = domBuilder.newDocument();

                Element root = dom.createElement(ELM_DATA_LINKAGES);
                dom.appendChild(root);

                Element views = dom.createElement(ELM_LINKAGES);
                root.appendChild(views);
                if (linkageKeyIdMap != null) {
                    // HashMap order decides the order of the written elements, and loadKeys does
                    // not depend on that order.
                    for (String key : linkageKeyIdMap.keySet()) {
                        Element view = dom.createElement(ELM_LINKAGE);
                        view.setAttribute(ATTR_LINKAGE_KEY, key);
                        view.setAttribute(ATTR_LINKAGE_ID, String.valueOf(linkageKeyIdMap.get(key)));
                        views.appendChild(view);
                    }
                }
            }

            // First, save as .tmp file.
            FileOutputStream ostream = new FileOutputStream(absoluteFilename + ".tmp");
            try {
                XmlTools.marshalize(ostream, dom);
            } finally {
                ostream.close();
            }

            // Delete xxx.xml.bak if it exists.
            File bak = new File(absoluteFilename + ".bak");
            if (bak.exists()) {
                bak.delete();
            }

            // If xxx.xml exists, rename it to xxx.xml.bak.
            File f = new File(absoluteFilename);
            if (f.exists()) {
                FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
                f.delete();
            }

            // Rename xxx.xml.tmp to xxx.xml and delete xxx.xml.tmp.
            FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
            new File(absoluteFilename + ".tmp").delete();

        } catch (Exception e) {
            if (e instanceof SmartCabinetException) {
                throw (SmartCabinetException) e;
            } else {
                throw new SmartCabinetException(e, 97);
            }
        }
    }

    /**
     * Returns null when the keys file cannot be parsed, for example when it does not exist yet. A
     * wrong root element also gives null, through loadKeys.
     */
    public static Map<String, Integer> getKeys(SmartCabinet cabinet) {
        String fileName = getLinkageKeysXmlAbsoluteFileName(cabinet);

        Document dom;
        try {
            dom = XmlTools.parse(fileName);
        } catch (Exception e) {
            return null;
        }

        return loadKeys(dom);
    }

    /**
     * save given key as temporary key to given path
     *
     * @param linkage
     * @param filename
     *            absolute file path
     * @throws SmartCabinetException
     */
    public static void saveTemporaryKey(LinkageDefinition linkage, String filename) throws SmartCabinetException {
        // This name is refused so that a temporary single-key file cannot replace the cabinet's
        // real keys file.
        if (filename.endsWith(LINKAGE_KEYS_XML)) {
            throw new SmartCabinetException("The file name of the temporary key can not end with "
                    + LINKAGE_KEYS_XML);
        }
        Map<String, Integer> linkageKeyIdMap = new HashMap<String, Integer>();
        // The temporary file holds exactly one entry, using the same layout as the keys file.
        linkageKeyIdMap.put(linkage.getKey(), linkage.getId());
        saveLinkageKeys(linkageKeyIdMap, filename);
    }

    public static String loadTemporaryKey(String fileName) {
        Document dom;
        try {
            dom = XmlTools.parse(fileName);
        } catch (Exception e) {
            return null;
        }

        // Reads the file with the keys-file parser. Null comes back when parsing fails, when the
        // root element does not match, or when there is no entry.
        Map<String, Integer> map = loadKeys(dom);
        if (map == null) {
            return null;
        }

        // Returns the first key of the map; for a file written by saveTemporaryKey that is its
        // only key.
        for (String key : map.keySet()) {
            return key;
        }

        return null;
    }

    /**
     * Builds a map from key to id for every child element of linkages that has both attributes;
     * elements missing either attribute are skipped. A repeated key keeps the last id read. A
     * non-numeric id throws NumberFormatException to the caller.
     */
    private static Map<String, Integer> loadKeys(Document dom) {
        if (dom == null) {
            return null;
        }

        Element root = dom.getDocumentElement();
        if (!ELM_DATA_LINKAGES.equals(root.getNodeName())) {
            return null;
        }

        // load linkage keys
        NodeList elements = root.getChildNodes();
        Map<String, Integer> viewKeyIdMap = new HashMap<String, Integer>();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            // Only the node name is compared, so text nodes, whose name is #text, never match
            // here.
            if (ELM_LINKAGES.equals(node.getNodeName())) {
                NodeList views = node.getChildNodes();
                for (int j = 0; j < views.getLength(); j++) {
                    Node viewNode = views.item(j);
                    if (viewNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element viewElement = (Element) viewNode;
                        if (viewElement.hasAttribute(ATTR_LINKAGE_ID) && viewElement.hasAttribute(ATTR_LINKAGE_KEY)) {
                            viewKeyIdMap.put(viewElement.getAttribute(ATTR_LINKAGE_KEY),
                                    Integer.parseInt(viewElement.getAttribute(ATTR_LINKAGE_ID)));
                        }
                    }
                }
            }
        }
        return viewKeyIdMap;
    }

    /**
     * Walks the keys file in document order and returns the first key whose id matches. Null comes
     * back when the file cannot be read, when the root element does not match, or when no entry
     * has this id.
     */
    private static String getKey(SmartCabinet cabinet, int id) {

        String fileName = getLinkageKeysXmlAbsoluteFileName(cabinet);

        Document dom;
        try {
            dom = XmlTools.parse(fileName);
        } catch (Exception e) {
            return null;
        }

        if (dom == null) {
            return null;
        }

        Element root = dom.getDocumentElement();
        if (!ELM_DATA_LINKAGES.equals(root.getNodeName())) {
            return null;
        }

        // look up the key of the given linkage id
        NodeList elements = root.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (ELM_LINKAGES.equals(node.getNodeName())) {
                NodeList views = node.getChildNodes();
                for (int j = 0; j < views.getLength(); j++) {
                    Node viewNode = views.item(j);
                    if (viewNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element viewElement = (Element) viewNode;
                        if (viewElement.hasAttribute(ATTR_LINKAGE_ID)
                                && viewElement.hasAttribute(ATTR_LINKAGE_KEY)
                                && Integer.parseInt(viewElement.getAttribute(ATTR_LINKAGE_ID)) == id) {
                            return viewElement.getAttribute(ATTR_LINKAGE_KEY);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Always the data directory, then the base directory, then linkage-keys.xml; for base
     * directory cab1 this is the data directory followed by /cab1/linkage-keys.xml.
     */
    private static String getLinkageKeysXmlAbsoluteFileName(SmartCabinet cabinet) {
        return new StringBuilder().append(Application.getHibikiApplication().getDataDirectory()).append("/")
                .append(cabinet.getBaseDirectory()).append("/").append(LINKAGE_KEYS_XML).toString();
    }
}
