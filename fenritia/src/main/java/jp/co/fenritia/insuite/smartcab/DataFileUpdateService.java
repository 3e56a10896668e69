package jp.co.fenritia.insuite.smartcab;

import java.io.File;
import java.io.IOException;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * ドキュメント添付ファイル保存サービスです。
 *
 */
public interface DataFileUpdateService {

    /**
     * ドキュメントファイルを更新します。
     *
     * @param key
     *            キー
     * @param uploader
     *            アップロードユーザー
     * @param filename
     *            ファイル名
     * @param file
     *            ファイル
     */
    void updateDataFile(String key, Account uploader, String filename, File file)
            throws IOException;

}
