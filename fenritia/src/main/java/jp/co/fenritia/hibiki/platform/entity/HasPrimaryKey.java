package jp.co.fenritia.hibiki.platform.entity;

/**
 * PrimaryKeyを保持するEntity。
 *
 * @param <T> Entityの型
 */
public interface HasPrimaryKey<T> {

    /**
     * PrimaryKeyを返す。
     *
     * @return PrimaryKey
     */
    PrimaryKey<T> getEntityPrimaryKey();
}
