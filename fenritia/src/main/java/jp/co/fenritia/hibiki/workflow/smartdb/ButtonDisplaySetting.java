/*
 * Holds a comma-separated list of step-type numbers and answers whether a given type is in it. The
 * constructor and the setter drop one trailing comma. toLongList parses each token and skips any
 * that are not numbers, and contains scans that list. The bean form carries the raw string under
 * "stepTypes".
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;

public class ButtonDisplaySetting implements XMLEncodable {

	/** serialVersionUID */
	private static final long serialVersionUID = 8887561628606151935L;
	
	private String stepTypes="";
	
	public ButtonDisplaySetting() { }

	/**
	 * Joins the entries with commas, e.g. {"1","3"} becomes "1,3". An empty array leaves "".
	 */
	public ButtonDisplaySetting(String[] stepTypes) {
		this.stepTypes="";
		for (String step : stepTypes) {
			this.stepTypes+=step;
			this.stepTypes+=",";
		}
		if (this.stepTypes.endsWith(",")) {
			this.stepTypes=this.stepTypes.substring(0,this.stepTypes.length()-1);
		}
	}

	/**
	 * @return stepTypes
	 */
	public String getStepTypes() {
		return stepTypes;
	}

	/**
	 * @param stepTypes セットする stepTypes
	 */
	public void setStepTypes(String stepTypes) {
		// Only one trailing comma is removed, so "1,3,," becomes "1,3,". A null argument throws at
		// endsWith.
		if (stepTypes.endsWith(",")) {
			this.stepTypes=stepTypes.substring(0,stepTypes.length()-1);
		} else {
			this.stepTypes = stepTypes;
		}
	}
	
	@Override
	public Map<String, Object> toBean() {
		Map<String, Object> bean = new LinkedHashMap<String, Object>();
		bean.put("stepTypes", this.stepTypes);
		return bean;
	}
	
	@Override
	public void fromBean(Map<String, Object> bean) {
		// Leaves the field null when the bean has no "stepTypes" key.
		this.stepTypes = (String) bean.get("stepTypes");
	}
	/**
	 * 引数confirmTypeがstepTypesに含まれているかを判定
	 * @param confirmType 判定したい値
	 * @return true： confirmTypeが含まれている、false ：含まれていない 
	 */
	public boolean contains(long confirmType) {
		for (Long type : toLongList()) {
			if (Long.valueOf(type).longValue()==confirmType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * stepTypesをList<Long>型として返す。
	 * @return List<Long>型のstepTypes
	 */
	public List<Long> toLongList() {
		// Tokens that fail Long.valueOf are skipped, e.g. " 3" with a space, or the single empty
		// token that "" produces, which then gives an empty list.
		String[] stepTypes = this.stepTypes.split(",");
		List<Long> result = new ArrayList<Long>();
		for (String type : stepTypes) {
			Long lType = 0L;
			boolean error = false;
			try {
				lType = Long.valueOf(type);
			} catch (NumberFormatException e) {
				// エラー時は値を追加しない。					
				error = true;
			}
			if (!error) {
				result.add(lType);
			}
		}
		return result;
	}
}
