/*
 * Collects the parsed properties-definition settings. The name and target set on this object are
 * paired into a target-to-name map when addTargetSourceMap runs, and PropertiesPattern entries are
 * stored keyed by their own name. The getters return the internal maps themselves, so callers see
 * and can change the live contents.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern;

import java.util.HashMap;
import java.util.Map;

public class PropertiesPatternConfig {

	private final Map<String, String> targetSourceMap = new HashMap<String, String>();
	private final Map<String, PropertiesPattern> propertiesMap = new HashMap<String, PropertiesPattern>();
	public Map<String, PropertiesPattern> binderPropDefnPatternMap = new HashMap<String, PropertiesPattern>();

	private String name;

	private String target;

	/**
	 * Reads the current target and name fields, so both setters must run first; a repeated target
	 * replaces its earlier name.
	 */
	public void addTargetSourceMap(){
		targetSourceMap.put(target, name);
	}

	public void addPropertiesMap(PropertiesPattern binderPropertiesDef){
		String name = binderPropertiesDef.getName();
		propertiesMap.put(name, binderPropertiesDef);
	}

	public Map<String, PropertiesPattern> getPropertiesMap(){
		return this.propertiesMap;
	}

	public Map<String, String> getTargetMap(){
		return this.targetSourceMap;
	}
	public Map<String,PropertiesPattern> getBinderPropDefnPatternMap() {
		return binderPropDefnPatternMap;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
