package jp.co.fenritia.hibiki.genlink;

/**
 * The attribute column of the link is not null.
 */
class AttribExists extends Condition {

    private final String key;

    AttribExists(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override boolean needsAttributeTable() {
        return true;
    }
}
