/*
 * Holds the state of one named file selector: its entries, record id, multiplicity, accepted
 * extensions, caption and dirty flag. That state is filled from FileFolderData, a plain entry list
 * or a single file, and toString renders it as an HTML block plus an inline script that builds a
 * Widget.FileSelector and adds each entry. The static helpers emit the page-level pieces that
 * widget relies on: the FileSelector.js script tag, icon and alt-text maps keyed by extension, the
 * delete caption, and a CSS rule driven by configuration. Setters return this, so a selector can
 * be configured in one chained expression.
 */
package jp.co.fenritia.hibiki.smartcab.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.velocity.FileTool;

public class HtmlFileSelector implements Serializable {
    private static final long serialVersionUID = -6227265087745058084L;

    /**
     * A TemporaryFile that also carries the entry's position, which toString passes to the
     * widget's addFile call.
     */
    public static class FileFolderFile extends TemporaryFile {
        private static final long serialVersionUID = -4054148990905904857L;
        private int index;

        public int getIndex() {
            return index;
        }

        public FileFolderFile setIndex(int index) {
            this.index = index;
            return this;
        }
    }

    /**
     * Passed unchanged as the third argument of openFileFolderUploadWindow, and 0 unless set.
     */
    private int multiple;
    /**
     * Set only from FileFolderData, and 0 until then. It is written as the first argument of the
     * upload window call.
     */
    private long recordId;
    private String acceptableExtensions;
    private String buttonCaption;
    private final List<FileFolderFile> files = new ArrayList<FileFolderFile>();
    private String name;

    // set-only variables
    private boolean dirty;

