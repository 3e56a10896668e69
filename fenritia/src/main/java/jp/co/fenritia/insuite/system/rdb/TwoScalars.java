/*
 * Holds two values of independent types, read and replaced through plain getters and setters.
 */
package jp.co.fenritia.insuite.system.rdb;

/**
 * Two values read from one row.
 */
public class TwoScalars<A, B> {

	private A scalar1;
	private B scalar2;

	/**
	 * Leaves both values null until the setters fill them in.
	 */
	public TwoScalars() {
	}

	public TwoScalars(A scalar1, B scalar2) {
		this.scalar1 = scalar1;
		this.scalar2 = scalar2;
	}

	public A getScalar1() {
		return scalar1;
	}

	public void setScalar1(A scalar1) {
		this.scalar1 = scalar1;
	}

	public B getScalar2() {
		return scalar2;
	}

	public void setScalar2(B scalar2) {
		this.scalar2 = scalar2;
	}
}
