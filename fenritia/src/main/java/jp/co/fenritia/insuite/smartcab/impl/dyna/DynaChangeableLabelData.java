/*
 * Lets a calculation handler store a script result as an item's value.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

public interface DynaChangeableLabelData {
	public abstract void setGenericValue(Object value);
}
