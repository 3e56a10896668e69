/*
 * Writes a zip archive entry by entry in one pass over the output. Each addFile deflates the file
 * once into a counting sink to learn its CRC and compressed size, writes the local header, then
 * deflates the file again into the output, through the cipher stream when there is a password. It
 * also appends the matching central directory record to an in-memory buffer. close writes that
 * buffer and the end record, so it must come last. out.count is the running offset that both
 * records need. addFile and close are synchronized, so tasks from addFileRunnable on several
 * threads never interleave entries.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes a zip archive to a stream, entry names in the given charset. With a password the entries
 * are encrypted with the traditional PKWARE (ZipCrypto) scheme that common unzip tools read.
 */
public class ZipCreator implements Closeable {

	/**
	 * The reflected CRC-32 table for polynomial 0xEDB88320, used by crc() for the cipher's key
	 * updates; entry checksums use CRC32.
	 */
	private static final int[] CRC_TABLE = new int[256];
	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			CRC_TABLE[n] = c;
		}
	}

	private final CountingOutputStream out;
	private final Charset charset;
	private final byte[] password;
	/** The central directory, written at the end. */
	private final ByteArrayOutputStream central = new ByteArrayOutputStream();
	private int entries = 0;

	public ZipCreator(OutputStream out, String charset, String password) {
		this.out = new CountingOutputStream(out);
		this.charset = charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8;
		// The password is encoded in the entry-name charset; an empty string counts as no
		// password.
		this.password = password == null || password.isEmpty() ? null : password.getBytes(this.charset);
	}

	public void addFile(File file) throws IOException {
		addFile(file, file.getName());
	}

	/**
	 * A task that adds the file, for an executor; an IOException is rethrown unchecked.
	 */
	public Runnable addFileRunnable(final File file) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					addFile(file);
				} catch (IOException e) {
					throw new RuntimeException("failed to add " + file + " to zip", e);
				}
			}
		};
	}

	/**
	 * Adds the file under the given entry name. The file is read twice: first for its CRC and
	 * compressed size, which the local header needs, then for the data.
	 */
	public synchronized void addFile(File file, String name) throws IOException {
		CRC32 crc = new CRC32();
		CountingOutputStream counter = new CountingOutputStream(null);
		copyDeflated(file, counter, crc);
		// Encrypted data starts with a 12-byte encryption header, which the stored compressed size
		// includes.
		long compressed = counter.count + (password != null ? 12 : 0);

		byte[] nameBytes = name.getBytes(charset);
		// Bit 0 marks the entry encrypted; bit 11 (0x800) marks the name as UTF-8, set only when
		// the charset is UTF-8.
		int flags = (password != null ? 1 : 0) | (StandardCharsets.UTF_8.equals(charset) ? 0x800 : 0);
		int dosTime = dosTime(file.lastModified());
		// Taken before the local header is written; the central record points back to this offset.
		long offset = out.count;

		ByteArrayOutputStream h = new ByteArrayOutputStream();
		writeInt(h, 0x04034b50);
		// Version 2.0 is needed to extract, as deflate requires; the extra field length after the
		// common part is 0.
		writeShort(h, 20);
		writeCommon(h, flags, dosTime, crc.getValue(), compressed, file.length(), nameBytes.length);
		writeShort(h, 0);
		h.write(nameBytes);
		h.writeTo(out);

		OutputStream data = out;
		if (password != null) {
			ZipCryptoOutputStream enc = new ZipCryptoOutputStream(out, password);
			byte[] header = new byte[12];
			new SecureRandom().nextBytes(header);
			// Only the last header byte is fixed: the CRC's high byte, which unzip tools check to
			// test the password.
			header[11] = (byte) (crc.getValue() >>> 24);
			enc.write(header);
			data = enc;
		}
		// This pass must yield exactly the bytes counted in the first one, or the header sizes are
		// wrong, so the file must not change in between.
		copyDeflated(file, data, null);

		writeInt(central, 0x02014b50);
		writeShort(central, 20);
		writeShort(central, 20);
		writeCommon(central, flags, dosTime, crc.getValue(), compressed, file.length(), nameBytes.length);
		// Extra field length, comment length, disk number, internal and external attributes are
		// all 0.
		writeShort(central, 0);
		writeShort(central, 0);
		writeShort(central, 0);
		writeShort(central, 0);
		writeInt(central, 0);
		writeInt(central, (int) offset);
		central.write(nameBytes);
		entries++;
	}

	@Override
	public synchronized void close() throws IOException {
		long offset = out.count;
		central.writeTo(out);
		// End of central directory: disk numbers 0, entries on this disk and in total, directory
		// size, its offset, comment length 0.
		writeInt(out, 0x06054b50);
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, entries);
		writeShort(out, entries);
		writeInt(out, central.size());
		writeInt(out, (int) offset);
		writeShort(out, 0);
		out.flush();
		out.close();
	}

	private static void copyDeflated(File file, OutputStream dest, CRC32 crc) throws IOException {
		// nowrap gives raw deflate with no zlib header or trailer, as zip entries need.
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		try (InputStream in = new FileInputStream(file)) {
			// The deflater is passed in, so DeflaterOutputStream does not end it; the finally
			// block does.
			DeflaterOutputStream d = new DeflaterOutputStream(new NonClosing(dest), deflater, 64 * 1024);
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) >= 0) {
				if (crc != null) {
					crc.update(buf, 0, len);
				}
				d.write(buf, 0, len);
			}
			// Writes the rest of the compressed data; NonClosing only flushes dest.
			d.close();
		} finally {
			deflater.end();
		}
	}

	/** Version needed (read by the caller) up to the name length, shared by both headers. */
	private static void writeCommon(OutputStream o, int flags, int dosTime, long crc, long compressed, long size, int nameLength) throws IOException {
		writeShort(o, flags);
		writeShort(o, ZipEntry.DEFLATED);
		writeInt(o, dosTime);
		writeInt(o, (int) crc);
		writeInt(o, (int) compressed);
		writeInt(o, (int) size);
		writeShort(o, nameLength);
	}

	private static int dosTime(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// DOS time in local time: year - 1980 from bit 25, month from 21, day from 16, hour from
		// 11, minute from 5, seconds / 2 from 0. For 14:30:59 that gives 14 << 11, 30 << 5 and 29.
		// Years before 1980 clamp to 0.
		return (Math.max(c.get(Calendar.YEAR) - 1980, 0) << 25) | ((c.get(Calendar.MONTH) + 1) << 21) | (c.get(Calendar.DATE) << 16)
				| (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >> 1);
	}

	private static void writeShort(OutputStream o, int v) throws IOException {
		// Zip fields are little-endian: low byte first.
		o.write(v & 0xff);
		o.write((v >>> 8) & 0xff);
	}

	private static void writeInt(OutputStream o, int v) throws IOException {
		writeShort(o, v & 0xffff);
		writeShort(o, (v >>> 16) & 0xffff);
	}

	private static int crc(int crc, int b) {
		// One byte step of CRC-32 through the table.
		return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
	}

	/** Counts the bytes written; with no target it only counts. */
	private static class CountingOutputStream extends OutputStream {
		private final OutputStream target;
		long count;

		CountingOutputStream(OutputStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) throws IOException {
			if (target != null) {
				target.write(b);
			}
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (target != null) {
				target.write(b, off, len);
			}
			count += len;
		}

		@Override
		public void flush() throws IOException {
			if (target != null) {
				target.flush();
			}
		}

		@Override
		public void close() throws IOException {
			if (target != null) {
				target.close();
			}
		}
	}

	/** Keeps the deflater's close from closing the archive stream. */
	private static class NonClosing extends OutputStream {
		private final OutputStream target;

		NonClosing(OutputStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) throws IOException {
			target.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			target.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			target.flush();
		}
	}

	/** The traditional PKWARE stream cipher. */
	private static class ZipCryptoOutputStream extends OutputStream {
		private final OutputStream target;
		private int key0 = 0x12345678;
		private int key1 = 0x23456789;
		private int key2 = 0x34567890;

		ZipCryptoOutputStream(OutputStream target, byte[] password) {
			this.target = target;
			for (byte b : password) {
				update(b & 0xff);
			}
		}

		private void update(int b) {
			key0 = crc(key0, b);
			// The key1 step is a linear congruential update driven by the low byte of key0.
			key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
			key2 = crc(key2, key1 >>> 24);
		}

		@Override
		public void write(int b) throws IOException {
			// The keystream byte comes from key2, and the keys are then updated with the plain
			// byte. Each output byte thus depends on every byte before it, the 12-byte header
			// included.
			int t = (key2 | 2) & 0xffff;
			int c = (b ^ ((t * (t ^ 1)) >>> 8)) & 0xff;
			update(b & 0xff);
			target.write(c);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Encrypts into a new array so the caller's buffer is left as it was.
			byte[] e = new byte[len];
			for (int i = 0; i < len; i++) {
				int v = b[off + i] & 0xff;
				int t = (key2 | 2) & 0xffff;
				e[i] = (byte) (v ^ ((t * (t ^ 1)) >>> 8));
				update(v);
			}
			target.write(e, 0, len);
		}
	}
}
