/*
 * Carries a CSV export request into background processing. The constructor copies the settings of
 * an interactive CSVForm. The added fields hold the selected types and block ids as comma-joined
 * strings, a zip flag, the job title and description, and the number of documents per partition.
 * CSVService fills an instance and serializes it into the job directory, and CSVExportExecutor
 * casts its form argument back to this type.
 */
package jp.co.fenritia.hibiki.smartdb.csv.background;

import jp.co.fenritia.hibiki.smartdb.csv.CSVForm;

public class CSVBackgroundForm extends CSVForm {

	private static final long serialVersionUID = 9219287079456400146L;
	/**
	 * Kept as the comma-joined string received from the request and split only when read.
	 */
	private String types;
    private String blockIds;
    private boolean isZip = false;
    private String title;
    private String description;
    /**
     * Replaced by CSVService with the value from CSVExportService.
     */
    private int partitionDocNum = 1000;

    /**
     * Copies only the properties listed here, so the fields added by this class keep their
     * defaults until a caller sets them.
     */
    public CSVBackgroundForm(CSVForm form) {
        setBinderId(form.getBinderId());
        setCharset(form.getCharset());
        setDoPrint(form.isDoPrint());
        setFirstLineHasTitles(form.isFirstLineHasTitles());
        setFixedWidth(form.getFixedWidth());
        setFunc(form.getFunc());
        setImportBinderType(form.getImportBinderType());
        setImportFileType(form.getImportFileType());
        setImportMethod(form.getImportMethod());
        setMultipartRequestHandler(form.getMultipartRequestHandler());
        setPassword(form.getPassword());
        setPopup(form.isPopup());
        setPortlet(form.isPortlet());
        setPrintPage(form.getPrintPage());
        setRetry(form.isRetry());
        setRowCountEstimate(form.getRowCountEstimate());
        setScrollPosition(form.getScrollPosition());
        setSelectedCommonKeys(form.getSelectedCommonKeys());
        setSelector(form.getSelector());
        setTemplateCharset(form.getTemplateCharset());
        setUpdateOperation(form.isUpdateOperation());
        setUploadFile(form.getUploadFile());
        setViewId(form.getViewId());
        setFrom(form.getFrom());
        setIncludeFileAttachment(form.isIncludeFileAttachment());
    }
    public void setTypes(String types) {
        this.types = types;
    }

    /**
     * Splits on each call, so every caller gets a new array. For example "a,b," gives [a, b]
     * because String.split drops trailing empty strings, while "" gives one empty element.
     */
    public String[] getTypes() {
        if (types != null) {
            return types.split(",");
        }
        return null;
    }

    public void setBlockIds(String blockIds) {
        this.blockIds = blockIds;
    }

    /**
     * Read by CSVExportExecutor at the same indexes as getTypes.
     */
    public String[] getBlockIds() {
        if (blockIds != null) {
            return blockIds.split(",");
        }
        return null;
    }

    public void setZip(boolean isZip) {
        this.isZip = isZip;
    }

    public boolean isZip() {
        return isZip;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPartitionDocNum(int partitionDocNum) {
        this.partitionDocNum = partitionDocNum;
    }

    public int getPartitionDocNum() {
        return partitionDocNum;
    }
}
