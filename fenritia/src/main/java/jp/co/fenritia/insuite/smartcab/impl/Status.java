/*
 * Holds one status entry (id, name, abbreviation, display order, default flag) as a serializable
 * bean; the setters trim both names, and isEquals compares two statuses by id alone.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;

/**
 * ステータスクラス
 */
public class Status implements Serializable {
    private static final long serialVersionUID = -9068431388902332281L;

    /** ID */
    private int id;
    /** ステータス名 */
    private String name;
    /** 略称 */
    private String abbrName;
    /** 表示順 */
    private int sort;
    /** デフォルトフラグ */
    private boolean defaultFlag;
    
    public String getAbbrName() {
        return abbrName;
    }
    public void setAbbrName(String abbrName) {
        // Surrounding whitespace is trimmed and null stays null; the five-argument constructor
        // stores both names untrimmed.
        if (abbrName != null)
            this.abbrName = abbrName.trim();
        else
            this.abbrName = null;
    }
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        if (name != null)
            this.name = name.trim();
        else
            this.name = null;
    }
    public int getSort() {
        return sort;
    }
    public void setSort(int sort) {
        this.sort = sort;
    }
    public boolean isDefaultFlag() {
        return defaultFlag;
    }
    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
    /**
     * デフォルトコンストラクタ
     */
    public Status() {
    }
    
    /**
     * 引数付きコンストラクタ
     * @param id
     * @param name
     * @param abbrName
     * @param sort
     * @param defaultFlag
     */
    public Status(
            int id,
            String name,
            String abbrName,
            int sort,
            boolean defaultFlag) {
        this.id = id;
        this.name = name;
        this.abbrName = abbrName;
        this.sort = sort;
        this.defaultFlag = defaultFlag;
    }
    
    /**
     * Only id is set; the names stay null, sort stays 0 and defaultFlag stays false.
     */
    public Status(int id) {
        this.id = id;
    }
    
    /**
     * 渡されたステータスが同じかをチェックします
     * @param obj
     * @return
     */
    public boolean isEquals(Status obj) {
        // Only ids are compared, so two statuses with the same id but different names count as
        // equal, and a null argument throws NullPointerException. Object.equals and hashCode are
        // not overridden, so collections still compare by identity.
        if (obj.getId() == this.getId())
            return true;
        
        return false;
    }
}
