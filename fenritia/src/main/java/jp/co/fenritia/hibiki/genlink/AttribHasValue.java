/*
 * Condition comparing one link attribute with a value that is either a String or a boxed Long,
 * depending on the constructor used.
 */
package jp.co.fenritia.hibiki.genlink;

/**
 * The attribute column of the link equals a value.
 */
class AttribHasValue extends Condition {

    private final String key;
    /**
     * Typed Object so both constructors can share it; getValue returns it untyped.
     */
    private final Object value;

    AttribHasValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    AttribHasValue(String key, long value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    @Override boolean needsAttributeTable() {
        return true;
    }
}
