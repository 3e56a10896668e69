package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.io.InputStream;
import java.util.Map;

/**
 * formatImportFiles returns the import resource map, keyed by file type. It may add to or replace
 * the given streams.
 */
public interface CSVExtensionPoints {
  public enum ImportType {
    BULK_IMPORT_ZIP, BULK_IMPORT_CSV, BINDER_IMPORT_CSV
  }

  /**
   * インポート資源を追加・変更します。
   * 
   * @param binderId
   *          バインダーID
   * @param importFiles
   *          取込みファイル。key:ファイルタイプ、value:ファイルストリーム
   * @param importType
   *          インポートタイプ
   * @return インポート資源
   * @throws Exception
   */
  public Map<String, InputStream> formatImportFiles(long binderId,
      Map<String, InputStream> importFiles, ImportType importType)
      throws Exception;
}
