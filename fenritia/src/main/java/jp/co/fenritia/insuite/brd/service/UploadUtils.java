/*
 * Saves one posted file into the session's temporary upload area and returns its new numeric id,
 * or 0 when nothing was posted. The form overload unpacks the form and delegates to the
 * five-argument method. That method holds the session lock while it assigns an id, checks the
 * extension, writes the data to "<base>.dat" and the client filename to "<base>.cfn", deletes any
 * "<base>.rmv" marker and marks the id as added. When multiple is 0 it also marks every other
 * listed temporary file as removed. Along the way it records audit values on the current request.
 */
package jp.co.fenritia.insuite.brd.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.common.form.FileUploadForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.InvalidFileException;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;

import org.apache.struts.upload.FormFile;

/**
 * <p>Handles temporary upload files.</p>
 *
 */
public class UploadUtils extends jp.co.fenritia.insuite.common.uploader.UploadUtils {

  public UploadUtils( Session session, String tmpFilePathPrefix ) {
    super( session, tmpFilePathPrefix );
  }

  /**
   * <p>Saves the posted file to the temporary file.</p>
   *
   * @param session は、ファイルアップロードを実行するユーザの認証情報（セッション）を表す。
   * @param actionForm はアップロードされたファイルを含むフォーム。
   * @param maxLength は最大ファイルサイズ。
   * @return 成功した場合、1以上のアップロードしたファイルの内部IDが返される。アップロードした対象ファイルが空の場合には0が返される。
   * @throws FileNotFoundException は、アップロードしたファイルのデータの保存先ファイルの作成に失敗した場合に発生する例外である。
   * @throws IOException は、アップロードしたファイルのデータの保存先ファイルを作成の途中でエラーが発生した場合、アップロードファイルの
   * データ取得エラーが発生した場合、あるいはファイルサイズ関連のエラーが発生した場合の例外である。
   * @throws SQLException はアップロードしたファイル情報の保存を行う場合に発生する例外である
   * @throws InterruptedException は、並行処理されているファイルアップロード処理との同期に失敗した場合の例外である
   * @throws InvalidFileException は、許可されているファイル拡張子以外がアップロードされた場合に発生する例外である
   * @see #saveToTemporaryFile(Session, FormFile, String, long, int)
   */
  public int saveToTemporaryFile(Session session,
                                 FileUploadForm actionForm,
                                 long maxLength)
          throws FileNotFoundException, IOException, SQLException, InterruptedException, InvalidFileException {
    // Reads the file, client filename and attachment flag from the form, so the form must hold all
    // three before this call.
    return saveToTemporaryFile( session, actionForm.getUploadFile(), actionForm.getClientFilename(),
            maxLength , actionForm.getMultiple());
  }

  @Override
  public int saveToTemporaryFile(Session session,
                                 FormFile uploadFile,
                                 String clientFilename,
                                 long maxLength,
                                 int     multiple //複数添付許可フラグ
  ) throws FileNotFoundException, IOException, SQLException, InterruptedException, InvalidFileException {

    // Stays 0 when the upload is skipped, which gives the documented "empty upload" result.
    int tmpId = 0;

    // クライアント側のファイル名がなければアップロード対象なしとする
    if ( (clientFilename == null) || (clientFilename.length() == 0) ) {
      // With uploadFile nulled, the next test fails, so nothing is saved and 0 is returned even if
      // a file part was posted.
      uploadFile = null;
    }

    // Both names must be non-blank: a FormFile whose own name is "  " trims to "" and is skipped
    // just like a missing client filename.
    if ( ( uploadFile != null) && ( uploadFile.getFileName() != null ) &&
       ( ! uploadFile.getFileName().trim().equals( "" ) ) ) {
      try {

        // set audit values
        HttpServletRequest request = SessionValidator.getRequestContext();
        if (request != null) {
          AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "fileUpload", "BRD");
          AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, clientFilename, "BRD");
        }

        // Id allocation and every file write run under the session lock; the finally block
        // releases it and destroys the posted data.
        session.lock();
        // A zero flag is passed as 1 and any other flag as itself, e.g. multiple 0 gives 1 and
        // multiple 3 gives 3.
        tmpId = getNextId( session, multiple != 0 ? multiple : 1 ); // 新しいIDを割り当てる
        String tmpFilename = baseFilename( tmpId );

        // ファイル拡張子をチェック
        checkAcceptableExtension(clientFilename );

        // The extension was checked just before, so a rejected name throws InvalidFileException
        // after an id is taken but before any .dat file is written.
        saveToTemporaryFile( uploadFile, tmpFilename + ".dat", clientFilename, maxLength );

        if (request != null) {
          AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, tmpFilename + ".dat", "BRD");
        }

        OutputStream os = null;
        try {
          // The .cfn file holds only the original client filename as UTF-8 bytes, next to the .dat
          // data under the same base name.
          os = new FileOutputStream( tmpFilename + ".cfn" );
          os.write( clientFilename.getBytes( "UTF-8" ) );
          os.flush();
        } finally {
          if ( os != null ) {
            os.close();
          }
        }

        // Clears a removal marker left under the same base name, so this id is not still flagged
        // as removed.
        File rmvFile = new File( tmpFilename + ".rmv" );
        if ( rmvFile.exists() ) {
          rmvFile.delete();
        }
        _markAs( tmpId, ".add" );
        // In single-attachment mode the new file replaces the earlier ones: each other listed id
        // is marked removed, so only tmpId stays.
        if ( multiple == 0 ) {
          for ( TemporaryFile tmpFile : getTemporaryFiles( true, false ) ) {
            if ( tmpFile.getId() != tmpId ) {
              markAsRemoved( String.valueOf( tmpFile.getId() ) );
            }
          }
        }
        // The OK result is recorded only when every step above succeeded; any exception skips it.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

      } finally {
        uploadFile.destroy();
        session.unlock();
      }
    }
    return tmpId;
  }
}
