package jp.co.fenritia.hibiki.rest.v1.bean;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * カテゴリのレスポンス定義のクラス<br/>
 * <p>
 * カテゴリの型定義
 */
@XmlRootElement
public class Category extends BaseBean {

    /** 親ID(親カテゴリがない場合は0) */
    private long parentId;

    /**
     * コンストラクタ
     */
    public Category() {
    }

    /**
     * コンストラクタ<br/>
     * <p>
     * Categoryからフルコンストラクタを使用する場ときに使用
     *
     * @param c
     */
    public Category(jp.co.fenritia.hibiki.smartdb.api.items.Category c) {
        setId(c.getId());
        setName(c.getName());
        setParentId(getParentId(c));
    }

    /**
     * 引数で指定したカテゴリの親カテゴリIDを取得する
     *
     * @param c
     * @return
     */
    private long getParentId(jp.co.fenritia.hibiki.smartdb.api.items.Category c){
        // Returns 0, the field's no-parent value, when there is no parent. When getParent or
        // getId throws, the exception is rethrown wrapped in an IllegalStateException.
        try {
            jp.co.fenritia.hibiki.smartdb.api.items.Category parent = c.getParent();
            if(parent == null){
                return 0;
            }
            return parent.getId();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to get parent category id", e);
        }
    }

    /**
     * コンストラクタ<br/>
     * Categoryの複製
     *
     * @param c
     */
    public Category(Category c) {
        // getId() returns a String, so the copy always has a string id; a source with id_long 7
        // yields id "7".
        setId(c.getId());
        setName(c.getName());
        setParentId(c.parentId);
    }

    /**
     * parentId
     *
     * @return parentId
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * parentId
     *
     * @param parentId
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
