/*
 * Streams the documents selected in a binder as one zip download, each exported through an Excel
 * export definition. The binder ID and definition ID come from request parameters, and the record
 * IDs are parsed from the form's selected string. The download headers are set with the zip name
 * before the output stream is opened. Each record is exported to a temporary file, added to the
 * zip, and its temporary file is deleted. Zip entry names are encoded in a charset chosen from the
 * client's User-Agent and locale. The method returns no forward because the response body is
 * written directly.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinition;
import jp.co.fenritia.hibiki.smartdb.docexport.definition.DocExportDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.docexport.excel.ExcelExportService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.ZipCreator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *  文書出力
 */

public class BulkDocExportDocumentAction extends BinderBulkOperationAction {

	/**
	 * Charsets for zip entry names, chosen by getCharset.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset ShiftJIS = Charset.forName("MS932");
	private static final Charset GB2312 = Charset.forName("GB2312");

	public ActionForward doBulkDocExport( ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response ) throws Exception {
		BulkOperationForm actionForm = (BulkOperationForm) form;

		// toLong yields 0 for a missing or non-numeric parameter.
		long binderId = NumberUtils.toLong( request.getParameter( "binderId" ) );
		Binder binder = getBinder( binderId, request );

		// execUrl の "Id=" 以降を出力定義IDとして取得
		String execUrl = request.getParameter( "execUrl" );
		// Everything after the first "Id=" is parsed; for example, "...excelExportId=15" gives 15,
		// and toInt returns 0 if the remainder is not a plain integer.
		Integer excelExportId = NumberUtils.toInt( execUrl.substring( execUrl.indexOf( "Id=" ) + 3 ));

		// 選択文書のレコードIDリスト
		actionForm.resolveSelectedRecordId();
		List<Long> docIdList = loadDisplayRecords( actionForm );

		// テンポラリフォルダ
		String dir = SessionValidator.getRequestSession().getTemporaryDirname() + "/";
		String currentPage = "detail";

		// ダウンロードの設定
		response.setContentType( "application/octet-stream" );
		// Record ID 0 makes getFileName return the zip name. This call sits outside the try block,
		// so a definition failure here propagates as ActionErrorException.
		FileDownloadAction.setupFileDownloadResponseHeader( request, response, this.getFileName( binder, excelExportId, 0 ) );

		try ( ZipCreator zipper = new ZipCreator(response.getOutputStream(), getCharset(request), null);) {

			for ( long recordId : docIdList ) {
				// 出力対象文書
				File temporaryFile = new File( dir + this.getFileName( binder, excelExportId, recordId ) );

				// The finally block deletes the temporary file whether the export or the zip step
				// fails.
				try {
					// 文書を出力
					ExcelExportService.exportDocToExcelByDefinitionId( binderId, recordId, excelExportId, temporaryFile, currentPage );
					// 圧縮して、ダウンロード
					zipper.addFile( temporaryFile );
				} finally {
					//一時ファイルの削除
					FileUtils.deleteQuietly( temporaryFile );
				}
			}
		} catch (Exception e) {
			// An exception here stops the loop, skips the remaining records, and is only logged,
			// so no error status reaches the client after streaming has begun.
			log.error("Error occurred when doing bulkDocExport", e);
		}

		// Null tells Struts not to forward, because the zip has already been written to the
		// response.
		return null;
	}

	/**
	 * 文書一覧を取得する。
	 *
	 * @param  actionForm
	 * @return
	 */
	private List<Long> loadDisplayRecords( BulkOperationForm actionForm ) {

		// selected holds "binderId,recordId" pairs; odd indices are record IDs, so "5,101,5,102"
		// gives [101, 102] and the binder IDs are ignored.
		String strSelected = actionForm.getSelected();

		List<Long> idList = new ArrayList<Long>();
		if ( !StringUtils.isEmpty( strSelected ) ) {
			String[] selected = strSelected.split( "," );
			for ( int i = 1; i < selected.length; i = i + 2 ) {
				idList.add( Long.parseLong( selected[i] ) );
			}
		}

		return idList;
	}

	/**
	 * ファイル名を取得
	 * @param binder
	 * @param excelExportId
	 * @param recordId
	 * @return
	 */
	private String getFileName(Binder binder, int excelExportId, long recordId) {

		String fileName = "";
		try {
			DocExportDefinition docExportDefinition = DocExportDefinitionDAO.loadDefinitionFromBase( binder, excelExportId );
			// An empty export file name falls back to the button name plus "_" plus the binder ID;
			// for example, button "Report" in binder 7 gives "Report_7".
			String exportName = docExportDefinition.getExportFileName().equals( "" ) ? docExportDefinition.getExportButtonName() + "_" + binder.getId() : docExportDefinition.getExportFileName(); //出力ファイルの名前
			if ( recordId == 0 ) {
				fileName = exportName + ".zip";
			} else {
				// Per-record names take the form "Report_7_101." followed by the definition's
				// extension.
				fileName = exportName + "_" + recordId + "." + docExportDefinition.getExtension();
			}
		} catch ( Exception e ) {
			// On any failure the error is logged and thrown on.
			log.error( "can not get the docExportDefinition", e );
			// Any failure, including a definition that cannot be loaded, becomes the same
			// ActionErrorException after logging.
			throw new ActionErrorException( "DocExport.button.error", "BRD_DocExport" );
		}
		return fileName;
	}

	private String getCharset( HttpServletRequest request ) {
		String userAgent = request.getHeader( "User-Agent" );
		String charset;

		// Windows clients get a legacy charset: GB2312 when the locale language contains "zh",
		// MS932 otherwise. A missing or non-Windows User-Agent gets UTF-8.
		if (userAgent != null && userAgent.contains( "Windows" )) {
			final String language = request.getLocale().getLanguage();
			if (language.contains( "zh" )) {
				charset = GB2312.name();
			} else {
				charset = ShiftJIS.name();
			}
		} else {
			charset = UTF8.name();
		}
		return charset;
	}
}
