/*
 * Identifies an authority by numeric id with an optional display name; equality and hash use only
 * the id.
 */
package jp.co.fenritia.insuite.common.role;

import java.io.Serializable;

/**
 * A right (for example 101 "BRD ADMINISTRATOR") that roles grant to their members.
 */
public class Authority implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;

	private String name;

	public Authority() {
	}

	public Authority(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		// Authorities with the same id but different names are equal, so list lookups ignore
		// names.
		return obj instanceof Authority && ((Authority) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
