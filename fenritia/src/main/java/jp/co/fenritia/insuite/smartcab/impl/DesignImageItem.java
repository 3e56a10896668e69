/*
 * Manages a form item that shows a design image, either an uploaded file or a URL, with an
 * optional link and a display size. createInstance(form, block, element) reads the item from
 * definition XML and marshalizeItem writes it back. setProperties reads request parameters, keeps
 * width and height errors in validationMap for isValid, and moves images between per-session
 * temporary-file targets: the selector target TYPE_DESCRIPTOR, the working target FORMAL_IMAGE +
 * TYPE_DESCRIPTOR and the item's own target from getTarget. On commit, saveToForm copies the
 * working image into the item's target and may write a resized copy. copyFormItemHandler and
 * compressFormItemHandler then move the ".img" and ".dat" files between form directories or into a
 * ZIP.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.ImageUploadAction;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.ResizeImage;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.utils.ZipCompress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A static item: isStaticItem returns true, getFinderWorkerClass returns null and isSortable
 * returns false. The image is kept in files named after getTarget and not in database records.
 */
public class DesignImageItem extends AbstractFormItem {

    private static Log log = LogFactory.getLog(DesignImageItem.class);
    
    public static final String TYPE_DESCRIPTOR = "DesignImage";
    
    /**
     * Defaults to "file". isValid checks the URL only when the type is not "file", and the disk
     * handlers in copyFormItemHandler and compressFormItemHandler act only for "file".
     */
    private String type = "file";
    /**
     * 0 means no width was given: marshalizeItem then writes no width element, and saveToForm
     * replaces it with the image's own width.
     */
    private int width;
    /**
     * Raw text of the last width parameter. getStrWidth returns it only when bolWidth is false, so
     * invalid input is shown again as typed.
     */
    private String strWidth = null;
    /**
     * False after the last setProperties call failed to parse or range-check the width.
     */
    private boolean bolWidth = true;

    /**
     * Same meaning as width, but for the vertical size; 0 means no height was given.
     */
    private int height;
    /**
     * Raw text of the last height parameter, returned by getStrHeight only while bolHeight is
     * false.
     */
    private String strHeight = null;
    /**
     * False after the last setProperties call failed to parse or range-check the height.
     */
    private boolean bolHeight = true;

    /**
     * Image URL, used when the type is not "file"; it is written to the definition XML only.
     */
    private String url;
    /**
     * Optional link URL; isValid checks it only when it is not blank.
     */
    private String link;
    /**
     * Pixel size and client file name of the current image, or null until an image is loaded.
     * saveToForm reads its size, so setPropertiesOnCommit calls saveToForm only when it is set.
     */
    private DesignImageData data;
    /** 画像の最大横幅[px] */
    private static int maxWidth = ImageItem.getMaxWidth();
    /** 画像の最大縦幅[px] */
    private static int maxHeight = ImageItem.getMaxHeight();

    //画像が登録を許可されたサイズよりも大きいときのエラーメッセージ
    private static final String ERROR_TOO_LARGE_IMAGE =  "smartcab.item.Image.message.tooLargeImage";
    //数値であることのエラーメッセージ
    private static final String ERROR_NOT_INTEGER = "smartcab.item.Number.error.notInteger";
    //負数が許可されないことのエラーメッセージ
    private static final String ERROR_NUMBER_NOT_ALLOWED ="smartcab.item.FileFolder.message.negativeNumberIsNotAllowed";

    /**
     * Size errors from the latest setProperties call, keyed by message property.
     * setNumberValidationMessage always uses the key "size", so a height error replaces a width
     * error and at most one size message is reported.
     */
    private final Map<String, ActionMessage> validationMap = new HashMap<String, ActionMessage>();

    /**
     * Instances are made through the createInstance factories.
     */
    protected DesignImageItem() {
        // NOP
    }

    public static DesignImageItem createInstance() {
        return new DesignImageItem();
    }

    /**
     * Sets only the owning form and block; every other field keeps its default, for example type
     * "file".
     */
    public static DesignImageItem createInstance(SmartForm form, FormBlock block) {
        DesignImageItem item = createInstance();
        item.setForm(form);
        item.setBlock(block);
        return item;
    }

    /**
     * 定義ファイルからの読み込み
     */
    public static DesignImageItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
        // setCommonProperties runs before the null check, so a null element still yields an item
        // with the common properties set.
        DesignImageItem item = new DesignImageItem();

        item.setCommonProperties(form, block, itemElement);
        if (itemElement == null) {
            return item;
        }

