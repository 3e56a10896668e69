/*
 * Wraps a BulkLoader and counts rejected records. Once failures reach maxErrors, loadRecord
 * refuses every later record without calling the wrapped loader and hasAborted is true; a limit of
 * 0 refuses from the start.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

/**
 * 指定したエラー回数に達すると以後データの書き込みに失敗するようになる.
 */
public class ErrorLimitedBulkLoader extends BulkLoader.AbstractDecorator {
    private int errorCount;
    private int maxErrors;

    public ErrorLimitedBulkLoader(BulkLoader wrapped, int maxErrors) {
        super(wrapped);
        this.maxErrors = maxErrors;
    }

    @Override
    public boolean loadRecord(Object[] data) {
        if (errorCount >= maxErrors) return false;
        if (super.loadRecord(data))
            return true;
        errorCount++;
        return false;
    }

    public boolean hasAborted() {
        return errorCount >= maxErrors;
    }
}
