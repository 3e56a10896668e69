/*
 * Represents one selectable option as a BaseBean. It is built either from an API Option, which
 * supplies only the id and name, or from a smartcab Choice, which also supplies the default flag
 * and description. Fields the source lacks stay null.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

import jp.co.fenritia.hibiki.smartdb.api.items.Option;

/**
 * 選択肢のレスポンス定義のクラス<br/>
 * <p>
 * 選択肢の型定義
 */
@XmlRootElement
public class Choice extends BaseBean {

    /** default */
    private Boolean _default;

    /** 選択肢説明 */
    private String description;

    /**
     * コンストラクタ
     */
    public Choice() {
    }

    /**
     * コンストラクタ<br/>
     * Optionからフルコンストラクタを使用する場ときに使用
     *
     * @param c
     */
    public Choice(Option c) {
        setId(c.getValue());
        setName(c.getName());
    }

    /**
     * コンストラクタ<br/>
     * Choiceからフルコンストラクタを使用する場ときに使用
     *
     * @param c
     */
    public Choice(jp.co.fenritia.insuite.smartcab.impl.Choice c) {
        // Integer.valueOf yields an Integer, so setId(Integer) stores the id in id_long, and getId
        // returns it as a string.
        setId(Integer.valueOf(c.getId()));
        setName(c.getName());
        setDefault(c.isDefaultFlag());
        setDescription(c.getDescription());
    }

    /**
     * default
     *
     * @return _default
     */
    public Boolean isDefault() {
        return _default;
    }

    /**
     * default
     *
     * @param _default
     */
    public void setDefault(Boolean _default) {
        this._default = _default;
    }

    /**
     * description
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * description
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
