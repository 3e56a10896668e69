/*
 * Holds a lightweight workflow step: name, id, start date, group consent type (OR by default),
 * operation type (APPROVE by default) and, for each group id, the row numbers of its
 * principal/proxy entries in insertion order. The step can be written and read as a bean map
 * through toBean/fromBean, or as a single string through toString/fromString. getPpMap resolves
 * the row numbers against a WfStartedActivity, while getOwnGroupId and getStartRowNumber search
 * the map.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep.GroupConsentType;
import jp.co.fenritia.hibiki.workflow.smartdb.ActivityStep.OperationType;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityLiteStep implements Serializable, XMLEncodable {

	private static Log log = LogFactory.getLog(ActivityLiteStep.class);

	private static final long serialVersionUID = 1L;
	/**
	 * Separates the name from the data fields in the string form; fromString splits at its last
	 * occurrence, so a step name may itself contain it.
	 */
	private static final String EOSN = "_EOSN_";

	public ActivityLiteStep() {
	}

	public ActivityLiteStep(String name) {
		this.stepName = name;
	}

	private String stepName = "";
	private long id = 0l;

	public String getStepName() {
		return this.stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	private String startDate = "";

	// PrincipalAndProxyのrowNumberをMapに変換
	private Map<Integer, List<Integer>> ppRowNumberMap = new LinkedHashMap<Integer, List<Integer>>();

	public Map<Integer, List<Integer>> getPpRowNumberMap() {
		return ppRowNumberMap;
	}

	/**
	 * Appends to the group's list and creates the list on first use; duplicates are kept, and
	 * putting an existing key again leaves its place in the LinkedHashMap unchanged.
	 */
	public void addPpRowNumber(Integer gid, int rowNumber) {
		List<Integer> setted = ppRowNumberMap.get(gid);
		if (setted == null) {
			setted = new ArrayList<Integer>();
		}
		setted.add(rowNumber);
		ppRowNumberMap.put(gid, setted);
	}

	/**
	 * Returns the first row of the first group with a non-empty list, in map order, or 0 if there
	 * is none; e.g. {10:[], 20:[3,4]} gives 3.
	 */
	public Integer getStartRowNumber() {
		if (ppRowNumberMap == null || ppRowNumberMap.size() == 0) {
			return 0;
		}
		for (List<Integer> v : ppRowNumberMap.values()) {
			if (v != null && v.size() > 0) {
				return v.get(0);
			}
		}
		return 0;
	}

	// 承認方法
	private GroupConsentType groupConsentType = GroupConsentType.OR;
	// 操作
	private OperationType operationType = OperationType.APPROVE;

	@Override
	public void fromBean(Map<String, Object> bean) {
		// Absent keys leave id and the two enum fields unchanged, but set stepName and startDate
		// to null.
		stepName = (String) bean.get("stepName");
		Object idObj = bean.get("id");
		if (idObj != null) {
			// id must be a Long and the enum fields Integer ordinals, as toBean writes them; other
			// types throw ClassCastException.
			this.id = (Long) idObj;
		}
		startDate = (String) bean.get("startDate");

		Object objGroupConsentType = bean.get("groupConsentType");
		if (objGroupConsentType != null) {
			this.groupConsentType = GroupConsentType
					.fromOrd((Integer) objGroupConsentType);
		}

		Object objOperationType = bean.get("operationType");
		if (objOperationType != null) {
			this.operationType = OperationType
					.fromOrd((Integer) objOperationType);
		}

		Object ppMapObj = bean.get("ppRowNumberMap");
		if (ppMapObj != null) {
			// The map is stored as given, not copied, and toBean hands out this same instance.
			this.ppRowNumberMap = (Map<Integer, List<Integer>>) ppMapObj;
		}
	}

	@Override
	public Map<String, Object> toBean() {
		Map<String, Object> bean = new HashMap<String, Object>();
		bean.put("stepName", stepName);
		bean.put("id", this.id);
		bean.put("startDate", startDate);
		// Enums are written as ordinal Integers, which fromBean passes to fromOrd.
		bean.put("groupConsentType", this.groupConsentType.ordinal());
		bean.put("operationType", this.operationType.ordinal());
		bean.put("ppRowNumberMap", this.ppRowNumberMap);

		return bean;
	}

	/**
	 * Format: stepName_EOSN_id,startDate,groupConsentType,operationType,gid:row&row gid:row...
	 */
	@Override
	public String toString() {

		// Example: name Review, id 5, empty start date, ordinals 0 and 1 and map {10:[1,2],
		// 20:[3]} give Review_EOSN_5,,0,1,10:1&2 20:3; an empty map leaves a trailing comma.
		StringBuilder sb = new StringBuilder();
		sb.append(stepName);
		sb.append(EOSN);
		sb.append(this.id);
		sb.append(",");
		sb.append(startDate);
		sb.append(",");
		sb.append(this.groupConsentType.ordinal());
		sb.append(",");
		sb.append(this.operationType.ordinal());
		sb.append(",");

		StringBuilder ppSb = new StringBuilder();
		boolean firstOrg = true;
		for (Entry<Integer, List<Integer>> entry : ppRowNumberMap.entrySet()) {
			if (!firstOrg) {
				ppSb.append(" ");
			}
			firstOrg = false;
			ppSb.append(entry.getKey());
			ppSb.append(":");

			boolean firstRowNum = true;
			for (Integer id : entry.getValue()) {
				if (!firstRowNum) {
					ppSb.append("&");
				}
				firstRowNum = false;
				ppSb.append(id);
			}
		}

		sb.append(ppSb);

		return sb.toString();
	}

	public void fromString(String beanString) {
		try {
			// Without the marker, lastIndexOf returns -1 and substring throws; like every parse
			// error it is caught and logged, and fields already assigned keep their new values.
			int lastEosnIndex = beanString.lastIndexOf(EOSN);
			String stepName = beanString.substring(0, lastEosnIndex);
			this.stepName = stepName;

			String dataString = beanString.substring(lastEosnIndex + EOSN.length(), beanString.length());
			// With an empty map the string ends in ','; the negative limit keeps the empty last
			// field, so bean[4] is "" and the map becomes empty.
			String[] bean = dataString.split(",", -1);

			String idStr = bean[0];
			if(idStr != null) {
				this.id = Long.valueOf(idStr);
			}

			// startDate must not contain a comma, or the later fields shift and parsing fails.
			startDate = bean[1];

			String strGroupConsentType = bean[2];
			if (strGroupConsentType != null) {
				this.groupConsentType = GroupConsentType
						.fromOrd(Integer.valueOf(strGroupConsentType));
			}

			String strOperationType = bean[3];
			if (strOperationType != null) {
				this.operationType = OperationType
						.fromOrd(Integer.valueOf(strOperationType));
			}

			String ppMapStr = bean[4];
			if (ppMapStr != null) {
				Map<Integer, List<Integer>> map = new LinkedHashMap<Integer, List<Integer>>();
				String[] ppArray = ppMapStr.split(" ");
				// An empty field still splits into one empty string, so the length check is what
				// produces an empty map.
				if (ppArray != null && ppArray.length > 0 && ppMapStr.length() > 0) {
					for (String pp : ppArray) {
						// Each entry has the form gid:row&row, e.g. 10:1&2 becomes 10 -> [1, 2].
						Integer orgId = Integer.valueOf(pp.split(":")[0]);
						List<Integer> rowNumList = new ArrayList<Integer>();
						String rowNums[] = pp.split(":")[1].split("&");
						if (rowNums != null && rowNums.length > 0) {
							for (String num : rowNums) {
								rowNumList.add(Integer.valueOf(num));
							}
						}

						map.put(orgId, rowNumList);
					}

				}
				// The map is replaced only once every entry has parsed.
				this.ppRowNumberMap = map;
			}
		} catch (Exception e) {
			log.error("fromString error, beanString is " + beanString, e);
		}

	}

	/**
	 * Counts groups (map entries), not row numbers: {10:[1,2], 20:[3]} gives 2.
	 */
	public int getRowNumberCount() {
		int i = ppRowNumberMap.size();
		return i;
	}

	/**
	 * Returns the first group in map order whose list holds rowNumber, or 0 if none does.
	 */
	public int getOwnGroupId(int rowNumber) {
		for (Map.Entry<Integer, List<Integer>> entry : this.getPpRowNumberMap()
				.entrySet()) {
			for (Integer row : entry.getValue()) {
				if (rowNumber == row) {
					return entry.getKey();
				}
			}
		}
		return 0;
	}

	/**
	 * Group order is kept; a row number absent from the activity's map adds a null element, since
	 * SortedMap.get returns null for a missing key.
	 */
	public Map<Integer, List<PrincipalAndProxy>> getPpMap(WfStartedActivity ins) {
		Map<Integer, List<PrincipalAndProxy>> ppMap = new LinkedHashMap<Integer, List<PrincipalAndProxy>>();

		SortedMap<Integer, PrincipalAndProxy> allStepPpMap = ins
				.getPrincipalAndProxy();

		for (Entry<Integer, List<Integer>> entry : this.getPpRowNumberMap()
				.entrySet()) {
			List<PrincipalAndProxy> ppList = new ArrayList<PrincipalAndProxy>();
			for (Integer row : entry.getValue()) {
				ppList.add(allStepPpMap.get(row));
			}
			ppMap.put(entry.getKey(), ppList);
		}
		return ppMap;
	}

	public GroupConsentType getGroupConsentType() {
		return groupConsentType;
	}

	public void setGroupConsentType(GroupConsentType groupConsentType) {
		this.groupConsentType = groupConsentType;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}
}
