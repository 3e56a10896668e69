/*
 * Stores a condition mapping whose key is a route id and whose value is an item key kept as a
 * string. It also carries a binder id. Subclasses add only their type descriptor and any extra
 * data.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.condition;

public abstract class AbstractItemConditionMapping extends SanctionConditionMapping{
	
	private static final long serialVersionUID = 7489281600099194247L;

	private long binderId;
	
	private Long routeId;
	
	private String itemKey;
	
	public AbstractItemConditionMapping(){
		
	}
	
	/**
	 * Both arguments go through the overridden setters, so a null itemKey throws
	 * NullPointerException from toString.
	 */
	public AbstractItemConditionMapping(Long routeId, String itemKey){

		this.setMappingKey(routeId);
		this.setMappingValue(itemKey);
	}

	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	@Override
	public Long getMappingKey() {
		return routeId;
	}

	@Override
	public Object getMappingValue() {
		return itemKey;
	}

	@Override
	public void setMappingKey(Long key) {
		this.routeId = key;
	}

	@Override
	public void setMappingValue(Object value) {
		// Any value is stored as its toString form, so it always reads back as a String, and a
		// null value throws NullPointerException.
		this.itemKey = value.toString();
	}

}
