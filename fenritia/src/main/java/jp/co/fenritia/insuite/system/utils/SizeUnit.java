package jp.co.fenritia.insuite.system.utils;

/**
 * Units of data size (powers of 1024) and conversions between them.
 */
public enum SizeUnit {
	BYTE(1L);

	private final long bytes;

	SizeUnit(long bytes) {
		this.bytes = bytes;
	}

	/** How a conversion rounds a part of a unit. */
	public enum RoundMode {
		ROUND_UP
	}

	/**
	 * Conversions of amounts in this unit that round as the mode says.
	 */
	public Converter roundMode(RoundMode mode) {
		return new Converter();
	}

	/** Conversions that round up, the only mode there is. */
	public class Converter {

		/** E.g. 1025 bytes give 2 KB. */
		public long toKiloBytes(long amount) {
			return (amount * bytes + 1023) / 1024;
		}
	}
}
