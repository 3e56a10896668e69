package jp.co.fenritia.insuite.common.search;

/**
 * A full-text search that failed. The type tells why: CANCELLED (90) when the search was
 * interrupted, OVER_ACCESS (100) when too many searches run at once, INDEX_ERROR (10) when an index
 * could not be read.
 */
public class ContentMapException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final int INDEX_ERROR = 10;
	public static final int CANCELLED = 90;
	public static final int OVER_ACCESS = 100;

	private final int type;

	public ContentMapException(int type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
