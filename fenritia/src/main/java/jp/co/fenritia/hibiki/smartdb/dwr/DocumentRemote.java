/*
 * Serves browser-side remote calls for a binder's document views, reading the session and account
 * from the current HTTP request once, at construction. getNodePermission looks up a binder and
 * record and returns a DocNodePermission of flags for create, delete, hierarchy-edit and
 * child-create actions. getTreeData walks the parent-child link graph from the hierarchy root of a
 * record and builds a DocNodeBean tree. It labels each node from a chosen item, highlights the
 * requested record, expands that record's ancestors and sorts siblings by label. The binder field
 * is set only by getNodePermission, and getTreeData opens and closes its own database session.
 */
package jp.co.fenritia.hibiki.smartdb.dwr;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import jp.co.fenritia.hibiki.genlink.GraphLinkManager;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactory;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactoryImpl;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.doclink.ParentChildDocLinkAdaptor;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.ExecutionContext;

/**
 * 文書のリモートオブジェクト
 * 
 * 
 */
public class DocumentRemote {

    /**
     * Written to only when getTreeData fails; the exception is logged and the method still
     * returns.
     */
    private static final Log log = LogFactory.getLog(DocumentRemote.class);
    /**
     * Taken from the request in the constructor and used in every record lookup and authority
     * check, so results depend on who is calling.
     */
    private Account account;

    /**
     * Passed to docChildCreateable when deciding whether child documents may be created.
     */
    private Session session;

    /**
     * Replaced on each getNodePermission call with the binder looked up there; getTreeData does
     * not read it.
     */
    private Binder binder = null;

    BinderService binderService = BinderService.singleton;

    /**
     * Both values come from the request of the current DWR call; an exception from the validator
     * leaves the constructor, so no instance is made for that request.
     */
    public DocumentRemote() throws Exception {
        this.session = SessionValidator.verifySession(ExecutionContext.get()
                .getHttpServletRequest());
        this.account = SessionValidator.getAccount(ExecutionContext.get()
                .getHttpServletRequest());
    }

    /**
     * ドキュメントの作成、削除ボタン等の表示判定
     * 
     * @param binderId
     *            binderId
     * @param recordId
     *            recordId
     * @return 表示判定
     */
    public DocNodePermission getNodePermission(long binderId, long recordId)
            throws Exception {
        // An unknown binder id ends the call with an ActionErrorException carrying a message key,
        // not with a null result.
        this.binder = BinderService.singleton.findById(binderId);
        if (this.binder == null) {
            throw new ActionErrorException("Document.message.noBinder", "BRD"); //$NON-NLS-1$
        }
        SmartCabinet sc = this.binder.getSmartCabinet();
        // The record is read as the calling account; a null result leaves the defaults below,
        // reporting the document as deleted and not deletable.
        DataRecord doc = sc.getDatabase().get(recordId, this.account, null);
        boolean docDeleted = true;
        boolean docDeleteable = false;
        boolean isEditableHierarchyRelation = false;
        if (doc != null) {
            // Delete permission is checked per record, and only once the record exists.
            DocumentAuthorityChecker docAuthorityChecker = this.binder
                    .getAuthorityChecker(this.account)
                    .getDocumentAuthorityChecker(doc);
            docDeleted = false;
            docDeleteable = docAuthorityChecker.isDeletable();
        }
        // 文書作成権限の有無
        BinderAuthorityChecker bac = this.binder.getAuthorityChecker(account);
        boolean docCreateable = bac.isDocumentCreatable();

        // 階層情報の取得
        HierarchyInfo hInfo = this.binderService.loadHierarchyInfo(sc.getForm());
        boolean childCreateable = false;
        if (hInfo != null) {
            // 階層構造編集可否
            isEditableHierarchyRelation = this.binderService
                    .hasEditableHierarchyRelation(hInfo.getPermitPowerGroup(),
                            hInfo.getPermitAccountList(), account, this.binder,
                            doc);
            if ((doc != null)
                    && this.binderService.docChildCreateable(session,
                            this.binder, hInfo, doc, account)) {
                // 子文書を作成できる。
                childCreateable = true;
            }

        }
        // Argument order must match the DocNodePermission constructor: create, deleted, deletable,
        // hierarchy-editable, child-creatable.
        return new DocNodePermission(docCreateable, docDeleted, docDeleteable,
                isEditableHierarchyRelation, childCreateable);
    }

