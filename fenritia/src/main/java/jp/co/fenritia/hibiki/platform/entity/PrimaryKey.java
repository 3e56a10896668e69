/*
 * Identifies an entity by its class plus an id string made by joining path segments with single
 * spaces, and converts between keys and entities through the adapter manager. getEntityInstance
 * asks the registered factories for an instance and falls back to the no-argument constructor for
 * keys with no id; getPrimaryKey goes the other way. The static block registers a factory for
 * String, so a String is its own entity and its own key id. Equality and hash use the class and
 * the id.
 */
package jp.co.fenritia.hibiki.platform.entity;

import jp.co.fenritia.hibiki.platform.Platform;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Entityを一意に識別するオブジェクト。
 *
 */
public class PrimaryKey<T> {

    private Class<T> clazz;
    private String id;

    static {
        // Runs when PrimaryKey is first initialized, so String keys work before any other factory
        // is registered.
        EntityFactory.registerEntityFactory(String.class, new EntityFactory<String>(String.class) {
            @Override
            protected String getEntityInstance(PrimaryKey<? extends String> pk) {
                return pk.getId();
            }

            /* (非 Javadoc)
             * @see jp.co.fenritia.hibiki.platform.entity.EntityFactory#getEntityPrimaryKey(java.lang.Object)
             */
            @Override
            protected PrimaryKey<String> getEntityPrimaryKey(String entity) {
                return new PrimaryKey<String>(String.class, entity.toString());
            }
        });
    }

    /**
     * コンストラクタ。
     *
     * @param clazz クラス
     * @param path PK
     */
    public PrimaryKey(Class<T> clazz, String... path) {
        this.clazz = clazz;
        // Path {"12", "abc"} gives id "12 abc", and no path gives a null id; a segment that itself
        // contains a space cannot be told apart later by getPath.
        this.id = path.length > 0 ? StringUtils.join(path, ' ') : null;
    }

    /**
     * コンストラクタ
     *  
     * @param clazz クラス
     * @param l PK
     */
    public PrimaryKey(Class<T> clazz, long l) {
        this.clazz = clazz;
        this.id = String.valueOf(l);
    }

    /**
     * 保持しているエンティティクラスを返します。
     * 
     * @return 保持しているエンティティクラス
     */
    public Class<T> getEntityClass() {
        return clazz;
    }

    /**
     * 保持しているエンティティのインスタンスを取得します。
     *  
     * @return 保持しているエンティティのインスタンス
     */
    public T getEntityInstance() {
        Object result = Platform.getAdapterManager().getAdapter(this, getEntityClass());

        // Only keys with a null id fall back to the no-argument constructor; reflection failures
        // are swallowed, so the IllegalStateException below is thrown instead.
        if ((result == null) && (id == null)) {
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
        }

        if (result == null) {
            throw new IllegalStateException("cannot create the entity instance for " + this);
        }

        return (T) result;
    }
    /**
     * Idの配列を取得します。
     *  
     * @return Idの配列
     */
    public String[] getPath() {
        // Splits on whitespace, so "12 abc" gives {"12", "abc"}, and a null id gives null.
        return StringUtils.split(id);
    }

    /* (非 Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output is the class name and the id, which the static getEntityInstance(String)
        // below can parse back into a key.
        if (StringUtils.isBlank(id)) {
            return clazz.getName();
        }
        return clazz.getName() + " " + id;
    }

    /* (非 Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PrimaryKey)) {
            return false;
        }

        PrimaryKey<?> k = (PrimaryKey<?>) obj;

        // The classes must match exactly, so keys for a class and for its subclass with the same
        // id are not equal.
        return k.getEntityClass().equals(getEntityClass()) && ObjectUtils.equals(k.getId(), getId());
    }

    /* (非 Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = getEntityClass().hashCode();

        if (getId() != null) {
            hash += getId().hashCode();
        }

        return hash;
    }

    /**
     * IDを取得します。
     *  
     * @return ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get primary key of given object(entity)<br>
     *
     * @param o object or entity
     * @return primary key
     */
    public static PrimaryKey<?> getPrimaryKey(Object o) {
        if (o == null) {
            return null;
        }

        if (o instanceof PrimaryKey<?>) {
            return (PrimaryKey<?>) o;
        }

        PrimaryKey<?> p = (PrimaryKey<?>) Platform.getAdapterManager().getAdapter(o,
                PrimaryKey.class);

        if (p != null) {
            return p;
        }

        throw new IllegalArgumentException("cannot get a primary key for " + o);
    }

    /**
     * PKから、Entityのインスタンスを取得します。
     *  
     * @param primaryKey PK
     * 
     * @return Entityのインスタンス
     */
    public static Object getEntityInstance(String primaryKey) {
        try {
                // The text is split into at most two parts at whitespace: the class name, and the
                // rest as a single path segment. "java.lang.String a b" gives class String and id
                // "a b"; with only a class name the remaining path is empty and the id is null.
                String[] cid = StringUtils.split(primaryKey, null, 2);
                Class<?> clazz = Class.forName(cid[0]);
                return new PrimaryKey<>(clazz, (String[]) (String[]) ArrayUtils.remove(cid, 0)).getEntityInstance();
        } catch (Exception e) {
            throw new RuntimeException("failed to get instance for " + primaryKey, e);
        }
    }

    /**
     * エンティティから、PrimaryKeyを生成します。
     *  
     * @param entity エンティティ
     * @param path パス
     * @return PrimaryKey
     */
    public static <T> PrimaryKey<T> makeKey(T entity, String... path) {
        // Uses the runtime class of entity, which may be a subclass of T; a null entity throws
        // NullPointerException.
        return new PrimaryKey<T>((Class<T>) entity.getClass(), path);
    }
}