    public HtmlFileSelector(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null argument empties the list but keeps recordId and dirty. A non-null object that is not
     * a FileFolderData is ignored and changes nothing.
     */
    public HtmlFileSelector setFileFolderData(Object _data) {
        if (_data == null) {
            files.clear();
        } else if (_data instanceof FileFolderData) {
            FileFolderData data = (FileFolderData) _data;
            setFileList(data.getFileList());
            this.dirty = data.isDirty();
            recordId = data.getRecordId();
        }
        return this;
    }

    /**
     * Replaces the current entries, copying each entry's index, original file name and size. A
     * null list leaves the selector empty.
     */
    public HtmlFileSelector setFileList(List<FileFolderData.FileEntry> fileList) {
        files.clear();
        if (fileList != null) {
            for (FileFolderData.FileEntry entry : fileList) {
                FileFolderFile file = new FileFolderFile();
                file.setIndex(entry.getIndex());
                file.setClientFilename(entry.getOriginalFilename());
                file.setFileSize(entry.getFileSize());
                files.add(file);
            }
        }
        return this;
    }

    /**
     * Replaces the entries with at most one entry, at index 0 with size 0. If either argument is
     * null, the list ends up empty.
     */
    public HtmlFileSelector setFile(String savedName, String clientFilename) {
        files.clear();
        if (savedName != null && clientFilename != null) {
            FileFolderFile file = new FileFolderFile();
            file.setIndex(0);
            file.setClientFilename(clientFilename);
            file.setFileSize(0);
            files.add(file);
        }
        return this;
    }

    /**
     * Returns the internal list itself, so changes made through it appear in the next toString.
     */
    public List<FileFolderFile> getFiles() {
        return files;
    }

    /**
     * The div id is name and the script stores the widget in a global named fileSelector_ plus
     * name, so two selectors on one page need distinct names. Widget.FileSelector must already be
     * defined when this script runs, which jsIncludes provides. For example, name att, recordId
     * 12, multiple 1 and extensions pdf produce the click script openFileFolderUploadWindow(12,
     * 'att', 1, 'pdf'); return false;
     */
    public String toString() {
        String objVar = "fileSelector_" + name;
        String script = String.format("openFileFolderUploadWindow(%d, '%s', %d, '%s'); return false;",
                recordId, jsString(name), multiple, jsString(acceptableExtensions));
        HtmlAnchorElement button = HtmlAnchorElement.getHibikiButton("#", script, "button.select");
        // A caption replaces the button label, padded with one space on each side. When no caption
        // is set, the label from getHibikiButton stays.
        if (buttonCaption != null) {
            button.setLabel(" " + buttonCaption + " ");
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder vb = new StringBuilder();
        for (FileFolderFile file : files) {
            vb.append(String.format("%s.addFile(%d, \"%s\", \"%s\");", objVar,
                    file.getIndex(), jsString(file.getExtension()), StringFormatter.escapeJSString(file.getClientFilename())));
        }
        // setDirty is appended only after every addFile call.
        if (dirty) {
            vb.append(objVar).append(".setDirty();");
        }
        sb.append(String.format("<div class='Selector'><div id='%s' class='entries'></div>" +
                "<div class='BtnOperateTask'>%s</div></div>", name, button.toString()));
        sb.append(String.format("<script>%s = new Widget.FileSelector('%s'); %s</script>\n",
                objVar, jsString(name), vb.toString()));

        return sb.toString();
    }

    /**
     * Escapes a value for use in a JavaScript string, keeping null as null.
     */
    private static String jsString(String value) {
        return value != null ? StringFormatter.escapeJSString(value) : null;
    }

    public HtmlFileSelector setMultiple(int multiple) {
        this.multiple = multiple;
        return this;
    }

    public int getMultiple() {
        return multiple;
    }

    public String getAcceptableExtensions() {
        return acceptableExtensions;
    }

    public HtmlFileSelector setAcceptableExtensions(String acceptableExtensions) {
        this.acceptableExtensions = acceptableExtensions;
        return this;
    }

    public String getButtonCaption() {
        return buttonCaption;
    }

    public HtmlFileSelector setButtonCaption(String buttonCaption) {
        this.buttonCaption = buttonCaption;
        return this;
    }

    /**
     * Changes both the div id and the JavaScript variable name used by later renders.
     */
    public HtmlFileSelector setName(String name) {
        this.name = name;
        return this;
    }

    private FileFolderUtil fileFolderUtil;
    
    public FileFolderUtil getFileFolderUtil() {
        return fileFolderUtil;
    }
    
    public HtmlFileSelector setFileFolderUtil(FileFolderUtil fileFolderUtil) {
        this.fileFolderUtil = fileFolderUtil;
        return this;
    }

    /**
     * Builds the page-level block in three parts: the FileSelector.js script tag, the widget
     * constants inside a script element wrapped in comment markers, and then the style rules.
     * Messages are looked up in the request locale.
     */
    public static String jsIncludes() {
        HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
        StringBuilder sb = new StringBuilder();
        sb.append("<script src='js/cab/Widget/FileSelector.js'></script>\n");

        sb.append("<script type='text/javascript'><!--\n");
        jsIncludeConstants(text, sb);
        sb.append("//--></script>\n");

        sb.append("<style type='text/css'>\n");
        cssIncludeConstants(sb);
        sb.append("</style>\n");

        return sb.toString();
    }

    private static void jsIncludeConstants(HibikiMessageTool text, StringBuilder sb) {
        FileTool ft = new FileTool();
        // Without a request context the user agent is null, and the icon URLs are built with null.
        HttpServletRequest request = SessionValidator.getRequestContext();
        String userAgent = request != null ? request.getHeader("User-Agent") : null;
        ft.init(null);

        // Builds an object literal that maps each extension to its icon URL. Every entry ends in
        // ", ", and those two characters are cut once after the loop if there is at least one
        // extension. So doc and pdf give {doc: 'u1', pdf: 'u2'}, where u1 and u2 stand for the
        // icon URLs, and no extensions give {}.
        sb.append("Widget.FileSelector.prototype.ext2iconHash = {");
        for (String extention : ft.getExtensions()) {
            sb.append(String.format("%s: '%s', ", extention,
                    ImageUtil.imageURL(ft.getIconName(extention), userAgent)));
        }
        if (ft.getExtensions().size() > 0) {
            sb.setLength(sb.length() - 2);
        }
        sb.append("};\n");

        sb.append("Widget.FileSelector.prototype.ext2altHash = {");
        for (String extention : ft.getExtensions()) {
            // A file type with no message becomes an empty string rather than null.
            String alt = text.get("AttachedDocument.FileType." + ft.getIconType(extention));
            sb.append(String.format("%s: '%s', ", extention, jsString((alt != null) ? alt : "")));
        }
        if (ft.getExtensions().size() > 0) {
            sb.setLength(sb.length() - 2);
        }
        sb.append("};\n");

        sb.append(String.format("Widget.FileSelector.prototype.captionButtonDelete = '%s';\n",
                jsString(text.get("button.delete"))));
    }

    /**
     * Produces the same constants as jsIncludes, but without script tags, for callers that place
     * them in their own script block.
     */
    public static String jsIncludeConstants() {
        HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
        StringBuilder sb = new StringBuilder();
        jsIncludeConstants(text, sb);
        return sb.toString();
    }

    /**
     * Produces only the style rule, without a style element.
     */
    public static String cssIncludeConstants() {
        StringBuilder sb = new StringBuilder();
        cssIncludeConstants(sb);
        return sb.toString();
    }

    /**
     * Returns the whole builder content, not only the appended rule; jsIncludes ignores the return
     * value.
     */
    private static String cssIncludeConstants(StringBuilder sb) {
        Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
        boolean useOneLineFileName = false;
        // Any failure while reading the setting leaves the default of false.
        try {
            useOneLineFileName = systemDefault
                    .getBoolean("brd.filefolder.use-oneline-filename", false);
        } catch (Exception ex) {
        }

        // The rule is always written, but its body is empty unless the one-line setting is on.
        sb.append("div.Selector div.entries div.entry {");
        if (useOneLineFileName) {
            sb.append("white-space: nowrap;");
        }
        sb.append("}\n");

        return sb.toString();
    }

    /**
     * Creates a new selector with default settings; nothing from this one is copied.
     */
    public HtmlFileSelector fileSelector(String name) {
        return new HtmlFileSelector(name);
    }
}
