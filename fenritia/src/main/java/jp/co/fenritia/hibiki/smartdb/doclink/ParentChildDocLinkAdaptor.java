/*
 * Sets up a graph-link adaptor over APIDocument for parent-child document links. It names the link
 * kind DOCLINK, declares REG_ACCOUNT as the link's only number attribute, and supplies one
 * DocumentNodeAdaptor for each end of the link.
 */
package jp.co.fenritia.hibiki.smartdb.doclink;

import jp.co.fenritia.hibiki.genlink.GraphLinkAdaptor;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;

/**
 * ドキュメントの親子関係リンクを操作するアダプタクラス
 */
public class ParentChildDocLinkAdaptor extends GraphLinkAdaptor<APIDocument> {

    /**
     * リンクの数値項目名を返します。
     */
    @Override
    public String[] getNumberAttrribNames() {

        // リンク自体のデータ構造は登録情報のみ。
        return new String[]{"REG_ACCOUNT"};
    }

    /**
     * Each end keeps its own instance, created with this adaptor and returned unchanged by its
     * getter on every call.
     */
    private DocumentNodeAdaptor sourceAdaptor = new DocumentNodeAdaptor();
    private DocumentNodeAdaptor targetAdaptor = new DocumentNodeAdaptor();

    @Override
    public DocumentNodeAdaptor getSourceAdaptor() {
        return sourceAdaptor;
    }

    @Override
    public DocumentNodeAdaptor getTargetAdaptor() {
        return targetAdaptor;
    }

    /**
     * アダプタの登録を行う
     */
    @Override
    public void init() {
        register();
    }

    /**
     * リンクアダプタの種類を識別するための名前を返す。
     */
    @Override
    public String getName()
    {
        return "DOCLINK";
    }


}
