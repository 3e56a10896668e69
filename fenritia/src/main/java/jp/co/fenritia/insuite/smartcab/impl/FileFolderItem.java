/*
 * Defines the attachment form item: its limits on file count, per-file size and total size, its
 * accepted file types, sort order and drag-and-drop display flags. These settings are read from
 * the form XML by setPropertiesFromXml or from the form editor's HTTP parameters by setProperties,
 * written back by marshalizeItem, and checked by isValid. At entry time, parseHttpFormParameters
 * rebuilds a FileFolderData from the temporary files that UploadUtils keeps in the session under
 * the key from getTransactionHtmlFormName, then validates it against those limits. On "postLoad",
 * catchDatabaseEvent fills that same session key with the saved files, so editing starts from the
 * stored attachments. setProperties collects input errors into userInputErrors, which isValid
 * reports, so isValid must run after setProperties. The list of selectable file types is built
 * once from system configuration and shared by all instances.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.helper.FileFolderUtil;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.action.SessionHandlerBean;
import jp.co.fenritia.insuite.smartcab.action.SetToSessionHandler;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.utils.FileUploadUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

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
 * File folder (attachment) form item.
 */
public class FileFolderItem extends AbstractFormItem implements SetToSessionHandler.SetToSessionHandlerListener2 {

    /**
     * Shared logger; configuration read failures in this class are logged with a null message and
     * the exception.
     */
    private static Log log = LogFactory.getLog(FileFolderItem.class);

    /**
     * システム設定のキー名 ドラッグアンドドロップファイルアップロードを デフォルトで有効にするか設定する(true, false) 値の指定がない場合はfalse
     */
    private static final String CONF_FILEUPLOAD_DND_ENABLE_DEFAULT = "hibiki.brd.fileUpload.dnd.enable.default";

    /**
     * システム設定のキー名 一時ファイルを扱う前にテンポラリディレクトリにdotfileを作成し、NFS上のファイル状態を更新するかどうか(true, false)
     * 値の指定がない場合はtrue
     */
    public static final String CONF_ENABLE_NFS_REFRESH = "hibiki.brd.fileUpload.refreshNfs.enable";

    /**
     * 種別名
     */
    public static final String TYPE_DESCRIPTOR = "FileFolder";

    /**
     * Maximum number of attached files; 0 means no limit, since parseHttpFormParameters checks the
     * count only when this is positive and toJSONObject sends MAX_SELECT instead.
     */
    private int maxSelect = 0;

    /**
     * Text the editor entered for the file count, kept beside the parsed number so it can be
     * written to XML and redisplayed even when it failed to parse.
     */
    private String strMaxSelect = null;

    // 最大ファイルサイズの数値
    private long maxFileSizeVal = 0;

    // 画面入力された最大ファイルサイズ文字列
    private String maxFileSize = "";

    // 最大合計ファイルサイズ
    private Long maxTotalFileSize = null;

    /**
     * Text entered for the total size limit; marshalizeItem writes it only together with a
     * non-null maxTotalFileSize.
     */
    private String strMaxTotalFileSize = null;

    // ボタンキャプション
    private String buttonCaption = null;

    /**
     * Holds "all" or the editor's selection marker; while it is null, getStrSelectType derives it
     * from acceptableFileTypes.
     */
    private String strSelectType = null;

    // ファイルソート指定フラグ
    private boolean sortByFileName = false;

    // ファイルソート昇順・降順フラグ
    private boolean ascendingOrder = true;

    /** ドラッグアンドドロップ領域を表示しドラッグアンドドロップによるファイルアップロードを利用するかどうか */
    private boolean dndEnabled = false;
    /** ドラッグアンドドロップ領域を常に表示するかどうか */
    private boolean alwaysDisplayDropArea = false;
    /** 「ファイルを添付」ボタンを表示するかどうか */
    private boolean showFileAttachmentButton = true;

    public void setSortByFileName(final boolean sortByFileName) {
        this.sortByFileName = sortByFileName;
    }

    public boolean isSortByFileName() {
        return sortByFileName;
    }

