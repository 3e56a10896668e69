/*
 * Collects all text written through this Writer in one growing buffer, which toString and
 * getBuffer then read.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.Writer;

/**
 * A Writer into a StringBuilder.
 */
public class StringBuilderWriter extends Writer {

	private final StringBuilder buffer = new StringBuilder();

	@Override
	public void write(char[] cbuf, int off, int len) {
		buffer.append(cbuf, off, len);
	}

	@Override
	public void flush() {
	}

	/**
	 * Closing does nothing, so later writes still append and the text stays readable.
	 */
	@Override
	public void close() {
	}

	/**
	 * Returns the live buffer itself, so edits through it change what toString gives.
	 */
	public StringBuilder getBuffer() {
		return buffer;
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
