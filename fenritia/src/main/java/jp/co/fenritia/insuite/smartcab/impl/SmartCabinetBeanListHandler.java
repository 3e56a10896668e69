/*
 * Turns each row of a JDBC result set into a SmartCabinetImpl bound to the manager given at
 * construction, parsing the row with parseResult. The cabinets are returned in row order, and an
 * empty result gives an empty list.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.SmartCabinet;

import org.apache.commons.dbutils.ResultSetHandler;

public class SmartCabinetBeanListHandler implements ResultSetHandler<List<SmartCabinet>> {

	SmartCabinetManagerImpl	manager;

	SmartCabinetBeanListHandler(SmartCabinetManagerImpl manager) {
		this.manager = manager;
	}

	@Override
	public List<SmartCabinet> handle(ResultSet rs) throws SQLException {
		List<SmartCabinet> cabinetList = new ArrayList<SmartCabinet>();
		while (rs.next()) {
			// データベースより CabinetImpl を復元する;
			SmartCabinetImpl cabinet = new SmartCabinetImpl(manager);
			cabinet.parseResult(rs);
			cabinetList.add(cabinet);
		}
		return(cabinetList);
	}
}