    // ソート順
    public void setAscendingOrder(final boolean ascendingOrder) {
        this.ascendingOrder = ascendingOrder;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    /**
     * BRD表示用にフィールドの属性を String として渡す
     */
    public String getSortOrder() {
        // Builds the two-flag string that setProperties reads back from the "sortOrder" parameter:
        // the first digit is sort-by-name and the second is ascending, so name sorting in
        // descending order gives "1,0".
        String sortOrder = "";

        if (isSortByFileName()) {
            sortOrder += "1";
        } else {
            sortOrder += "0";
        }

        if (isAscendingOrder()) {
            sortOrder += ",1";
        } else {
            sortOrder += ",0";
        }

        return sortOrder;
    }

    /**
     * Type names matching AcceptableFileType.getType that the item accepts; an empty list means
     * every type is accepted. The field is final, so setters and clones refill it rather than
     * replace it.
     */
    private final List<String> acceptableFileTypes = new ArrayList<String>();

    /**
     * 指定した拡張子を受け付ける.
     */
    public static class AcceptableFileType {

        private String resourceKey = null;
        private String resourceBundle = null;
        private String type = null;
        /**
         * A TreeSet keeps extensions sorted and unique, so listings are alphabetical whatever
         * order addExtension was called in.
         */
        private final Set<String> extensionSet = new TreeSet<String>();

        public AcceptableFileType(final String type, final String resourceKey,
                final String resourceBundle) {
            this.setType(type);
            this.setResourceKey(resourceKey);
            this.setResourceBundle(resourceBundle);
        }

        public String getResourceBundle() {
            return resourceBundle;
        }

        public void setResourceBundle(final String resourceBundle) {
            this.resourceBundle = resourceBundle;
        }

        public String getResourceKey() {
            return resourceKey;
        }

        public void setResourceKey(final String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getType() {
            return type;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public Set<String> getExtensionSet() {
            return extensionSet;
        }

        /**
         * Returns this so calls can be chained, as the image type does.
         */
        public AcceptableFileType addExtension(final String ext) {
            extensionSet.add(ext);
            return this;
        }

        public String getExtensionList() {
            // Initial capacity assumes about five characters per extension, such as ".xls, ".
            final StringBuilder sb = new StringBuilder(extensionSet.size() * 5);
            for (final String s : extensionSet) {
                sb.append('.');
                sb.append(s);
                sb.append(", ");
            }
            // Drops the trailing ", " left by the loop; for Word with the 2007 formats enabled
            // this yields ".doc, .docm, .docx".
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        }
    }

    // プルダウンの選択肢です．
    private static volatile List<AcceptableFileType> acceptableFileTypeList = null;

    // ////////////////////////////////
    // XML item element node names
    // ////////////////////////////////
    private static final String ELM_MAX_SELECT = "max-select";

    private static final String ELM_MAX_SELECT_STR = "max-select-str";

    private static final String ELM_MAX_FILE_SIZE = "max-file-size";

    private static final String ELM_MAX_FILE_SIZE_VAL = "max-file-size-val";

    private static final String ELM_SORT_BY_FILENAME = "sort-by-filename";

    private static final String ELM_ASCENDING_ORDER = "ascending_order";

    private static final String ELM_MAX_TOTAL_SIZE = "max-total-size";

    private static final String ELM_MAX_TOTAL_SIZE_STR = "max-total-size-str";

    private static final String ELM_BUTTON_CAPTION = "button-caption";

    private static final String ELM_ACCEPTABLE_FILE_TYPES = "acceptable-file-types";

    private static final String ELM_DND_ENABLED = "dnd-enabled";

    private static final String ELM_ALWAYS_DISPLAY_DROP_AREA = "always-display-drop-area";

    private static final String ELM_SHOW_FILE_ATTACHMENT_BUTTON = "show-file-attachment-button";

    private static final String CONF_MAX_FILES = "cab.file-folder.max-select-files";

    private static final String CONF_MAX_FILE_SIZE = "cab.file-folder.max-file-size";

    private static final String CONF_MAX_TOTAL_SIZE = "cab.file-folder.max-total-size";

    /**
     * Upper bound accepted by setMaxSelectProperties, and the count sent to the client when
     * maxSelect is 0.
     */
    public static final int MAX_SELECT = 1024;

    /**
     * 100 GiB, that is 107,374,182,400; total limits above this are rejected in
     * setMaxTotalSizeProperties.
     */
    private static final long MAX_TOTAL_FILE_SIZE = 100L * 1024 * 1024 * 1024;

    /**
     * Request attribute under which parseHttpFormParameters keeps one FileFolderUtil per request.
     */
    public static final String REQ_FILEFOLDER_UTIL = "fileFolderUtil";

    public List<AcceptableFileType> getAcceptableFileTypeList() {

        // Double-checked locking: the field is volatile and is assigned only after the full list
        // is built, so a thread passing the unsynchronized check never sees a half-filled list.
        if (acceptableFileTypeList == null) {
            synchronized (FileFolderItem.class) {
                if (acceptableFileTypeList == null) {
                    // This local list shadows the static field while it is filled; the static
                    // field is assigned explicitly at the end.
                    final List<AcceptableFileType> acceptableFileTypeList = new ArrayList<AcceptableFileType>();

                    final Configuration config = Application
                            .getHibikiApplication().getSystemDefault();

                    // Both flags start as true and stay true if reading the configuration throws,
                    // because that exception is only logged.
                    boolean acceptOffice2007 = true;
					boolean acceptPPTSlideShow = true;
                    try {
                        acceptOffice2007 = config.getBoolean(
                                "cab.file-folder.acceptable-file-types.ms-office-2007",
                                true);
						acceptPPTSlideShow = config.getBoolean(
                                "cab.file-folder.acceptable-file-types.pps",
                                true);
                    } catch (final Exception e) {
                        log.error(null, e);
                    }

                    // TXTファイル
                    AcceptableFileType txt = new AcceptableFileType("TXT",
                            "smartcab.item.FileFolder.acceptableExtensions.TXT",
                            "CAB");
                    txt.addExtension("txt");
                    acceptableFileTypeList.add(txt);

                    // CSVファイル
                    AcceptableFileType csv = new AcceptableFileType("CSV",
                            "smartcab.item.FileFolder.acceptableExtensions.CSV",
                            "CAB");
                    csv.addExtension("csv");
                    acceptableFileTypeList.add(csv);

                    // Wordファイル
                    AcceptableFileType word = new AcceptableFileType("Word",
                            "smartcab.item.FileFolder.acceptableExtensions.Word",
                            "CAB");
                    word.addExtension("doc");
                    // With acceptOffice2007 false, Word accepts only "doc"; the same flag gates
                    // the newer Excel and PowerPoint extensions.
                    if (acceptOffice2007) {
                        word.addExtension("docx");
                        word.addExtension("docm");
                    }
                    acceptableFileTypeList.add(word);

                    // Excelファイル
                    AcceptableFileType excel = new AcceptableFileType("Excel",
                            "smartcab.item.FileFolder.acceptableExtensions.Excel",
                            "CAB");
                    excel.addExtension("xls");
                    if (acceptOffice2007) {
                        excel.addExtension("xlsx");
                        excel.addExtension("xlsm");
                        excel.addExtension("xlsb");
                    }
                    acceptableFileTypeList.add(excel);

                    // PowerPointファイル
                    AcceptableFileType ppt = new AcceptableFileType("PowerPoint",
                            "smartcab.item.FileFolder.acceptableExtensions.PowerPoint",
                            "CAB");
                    ppt.addExtension("ppt");
                    if (acceptOffice2007) {
                        ppt.addExtension("pptx");
                        ppt.addExtension("pptm");
                    }
					// Slide-show extensions need acceptPPTSlideShow; "ppsx" and "ppsm" also need
					// acceptOffice2007.
					if (acceptPPTSlideShow) {
						ppt.addExtension("pps");
						if (acceptOffice2007) {
							ppt.addExtension("ppsx");
							ppt.addExtension("ppsm");
						}
					}
                    acceptableFileTypeList.add(ppt);

                    // PDFファイル
                    AcceptableFileType pdf = new AcceptableFileType("PDF",
                            "smartcab.item.FileFolder.acceptableExtensions.PDF",
                            "CAB");
                    pdf.addExtension("pdf");
                    acceptableFileTypeList.add(pdf);

                    // 画像ファイル
                    AcceptableFileType image = new AcceptableFileType("Image",
                            "smartcab.item.FileFolder.acceptableExtensions.Image",
                            "CAB");
                    image.addExtension("gif").addExtension("png")
                            .addExtension("jpg").addExtension("jpeg")
                            .addExtension("bmp");
                    acceptableFileTypeList.add(image);
                    // Publishes the finished list; configuration is read only on this first build,
                    // so later configuration changes are not picked up.
                    FileFolderItem.acceptableFileTypeList = acceptableFileTypeList;
                }
            }
        }
        // Returns the static field, because the local list is out of scope here.
        return acceptableFileTypeList;
    }

    private final HibikiMessageTool msgTool = new HibikiMessageTool();

    public static FileFolderItem createInstance() {
        return new FileFolderItem();
    }

    /**
     * フォームのXMLから生成するファクトリメソッドです
     *
     * @param form
     * @param block
     * @param itemElement
     *            form item element
     */
    public static FileFolderItem createInstance(final SmartForm form,
            final FormBlock block, final Element itemElement) {
        FileFolderItem item = new FileFolderItem();
        // The constructor has already applied system defaults; values from the XML override them.
        item.setPropertiesFromXml(form, block, itemElement);
        return item;
    }

    protected void setPropertiesFromXml(final SmartForm form,
            final FormBlock block, final Element itemElement) {
        // Common item properties are set first, even when itemElement is null.
        this.setCommonProperties(form, block, itemElement);
        // With no element, the constructor defaults stay in place, including the configured
        // drag-and-drop default.
        if (itemElement == null) {
            return;
        }

        // Records which of the three display flags appeared, so that absent ones get fixed values
        // after the loop.
        boolean dndEnabledDefined = false;
        boolean alwaysDisplayDropAreaDefined = false;
        boolean showFileAttachmentButtonDefined = false;

        final NodeList elements = itemElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            final Node node = elements.item(i);
            // Skips text and comment nodes between elements.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final String nodeName = node.getNodeName();
            // Each child is matched against every known name on its own; unknown element names are
            // ignored.
            if (ELM_MAX_SELECT.equals(nodeName)) {
                this.setMaxSelect(XmlTools.getIntValue(node));
            }
            if (ELM_MAX_SELECT_STR.equals(nodeName)) {
                this.setStrMaxSelect(XmlTools.getTextContent(node));
            }
            if (ELM_MAX_FILE_SIZE.equals(nodeName)) {
                this.setMaxFileSize(XmlTools.getTextContent(node));
            }
            if (ELM_MAX_FILE_SIZE_VAL.equals(nodeName)) {
                this.setMaxFileSizeVal(XmlTools.getLongObjectValue(node));
            }
            if (ELM_SORT_BY_FILENAME.equals(nodeName)) {
                this.setSortByFileName(XmlTools.getBooleanValue(node, true));
            }
            if (ELM_ASCENDING_ORDER.equals(nodeName)) {
                this.setAscendingOrder(XmlTools.getBooleanValue(node, true));
            }
            if (ELM_MAX_TOTAL_SIZE.equals(nodeName)) {
                this.setMaxTotalFileSize(XmlTools.getLongObjectValue(node));
            }
            if (ELM_MAX_TOTAL_SIZE_STR.equals(nodeName)) {
                this.setStrMaxTotalFileSize(XmlTools.getTextContent(node));
            }
            if (ELM_BUTTON_CAPTION.equals(nodeName)) {
                this.setButtonCaption(XmlTools.getTextContent(node));
            }
            if (ELM_ACCEPTABLE_FILE_TYPES.equals(nodeName)) {
                // Comma-separated type names, for example "Word,PDF".
                this.parseAndSetAcceptableFileTypes(XmlTools.getTextContent(node));
            }
            if (ELM_DND_ENABLED.equals(nodeName)) {
                dndEnabledDefined = true;
                this.setDndEnabled(XmlTools.getBooleanValue(node, false));
            }
            if (ELM_ALWAYS_DISPLAY_DROP_AREA.equals(nodeName)) {
                alwaysDisplayDropAreaDefined = true;
                this.setAlwaysDisplayDropArea(XmlTools.getBooleanValue(node,
                        false));
            }
            if (ELM_SHOW_FILE_ATTACHMENT_BUTTON.equals(nodeName)) {
                showFileAttachmentButtonDefined = true;
                this.setShowFileAttachmentButton(XmlTools.getBooleanValue(node,
                        true));
            }
        }

        // An absent element means false even when the system default enabled drag-and-drop,
        // because this overwrites the value set in the constructor.
        if (!dndEnabledDefined) {
            // 移行前フォームか、フォーム設定で値指定がなかった場合
            this.dndEnabled = false;
        }

        if (!alwaysDisplayDropAreaDefined) {
            // 移行前フォームか、フォーム設定で値指定がなかった場合
            this.alwaysDisplayDropArea = false;
        }

        if (!showFileAttachmentButtonDefined) {
            // 移行前フォームか、フォーム設定で値指定がなかった場合
            this.showFileAttachmentButton = true;
        }
    }

    protected FileFolderItem() {
        // Reads system defaults for the limits and the drag-and-drop flag; with no system
        // configuration the field initializers remain, so there are no limits and drag-and-drop is
        // off.
        Configuration systemDefault = Application.getHibikiApplication()
                .getSystemDefault();

        if (systemDefault != null) {
            setDefaultMaxFiles(systemDefault);
            // Only the text form of the per-file limit is set here; maxFileSizeVal, which
            // parseHttpFormParameters checks, stays 0 until the XML or the editor sets it.
            setDefaultMaxSize(systemDefault);
            setDefaultTotalMax(systemDefault);
            setDefaultDndEnabled(systemDefault);
        }
    }

    private void setDefaultTotalMax(Configuration systemDefault) {
        try {
            String strMaxTotal = null;
            strMaxTotal = systemDefault.getString(CONF_MAX_TOTAL_SIZE);
            // An empty or missing value leaves the total limit null, meaning no limit; text that
            // is not a number throws inside new Long, which is logged and clears the limit.
            if (strMaxTotal != null && strMaxTotal.length() > 0) {
                this.maxTotalFileSize = new Long(strMaxTotal);
            }
        } catch (Exception e) {
            log.error(null, e);
            this.maxTotalFileSize = null;
        }
    }

    private void setDefaultMaxSize(Configuration systemDefault) {
        try {
            String maxSize = null;
            maxSize = systemDefault.getString(CONF_MAX_FILE_SIZE);
            // Stored as text only; it is not parsed into maxFileSizeVal here.
            if (maxSize != null) {
                this.maxFileSize = maxSize;
            }
        } catch (Exception e) {
            log.error(null, e);
            this.maxFileSize = "";
        }
    }

    private void setDefaultMaxFiles(Configuration systemDefault) {
        try {
            Integer defaultMaxSelectFiles = null;
            defaultMaxSelectFiles = systemDefault.getInteger(CONF_MAX_FILES);

            // strMaxSelect is set together with the number so the editor shows the default; on
            // failure only the number is reset.
            if (defaultMaxSelectFiles != null) {
                this.maxSelect = defaultMaxSelectFiles;
                this.strMaxSelect = defaultMaxSelectFiles.toString();
            }

        } catch (Exception e) {
            log.error(null, e);
            this.maxSelect = 0;
        }
    }

    private void setDefaultDndEnabled(Configuration systemDefault) {
        try {
            // A missing key yields false.
            this.dndEnabled = systemDefault.getBoolean(
                    CONF_FILEUPLOAD_DND_ENABLE_DEFAULT, false);
        } catch (Exception e) {
            log.error(null, e);
            this.dndEnabled = false;
        }
    }

    @Override
    public AbstractFormItemData createNewDataObject(final SmartDatabase database) {
        // Database id 0 is used when no database is given.
        FileFolderData data = new FileFolderData();
        data.setSignature((database != null ? database.getId() : 0), 0,
                this.getId(), this.getDefId());
        // Each new data object receives the item's sort flags at creation time, so later changes
        // to the item do not alter data already created.
        data.setSortByFileName(this.sortByFileName);
        data.setAscendingOrder(this.ascendingOrder);
        return data;
    }

    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    @Override
    protected Element marshalizeItem(final Document dom) throws Exception {

        final Element itemElement = super.createItemElement(dom);

        Element elmMaxSelect = dom.createElement(ELM_MAX_SELECT);
        // The number and its text are written as separate elements and read back separately, so
        // the two can differ.
        XmlTools.setTextContent(elmMaxSelect, String.valueOf(this.maxSelect));
        itemElement.appendChild(elmMaxSelect);

        Element elmStrMaxSelect = dom.createElement(ELM_MAX_SELECT_STR);
        XmlTools.setTextContent(elmStrMaxSelect, this.strMaxSelect);
        itemElement.appendChild(elmStrMaxSelect);

        // Numeric per-file limit used for validation; its text form is written below as
        // max-file-size.
        Element elmMaxSizeVal = dom.createElement(ELM_MAX_FILE_SIZE_VAL);
        XmlTools.setTextContent(elmMaxSizeVal,
                String.valueOf(this.maxFileSizeVal));
        itemElement.appendChild(elmMaxSizeVal);

        Element elmSortByFileName = dom.createElement(ELM_SORT_BY_FILENAME);
        XmlTools.setTextContent(elmSortByFileName,
                String.valueOf(this.sortByFileName));
        itemElement.appendChild(elmSortByFileName);

        Element elmAscendingOrder = dom.createElement(ELM_ASCENDING_ORDER);
        XmlTools.setTextContent(elmAscendingOrder,
                String.valueOf(this.ascendingOrder));
        itemElement.appendChild(elmAscendingOrder);

        Element elmMaxSize = dom.createElement(ELM_MAX_FILE_SIZE);
        XmlTools.setTextContent(elmMaxSize, String.valueOf(this.maxFileSize));
        itemElement.appendChild(elmMaxSize);

        // 最大合計ファイルサイズ
        if (this.maxTotalFileSize != null) {
            // Both total-size elements are written only when a limit exists; when reading, a
            // missing element leaves the constructor's configured default.
            Element elmMaxTotal = dom.createElement(ELM_MAX_TOTAL_SIZE);
            XmlTools.setTextContent(elmMaxTotal,
                    String.valueOf(this.maxTotalFileSize));
            itemElement.appendChild(elmMaxTotal);

            Element elmStrMaxTotal = dom.createElement(ELM_MAX_TOTAL_SIZE_STR);
            XmlTools.setTextContent(elmStrMaxTotal, this.strMaxTotalFileSize);
            itemElement.appendChild(elmStrMaxTotal);

        }

        // Blank captions are left out, and the caption is trimmed with wtrim before it is written.
        if (this.buttonCaption != null
                && StringUtil.wtrim(this.buttonCaption).length() > 0) {
            Element elmButtonCaption = dom.createElement(ELM_BUTTON_CAPTION);
            XmlTools.setTextContent(elmButtonCaption,
                    StringUtil.wtrim(this.buttonCaption));
            itemElement.appendChild(elmButtonCaption);
        }

        // An empty type list, meaning all types, writes no element; when reading, a missing
        // element leaves the list empty, so the meaning survives the round trip.
        if (this.acceptableFileTypes != null && this.acceptableFileTypes.size() > 0) {
            final Element elmAcceptableExtensions = dom
                    .createElement(ELM_ACCEPTABLE_FILE_TYPES);
            XmlTools.setTextContent(elmAcceptableExtensions,
                    serializeAcceptableFileTypes());
            itemElement.appendChild(elmAcceptableExtensions);
        }

        // The three display flags are always written, so reloaded forms do not fall back to the
        // missing-element defaults.
        Element elmDndEnabled = dom.createElement(ELM_DND_ENABLED);
        XmlTools.setTextContent(elmDndEnabled, "" + this.dndEnabled);
        itemElement.appendChild(elmDndEnabled);

        Element elmAlwaysDisplayDropArea = dom.createElement(ELM_ALWAYS_DISPLAY_DROP_AREA);
        XmlTools.setTextContent(elmAlwaysDisplayDropArea, "" + this.alwaysDisplayDropArea);
        itemElement.appendChild(elmAlwaysDisplayDropArea);

        Element elmShowFileAttachmentButton =
                dom.createElement(ELM_SHOW_FILE_ATTACHMENT_BUTTON);
        XmlTools.setTextContent(elmShowFileAttachmentButton, ""
                + this.showFileAttachmentButton);
        itemElement.appendChild(elmShowFileAttachmentButton);

        return itemElement;
    }

    private void parseAndSetAcceptableFileTypes(final String csv) {
        // Clears first so a reload replaces the list rather than appending; a null string leaves
        // the list empty, meaning all types.
        this.acceptableFileTypes.clear();
        if (csv != null) {
            // For example, " Word, ,PDF" splits into " Word", " " and "PDF"; wtrim turns the
            // middle token into "", which is dropped, leaving [Word, PDF].
            final String[] tokenArray = StringUtils.split(csv, ",");
            for (final String token : tokenArray) {
                final String trimmed = StringUtil.wtrim(token);
                if (trimmed != null && trimmed.length() > 0) {
                    this.acceptableFileTypes.add(trimmed);
                }
            }
        }
    }

    /**
     * Inverse of parseAndSetAcceptableFileTypes: [Word, PDF] becomes "Word,PDF".
     */
    private String serializeAcceptableFileTypes() {
        final StringBuilder buf = new StringBuilder();
        for (final String ext : this.acceptableFileTypes) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(ext);
        }
        return buf.toString();
    }

    /**
     * Errors from the last setProperties call made with isFirstTime false; each such call creates
     * a fresh instance, and isValid merges it into its messages. It stays null until such a call
     * happens.
     */
    private ActionMessages userInputErrors;

    private void setMaxSelectProperties(final HttpFormParameters param,
            final SmartForm form, boolean isFirstTime) {
        // 最大選択項目数
        String strMaxSelect = StringUtil.wtrim(
                param.getParameter("maxSelect"));
        // The input passes through KanaConverter.hankakuConvert before it is both stored and
        // parsed.
        if (strMaxSelect != null) {
            strMaxSelect = KanaConverter.hankakuConvert(strMaxSelect);
        }
        // Stored before validation so invalid text is kept for redisplay; the numeric maxSelect
        // keeps its previous value when parsing or the range check fails.
        this.setStrMaxSelect(strMaxSelect);

        // A missing parameter changes nothing; an empty one resets the limit to 0, meaning no
        // limit.
        if (strMaxSelect != null) {
            if (strMaxSelect.length() > 0) {
                try {
                    final int max = Integer.parseInt(strMaxSelect);

                    // The accepted range is 1 to MAX_SELECT (1024); for example, "0" or "2000"
                    // adds an error and leaves maxSelect unchanged.
                    if (max <= 0 || max > MAX_SELECT) {
                        userInputErrors.add(
                                "maxSelect",
                                new ActionMessage(
                                        "smartcab.item.FileFolder.message.notNumber",
                                        MAX_SELECT));
                    } else {
                        this.setMaxSelect(max);
                    }

                } catch (final NumberFormatException e) {
                    userInputErrors.add(
                            "maxSelect",
                            new ActionMessage(
                                    "smartcab.item.FileFolder.message.notNumber",
                                    MAX_SELECT));
                }
            } else {
                this.setMaxSelect(0);
            }
        }
    }

    private void setMaxFileSizeProperties(final HttpFormParameters param,
            final SmartForm form, boolean isFirstTime) {

        String strMaxFileSize = StringUtil.wtrim(param.getParameter(
                "maxFileSize"));
        // A missing parameter leaves both size fields unchanged; an empty one sets the numeric
        // limit to 0, meaning no per-file limit.
        if (strMaxFileSize != null) {
            strMaxFileSize = KanaConverter.hankakuConvert(strMaxFileSize);
            this.setMaxFileSize(strMaxFileSize);
            if (strMaxFileSize.equals("")) {
                this.setMaxFileSizeVal(new Long(0));
            } else {
                try {
                    // 'K' is passed as the unit argument of parseHumanReadableCapacity; the result
                    // must be positive and no larger than FileUploadUtil.getSystemMaxFileSize().
                    final long maxSize = StringUtil
                            .parseHumanReadableCapacity(
                                    strMaxFileSize, 'K');
                    if (maxSize > FileUploadUtil.getSystemMaxFileSize()
                            || maxSize <= 0) {
                        userInputErrors.add("maxFileSize",
                                new ActionMessage(
                                        "smartcab.item.FileFolder.message.notRangeMaxFileSize",
                                        FileUploadUtil
                                                .getWellFormedMaxFileSize()));
                    }
                    // Stored even when out of range; the error already added to userInputErrors
                    // makes isValid fail instead.
                    this.setMaxFileSizeVal(maxSize);
                } catch (final NumberFormatException e) {
                    userInputErrors.add("maxFileSize",
                            new ActionMessage(
                                    "smartcab.item.FileFolder.message.errorMaxFileSize"));
                }
            }
        }

    }

    @Override
    public void setProperties(final HttpFormParameters param,
            final SmartForm form, final boolean isFirstTime) {

        // Editor submissions reset userInputErrors; the first-time call only adjusts the displayed
        // size text.
        if (!isFirstTime) {
            userInputErrors = new ActionMessages();

            final String buttonCaption = StringUtil.wtrim(
                    param.getParameter("buttonCaption"));
            // A blank caption is ignored, so the existing caption stays.
            if (buttonCaption != null && buttonCaption.length() > 0) {
                this.setButtonCaption(buttonCaption);
            }

            this.setMaxSelectProperties(param, form, isFirstTime);

            this.setMaxFileSizeProperties(param, form, isFirstTime);
            // 最大合計ファイルサイズ。
            this.setMaxTotalSizeProperties(param, form);

            // ソート指定は文字列として受け取ります。
            final String sortOrder = param.getParameter("sortOrder");
            // sortOrder has the form produced by getSortOrder; for example, "0,1" turns name
            // sorting off and ascending order on.
            this.sortByFileName = sortOrder.startsWith("1");
            this.ascendingOrder = sortOrder.endsWith("1");

            this.setAcceptableExtensions(param, form);

            // Boolean.parseBoolean turns a missing checkbox parameter into false.
            this.setDndEnabled(Boolean.parseBoolean(
                    param.getParameter("dndEnabled")));
            this.setAlwaysDisplayDropArea(Boolean.parseBoolean(
                    param.getParameter("alwaysDisplayDropArea")));
            this.setShowFileAttachmentButton(Boolean.parseBoolean(
                    param.getParameter("showFileAttachmentButton")));

        } else {
            // A stored "0" file-size text is shown as empty on the first display.
            if (maxFileSize != null && "0".equals(maxFileSize)) {
                this.maxFileSize = "";
            }
        }
    }

    private void setAcceptableExtensions(final HttpFormParameters param,
            final SmartForm form) {
        // 受け入れファイルタイプ
        this.strSelectType = param.getParameter("acceptableFileTypesSelect");
        // A missing selection parameter counts as "all".
        if (this.strSelectType == null) {
            this.strSelectType = "all";
        }
        if ("all".equalsIgnoreCase(strSelectType)) {
            // An empty list stands for every type.
            this.acceptableFileTypes.clear();
        } else {
            final String[] vals = param.getParameterValues("acceptableFileType");
            // Choosing specific types with none checked is an error, and the previous list is
            // kept.
            if (vals == null || vals.length == 0) {
                userInputErrors.add(
                        "acceptableExtensions",
                        new ActionMessage(
                                "smartcab.item.FileFolder.message.errorNoAcceptableFileTypes"));
            } else {
                // Values are stored as posted; getAcceptableExtensions later looks each one up by
                // type name.
                acceptableFileTypes.clear();
                for (final String type : vals) {
                    acceptableFileTypes.add(type);
                }
            }
        }

    }

    private void setMaxTotalSizeProperties(final HttpFormParameters param,
            final SmartForm form) {

        strMaxTotalFileSize = StringUtil.wtrim(param.getParameter(
                "maxTotalFileSize"));

        Long maxTotal = null;

        // A missing parameter skips parsing, and the limit is cleared to null at the end.
        if (strMaxTotalFileSize != null) {

            strMaxTotalFileSize = KanaConverter.hankakuConvert(
                    strMaxTotalFileSize);

            // 未入力の場合は0になります。
            if (strMaxTotalFileSize.length() == 0) {
                // Zero works as no limit, because isOverMaxTotalFileSize ignores non-positive
                // limits.
                this.setMaxTotalFileSize(0L);
                return;
            }

            // The accepted range is 1 to MAX_TOTAL_FILE_SIZE; any failure returns early, so
            // maxTotalFileSize keeps its previous value while strMaxTotalFileSize already holds
            // the new text.
            try {
                maxTotal = StringUtil.parseHumanReadableCapacity(
                        strMaxTotalFileSize,
                        'K');
                // 合計ファイルサイズの上限チェック
                if (maxTotal > MAX_TOTAL_FILE_SIZE || maxTotal <= 0) {
                    userInputErrors.add("maxTotalFileSize", new ActionMessage(
                            "smartcab.item.FileFolder.message.notRangeMaxTotalFileSize"));
                    return;
                }
            } catch (NumberFormatException e) {
                userInputErrors.add("maxTotalFileSize", new ActionMessage(
                        "smartcab.item.FileFolder.message.errorMaxFileSize"));
                return;
            }
        }

        if (strMaxTotalFileSize != null && strMaxTotalFileSize.length() > 0
                && maxTotal == null) {
            userInputErrors.add(
                    "maxTotalFileSize",
                    new ActionMessage(
                            "smartcab.item.FileFolder.message.invalidMaxTotalSize"));
            return;
        }

        // Reached with the parsed value, or with null when the parameter was absent, which removes
        // the total limit.
        this.setMaxTotalFileSize(maxTotal);

    }

    @Override
    public AbstractFormItemData parseHttpFormParameters(
            final HttpFormParameters param, final SmartDatabase database,
            final boolean isFirstTime) throws Exception {
        final Session session = SessionValidator.getRequestSession();
        final long dbid = database != null ? database.getId() : 0L;
        // The key combines the database id (0 without a database) with the transaction id from the
        // parameters; catchDatabaseEvent builds the same key to fill the session.
        final String uploadKey = getTransactionHtmlFormName(dbid,
                SetToSessionHandler.getParamTransactionId(param));

        final HttpServletRequest request = param.getHttpServletRequest();
        if (request != null) {
            // リクエストスコープにFileFolderUtilを用意する
            if (request.getAttribute(REQ_FILEFOLDER_UTIL) == null) {
                request.setAttribute(REQ_FILEFOLDER_UTIL, new FileFolderUtil());
            }

        }

        final FileFolderData data = (FileFolderData) createNewDataObject();
        // On the first display the session entry for this key is removed, so earlier uploads do
        // not carry over and the data stays empty.
        if (isFirstTime) {
            if (session != null) {
                session.removeAttribute(uploadKey);
            }
        } else {

            // The client posts a dirty flag under the upload key plus "_dirtyFlag"; a missing
            // value gives false.
            boolean dirtyFlag = Boolean.valueOf(param.getParameter(uploadKey
                    + "_dirtyFlag"));
            data.setDirtyFlag(dirtyFlag);

            Configuration conf = Application.getHibikiApplication()
                    .getSystemDefault();

            // Enabled by default; FileUtil.getNfsSafeFileByForce is called on a dummy file in the
            // session's temporary directory before the temporary files are listed.
            if (conf.getBoolean(CONF_ENABLE_NFS_REFRESH, Boolean.TRUE)) {
                FileUtil.getNfsSafeFileByForce(
                        new File(session.getTemporaryDirname()
                                + "/.dummy"));
            }

            final UploadUtils uploadUtils = new UploadUtils(session, uploadKey);

            final List<TemporaryFile> tmpFiles = uploadUtils
                    .getTemporaryFiles(false, false);

            // Only temporary files whose id was posted become entries, so a temporary file whose
            // id is not posted is left out of the data; an id that is not numeric throws
            // NumberFormatException out of this method.
            final String[] idStrings = param.getParameterValues(uploadKey);
            final List<Integer> ids = new ArrayList<Integer>();

            if (idStrings != null) {
                for (final String s : idStrings) {
                    ids.add(Integer.parseInt(s));
                }
                for (final TemporaryFile tmpFile : tmpFiles) {
                    if (ids.contains(tmpFile.getId())) {
                        // Each entry records the temporary id as its index, plus the session or
                        // repository file name, the size and the client's file name.
                        final FileFolderData.FileEntry entry = new FileFolderData.FileEntry();
                        entry.setIndex(tmpFile.getId());
                        entry.setRepositoryFileId(tmpFile
                                .getFilenameFromSessionDirectoryOrRepository());
                        entry.setFileSize(tmpFile.getFileSize());
                        entry.setOriginalFilename(tmpFile.getClientFilename());
                        data.addFile(entry);
                    }
                }
            }
        }

        boolean errFlag = false;

        // The count limit applies only when maxSelect is positive; for example, with maxSelect 3
        // and four posted files the data is marked invalid and the per-file checks below are
        // skipped.
        if (this.maxSelect > 0 && data.getRawFileList().size() > this.maxSelect) {
            if (data.getActionMessages().size() > 0) {
                data.errorMessageClear(); // remove required field error
            }
            data.setValidFlag(false);
            data.setValidationException(new ActionErrorException(
                    "smartcab.item.FileFolder.message.overMaxSelect", "CAB"));
            errFlag = true;
        }

        List<FileFolderData.FileEntry> fileList = data.getRawFileList();

        if (!errFlag && fileList != null && fileList.size() > 0) {
            for (FileFolderData.FileEntry entry : fileList) {

                // A per-file limit of 0 means none; the first file that is too large or has too
                // long a name stops the loop with its own message.
                if (this.maxFileSizeVal != 0
                        && entry.getFileSize() > this.maxFileSizeVal) {
                    data.setValidFlag(false);
                    data.setValidationException(new ActionErrorException(
                            "smartcab.item.FileFolder.message.overMaxFileSize",
                            "CAB", entry.getOriginalFilename(),
                            getFileSizeString(this.maxFileSizeVal)));
                    errFlag = true;
                    break;
                }
                // The name limit is 480 UTF-8 bytes: 160 three-byte characters pass, while 161
                // (483 bytes) fail.
                if (StringUtil.getUtf8Length(entry.getOriginalFilename()) > 480) {
                    data.setValidFlag(false);

                    data.setValidationException(new ActionErrorException(
                            "smartcab.item.FileFolder.message.overMaxFileNameLen",
                            "CAB"));
                    errFlag = true;
                    break;
                }
            }
        }

        // Runs even after an earlier error, so its exception replaces the earlier one when the
        // total is also too large; isOverMaxTotalFileSize returns false only when the limit is
        // exceeded.
        if (!isOverMaxTotalFileSize(data)) {
            data.setValidFlag(false);
            data.setValidationException(new ActionErrorException(
                    "smartcab.item.FileFolder.message.overMaxTotalFileSize",
                    "CAB", getFileSizeString(maxTotalFileSize)));
            errFlag = true;
        }

        if (!errFlag) {
            // The required-input check runs only at commit time and only when no other error was
            // found; it counts getFileList rather than getRawFileList.
            if (this.isCommitTime(param)) {
                if (this.getMustInputFlag() != 0
                        && data.getFileList().size() == 0) {
                    if (data != null) {
                        if (data.getActionMessages().size() > 0) {
                            data.errorMessageClear(); // remove required field
                                                      // error
                        }
                        data.checkMustInputError();
                    }
                    errFlag = true;
                }
            }
        }
        // With no error, any leftover messages and exception are cleared so that earlier results
        // do not stay on this data.
        if (!errFlag) {
            data.errorMessageClear(); // remove required field error
            data.setValidationException(null);
            data.setValidFlag(true);
        }
        return data;
    }

    private boolean isOverMaxTotalFileSize(FileFolderData data) {
        // A true result means acceptable: a null or non-positive limit disables the check.
        if (maxTotalFileSize == null || (maxTotalFileSize != null && maxTotalFileSize <= 0)) {
            return true;
        }

        // Sums the sizes from getFileList; for example, files of 3,000 and 2,500 against a limit
        // of 5,000 give 5,500 and return false.
        long totalSize = 0;
        List<FileFolderData.FileEntry> fileList = data.getFileList();

        if (fileList != null) {
            for (FileFolderData.FileEntry entry : fileList) {
                totalSize += entry.getFileSize();
            }
        }

        if (totalSize > maxTotalFileSize) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void catchDatabaseEvent(final SessionHandlerBean info,
            final FormItemData _data) throws SmartFormException {
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }
        try {
            // This exception is caught by the catch below, so a wrong data type is only logged and
            // the event is otherwise ignored.
            if (!(_data instanceof FileFolderData)) {
                throw new SmartFormException(
                        "Invalid data type. expected type is FileFolderData, but "
                                + _data.getClass().getName());
            }
            final FileFolderData data = (FileFolderData) _data;

            // Only "postLoad" is handled; other events do nothing.
            if ("postLoad".equals(info.getEventId())) {
                final Session session = SessionValidator.getRequestSession();
                final String uploadKey = getTransactionHtmlFormName(data
                        .getDatabaseId(), info.getTransactionId());
                UploadUtils uploadUtils = new UploadUtils(session, uploadKey);
                // Old session data and temporary files for this key are discarded before the saved
                // files are registered again.
                session.removeAttribute(uploadKey);
                uploadUtils.clearTemporaryFiles();

                for (FileFolderData.FileEntry entry : data.getRawFileList()) {
                    String fileId = entry.getRepositoryFileId();
                    if (StringUtil.isContainSlash(fileId)) {
                        // パスを含むIDは絶対パスに変換する
                        fileId = FileDAO.absolutizePath(fileId);
                    }
                    // Each saved file becomes a temporary file under this key, and its index is
                    // replaced by the new temporary id, which parseHttpFormParameters later
                    // matches against the posted ids.
                    entry.setIndex(uploadUtils.putTemporaryFile(null, fileId,
                            entry.getOriginalFilename(), entry.getFileSize(),
                            true, false));
                }
                // The loaded data is kept in the session under the same key.
                session.setAttribute(uploadKey, data);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // イベントが正しい動作をするよう、ログ出力だけ行って握りつぶす
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("#catchDatabaseEvent() took "
                        + String.valueOf(System.currentTimeMillis()
                                - beginTime) + "[ms]");
            }
        }
    }

    /**
     * No finder worker is provided, which matches isSearchable returning false.
     */
    @Override
    protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
        // 検索機能は提供しない
        return null;
    }

