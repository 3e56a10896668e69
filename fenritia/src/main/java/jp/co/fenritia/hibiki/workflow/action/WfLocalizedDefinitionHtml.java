package jp.co.fenritia.hibiki.workflow.action;

/**
 * ローカライズされたHTML説明を提供することを表す
 */
public interface WfLocalizedDefinitionHtml {

    /**
     * ローカライズされたHTML説明を取得する
     * 
     * @return ローカライズされたHTML説明
     */
    public String toLocalizedDefinitionHtml();

}