    /**
     * Inner (non-static) class, so each instance keeps a reference to its DocumentRemote; the
     * flags are fixed at construction and exposed through getters only.
     */
    public class DocNodePermission {

        boolean docCreateable;
        boolean docDeleted;
        boolean docDeleteable;
        boolean hierarchyEditable;
        boolean childCreateable;

        public DocNodePermission(boolean docCreateable, boolean docDeleted,
                boolean docDeleteable, boolean hierarchyEditable,
                boolean childCreateable) {
            this.docCreateable = docCreateable;
            this.docDeleted = docDeleted;
            this.docDeleteable = docDeleteable;
            this.hierarchyEditable = hierarchyEditable;
            this.childCreateable = childCreateable;
        }

        public boolean isDocCreateable() {
            return docCreateable;
        }

        public boolean isDocDeleted() {
            return docDeleted;
        }

        public boolean isDocDeleteable() {
            return docDeleteable;
        }

        public boolean isHierarchyEditable() {
            return hierarchyEditable;
        }

        public boolean isChildCreateable() {
            return childCreateable;
        }

    }

    /**
     * Every node gets NODE_TYPE and CONTENT_STYLE; the label style is HIGH_LIGHT_STYLE for the
     * requested record and LABEL_STYLE for the rest.
     */
    final String NODE_TYPE = "SmartDBHTMLNode";//$NON-NLS-1$
    final String LABEL_STYLE = "icon-doc";//$NON-NLS-1$
    final String CONTENT_STYLE = "ygtvhtml";
    final String HIGH_LIGHT_STYLE = "icon-doc highlight";

    /**
     * ドキュメントのツリーデータの取得。
     * 
     * @param recordId
     *            recordId
     * @return ツリーデータ
     */
    public DocNodeBean getTreeData(long binderId, long recordId,
            String labelItemKey, boolean nodeExpand, boolean isDisplayContextMenu) {
        // Any exception is logged and swallowed: before the root node exists the result is null,
        // afterwards the partly built tree is returned.
        DatabaseSession db = null;
        DocNodeBean rootND = null;
        try {

            db = Application.getHibikiApplication().getDatabaseSession();
            SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
            ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(
                    api, db);

            // A LinkDocument carries only the two ids and is enough to locate the hierarchy root.
            APIDocument doc = new LinkDocument(binderId, recordId);

            APIDocument root = hm.getRoot(doc);

            // ルートが対象文書自身の場合は文書を読み込み、取得できればルートとする
            if ((doc.getRecordId() == root.getRecordId())
                    && (doc.getBinderId() == root.getBinderId())) {
                doc = api.loadEmptyDocument(binderId, recordId);
                if (doc != null) {
                    root = doc;
                }
            }

            ParentChildDocLinkAdaptor la = new ParentChildDocLinkAdaptor();

            LinkManagerFactory factory = new LinkManagerFactoryImpl(db);
            GraphLinkManager<APIDocument> linkManager = factory
                    .getLinkManager(la);
            // The adaptor defines parent-child edges, so the root's direct successors in this
            // graph are its child documents.
            GraphLinkManager.GraphNode<APIDocument> grp = linkManager.findGraphRootedAt(root);

            Set<GraphLinkManager.GraphNode<APIDocument>> subGrp = grp.getDirectSuccessors();

            // Only the record id is compared, so a root in another binder with the same record id
            // would also be highlighted.
            String labelStyle = (root.getRecordId() == recordId) ? HIGH_LIGHT_STYLE
                    : LABEL_STYLE;

            String label = this.getDocLabel(root, labelItemKey);

            // The root is always created expanded with part type "root" and gets no sort label,
            // because it never has siblings to be sorted against.
            rootND = new DocNodeBean(NODE_TYPE,
                    this.getLabel(StringEscapeUtils.escapeHtml(label), root),
                    labelStyle, CONTENT_STYLE, "root", root.getRecordId(),
                    root instanceof LinkDocument, true, isDisplayContextMenu);

            // Each child subtree is built recursively by addChild, in the set's iteration order;
            // order is fixed later by sortTree.
            for (Iterator<GraphLinkManager.GraphNode<APIDocument>> iteSubGrp = subGrp
                    .iterator(); iteSubGrp.hasNext();) {
                addChild(rootND, iteSubGrp.next(), labelItemKey, recordId,
                        nodeExpand, isDisplayContextMenu);
            }

            // With nodeExpand false every child starts collapsed, and only the ancestors of the
            // requested record are reopened. Example: root → A → B with B requested gives A
            // expanded and B collapsed.
            if (!nodeExpand) {
                // 詳細を表示中の文書の親ノードであるかを検索し発見した場合のみ、rootND から子ノードを検索しnodeをExpandedにする。
                if ((rootND.children != null) && (rootND.children.length > 0)) {
                    this.findAndResetExpandAttribute(rootND, recordId);
                }
            }

            // Sorting runs after expansion because neither step depends on sibling order.
            if ((rootND.children != null) && (rootND.children.length > 0)) {
                this.sortTree(rootND);
            }

        } catch (Exception ex) {
            log.error("failed to create hierarchy tree data ", ex); //$NON-NLS-1$
        } finally {
            // Closed in finally, so the session is released on success and on failure.
            if (db != null) {
                db.close();
            }
        }

        return rootND;

    }

