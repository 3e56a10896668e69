package jp.co.fenritia.insuite.common.selector;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The nodes a user has opened in a selector tree, kept in the session.
 */
public class OpenedAccounts implements Serializable, Iterable<Integer> {

	private static final long serialVersionUID = 1L;

	private final Set<Integer> openedIds = new HashSet<Integer>();

	public void addOpenedId(Integer id) {
		openedIds.add(id);
	}

	public void removeOpenedId(Integer id) {
		openedIds.remove(id);
	}

	public boolean isOpened(int id) {
		return openedIds.contains(id);
	}

	public Iterator<Integer> iterator() {
		return openedIds.iterator();
	}
}
