/*
 * Holds the settings of one linkage between binders while it is being edited. These are its ID,
 * name and description, the source and target binder IDs, a target key, the link type ("list" by
 * default, which matches LINKTYPE_LIST, or "insert"), a target view ID, navigation keys and flags.
 * The two binder getters turn the stored IDs into Binder objects through the BRD binder factory on
 * each call, so binderId and targetBinderId must be set before they are used. The other members
 * are plain accessors that store whatever they are given without checks.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.struts;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class EditLinkageForm extends _BRDActionForm {
    
    private static final long serialVersionUID = 1L;
    
    /**連携ID*/
    private int linkageId = 0;
    
    /**名称*/
    private String name = null;
    
    /**説明*/
    private String description = null;
    
    /**バインダID*/
    private long binderId = 0;
    
    /**連携対象バインダID*/
    private long targetBinderId = 0;
    
    /**連携対象バインダキー*/
    private String targetBinderKey;
    
    /**次へキー*/
    private String nextKey = null;
    
    /**連携種類*/
    private String linkType = "list";
    
    /** 連携種類:一覧連携 */
    public static final String LINKTYPE_LIST = "list";
    
    /** 連携種類:登録連携 */
    public static final String LINKTYPE_INSERT = "insert";
    
    /**連携対象ビュー*/
    private int targetViewId = 0;
    
    /**キー*/
    private String key = null;

    /**編集フラグ*/
    private boolean edited = false;
    
    /**パラメータ*/
    private String param = null;
    
    /**来源页面*/
    private String ctx = null;
    
    /**复制来源业务连携Id*/
    private int copyFromLinkageId = 0;
    
    /**
     * Starts true and is exposed as the boolean property "first" through isFirst and setFirst.
     */
    private boolean isFirst = true;
    
    /**
     * Starts as an empty string rather than null, so getTransactionId returns "" until a value is
     * set.
     */
    private String transactionId = "";

    
    /**
     * Leaves every field at its declared default: IDs and counters at 0, linkType at "list",
     * transactionId at "", isFirst true, edited false and the other strings null.
     */
    public EditLinkageForm() {
    }
    
    /**
     * バインダ取得<br>
     * @return バインダIDのバインダ
     * @throws BinderException バインダ読み込みエラー
     */
    public Binder getBinder() throws BinderException {
        // Asks the factory again on every call and keeps no reference on the form, so a caller
        // that needs the binder more than once should hold the result. If binderId was never set,
        // the factory is asked for ID 0.
        return BRD.getBinderFactory().loadBinder(binderId);
    }
    
    /**
     * 連携対象バインダ取得<br>
     * @return 連携対象バインダIDのバインダ
     * @throws BinderException バインダ読み込みエラー
     */
    public Binder getTargetBinder() throws BinderException {
        // Works like getBinder but uses targetBinderId; targetBinderKey plays no part in the
        // lookup.
        return BRD.getBinderFactory().loadBinder(targetBinderId);
    }
    
    public long getBinderId() {
        return binderId;
    }

    public String getCtx() {
        return ctx;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public long getTargetBinderId() {
        return targetBinderId;
    }
    
    public void setTargetBinderId(long targetBinderId) {
        this.targetBinderId = targetBinderId;
    }
    
    public String getLinkType() {
        return linkType;
    }
    
    /**
     * Accepts any string; nothing here checks it against LINKTYPE_LIST or LINKTYPE_INSERT.
     */
    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public int getTargetViewId() {
        return targetViewId;
    }
    
    public void setTargetViewId(int targetViewId) {
        this.targetViewId = targetViewId;
    }
    
    public int getLinkageId() {
        return linkageId;
    }
    
    public void setLinkageId(int linkageId) {
        this.linkageId = linkageId;
    }
    
    public String getNextKey() {
        return nextKey;
    }
    
    public void setNextKey(String nextKey) {
        this.nextKey = nextKey;
    }

    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public int getCopyFromLinkageId() {
        return copyFromLinkageId;
    }

    public void setCopyFromLinkageId(int copyFromLinkageId) {
        this.copyFromLinkageId = copyFromLinkageId;
    }
    
    /**
     * maxLinkageRecordId is declared at the end of the class with no access modifier, so other
     * classes in this package can read and write it directly as well as through these accessors.
     */
    public int getMaxLinkageRecordId() {
        return maxLinkageRecordId;
    }
    
    public void setMaxLinkageRecordId(int maxLinkageRecordId) {
        this.maxLinkageRecordId = maxLinkageRecordId;
    }

    public String getTargetBinderKey() {
        return targetBinderKey;
    }

    public void setTargetBinderKey(String targetBinderKey) {
        this.targetBinderKey = targetBinderKey;
    }

    /**
     * Package-private and defaults to 0.
     */
    int maxLinkageRecordId;
}
