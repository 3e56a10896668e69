/*
 * Holds a workflow event handler as XML text and turns it into a WfStatementList on demand,
 * caching the parse result in a Data object. setXml, fromBean and the first getData call parse the
 * text, while reload replaces the parsed data without changing the stored XML. Parse failures are
 * captured in Data instead of thrown, and then surface in different ways: checkXml rethrows the
 * parse exception, check converts the message to an ActionErrorException, handle throws
 * IllegalStateException, and toLocalizedDefinitionHtml shows the escaped raw XML. Only the xml
 * string goes into the bean map.
 */
package jp.co.fenritia.hibiki.workflow.action;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.action.statement.WfBranchStatement_If;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * イベントハンドラ
 */
public class WfEventHandler
    implements XMLEncodable {

    private static final long serialVersionUID = -6828392260906273030L;

    /**
     * ノード名
     */
    public static final String NODE_NAME = "\u30a4\u30d9\u30f3\u30c8\u30cf\u30f3\u30c9\u30e9";

    // XMLのみ保持し、パース結果はdataに遅延生成する
    private String xml = null;

    /**
     * Parse result for one XML string, in one of three states: empty (no XML), parsed
     * (statementList set) or error (exception and message set, statementList left null).
     */
    private static class Data {

        private WfStatementList statementList = null;

        private WfActionXmlParsingException error = null;

        @SuppressWarnings("rawtypes")
        private Validator.Message message = null;

        private boolean isEmpty = false;

        public Data(String xml) {
            // Null and "" both count as empty, and no parse is attempted.
            if (StringUtils.isEmpty(xml)) {
                this.isEmpty = true;
                return;
            }

            try {
                final Node root = WfActionUtil.load(xml);
                // A root that is not a Document escapes as IllegalStateException, so no Data is
                // stored and the next getData call parses again.
                if (root.getNodeType() != Node.DOCUMENT_NODE) {
                    throw new IllegalStateException("Node(type:" + root.getNodeType()
                        + "/name:" + root.getNodeName() + ") is not Document!");
                }

                final Map<String, Node> map = WfActionUtil.getChildNodeMap(root);
                // Statements are read from the child element named NODE_NAME when it is present;
                // otherwise the root's own children are used, so XML with or without that wrapper
                // element loads the same way.
                Node parent = map.get(NODE_NAME);
                if (parent == null) {
                    // イベントハンドラ タグを指定しなかった場合はルートをparentにセットする。
                    parent = root;
                }
                this.statementList = WfActionUtil.createStatementList(parent);
            } catch (WfActionXmlParsingException e) {
                // Keeping both the exception and its message lets later calls report the same
                // error without reparsing.
                this.error = e;
                this.message = e.getMessageInfo();
            }
        }

        public WfStatementList getStatementList() {
            return this.statementList;
        }

        public boolean isEmpty() {
            return this.isEmpty;
        }

        public boolean isError() {
            return (this.error != null || this.message != null);
        }

        @SuppressWarnings("rawtypes")
        public Validator.Message getErrorInfo() {
            return this.message;
        }

        public WfActionXmlParsingException getXmlParsingException() {
            return this.error;
        }

        @SuppressWarnings("rawtypes")
        public void setErrorInfo(Validator.Message message) {
            this.message = message;
        }

        @SuppressWarnings({
            "unused", "rawtypes", "unchecked"
        })
        public void setErrorInfo(String messageKey, String bandle, Object... args) {
            this.message = new Validator.Message(messageKey, bandle, args);
        }
    }

    /**
     * Because the field is transient, it is null after Java deserialization, and getData rebuilds
     * it from xml.
     */
    private transient Data data = null;

    /**
     * Built once and cached. reload and setXml replace it.
     */
    private Data getData() {
        if (this.data == null) {
            this.data = new Data(getXml());
        }
        return this.data;
    }

    /**
     * このイベントハンドラに在るアクションのうち、エラーであるアクションを含むか否かを返す
     * 
     * @return
     */
    public boolean containsError() {
        return getData().isError();
    }

    /**
     * このワークフローのイベントハンドラに在る文のうち、指定したクラスと同一クラスの要素があるか否かを返す
     * 
     * @param stmtClazz
     * @return
     */
    public boolean containsStatement(Class<? extends WfAbstractStatement> stmtClazz) {
        return containsStatement(getData().getStatementList(), stmtClazz);
    }

    /**
     * Matches by exact class equality, so a subclass of stmtClazz does not count. Recursion
     * descends only into the then and else blocks of WfBranchStatement_If, and a null list counts
     * as no match.
     */
    private boolean containsStatement(WfStatementList stmtList, Class<? extends WfAbstractStatement> stmtClazz) {
        if (stmtList != null) {
            for (WfAbstractStatement stmt : stmtList) {
                if(stmt.getClass().equals(stmtClazz)){
                    // マッチ
                    return true;
                }
                // If文のthen/elseブロックも再帰的にチェックする
                if (stmt instanceof WfBranchStatement_If) {
                    WfBranchStatement_If ifStmt = (WfBranchStatement_If)stmt;
                    if (containsStatement(ifStmt.getThenBlock(), stmtClazz)) {
                        return true;
                    }
                    if (containsStatement(ifStmt.getElseBlock(), stmtClazz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * イベントハンドラが設定されていないか、空のXMLが設定されている場合に限ってtrueを返す
     * 
     * @return
     */
    public boolean isEmpty() {
        return getData().isEmpty();
    }

    /**
     * XMLにエラーがある場合に例外をスローする
     * 
     * @throws WfActionXmlParsingException XMLのパースでエラーが発生した場合
     */
    public void checkXml()
        throws WfActionXmlParsingException {
        // Unlike check, this rethrows only a stored parse exception; a message set through
        // setErrorInfo alone passes.
        final Data data = getData();
        final WfActionXmlParsingException e = data.getXmlParsingException();
        if (e != null) {
            // XML内容エラー
            throw e;
        }
    }

    /**
     * 定義と実態が整合しているかチェック
     * 
     * @param context
     * @throws ActionErrorException
     */
    public void check(WorkflowDefinitionContext context)
        throws ActionErrorException {
        final Data data = getData();

        // An error state has no statement list, so it must be rejected before the list is checked;
        // an empty handler passes with nothing checked.
        if (data.isError()) {
            // XML内容エラー
            throw data.getErrorInfo().toActionErrorException();
        }

        if (!data.isEmpty()) {
            data.getStatementList().check(context);
        }
    }

    /**
     * 内部に持つStatementListを返す
     * 
     * @return
     */
    @SuppressWarnings("rawtypes")
    private WfStatementList getStatementList(boolean strictly) {
        final Data data = getData();

        // An empty handler returns null, which handle treats as nothing to run.
        if (data.isEmpty()) {
            return null;
        }

        // With strictly set to false, an error state returns its null statement list instead of
        // throwing.
        if (data.isError() && strictly) {
            final Validator.Message error = data.getErrorInfo();
            throw new IllegalStateException("This EventHandler has some errors! Fix all errors "
                + "before accessing StatementList! " + error.getLocalizedMessage());
        }

        return data.getStatementList();
    }

    /**
     * イベントを処理する
     * 
     * @throws AbortProcessException 処理の異常終了時
     */
    public void handle(WorkflowContext context)
        throws AbortProcessException {

        // コンテキストがイベントハンドラで有効か確認する
        context.ckeckValidContextForWfEventHandler();

        // Runs after the context check. With strictly set to true, a handler with parse errors
        // throws IllegalStateException rather than running, and an empty handler does nothing.
        final WfStatementList statementList = getStatementList(true);
        if (statementList != null) {
            statementList.handle(context);
        }
    }

    /**
     * XMLを取得する
     * 
     * @return XML
     */
    public String getXml() {
        // Normalizes "" to null in the field itself, so getXml and toBean never return an empty
        // string.
        if (StringUtils.isEmpty(this.xml)) {
            this.xml = null;
        }

        return this.xml;
    }

    /**
     * XMLを設定する
     * 
     * @param xml XML
     */
    public void setXml(String xml) {
        if (StringUtils.isEmpty(xml)) {
            xml = null;
        }

        this.xml = xml;
        // Clearing data before getData forces an immediate parse of the new text, so errors are
        // known as soon as the XML is set.
        this.data = null;

        // パースしてエラー情報を保持する
        getData();
    }

    /**
     * インスタンス化時
     */
    @Override
    public void fromBean(Map<String, Object> bean) {
        // Goes through setXml, so restoring from a bean also parses the XML right away.
        setXml((String)bean.get("xml"));
    }

    /**
     * インスタンスの参照先オブジェクト展開時
     */
    @Override
    public Map<String, Object> toBean() {
        final Map<String, Object> map = new HashMap<String, Object>();

        map.put("xml", getXml());

        return map;
    }

    /**
     * ローカライズされたHTML説明を取得する
     * 
     * @return ローカライズされたHTML説明
     */
    public String toLocalizedDefinitionHtml() {
        final Data data = getData();
        // The error test comes first because an error state has no statement list to render.
        if (data.isError()) {
            // エラーの場合はそのまま
            return StringFormatter.escapeXml(getXml());
        }
        if (data.isEmpty()) {
            // プレースホルダを出力
            final String e = Workflow.MESSAGE_TOOL.get("activity.definition.eventHandler.defaultDataValue", "Wf");
            return StringFormatter.escapeXml(e);
        }

        return data.getStatementList().toLocalizedDefinitionHtml();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("WfEventHandler");
        buf.append("{xml:" + this.xml);
        buf.append(",data:" + this.data);

        // this.data is printed before getData runs, so it may show null; the getData call then
        // forces a parse as a side effect of toString.
        final Data data = getData();
        buf.append(",statementList:" + data.getStatementList());
        buf.append(",error:"
            + (data.isError() ? data.getErrorInfo().getLocalizedMessage() : "null"));
        buf.append("}");
        return buf.toString();
    }

    /**
     * 再読み込み
     * 
     * @param xml
     *        null可能。nullの場合isEmptyがtrueになる。エラーがある場合は内部的にエラー情報のみを持つ。
     */
    public void reload(String xml) {
        // Only the parsed data changes. xml keeps its old value, so getXml, toBean and any rebuild
        // after deserialization use the old text.
        this.data = new Data(xml);
    }
}
