/*
 * Queries links held by a LinkManager. Each LinkSet carries the manager's link adaptor, its source
 * and target adaptors, and one Condition. withSource, withTarget, withAttrib and
 * withAttribValue(String, String) leave the receiver unchanged. Each returns a new LinkSet whose
 * condition is the current one and-ed with a new clause. No query runs until list, asSet, sort or
 * first is called; these pass the accumulated condition to the manager's finder.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LinkSet<A, B> {


    /**
     * Package-private so the copy constructor can read it from a parent; every set derived from
     * one root shares the same manager.
     */
    LinkManager<A, B> linkManager;

    private LinkAdaptor<A, B> linkAdaptor;
    private Adaptor<A> aAdaptor;
    private Adaptor<B> bAdaptor;
    private Condition condition;

    protected final LinkAdaptor<A, B> getLinkAdaptor() {
        return linkAdaptor;
    }

    Condition getCondition() {
        return condition;
    }

    /**
     * Root set: the adaptors come from the manager's link adaptor, so every set derived from it
     * converts sources and targets the same way. The condition starts as an Anything, which later
     * clauses are and-ed onto.
     */
    LinkSet(LinkManager<A, B> linkManager) {
        this.linkManager = linkManager;
        linkAdaptor = linkManager.getLinkAdaptor();
        aAdaptor = linkManager.getLinkAdaptor().getSourceAdaptor();
        bAdaptor = linkManager.getLinkAdaptor().getTargetAdaptor();
        condition = new Anything();
    }

    /**
     * Derived set: manager and adaptors are copied from the parent, but newCond replaces the
     * condition rather than extending it, so callers pass a condition that already includes the
     * parent's.
     */
    LinkSet(LinkSet<A, B> parent, Condition newCond) {
        this.linkManager = parent.linkManager;
        this.linkAdaptor = parent.linkAdaptor;
        this.aAdaptor = parent.aAdaptor;
        this.bAdaptor = parent.bAdaptor;
        condition = newCond;
    }

    /**
     * The list is copied into a HashSet, so duplicates are dropped according to Link's equals and
     * hashCode, and order is lost.
     */
    public Set<Link<A, B>> asSet() throws Exception {
        return new HashSet<Link<A, B>>(sort(null));
    }

    public List<Link<A, B>> list() throws Exception {
        return sort(null);
    }

    /**
     * The finder is queried on every call and nothing is cached, so two calls can return different
     * links if the store changed in between.
     */
    public List<Link<A, B>> sort(Sort by) throws Exception {
        return linkManager.getFinder().find(getCondition());
    }

    public HistoricalLinkSet<A,B> withHistory() {
        return new HistoricalLinkSet<A, B>(this);
    }

    /**
     * Keeps history mode while narrowing: if the receiver is a HistoricalLinkSet, the new set is
     * wrapped again with withHistory. Fields are copied from this.
     */
    private LinkSet<A, B> newLinkSet(LinkSet<A, B> basedOn, Condition c) {
        if (this instanceof HistoricalLinkSet)
            return new LinkSet<A, B>(this, c).withHistory();
        return new LinkSet<A, B>(this, c);
    }

    /**
     * The source object becomes a Node through the source adaptor. For example,
     * withSource(a).withTarget(b) on a root set yields and(and(Anything, sourceIs(a)),
     * targetIs(b)).
     */
    public LinkSet<A, B> withSource(A a) throws Exception {
        Node v = aAdaptor.toNode(a);
        return newLinkSet(
                this,
                Condition.and(condition, Condition.sourceIs(v)));
    }

    public LinkSet<A, B> withTarget(B b) throws Exception {
        Node v = bAdaptor.toNode(b);
        return newLinkSet(
                this,
                Condition.and(condition, Condition.targetIs(v)));
    }

    public LinkSet<A, B> withAttrib(String key) {
        return newLinkSet(this, Condition.and(condition, Condition
                .attribCond(key)));
    }

    public LinkSet<A, B> withAttribValue(String key, String value) {
        return newLinkSet(this, Condition.and(condition, Condition.attribCond(
                key, value)));
    }

    public LinkSet<A, B> withAttribValue(String key, long val) {
        throw new UnsupportedOperationException("not implemented");
    }

    public LinkSet<A, B> withAttribValueLike(String key, String value) {
        throw new UnsupportedOperationException("not implemented");
    }

    public void remove() {
    }

    /**
     * Runs the full query and takes element 0; a null or empty result gives null rather than an
     * exception.
     */
    public Link<A, B> first() throws Exception {
        List<Link<A, B>> l = list();
        return (l == null || l.size() == 0) ? null : l.get(0);
    }

}
