/*
 * Links one route to a workflow process and activity, with a process name, a process number and
 * two status strings. isValid runs the parent's checks first and then checks only the ID fields.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * <br>概説：起案ルートのワークフローを表すクラス
 */
public class SanctionRouteProcess extends SanctionData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * ルートプロセスID
	 */
	private long routeProcessId = 0;

	/**
	 * ルートID
	 */
	private long routeId = 0;
	
	/**
	 * プロセスID
	 */
	private long processId = 0;
	
	/**
	 * アクテビティID
	 */
	private long activityId = 0;
	/**
	 * プロセス名
	 */
	private String processName = null;
	/**
	 * プロセス番号
	 */
	private long processnumber = 0;
	
	/**
	 * Neither this field nor processOpenStatus is trimmed by its setter or checked by isValid;
	 * both are stored as given.
	 */
	private String processRevStatus = null;
	
	private String processOpenStatus = null;

	/**
	 * @return routeProcessId
	 */
	public long getRouteProcessId() {
		return routeProcessId;
	}

	/**
	 * @param routeProcessId セットする routeProcessId
	 */
	public void setRouteProcessId(long routeProcessId) {
		this.routeProcessId = routeProcessId;
	}

	/**
	 * @return routeId
	 */
	public long getRouteId() {
		return routeId;
	}

	/**
	 * @param routeId セットする routeId
	 */
	public void setRouteId(long routeId) {
		this.routeId = routeId;
	}

	/**
	 * @return processId
	 */
	public long getProcessId() {
		return processId;
	}

	/**
	 * @param processId セットする processId
	 */
	public void setProcessId(long processId) {
		this.processId = processId;
	}
	
	/**
	 * @return activityId
	 */
	public long getActivityId() {
		return activityId;
	}

	/**
	 * @param activityId セットする activityId
	 */
	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}
	
	/**
	 * @return processName
	 */
	public String getProcessName() {
		return processName;
	}

	/**
	 * @param processName セットする processName
	 */
	public void setProcessName(String processName) {
		// Only processName is passed through StringUtil.wtrim before it is stored.
		this.processName = StringUtil.wtrim(processName);
	}

	/**
	 * インスタンス系のチェック
	 * 
	 * @return
	 * チェック結果
	 */
	@Override
	public boolean isValid()
	{
		// The parent's checks run first, and a failure there returns false before any field here
		// is looked at.
		if(!super.isValid())
		{
			return false;
		}
		
		//routeProcessId
		if (getUpdateFlg() != 1)
		{
			// routeProcessId is range-checked only when getUpdateFlg() is not 1. With the flag at
			// 1, any value passes, including 0.
			if(routeProcessId < 1 || routeProcessId > 9999999999L)
				return false;
		}
		
		//routeId
		if(routeId < 1)
			return false;
		
		//processId
		if(processId < 1)
			return false;
		
		//activityId
		if(activityId < 1)
			return false;
		
		// Reached only when routeId, processId and activityId are each at least 1, with no upper
		// limit. This differs from the 9999999999 cap on routeProcessId.
		return true;
	}

	/**
	 * processnumber is a long here and isValid never checks it, so 0 or a negative value still
	 * validates.
	 */
	public void setProcessnumber(long processnumber) {
		this.processnumber = processnumber;
	}

	public long getProcessnumber() {
		return processnumber;
	}

	public String getProcessRevStatus() {
		return processRevStatus;
	}

	public void setProcessRevStatus(String processRevStatus) {
		this.processRevStatus = processRevStatus;
	}

	public String getProcessOpenStatus() {
		return processOpenStatus;
	}

	public void setProcessOpenStatus(String processOpenStatus) {
		this.processOpenStatus = processOpenStatus;
	}	

}
