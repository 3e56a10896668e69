package jp.co.fenritia.hibiki.imp.category;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;

/**
 * A category of business applications, one of the ids of {@code hibiki.imp.categories}. Its name is
 * the message {@code category.<id>} of the IMP bundle.
 */
public class AppCategory {

	private final int id;

	public AppCategory(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return new HibikiMessageTool().get("category." + id, IMP.IMP);
	}

	/**
	 * A disabled category ({@code hibiki.imp.category.<id>.disabled=true}) is offered only to the
	 * applications already filed under it.
	 */
	public boolean isDisabled() {
		return Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.imp.category." + id + ".disabled", false);
	}
}
