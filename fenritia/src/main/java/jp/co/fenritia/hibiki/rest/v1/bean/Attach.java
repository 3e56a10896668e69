/*
 * Describes one attached file for the REST layer and locates its bytes. Each constructor fills it
 * from a different source: a form document attachment (id, name and size only), a name string from
 * a request, or a pair of stored header and body files. A name starting with "$$$" resolves to a
 * temp file in the per-session "rest" directory that createTempDir and createTempFile produce. Any
 * other name is parsed as binder:record:item[:suffix] and looked up through AttachUtil and
 * FileDAO. Depending on which constructor ran, repositoryFileId ends up holding either a
 * repository file id or a local file path.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.util.AttachUtil;
import jp.co.fenritia.hibiki.rest.v1.util.WebUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.items.FileAttachment;
import jp.co.fenritia.hibiki.smartdb.api.service.items.FileAttachmentImpl;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
public class Attach extends BaseBean {
    /**
     * Holds either a repository file id from FileDAO or a local file path, depending on the
     * constructor; it is read and written through _getPath and _setPath.
     */
    private String repositoryFileId;
    private String contentType;
    private long size;
    /**
     * Position taken from the attachment or folder entry itself; it stays null for images and for
     * the three-argument document constructor.
     */
    private Integer idx;

    /**
     * constructor for jaxrs
     */
    public Attach() {
        // Do not anything
    }

    /**
     * constructor for creating a result from api/REST API
     *
     * @param doc
     * @param file
     * @param item_id
     * @throws Exception
     */
    public Attach(APIDocument doc, FileAttachment file, int item_id) throws Exception {
        // An index of -1 fails the 0 <= index test, so the id gets no fourth part and idx stays
        // null.
        this(doc, file, item_id, -1);
    }

    /**
     * constructor for creating a result from api/REST API
     *
     * @param doc
     * @param file
     * @param item_id
     * @param index
     * @throws Exception
     */
    public Attach(APIDocument doc, FileAttachment file, int item_id, int index) throws Exception {
        // A null file, or one with an empty name, leaves every field unset, so the bean has a null
        // id.
        if (file != null && !StringUtils.isEmpty(file.getName())) {
            long binder_id = doc.getBinderId();
            long record_id = doc.getRecordId();
            // Builds the same colon-separated form that Attach(String) parses; binder 12, record
            // 345 and item 6 give "12:345:6".
            this.id = binder_id + ":" + record_id + ":" + item_id;
            if (0 <= index) {
                // The cast needs the FileAttachmentImpl implementation and throws
                // ClassCastException for any other. idx comes from that object's own index, while
                // the id suffix uses the argument.
                FileAttachmentImpl fileImpl = (FileAttachmentImpl) file;
                this.id += ":" + index;
                this.idx = fileImpl.getIndex();
            }
            this.name = file.getName();
            this.size = file.getSize();
        }

    }

    /**
     * constructor for jaxrs
     *
     * @param name
     * @throws Exception
     */
    public Attach(String name) throws Exception {
        File file = null;

        // Temporary file from REST POST
        if (name.startsWith("$$$")) {
            // Temp names are resolved only inside the current session's "rest" directory, where
            // createTempFile creates "$$$...dat" files.
            File dir = createTempDir();
            file = new File(dir, name);
            // Rejects names whose canonical path leaves that directory; "$$$/../../x" resolves
            // outside it and yields 404.
            if (!isInDirectory(dir, file)) {
                throw new RestErrorException(404, "Not found file by name " + name);
            }
            this.id = file.getName();
            // The shown name comes from the session's file info when present, otherwise it is the
            // temp id itself.
            this.name = getFileName(this.id);
        } else {
            // Imported file by JAXRS API/REST API
            String key[] = name.split(":", 4);
            if (3 <= key.length) {
                this.id = name;
                // Non-numeric parts throw NumberFormatException rather than a 404.
                long binder_id = Long.parseLong(key[0]);
                long record_id = Long.parseLong(key[1]);
                int item_id = Integer.parseInt(key[2]);

                // Only ImageData and FileFolderData items fill the file fields; any other item
                // type leaves just the id set.
                FormItemData item = AttachUtil.fetchItemData(binder_id, record_id, item_id);
                if (item instanceof ImageData) {
                    ImageData image = (ImageData) item;
                    final String fileId = image.getRepositoryFileId();
                    if (StringUtils.isEmpty(fileId)) {
                        throw new RestErrorException(404, "Not found absolute file name by name " + name);
                    }

                    // For "12:345:6:thumb" the format is "thumb" and the thumbnail id is used; any
                    // other fourth part keeps the original image.
                    String format = (key.length == 4) ? key[3] : null;

                    // Turn a thumbnail
                    String oId = fileId;
                    if (StringUtils.equals(format, "thumb")) {
                        oId = FileDAO.getInstance().getThumbnailFileId(fileId);
                    }

                    // failed to get a thumbnail
                    if (!FileDAO.getInstance().exists(oId)) {
                        // Reached when the chosen id, whether original or thumbnail, is not in the
                        // repository.
                        throw new RestErrorException(404, "Not found file by name " + name);
                    }

                    this.name = image.getClientFilename();
                    this.repositoryFileId = oId;
                    this.created_at = FileDAO.getInstance().getTimestamp(oId);
                    this.size = FileDAO.getInstance().getFileSize(oId);
                }

                if (item instanceof FileFolderData) {
                    FileFolderData folder = (FileFolderData) item;

                    // Folder items need the fourth part as a zero-based list position, so
                    // "12:345:7:0" selects the first file.
                    if (key.length != 4) {
                        throw new RestErrorException(404, "Not found file by name " + name);
                    }

                    // A non-numeric position throws NumberFormatException; an out-of-range one
                    // gets 404 just below.
                    int index = Integer.parseInt(key[3]);
                    List<FileFolderData.FileEntry> list = folder.getFileList();

                    if (index < 0 || list.size() <= index) {
                        throw new RestErrorException(404, "Not found file by name " + name);
                    }

                    FileFolderData.FileEntry entry = list.get(index);
                    // idx is the entry's stored index, taken from the entry rather than from the
                    // list position used to find it.
                    this.idx = entry.getIndex();
                    final String fileId = entry.getRepositoryFileId();
                    if (FileDAO.getInstance().exists(fileId)) {
                        this.name = entry.getOriginalFilename();
                        this.repositoryFileId = fileId;
                        this.created_at = FileDAO.getInstance().getTimestamp(fileId);
                        this.size = FileDAO.getInstance().getFileSize(fileId);
                    } else {
                        throw new RestErrorException(404, "Not found file by name " + name);
                    }

                }

            }
        }

        // Only the temp-file branch sets file. If that file no longer exists, id and name stay set
        // but size is 0 and the path is null.
        if (file != null && file.exists()) {
            this.repositoryFileId = file.getAbsolutePath();
            this.created_at = new Date(file.lastModified());
            this.size = file.length();
        }
    }

    /**
     * constructor for including image binary in REST JSON API
     *
     * @param head
     * @param body
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Attach(File head, File body) throws Exception {
        // The head file holds a Java-serialized map from header names to value lists. Only the
        // first Content-Type and Last-Modified values are kept.
        if (head != null && head.exists()) {
            FileInputStream fis = new FileInputStream(head);
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                Map<String, List<String>> headers = (Map<String, List<String>>) AttachUtil.readObject(is);

                this.contentType = WebUtil.first(headers, "Content-Type");
                this.created_at = WebUtil.parse(WebUtil.first(headers, "Last-Modified"));
            } finally {
                // Closing the stream in finally releases the file even when deserialization or
                // header parsing throws.
                fis.close();
            }
        }

        if (body != null && body.exists()) {
            // getPath keeps the path as given, relative or absolute, unlike the absolute path
            // stored by Attach(String).
            this.repositoryFileId = body.getPath();
            this.size = body.length();
        }
    }

    /**
     * @return size
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return contentType
     */
    @XmlElement(name="type")
    public String getContentType() {
        return contentType;
    }

    /**
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return _path
     */
    public String _getPath() {
        // Returns whatever the constructor stored: a repository file id or a local path.
        return repositoryFileId;
    }

    /**
     * @param path fileID
     */
    public void _setPath(String path) {
        this.repositoryFileId = path;
    }

    /**
     * ファイルの作成
     *
     * @return ファイル
     * @throws IOException IOエラー
     */
    public static File createTempFile() throws IOException {
        return createTempFile(createTempDir());
    }

    /**
     * ファイルの作成
     *
     * @param dir コンテキストDir
     * @return 一時ファイル
     * @throws IOException IOエラー
     */
    public static File createTempFile(File dir) throws IOException {
        // The "$$$" prefix is what Attach(String) tests for to treat a name as a temp file.
        return File.createTempFile("$$$", ".dat", dir);
    }

    /**
     * get initial file name from repository id
     *
     * @param fileId
     * @return get cannonical name
     */
    public static String getFileName(String fileId) {
        String fileName = fileId;
        // Falls back to the id when the session has no entry for it; an entry without "fileName"
        // yields null.
        final Map<String, String> fileInfo = AttachUtil.getFileInfoFromSession(fileId);

        if (fileInfo != null) {
            fileName = fileInfo.get("fileName");
        }

        return fileName;
    }

    /**
     * check that a file lies inside the given directory
     *
     * @param dir directory
     * @param file file
     * @return true if the file is inside the directory
     * @throws IOException
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        // Appending the separator stops a sibling such as "rest2" from matching "rest". Canonical
        // paths resolve ".." first.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * create temporary directory
     *
     * @return
     * @throws IOException
     */
    public static File createTempDir() throws IOException {
        // Ties the directory to the request's session, so this needs an active request session.
        jp.co.fenritia.insuite.common.session.Session session = SessionValidator.getRequestSession();
        File dir = new File(session.getTemporaryDirname(), "rest");
        // Throws a bare IOException when the directory is neither present nor creatable.
        if (!(dir.isDirectory() || dir.mkdirs())) {
            throw new IOException();
        }
        return dir;
    }

    /**
     * getter
     *
     * @return idx
     */
    public Integer getIdx() {
        return idx;
    }

    /**
     * setter
     *
     * @param idx
     */
    public void setIdx(Integer idx) {
        this.idx = idx;
    }


}
