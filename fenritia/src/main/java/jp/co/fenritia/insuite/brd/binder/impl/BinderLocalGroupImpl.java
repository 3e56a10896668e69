/*
 * Abstract base for binder local groups. It holds the type string set by the constructor and
 * treats two groups as equal when their types match; subclasses add the members and the serialized
 * form.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.io.Serializable;

import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;

/**
 * Binderローカルグループの基底クラス.
 *
 */
public abstract class BinderLocalGroupImpl implements BinderLocalGroup, Serializable {

	private static final long serialVersionUID = -5263526428400314075L;

	/** type */
	protected String type = null;


	public abstract Object clone() throws CloneNotSupportedException;

	protected BinderLocalGroupImpl(String type) {
		setType(type);
	}

	public String getType() throws BinderException {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Calling equals on a group whose type is null throws NullPointerException. The subclasses
		// shown define hashCode from type to match this equality.
		if (obj instanceof BinderLocalGroupImpl) {
			BinderLocalGroupImpl cmp = (BinderLocalGroupImpl) obj;
			return type.equals(cmp.type);
		}

		return false;
	}
}
