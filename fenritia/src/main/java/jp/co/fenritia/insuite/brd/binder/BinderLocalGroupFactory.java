/*
 * Creates binder local groups for a role, an account list or a form item id, and converts a map of
 * named groups to and from one serialized string, reporting failures as BinderException.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.util.Map;

public interface BinderLocalGroupFactory
{
	// Role
	public BinderLocalGroup createNewGroup_Role(String role) throws BinderException;

	// AccountList
	public BinderLocalGroup createNewGroup_AccountList() throws BinderException;

	// FormItem
	public BinderLocalGroup createNewGroup_FormItem(String formItemId) throws BinderException;

	// Load Serialize
	public Map<String, BinderLocalGroup> parseSerializedString(String rawData) throws BinderException;

	// To Serialize
	public String serializeToString(Map<String, BinderLocalGroup> groupMap) throws BinderException;
}
