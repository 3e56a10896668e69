/*
 * Carries the id, button name and description of one export definition for display, plus a form of
 * the name cut to ten characters.
 */
package jp.co.fenritia.hibiki.smartdb.docexport;

public class DocExportDefinitionButton {
    /**
     * Character limit read by getShortExportButtonName.
     */
    private int maxwidth=10;
    private int id;
    // 個別作成、一覧出力画面で出力ボタン要素になる
    private String exportButtonName;
    // 説明書き
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getExportButtonName() {
        return exportButtonName;
    }

    public void setExportButtonName(String exportButtonName) {
        this.exportButtonName = exportButtonName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A 12-character name becomes its first 10 characters followed by "…", while a name of 10 or
     * fewer characters comes back unchanged. When no name was set, the length call throws
     * NullPointerException.
     */
    public String getShortExportButtonName() {
    	if (exportButtonName.length() > maxwidth) {
    		return exportButtonName.substring(0, maxwidth) + "…";
    	} else {
    		return exportButtonName;
    	}
    }


}
