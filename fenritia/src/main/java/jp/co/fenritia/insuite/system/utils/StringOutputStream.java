package jp.co.fenritia.insuite.system.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the UTF-8 bytes written to it into a Writer; a character split across writes is kept
 * until its last byte arrives. A byte that is no part of a UTF-8 character is its Latin-1
 * character: HTML Tidy's raw output writes an entity such as &nbsp; or &eacute; as one byte.
 */
public class StringOutputStream extends OutputStream {

	private final Writer writer;
	private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPLACE);
	private ByteBuffer pending = ByteBuffer.allocate(0);

	public StringOutputStream(Writer writer) {
		this.writer = writer;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
		in.put(pending).put(b, off, len).flip();
		CharBuffer out = CharBuffer.allocate(in.remaining());
		while (decoder.decode(in, out, false).isMalformed()) {
			out.put((char) (in.get() & 0xff));
		}
		out.flip();
		writer.append(out);
		pending = in;
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		while (pending.hasRemaining()) {
			writer.append((char) (pending.get() & 0xff));
		}
		flush();
	}
}
