package jp.co.fenritia.insuite.smartcab;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;

import org.apache.commons.beanutils.BeanUtils;

/**
 * データフィルターです。
 * 
 */
public interface DataFilter {

    /**
     * 返回关联定义(DataFilterDefinition)的文件名。
     * 
     * @return 与此DataFilter关联的DataFilterDefinition的文件名
     */
    String getDefinitionFilename();

    /**
     * 
     * DataFilter关联的cabinet。
     * 
     * @return cabinet
     */
    SmartCabinet getCabinet();

    /**
     * 
     * 设置DataFilter关联的cabinet
     * 
     * @param cabinet
     *            cabinet
     */
    void setCabinet(SmartCabinet cabinet);

    // 系统属性
    /**
     * DataFilter id
     * 
     * @return DataFilter id
     */
    int getId();

    void setId(int id);

    /**
     * DataFilter名称
     * 
     * @return DataFilter名称
     */
    String getName();

    /**
     * 设置DataFilter名称
     * 
     * @param name
     *            DataFilter名称
     * @throws SmartCabinetException
     */
    void setName(String name) throws SmartCabinetException;

    /**
     * DataFilter说明文字
     * 
     * @return DataFilter说明
     */
    String getDescription();

    /**
     * 设置DataFilter说明文字
     * 
     * @param desc
     *            DataFilter说明文字
     */
    void setDescription(String desc);

    /**
     * DataFilter条件(AND or OR)。
     * 
     * @return DataFilter条件(AND or OR)
     */
    int getCondition();

    /**
     * 设置DataFilter条件(AND or OR)。
     * 
     * @param cond
     *            DataFilter条件
     */
    void setCondition(int cond);

    /**
     * DataFilterRecord列表。
     * 
     * @return DataFilterRecord列表
     */
    List<DataFilterRecord> getFilterRecordList();

    /**
     * 删除指定id的DataFilterRecord
     * 
     * @param id
     *            id
     */
    void removeFilterRecord(int id);

    /**
     * Get the FormItemFilterCondition correspondent of the current DataFilter
     * 
     * @param finder
     *            FormItemFinder
     * @param sess
     *            Session
     * @param cabinet
     *            cabinet
     * @return FormItemFilterCondition correspondent of the current DataFilter
     */
    FormItemFilterCondition getFormItemFilterCondition(FormItemFinder finder, Session sess,
        SmartCabinet cabinet);

    // 属性设置

    /** 更新日期 */
    Date getUpdDate();

    /** 更新者ID */
    int getUpdAccountId();

    /** 更新者 */
    Account getUpdAccount();

    /** 登録日 */
    Date getRegDate();

    /** 登録者ID */
    int getRegAccountId();

    /** 登録者 */
    Account getRegAccount();

    /** 删除flag */
    boolean isDeleted();

    /**
     * @return 获得DataFilter的key
     */
    String getKey();

    /**
     * 
     * 设置DataFilter的key。
     * 
     * @param key
     *            key
     */
    void setKey(String key);

    /**
     * 
     * 判断DataFilter是否有删除信息字段。
     * 
     * @return DataFilter是否有删除信息字段
     */
    boolean containsDeletedInfoColumn();

    /**
     * A property map. The "class-name" entry names the filter class, and every other entry is
     * copied onto a new filter as a bean property.
     */
    public static class DataFilterDefinition extends HashMap<String, Object> {

        /** シリアルナンバー */
        private static final long serialVersionUID = -9203439994070104544L;

        /** クラス名 */
        public static final String CLASS_NAME = "class-name";

        /** DataFilterインターフェースを実装するクラス */
        private Class<? extends DataFilter> filterClass = null;

        /**
         * コンストラクタ
         * 
         * @param className
         *            クラス名
         * @throws ClassNotFoundException
         *             クラスが見つからない
         */
        public DataFilterDefinition(String className) throws ClassNotFoundException {
            // ClassNotFoundException is passed on. A class that does not implement DataFilter
            // raises IllegalArgumentException.
            setFilterClass(Class.forName(className));
        }

        /**
         * コンストラクタ
         * 
         * @param filterClass
         *            フィルタークラス
         */
        public DataFilterDefinition(Class<? extends DataFilter> filterClass) {
            setFilterClass(filterClass);
        }

        /**
         * フィルタークラスの設定
         * 
         * @param filterClass
         *            フィルタークラス
         */
        @SuppressWarnings("unchecked")
        private void setFilterClass(Class<?> filterClass) {
            this.filterClass = (Class<? extends DataFilter>) filterClass;
            if (!DataFilter.class.isAssignableFrom(filterClass)) {
                throw new IllegalArgumentException("Invalid class name: " + filterClass.getName());
            }
            // Keeps the class name in the map itself; getInstance skips this key when copying
            // properties.
            put(CLASS_NAME, filterClass.getName());
        }

        /**
         * DataFilterのインスタンスを取得します。
         * 
         * @return DataFilterのインスタンス
         * @throws InstantiationException
         *             インスタンスが直接生成できない
         * @throws IllegalAccessException
         *             アクセス不可
         * @throws InvocationTargetException
         *             内部の例外がスロー
         */
        public DataFilter getInstance(SmartCabinet cabinet) throws InstantiationException,
                IllegalAccessException, InvocationTargetException {
            // The filter class needs an accessible no-argument constructor.
            DataFilter dataFilter = filterClass.newInstance();
            for (Map.Entry<String, Object> element : this.entrySet()) {
                String key = element.getKey();
                // The key is matched ignoring case, so any spelling of class-name is skipped.
                if (CLASS_NAME.equalsIgnoreCase(key)) {
                    // クラス名なら実行しない
                    continue;
                }
                // HashMap order is unspecified, so properties are set in no fixed order; setters
                // must not depend on each other's order.
                BeanUtils.setProperty(dataFilter, key, element.getValue());
            }

            return dataFilter;
        }
    }
}
