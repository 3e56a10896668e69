package jp.co.fenritia.insuite.system.objectfilter;

import java.util.Map;

/**
 * Turns a key into its value in a map; null for a missing key.
 */
public class MappedValueLookupFilter<K, V> extends ObjectFilterCondition.AbstractFilterCondition<K, V> {

	private final Map<? super K, ? extends V> map;

	public MappedValueLookupFilter(Map<? super K, ? extends V> map) {
		this.map = map;
	}

	@Override
	public V filter(K in) {
		return map.get(in);
	}
}
