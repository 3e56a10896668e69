package jp.co.fenritia.hibiki.genlink;

/**
 * The link's source node is the given node.
 */
class Source extends Condition {

    private final long id;

    Source(Node v) {
        id = v.getId();
    }

    long getId() {
        return id;
    }

    @Override boolean needsAttributeTable() {
        return false;
    }
}
