package jp.co.fenritia.insuite.common.action;

/**
 * The file upload window (add, commit, remove and download of the temporary files of a target).
 */
public class FileUploadAction extends jp.co.fenritia.hibiki.smartdb.docexport.definition.struts.FileUploadAction {
}
