/*
 * Builds Hibernate session factories, caches them by configuration file, and opens sessions from
 * them. The class also copies entity state to and from a Map keyed by property name, and binds
 * positional parameters to native SQL queries. getHibernateSession reads the synchronized cache
 * without a lock and enters the synchronized createSessionFactory only on a miss; that method
 * checks again, so each file is built at most once. Every factory draws connections through
 * ConnectionProvider and switches to the H2 dialect when the application database is H2. The map
 * methods are inverses: associations travel as their ids, enums as text.
 */
package jp.co.fenritia.hibiki.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacadeExporter;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.QueryBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.EntityMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

public class HibernateUtil {

    private static final Log log = LogFactory.getLog(HibernateUtil.class);

    /**
     * Keyed by configuration file path. The synchronized map lets getHibernateSession read it
     * without the class lock, while writes happen only inside createSessionFactory.
     */
    private static final Map<String, SessionFactory> sessionFactoryCache = Collections
            .synchronizedMap(new HashMap<String, SessionFactory>());

    /**
     * The class lock plus the re-check covers two threads that both miss in getHibernateSession:
     * the second thread finds the factory the first one built.
     */
    private static synchronized SessionFactory createSessionFactory(String configFile) {
        SessionFactory f = sessionFactoryCache.get(configFile);
        if(f != null) {
            return f;
        }
        long start = System.currentTimeMillis();
        // AnnotationConfiguration also maps annotated classes named in the file; configure loads
        // configFile as a classpath resource.
        Configuration config = new AnnotationConfiguration();
        config.configure(configFile);

        try {
            // The connection is opened only to detect the database and is closed by
            // try-with-resources straight away.
            try (Connection conn = Application.getHibikiApplication().getDBConnection()) {
                if (DatabaseSessionJDBC.isH2(conn)) {
                    config.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
                    log.info("set hibernate.dialect=org.hibernate.dialect.H2Dialect");
                }
            }
        } catch (SQLException e) {
            // On failure the dialect from the configuration file stays in effect, and the factory
            // is still built.
            log.warn("failed to set hibernate.dialect=org.hibernate.dialect.H2Dialect");
        }

        // Overrides any provider named in the file, so sessions obtain connections from the
        // application instead.
        config.setProperty("hibernate.connection.provider_class",
                jp.co.fenritia.hibiki.hibernate.ConnectionProvider.class
                .getName());
        SessionFactory sf = config.buildSessionFactory();

        if (log.isInfoEnabled())
            log.info("created session factory for " + configFile + " in "
                    + (System.currentTimeMillis() - start) + " ms");

        // The factory is cached only after a successful build; a build that throws caches nothing,
        // so the next call tries again.
        sessionFactoryCache.put(configFile, sf);
        return sf;
    }

    /**
     * Each call opens a new Session that the caller owns and must close, as main does in its
     * finally block.
     */
    public static Session getHibernateSession(String configFile) {
        SessionFactory f = sessionFactoryCache.get(configFile);
        if (f != null) {
            return f.openSession();
        }
        return createSessionFactory(configFile).openSession();
    }

    /**
     * Puts the identifier under "id", then each mapped property under its name. An entity-valued
     * property is stored as that entity's identifier, and an enum as its toString text. For
     * example, an entity with id 7 whose owner has id 3 yields {id=7, owner=3, ...}.
     */
    public static void makePropertyMapFromEntity(Session session,
            Object entity, Map<String, Object> map) {

        SessionFactory sf = session.getSessionFactory();
        ClassMetadata metadata = sf.getClassMetadata(entity.getClass());
        String[] names = metadata.getPropertyNames();
        Type[] types = metadata.getPropertyTypes();
        Object[] values = metadata.getPropertyValues(entity, EntityMode.POJO);

        Object id = metadata.getIdentifier(entity, EntityMode.POJO);
        map.put("id", id);

        for (int i = 0; i < names.length; i++) {
            Type type = types[i];
            Object value = values[i];
            if (value != null && type.isEntityType()) {
                ClassMetadata child_metadata = sf.getClassMetadata(value
                        .getClass());
                Object child_id = child_metadata.getIdentifier(value,
                        EntityMode.POJO);
                // When the metadata gives no identifier for the associated object, the session is
                // asked for it instead.
                if (child_id == null)
                    child_id = session.getIdentifier(value);
                value = child_id;
            } else if (value != null && "org.hibernate.type.EnumType".equals(type.getName())) {
                value = ((Enum) value).toString();
            }
            map.put(names[i], value);
        }
    }