    @Override
    public boolean isValid(ActionMessages messages) {
        boolean valid = true;

        // 負数比較
        final Integer maxSelect = this.getMaxSelect();
        // setMaxSelectProperties already rejects values below 1, so this catches negative values
        // that came from XML or configuration.
        if (maxSelect != null && maxSelect < 0) {
            messages.add("maxSelect", new ActionMessage(
                    "smartcab.item.FileFolder.message.negativeNumberIsNotAllowed"));
            valid = false;
        }

        final Long maxFileSize = this.getMaxFileSizeVal();
        final Long maxTotalFileSize = this.getMaxTotalFileSize();
        // Both limits must be positive to be compared; for example, a per-file limit of 10,000
        // with a total limit of 5,000 is rejected.
        if (maxFileSize != null && maxTotalFileSize != null && maxFileSize > 0
                && maxTotalFileSize > 0 && maxFileSize > maxTotalFileSize) {
            messages.add(
                    "maxFileSize",
                    new ActionMessage(
                            "smartcab.item.FileFolder.message.maxFileSizeLargerThanTotalMax"));
            valid = false;
        }

        // Merges the errors collected by the last setProperties call, so isValid must run after it
        // to see them.
        if (userInputErrors != null && !userInputErrors.isEmpty()) {
            messages.add(userInputErrors);
            valid = false;
        }

        return valid;
    }

