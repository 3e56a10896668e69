/*
 * Holds one linkage definition of a smart cabinet: its identity and description, the binders it
 * reads from and links to, audit dates and accounts, and an ordered list of LinkageRecord
 * conditions. Most members are plain accessors. The lookup methods turn stored ids and keys into
 * live objects through BRD and the application's account manager, and most of them return null or
 * a stored fallback id instead of throwing when a lookup fails. The target binder is found by its
 * key when one is set, and the target view is then loaded from that binder's own cabinet. toJSON
 * turns the record list into a JSON array whose keys depend on each record's target item type.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * Smart Database - 連携機能の Java Bean
 * 
 */
public class LinkageDefinition {

    /**
     * 連携タイプ : リスト
     */
    public static final String LINKTYPE_LIST = "list";
    /**
     * 連携タイプ : 登録フォーム
     */
    public static final String LINKTYPE_INSERT = "insert";


    /**
     * 内部ID
     */
    private int id;
    /**
     * 連携ID
     */
    private String key;
    /**
     * 連携名
     */
    private String name;
    /**
     * 連携の説明
     */
    private String description;
    /**
     * 連携先のバインダのバインダID
     */
    private long binderId;
    /**
     * 連携先のバインダのバインダID（仮）
     */
    private long targetBinderId;
    /**
     * 連携元のバインダのバインダキー
     */
    private String targetBinderKey;
    /**
     * 連携タイプ
     */
    private String linkType = "list";
    /**
     * 参照先のViewId
     */
    private int targetViewId;
    /**
     * 参照先のView
     */
    private TableView targetView;
    /**
     * 連携先のキャビネットID
     */
    private long cabinetId;
    /**
     * 更新日時
     */
    private Date updDate;
    /**
     * 更新したユーザのID
     */
    private int updAccountId;
    /**
     * 登録日時
     */
    private Date regDate;
    /**
     * 登録したユーザのID
     */
    private int regAccountId;
    /**
     * 定義ファイル名
     */
    private String definitionFilename;
    /**
     * 削除されるなら True.
     */
    private boolean deleted = false;
    /**
     * 連携記録セット
     */
    private final List<LinkageRecord> linkageRecordList = new ArrayList<LinkageRecord>();
    /**
     * 最大の連携レコードID
     */
    private int maxLinkageRecordId;
    /**
     * 連携が属するキャビネット
     */
    private SmartCabinet cabinet;


    /**
     * 内部ID を取得する。
     * 
     * @return Output
     */
    public int getId() {
        return this.id;
    }

    /**
     * 内部ID を設定する。
     * 
     * @param i Input
     */
    public void setId(int i) {
        this.id = i;
    }

    /**
     * 最大のレコードIDを返却する。
     * 
     * @return Output
     */
    public int getMaxLinkageRecordId() {
        return this.maxLinkageRecordId;
    }

    /**
     * 最大のレコードIDを設定する。
     * 
     * @param i
     */
    public void setMaxLinkageRecordId(int i) {
        this.maxLinkageRecordId = i;
    }

    /**
     * 定義ファイル名を返却する。
     * 
     * @return 定義ファイル名
     */
    public String getDefinitionFilename() {
        return this.definitionFilename;
    }

    /**
     * 定義ファイル名を設定する。
     * 
     * @param definitionFilename Input
     */
    public void setDefinitionFilename(String definitionFilename) {
        this.definitionFilename = definitionFilename;
    }

    /**
     * キャビネットを返却する。
     * 
     * @return Output
     */
    public SmartCabinet getCabinet() {
        return this.cabinet;
    }

    /**
     * キャビネットを設定する。
     * 
     * @param cabinet Input
     */
    public void setCabinet(SmartCabinet cabinet) {
        this.cabinet = cabinet;
    }

    /**
     * キャビネット ID をセットする。
     * 
     * @param cabinetId
     */
    public void setCabinetId(long cabinetId) {
        this.cabinetId = cabinetId;
    }