    /**
     * Arrays.asList returns a view backed by the array, so Collections.sort reorders the children
     * array itself; then every subtree with children is sorted the same way.
     */
    private void sortTree(DocNodeBean parent) {
        if ((parent.children != null) && (parent.children.length > 0)) {
            Collections.sort(Arrays.asList(parent.children));

            for (DocNodeBean dn : parent.children) {
                if ((dn.children != null) && (dn.children.length > 0)) {
                    this.sortTree(dn);
                }
            }
        }
    }

    /**
     * Depth-first search that returns true when recordId is among the descendants of parent, and
     * sets expanded on each parent on that path. A direct child match stops the scan of that
     * level. A match deeper down still lets later siblings be searched, so every occurrence of the
     * record expands its own ancestors.
     */
    private boolean findAndResetExpandAttribute(DocNodeBean parent,
            long recordId) {
        boolean found = false;
        for (DocNodeBean dn : parent.children) {
            if (dn.recordId == recordId) {
                found = true;
                break;
            }
            if ((dn.children != null) && (dn.children.length > 0)) {
                found |= this.findAndResetExpandAttribute(dn, recordId);
            }
        }

        if (found) {
            // 詳細を表示中の文書の親ノードであるためExpanded状態にする。
            parent.expanded = true;
        }
        return found;
    }

    /**
     * Builds the node for childGrp, appends it to parentND, then recurses into the successors of
     * childGrp, so the bean tree mirrors the link graph.
     */
    private void addChild(DocNodeBean parentND,
            GraphLinkManager.GraphNode<APIDocument> childGrp, String labelItemKey, long recordId,
            boolean nodeExpand, boolean isDisplayContextMenu) {

        DocNodeBean child = this.createDocNode(childGrp.getValue(),
                labelItemKey, recordId, nodeExpand, isDisplayContextMenu);
        if (parentND.children == null) {
            parentND.setChildren(new DocNodeBean[] { child });
        } else {
            // ArrayUtils.addAll returns a new array holding both inputs, so the children field is
            // replaced on every append.
            parentND.children = (DocNodeBean[]) ArrayUtils
                    .addAll(parentND.children,
                            new DocNodeBean[] { child });
        }

        // Leaf graph nodes may report null successors; the check stops the recursion there.
        if (childGrp.getDirectSuccessors() != null) {
            for (Iterator<GraphLinkManager.GraphNode<APIDocument>> iteSubGrp = childGrp
                    .getDirectSuccessors().iterator(); iteSubGrp.hasNext();) {
                this.addChild(child, iteSubGrp.next(), labelItemKey, recordId,
                        nodeExpand, isDisplayContextMenu);
            }
        }
    }

    /**
     * The display label is HTML-escaped, but the sort label keeps the raw text, so sibling order
     * follows the plain label.
     */
    private DocNodeBean createDocNode(APIDocument nDoc, String labelItemKey,
            long recordId, boolean nodeExpand, boolean isDisplayContextMenu) {

        String labelStyle = (nDoc.getRecordId() == recordId) ? HIGH_LIGHT_STYLE
                : LABEL_STYLE;

        String label = this.getDocLabel(nDoc, labelItemKey);
        DocNodeBean dnb = new DocNodeBean(NODE_TYPE,
                this.getLabel(StringEscapeUtils.escapeHtml(label), nDoc),
                labelStyle, CONTENT_STYLE,
                "DocTitle", nDoc.getRecordId(), nDoc instanceof LinkDocument,
                nodeExpand, isDisplayContextMenu);
        dnb.setSortLabel(label);
        return dnb;
    }

