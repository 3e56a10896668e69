/*
 * Stores directed, named relations between entities in one database table, each row holding the
 * string form of key A, the relation name and the string form of key B. The constructor has the
 * table set up before any other call. register and unregister write rows, getAllRelated turns the
 * stored B strings back into PrimaryKey objects, and getRelated takes the first of them. Query and
 * write failures come out as a RuntimeException wrapping the cause.
 */
package jp.co.fenritia.hibiki.platform.entity.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;
import jp.co.fenritia.hibiki.platform.entity.RelationRegistry;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation based on RDBMS
 */
public class DatabaseRelationRegistry implements RelationRegistry {
    private static final Log log = LogFactory.getLog(DatabaseRelationRegistry.class);

    @Override
    @SuppressWarnings("unchecked")
    public List<PrimaryKey<?>> getAllRelated(PrimaryKey<?> objA, String relation) {
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            // Keys are matched by their toString form, so a row is found only if register stored
            // the same form.
            List<String> r = (List<String>) q.query(
                    "select b from tbl_hbk_entity_rel where a = ? and rel = ?",
                    (ResultSetHandler) ImprovedScalarListHandler.stringListHandler, 
                    new Object[]{ objA.toString(), relation }
                    );
            List<PrimaryKey<?>> p = new ArrayList<PrimaryKey<?>>();
            for( String s : r ){
                // Each stored B string is split at the first run of whitespace into a class name
                // and the rest; "a.b.Item 42" gives class a.b.Item and key values {"42"}.
                String [] cid = StringUtils.split(s, null, 2);
                try {
                    Class clazz = Class.forName(cid[0]);
                    p.add(new PrimaryKey(clazz, (String[])ArrayUtils.remove(cid, 0)));
                } catch (ClassNotFoundException e) {
                    // A row whose class cannot be loaded is logged and left out, so the list can
                    // be shorter than the number of matching rows.
                    log.error("failed to create Primary Key for '"+s+"'", e);
                }
            }
            return p;
        } catch (Exception e) {
            throw new RuntimeException("failed to query relations for "+objA+" "+relation, e);
        }
    }

    @Override
    public PrimaryKey<?> getRelated(PrimaryKey<?> objA, String relation) {
        List<PrimaryKey<?>> a = getAllRelated(objA, relation);
        // The select has no ORDER BY, so with several matching rows the result is whichever row
        // the database lists first.
        if( a.isEmpty() )
            return null;
        return  a.get(0);
    }

    @Override
    public void register(PrimaryKey<?> objA, PrimaryKey<?> objB, String relation, boolean allowMultipleForObjA) {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            db.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            // When only one B is allowed per A and relation, existing rows for that pair are
            // deleted inside the same transaction, so the insert replaces them.
            if( !allowMultipleForObjA )
                q.update("delete from tbl_hbk_entity_rel where a = ? and rel = ?",
                        new Object[]{ objA.toString(), relation });
            try {
                q.update("insert into tbl_hbk_entity_rel values (?,?,?)", 
                    new Object[]{ objA.toString(), relation, objB.toString() }
                );
            } catch (SQLException e){
                // The primary key spans all three columns, so inserting an existing triple fails
                // as a duplicate; that error is swallowed and a repeated register does nothing,
                // while any other SQL error aborts.
                if(!DatabaseSessionJDBC.isDuplicatePrimaryKeyError(e, db.getConnection()))
                    throw e;
            }
            db.commit();
        } catch( Exception e ){
            try {
                // A failed rollback is only logged, so the original failure is what gets rethrown.
                db.rollback();
            } catch (Exception f){
                log.error("failed to rollback transaction ", f);
            }
            throw new RuntimeException("failed to register " +objA+" " +relation + " "+ objB, e);
        } finally {
            db.close();
        }
    }

    public DatabaseRelationRegistry() throws Exception {
        // Both key strings and the relation name are capped at 120 characters, and the key over
        // all three columns makes each triple unique.
        TableDefinition def = new TableDefinition("TBL_HBK_ENTITY_REL");
        def.addColumn("A", "VARCHAR2(120)", false);
        def.addColumn("rel", "VARCHAR2(120)", false);
        def.addColumn("B", "VARCHAR2(120)", false);
        def.setPrimaryKey(new String[]{ "A", "rel", "B" });
        def.setOrganizationIndex(true);
        TableUtils.requireTable(def);
    }

    @Override
    public boolean unregister(PrimaryKey<?> objA, PrimaryKey<?> objB, String relation) {
        try {
            int count = new DatabaseSessionQueryRunner().update(
                "delete from tbl_hbk_entity_rel where a = ? and b = ? and rel = ?", 
                new Object[]{ objA.toString(), objB.toString(), relation }
            );
            // With the key over all three columns, at most one row matches, so the result tells
            // whether that triple was present.
            return count > 0;
        } catch ( Exception e){
            throw new RuntimeException("failed to unregister "+objA+ " "+relation+ " "+objB, e);
        }
    }

}