    @Override
    public boolean isFullWidthHtml() {
        return true;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    public int getMaxSelect() {
        return maxSelect;
    }

    public void setMaxSelect(final int maxSelect) {
        this.maxSelect = maxSelect;
    }

    @Override
    public AbstractFormItem cloneFormItem(final SmartForm form,
            final FormBlock block, final int newItemId) {
        // super.createFormItem supplies the new instance, cast here to this type; the
        // item-specific fields are then copied one by one.
        final FormItem _item = super.createFormItem(form, block);
        final FileFolderItem item = (FileFolderItem) _item;
        item.maxSelect = this.maxSelect;
        item.strMaxSelect = this.strMaxSelect;
        item.maxFileSize = this.maxFileSize;
        item.maxFileSizeVal = this.maxFileSizeVal;
        item.maxTotalFileSize = this.maxTotalFileSize;
        item.strMaxTotalFileSize = this.strMaxTotalFileSize;
        item.buttonCaption = this.buttonCaption;
        // Types are copied element by element into the clone's own list, so editing one item's
        // types leaves the other's alone. strSelectType is not copied, so the clone derives it
        // from the list.
        item.acceptableFileTypes.clear();
        for (final String ext : this.acceptableFileTypes) {
            item.acceptableFileTypes.add(ext);
        }
        item.sortByFileName = this.sortByFileName;
        item.ascendingOrder = this.ascendingOrder;
        item.dndEnabled = this.dndEnabled;
        item.alwaysDisplayDropArea = this.alwaysDisplayDropArea;
        item.showFileAttachmentButton = this.showFileAttachmentButton;
        return item;
    }

    /**
     * Numeric per-file limit; 0 means no limit during validation.
     */
    public Long getMaxFileSizeVal() {
        return maxFileSizeVal;
    }

    public void setMaxFileSizeVal(final Long maxFileSizeVal) {
        this.maxFileSizeVal = maxFileSizeVal;
    }

    public String getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(final String maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * A null or non-positive value means no total limit.
     */
    public Long getMaxTotalFileSize() {
        return maxTotalFileSize;
    }

    public void setMaxTotalFileSize(final Long maxTotalFileSize) {
        this.maxTotalFileSize = maxTotalFileSize;
    }

    public String getStrMaxTotalFileSize() {
        return strMaxTotalFileSize;
    }

    public String getStrMaxSelect() {
        return this.strMaxSelect;
    }

    public void setStrMaxSelect(final String strMaxSelect) {
        this.strMaxSelect = strMaxSelect;
    }

    public void setStrMaxTotalFileSize(final String strMaxTotalFileSize) {
        this.strMaxTotalFileSize = strMaxTotalFileSize;
    }

    public String getButtonCaption() {
        return buttonCaption;
    }

    public void setButtonCaption(final String buttonCaption) {
        // Blank or null input is ignored, so a caption cannot be cleared through this setter;
        // stored captions are trimmed.
        String trim = buttonCaption != null ? StringUtil
                .wtrim(buttonCaption) : null;
        if (trim != null && trim.length() > 0) {
            this.buttonCaption = trim;
        }
    }

    public String getDisplayButtonCaption() {
        // Falls back to the "smartcab.item.FileFolder.selectButton" message when no caption is
        // set.
        if (this.buttonCaption == null || this.buttonCaption.length() == 0) {
            return this.msgTool.get("smartcab.item.FileFolder.selectButton",
                    "CAB");
        }
        return this.buttonCaption;
    }

    /**
     * Returns the field itself, not a copy, so changes through it alter this item's accepted
     * types.
     */
    public List<String> getAcceptableFileTypes() {
        return acceptableFileTypes;
    }

    public boolean isDndEnabled() {
        return dndEnabled;
    }

    public void setDndEnabled(boolean dndEnabled) {
        this.dndEnabled = dndEnabled;
    }

    public boolean isAlwaysDisplayDropArea() {
        return alwaysDisplayDropArea;
    }

    public void setAlwaysDisplayDropArea(boolean alwaysDisplayDropArea) {
        this.alwaysDisplayDropArea = alwaysDisplayDropArea;
    }

    public boolean isShowFileAttachmentButton() {
        return showFileAttachmentButton;
    }

    public void setShowFileAttachmentButton(boolean showFileAttachmentButton) {
        this.showFileAttachmentButton = showFileAttachmentButton;
    }

    public String getAcceptableExtensions() {
        // Makes sure the shared type list is built, because the loop below reads the static field
        // directly.
        this.getAcceptableFileTypeList();
        final StringBuilder buf = new StringBuilder();
        // Expands each chosen type into its extensions; for example, [Word, PDF] with the 2007
        // formats enabled gives "doc,docm,docx,pdf", and an empty list gives "".
        for (final String strType : acceptableFileTypes) {
            AcceptableFileType type = null;
            for (int i = 0; i < acceptableFileTypeList.size(); i++) {
                if (acceptableFileTypeList.get(i).getType().equals(strType)) {
                    type = acceptableFileTypeList.get(i);
                    break;
                }
            }
            for (final String ext : type.getExtensionSet()) {
                if (buf.length() > 0) {
                    buf.append(",");
                }
                buf.append(ext);
            }
        }
        return buf.toString();
    }

    public String getStrSelectType() {
        if (this.strSelectType == null) {
            // Derived once when unset: "select" if any types are stored, otherwise "all".
            this.strSelectType = acceptableFileTypes.size() > 0 ? "select"
                    : "all";
        }
        return this.strSelectType;
    }

    public void setStrSelectType(final String strSelectType) {
        this.strSelectType = strSelectType;
    }

    public String getFileSizeString(final int size) {
        return this.getFileSizeString((long) size);
    }

    public String getFileSizeString(final long size) {
        final String format = "##############.###";
        // Units step by 1024: 1023 gives "1023B", 1536 falls in the KB branch as 1.5 formatted
        // with up to three decimals, and sizes from 1 GiB up use GB.
        if (size < 1024) {
            return String.valueOf(size) + "B";
        } else if (size < (1024L * 1024)) {
            return StringFormatter.formatNumber(size / 1024.0, format) + "KB";
        } else if (size < (1024L * 1024 * 1024)) {
            return StringFormatter.formatNumber(size
                    / (1024.0 * 1024), format)
                    + "MB";
        } else {
            return StringFormatter.formatNumber(
                    size / (1024.0 * 1024 * 1024), format) + "GB";
        }
    }

    @Override
    public JSONObject toJSONObject() {

        final JSONObject jsObj = super.toJSONObject();
        jsObj.put("acceptableExtensions", this.getAcceptableExtensions())
                .put("displayButtonCaption", this.getDisplayButtonCaption())
                .put("sortByFileName", this.isSortByFileName())
                .put("ascendingOrder", this.isAscendingOrder())
                .put("downloadTitle", this.msgTool.get(
                        "button.downloadAttachFiles.title", "BRD"))
                .put("failMessage", this.msgTool.get(
                        "Binder.message.downloadAttachFileFail", "BRD"));

        // dndDetails is added only when drag-and-drop is on, so a client has to check dndEnabled
        // before reading it.
        jsObj.put("dndEnabled", this.isDndEnabled());
        // ドラッグアンドドロップファイルアップロードが有効の場合、以下のJSONObjectを出力
        if (this.isDndEnabled()) {
            JSONObject dndObj = new JSONObject();
            dndObj.put("buttonName", this.msgTool.get("smartcab.item.FileFolder.dnd.buttonName", "CAB"));
            dndObj.put("hideButtonName", this.msgTool.get("smartcab.item.FileFolder.dnd.hideButtonName", "CAB"));
            dndObj.put("label", this.msgTool.get("FileUpload.message.dnd", "HBK"));
            dndObj.put("uploadOver", this.msgTool.get("FileUpload.message.dnd.uploadOver", "HBK"));
            dndObj.put("uploadLimit", this.msgTool.get("FileUpload.message.dnd.uploadLimit", "HBK", "_MAX_"));
            dndObj.put("javaInvalid", this.msgTool.get("FileUpload.message.dnd.javaInvalid", "HBK"));
            dndObj.put("usage", this.msgTool.get("FileUpload.message.dnd.usage", "HBK"));
            // A limit of 0, meaning none, is sent as MAX_SELECT so the client always gets a
            // positive count.
            dndObj.put("maxSelect", (this.maxSelect == 0) ? MAX_SELECT : this.maxSelect);
            dndObj.put("maxFileSizeVal", this.maxFileSizeVal);
            dndObj.put("maxFileSizeMsg", this.msgTool.get("FileUpload.message.maxSize", "HBK"));
            dndObj.put("unexpectedFileTypeMsg", this.msgTool.get("FileUpload.message.unexpectedFileType", "HBK"));
            dndObj.put("fileNotFoundMsg", this.msgTool.get("Error.message.fileNotFound", "BRD"));
            jsObj.put("dndDetails", dndObj);
        }
        jsObj.put("alwaysDisplayDropArea", this.isAlwaysDisplayDropArea());
        jsObj.put("showFileAttachmentButton", this.isShowFileAttachmentButton());
        return jsObj;
    }

    @Override
    public boolean isCSVExportable() {
        return true;
    }

    @Override
    public FormItemData parseHttpFormParametersForInsert(
            HttpFormParameters param, SmartDatabase database)
            throws Exception {
        final long     dbid     = (database != null ? database.getId() : 0);
        final String   uploadKey =
                getTransactionHtmlFormName(dbid,
                SetToSessionHandler
                        .getParamTransactionId(param));
        // Joins all values posted under the upload key; with no values posted the join gives null,
        // and an empty string is also treated as no files.
        final String   strValue  = StringUtils.join(param.getParameterValues(uploadKey));
        if (strValue != null && !strValue.isEmpty()) {
            // Delegates as a non-first submission, so the posted files are read from the session
            // and validated.
            return parseHttpFormParameters(param, database, false);
        }
        // When no file ids are posted, no data object is created for the insert.
        return null;
    }
}
