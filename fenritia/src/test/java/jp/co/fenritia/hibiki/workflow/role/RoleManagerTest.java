package jp.co.fenritia.hibiki.workflow.role;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Adding and removing a role in a comma-separated role list.
 */
public class RoleManagerTest {

	@Test
	public void addingAListedRoleKeepsTheList() {
		assertEquals("12,34", RoleManager.addToString("12,34", new SingleAccountRole(34)));
	}

	@Test
	public void removingARoleDropsItFromTheList() {
		assertEquals("12,56", RoleManager.removeFromString("12,34,56", new SingleAccountRole(34)));
	}
}
