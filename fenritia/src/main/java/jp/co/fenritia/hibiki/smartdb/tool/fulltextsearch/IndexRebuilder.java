/*
 * Declares one operation that prepares full-text index queue data for a host name and database
 * name, returning an int.
 */
package jp.co.fenritia.hibiki.smartdb.tool.fulltextsearch;

import java.sql.SQLException;

import jp.co.fenritia.hibiki.smartdb.tool.Console;

public interface IndexRebuilder{
	public int prepareIndexQueueData(Console console, String hostName, String dbNm) throws SQLException;
}
