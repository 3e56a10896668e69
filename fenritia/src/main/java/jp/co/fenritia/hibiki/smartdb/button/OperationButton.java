/*
 * Defines the common base for operation buttons. Each subclass supplies its URL, label, bundle,
 * image key, sort order and visibility rule, and this class holds the shared id, type, size and
 * display flags. OperationButtonUtil sorts buttons by getOrder, serializes them to JSON, and picks
 * the default button through isDefault.
 */
package jp.co.fenritia.hibiki.smartdb.button;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 操作ボタンの基本クラス。各実装クラスに共通する機能はここにまとめて定義する。
 *
 */
public abstract class OperationButton {

    private String id;

    private String type;

    /**
     * Off by default; when true, generateJSONArray sends it as the "popup" flag so the client
     * opens the URL in a popup.
     */
    private boolean popup = false;

    /**
     * Only getDefaultOperationButton reads this flag. It takes the first flagged button in the
     * sorted setting list.
     */
    private boolean isDefault = false;

    private boolean portlet = false;
    
    /**
     * Starts true, unlike the other flags. It is serialized as "frame" next to width and height.
     */
    private boolean frame = true;

    /**
     * Width and height start at 0 unless a setter is called. They are copied unchanged into the
     * JSON menu entry.
     */
    private int width;

    private int height;

    /**
     * Public and never set here. The layout-block subclasses assign a new HibikiMessageTool in
     * their constructors before getLabel or getImg can use it.
     */
    public HibikiMessageTool tool;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isPortlet() {
        return portlet;
    }

    public void setPortlet(boolean portlet) {
        this.portlet = portlet;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * OperationButton ごとのリンク先 URL を取得します。
     */
    public abstract String getUrl();


    /**
     * 特定ユーザーに対してボタンが有効か否か判定します。
     * @param binder バインダー
     * @param record 現在選択されたレコード
     * @param account アカウント
     * @throws BinderException
     */
    public abstract boolean isVisible(Binder binder, DataRecord record, Account account) throws BinderException;

    /**
     * 操作ボタンの種別を識別するタイプ名を返します。
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * ボタンに表示され、ポップアップウィンドウのタイトルなどにも使われるラベルを返す。
     */
    public abstract String getLabel();

    /**
     * ボタン label のリソースバンドル名を取得
     */
    public abstract String getBundle();

    /**
     * ボタン img のキーを取得
     */
    public abstract String getImg();

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    /**
     * 並び順
     */
    public abstract int getOrder();

    /**
     * 自床ボタンか否か
     * @return isDefault
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * 自床ボタンを設定
     * @param isDefault 自床ボタンか否か
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isFrame() {
        return frame;
    }

    public void setFrame(boolean frame) {
        this.frame = frame;
    }
}
