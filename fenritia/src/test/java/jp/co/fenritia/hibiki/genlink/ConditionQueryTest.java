/*
 * Runs GenLinkDAO and DatabaseGraphLinkManager against the subform link tables. Each test works
 * inside a transaction that its finally block rolls back, so the links it makes are not kept.
 * Setup restarts the application from the hibiki.xml under src/main/webapp and lets GenLink create
 * its sequences and tables. Teardown terminates the application and clears the property. Nodes are
 * bare SimpleNodes numbered from the node-id sequence.
 */
package jp.co.fenritia.hibiki.genlink;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.subform.SubFormLinkAdaptor;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Link conditions turned into SQL and run on the link tables of the subform link adaptor.
 */
public class ConditionQueryTest {

	@BeforeClass
	public static void start() throws Exception {
		// Any running application is terminated first, so init1 starts again from the
		// configuration file named on the next line.
		Application.terminate();
		System.setProperty("hibiki.conf", new File("src/main/webapp/WEB-INF/conf/hibiki.xml").getAbsolutePath());
		Application.init1();
		// creates the sequences and the tables of the link adaptors of extension-points.properties
		new GenLink().init();
	}

	@AfterClass
	public static void stop() {
		Application.terminate();
		System.clearProperty("hibiki.conf");
	}

	private static Node node() throws Exception {
		// Each call draws the next number of the node-id sequence, so every node gets an id of its
		// own.
		return new SimpleNode(Application.getHibikiApplication().getNextSequentialNumber(GenLink.SEQ_NODE_ID));
	}

	@Test
	public void conditionSelectsItsLinks() throws Exception {
		GenLinkDAO dao = GenLink.getDAO();
		LinkAdaptor<?, ?> la = new SubFormLinkAdaptor();
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		db.beginTransaction();
		try {
			Node a1 = node(), a2 = node(), a3 = node(), b = node(), c = node();
			InternalLink l1 = dao.createLink(db, la, a1, b, Collections.singletonMap("SUBFORM_ITEMID", "7"));
			InternalLink l2 = dao.createLink(db, la, a2, b, Collections.singletonMap("SUBFORM_ITEMID", "8"));
			dao.createLink(db, la, a2, c, Collections.singletonMap("SUBFORM_ITEMID", "8"));
			// The a2-to-c link and the a3-to-b link each miss one part of the condition below: the
			// first the target, the second the source.
			dao.createLink(db, la, a3, b, Collections.singletonMap("SUBFORM_ITEMID", "8"));

			// (source a1 or a2) and target b and item 8: only l2, although l1 has source a1
			Condition cond = Condition.and(Condition.or(Condition.sourceIs(a1), Condition.sourceIs(a2)),
					Condition.targetIs(b), Condition.attribCond("SUBFORM_ITEMID", "8"));
			List<Long> ids = new ArrayList<Long>();
			for (InternalLink l : dao.findLinks(db, cond, la)) {
				ids.add(l.getId());
			}
			assertEquals(Collections.singletonList(l2.getId()), ids);
			// Source a1 or target c matches l1 and the a2-to-c link, two in all; l2 and the
			// a3-to-b link have neither.
			assertEquals(2, dao.findLinks(db, Condition.or(Condition.sourceIs(a1), Condition.targetIs(c)), la).size());
		} finally {
			db.rollback();
			db.close();
		}
	}

	@Test
	public void pathsFromASourceWithAnIncomingLink() throws Exception {
		// the subform link tables read as a graph of bare nodes
		final Adaptor<Node> nodes = new Adaptor<Node>() {
			@Override public void init() {
			}
			@Override public Node fromNode(Node n) {
				return n;
			}
			@Override public Node toNode(Node n) {
				return n;
			}
		};
		// A link adaptor named SUBFORM whose source and target adaptors pass nodes through
		// unchanged, so the graph manager reads the same tables as the first test.
		GraphLinkAdaptor<Node> la = new GraphLinkAdaptor<Node>() {
			@Override public void init() {
			}
			@Override public Adaptor<Node> getSourceAdaptor() {
				return nodes;
			}
			@Override public Adaptor<Node> getTargetAdaptor() {
				return nodes;
			}
			@Override public String getName() {
				return "SUBFORM";
			}
		};
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		db.beginTransaction();
		try {
			DatabaseGraphLinkManager<Node> graph = new DatabaseGraphLinkManager<Node>(la, db, GenLink.getDAO());
			Node a = node(), s = node(), d = node();
			graph.createLink(a, s);
			graph.createLink(s, d);
			// From s, only the link s-to-d reaches d; the link a-to-s comes into s and must not
			// add a second path.
			assertEquals(1, graph.findPaths(s, d).size());
		} finally {
			db.rollback();
			db.close();
		}
	}
}
