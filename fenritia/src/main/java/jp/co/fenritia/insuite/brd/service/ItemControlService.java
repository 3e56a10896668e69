/*
 * Declares operations over a SmartCabinet that work with definitions shaped as a map from string
 * keys to lists of integer item ids. Some methods build or return such a map, others take one and
 * write derived lists into the HttpServletRequest, and the rest copy definitions between binders
 * or answer yes/no questions. Most request-writing methods come in pairs, the second adding a
 * trailing List<Integer> parameter.
 */
package jp.co.fenritia.insuite.brd.service;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface ItemControlService {
	/**
	 * Returns a map of the same shape that the itemControlDef parameter of the request-writing
	 * methods below accepts.
	 */
	public Map<String, List<Integer>> getItemControlBlockList(
		HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab, Session mfSession, DataRecord sourceRecord,
			Account account, List<Integer> definedItemIds) throws Exception;

	public List<Integer> getTriggerItemIds(SmartCabinet smartCab)  throws SmartCabinetException;

	/**
	 * This overload takes two id lists of the same type, so callers must pass commandItemIds
	 * before itemIds, because the compiler cannot catch a swap.
	 */
	public Map<String, List<Integer>> getItemControlBlockList(
	HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab, Session mfSession, DataRecord sourceRecord,
		Account account, List<Integer> commandItemIds, List<Integer> itemIds) throws Exception;

	public void copyBinderItemControl(Binder.CopiedBinder copiedBinder, Binder binder, Account account) throws Exception;

	/**
	 * Writes its result into the request instead of returning it, so callers read it back through
	 * request attributes.
	 */
	public void setMustInputItemIdsToRequest(HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab,
		Session mfSession,	DataRecord sourceRecord, Account account,
			Map<String, List<Integer>> itemControlDef) throws Exception;
	public void setMustInputItemIdsToRequest(HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab,
		Session mfSession,	DataRecord sourceRecord, Account account,
			Map<String, List<Integer>> itemControlDef, List<Integer> showItemIds) throws Exception;

	public void setValueCheckControlListToRequest(HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab,
		Session mfSession,	DataRecord sourceRecord, Account account,
			Map<String, List<Integer>> itemControlDef) throws Exception;
	public void setValueCheckControlListToRequest(HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab,
		Session mfSession,	DataRecord sourceRecord, Account account,
			Map<String, List<Integer>> itemControlDef, List<Integer> showItemIds) throws Exception;

	/**
	 * Unlike the must-input and value-check setters, both select-control setters declare only
	 * SmartCabinetException, so implementations cannot throw other checked exceptions.
	 */
	public void setSelectControlListToRequest(HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab,
		Session mfSession,	DataRecord sourceRecord, Account account,
			Map<String, List<Integer>> itemControlDef) throws SmartCabinetException;
	public void setSelectControlListToRequest(HttpServletRequest req, DatabaseSession session, SmartCabinet smartCab,
		Session mfSession,	DataRecord sourceRecord, Account account,
			Map<String, List<Integer>> itemControlDef, List<Integer> showItemIds) throws SmartCabinetException;
	
	public boolean isDefinedInSelectControl(SmartCabinet smartCab, int itemId) throws SmartCabinetException;
	
	/**
	 * The four hasAvailable checks take only the SmartCabinet, so they need no request, record or
	 * account.
	 */
	public boolean hasAvailableLayoutBlockControlDef(SmartCabinet smartCab) throws SmartCabinetException;
	public boolean hasAvailableMustInputControlDef(SmartCabinet smartCab) throws SmartCabinetException;
	public boolean hasAvailableValueCheckControlDef(SmartCabinet smartCab) throws SmartCabinetException;
	public boolean hasAvailableSelectControlDef(SmartCabinet smartCab) throws SmartCabinetException;
}
