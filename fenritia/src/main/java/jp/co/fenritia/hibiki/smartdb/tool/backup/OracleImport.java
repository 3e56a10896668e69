/*
 * Runs Oracle's external imp program against one export file to check for, load and re-index
 * single tables. Each method builds an imp command line from the connection string and the export
 * file's absolute path, and merges stderr into stdout. Exit code 0 or 3 is treated as usable, and
 * any other code raises IllegalStateException. containsTable is a dry run whose text output is
 * parsed. importTable and importTableAs load rows without indexes or constraints and then confirm
 * the table with TableUtils.tableExists, after which importIndexes can recreate indexes and
 * primary keys from the DDL imp writes out.
 */
package jp.co.fenritia.hibiki.smartdb.tool.backup;

import java.io.File;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * ORACLEからのデータ引き出しロジック。
 *
 */
class OracleImport {

    /**
     * oracleの接続文字列。
     */
    private String oracleConnect;

    /**
     * 読み込み元のexportファイル。
     */
    File expFile;

    /**
     * コンストラクタ。
     *
     * @param connect 接続文字列
     * @param expFile 読み込み元ファイル
     */
    OracleImport(final String connect, final File expFile) {
        this.oracleConnect = connect;
        this.expFile = expFile;
    }

    /**
     * <p>
     * バック元にテーブルデータが含まれているかを確認する。
     * </p>
     *
     * @param tableName テーブル名
     * @return テーブルデータが含まれているのならtrue
     * @throws Exception 予期せぬエラー
     */
    boolean containsTable(final String tableName) throws Exception {

        // Output is captured rather than streamed because the answer is read from imp's text. On
        // exit code 3 it is also echoed to stdout.
        final StringWriter impShow = new StringWriter();
        ProcessBuilder exp = new ProcessBuilder(
                "imp",
                oracleConnect,
                "TABLES=" + tableName,
                "FILE=" + expFile.getAbsolutePath(),
                "SHOW=Y"
        );
        exp.redirectErrorStream(true);
        Process p = exp.start();
        IOUtils.copy(p.getInputStream(), impShow);
        if (p.waitFor() != 0) {
            if (p.exitValue() != 3) {
                throw new IllegalStateException("Oracle imp returned error code " + p.exitValue());
            }
            // else (exit value 3): ignore IMP warnings
            System.out.println(impShow);
        }

        String i = impShow.toString();

        // The error code is checked before CREATE TABLE, so output holding both counts as absent.
        // Output holding neither means the dry run could not be interpreted, and an exception
        // carrying the full text is thrown.
        if (i.contains("IMP-00033")) {
            return false;
        }
        if (i.contains("CREATE TABLE")) {
            return true;
        }
        throw new IllegalStateException(
                "unexpected result for Oracle imp table check, no IMP-00033, but also no CREATE TABLE: "
                        + i);
    }

