/*
 * Marks an item condition mapping with the "Choice" descriptor and adds a map from Integer to
 * Long, stored and returned as the same reference.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.condition;

import java.util.Map;

public class ChoiceItemConditionMapping extends AbstractItemConditionMapping{
	
	private static final long serialVersionUID = 433348154278541446L;
	
	/**
	 * This field is static and not final, so reassigning it changes the descriptor for every
	 * instance.
	 */
	public static String type = "Choice";
	
	/**
	 * Null until set. The setter keeps the caller's map itself, so later changes by either side
	 * are shared.
	 */
	private Map<Integer, Long> optionMapping;
	
	public ChoiceItemConditionMapping(){
		super();
	}
	
	public ChoiceItemConditionMapping(Long routeId, String itemKey){
		super(routeId, itemKey);
	}

	public Map<Integer, Long> getOptionMapping() {
		return optionMapping;
	}

	public void setOptionMapping(Map<Integer, Long> optionMapping) {
		this.optionMapping = optionMapping;
	}

	@Override
	public String getTypeDescriptor() {
		return type;
	}

}
