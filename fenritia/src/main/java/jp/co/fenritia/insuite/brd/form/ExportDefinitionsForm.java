/*
 * Holds an import/export request for a binder's definitions: the binder id, the chosen export
 * targets, an uploaded file, an export-all flag and an array of option strings. ALL_EXPORT_TARGET
 * lists nine target names. Options can be read or written by index or replaced as a whole array,
 * and isOptionSelected searches whichever array is current.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.upload.FormFile;

/**
 * インポート/エクスポート ActionForm。
 */
public class ExportDefinitionsForm extends HibikiActionForm {
	private static final long serialVersionUID = -5585357417215565328L;
	private long binderId = 0L;
	private String[] exportTarget = null;
	private FormFile uploadFile = null;
	/**
	 * Twenty null slots until set. Indexed access is bounded by the current array's length, which
	 * setOption(String[]) can change, and an index outside it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] option = new String[20];
	public static String[] ALL_EXPORT_TARGET = {
		"view",
		"history-view",
		"filter",
		"notify",
		"itemStyle",
		"itemControl",
		"linkage",
		"docexport",
		"job"
	};

	private boolean exportAll = false;

	public boolean isExportAll() {
		return exportAll;
	}

	public void setExportAll(boolean exprotAll) {
		this.exportAll = exprotAll;
	}

	public ExportDefinitionsForm() {
		super();
	}

	public long getBinderId() {
		return this.binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public String[] getExportTarget() {
		return this.exportTarget;
	}

	public void setExportTarget(String[] target) {
		this.exportTarget = target;
	}

	public FormFile getUploadFile() {
	    return uploadFile;
	}

	public void setUploadFile(FormFile uploadFile) {
	    this.uploadFile = uploadFile;
	}

	public String[] getOption() {
		return option;
	}

	public void setOption(String[] options) {
		this.option = options;
	}

	public String getOption(int index) {
		return option[index];
	}

	public void setOption(int index, String option) {
		this.option[index] = option;
	}

	public boolean isOptionSelected(String option) {
		// ArrayUtils.contains compares with equals and returns false when the array is null.
		return ArrayUtils.contains(this.option, option);
	}
}
