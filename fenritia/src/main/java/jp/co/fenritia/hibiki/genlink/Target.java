package jp.co.fenritia.hibiki.genlink;

/**
 * The link's target node is the given node.
 */
class Target extends Condition {

    private final long id;

    Target(Node v) {
        id = v.getId();
    }

    long getId() {
        return id;
    }

    @Override boolean needsAttributeTable() {
        return false;
    }
}
