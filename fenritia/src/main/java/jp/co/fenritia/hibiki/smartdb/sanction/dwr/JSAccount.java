/*
 * Copies an account's id, name, type and status into a value object, built from an Account or from
 * a JSONObject. Both routes end in the four-argument constructor, and no setters exist to change
 * the fields afterwards.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.dwr;

import jp.co.fenritia.insuite.common.account.Account;

import net.sf.json.JSONObject;

/**
 * Account as exchanged with the sanction hierarchy screen: id, name, type and status numbers.
 */
public class JSAccount {
	private int id;
	private String name;
	private int type;
	private int status;

	public JSAccount(Account account) {
		this(account.getId(), account.getName(), account.getType(), account.getStatus());
	}

	/**
	 * All four keys must be present with the right types, or the JSON lookups throw.
	 */
	public JSAccount(JSONObject json) {
		this(json.getInt("id"), json.getString("name"), json.getInt("type"), json.getInt("status"));
	}

	public JSAccount(int id, String name, int type, int status) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}
}
