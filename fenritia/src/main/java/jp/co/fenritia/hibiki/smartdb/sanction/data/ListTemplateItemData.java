/*
 * Groups one list template item's id, conversion id, default-value conversion switch, target name
 * and file name as private fields.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

public class ListTemplateItemData {

    /** 項目ID */
    private int id;
    
    /** 変換ID */
    private int idStr;
    
    /** 項目デフォルトの値を変換するか。 */
    private boolean isDefaultValue = false;
    
    /** 項目値の変換先 */
    private String tmpName;
    
    /** ファイル名 */
    private String fileName;
}