    /**
     * 連携名を取得する。
     * 
     * @return 連携名
     */
    public String getName() {
        return this.name;
    }

    /**
     * 連携名をセットする。
     * @param s 連携名
     * @throws SmartCabinetException 連携名が空の時
     */
    public void setName(String s) throws SmartCabinetException {
        // Blank means null, or empty after StringUtil.wtrim. In that case the raw, untrimmed value
        // is stored in name before the exception is thrown, so the field does not keep its old
        // value.
        if (s == null || StringUtil.wtrim(s).length() == 0) {
            this.name = s;
            throw new SmartCabinetException(98);
        }
        // Valid input is stored in its wtrim-trimmed form, so getName never returns the
        // surrounding blanks of an accepted name.
        this.name = StringUtil.wtrim(s);
    }

    /**
     * 連携の説明を取得する。
     * 
     * @return 連携の説明
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 連携の説明を設定する。
     * 
     * @param s 連携の説明
     */
    public void setDescription(String s) {
        this.description = s;
    }

    /**
     * 連携記録リストを取得する。
     * 
     * @return Output
     */
    public List<LinkageRecord> getLinkageRecordList() {
        // Returns the live list, not a copy, so changes made by a caller show up in toJSON and
        // anywhere else the definition is read.
        return this.linkageRecordList;
    }

    /**
     * 連携記録を追加する。
     * 
     * @param record Input
     */
    public void setLinkageRecordList(LinkageRecord record) {
        // Despite the setter name, this appends one record to the end of the list. Calling it
        // twice with the same record adds that record twice.
        linkageRecordList.add(record);
    }

    /**
     * 更新日時を取得する。
     * 
     * @return 更新日時
     */
    public Date getUpdDate() {
        return this.updDate;
    }

    /**
     * 更新日時を設定する。
     * 
     * @param d 更新日時
     */
    public void setUpdDate(Date d) {
        this.updDate = d;
    }

    /**
     * 更新したユーザのＩＤを取得する。
     * 
     * @return 更新したユーザのＩＤ
     */
    public int getUpdAccountId() {
        return this.updAccountId;
    }

    /**
     * 更新したユーザのＩＤを設定する。
     * 
     * @param i 更新したユーザのＩＤ
     */
    public void setUpdAccountId(int i) {
        this.updAccountId = i;
    }

