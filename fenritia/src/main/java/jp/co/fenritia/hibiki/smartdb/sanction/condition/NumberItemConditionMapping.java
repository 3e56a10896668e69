/*
 * Marks an item condition mapping with the "Number" descriptor and adds no fields of its own
 * beyond the base.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.condition;

public class NumberItemConditionMapping extends AbstractItemConditionMapping{
	
	private static final long serialVersionUID = -841045847637629166L;
	
	/**
	 * Static and not final, so every instance shares this value.
	 */
	public static String type = "Number";

	public NumberItemConditionMapping(){
		super();
	}
	
	public NumberItemConditionMapping(Long routeId, String itemKey){
		super(routeId, itemKey);
	}

	@Override
	public String getTypeDescriptor() {
		return type;
	}

}
