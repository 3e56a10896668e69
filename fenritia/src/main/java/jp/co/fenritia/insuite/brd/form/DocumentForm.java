/*
 * Carries the values that a document view or edit request binds: the binder, record, item and
 * version ids that pick a document, values passed back from a modal selector, display flags, and a
 * nested NodeOperation that describes a tree move. Every member is a plain accessor, and the class
 * does no checking or derivation of its own. Fields keep their initial values until a setter is
 * called, so a request that omits a parameter sees 0, false, null, an empty string or the default
 * Boolean given here.
 */
package jp.co.fenritia.insuite.brd.form;

/**
 * 文書の内容表示、編集画面のフォーム
 *
 */
public class DocumentForm extends _BRDActionForm {
    
    
    private static final long serialVersionUID = -1237171386773181604L;
    
    // Document の生成に使用
    private long binderId = 0;
    /**
     * All four ids start at 0, which is what remains when a request does not send them.
     */
    private long recordId = 0;
    private int itemId = 0;
    private int version = 0;
    
    // modal から渡された値
    private String selectorName = null;
    private String selectorEvent = null;
    private String selectorParam = null;
    
    /**
     * Both flags start false and are independent; neither setter touches the other flag.
     */
    private boolean showDeleted = false;
    
    private boolean deletedDocument = false;
    
    private String extendedType = null;
    /**
     * The Boolean wrappers here and below start as FALSE or TRUE, but their setters accept null,
     * so callers that unbox them need a non-null value.
     */
    private Boolean setDefault = Boolean.FALSE;
    /**
     * Has no initializer, so it reads 0 until setActionButton is called.
     */
    private int actionButton;
    
    private Boolean showListButton = Boolean.TRUE;
    private Boolean fromDetail = Boolean.FALSE;
    private boolean popupDetail = false;
    
    private String transactionId = null;
    
    private Boolean fromCheckout = Boolean.FALSE;
    private boolean fromReuse = false;
    
    // チェックのみで文書移動を発生させるか。
    private boolean requireInsertParent;
    /**
     * Defaults to 0, just as requireInsertParent defaults to false, until the setters are used.
     */
    private long parentRecordId;
    
    /**
     * Created with the form, so getNodeOperation returns a non-null object unless setNodeOperation
     * is given null; its fields start at 0.
     */
    private NodeOperation nodeOperation = new NodeOperation();

    /**
     * Holds the tree-move choice and the id pair of the target node; all three fields are
     * primitives that start at 0, which matches none of the listed move codes.
     */
    public static class NodeOperation {
        // treeMove.jspでの選択値
        // 40: 次の文書へ移動
        // 30: 前の文書へ移動
        // 20: 下位文書へ移動
        // 10: 上位文書へ移動
        private int treeMoveTo;
        // 上位・下位文書移動時に使用されるノードid
        private long nodeRecordIdValue;
        private long nodeBinderIdValue;
        
        public void setTreeMoveTo(int treeMoveTo) {
            this.treeMoveTo = treeMoveTo;
        }
        public int getTreeMoveTo() {
            return treeMoveTo;
        }
        public void setNodeRecordIdValue(long nodeRecordIdValue) {
            this.nodeRecordIdValue = nodeRecordIdValue;
        }
        public long getNodeRecordIdValue() {
            return nodeRecordIdValue;
        }
        public void setNodeBinderIdValue(long nodeBinderIdValue) {
            this.nodeBinderIdValue = nodeBinderIdValue;
        }
        public long getNodeBinderIdValue() {
            return nodeBinderIdValue;
        }
    };

    /**
     * Starts as an empty array rather than null, so getInheritItemId returns a non-null array
     * until the setter is given null; selectedInheritItems has no initializer and starts null.
     */
    private int[] inheritItemId = new int[]{};
    private String selectedInheritItems;
    
