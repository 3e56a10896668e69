/*
 * Describes one table view column, with two type constants, COMMON_INFO and CUSTOM_DATA, a form
 * item or a string key, sort settings and an optional DocumentLike bean. It also holds the shared
 * column key constants. The grouped lists split common keys into inner keys, outer keys and
 * buttons, and COMMON_INFO_KEYS joins them. findOperationColumn is a ready-made filter that picks
 * out the operation column.
 */
package jp.co.fenritia.insuite.smartcab;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeBean;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

public interface TableViewColumn {
    public static final int    COMMON_INFO    = 0;
    public static final int    CUSTOM_DATA    = 1;
    //DocumentLikeColumnの権限情報用キー
    public static final String COMMON_INFO_KEY_RECORDID = "recordId";
    public static final String COMMON_INFO_KEY_UPDDATE = "updDate";
    public static final String COMMON_INFO_KEY_UPDACCOUNT = "updAccount";
    public static final String COMMON_INFO_KEY_REGDATE = "regDate";
    public static final String COMMON_INFO_KEY_REGACCOUNT = "regAccount";
    public static final String COMMON_INFO_KEY_OPERATION = "operation";
    public static final String COMMON_INFO_KEY_EDIT = "edit";
    public static final String COMMON_INFO_KEY_TITLE = "title";
    public static final String COMMON_INFO_KEY_DOCUMENT_LOCK = "lock";
    /**
     * Unlike the COMMON_INFO_KEY constants, this key is in none of the grouped lists below, so
     * COMMON_INFO_KEYS does not contain it.
     */
    public static final String FULL_TEXT_SEARCH = "fullTextSearch";
    public static final String COMMON_INFO_KEY_PARENT_DOC = "parent";
    public static final String COMMON_INFO_KEY_CHILD_DOC = "child";
    public static final String COMMON_INFO_KEY_DOCREADCOUNT = "docReadCount";
    //ゴミ箱の追加項目キー
    public static final String COMMON_INFO_KEY_RECOVERY = "recovery";
    public static final String COMMON_INFO_KEY_DELDATE = "delDate";
    public static final String COMMON_INFO_KEY_DELACCOUNT = "delAccount";
    // 紐付データ一覧の取得用のボタンで使用する追加項目キー
    public static final String COMMON_INFO_KEY_MAIN_RECORD = "mainRecord";
    // DocumentLikeカラムのキー接頭辞
    public static final String COMMON_INFO_KEY_DOCUMENTLIKE_PREFIX = "documentLike_";
    // 操作列を抽出するフィルタ条件
    public static final ObjectFilterCondition<TableViewColumn, TableViewColumn> findOperationColumn = new ObjectFilterCondition.AbstractFilterCondition<TableViewColumn, TableViewColumn>() {
        @Override
        public TableViewColumn filter(TableViewColumn in) {
            TableViewColumn t = in;
            if (t.getKey().equals(TableViewColumn.COMMON_INFO_KEY_OPERATION)) {
                return t;
            }
            return null;
        }
    };

    public static final String COMMON_INFO_KEY_START_PROCESS = "startProcess";
    /**
     * 共通の外部キー
     */
    public static final List<String> COMMON_INFO_OUTER_KEYS = ImmutableList.of(
            COMMON_INFO_KEY_PARENT_DOC,
            COMMON_INFO_KEY_CHILD_DOC,
            COMMON_INFO_KEY_DOCREADCOUNT,
            COMMON_INFO_KEY_MAIN_RECORD);

    /**
     * ドキュメントフォームの表題など共通の内部キー
     */
    public static final List<String> COMMON_INFO_INNER_KEYS = ImmutableList.of(
            COMMON_INFO_KEY_TITLE,
            COMMON_INFO_KEY_RECORDID,
            COMMON_INFO_KEY_UPDDATE,
            COMMON_INFO_KEY_UPDACCOUNT,
            COMMON_INFO_KEY_REGDATE,
            COMMON_INFO_KEY_REGACCOUNT,
            COMMON_INFO_KEY_DELACCOUNT,
            COMMON_INFO_KEY_DELDATE);

    /**
     * 共通ボタン
     */
    public static final List<String> COMMON_INFO_BUTTONS = ImmutableList.of(
            COMMON_INFO_KEY_OPERATION,
            COMMON_INFO_KEY_EDIT,
            COMMON_INFO_KEY_RECOVERY,
            COMMON_INFO_KEY_DOCUMENT_LOCK,
            COMMON_INFO_KEY_START_PROCESS);

    /**
     * 内部キー、外部キー、共通ボタンを合わせた共通情報の項目キー一覧。
     */
    public static final List<String> COMMON_INFO_KEYS = Stream.of(COMMON_INFO_INNER_KEYS, COMMON_INFO_OUTER_KEYS,
            COMMON_INFO_BUTTONS).flatMap(Collection::stream).collect(Collectors.toList());

    public int getType();
    public void setType(int value) throws SmartCabinetException;
    public FormItem getFormItem();
    public void setFormItem(FormItem value) throws SmartCabinetException;
    public String getKey();
    public void setKey(String key) throws SmartCabinetException;
    public boolean isSortable();
    public int getSortCriteria();
    public void setSortCriteria(int value);
    public DocumentLikeBean getDocumentLike();
    public void setDocumentLike(DocumentLikeBean documentLike);

}
