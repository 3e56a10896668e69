package jp.co.fenritia.hibiki.workflow.action;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * WFアクションXML構成要素の基底インターフェース
 * 
 *
 */
public interface WfActionXmlLoadable {

    /**
     * W3C DOMから読み込む
     * 
     * @param node
     * @throws WfActionXmlParsingException
     */
    public void load(Node node)
        throws WfActionXmlParsingException;

    /**
     * 定義と実態が整合しているかチェック
     * 
     * @param context
     * @throws ActionErrorException
     */
    public void check(WorkflowDefinitionContext context)
        throws ActionErrorException;

    /**
     * 自身に対応するノード名を返す
     * 
     * XML要素/属性名の大文字・小文字やハイフン("-")の有無などの表記ゆれを吸収するため、getAliasNodeNamesで取得出来る名前で一致すれば同じものとみなす。
     * 
     * @return
     */
    public String getNodeName();

    /**
     * 自身に対応するノード名の別名を返す
     * 
     * XML要素/属性名の大文字・小文字やハイフン("-")の有無などの表記ゆれを吸収するため、getAliasNodeNamesで取得出来る名前で一致すれば同じものとみなす。
     * 
     * @return
     */
    public String[] getAliasNodeNames();

    /**
     * このオブジェクトを表す要素ノードの子ノードを追加する
     *
     * @param parent 親ノード
     */
    public void appendChildNode(Node parent);

    /**
     * ローカライズされたHTML説明を取得する
     * 
     * @return ローカライズされたHTML説明
     */
    public String toLocalizedDefinitionHtml();
}