    /**
     * Chooses the label text. A LinkDocument gets the localized deleted-document title. Otherwise
     * the value of itemKey is used, and a missing value falls back to the localized record-id
     * title built from the record id. The same fallback applies when itemKey is the title item but
     * the document's binder is missing or has no title item. Any other document type must be a
     * ServerAPIDocument, or the cast throws and getTreeData catches the exception.
     */
    String getDocLabel(APIDocument doc, String itemKey) {
        if (doc instanceof LinkDocument) {
            return new HibikiMessageTool(SessionValidator.getRequestLocale())
                    .get("Document.Hierarchy.deleted.title", "BRD"); //$NON-NLS-1$
        }
        String label = ((ServerAPIDocument) doc).getItemData(itemKey);
        if (label == null) {
            return new HibikiMessageTool(SessionValidator.getRequestLocale())
                    .get("Document.Hierarchy.recordId.title", "BRD", //$NON-NLS-1$
                            doc.getRecordId());
        } else if (String.valueOf(Binder.DOCUMENT_TITLE_ITEM_ID).equals(itemKey)) {
            Binder docBinder = BinderService.singleton.findById(doc
                    .getBinderId());
            if ((docBinder == null)
                    || (this.binderService.getTitleItem(docBinder) == null)) {
                return new HibikiMessageTool(SessionValidator.getRequestLocale())
                        .get("Document.Hierarchy.recordId.title", "BRD", //$NON-NLS-1$
                                doc.getRecordId());
            }
        }
        return label;
    }

    /**
     * Returns the already escaped label unchanged; doc is not used here.
     */
    String getLabel(String label, APIDocument doc) {
        return label;
    }

    /**
     * ドキュメントツリー表示用
     */
    public class DocNodeBean implements Comparable<DocNodeBean> {
        String type;
        String label;
        String labelStyle;
        String contentStyle;
        String nodePartsType;
        String className;
        boolean docDeleted;
        long recordId;
        boolean expanded;
        boolean displayContextMenu;
        String sortLabel;

        /**
         * Stays null until a first child is added, so code reading it checks for null before the
         * length.
         */
        DocNodeBean[] children;

        public DocNodeBean(String type, String label, String labelStyle,
                String contentStyle, String nodePartsType, long recordId,
                boolean docDeleted, boolean expaned,
                boolean displayContextMenu) {
            this.type = type;
            this.label = label;
            this.labelStyle = labelStyle;
            this.contentStyle = contentStyle;
            this.nodePartsType = nodePartsType;
            this.recordId = recordId;
            this.docDeleted = docDeleted;
            this.expanded = expaned;
            this.displayContextMenu = displayContextMenu;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        /**
         * getHtml and setHtml read and write the same label field as getLabel and setLabel.
         */
        public String getHtml() {
            return label;
        }

        public void setHtml(String html) {
            this.label = html;
        }

        public void setLabelStyle(String labelStyle) {
            this.labelStyle = labelStyle;
        }

        public void setNodePartsType(String nodePartsType) {
            this.nodePartsType = nodePartsType;
        }

        public void setRecordId(long recordId) {
            this.recordId = recordId;
        }

        public boolean isDocDeleted() {
            return docDeleted;
        }

        public void setDocDeleted(boolean docDeleted) {
            this.docDeleted = docDeleted;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public void setChildren(DocNodeBean[] children) {
            this.children = children;
        }

        public String getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }

        public String getLabelStyle() {
            return labelStyle;
        }

        public String getNodePartsType() {
            return nodePartsType;
        }

        public long getRecordId() {
            return recordId;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public DocNodeBean[] getChildren() {
            return children;
        }

        public String getContentStyle() {
            return contentStyle;
        }

        public void setContentStyle(String contentStyle) {
            this.contentStyle = contentStyle;
        }

        public String getClassName() {
            // Always returns "show-menu-icon-0", whatever the node's state.
            return "show-menu-icon-" + (0);
        }

        public String getSortLabel() {
            return sortLabel;
        }

        public void setSortLabel(String sortLabel) {
            this.sortLabel = sortLabel;
        }

        /**
         * CompareToBuilder orders a null sortLabel before any non-null one; other labels follow
         * String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
         */
        public int compareTo(DocNodeBean o) {
            return new CompareToBuilder().append(sortLabel, o.sortLabel)
                    .toComparison();
        }
    }

}
