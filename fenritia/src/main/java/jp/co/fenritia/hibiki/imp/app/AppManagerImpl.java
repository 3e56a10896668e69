/*
 * Loads and saves application definitions, each kept on disk by id as app.xml, an image file
 * (image.dat with .thumb and .float copies) and a rich-text manual.txt, while counters, delete
 * flags and comments come from the AppDAO. Loading reads the XML in loadDom, maps it in
 * convertDomToAppDefinition and then merges DAO values in loadAccessInfo. Saving writes through
 * the DAO first, then the image, then the XML, then the manual, each under a write lock keyed by
 * the file's path relative to the data directory. The XML and manual are written to a .tmp file,
 * compared with the current file and copied over it, after a .bak copy, only when their bytes
 * differ.
 */
package jp.co.fenritia.hibiki.imp.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.dao.AppDAO;
import jp.co.fenritia.hibiki.imp.parts.AppImageData;
import jp.co.fenritia.hibiki.imp.parts.Comment;
import jp.co.fenritia.hibiki.imp.parts.HyperLink;
import jp.co.fenritia.hibiki.smartdb.richtext.RichTextData;
import jp.co.fenritia.hibiki.smartdb.richtext.RichTextItem;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.ImageUploadAction;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ResizeImage;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.jaxen.JaxenException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppManagerImpl implements AppManager {

    private static final Log log = LogFactory.getLog(AppManagerImpl.class);

    /**
     * Bounds of the thumbnail copy (image.dat.thumb); an image within 120 by 120 is copied
     * unchanged, a larger one is resized.
     */
    private static final int IMP_THUMB_HEIGHT = 120;
    private static final int IMP_THUMB_WIDTH = 120;
    /**
     * Bounds of the float copy (image.dat.float); an image within 200 by 200 is copied unchanged,
     * a larger one is resized.
     */
    private static final int IMP_FLOAT_HEIGHT = 200;
    private static final int IMP_FLOAT_WIDTH = 200;

    /**
     * Ids are grouped into folders of 1000 by integer division, so id 2345 gives hi 2000 and
     * "imp/2000/2345", and id 999 gives "imp/0/999"; id 0 gives null, which is why loadDefinition
     * returns early for id 0.
     */
    public String getBaseDirectory(int id) {

        int hi = (id / 1000) * 1000;

        return (id != 0 ? "imp/" + hi + "/" + id : null);
    }

    /**
     * Passes false, which is autoboxed into a non-null Boolean, so the delete-flag check in
     * loadDefinition always runs and only apps whose flag is false are returned.
     */
    public App load(int id) throws Exception {
        return load(id, false);
    }

    public App load(int id, boolean isDeleted) throws Exception {

        // A null definition, for id 0 or a delete-flag mismatch, makes loadAccessInfo return null
        // as well, so callers get null rather than an exception in those cases.
        AppDefinition def = loadDefinition(id, isDeleted);

        App app = loadAccessInfo(def);

        return app;
    }

    /**
     * Builds a fresh AppImpl from the XML definition and copies only the listed statistic, audit
     * and comment fields from the DAO row; any other field of that row is not carried over.
     */
    private App loadAccessInfo(AppDefinition def) throws SQLException {

        if (def == null) return null;

        // The row is used without a null check, so it must exist for any id whose definition could
        // be loaded.
        App db = IMP.getInstance().getAppDao().loadApp(def.getId());

        App app = new AppImpl();
        app.setAppDefinition(def);
        app.setLastMtime(db.getLastMtime());
        app.setLastMaccount(db.getLastMaccountId());
        app.setStarsSum(db.getStarsSum());
        app.setStarsCount(db.getStarsCount());
        app.setMylistCount(db.getMylistCount());
        app.setCommentCount(db.getCommentCount());
        app.setUpdAccount(db.getUpdAccountId());
        app.setUpdDate(db.getUpdDate());
        app.setRegAccount(db.getRegAccountId());
        app.setRegDate(db.getRegDate());
        app.setDelFlag(db.getDelFlag());
        app.setComments(db.getComments());
        app.setCommentUserCount(db.getCommentUserCount());
        return app;
    }

    public AppDefinition loadDefinition(int id) throws Exception {
        return loadDefinition(id, false);
    }

    /**
     * A null isDeleted skips the DAO lookup and returns the definition whatever its delete state;
     * Boolean.TRUE or Boolean.FALSE restricts the result to deleted or live apps.
     */
    public AppDefinition loadDefinition(int id, Boolean isDeleted) throws Exception {

        if (id == 0)
            return null;

        if (isDeleted != null) {
            AppDAO dao = IMP.getInstance().getAppDao();
            Boolean delFlag = dao.selectAppDeleteFlag(id);

            // No delete flag from the DAO for this id means no row, so nothing is returned even if
            // an app.xml exists.
            if (delFlag == null)
                return null;

            // A flag that does not match the requested state yields null, so a deleted app is
            // hidden from load(id) and a live one from a deleted-only request.
            if (delFlag != isDeleted)
                return null;
        }

        // loadDom throws when the XML cannot be parsed, so past the flag check a missing file
        // surfaces as an exception, not as null.
        Document dom = loadDom(id);
        AppDefinition def = convertDomToAppDefinition(dom);
        // The id is not stored in app.xml, so it is taken from the argument after parsing.
        def.setId(id);

        return def;
    }

    /**
     * Resolves imp/<bucket>/<id>/app.xml against the Hibiki data directory and parses it with
     * XmlTools.
     */
    private Document loadDom(int id) throws Exception {

        String filename =
                getBaseDirectory(id) + "/" + "app.xml";

        File file =
                new File(Application.getHibikiApplication()
                        .getDataDirectory(), filename);

        String absoluteXmlFilename = file.getAbsolutePath();

        Document dom = XmlTools.parse(absoluteXmlFilename);

        // A null parse result is turned into an exception that names the absolute path, so the
        // caller sees which file was expected.
        if (dom == null) {
            throw new Exception("Definition XML file is not found. ("
                    + absoluteXmlFilename + ")");
        }

        return dom;
    }

    /**
     * Reverses convertAppDefinitionToDom: the root must be <app>, and each optional element sets
     * its field only when present, leaving the definition's defaults otherwise.
     */
    private AppDefinition convertDomToAppDefinition(Document dom)
            throws Exception {

        Element root = dom.getDocumentElement();
        if (!root.getNodeName().equals("app")) {
            throw new Exception("root element is not 'app'");
        }

        AppDefinition def = new AppDefinition();

        Node node = null;
        List<Node> nodes = null;

        // XPath expressions here are relative to the node passed in, so "name" matches a direct
        // child of <app>.
        node = selectSingleNode(root, "name");
        if (node != null) {
            def.setName(XmlTools.getTextContent(node));
        }

        node = selectSingleNode(root, "phonetic-name");
        if (node != null) {
            def.setPhoneticName(XmlTools.getTextContent(node));
        }

        // An <image> element rebuilds the image metadata only (client file name, width, height);
        // the repository file id is never stored in the XML, so it is not restored here.
        node = selectSingleNode(root, "image");
        if (node != null) {

            AppImageData imageData = new AppImageData();

            Node n = selectSingleNode(node, "client-filename");
            imageData.setClientFilename(XmlTools.getTextContent(n));

            n = selectSingleNode(node, "width");
            if (n != null) {
                imageData.setWidth(XmlTools.getIntValue(n));
            }

            n = selectSingleNode(node, "height");
            if (n != null) {
                imageData.setHeight(XmlTools.getIntValue(n));
            }

            def.setImageData(imageData);
        }

        node = selectSingleNode(root, "owner-id");
        if (node != null) {
            def.setOwnerId(XmlTools.getIntValue(node));
        }

        // Each <admin> under <admins> adds one account id in document order; an app saved without
        // admins has no <admins> element.
        nodes = selectNodes(root, "admins/admin");
        if (nodes != null) {
            for (Node child : nodes) {
                def.addAdminId(XmlTools.getIntValue(child));
            }
        }

        nodes = selectNodes(root, "users/user");
        if (nodes != null) {
            for (Node child : nodes) {
                def.addUserId(XmlTools.getIntValue(child));
            }
        }

        node = selectSingleNode(root, "category-id");
        if (node != null) {
            def.setCategoryId(XmlTools.getIntValue(node));
        }

        node = selectSingleNode(root, "description");
        if (node != null) {
            def.setDescription(XmlTools.getTextContent(node));
        }

        // Each <link> becomes a HyperLink; an absent <checked>, <label> or <url> child leaves that
        // property at its default, which matches the writer omitting false checks and null values.
        nodes = selectNodes(root, "links/link");
        for (Node child : nodes) {

            HyperLink link = new HyperLink();

            Node n = selectSingleNode(child, "checked");
            if (n != null) {
                link.setChecked(XmlTools.getBooleanValue(n, false));
            }

            n = selectSingleNode(child, "label");
            if (n != null) {
                link.setLabel(XmlTools.getTextContent(n));
            }

            n = selectSingleNode(child, "url");
            if (n != null) {
                link.setUrl(XmlTools.getTextContent(n));
            }

            def.addLink(link);
        }

        nodes = selectNodes(root, "binders/binder");
        for (Node child : nodes) {
            // Binder ids are parsed as long values, unlike the other id lists, which are read as
            // ints.
            def.addBinderId(XmlTools.getLongValue(child));
        }

        nodes = selectNodes(root, "processes/process");
        for (Node child : nodes) {
            def.addProcessNum(XmlTools.getIntValue(child));
        }

        return def;
    }

    /**
     * Compiles the expression on every call and returns the first match under the given node, or
     * null when nothing matches.
     */
    private Node selectSingleNode(Node node, String xpath)
            throws JaxenException {
        DOMXPath dp = new DOMXPath(xpath);
        return (Node) dp.selectSingleNode(node);
    }

    /**
     * Returns every match under the given node in document order, cast to a list of DOM nodes.
     */
    private List<Node> selectNodes(Node node, String xpath)
            throws JaxenException {
        DOMXPath dp = new DOMXPath(xpath);
        return (List<Node>) dp.selectNodes(node);
    }

    public boolean isEqualDefinition(AppDefinition def1, AppDefinition def2) {
        return false;
    }

    /**
     * Two references to the same object, including both null, count as equal; if only one is null
     * they differ; otherwise file name, width, height and repository file id must all match, with
     * StringUtils.equals treating two null strings as equal.
     */
    private boolean isEqualImageData(AppImageData d1, AppImageData d2) {

        if (d1 == d2)
            return true;

        if (d1 == null || d2 == null)
            return false;

        return StringUtils.equals(d1.getClientFilename(),
                d2.getClientFilename())
                && d1.getWidth() == d2.getWidth()
                && d1.getHeight() == d2.getHeight()
                && StringUtils.equals(d1.getRepositoryFileId(),
                        d2.getRepositoryFileId());
    }

    /**
     * Order matters: saveImage can clear the image data when no upload file id is set, and it runs
     * before the DOM is built so that the XML then omits the <image> element.
     */
    public void saveDefinition(AppDefinition def, Account user,
            ActionMessages message) throws SQLException, IOException,
            InterruptedException, ParserConfigurationException {
        Date now = new Date();

        AppDAO dao = IMP.getInstance().getAppDao();
        // The database row is written first, with one timestamp taken at the start of the save.
        dao.saveDefinition(def, user, now);

        saveImage(def);

        Document dom = this.convertAppDefinitionToDom(def);
        saveDom(dom, def.getId());
        saveRichText(def);
    }

    /**
     * Does nothing unless image data is present and marked dirty, so an unchanged image is not
     * copied or resized again.
     */
    private void saveImage(AppDefinition def) throws IOException,
            InterruptedException {

        if (def.getImageData() != null) {

            AppImageData data = def.getImageData();

            if (data.isDirty()) {

                ReadWriteLock lock = null;

                try {
                    String filename =
                            getBaseDirectory(def.getId()) + "/"
                                    + "image.dat";

                    // The lock is keyed by the relative image path, so saves of the same app's
                    // image are serialised with each other; the finally block releases it even
                    // when copying or resizing throws.
                    lock =
                            Application.getHibikiApplication().getLockManager()
                                    .getLock(filename);

                    lock.writeLock();
                    lock.lock();

                    // The repository file id is used as the file-system path of the uploaded
                    // temporary file.
                    String sessionFilename = data.getRepositoryFileId();

                    if (StringUtils.isEmpty(sessionFilename)) {
                        // An empty id removes the image from the definition; the image.dat already
                        // on disk is not deleted here.
                        def.setImageData(null);
                    } else {
                        File tmpFile = new File(sessionFilename);
                        // If the temporary file has gone, nothing is copied and the image data is
                        // kept as it is.
                        if (tmpFile.exists()) {
                            String dataDirectory =
                                    Application.getHibikiApplication()
                                            .getDataDirectory();
                            File reposFile = new File(dataDirectory, filename);

                            if (reposFile.exists()) {
                                // One backup generation is kept: the previous image.dat is copied
                                // to image.dat.bak, replacing any older backup.
                                File backup =
                                        new File(dataDirectory, filename
                                                + ".bak");
                                FileUtils.copyFile(reposFile, backup);
                            }
                            FileUtils.copyFile(tmpFile, reposFile);

                            String absFilename = reposFile.getAbsolutePath();
                            // The extension of the client's file name selects the image type
                            // passed to ResizeImage.
                            String ext =
                                    FileUtil.getExtension(data
                                            .getClientFilename());

                            // Both sides must fit: a 100 by 150 image exceeds the 120 height and
                            // is resized, while 110 by 90 is copied as is.
                            if (data.getWidth() <= IMP_THUMB_WIDTH
                                    && data.getHeight() <= IMP_THUMB_HEIGHT) {
                                FileUtil.copyFile(absFilename, absFilename
                                        + ".thumb");
                            } else {
                                ResizeImage.resize(absFilename, ResizeImage
                                        .getType(ext), absFilename
                                        + ".thumb",
                                        IMP_THUMB_WIDTH, IMP_THUMB_HEIGHT,
                                        true);
                            }

                            // Same rule with the larger bound: a 150 by 180 image is resized for
                            // .thumb but copied unchanged for .float.
                            if (data.getWidth() <= IMP_FLOAT_WIDTH
                                    && data.getHeight() <= IMP_FLOAT_HEIGHT) {
                                FileUtil.copyFile(absFilename, absFilename
                                        + ".float");
                            } else {
                                ResizeImage.resize(absFilename, ResizeImage
                                        .getType(ext), absFilename
                                        + ".float",
                                        IMP_FLOAT_WIDTH, IMP_FLOAT_HEIGHT, true);
                            }
                        }
                    }

                    // The upload slot key, FORMAL_IMAGE plus "image" plus the id, is the one
                    // loadImageToSession fills; its temporary files are cleared whether or not a
                    // new image was copied.
                    Session session = SessionValidator.getRequestSession();
                    UploadUtils uploadUtils =
                            new UploadUtils(session, ImageUploadAction.FORMAL_IMAGE
                                    + "image" + def.getId());
                    ImageUploadAction.clearTemporaryFiles(uploadUtils);

                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Writes the DOM to app.xml.tmp under a write lock on the relative path, then replaces app.xml
     * only when the bytes differ.
     */
    private void saveDom(Document dom, int id) throws InterruptedException,
            SQLException, IOException {

        String filename =
                getBaseDirectory(id) + "/" + "app.xml";

        File file =
                new File(Application.getHibikiApplication()
                        .getDataDirectory(), filename);

        String absoluteXmlFilename = file.getAbsolutePath();

        ReadWriteLock lock = null;

        try {
            lock =
                    Application.getHibikiApplication().getLockManager()
                            .getLock(filename);

            lock.writeLock();
            lock.lock();

            // With a null DOM nothing is written, but the lock is still taken and then released.
            if (dom != null) {

                // Writing to a .tmp file first leaves app.xml untouched if marshalling fails
                // partway through.
                String tmpFilename = absoluteXmlFilename + "." + "tmp";

                FileUtil.mkdirs(tmpFilename);

                FileOutputStream ostream = new FileOutputStream(tmpFilename);
                try {
                    XmlTools.marshalize(ostream, dom);
                } finally {
                    ostream.close();
                }

                File tmpFile = new File(tmpFilename);

                if (file.exists()) {

                    // Identical content means the .tmp file is deleted and the method returns
                    // early, leaving app.xml and its .bak unchanged; the finally block still
                    // unlocks.
                    if (isEqualContents(file, tmpFile)) {
                        tmpFile.delete();
                        return;
                    }

                    // The current file is copied to app.xml.bak before it is overwritten, keeping
                    // only the latest previous version.
                    FileUtil.copyFile(absoluteXmlFilename, absoluteXmlFilename
                            + "." + "bak");
                }

                FileUtil.copyFile(tmpFilename, absoluteXmlFilename);

                tmpFile.delete();
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Runs the manual text through RichTextItem's save fixup, then writes the result as UTF-8 to
     * manual.txt with the same tmp, compare and backup steps used for app.xml.
     */
    private void saveRichText(AppDefinition def) throws InterruptedException,
            IOException {

        RichTextData data = new RichTextData();
        data.setValue(def.getManual());

        String filename =
                getBaseDirectory(def.getId()) + "/"
                        + "manual.txt";

        String absoluteRichTextFilename =
                Application.getHibikiApplication().getDataDirectory() + "/"
                        + filename;

        // The fixup may change the value in place; if it leaves null, nothing is written and any
        // existing manual.txt is kept.
        new RichTextItem().fixupDataObjectOnSave(data, null);

        String value = data.getValue();

        if (value != null) {

            ReadWriteLock lock = null;

            try {

                lock =
                        Application.getHibikiApplication().getLockManager()
                                .getLock(filename);

                lock.writeLock();
                lock.lock();

                if (value != null) {

                    String tmpFilename =
                            absoluteRichTextFilename + "." + "tmp";

                    FileUtil.mkdirs(tmpFilename);

                    // The text is encoded explicitly as UTF-8 rather than in the platform default
                    // charset.
                    OutputStreamWriter out =
                            new OutputStreamWriter(new FileOutputStream(
                                    tmpFilename), "UTF-8");
                    try {
                        out.write(value);
                    } finally {
                        out.close();
                    }

                    File tmpFile = new File(tmpFilename);
                    File file = new File(absoluteRichTextFilename);

                    if (file.exists()) {

                        // Equal bytes mean the manual is unchanged, so the tmp file is removed and
                        // no backup is made.
                        if (isEqualContents(file, tmpFile)) {
                            tmpFile.delete();
                            return;
                        }

                        FileUtil.copyFile(absoluteRichTextFilename,
                                absoluteRichTextFilename + "." + "bak");
                    }

                    FileUtil.copyFile(tmpFilename, absoluteRichTextFilename);

                    tmpFile.delete();
                }
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Compares two files byte by byte; both streams are closed in finally, and if opening f1
     * fails, s2 is still null and is skipped.
     */
    private boolean isEqualContents(File f1, File f2) throws IOException {

        InputStream s1 = null;
        InputStream s2 = null;

        try {
            s1 = new FileInputStream(f1);
            s2 = new FileInputStream(f2);

            return IOUtils.contentEquals(s1, s2);

        } finally {
            if (s1 != null)
                s1.close();
            if (s2 != null)
                s2.close();
        }
    }

    /**
     * Builds the <app> document read back by convertDomToAppDefinition: name, phonetic-name,
     * owner-id, category-id and description are always written, while image and each list are
     * written only when present and non-empty.
     */
    private Document convertAppDefinitionToDom(AppDefinition def)
            throws ParserConfigurationException {

        DocumentBuilderFactory domFactory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder domBuilder = domFactory.newDocumentBuilder();

        Document dom = domBuilder.newDocument();

        Element root = dom.createElement("app");
        dom.appendChild(root);

        Element element = dom.createElement("name");
        XmlTools.setTextContent(element, def.getName());
        root.appendChild(element);

        element = dom.createElement("phonetic-name");
        XmlTools.setTextContent(element, def.getPhoneticName());
        root.appendChild(element);

        // The image element is written only with a client file name; width and height go in as
        // decimal text, and the repository file id is never written.
        if (def.getImageData() != null
                && def.getImageData().getClientFilename() != null) {

            element = dom.createElement("image");

            Element child = dom.createElement("client-filename");
            XmlTools
                    .setTextContent(child, def.getImageData()
                            .getClientFilename());
            element.appendChild(child);

            child = dom.createElement("width");
            XmlTools.setTextContent(child, String.valueOf(def.getImageData()
                    .getWidth()));
            element.appendChild(child);

            child = dom.createElement("height");
            XmlTools.setTextContent(child, String.valueOf(def.getImageData()
                    .getHeight()));
            element.appendChild(child);

            root.appendChild(element);
        }

        element = dom.createElement("owner-id");
        XmlTools.setTextContent(element, String.valueOf(def.getOwnerId()));
        root.appendChild(element);

        // An empty or null admin list produces no <admins> element, and reading then adds no admin
        // ids.
        if (def.getAdminList() != null && def.getAdminList().size() > 0) {

            Element parent = dom.createElement("admins");
            root.appendChild(parent);

            for (Integer accountId : def.getAdminList().getIdList()) {

                Element child = dom.createElement("admin");
                parent.appendChild(child);
                XmlTools.setTextContent(child, String.valueOf(accountId));
            }
        }

        if (def.getUserList() != null && def.getUserList().size() > 0) {

            Element parent = dom.createElement("users");
            root.appendChild(parent);

            for (Integer accountId : def.getUserList().getIdList()) {

                Element child = dom.createElement("user");
                parent.appendChild(child);
                XmlTools.setTextContent(child, String.valueOf(accountId));
            }
        }

        element = dom.createElement("category-id");
        XmlTools.setTextContent(element, String.valueOf(def.getCategoryId()));
        root.appendChild(element);

        element = dom.createElement("description");
        XmlTools.setTextContent(element, def.getDescription());
        root.appendChild(element);

        if (def.getLinkList() != null && def.getLinkList().size() > 0) {

            Element parent = dom.createElement("links");
            root.appendChild(parent);

            for (HyperLink link : def.getLinkList()) {

                Element child = dom.createElement("link");
                parent.appendChild(child);

                // Only a true checked flag is written; a false one is left out, and the reader
                // then keeps the HyperLink default.
                if (link.isChecked()) {

                    element = dom.createElement("checked");
                    XmlTools.setTextContent(element, "true");
                    child.appendChild(element);
                }

                // A null label or URL is left out instead of being written as an empty element.
                if (link.getLabel() != null) {

                    element = dom.createElement("label");
                    XmlTools.setTextContent(element, link.getLabel());
                    child.appendChild(element);
                }

                if (link.getUrl() != null) {

                    element = dom.createElement("url");
                    XmlTools.setTextContent(element, link.getUrl());
                    child.appendChild(element);
                }
            }
        }

        if (def.getBinderIdList() != null && def.getBinderIdList().size() > 0) {

            Element parent = dom.createElement("binders");
            root.appendChild(parent);

            for (Long binderId : def.getBinderIdList()) {

                Element child = dom.createElement("binder");
                parent.appendChild(child);
                XmlTools.setTextContent(child, String.valueOf(binderId));
            }
        }

        if (def.getProcessNumList() != null
                && def.getProcessNumList().size() > 0) {

            Element parent = dom.createElement("processes");
            root.appendChild(parent);

            for (Integer num : def.getProcessNumList()) {

                Element child = dom.createElement("process");
                parent.appendChild(child);
                XmlTools.setTextContent(child, String.valueOf(num));
            }
        }

        return dom;
    }

    public boolean validateDefinition(AppDefinition def, ActionMessages message) {
        return true;
    }

    /**
     * Only the DAO is told about the deletion, with the current time; this method itself touches
     * none of the app's files, so undeleteDefinition can restore it.
     */
    public void deleteDefinition(AppDefinition def, Account user,
            ActionMessages message) throws SQLException {

        Date now = new Date();

        AppDAO dao = IMP.getInstance().getAppDao();
        dao.deleteDefinition(def, user, now);
    }

    /**
     * For edit mode, the stored image.dat is copied into the session upload slot under the
     * client's file name, so the form starts with the current image; the slot is cleared first.
     */
    public void loadImageToSession(AppDefinition def) {

        AppImageData data = def.getImageData();

        if (data != null && !StringUtils.isEmpty(data.getClientFilename())) {
            try {
                Session session = SessionValidator.getRequestSession();
                UploadUtils uploadUtils =
                        new UploadUtils(session, ImageUploadAction.FORMAL_IMAGE
                                + "image" + def.getId());
                ImageUploadAction.clearTemporaryFiles(uploadUtils);

                File f =
                        FileUtil.getSafeFile(Application.getHibikiApplication()
                                .getDataDirectory()
                                + "/"
                                + getBaseDirectory(def.getId())
                                + "/"
                                + "image.dat");
                // With no image file on disk, the slot stays empty after clearing.
                if (f.exists()) {
                    ImageUploadAction.putTemporaryFile(f, data
                            .getClientFilename(), uploadUtils);
                }
            } catch (Exception e) {
                // Any failure here is only logged, so opening the edit form is not stopped by a
                // missing or unreadable image.
                log.warn("Failed on coping image for APP[" + def.getId() + "]",
                        e);
            }
        }
    }

    /**
     * Only the "edit" mode triggers loading the image into the session; "view" and any other mode
     * do nothing.
     */
    public void postLoadDefinition(AppDefinition def, String mode) {

        if ("edit".equals(mode)) {
            loadImageToSession(def);
        } else if ("view".equals(mode)) {
            // do nothing.
        }
    }

    /**
     * コメントのバリデーションを行う。
     *
     * @param commentKey
     *            ActionMessagesに使うキー文字列
     * @param title
     *            タイトル
     * @param content
     *            内容
     * @param messages
     *            ユーザー入力エラーを入れるべきActionMessages
     * @return バリデーションの結果
     */
    public boolean checkCommentValidation(String commentKey, String title,
            String content, ActionMessages messages) {

        // Every check runs even after one fails, so title and content errors can be reported
        // together under their own keys, commentKey plus "_title" or "_content".
        boolean valid = true;

        // タイトルのチェック
        if (title == null || title.length() == 0) {
            // With a null messages object the method still works and reports only through its
            // return value.
            if (messages != null) {
                messages.add(commentKey + "_title", new ActionMessage(
                        "comment.errorMessage.mustInput"));
            }
            valid = false;
        } else {
            // UTF8ベースでバイト数を調べる
            if (StringUtil.getUtf8Length(title) > 480) {
                // The limit counts UTF-8 bytes, not characters: 160 characters of three bytes each
                // make 480 and pass, while 161 make 483 and fail.
                if (messages != null) {
                    messages.add(commentKey + "_title", new ActionMessage(
                            "comment.title.errorMessage.tooLongTitle"));
                }
                valid = false;
            }
        }

        // 内容のチェック
        if (content == null || content.length() == 0) {
            if (messages != null) {
                messages.add(commentKey + "_content", new ActionMessage(
                        "comment.errorMessage.mustInput"));
            }
            valid = false;
        } else {
            // 「改行だけ」は弾く
            if (content.replaceAll("\r\n", "").trim().length() == 0) {
                // CRLF pairs are removed and then trim drops the remaining characters at or below
                // U+0020, so input such as "\r\n \n" is rejected; a full-width space is above that
                // range and is not removed.
                if (messages != null) {
                    messages.add(commentKey + "_content", new ActionMessage(
                            "comment.content.errorMessage.validInput"));
                }
                valid = false;
            } else {
                // UTF8ベースでバイト数を調べる
                if (StringUtil.getUtf8Length(content) > 2000) {
                    // Content may be at most 2000 UTF-8 bytes, so 667 characters of three bytes
                    // each, 2001 bytes, are rejected while 666 pass.
                    if (messages != null) {
                        messages
                                .add(commentKey + "_content", new ActionMessage(
                                        "comment.content.errorMessage.tooLongContent"));
                    }
                    valid = false;
                }
            }
        }

        return valid;

    }

    /**
     * Passes straight to the DAO; the caller supplies the timestamp, unlike removeComment, which
     * takes the current time itself.
     */
    public void saveComment(Comment bean, int accountId, int appId, Date date)
            throws SQLException {

        IMP.getInstance().getAppDao().saveComment(bean, accountId, appId, date);
    }

    public List<Comment> getComments(int appId) throws SQLException {

        return IMP.getInstance().getAppDao().getComments(appId);
    }

    /**
     * The comment is identified by its index within the app, together with the acting account and
     * the current time.
     */
    public void removeComment(int index, int accountId, int appId)
            throws SQLException {

        Date now = new Date();

        IMP.getInstance().getAppDao().removeComment(index, accountId, appId,
                now);
    }

    /**
     * Returns a checker bound to this definition and account; the overload below takes only an
     * account.
     */
    public AppAuthorityChecker createAppAuthorityChecker(AppDefinition def,
            Account account) {
        return new AppAuthorityCheckerImpl(def, account);
    }

    public AppAuthorityChecker createAppAuthorityChecker(Account account) {
        return new AppAuthorityCheckerImpl(account);
    }

    /**
     * Reverses deleteDefinition through the DAO with the acting user and the current time.
     */
    public void undeleteDefinition(AppDefinition def, Account user,
            ActionMessages message) throws SQLException {

        Date now = new Date();

        AppDAO dao = IMP.getInstance().getAppDao();
        dao.undeleteDefinition(def, user, now);

    }

}
