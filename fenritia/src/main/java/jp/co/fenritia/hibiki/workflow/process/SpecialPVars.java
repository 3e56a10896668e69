/*
 * Lists the built-in process variables, each with a message resource key for its label and a
 * value-type string. Their codes carry a "**" prefix: toString adds it and get strips it before
 * the lookup.
 */
package jp.co.fenritia.hibiki.workflow.process;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.lang.StringUtils;

public enum SpecialPVars {
	starter("jp.co.fenritia.hibiki.workflow.role.ProcessStarter","account"),
	title("myDone.iprocTitle.label","string"),
	comment("application.list.confirm.comment.label","string"),
	previousTaskExecutor("jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor","account"),
	previousTaskExecutorComment("jp.co.fenritia.hibiki.workflow.subprocess.previousTaskExecutorComment","string"),
	startGroup("jp.co.fenritia.hibiki.workflow.role.ProcessStartGroup","account"),
	dateLimit("process.prop.binder.dateLimit","string"),
	priority("application.list.confirm.priority","number");

	private String resourceKey;
	private String pVarType;

	private SpecialPVars(String key,String type){
		this.resourceKey = key;
		this.pVarType = type;
	}
	@Override
	public String toString(){
		// For example, title prints as "**title".
		return "**"+super.toString();
	}
	public String getLabel(HibikiMessageTool text){
		return text.get(this.resourceKey,"Wf");
	}
	public String[] getOption(HibikiMessageTool text){
		// The option pair is the prefixed code followed by the localized label.
		return new String[]{this.toString(),getLabel(text)};
	}
	public String getType(){
		return pVarType;
	}

	/**
	 * Accepts "**title" or "title" alike; an unknown name throws IllegalArgumentException and null
	 * throws NullPointerException from valueOf.
	 */
	public static SpecialPVars get(String code){
		//先頭の**を外す。
		code = StringUtils.removeStart(code, "**");
		return SpecialPVars.valueOf(code);
	}
}
