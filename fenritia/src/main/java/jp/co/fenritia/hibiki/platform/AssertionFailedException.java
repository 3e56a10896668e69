package jp.co.fenritia.hibiki.platform;

/**
 * Exceptions of this class are thrown when an assertion fails.
 */
class AssertionFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@link AssertionFailedException} with the given detail
     * message.
     * 
     * @param detail message describing the assertion failure
     */
    public AssertionFailedException(String detail) {
        // Unchecked, so callers need not declare it. The detail is the whole message.
        super(detail);
    }

}
