package jp.co.fenritia.hibiki.rest.v1.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * Bean Base Class<br/>
 * <p>
 * RESTful WebAPIに関連する基本クラス
 */
public class BaseBean {
    /** ID(DB管理用) */
    protected String id;

    /** ID(DB管理用) long Type */
    protected Long id_long;

    /** PID */
    protected Long parent_id;

    /** KEY */
    protected String key;

    /** 作成者 */
    protected Account created;

    /** 作成日時 */
    protected Date created_at;

    /** 更新者 */
    protected Account updated;

    /** 更新日時 */
    protected Date updated_at;

    /** 名前(ラベル/項目名) */
    protected String name;

    /** ラベル種別 */
    protected Integer type;

    /**
     * 作成者を返す
     *
     * @return created
     */
    public Account getCreated() {
        return created;
    }

    /**
     * 作成者を保存する
     */
    public void setCreated(Account created) {
        this.created = created;
    }

    /**
     * 作成者を保存する
     */
    public void setCreated(jp.co.fenritia.hibiki.api.common.account.Account created) {
        // Platform accounts are wrapped in the REST Account bean.
        this.created = new Account(created);
    }

    /**
     * 作成者を保存する
     */
    public void setCreated(jp.co.fenritia.insuite.common.account.Account created) {
        this.created = new Account(created);
    }

    /**
     * 作成日時を取得する
     *
     * @return created_at
     */
    public Date getCreated_at() {
        return created_at;
    }

    /**
     * 作成日時を保存する
     */
    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    /**
     * 更新者を返す
     *
     * @return updated
     */
    public Account getUpdated() {
        return updated;
    }

    /**
     * 更新者を保存する
     */
    public void setUpdated(Account updated) {
        this.updated = updated;
    }

    /**
     * 更新者を保存する
     */
    public void setUpdated(jp.co.fenritia.hibiki.api.common.account.Account updated) {
        this.updated = new Account(updated);
    }

    /**
     * 更新者を保存する
     */
    public void setUpdated(jp.co.fenritia.insuite.common.account.Account updated) {
        this.updated = new Account(updated);
    }

    /**
     * 更新日時を取得する
     *
     * @return updated_at
     */
    public Date getUpdated_at() {
        return updated_at;
    }

    /**
     * 更新日時を保存する
     */
    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * 帳票名の取得
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * クライアントの帳票名を保存
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * BinderType or FormType or ImageType.
     *
     * @return 1 帳票 or 2 キャビネット
     */
    @XmlElement(name="type")
    public Integer getType() {
        // Binder stores 1 for an ordinary binder and 2 for a cabinet.
        return type;
    }

    /**
     * setter
     *
     * @param type
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * id as String, falling back to id_long
     *
     * @return String type
     */
    public String getId() {
        // The String id takes precedence; when both are set, id_long is ignored here.
        if (this.id != null) {
            return this.id;
        } else if (this.id_long != null) {
            return this.id_long.toString();
        } else {
            return null;
        }
    }

    /**
     * setter
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * getter for id_long
     *
     * @return
     */
    public Long getIdLong() {
        return this.id_long;
    }

    /**
     * setter
     *
     * @param id
     */
    public void setId(Long id) {
        this.id_long = id;
    }

    /**
     * getter
     *
     * @return
     */
    @JsonIgnore
    public Integer getIdInteger() {
        // Requires id_long to be set, since unboxing null throws NullPointerException. Values
        // outside int range are truncated by intValue. It is kept out of JSON output.
        return this.id_long.intValue();
    }

    /**
     * setter
     *
     * @param id
     */
    public void setId(Integer id) {
        // A null argument throws NullPointerException.
        this.id_long = id.longValue();
    }

    /**
     * get parent ID
     * @return
     */
    public Long getParent_id() {
        return this.parent_id;
    }

    /**
     * set parent ID
     * @param parent_id
     */
    public void setParent_id(Long parent_id) {
        this.parent_id = parent_id;
    }

    /**
     * set parent ID
     * @param parent_id
     */
    public void setParent_id(Integer parent_id) {
        // A null argument throws NullPointerException.
        this.parent_id = new Long(parent_id.intValue());
    }

    /**
     * getter
     * <p>
     * database key
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * setter
     *
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * setter
     *
     * @param key
     */
    public void set_Key(String key) {
        // Same effect as setKey.
        this.key = key;
    }

}