    /**
     * Every mapped property is written, so a property whose name is missing from the map is set to
     * null. The identifier is set only when the map has an "id" key, which must hold a
     * Serializable.
     */
    public static void makeEntityFromPropertyMap(Session session,
            Object entity, Map<String, Object> map) {
        SessionFactory sf = session.getSessionFactory();
        ClassMetadata metadata = sf.getClassMetadata(entity.getClass());
        String[] names = metadata.getPropertyNames();
        Type[] types = metadata.getPropertyTypes();

        if (map.containsKey("id")) {
            Serializable id = (Serializable) map.get("id");
            metadata.setIdentifier(entity, id, EntityMode.POJO);
        }

        Object values[] = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            Type type = types[i];
            Object value = map.get(name);
            // The association becomes a new bare instance holding only its id; it is not loaded
            // from the session. The class needs an accessible no-arg constructor, and a null id
            // leaves the association null.
            if (value != null && type.isEntityType()) {
                // For an association, the map value must be the Serializable id, as produced by
                // makePropertyMapFromEntity.
                Serializable subId = (Serializable) value;
                try {
                    value = type.getReturnedClass().newInstance();                    
                    sf.getClassMetadata(type.getReturnedClass())
                            .setIdentifier(value, subId, EntityMode.POJO);

                } catch (Exception e) {
                    // Reflection and metadata failures are rethrown unchecked, leaving the
                    // entity's properties unset.
                    throw new RuntimeException(e);
                }
            } else if (value != null && "org.hibernate.type.EnumType".equals(type.getName())) {
                // The enum class is known only at runtime, hence the raw Class. Text that matches
                // no constant name makes Enum.valueOf throw IllegalArgumentException.
                Class clazzEnum = type.getReturnedClass();
                value = Enum.valueOf(clazzEnum, value.toString());
            }
            values[i] = value;
        }
        // All properties are applied in one call after the loop, in metadata order.
        metadata.setPropertyValues(entity, values, EntityMode.POJO);
    }

    /**
     * Binds positional parameters in list order starting at index 0; for example, [5, "x"] binds 0
     * to 5 and 1 to "x". The same query is returned for chaining.
     */
    public static SQLQuery bindParameters(SQLQuery query, List<?> parameters) {
        int idx = 0;
        for(Object o : parameters) {
            query.setParameter(idx++, o);
        }
        return query;
    }
    
    /**
     * The builder's binds must be in the same order as the placeholders in its SQL, because they
     * are bound by position.
     */
    public static SQLQuery createSQLQuery(Session session, QueryBuilder qb) {
        SQLQuery query = session.createSQLQuery(qb.getSQL());
        return bindParameters(query, Arrays.asList(qb.getBinds()));
    }

    /**
     * Manual round-trip run. It opens a session on the workflow configuration, loads the drafted
     * revision for 3100 and its facade, and exports the facade to XML. It then reads that XML back
     * into a facade and exports it again, printing both XML texts for comparison.
     */
    public static void main(String[] args) {

        try {
            // A failed init is only printed; the run still continues.
            Application.init(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        org.hibernate.Session session = HibernateUtil
                .getHibernateSession("jp/co/fenritia/hibiki/workflow/hibernate.cfg.xml");

            try {
            System.out.println("-----");
            System.out.println("3100 load");
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            WfProcessDefinition processDef = man.loadDraftedRevision(3100);
            WfProcessDefinitionFacade facade0 = man.loadFacade(processDef);
            String xml1 = WfProcessDefinitionFacadeExporter.getXmlFromFacade(session, facade0);
            System.out.println(xml1);

            WfProcessDefinitionFacade facade1 = WfProcessDefinitionFacadeExporter.getFacadeFromXml(session, xml1, facade0);
            System.out.println("-------------------------------------------");
            String xml2 = WfProcessDefinitionFacadeExporter.getXmlFromFacade(session, facade1);
            System.out.println(xml2);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The session is closed even when loading or conversion fails.
            session.close();
        }
    }

}