    public int[] getInheritItemId() {
        return inheritItemId;
    }
    public void setInheritItemId(int[] inheritItemId) {
        this.inheritItemId = inheritItemId;
    }
    public String getSelectedInheritItems() {
        return selectedInheritItems;
    }
    public void setSelectedInheritItems(String selectedInheritItems) {
        this.selectedInheritItems = selectedInheritItems;
    }
    
    
    /**
     * Both start as empty strings rather than null, so callers can use them as strings before any
     * setter runs.
     */
    private String currentTreePath = "";
    private String treeClose = "";
    
    public String getTreeClose() {
        return treeClose;
    }

    public void setTreeClose(String treeClose) {
        this.treeClose = treeClose;
    }

    public String getCurrentTreePath() {
        return currentTreePath;
    }

    public void setCurrentTreePath(String currentTreePath) {
        this.currentTreePath = currentTreePath;
    }
    
    public Boolean getFromCheckout() {
        return fromCheckout;
    }
    public void setFromCheckout(Boolean fromCheckout) {
        this.fromCheckout = fromCheckout;
    }
    public Boolean getShowListButton() {
        return showListButton;
    }
    public void setShowListButton(Boolean showListButton) {
        this.showListButton = showListButton;
    }
    public Boolean getFromDetail() {
        return fromDetail;
    }
    public void setFromDetail(Boolean fromDetail) {
        this.fromDetail = fromDetail;
    }

    
    public boolean isPopupDetail() {
        return popupDetail;
    }

    public void setPopupDetail(boolean popupDetail) {
        this.popupDetail = popupDetail;
    }

    public long getBinderId() {
        return binderId;
    }


    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }


    public long getRecordId() {
        return recordId;
    }


    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }


    public int getItemId() {
        return itemId;
    }


    public void setItemId(int itemId) {
        this.itemId = itemId;
    }


    public int getVersion() {
        return version;
    }


    public void setVersion(int version) {
        this.version = version;
    }


    public String getSelectorEvent() {
        return selectorEvent;
    }


    public void setSelectorEvent(String selectorEvent) {
        this.selectorEvent = selectorEvent;
    }


    public String getSelectorName() {
        return selectorName;
    }


    public void setSelectorName(String selectorName) {
        this.selectorName = selectorName;
    }


    public String getSelectorParam() {
        return selectorParam;
    }


    public void setSelectorParam(String selectorParam) {
        this.selectorParam = selectorParam;
    }
    

    public String getExtendedType() {
        return extendedType;
    }

    public void setExtendedType(String extendedType) {
        this.extendedType = extendedType;
    }

    public Boolean getSetDefault() {
        return setDefault;
    }

    public void setSetDefault(Boolean setDefault) {
        this.setDefault = setDefault;
    }

    public int getActionButton() {
        return actionButton;
    }

    public void setActionButton(int actionButton) {
        this.actionButton = actionButton;
    }
    
    public boolean isShowDeleted() {
        return showDeleted;
    }

    public void setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
    }
    
    
    public boolean isDeletedDocument() {
        return deletedDocument;
    }

    public void setDeletedDocument(boolean deletedDocument) {
        this.deletedDocument = deletedDocument;
    }

    public String getTransactionId() {
        return transactionId;
    }
    
    /**
     * Stores the value as given; passing null leaves the form with no transaction id.
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setFromReuse(boolean fromReuse) {
        this.fromReuse = fromReuse;
    }

    public boolean isFromReuse() {
        return fromReuse;
    }

    public void setRequireInsertParent(boolean requireInsertParent) {
        this.requireInsertParent = requireInsertParent;
    }

    public boolean isRequireInsertParent() {
        return requireInsertParent;
    }

    public void setParentRecordId(long parentRecordId) {
        this.parentRecordId = parentRecordId;
    }

    public long getParentRecordId() {
        return parentRecordId;
    }

    /**
     * Replaces the whole nested object; values held in the previous NodeOperation are not carried
     * over.
     */
    public void setNodeOperation(NodeOperation nodeOperation) {
        this.nodeOperation = nodeOperation;
    }

    public NodeOperation getNodeOperation() {
        return nodeOperation;
    }

}