        Node node;
        String nodeName;

        // Only element children are read and unknown names are skipped. Each field has its own
        // try, so one bad element is logged or skipped without losing the others.
        NodeList elements = itemElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                nodeName = node.getNodeName();

                if (nodeName.equals("type")) { // 画像タイプ
                    try {
                        item.setType(XmlTools.getTextContent(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("data")) { // 画像データ
                    try {
                        item.setData(DesignImageData.createInstance(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("url")) { // URL
                    try {
                        item.setUrl(XmlTools.getTextContent(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("width")) { // 横サイズ
                    // A width that getIntValue cannot parse is skipped silently: width stays 0 and
                    // getStrWidth returns "0".
                    try {
                        int intValue = XmlTools.getIntValue(node);
                        item.setWidth(intValue);
                        item.setStrWidth( String.valueOf(intValue));
                    } catch (NumberFormatException e) {
                    }
                } else if (nodeName.equals("height")) { // 縦サイズ
                    // A height that getIntValue cannot parse is skipped silently, leaving height
                    // at 0.
                    try {
                        int intValue = XmlTools.getIntValue(node);
                        item.setHeight(intValue);
                        item.setStrHeight( String.valueOf(intValue));
                    } catch (NumberFormatException e) {
                    }
                } else if (nodeName.equals("link")) { // リンクURL
                    try {
                        item.setLink(XmlTools.getTextContent(node));
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                }
            }
        }
        return item;
    }

    /**
     * DOMのアイテムエレメントを作り、設定する
     */
    @Override
    protected Element marshalizeItem(Document dom) throws Exception {

        // Starts from the element built by the superclass with the common properties; the
        // image-specific children are appended to it.
        Element itemElement = super.createItemElement(dom);

        if (type != null) { // 画像タイプ
            Element typeElement = dom.createElement("type");
            XmlTools.setTextContent(typeElement, type);
            itemElement.appendChild(typeElement);
        }
        if (data != null) { // 画像データ
            Element dataElement = data.marshalizeItemData(dom);
            itemElement.appendChild(dataElement);
        }
        if (url != null) { // URL
            Element urlElement = dom.createElement("url");
            XmlTools.setTextContent(urlElement, url);
            itemElement.appendChild(urlElement);
        }
        // Zero width and height are omitted, and reading leaves a missing size at 0, so an unset
        // size survives a write and read.
        if (width != 0) { // 横サイズ
            Element widthElement = dom.createElement("width");
            XmlTools.setTextContent(widthElement, String.valueOf(width));
            itemElement.appendChild(widthElement);
        }
        if (height != 0) { // 縦サイズ
            Element heightElement = dom.createElement("height");
            XmlTools.setTextContent(heightElement, String.valueOf(height));
            itemElement.appendChild(heightElement);
        }
        if (link != null) { // リンクURL
            Element linkElement = dom.createElement("link");
            XmlTools.setTextContent(linkElement, link);
            itemElement.appendChild(linkElement);
        }
        return itemElement;
    }

    /**
     * パラメータを設定する
     */
    @Override
    public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
        // Only non-null values replace the type, URL and link, so a request that lacks one of
        // these parameters keeps the current value.
        String strType = param.getParameter("imageType");
        if (strType != null) {
            setType(strType);
        }

        String strUrl = StringUtil.wtrim(param.getParameter("imageUrl"));
        if (strUrl != null) {
            setUrl(strUrl);
        }

        String strLink = StringUtil.wtrim(param.getParameter("imageLink"));
        if (strLink != null) {
            setLink(strLink);
        }

        // Errors and flags are reset first, so a size that was wrong in an earlier request is no
        // longer reported once it is valid or absent.
        validationMap.clear();
        bolWidth = true;
        bolHeight = true;
        strWidth = StringUtil.wtrim(param.getParameter("imageWidth"));
        if (strWidth != null) {
            try {
                // Accepts 1 to maxWidth. On a NumberValidationException the width keeps its
                // previous value, bolWidth becomes false and the reason is mapped to a message.
                setWidth(getIntParam(param, "imageWidth", 1 ,maxWidth));
            } catch (NumberValidationException nve) {
                bolWidth = false;
                setNumberValidationMessage(nve);
            }
        }

        strHeight = StringUtil.wtrim(param.getParameter("imageHeight"));
        if (strHeight != null) {
            try {
                // Accepts 1 to maxHeight, with the same failure handling as the width.
                setHeight(getIntParam(param, "imageHeight", 1, maxHeight));
            } catch (NumberValidationException nve) {
                bolHeight = false;
                setNumberValidationMessage(nve);
            }
        }

        try {
            SelectorBean selector = param.getSelector();
            // A commit event from the selector named TYPE_DESCRIPTOR loads the chosen image. Its
            // pixel size then replaces the width and height just parsed, for example 640 by 480
            // for a 640x480 image. Other selector commits reload data from the working target.
            if ("commit".equals(selector.getEvent())) {
                if (TYPE_DESCRIPTOR.equals(selector.getName())) { // selector画像が選択された
                    if (loadImageFromSelector(selector)) {
                        width = data.getWidth();
                        height = data.getHeight();
                    }
                } else {
                    data = loadDataFromTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
                }
            } else {
                String action = param.getParameter("action");
                // First display copies the item's stored image into the working target. A "commit"
                // action reloads data from that target. "deleteImage" and all other actions clear
                // both the selector and working targets; data itself is left unchanged.
                if (isFirstTime) {
                    loadFromForm();
                } else if ("commit".equals(action)) {
                    data = loadDataFromTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
                } else if ("deleteImage".equals(action)) {
                    clearTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
                    clearTarget(TYPE_DESCRIPTOR);
                } else if ("file".equals(type)) {
                    clearTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
                    clearTarget(TYPE_DESCRIPTOR);
                } else {
                    clearTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
                    clearTarget(TYPE_DESCRIPTOR);
                }
            }
        } catch (Exception e) {
            // Any failure while handling the image is logged and swallowed, so setProperties does
            // not throw.
            log.error(null, e);
        }
    }

    /**
     * Returns null when the target has no temporary file, and callers assign that null to data.
     */
    private DesignImageData loadDataFromTarget(String target) throws IOException {
        TemporaryFile tf = getTemporaryFile(target);
        if (tf != null) {
            // uploadFlag false keeps any existing ".rsz" resized file.
            return new DesignImageData(tf, false);
        }
        return null;
    }

    @Override
    public void setPropertiesOnCommit() {
        // getTarget depends on the id, so an item with id 0 would use target "i0"; saving is
        // skipped in that case and when there is no image data.
        if (data != null && getId() != 0) {
            try {
                saveToForm();
            } catch (Exception e) {
                log.error(null, e);
            }
        }
    }

    @Override
    public void copyFormItemHandler(SmartForm orgForm, SmartForm dstForm) throws SmartFormException {
        super.copyFormItemHandler(orgForm, dstForm);

        if ("file".equals(type)) {
            String orgDir = orgForm.getBaseDirectory();
            String dstDir = dstForm.getBaseDirectory();
            // The session temporary directory decides the direction. If the source form lives
            // there, the edited image is saved to the destination. If the destination lives there,
            // the stored image is loaded for editing. Otherwise the files are copied directly
            // between the two directories. Each failure is logged and rethrown as
            // SmartFormException.
            String tmpDir = this.getNormalizedTemDirectory();

            if (StringUtils.equals(orgDir, tmpDir)) {
                // 編集フォームをコピー→新規フォームに保存
                try {
                    this.saveToDisk(dstDir);
                } catch (Exception e) {
                    log.error(null, e);
                    throw new SmartFormException(e);
                }
            } else if (StringUtils.equals(dstDir, tmpDir)) {
                // フォームを編集 新規→編集
                try {
                    this.loadFromDisk(orgDir);
                } catch (Exception e) {
                    log.error(null, e);
                    throw new SmartFormException(e);
                }
            } else {
                // フォームをコピー
                try {
                    this.copyBetweenDisk(orgDir, dstDir);
                } catch (Exception e) {
                    log.error(null, e);
                    throw new SmartFormException(e);
                }
            }
        }
    }

    /**
     * アイテムの正当性を検証する
     */
    @Override
    public boolean isValid(ActionMessages messages) {

        boolean retValid = true;

        // Any stored size error makes the item invalid and adds its message.
        for (String key : validationMap.keySet()) {
            messages.add(key, validationMap.get(key));
            retValid = false;
        }

        // 未入力、未選択時のチェック(画像URLはDBに登録しない)
        if ((getUrl() == null || "".equals(getUrl())) && getData() == null) {
            messages.add("image", new ActionMessage("smartcab.error.item.Image.urlMustInput"));
            retValid = false;
        } else {
            // Reached when a URL is present or data is set, so URL mode with only uploaded data
            // still checks its possibly empty URL.
            if (!"file".equals(type) && !CABHelper.isValidURL(StringUtil.wtrim(getUrl()))) {
                retValid = false;
                messages.add("image", new ActionMessage("smartcab.error.item.Link.invalidUrl"));
            }
        }
        // The link is optional; it is checked only when it has non-blank text.
        if (StringUtils.isNotBlank(getLink()) && !CABHelper.isValidURL(StringUtil.wtrim(getLink()))) {
            retValid = false;
            messages.add("imageLink", new ActionMessage("smartcab.error.item.Link.invalidUrl"));
        }

        return retValid;
    }

    @Override
    public AbstractFormItemData createNewDataObject(SmartDatabase database) {
        DesignImageData data = new DesignImageData();
        // A null database gives database id 0; the record id comes from the new object's own
        // default.
        data.setSignature((database != null) ? database.getId() : 0L, data.getRecordId(), getId(),
                getDefId());
        return data;
    }

    /**
     * Always returns null, because this item takes no per-record value from the request.
     */
    @Override
    public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database,
            boolean isFirstTime) throws Exception {
        // No need to parse input parameters
        return null;
    }

    /**
     * ロードされた画像の実ファイル名を取得する
     *
     * @param dirname ベースディレクトリ名
     * @return 実ファイル名の配列
     *      1: jpg/png ファイル名
     *      2: 元ファイル ファイル名
     */
    private String[] getImageFilenameOnDisk(String dirname) {
        // Index 0 is the ".img" file written from the resized copy, and index 1 is the ".dat"
        // original. For example, id 12 in directory "/forms/a" gives "/forms/a/i12.img" and
        // "/forms/a/i12.dat" where the separator is "/".
        String[] fileNames = new String[2];
        fileNames[0] = dirname + File.separator + this.getTarget() + ".img";
        fileNames[1] = dirname + File.separator + this.getTarget() + ".dat";
        return fileNames;
    }

    /**
     * 画像ファイルをロードする
     */
    private void loadFromDisk(String orgDir) throws Exception {

        // data must be set, because its client file name is passed on; otherwise a
        // NullPointerException is thrown.
        String[] imageFilename = getImageFilenameOnDisk(orgDir);
        File imgFile = new File(imageFilename[0]);
        File datFile = new File(imageFilename[1]);

        String target = this.getTarget();
        Session session = SessionValidator.getRequestSession();
        UploadUtils uploadUtils = new UploadUtils(session, target);
        // The item's target is emptied first, so only the files from disk are registered under it.
        ImageUploadAction.clearTemporaryFiles(uploadUtils);
        try {
            // Registers the original together with the resized image. If the ".dat" file is
            // missing, only the ".img" file is registered.
            ImageUploadAction.putTemporaryFile(datFile, imgFile, data.getClientFilename(), uploadUtils);
        } catch (FileNotFoundException e) {
            if (log.isTraceEnabled()) {
                log.trace("'.dat' file is not found. use '.img' file instead.");
            }
            ImageUploadAction.putTemporaryFile(imgFile, data.getClientFilename(), uploadUtils);
        }
    }

    /**
     * 画像ファイルを保存する
     */
    private void saveToDisk(String dstDir) throws Exception {

        String target = this.getTarget();
        // Nothing is written unless the item's target is flagged as updated, so unchanged images
        // are left as they are in the destination.
        if (this.isFileUpdated(target)) {
            TemporaryFile tf = getTemporaryFile(target);

            if (tf != null) {

                String[] imageFilename = this.getImageFilenameOnDisk(dstDir);

                // コピー処理１(元ファイルから実ファイルへ)
                File orgFile = new File(tf.getAbsoluteFilename());

                // コピー処理２＊２(jpg/png→img)
                File rszFile = new File(tf.getAbsoluteFilename() + ".rsz");
                // With a resized copy present, the copy becomes ".img" and the original becomes
                // ".dat". Without one, only ".dat" is written and any ".img" already in dstDir
                // stays.
                if (rszFile.exists()) {
                    FileUtil.copyFile(rszFile.getAbsolutePath(), imageFilename[0]);
                    FileUtil.copyFile(orgFile.getAbsolutePath(), imageFilename[1]);
                } else {
                    FileUtil.copyFile(orgFile.getAbsolutePath(), imageFilename[1]);
                }
            }
        }
    }

    /**
     * 実ファイルをコピーする
     */
    private void copyBetweenDisk(String orgDir, String dstDir) throws Exception {

        String[] orgImageFilename = this.getImageFilenameOnDisk(orgDir);
        String[] dstImageFilename = this.getImageFilenameOnDisk(dstDir);

        // Copies both the ".img" and the ".dat" file; copyFileIfExists is used so a source that is
        // absent does not stop the other copy.
        for (int i = 0; i < orgImageFilename.length; i++) {
            FileUtil.copyFileIfExists(orgImageFilename[i], dstImageFilename[i]);
        }

    }

    /**
     * 正規化された一時ディレクトリを取得する
     */
    private String getNormalizedTemDirectory() {
        // Returns null without a request session; StringUtils.equals then matches only a null
        // directory.
        Session session = SessionValidator.getRequestSession();
        if (session == null) {
            return null;
        }
        // Going through a child path and taking its parent normalizes the path. On Unix, "/tmp/s/"
        // gives "/tmp/s//index.xml", which File reduces to "/tmp/s/index.xml", so the parent is
        // "/tmp/s". This lets it match getBaseDirectory textually.
        File dir = new File(session.getTemporaryDirname() + "/index.xml");
        return dir.getParent();
    }

    /**
     * セレクタから画像情報を読み込む。
     * @param selector
     * @return 更新されたらtrue
     */
    private boolean loadImageFromSelector(SelectorBean selector) throws Exception {
        boolean changed = false;

        // 画像のアップロード完了直後でない場合は何もしない
        if ("commit".equals(selector.getEvent())) {
            String target = selector.getName();
            TemporaryFile tmpf = getTemporaryFile(target);
            // Acts only when the selector's target has a file and is flagged as updated, so a
            // repeated commit without a new upload changes nothing.
            if (tmpf != null && isFileUpdated(target)) {
                // {target}の一時ファイルをFORMAL_IMAGE+{target}にコピー
                String absPath = tmpf.getAbsoluteFilename().replaceFirst(target, ImageUploadAction.FORMAL_IMAGE + target);
                FileUtil.copyFile(tmpf.getAbsoluteFilename(), absPath);
                FileUtil.copyFile(tmpf.getAbsoluteFilename().replaceFirst("\\.dat", ".cfn"), absPath.replaceFirst("\\.dat", ".cfn"));
                FileUtil.copyFile(tmpf.getAbsoluteFilename().replaceFirst("\\.dat", ".dat.thumb"), absPath.replaceFirst("\\.dat", ".dat.thumb"));

                // The working target is flagged so that saveToForm later sees a fresh image there.
                setFileUpdated(ImageUploadAction.FORMAL_IMAGE + target);

                // 画像情報を読み込む
                tmpf = getTemporaryFile(ImageUploadAction.FORMAL_IMAGE + target);
                // uploadFlag true deletes a stale ".rsz" left from an earlier resize.
                DesignImageData data = new DesignImageData(tmpf, true);
                if (data != null){
                    this.data = data;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * 一時ファイルをクリアする
     * 
     * @param target
     * @throws IOException
     */
    private void clearTarget(String target) throws IOException {
        // UploadUtils is created per call; the files and flags live in the session, keyed by
        // target.
        Session session = SessionValidator.getRequestSession();
        UploadUtils uploadUtils = new UploadUtils(session, target);
        ImageUploadAction.clearTemporaryFiles(uploadUtils);
    }

    /**
     * アップロードされた一時ファイルを取得する。
     * 
     * @param target
     * @return
     */
    private TemporaryFile getTemporaryFile(String target) throws IOException {
        // Only the first temporary file is used; the result is null when the target has none.
        Session session = SessionValidator.getRequestSession();
        UploadUtils uploadUtils = new UploadUtils(session, target);

        TemporaryFile tmpf = null;
        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles();
        if (tmpFiles != null && tmpFiles.size() > 0) {
            tmpf = tmpFiles.get(0);
        }
        return tmpf;
    }

    private boolean isFileUpdated(String target) throws IOException {
        Session session = SessionValidator.getRequestSession();
        UploadUtils uploadUtils = new UploadUtils(session, target);
        return uploadUtils.getUpdateFlag();
    }

    private void setFileUpdated(String target) throws IOException {
        Session session = SessionValidator.getRequestSession();
        UploadUtils uploadUtils = new UploadUtils(session, target);
        uploadUtils.setUpdateFlag();
    }

    /**
     * For example, id 12 gives "i12". This string names both the session upload target and the
     * ".img" and ".dat" files on disk.
     */
    public String getTarget() {
        return "i" + getId();
    }

    /**
     * このアイテムの型を表す文字列を取得する。
     * 
     * @return
     */
    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * ファインダ
     */
    @Override
    protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
        return null;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public DesignImageData getData() {
        return data;
    }

    public void setData(DesignImageData data) {
        this.data = data;
    }

    /**
     * 項目値のみを保持して、データベースレコードとして保存されないアイテムであることを示す。
     * 
     * @return
     */
    @Override
    public boolean isStaticItem() {
        return true;
    }

    /**
     * フォームより画像情報を読み込む
     */
    private void loadFromForm() throws Exception {
        // selectorに選択された画像は一旦ワークにクリア
        clearTarget(TYPE_DESCRIPTOR);
        // Both the selector and working targets are emptied before the stored image is copied in,
        // so no earlier selection survives into a new editing session.
        clearTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);

        // selectorのターゲットに情報を設定
        this.copyTarget(getTarget(), ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
    }

    /**
     * ターゲットの一時ファイル情報をコピーする
     *
     * @param srcTarget コピー元ターゲット
     * @param dstTarget コピー先ターゲット
     * @return true/false
     */
    private boolean copyTarget(String srcTarget, String dstTarget) throws Exception {
        // Registers the source target's first file under the destination target, with the same
        // client file name, and flags the destination as updated. It returns false when the source
        // has no file. The destination is not cleared first.
        boolean updated = false;

        // アップロードされたファイル情報を取得
        TemporaryFile srcTf = getTemporaryFile(srcTarget);

        if (srcTf != null) {
            // selectorに情報を設定する
            Session session = SessionValidator.getRequestSession();
            UploadUtils uploadUtils = new UploadUtils(session, dstTarget);

            ImageUploadAction.putTemporaryFile(new File(srcTf.getAbsoluteFilename()),
                    srcTf.getClientFilename(), uploadUtils);
            uploadUtils.setUpdateFlag();
            updated = true;
        }
        return updated;
    }

    /**
     * 画像と画像情報をフォームに保存する
     */
    private void saveToForm() throws Exception {
        TemporaryFile tf;

        // selectorの情報があれば画像をコピー
        tf = getTemporaryFile(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
        if (tf != null) {
            if (isFileUpdated(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR)) {
                String absPath = tf.getAbsoluteFilename();
                File file = new File(absPath);

                if (file.exists()) {
                    Session session = SessionValidator.getRequestSession();
                    UploadUtils uploadUtils = new UploadUtils(session, getTarget());
                    // Old files under the item's target are removed first, so the new image
                    // becomes its first temporary file.
                    uploadUtils.clearTemporaryFiles();
                    ImageUploadAction.putTemporaryFile(file, tf.getClientFilename(), uploadUtils);
                    uploadUtils.setUpdateFlag();
                }
            }

            // selectorはワークにクリア
            clearTarget(ImageUploadAction.FORMAL_IMAGE + TYPE_DESCRIPTOR);
        }

        // 縦サイズ横サイズの指定がない場合は画像データのサイズを使う
        if (height <= 0) {
            height = data.height;
        }
        if (width <= 0) {
            width = data.width;
        }

        // 保存する画像をコピー
        tf = getTemporaryFile(getTarget());
        // The resize source is the temporary file name plus ".img" and the output is the name plus
        // ".rsz"; saveToDisk later looks for that ".rsz" file.
        if (tf != null) {
            // 縮小コピー
            String absPath = tf.getAbsoluteFilename() + ".img";
            String resizedFilename = tf.getAbsoluteFilename() + ".rsz";
            if (needResize()) {
                String clientFilename = tf.getClientFilename();
                String ext = null;
                int lastPeriod = clientFilename.lastIndexOf(".");
                // The extension is taken after the last period only when something follows it.
                // "photo.PNG" gives "PNG", while "photo." or "photo" gives null.
                if (lastPeriod != -1 && lastPeriod < clientFilename.length() - 1) {
                    ext = clientFilename.substring(lastPeriod + 1);
                }

                String type = ResizeImage.getType(ext);
                ResizeImage.resize(absPath, type, resizedFilename, width, height, false);

            } else {
                File resizedFile = new File(resizedFilename);
                if (resizedFile.exists()) {
                    // Removing a stale resized file makes saveToDisk copy only the original.
                    resizedFile.delete();  // サイズが元画像と同じ場合はrszファイルを消す
                }
            }
        }
    }

    private boolean needResize() {
        boolean needResize = false;
        // Resizing is needed only when data is set, both sizes are nonzero and either differs from
        // the image. For example, 400x300 against an 800x600 image gives true, and 800x600 gives
        // false.
        if (data != null && width != 0 && height != 0) {
            if (data.getWidth() != width || data.getHeight() != height) {
                needResize = true;
            }
        }
        return needResize;
    }

    /**
     * デザインタブの画像情報を入れるクラス
     */
    public static class DesignImageData extends AbstractFormItemData {

        private static final long serialVersionUID = -2418370005626153084L;

        private static Log log = LogFactory.getLog(DesignImageData.class);

        /**
         * Set from the temporary file by the public constructor or from the "clientFilename"
         * element; loadFromDisk passes it on when registering files.
         */
        private String clientFilename = null;
        private int width;
        private int height;
        /**
         * absolutePath and target are only set through their setters; neither constructor assigns
         * them.
         */
        private String absolutePath;
        private String target;

        protected DesignImageData() {
        }

        /**
         * コンストラクタ
         * @param tf 一時ファイル
         * @param uploadFlag trueのときは既存のリサイズファイルを削除する
         */
        public DesignImageData(TemporaryFile tf, boolean uploadFlag) throws IOException {
            String absPath;
            String rszPath = null;
            
            // Both branches read the same file; the flag only decides whether an existing ".rsz"
            // beside it is deleted first.
            if (uploadFlag) {
                absPath = tf.getAbsoluteFilename();
                rszPath = absPath + ".rsz";
                File rszFile = new File(rszPath);
                if (rszFile.exists()) {
                    rszFile.delete();
                }
                
            } else {
                absPath = tf.getAbsoluteFilename();                
            }

            BufferedImage img = ImageUtil.getImage(absPath);

            this.width = img.getWidth();
            this.height = img.getHeight();
            this.clientFilename = tf.getClientFilename();
        }

        public String getClientFilename() {
            return clientFilename;
        }

        public void setClientFilename(String clientFilename) {
            this.clientFilename = clientFilename;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public String getAbsolutePath() {
            return absolutePath;
        }

        protected void setAbsolutePath(String absolutePath) {
            this.absolutePath = absolutePath;
        }

        /**
         * DOMのアイテムデータエレメントを作り、設定する
         */
        public Element marshalizeItemData(Document dom) throws IOException {

            // Sizes of 0 are omitted, mirroring createInstance, which leaves a missing size at 0.
            Element dataElement = dom.createElement("data");

            if (clientFilename != null) { // 元ファイル名
                Element clientFilenameElement = dom.createElement("clientFilename");
                XmlTools.setTextContent(clientFilenameElement, clientFilename);
                dataElement.appendChild(clientFilenameElement);
            }
            if (width != 0) { // 横サイズ
                Element widthElement = dom.createElement("width");
                XmlTools.setTextContent(widthElement, String.valueOf(getWidth()));
                dataElement.appendChild(widthElement);
            }
            if (height != 0) { // 縦サイズ
                Element heightElement = dom.createElement("height");
                XmlTools.setTextContent(heightElement, String.valueOf(getHeight()));
                dataElement.appendChild(heightElement);
            }

            return dataElement;
        }

        /**
         * DOMのデータエレメントから画像データを新たに作り、設定する
         */
        public static DesignImageData createInstance(Node dataElement) {
            // Unknown children are ignored, and sizes that cannot be parsed are skipped and stay
            // 0.
            DesignImageData data = new DesignImageData();

            Node node;
            String nodeName;

            // ノードの処理
            NodeList elements = dataElement.getChildNodes();
            for (int i = 0; i < elements.getLength(); i++) {
                node = elements.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    nodeName = node.getNodeName();

                    if (nodeName.equals("clientFilename")) { // 元ファイル名
                        try {
                            data.setClientFilename(XmlTools.getTextContent(node));
                        } catch (Exception e) {
                            log.error(null, e);
                        }

                    } else if (nodeName.equals("width")) { // 横サイズ
                        try {
                            data.setWidth(XmlTools.getIntValue(node));
                        } catch (NumberFormatException e) {
                        }
                    } else if (nodeName.equals("height")) { // 縦サイズ
                        try {
                            data.setHeight(XmlTools.getIntValue(node));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            return data;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        /**
         * clear, _load and set are empty because this data is never stored in the database.
         */
        @Override
        public void clear() {
        }

        @Override
        protected void _load(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,
                Account loadAccount) throws Exception {
        }

        /**
         * Reports success without writing anything.
         */
        @Override
        protected boolean _save(DatabaseSession db, SmartDatabaseImpl database, FormItem formItem,
                Account updAccount, Date updDate) throws Exception {
            return true;
        }

        @Override
        public void set(
                DatabaseSession db,
                SmartDatabaseImpl database,
                FormItem formItem,
                List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> table) throws Exception{
        }
    }

    @Override
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        // The cast relies on createFormItem returning a DesignImageItem for this class.
        FormItem _item = super.createFormItem(form, block);
        DesignImageItem item = (DesignImageItem)_item;

        // 画像情報をコピー
        item.setId(newItemId);
        item.setLink(this.getLink());
        item.setType(this.getType());
        item.setUrl(this.getUrl());

        item.setWidth(this.getWidth());
        // The size text is rebuilt from the numbers, so invalid text typed into the source item is
        // not carried over.
        item.setStrWidth(String.valueOf(this.getWidth()));
        item.setHeight(this.getHeight());
        item.setStrHeight(String.valueOf(this.getHeight()));
        // The clone and the source share the same DesignImageData instance.
        item.setData(this.getData());

        // 一時ファイルをコピー
        this.copyImageData(item);

        return item;
    }

    /**
     * 一時ファイルをコピーする
     */
    private boolean copyImageData(DesignImageItem item) {

        // Registers this item's image under the clone's own target, for example from "i12" to
        // "i30".
        try {
            this.copyTarget(this.getTarget(), item.getTarget());

        } catch (Exception e1) {
            // Any failure is swallowed and reported only as false.
            return false;
        }

        return true;
    }

    public String getStrHeight() {
        // While the last height parsed correctly the number is shown; after a failure the raw
        // input is returned instead.
        if (bolHeight) {
            return String.valueOf(height );
        }
        return strHeight;
    }

    public void setStrHeight(String strHeight) {
        this.strHeight = strHeight;
    }

    public String getStrWidth() {
        // While the last width parsed correctly the number is shown; after a failure the raw input
        // is returned instead.
        if (bolWidth) {
            return String.valueOf( width);
        }
        return strWidth;
    }

    public void setStrWidth(String strWidth) {
        this.strWidth = strWidth;
    }
    
    /**
     * バリデーションエラーのメッセージを設定する
     * @param nve 例外オブジェクト
     */
    private void setNumberValidationMessage(NumberValidationException nve) {
        // Each reason maps to one message under the key "size". NOT_A_NUMBER and
        // NOT_INTEGER_NUMBER share the same message, and a reason not listed adds nothing.
        if (NumberValidationException.Reason.NOT_A_NUMBER == nve.getReason()) {
            validationMap.put("size", new ActionMessage(ERROR_NOT_INTEGER));
        }
        
        if (NumberValidationException.Reason.TOO_SMALL == nve.getReason()) {
            validationMap.put("size", new ActionMessage(ERROR_NUMBER_NOT_ALLOWED));
        }

        if (NumberValidationException.Reason.TOO_LARGE == nve.getReason()) {
            // The too-large message always receives both maxWidth and maxHeight, whichever
            // dimension failed.
            validationMap.put("size", new ActionMessage(ERROR_TOO_LARGE_IMAGE, 
                    new Integer(maxWidth), new Integer(maxHeight)));
        }
        
        if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == nve.getReason()) {
            validationMap.put("size", new ActionMessage(ERROR_NOT_INTEGER));
        }
    }

    /**
     * アイテムを圧縮する
     *
     * @param zip   ZIPツール
     * @param form  フォーム
     * @throws SmartCabinetException
     * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#compressFormItemHandler(
     *      jp.co.fenritia.insuite.system.utils.ZipCompress,
     *      jp.co.fenritia.insuite.smartcab.SmartForm)
     */
    @Override
    public void compressFormItemHandler(ZipCompress zip, SmartForm form) throws SmartCabinetException {

        // Common item data is archived first; only file-mode items add image files.
        super.compressFormItemHandler(zip, form);

        if ("file".equals(type)) {

            String baseDir = form.getBaseDirectory();
            String[] imageFilename = getImageFilenameOnDisk(baseDir);
            File imgFile = new File(imageFilename[0]);
            File datFile = new File(imageFilename[1]);

            // 画像リサイズファイルをアーカイブする
            try {
                // Each file is added only if it exists, under a name based on the target, such as
                // "i12.img" and "i12.dat". Any failure is logged and rethrown as
                // SmartCabinetException.
                if (imgFile.exists()) {
                    zip.add(FileUtil.getSafeFile(imgFile), this.getTarget() + ".img");
                }
                if (datFile.exists()) {
                    zip.add(FileUtil.getSafeFile(datFile), this.getTarget() + ".dat");
                }

            } catch (Exception e) {
                log.error(null, e);
                throw new SmartCabinetException(e);
            }
        }
    }

}
