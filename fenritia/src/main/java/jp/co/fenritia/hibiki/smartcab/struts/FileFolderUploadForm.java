package jp.co.fenritia.hibiki.smartcab.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.struts.upload.FormFile;

/**
 * ファイルアップロード画面：フォーム
 */

public class FileFolderUploadForm extends HibikiActionForm {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 7016998541741585340L;

    /** アップロードファイル */
    private FormFile uploadFile = null;

    /** アップロードファイル名 */
    private String clientFilename = null;

    /** 複数ファイルの種類 */
    private int multiple = 0;

    /** 識別ID */
    private String target = null;

    /** アクション */
    private String action = null;

    /** パラメータID */
    private String param = null;

    /** 上限ファイルサイズ */
    private long maxSize = 0;

    /** 許可する拡張子 */
    private String acceptableExtensions = null;

    /** IDリスト（カンマ区切り） */
    private String ids;

    /** レコードID */
    private long recordId = 0;

    /** バインダーID */
    private long binderId = 0;

    /**ソートフラグ*/
    private boolean sortByFileName = false;

    /**昇順の並び順*/
    private boolean ascendingOrder = true;

    /**
     * ソートをファイル名で行うか
     */
    public boolean isSortByFileName() {

        return sortByFileName;
    }

    /**
     * ソートをファイル名で行うかの設定
     * @param sortByFileName
     *            ファイル名でソートする場合true
     */
    public void setSortByFileName(boolean sortByFileName) {

        this.sortByFileName = sortByFileName;
    }

    /**
     * 昇順か否かの設定
     * @param ascendingOrder
     *            昇順の場合true
     */
    public void setAscendingOrder(boolean ascendingOrder) {

        this.ascendingOrder = ascendingOrder;
    }

    /**
     * 昇順か否か.
     */
    public boolean isAscendingOrder() {

        return ascendingOrder;
    }

    /**
     * ID取得.
     *
     * @return id
     */
    public String getId() {

        return target;
    }

    /**
     * ID 設定.
     *
     * @param id
     *            ID
     */
    public void setId(String id) {

        target = id;
    }

    /**
     * target取得.
     *
     * @return target
     */
    public String getTarget() {

        return target;
    }

    /**
     * target 設定.
     *
     * @param target
     *            識別ID
     */
    public void setTarget(String target) {

        this.target = target;
    }

    /**
     * 複数ファイルの種類取得
     */
    public int getMultiple() {

        return multiple;
    }

    /**
     * 複数ファイルの種類設定
     */
    public void setMultiple(int multiple) {

        this.multiple = multiple;
    }

    /**
     * ファイル名取得
     */
    public String getClientFilename() {

        return clientFilename;
    }

    /**
     * ファイル名設定
     */
    public void setClientFilename(String clientFilename) {

        this.clientFilename = clientFilename;
    }

    /**
     * アクションを取得
     */
    public String getAction() {

        return action;
    }

    /**
     * アクションを設定
     */
    public void setAction(String action) {

        this.action = action;
    }

    /**
     * アクションパラメータを取得
     */
    public String getParam() {

        return param;
    }

    /**
     * アクションパラメータを設定
     */
    public void setParam(String param) {

        this.param = param;
    }

    /**
     * MAXファイルサイズを取得
     *
     * @return long
     */
    public long getMaxSize() {

        return maxSize;
    }

    /**
     * MAXファイルサイズを設定
     */
    public void setMaxSize(long maxSize) {

        this.maxSize = maxSize;
    }

    public String getAcceptableExtensions() {

        return acceptableExtensions;
    }

    public void setAcceptableExtensions(String acceptableExtensions) {

        this.acceptableExtensions = acceptableExtensions;
    }

    /**
     * ID取得
     *
     * @return String
     */
    public String getIds() {

        return ids;
    }

    /**
     * ID設定
     */
    public void setIds(String ids) {

        this.ids = ids;
    }

    /**
     * @param recordId the recordId to set
     */
    public void setRecordId(long recordId) {

        this.recordId = recordId;
    }

    /**
     * @return the recordId
     */
    public long getRecordId() {

        return recordId;
    }

    /**
     * @return the binderId
     */
    public long getBinderId() {

        return binderId;
    }

    /**
     * @param binderId the binderId to set
     */
    public void setBinderId(long binderId) {

        this.binderId = binderId;
    }

    /**
     * @return the uploadFile
     */
    public FormFile getUploadFile() {

        return uploadFile;
    }

    /**
     * @param uploadFile the uploadFile to set
     */
    public void setUploadFile(FormFile uploadFile) {

        this.uploadFile = uploadFile;
    }

}