    /**
     * 更新したユーザのAccountを取得する
     * 
     * @return 更新したユーザのAccount
     */
    public Account getUpdAccount() {
        try {
            // The account is fetched on every call rather than cached. Any exception from the
            // lookup is swallowed and null is returned, so callers must check for null.
            return Application.getHibikiApplication().getAccountManager().getAccountInstance(updAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 登録日時を取得する。
     * 
     * @return 登録日時
     */
    public Date getRegDate() {
        return this.regDate;
    }

    /**
     * 登録日時を設定する。
     * 
     * @param d 登録日時
     */
    public void setRegDate(Date d) {
        this.regDate = d;
    }

    /**
     * 登録したユーザのＩＤを取得する。
     * 
     * @return 登録したユーザのＩＤ
     */
    public int getRegAccountId() {
        return this.regAccountId;
    }

    /**
     * 登録したユーザのＩＤを設定する。
     * 
     * @param i 登録したユーザのＩＤ
     */
    public void setRegAccountId(int i) {
        this.regAccountId = i;
    }

    /**
     * 登録したユーザのAcountを取得する。
     * 
     * @return 登録したユーザのAcount
     */
    public Account getRegAccount() {
        try {
            // Same lookup as getUpdAccount, but for the registering account id; any failure yields
            // null.
            return Application.getHibikiApplication().getAccountManager().getAccountInstance(regAccountId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * コンストラクタ
     */
    public LinkageDefinition(SmartCabinet cabinet) {
        // The cabinet goes through setCabinet; a null cabinet is accepted here.
        setCabinet(cabinet);
    }

    /**
     * この定義が削除されるようにマークする
     * 
     * @param deleted True にすると削除対象となる。
     */
    protected void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * この定義が削除される場合の真偽値を取得する
     * 
     * @return True にすると削除対象となる。
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * 連携IDを取得する。
     * 
     * @return 連携ID
     */
    public String getKey() {
        return this.key;
    }

    /**
     * 連携IDを設定する
     * 
     * @param key 連携ID
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * 連携先のバインダを取得する。
     * 
     * @return 連携先のバインダID
     */
    public long getBinderId() {
        return this.binderId;
    }

    /**
     * 連携先のバインダを設定する
     * 
     * @param binderId 連携先のバインダID
     */
    public void setBinderId(long binderId) {
        this.binderId = binderId;
    }

    /**
     * 連携元のバインダキーを取得する。
     * 
     * @return 連携元のバインダキー
     */
    public String getTargetBinderKey() {
        return this.targetBinderKey;
    }

    /**
     * 連携元のバインダキー設定する
     * 
     * @param targetBinderKey 連携元のバインダキー
     */
    public void setTargetBinderKey(String targetBinderKey) {
        this.targetBinderKey = targetBinderKey;
    }

    /**
     * 連携タイプを取得する
     * 
     * @return 連携タイプ
     */
    public String getLinkType() {
        return this.linkType;
    }

    /**
     * 連携タイプを設定する
     * 
     * @param linkType 連携タイプ
     */
    public void setLinkType(String linkType) {
        // The value is not checked against LINKTYPE_LIST or LINKTYPE_INSERT, so any string,
        // including null, is stored.
        this.linkType = linkType;
    }

    /**
     * このXMLの中で参照先のViewIdを取得する。
     * 
     * @return 参照先のViewId（なければ0)
     */
    public long getTargetViewId() {
        // The int field is widened to long. A value of 0 means no view is set, and getTargetView
        // treats it as absent.
        return targetViewId;
    }

    /**
     * 参照先のViewIdを設定する。
     * 
     * @param targetViewId
     */
    public void setTargetViewId(int targetViewId) {
        this.targetViewId = targetViewId;
    }

    /**
     * 連携元のバインダを取得する。
     * @return バインダ（取得できなければ null）
     */
    public Binder getBinder() {
        Binder binder = null;
        try {
            // Loads by binderId, not by targetBinderKey or targetBinderId. A BinderException
            // leaves binder null, and null is returned.
            binder = BRD.getBinderFactory().loadBinder(binderId);
        } catch (BinderException e) {
            // 取得できない場合は null を返す
        }

        return binder;
    }

    /**
     * 参照先のViewを取得する
     */
    public TableView getTargetView() {
        // A zero view id returns null before any binder lookup is made.
        if (targetViewId == 0) {
            return null;
        }

        Binder binder;
        try {
            // The view is resolved through targetBinderKey. Without a non-blank key,
            // getTargetBinder returns null, and so does this method.
            binder = this.getTargetBinder();

            if (binder == null) {
                return null;
            }

            // The view is loaded from the target binder's cabinet, not from the cabinet field of
            // this definition.
            SmartCabinet cabinet = binder.getSmartCabinet();
            TableViewFactory tvf = cabinet.getManager().getTableViewFactory();

            // The loaded view is cached in targetView, but every call reloads it. A failed call
            // returns null without clearing the value cached before.
            targetView = tvf.load(cabinet, targetViewId);
        } catch (Exception e) {
            // Any exception, including a BinderException from getTargetBinder, becomes a null
            // result.
            return null;
        }

        return targetView;
    }

    /**
     * 連携先のキャビネットIDを取得する。
     * 
     * @return 連携先のキャビネットID
     */
    public long getCabinetId() {
        return this.cabinetId;
    }

    /**
     * 連携先のバインダIDを取得する。
     * 
     * @return 連携先のバインダID
     */
    public long getTargetBinderId() {
        // A key that is null, empty or whitespace only makes trimToNull return null. In that case
        // the stored targetBinderId is returned unchanged.
        if (this.targetBinderKey == null || StringUtils.trimToNull(this.targetBinderKey) == null) {
            return this.targetBinderId;
        } else {
            long binderId = 0;
            try {
                // When a key is set, the DAO lookup by key takes precedence over the stored id.
                binderId = BRD.getBinderDAO().findBinderIdByKey(this.targetBinderKey);
            } catch (Exception e) {
                // If the lookup throws for any reason, the stored id is used instead. For example,
                // a stored id of 42 and a failing lookup yield 42.
                binderId = this.targetBinderId;
            }
            return binderId;
        }

    }

    /**
     * 連携先のバインダーを取得する。
     * 
     * @return 連携先のバインダ
     */
    public Binder getTargetBinder() throws BinderException {
        // Unlike getTargetBinderId, there is no fallback to targetBinderId here: a blank key
        // yields null, and DAO exceptions propagate to the caller.
        if (this.targetBinderKey == null || StringUtils.trimToNull(this.targetBinderKey) == null) {
            return null;
        } else {
            return BRD.getBinderDAO().findByKey(this.targetBinderKey);
        }
    }

    /**
     * 連携先のバインダを設定する。
     * 
     * @param bindedrId Input
     */
    public void setTargetBinderId(long bindedrId) {
        this.targetBinderId = bindedrId;
    }

    /**
     * JSONArrayを作る
     * 
     * @return JSONArray
     * @throws JSONException
     */
    public JSONArray toJSON() throws JSONException {
        // Builds one JSON object per record, in list order. Each object gets targetItemId and
        // type, and the switch below adds the keys specific to that type.
        JSONArray linkageRecordsJson = new JSONArray();

        List<LinkageRecord> records = this.getLinkageRecordList();
        for (LinkageRecord record : records) {
            JSONObject obj = new JSONObject();
            obj.put("targetItemId", record.getTargetBinderFormItem().getId());
            obj.put("type", record.getTargetBinderFormItem().getTypeDescriptor());
            // Each case casts the record to the subclass expected for that item type. A record
            // whose class does not match its target item's type throws ClassCastException.
            switch (record.getTargetBinderFormItem().getTypeDescriptor()) {
            case "Text":
            case "SelectInput":
                LinkageRecordText _recordText = (LinkageRecordText) record;
                // Zero ids are treated as unset and omitted. For example, a Text record with self
                // item 0 and an empty match mode serializes to just targetItemId and type.
                if (_recordText.getSelfBinderItemId() != 0) {
                    obj.put("selectedItemId", _recordText.getSelfBinderItemId());
                }
                if (StringUtils.isNotEmpty(_recordText.getMatchMode())) {
                    obj.put("matchMode", _recordText.getMatchMode());
                }
                break;
            case "Date":
                // A Date record has a single item id, optional min and max range ids and a display
                // mode; each is dropped when it is 0.
                LinkageRecordDate _recordData = (LinkageRecordDate) record;
                if (_recordData.getSelfBinderItemId() != 0) {
                    obj.put("selectedItemId", _recordData.getSelfBinderItemId());
                }
                if (_recordData.getMinSelectedItemId() != 0) {
                    obj.put("minSelectedItemId", _recordData.getMinSelectedItemId());
                }
                if (_recordData.getMaxSelectedItemId() != 0) {
                    obj.put("maxSelectedItemId", _recordData.getMaxSelectedItemId());
                }
                if (_recordData.getDisplayMode() != 0) {
                    obj.put("displayMode", _recordData.getDisplayMode());
                }
                break;
            case "Number":
                // A Number record carries the same optional range ids as Date, but no display
                // mode.
                LinkageRecordMultiValue _recordRange = (LinkageRecordMultiValue) record;
                if (_recordRange.getSelfBinderItemId() != 0) {
                    obj.put("selectedItemId", _recordRange.getSelfBinderItemId());
                }
                if (_recordRange.getMinSelectedItemId() != 0) {
                    obj.put("minSelectedItemId", _recordRange.getMinSelectedItemId());
                }
                if (_recordRange.getMaxSelectedItemId() != 0) {
                    obj.put("maxSelectedItemId", _recordRange.getMaxSelectedItemId());
                }
                break;
            case "CheckBox":
                LinkageRecordCheckBox _recordCheckBox = (LinkageRecordCheckBox) record;
                // Here selectedItemId is written even when it is 0, unlike the Text, Date and
                // Number cases. method is added only when it is non-empty.
                obj.put("selectedItemId", _recordCheckBox.getSelfBinderItemId());
                if (StringUtils.isNotEmpty(_recordCheckBox.getSelectMethod())) {
                    obj.put("method", _recordCheckBox.getSelectMethod());
                }
                break;
            case "DataRecordSelector":
                LinkageRecordDocSelector _recordDocSel = (LinkageRecordDocSelector) record;
                // Document selector records emit only the docSelected flag, with no
                // selectedItemId.
                obj.put("docSelected", _recordDocSel.isDocSelected());
                break;
            case "DocLink":
                LinkageRecordDocLink _recordDocLink = (LinkageRecordDocLink) record;
                // Doc link records are serialized the same way as document selectors: only
                // docSelected is emitted.
                obj.put("docSelected", _recordDocLink.isDocSelected());
                break;
            case "AccountList":
            case "AccountChoice":
            case "Link":
            case "Category":
            case "Counter":
            case "Radio":
            case "Select":
            case "LongText":
            case "RichText":
                // All these types share the single-value record and always emit selectedItemId, 0
                // included.
                LinkageRecordSingleValue _recordCommon = (LinkageRecordSingleValue) record;
                obj.put("selectedItemId", _recordCommon.getSelfBinderItemId());
                break;
            case "DynaChangeableLabel":
                // データ型 1: 数値, 2: テキスト
                if (((DynaChangeableLabelItem) record.getTargetBinderFormItem()).getDataType() == 1) {
                    // type is overwritten with Number, so the label item serializes like a Number
                    // record; the record must be a LinkageRecordMultiValue.
                    obj.put("type", "Number");
                    LinkageRecordMultiValue _recordDynaNum = (LinkageRecordMultiValue) record;
                    if (_recordDynaNum.getSelfBinderItemId() != 0) {
                        obj.put("selectedItemId", _recordDynaNum.getSelfBinderItemId());
                    }
                    if (_recordDynaNum.getMinSelectedItemId() != 0) {
                        obj.put("minSelectedItemId", _recordDynaNum.getMinSelectedItemId());
                    }
                    if (_recordDynaNum.getMaxSelectedItemId() != 0) {
                        obj.put("maxSelectedItemId", _recordDynaNum.getMaxSelectedItemId());
                    }
                    break;
                } else if (((DynaChangeableLabelItem) record.getTargetBinderFormItem()).getDataType() == 2) {
                    // The text branch relabels type as Text, and it writes selectedItemId
                    // unconditionally, unlike the plain Text case.
                    obj.put("type", "Text");
                    LinkageRecordText _recordDynaText = (LinkageRecordText) record;
                    obj.put("selectedItemId", _recordDynaText.getSelfBinderItemId());
                    if (StringUtils.isNotEmpty(_recordDynaText.getMatchMode())) {
                        obj.put("matchMode", _recordDynaText.getMatchMode());
                    }
                    break;
                }
            // A label item with any other data type falls through to here. Its object then keeps
            // type DynaChangeableLabel and only targetItemId, as do all item types not listed.
            default:
                break;
            }

            linkageRecordsJson.put(obj);
        }

        // An empty record list yields an empty array.
        return linkageRecordsJson;
    }
}
