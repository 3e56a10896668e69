/*
 * Implements LinkManager on top of GenLinkDAO and one DatabaseSession. Creation and removal turn
 * domain objects into Nodes through the LinkAdaptor's source and target adaptors, then hand the
 * DAO those nodes or a Condition. Queries run through the LinkSet built by findLinks and the
 * Finder from getFinder. The Finder loads matching internal links, fills in their attributes,
 * converts their end nodes back in two batches and exposes the result as a lazy list of DBLinks.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

public class DatabaseLinkManager<A, B> implements LinkManager<A, B> {

	protected DatabaseSession databaseSession;
	protected DatabaseSessionQueryRunner qr;
	protected LinkAdaptor<A, B> linkAdaptor;
	protected GenLinkDAO dao;

	public DatabaseLinkManager(LinkAdaptor<A, B> linkAdaptor,
			DatabaseSession databaseSession, GenLinkDAO dao) {
		this.dao = dao;
		this.databaseSession = databaseSession;
		this.linkAdaptor = linkAdaptor;
		this.qr = new DatabaseSessionQueryRunner(databaseSession);
	}

	@Override
	public Link<A, B> createLink(Link<A, B> lnk) throws Exception {
		HashMap<String, String> attrs = new HashMap<String, String>();
		// Copies only the attribute names the adaptor declares; any other attribute on lnk is
		// dropped.
		for (String attrName : linkAdaptor.getStringAttrribNames())
			attrs.put(attrName, lnk.getAttribute(attrName));

		return createLink(lnk.getSource(), lnk.getTarget(), attrs);
	}

	@Override
	public Link<A, B> createLink(A a, B b) throws Exception {
		return createLink(a, b, null);
	}

	@Override
	public Link<A, B> createLink(A a, B b, Map<String, String> props)
			throws Exception {

		Node va = linkAdaptor.getSourceAdaptor().toNode(a);
		Node vb = linkAdaptor.getTargetAdaptor().toNode(b);

		// Comparing ids rejects a self-link even when a and b are distinct objects mapping to the
		// same node.
		if (va.getId() == vb.getId())
			throw new IllegalArgumentException(
					"Link(a->b) where (a=b) : not allowed");

		InternalLink iLink = dao.createLink(databaseSession, linkAdaptor, va,
				vb, props);
		return new DBLink<A, B>(iLink.getId(), iLink.getCreationTime(),
				iLink.getDeletionTime(), props, a, va, b, vb);

	}

	@Override
	public LinkSet<A, B> findLinks() {
		return new LinkSet<A, B>(this);
	}

	@Override
	public LinkAdaptor<A, B> getLinkAdaptor() {
		return linkAdaptor;
	}

	private Node toANode(A a) throws Exception {
		return linkAdaptor.getSourceAdaptor().toNode(a);
	}

	private Node toBNode(B b) throws Exception {
		return linkAdaptor.getTargetAdaptor().toNode(b);
	}

	@Override
	public void removeLink(Link<A, B> link) throws Exception {

		A a = link.getSource();
		B b = link.getTarget();

		// The id alone selects the link. When the link also carries a source or target, the
		// condition requires the stored row to have those endpoints too before it is removed.
		Condition c = new LinkId(link.getId());

		if (a != null)
			c = Condition.and(c, Condition.sourceIs(toANode(a)));

		if (b != null)
			c = Condition.and(c, Condition.targetIs(toBNode(b)));

		dao.removeLinks(databaseSession, c, linkAdaptor);
	}

	@Override
	public int removeLink(A a, B b) throws Exception {
		Condition c = Condition.and(Condition.sourceIs(toANode(a)),
				Condition.targetIs(toBNode(b)));
		// Targets every link from a to b and returns the count the DAO reports.
		return dao.removeLinks(databaseSession, c, linkAdaptor);
	}

	@Override
	public Finder<A, B> getFinder() {
		return new Finder<A, B>() {

			@Override
			public List<Link<A, B>> find(Condition condition) throws Exception {

				final List<InternalLink> idList = dao.findLinks(
						databaseSession, condition, linkAdaptor);

				// Returning early skips the attribute loading and adaptor calls for an empty
				// result.
				if (idList.isEmpty())
					return Collections.emptyList();

				// Tells the DAO whether the query condition is Historical when loading attributes.
				dao.fillInAttributes(databaseSession, idList, linkAdaptor,
						condition instanceof Historical);
				final Adaptor<A> srcAdptr = linkAdaptor.getSourceAdaptor();
				final Adaptor<B> tgtAdptr = linkAdaptor.getTargetAdaptor();

				final List<A> as = srcAdptr.fromNodes(getSourceNodes(idList), databaseSession);
				final List<B> bs = tgtAdptr.fromNodes(getTargetNodes(idList), databaseSession);

				// Both batches must have one entry per internal link, because the list below takes
				// index i of as, bs and idList as one link.
				if (as.size() != bs.size() || as.size() != idList.size())
					throw new IllegalStateException(
							String.format(
									"the node adaptor returned an invalid node list, for %d nodes it returned %d src and %d targets",
									idList.size(), as.size(), bs.size()));

				// Each get builds a new DBLink from the three parallel lists. Nothing is cached,
				// so two calls for the same index return distinct objects.
				return new AbstractList<Link<A, B>>() {
					@Override
					public Link<A, B> get(int i) {
						InternalLink il = idList.get(i);
						long av = il.getSource();
						long bv = il.getTarget();

						return new DBLink<A, B>(il.getId(),
								il.getCreationTime(), il.getDeletionTime(),
								il.attribs, as.get(i), av,
								bs.get(i), bv);
					}

					@Override
					public int size() {
						return idList.size();
					}
				};
			}

			private List<Node> getTargetNodes(List<InternalLink> idList) {
				List<Node> nodes = new ArrayList<Node>();
				for (InternalLink internalLink : idList) {
					nodes.add(new SimpleNode(internalLink.getTarget()));
				}
				return nodes;
			}

			private List<Node> getSourceNodes(List<InternalLink> idList) {
				List<Node> nodes = new ArrayList<Node>();
				for (InternalLink internalLink : idList) {
					nodes.add(new SimpleNode(internalLink.getSource()));
				}
				return nodes;
			}
		};
	}
	
 

}
