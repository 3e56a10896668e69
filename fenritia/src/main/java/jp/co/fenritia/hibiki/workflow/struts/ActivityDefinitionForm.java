/*
 * Struts form bean carrying one activity definition between the editing page and
 * ActivityDefinitionAction. It holds the ids locating the process and activity, the title and
 * memo, the individual activity's class name and data, an option with its parameter, and three
 * hide flags. On each reset, a non-blank type parameter makes it build a fresh
 * WfIndividualActivity of that class before Struts populates the form. A blank type leaves
 * individualData as it was.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.util.ExecutingTypeUtil;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;

public class ActivityDefinitionForm extends HibikiActionForm {

	private static final long serialVersionUID = 1210718060738487525L;

	/**
	 * Id of the activity inside the process found through transactionId.
	 */
	private long activityId;
	/**
	 * Fully qualified class name of the individual activity; an empty value means no type has been
	 * chosen yet.
	 */
	private String type;

	private long processId;
	private int index;
	/**
	 * Key under which ActivityDefinitionAction finds the edited process in the session.
	 */
	private String transactionId;
	private String title;
	private String memo;
	/**
	 * Replaced by reset whenever a non-blank type parameter is sent.
	 */
	private WfIndividualActivity individualData;
	/**
	 * update itself acts on apply and downloadEventhandlerXml, and for an activity with a type,
	 * any non-blank value also goes with optionParam to the individual activity.
	 */
	private String option;
	private String optionParam;
	private boolean hideBasic;
	private boolean hideIndividual;
	/**
	 * Set true by the action whenever the request has no hideEvent parameter.
	 */
	private boolean hideEvent;

	public long getActivityId() {
		return activityId;
	}

	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String name) {
		this.title = name;
	}

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public WfIndividualActivity getIndividualData() {
		return individualData;
	}

	public void setIndividualData(WfIndividualActivity individualData) {
		this.individualData = individualData;
	}

	public ExecutingTypeUtil getExecutingTypeUtil() {
		return ExecutingTypeUtil.getInstance();
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {

		super.reset(mapping, request);

		if (!StringUtils.isBlank(request.getParameter("type"))) {
			// The class is loaded without initialization and must implement WfIndividualActivity
			// before it is instantiated by name. Any failure is rethrown as a RuntimeException,
			// which aborts the request.
			try {
				String typeName = request.getParameter("type");
				Class<?> typeClass = Class.forName(typeName, false, ActivityDefinitionForm.class.getClassLoader());
				if (!WfIndividualActivity.class.isAssignableFrom(typeClass)) {
					throw new ClassNotFoundException(typeName);
				}
				individualData = WfIndividualActivityUtil.create(typeName);
				individualData.resetForStrutsForm(mapping, request);
			} catch (ClassNotFoundException e) {
				//TODO: エラー処理未実装
				throw new RuntimeException("TODO: エラー処理未実装", e);
			} catch (InstantiationException e) {
				//TODO: エラー処理未実装
				throw new RuntimeException("TODO: エラー処理未実装", e);
			} catch (IllegalAccessException e) {
				//TODO: エラー処理未実装
				throw new RuntimeException("TODO: エラー処理未実装", e);
			}
		}
	}

	public String getOptionParam() {
		return optionParam;
	}

	public void setOptionParam(String optionParam) {
		this.optionParam = optionParam;
	}

	public boolean isHideBasic() {
		return hideBasic;
	}

	public void setHideBasic(boolean hideBasic) {
		this.hideBasic = hideBasic;
	}

	public boolean isHideEvent() {
		return hideEvent;
	}

	public void setHideEvent(boolean hideEvent) {
		this.hideEvent = hideEvent;
	}

	public boolean isHideIndividual() {
		return hideIndividual;
	}

	public void setHideIndividual(boolean hideIndividual) {
		this.hideIndividual = hideIndividual;
	}
}
