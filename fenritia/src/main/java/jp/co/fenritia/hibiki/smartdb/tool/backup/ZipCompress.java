/*
 * Writes files into a zip archive on a caller-supplied stream, one entry per add call, and close
 * finishes the archive. For each file, add makes two passes. The first reads the source once to
 * compute its CRC-32, its length and its compressed length, by deflating into a byte-counting
 * sink, while copying it to a temp file. The second streams that copy into the archive under an
 * entry already carrying those values. The CRC, the buffer and the compression level are shared
 * instance state, so calls on one instance must not overlap.
 */
package jp.co.fenritia.hibiki.smartdb.tool.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Zipファイル出力のためのヘルパクラス。
 *
 */
class ZipCompress {

    /**
     * zip出力用ストリーム。
     */
    private ZipArchiveOutputStream zipOut = null;

    /**
     * CRC計算用。
     */
    private CRC32 crc = new CRC32();

    /**
     * 入出力のバッファ。
     */
    private byte[] buf = new byte[1024 * 128]; // 128KB Buffer

    /**
     * 圧縮レベル。
     * <ul>
     * <li>0 無圧縮</li>
     * <li>1 低圧縮</li>
     * <li>9 高圧縮</li>
     * <li>-1 標準の圧縮レベル</li>
     * </ul>
     */
    private int compressionLevel = Deflater.DEFAULT_COMPRESSION;

    /**
     * コンストラクタ。
     *
     * @param ostream 出力ストリーム
     * @throws IOException 入出力エラー
     */
    ZipCompress(final OutputStream ostream) throws IOException {
        init(ostream);
    }

    /**
     * 初期化ロジック。圧縮ストリームの初期化を行う。
     *
     * @param ostream 出力ストリーム
     * @throws IOException 入出力エラー
     */
    private void init(final OutputStream ostream) throws IOException {
        // The Deflater in add uses this same level, so the size it counts is measured with the
        // setting zipOut compresses with.
        zipOut = new ZipArchiveOutputStream(ostream);
        zipOut.setLevel(compressionLevel);
    }

    /**
     * リソース終了処理。
     *
     * @throws IOException 入出力エラー
     */
    void close() throws IOException {
        // Must follow the last add. Closing the zip stream writes the archive's central directory,
        // and no further entries can be added after that.
        zipOut.close();
    }

    /**
     * パスファイルをzipファイルに圧縮。
     *
     * @param file ファイル
     * @param path パス
     * @throws IOException 入出力エラー
     */
    void add(final File file, final String path) throws IOException {
        FileInputStream fin = new FileInputStream(file);
        long size = 0;
        int len = 0;
        OutputStreamCounter ostreamCounter = new OutputStreamCounter();
        // The true argument selects raw deflate without a zlib header or trailer, which is the
        // form zip entries store, so the counted bytes measure entry data only.
        Deflater deflater = new Deflater(compressionLevel, true);
        DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(ostreamCounter,
                deflater);
        File tmpFile = null;
        FileOutputStream fout = null;
        try {
            tmpFile = File.createTempFile(".ZipFolder", ".zip");
            fout = new FileOutputStream(tmpFile);
            // The shared CRC is reset for each file. A zero-length file gives size 0 and an empty
            // loop.
            crc.reset();
            while ((len = fin.read(buf)) >= 0) {
                size += len;
                crc.update(buf, 0, len);
                deflaterOutputStream.write(buf, 0, len);
                fout.write(buf, 0, len);
            }
            fin.close();
            deflaterOutputStream.close();
            fout.close();

            // Size, compressed size and CRC are set before putArchiveEntry, so the entry is
            // written with them known up front.
            ZipArchiveEntry entry = new ZipArchiveEntry(path);
            entry.setSize(size);
            entry.setCompressedSize(ostreamCounter.getSize());
            entry.setCrc(crc.getValue());

            fin = new FileInputStream(tmpFile);
            zipOut.putArchiveEntry(entry);
            size = 0;
            while ((len = fin.read(buf)) >= 0) {
                size += len;
                zipOut.write(buf, 0, len);
            }
            fin.close();
            zipOut.closeArchiveEntry();
        } finally {
            deflater.end();
            fin.close();
            if (fout != null) {
                fout.close();
            }
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * 圧縮後のサイズを数えるためのストリーム。書き込まれたデータは捨てる。
     *
     */
    private static class OutputStreamCounter extends OutputStream {

        /**
         * カウンタ。
         */
        long count;

        @Override
        public void write(int b) {
            count++;
        }

        @Override
        public void write(byte[] buffer) {
            count += buffer.length;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            count += length;
        }

        /**
         * カウンターを取得。
         *
         * @return 書き込まれたバイト数
         */
        public long getSize() {
            return count;
        }
    }

}
