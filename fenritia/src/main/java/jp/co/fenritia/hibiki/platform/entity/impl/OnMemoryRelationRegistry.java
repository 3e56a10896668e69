/*
 * Keeps A-relation-B triples like the database registry, but in a map held by this instance rather
 * than a table. Every method that reads or changes the map is synchronized on the instance;
 * getRelated gets the same guard through getAllRelated.
 */
package jp.co.fenritia.hibiki.platform.entity.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.platform.entity.PrimaryKey;
import jp.co.fenritia.hibiki.platform.entity.RelationRegistry;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implementation based on on-memory data.
 */
public class OnMemoryRelationRegistry implements RelationRegistry {
    /**
     * Keyed by objA.toString(); each entry is {relation, objB.toString()}, and lists emptied by
     * removals stay in the map.
     */
    private final Map<String, List<String[]>> reg = new HashMap<String, List<String[]>>();

    @Override
    public synchronized List<PrimaryKey<?>> getAllRelated(PrimaryKey<?> objA, String relation) {
        ArrayList<PrimaryKey<?>> results = new ArrayList<PrimaryKey<?>>();

        List<String[]> rels = reg.get(objA.toString());
        if( rels == null )
            return results;

        for( String[] r : rels ){
            if( relation.equals(r[0])){
                // Same parsing as the stored form: class name, then the remaining key values after
                // the first whitespace; unknown classes are skipped without logging.
                String [] cid = StringUtils.split(r[1], null, 2);
                try {
                    Class<?> clazz = Class.forName(cid[0]);
                    results.add(new PrimaryKey(clazz, (String[])ArrayUtils.remove(cid, 0)));
                } catch( ClassNotFoundException e){}
            }
        }

        return results;
    }

    @Override
    public PrimaryKey<?> getRelated(PrimaryKey<?> objA, String relation) {
        List<PrimaryKey<?>> l = getAllRelated(objA, relation);
        if( l.isEmpty() )
            return null;
        return l.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void register(PrimaryKey<?> objA, PrimaryKey<?> objB, String relation, boolean allowMultipleForObjA) {
        String a = objA.toString();
        String b = objB.toString();

        List<String[]> rels = reg.get(a);
        if( rels == null ) {
            rels = new ArrayList<String[]>();
            reg.put(a, rels);
        }

        // Without multiple allowed, every earlier entry for this relation is removed before the
        // new one is added, so one remains.
        if( !allowMultipleForObjA ){
            for ( Iterator<String[]> i = rels.iterator(); i.hasNext(); ){
                String [] rb = i.next();
                if( rb[0].equals(relation))
                    i.remove();
            }
        }

        // There is no duplicate check, so with multiple allowed, registering the same triple twice
        // stores two entries.
        rels.add(new String[]{ relation, b });
    }

    @Override
    public synchronized boolean unregister(PrimaryKey<?> objA, PrimaryKey<?> objB, String relation) {
        String a = objA.toString();
        String b = objB.toString();
        List<String[]> rels = reg.get(a);
        if( rels == null )
            return false;

        for ( Iterator<String[]> i = rels.iterator(); i.hasNext(); ){
            String [] rb = i.next();
            // Only the first matching entry is removed, so after a duplicate register one copy
            // remains and getAllRelated still returns it.
            if( rb[0].equals(relation) && rb[1].equals(b)){
                i.remove();
                return true;
            }
        }

        return false;
    }

}
