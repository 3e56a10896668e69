package jp.co.fenritia.hibiki.platform.entity;

import java.util.EventObject;

/**
 * イベントオブジェクト。
 *
 */
public class EntityEvent extends EventObject {

    private static final long serialVersionUID = 8669907884202247017L;

    /**
     * コンストラクタ
     *
     * @param source Primary Key source object.
     */
    public EntityEvent(PrimaryKey<?> source) {
        super(source);
    }
    /**
     * コンストラクタ
     *
     * @param source Entity
     */
    public EntityEvent(Object source) {
        // Any entity is reduced to its PrimaryKey, so getSource can always cast. A null source, or
        // one without a key adapter, ends in IllegalArgumentException.
        super(PrimaryKey.getPrimaryKey(source));
    }

    /* (non-Javadoc)
     * @see java.util.EventObject#getSource()
     */
    @Override
    public PrimaryKey<?> getSource() {
        return (PrimaryKey<?>) super.getSource();
    }
}
