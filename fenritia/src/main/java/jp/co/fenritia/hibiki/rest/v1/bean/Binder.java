/*
 * Builds the REST view of a form or cabinet from an APIBinder. It copies identity, owner, audit
 * data, the form definition and the item maps, and computes the request account's edit and delete
 * rights. Block's constructor looks up this item map to place items into cells, so a Binder has to
 * be built before its Blocks. The detail constructor also exposes the items as a list, and the
 * underscore accessors hand callers the underlying API objects and maps.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.rest.v1.util.ItemUtil;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;

/**
 * 帳票の一覧に出てくる帳票データのレスポンス定義のクラス<br/>
 * <p>
 * 帳票の一覧に出てくる帳票データの型定義
 */
@XmlRootElement
public class Binder extends BaseBean {

    /** ディスクリプション */
    private String description;

    /** お気に入り */
    private boolean favorite;
    /**
     * description
     */
    @XmlElement(name="description")
    public String getDescription() {
        // Filled by the APIBinder constructor from the underlying binder's description.
        return description;
    }

    /** 更新制限 */
    private boolean restricted;

    /** 利用日時 */
    private Date used_at;

    /** 内容定義 */
    private Map<Integer, Item> itemmap;

    /** 内容定義(FormItem) */
    private Map<Integer, FormItem> rawItemmap;

    /** 基本情報を除く内容定義 */
    private List<Item> items;

    /** APIBinderへの参照 */
    private APIBinder apibinder;

    /** APIFormDefnへの参照 */
    private APIFormDefn form;

    /** パーミッション(操作に必要なパーミッション) */
    private Permission permission;

    /** オーナー */
    private Group owner;

    /**
     * コンストラクタ
     */
    public Binder() {
    }

    /**
     * コンストラクタ
     *
     * @param apibinder
     * @throws Exception
     */
    public Binder(APIBinder apibinder) throws Exception {
        this.apibinder = apibinder;
        // Numeric ids go to id_long through setId(Long); getId returns them as strings.
        setId(Long.valueOf(apibinder.getId()));
        this.owner = new Group(apibinder.getOwner());
        setName(apibinder.getName());
        setKey(apibinder.getBinderKey());
        setParent_id(Long.valueOf(apibinder.getParentId()));
        // 2 marks a cabinet and 1 any other binder.
        setType(apibinder.isCabinet() ? 2 : 1);
        // Order matters here: rawItemmap has to be set before getItemMap reads it. A
        // NullPointerException anywhere in this block skips the remaining steps, leaving form,
        // rawItemmap or itemmap null.
        try {
            _setForm(apibinder.getForm());
            _setRawItemMap(ItemUtil.getRawItemMap(apibinder));
            _setItemMap(ItemUtil.getItemMap(apibinder, this.rawItemmap));
        } catch (NullPointerException e) {
            // If doc don't have a form, catch exception.
        }
        setCreated_at(apibinder.getRegDate());
        setCreated(apibinder.getRegAccount());
        setUpdated_at(apibinder.getLastUpdDate());
        setUpdated(apibinder.getLastUpdAccount());
        // The cast needs the server implementation of APIBinder. Its adaptee supplies both the
        // authority check and the description.
        jp.co.fenritia.insuite.brd.binder.Binder _binder = ((ServerAPIBinder) apibinder).getAdaptee();
        BinderAuthorityChecker bac = _binder.getAuthorityChecker(SessionValidator.getRequestAccount());

        // View is always granted; edit and delete follow the checker for the account of the
        // current request.
        setPermission(new Permission(true, bac.isEditable(), bac.isDeletable()));
        this.description = _binder.getDescription();
    }

    /**
     * コンストラクタ<br/>
     * APIBinder からフルコンストラクタを使用する場ときに使用
     *
     * @param apibinder
     * @param detail
     * @throws Exception
     */
    public Binder(APIBinder apibinder, boolean detail) throws Exception {
        this(apibinder);
        // Without detail, or when the item map could not be built, items stays null.
        if (detail && this.itemmap != null) {
            this.items = new ArrayList<Item>();
            // The list follows the map's iteration order.
            this.items.addAll(this.itemmap.values());
        }
    }

    /**
     * form情報を取得する
     *
     * @return form
     */
    public APIFormDefn _getForm() {
        return form;
    }

    /**
     * form情報を保存する
     *
     * @param form
     */
    public void _setForm(APIFormDefn form) {
        this.form = form;
    }

    /**
     * ItemのMapを取得する
     *
     * @return itemmap
     */
    public Map<Integer, Item> _getItemMap() {
        return itemmap;
    }

    /**
     * itemMap情報を保存する
     *
     * @param itemmap
     */
    public void _setItemMap(Map<Integer, Item> itemmap) {
        this.itemmap = itemmap;
    }

    /**
     * RawItemMapを取得する
     *
     * @return rawItemmap
     */
    public Map<Integer, FormItem> _getRawItemMap() {
        return rawItemmap;
    }

    /**
     * RawItemMapに保存する
     *
     * @param rawItemmap
     */
    public void _setRawItemMap(Map<Integer, FormItem> rawItemmap) {
        this.rawItemmap = rawItemmap;
    }

    /**
     * 指定したIDに対応するアイテムを取得する
     *
     * @param id
     */
    public Item _getItem(Integer id) {
        // Throws NullPointerException when itemmap was never set, and returns null for an unknown
        // id.
        return itemmap.get(id);
    }

    /**
     * APIBinder情報を取得する
     *
     * @return apibinder
     */
    public APIBinder _getAPIBinder() {
        return this.apibinder;
    }

    /**
     * APIBinder情報を保存する
     *
     * @param apibinder
     */
    public void _setAPIBinder(APIBinder apibinder) {
        this.apibinder = apibinder;
    }

    /**
     * アイテム情報を取得する
     *
     * @return items
     */
    @XmlElement(name = "item")
    public List<Item> getItems() {
        // Null unless the detail constructor ran with an item map or setItems was called.
        return items;
    }

    /**
     * アイテム情報を保存する
     *
     * @param items
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 参照日時を取得する
     *
     * @return used_at
     */
    public Date getUsed_at() {
        return used_at;
    }

    /**
     * 参照日時を保存する
     *
     * @param used_at
     */
    public void setUsed_at(Date used_at) {
        this.used_at = used_at;
    }

    /**
     * お気に入りの取得
     *
     * @return true=お気に入り
     */
    public boolean isFavorite() {
        return favorite;
    }

    /**
     * お気に入りの設定
     *
     * @param favorite お気に入り
     */
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * お気に入りの設定
     *
     * @param favorite お気に入り(0以外=お気に入り)
     */
    public void setFavorite(int favorite) {
        // Any nonzero value, negatives included, counts as favorite.
        this.favorite = favorite != 0;
    }

    /**
     * 更新制限の取得
     *
     * @return 更新制限
     */
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * 更新制限の設定
     *
     * @param restricted 更新制限
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * 更新制限の設定
     *
     * @param restricted 更新制限(0=制限なし、0以外=制限あり)
     */
    public void setRestricted(int restricted) {
        // Zero means unrestricted; any other value restricts.
        this.restricted = restricted != 0;
    }

    /**
     * @return permission
     */
    @XmlElement(name="permission")
    public Permission getPermission() {
        return permission;
    }

    /**
     * @param permission
     */
    public void setPermission(Permission permission) {
        this.permission = permission;
    }

    /**
     * set description
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return owner
     */
    public Group getOwner() {
        return owner;
    }

    /**
     * @param owner
     */
    public void setOwner(Group owner) {
        this.owner = owner;
    }

}
