package jp.co.fenritia.hibiki.workflow.action;

import java.util.List;

import org.w3c.dom.Node;

/**
 * WFアクションXML構成要素のファクトリーインターフェース
 * 
 *
 */
public interface WfActionXmlLoadableFactory {

    /**
     * W3C DOMから読み込む
     * 
     * @param node
     * @param expectedClass
     * @return
     * @throws WfActionXmlParsingException
     */
    public WfActionXmlLoadable load(Node node, Class<? extends WfActionXmlLoadable> expectedClass)
        throws WfActionXmlParsingException;

    /**
     * 全ての読み込み可能なクラスを取得する
     *
     * @return 読み込み可能なクラスのリスト
     */
    public List<Class<? extends WfActionXmlLoadable>> getLoadableClasses();

}
