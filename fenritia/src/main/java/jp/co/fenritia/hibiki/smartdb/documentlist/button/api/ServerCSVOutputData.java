/*
 * Holds the state of one CSV output. The constructor fixes the content type, original data file
 * and charset. The converted file, file name and error message are filled in later through
 * setters. The original file and charset have no setters, so they keep their constructed values,
 * while convertedDataFile, fileName and errorMessage stay null until set.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button.api;

import java.io.File;

import jp.co.fenritia.hibiki.smartdb.api.csv.APICSVOutputData;

public class ServerCSVOutputData implements APICSVOutputData {

    public ServerCSVOutputData(String contentType, File orgDataFile,
                               String charset) {
        this.contentType = contentType;
        this.orgDataFile = orgDataFile;
        this.charset = charset;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // Until this is called, getErrorMessage returns null.
        this.errorMessage = errorMessage;
    }

    /**
     * 変換後のデータファイル
     */
    private File convertedDataFile;
    /**
     * 本来のデータファイル
     */
    private File orgDataFile;

    /**
     * コンテントタイプ
     */
    private String contentType;

    /**
     * ファイル名
     */
    private String fileName;

    @Override
    public File getConvertedDataFile() {
        return convertedDataFile;
    }

    @Override
    public void setConvertedDataFile(File convertedDataFile) {
        this.convertedDataFile = convertedDataFile;
    }

    public File getOrgDataFile() {
        return orgDataFile;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String charset;
    private String errorMessage;

    public String getCharset() {
        return charset;
    }
}
