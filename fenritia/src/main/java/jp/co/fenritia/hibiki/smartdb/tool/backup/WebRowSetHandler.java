package jp.co.fenritia.hibiki.smartdb.tool.backup;

import com.sun.rowset.WebRowSetImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.RowSet;
import javax.sql.rowset.WebRowSet;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;

/**
 * <p>
 * {@link ResultSet}から{@link WebRowSet}を生成するハンドラ。
 * </p>
 *
 */
public class WebRowSetHandler implements ResultSetHandler<WebRowSet> {

    /**
     * {@inheritDoc}
     */
    @Override
    public WebRowSet handle(ResultSet rs) throws SQLException {
        WebRowSet wrs = new WebRowSetImpl();
        // populate copies the whole result set into memory before it is written out.
        wrs.populate(rs);
        return wrs;
    }

    /**
     * <p>
     * テーブルのデータをXMLファイルにエクスポートする。
     * </p>
     *
     * @param q QueryRunner
     * @param name テーブル名
     * @param sql バックアップを取るSQL
     * @param binds SQLのバインド引数
     * @return 一時ファイル
     * @throws SQLException SQLエラー
     * @throws IOException ファイルIOエラー
     */
    File dumpToFile(QueryRunner q, String name, String sql, Object... binds)
            throws SQLException, IOException {
        WebRowSet rs = q.query(sql, this, binds);

        // File.createTempFile needs a prefix of at least three characters. name + "." meets that
        // only when name has two or more characters; for example "ab." works, while "a." throws
        // IllegalArgumentException.
        File f = File.createTempFile(name + ".", ".xml");
        // UTF-8 here must match the reader encoding used in unzip.
        Writer fo = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            rs.writeXml(fo);
        } finally {
            fo.close();
        }

        return f;
    }

    /**
     * <p>
     * テーブルのXMLデータを展開して、RowSetを返す。
     * </p>
     *
     * @param zip zipファイル
     * @param name エクスポートされたテーブル名
     * @return rowset
     * @throws IOException ファイル不正
     * @throws SQLException SQLエラー
     */
    static RowSet unzip(ZipFile zip, String name) throws IOException, SQLException {
        // Entries are looked up under the fixed folder "smartdb_backup_tool/". A missing entry is
        // reported as IOException, not as null.
        ZipArchiveEntry zipEntry = zip.getEntry("smartdb_backup_tool/" + name + ".xml");
        if (zipEntry == null) {
            throw new IOException("failed to extract " + name + " from backup file: not found in archive");
        }
        WebRowSet rs = new WebRowSetImpl();
        // The whole entry is parsed into memory as a disconnected row set.
        rs.readXml(new InputStreamReader(zip.getInputStream(zipEntry), "UTF-8"));
        return rs;
    }
}
