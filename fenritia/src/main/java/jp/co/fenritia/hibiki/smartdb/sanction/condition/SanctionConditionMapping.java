/*
 * Defines the serializable contract for condition mappings: a Long key, an untyped value, and a
 * descriptor string that tells the subclasses apart.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.condition;

import java.io.Serializable;

public abstract class SanctionConditionMapping implements Serializable{
	
	private static final long serialVersionUID = 6653311889105292566L;
	
	public abstract String getTypeDescriptor();
	
	public abstract Long getMappingKey();
	
	public abstract void setMappingKey(Long id);
	
	public abstract Object getMappingValue();
	
	/**
	 * The value is typed as Object, so each implementation decides how to convert it; the item
	 * mappings keep its toString.
	 */
	public abstract void setMappingValue(Object value);
}