    /**
     * <p>
     * 指定のテーブルについてデータを追加。 INDEXES=N CONSTRAINTS=Nのため
     * 結果のテーブルはNOT NULL以外の制約を持たず、PKも非ユニークインデックスも無いので注意。
     * </p>
     *
     * @param realName 対象テーブル名
     * @param newName 置き換え後
     * @return 既存テーブルが存在した場合にはtrue
     * @throws Exception 予期せぬエラー
     */
    boolean importTableAs(final String realName, final String newName) throws Exception {
        // Checked before the rename so the finally block knows whether there is anything to put
        // back. For an existing table T, T becomes TMP_BRD_BACKUP_<millis>, imp recreates T from
        // the file, T is renamed to newName, and the finally block renames the backup to T again.
        boolean hadTable = TableUtils.tableExists(realName);

        // 既存テーブルが存在する場合、テーブル名を変更
        String backupName = "TMP_BRD_BACKUP_" + System.currentTimeMillis();
        try {
            if (hadTable) {
                new DatabaseSessionQueryRunner().update(
                        "ALTER TABLE " + realName + " RENAME TO " + backupName);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("failed to move current data table away: " + e);
        }

        // Imp creates the table under realName, so the live table has to be out of the way first.
        // Only a table that exists after imp is renamed to newName.
        try {
            // 下記条件でテーブル作成
            ProcessBuilder exp = new ProcessBuilder(
                    "imp",
                    oracleConnect,
                    "TABLES=" + realName,
                    "FILE=" + expFile.getAbsolutePath(),
                    "INDEXES=N",
                    "CONSTRAINTS=N"
            );
            exp.redirectErrorStream(true);
            Process p = exp.start();
            IOUtils.copy(p.getInputStream(), System.out);
            System.out.println();
            if (p.waitFor() != 0) {
                if (p.exitValue() != 3) {
                    throw new IllegalStateException("Oracle imp returned error code "
                            + p.exitValue());
                }
                // else (exit value 3): ignore IMP warnings
            }

            // インポートしたデータテーブルが存在するかチェック
            if (!TableUtils.tableExists(realName)) {
                throw new IllegalStateException("backup file does not contain data table "
                        + realName);
            }
            // テーブル名を再度変更
            new DatabaseSessionQueryRunner().update(
                    "ALTER TABLE " + realName + " RENAME TO " + newName);

        } finally {
            // 既存テーブルが存在する場合、テーブル名をもとに戻す。
            if (hadTable) {
                // An exception thrown here replaces any exception from the try block. A failed
                // import combined with a failed restore therefore reports only the restore
                // failure, which names the backup table so it can be recovered by hand.
                try {
                    new DatabaseSessionQueryRunner().update(
                            "ALTER TABLE " + backupName + " RENAME TO " + realName);
                } catch (Exception e) {
                    throw new IllegalStateException("failed to restore current data table "
                            + realName
                            + " (backup is " + backupName + " ): " + e);
                }
            }
        }
        return hadTable;
    }

    /**
     * <p>
     * 指定のテーブルについてデータを追加。 INDEXES=N CONSTRAINTS=Nのため
     * 結果のテーブルはNOT NULL以外の制約を持たず、PKも非ユニークインデックスも無いので注意。
     * </p>
     *
     * @param tableName テーブル名
     * @throws Exception 予期せぬエラー
     */
    void importTable(final String tableName) throws Exception {
        // Loads straight into tableName with no rename step. Imp output streams to stdout, and the
        // existence check afterwards catches an export that lacked the table.
        ProcessBuilder exp = new ProcessBuilder(
                "imp",
                oracleConnect,
                "TABLES=" + tableName,
                "FILE=" + expFile.getAbsolutePath(),
                "INDEXES=N",
                "CONSTRAINTS=N"
        );
        exp.redirectErrorStream(true);
        Process p = exp.start();
        IOUtils.copy(p.getInputStream(), System.out);
        System.out.println();
        if (p.waitFor() != 0) {
            if (p.exitValue() != 3) {
                throw new IllegalStateException("Oracle imp returned error code " + p.exitValue());
            }
            // else (exit value 3): ignore IMP warnings
        }

        if (!TableUtils.tableExists(tableName)) {
            throw new IllegalStateException("backup file does not contain data table " + tableName);
        }
    }

    /**
     * <p>
     * 指定のテーブルのインデックスを新たに作り直す。
     * PKも含まれるが既存とは異なった制約名になる点に注意。
     * </p>
     *
     * @param tableName 対象テーブル
     */
    void importIndexes(final String tableName) {
        // Never throws. Every failure, including a bad imp exit code, is printed to stderr and
        // index creation is abandoned, and the temp DDL file is deleted in finally.
        File tmpFile = null;
        try {
            // INDEXFILE directs imp to write the DDL into this file, which is then read back and
            // run statement by statement.
            tmpFile = File.createTempFile("smartdb_restore", ".sql");
            final StringWriter impShow = new StringWriter();
            ProcessBuilder exp = new ProcessBuilder(
                    "imp",
                    oracleConnect,
                    "TABLES=" + tableName,
                    "FILE=" + expFile.getAbsolutePath(),
                    "INDEXFILE=" + tmpFile.getAbsolutePath(),
                    "SHOW=Y"
            );
            exp.redirectErrorStream(true);
            Process p = exp.start();
            IOUtils.copy(p.getInputStream(), impShow);
            if (p.waitFor() != 0) {
                if (p.exitValue() != 3) {
                    throw new IllegalStateException("Oracle imp returned error code "
                            + p.exitValue());
                }
                System.out.println(impShow);
            }

            @SuppressWarnings("unchecked")
            List<String> ind = FileUtils.readLines(tmpFile, "UTF-8");
            // Lines up to and including the first one starting with CONNECT are dropped. Each
            // later line loses a leading "REM " and is appended with no separator, so a statement
            // split across lines is rejoined and only semicolons delimit statements afterwards.
            boolean skipped = false;
            StringBuilder i = new StringBuilder();
            for (String l : ind) {
                if (l.startsWith("CONNECT")) {
                    skipped = true;
                    continue;
                }
                if (!skipped) {
                    continue;
                }
                l = StringUtils.removeStart(l, "REM ");    // 先頭のREM をもぎ取っておく
                i.append(l);
            }

            String[] s = StringUtils.split(i.toString(), ';');
            for (String si : s) {
                si = StringUtils.strip(si);
                // A named primary key is rewritten without its name, so Oracle generates a new
                // constraint name. For example, ALTER TABLE "T" ADD CONSTRAINT "T_PK" PRIMARY KEY
                // ("ID") becomes ALTER TABLE "T" ADD PRIMARY KEY ("ID").
                if (si.contains("ADD CONSTRAINT") && si.contains("PRIMARY KEY")) {
                    // 制約名を外してPRIMARY KEYとして追加する。
                    si = StringUtils.substringBefore(si, "ADD CONSTRAINT") + "ADD PRIMARY KEY"
                            + StringUtils.substringAfter(si, "PRIMARY KEY");
                }
                si = si.replace("ADD CONSTRAINT[\\s\\w\"]+PRIMARY KEY", "ADD PRIMARY KEY");
                // Only index creation and primary-key ALTER statements are run, each on its own so
                // one failure does not stop the rest. Every other statement is only logged.
                if (si.startsWith("CREATE INDEX")
                        || si.startsWith("CREATE UNIQUE INDEX")
                        || (si.startsWith("ALTER TABLE") && si.contains("PRIMARY KEY"))) {

                    try {
                        new DatabaseSessionQueryRunner().update(si);
                    } catch (Exception e) {
                        System.err.println("failed to create index " + si + ": " + e);
                    }
                } else {
                    System.err.println(">> (unexpected SQL:) " + si); // ログ出力
                }
            }

        } catch (Exception e) {
            System.err.println("failed to create indexes on table " + tableName);
            e.printStackTrace(System.err);
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

}
