/*
 * Resolves extension-point implementations for a binder: per-binder rows from
 * TBL_BRD_BINDER_EXTENSIONS in sort_level order come first, then the globally registered
 * instances. Also defines that table and inserts rows into it.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * バインダーごとに設定する拡張ポイントの設定。
 */
public class BinderExtensionPoints {
	private static final Log log = LogFactory.getLog(BinderExtensionPoints.class);

	public static <T> List<T> getInstances(Binder binder, Class<T> extensionPoint) {
		List<T> result = new ArrayList<T>();

		try {
			// Binds the binder id and the extension point's class name; each row comes back as an
			// Object[] of extension class name and props.
			for (Object[] binderExt : (List<Object[]>) (List) new DatabaseSessionQueryRunner()
					.query("select extension, props from tbl_brd_binder_extensions "
					+ "where binder_id = ? and extension_point = ? order by sort_level",
					(ResultSetHandler) new ArrayListHandler(),
					new Object[] { binder.getId(), extensionPoint.getName() })) {
				try {
					// Each row is instantiated from its stored class name; a failure or a class
					// not assignable to extensionPoint is logged, and the remaining rows are still
					// processed.
					T entity = (T) PrimaryKey.getEntityInstance((String)binderExt[0]);
					if (!extensionPoint.isAssignableFrom(entity.getClass())) {
						throw new IllegalStateException("invalid class " + binderExt[0]);
					}
					result.add(entity);
				} catch (Exception e) {
					log.error("error with per-binder extension " + binderExt[0] + " for " + binder, e);
				}
			}
		} catch (Exception ex) {
			// A failed query is only logged, and the global instances are still returned.
			log.error("error getting per-binder extensions for " + binder, ex);
		}

		// Global instances are appended after the per-binder ones.
		result.addAll( ExtensionPoints.getExtensionPoints().getInstances(extensionPoint, null) );

		return result;
	}

	public static TableDefinition getTableDefinition() {
		TableDefinition d = new TableDefinition("TBL_BRD_BINDER_EXTENSIONS");
		d.addColumn("BINDER_ID", "NUMBER(18)", false);
		d.addColumn("EXTENSION_POINT", "VARCHAR2(480)", false);
		d.addColumn("EXTENSION", "VARCHAR2(480)", false);
		d.addColumn("SORT_LEVEL", "INTEGER", false, 0);
		d.addColumn("PROPS", "VARCHAR2(480)", true);
		// One row per binder, extension point and extension, so inserting the same triple again
		// fails and is only logged.
		d.setPrimaryKey(new String[] { "BINDER_ID", "EXTENSION_POINT", "EXTENSION" });
		d.setOrganizationIndex(true);

		return d;
	}

	public void registerExtensionPoint(long binderId, String extensionPoint,
			String extension, int sortLevel, Properties props) {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		StringBuffer sqlBuf = new StringBuffer();
		List<Object> binds = new ArrayList<Object>();

		// The positional insert depends on the column order in getTableDefinition: binder id,
		// point, extension, sort level, props.
		sqlBuf.append("INSERT INTO TBL_BRD_BINDER_EXTENSIONS VALUES(?,?,?,?,?)");
		binds.add(binderId);
		binds.add(extensionPoint);
		binds.add(extension);
		binds.add(sortLevel);
		// Props are stored in Properties.toString form, such as "{a=1}".
		binds.add(props.toString());

		try {
			q.update(sqlBuf.toString(), binds.toArray());
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
