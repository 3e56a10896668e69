package jp.co.fenritia.hibiki.genlink;

/**
 * This class's only purpose is to pass a nodeID to the {@link Finder} to find a link with that nodeID
 * 
 *
 */
class SimpleNode implements Node {

    /**
     * Only the id is carried. getAttribute and getType always return null, so the id is the only
     * meaningful value to a Finder.
     */
    private long nodeId;

    public SimpleNode(long nodeId) {
        this.nodeId = nodeId;
    }

	@Override
    public String getAttribute(String key) {
		return null;
    }

	@Override
    public long getId() {
	    return nodeId;
    }

	@Override
    public String getType() {
		return null;
    }

}
