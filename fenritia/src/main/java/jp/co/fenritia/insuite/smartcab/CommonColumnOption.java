/*
 * Holds a single flag, false by default, for whether delete-information columns are needed; the
 * setter returns this so calls can be chained.
 */
package jp.co.fenritia.insuite.smartcab;

/**
 * 共通カラムのオプションです。
 */
public class CommonColumnOption {

    /**
     * 削除情報のカラムが必要かどうか
     */
    private boolean needDelInfoColumn;

    /**
     * 削除情報のカラムが必要かどうかを返します。
     */
    public boolean isNeedDelInfoColumn() {
        return needDelInfoColumn;
    }

    /**
     * 削除情報のカラムが必要かどうかを設定します。チェーン呼び出しのため自身を返します。
     */
    public CommonColumnOption setNeedDelInfoColumn(boolean needDelInfoColumn) {
        this.needDelInfoColumn = needDelInfoColumn;
        return this;
    }
}
