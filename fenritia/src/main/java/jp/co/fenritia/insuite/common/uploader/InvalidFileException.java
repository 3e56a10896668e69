package jp.co.fenritia.insuite.common.uploader;

/**
 * An uploaded file is refused; the resource name is the message key that says why.
 */
public class InvalidFileException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String resourceName;

	public InvalidFileException(String resourceName) {
		super(resourceName);
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return resourceName;
	}
}
