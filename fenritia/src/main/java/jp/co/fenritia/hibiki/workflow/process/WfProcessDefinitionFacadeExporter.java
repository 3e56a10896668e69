/*
 * Converts a workflow process definition facade to and from XML, using nested maps of plain
 * property beans as the middle form. Export flattens the definition, activities, arrows,
 * variables, accounts and properties into maps keyed by section name, adds a version and a
 * category, and encodes the result. Import decodes the XML into the same shape and also flattens
 * an existing facade so the two can be compared. It then builds a new facade, marking entities and
 * entity sets dirty where the imported beans differ from the existing ones. Last, it copies
 * identity, numbering, registration data and unchanged set ids from the old definition, and the
 * result is always a draft revision.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.hibernate.HibernateUtil;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.hibernate.Session;

public class WfProcessDefinitionFacadeExporter {
    private static final String KEYNAME_EXPORTER_VERSION = "exporterVersion";
    /**
     * The version argument is ignored, so a new ExporterVer_1 is returned on every call.
     */
    private static Exporter getExporter(String version) {
        return new ExporterVer_1();
    }

    /**
     * The facade beans are built first, and then the version and category are added as top-level
     * keys beside "process", "activityList" and the other sections; getFacadeFromBeans reads
     * "category" back from that level.
     */
    public static String getXmlFromFacade(Session session,
                                  WfProcessDefinitionFacade facade) {
        final String exporterVersion = "1";
        Exporter exporter = getExporter(exporterVersion);

        Map<String, Object> beans = exporter.getBeansFromFacade(session, facade);
        beans.put(KEYNAME_EXPORTER_VERSION, exporterVersion);    
        beans.put("category", facade.getCategoryId());
        String xml = exporter.getXmlFromBeans(beans);
        return xml;
    }
    /**
     * The order of steps matters: decode the XML, flatten oldFacade for comparison, build the new
     * facade (which marks changed sets dirty), then copy parameters, which reads those dirty
     * markers. oldFacade is dereferenced by both getBeansFromFacade and
     * initializeFacadeParameters, so it must not be null.
     */
    public static WfProcessDefinitionFacade getFacadeFromXml(Session session,
                                                             String xml,
                                                             WfProcessDefinitionFacade oldFacade)
         throws ActionErrorException {
        final String exporterVersion = "1";
        Exporter exporter = getExporter(exporterVersion);

        Map<String, Object> newBeans = exporter.getBeansFromXml(xml);        
        Map<String, Object> oldBeans = exporter.getBeansFromFacade(session, oldFacade);
        WfProcessDefinitionFacade newFacade = exporter.getFacadeFromBeans(session, newBeans, oldBeans);
        exporter.initializeFacadeParameters(newFacade, oldFacade);
        return newFacade;
    }
    /**
     * Imports against a baseline facade loaded from a new revision copy made with argument -1, so
     * the import has old beans to diff against and a definition to take identity fields from.
     */
    public static WfProcessDefinitionFacade getFacadeFromXml(Session session, String xml)
        throws ActionErrorException {
        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        WfProcessDefinition def = man.createLatestRevisionCopy(-1);
        WfProcessDefinitionFacade fac = man.loadFacade(def);
        return getFacadeFromXml(session, xml, fac); 
    }
    /**
     * Unchecked generic cast; the target type comes from the caller's assignment, so a bean of the
     * wrong type fails with ClassCastException where the result is used, not inside this method.
     */
    private static <T> T cast(Object o) {
        return (T) o;
    }
    
    /**
     * Contract shared by versioned exporters: XML and bean maps are converted in both directions,
     * and so are facades and bean maps, with a final pass that copies parameters from the old
     * facade to the new one.
     */
    private abstract static class Exporter {
        abstract Map<String, Object> getBeansFromXml(String xml);
        abstract String getXmlFromBeans(Map<String, Object> beans);
        
        abstract Map<String, Object> getBeansFromFacade(Session session, WfProcessDefinitionFacade facade);
        abstract WfProcessDefinitionFacade getFacadeFromBeans(Session session,
                                                              Map<String, Object> newBeans,
                                                              Map<String, Object> oldBeans);
        abstract void initializeFacadeParameters(WfProcessDefinitionFacade newFacade,
                                                 WfProcessDefinitionFacade oldFacade);        
    }


    /**
     * A LinkedHashMap keeps insertion order, so iterating a bean map follows the order in which
     * sections and entities were added.
     */
    private static <K, V> Map<K, V> createEmptyMap() {
        return new LinkedHashMap<K, V>();
    }


    @SuppressWarnings("unchecked")
    private static class ExporterVer_1 extends Exporter {
        @Override
        Map<String, Object> getBeansFromXml(String xml) {
            return cast(WfXmlUtil.decodeXmlString(xml));
        }
        @Override
        String getXmlFromBeans(Map<String, Object> beans) {
            return WfXmlUtil.encodeBeans(beans);
        }


        @Override
        Map<String, Object> getBeansFromFacade(Session session, WfProcessDefinitionFacade facade) {
            // The result has the keys "process", "activityList", "arrowList", "variableList",
            // "accounts" and "properties"; getFacadeFromBeans reads each one back by the same
            // name.
            Map<String, Object> result = createEmptyMap();
            // Process
            {
                WfProcessDefinition _def = facade.getProcessDefinition();
                Map<String, Object> def = createEmptyMap();
                HibernateUtil.makePropertyMapFromEntity(
                    session, _def, def);
                result.put("process", def);
            }
            // ActivityDefinitions
            _addEntityListToBeans( result, session, "activityList",
                                   facade.getActivityUnmodifiableList() );
            // TransitionArrows
            _addEntityListToBeans( result, session, "arrowList",
                                   facade.getArrowUnmodifiableCollection() );
            // PVarDefinitions
            _addEntityListToBeans( result, session, "variableList",
                                   facade.getPVarUnmodifiableCollection() );
            // ProcessDefinitionAccounts
            result.put("accounts", facade.getAccounts().toBean() );
            
            // Properties
            result.put("properties", facade.getProperties() );
            return result;
        }
        /**
         * Each entity becomes a property map keyed by its "id" property. Two entities with the
         * same id leave only the later one in the map, and an id that is not a Long throws
         * ClassCastException in the cast.
         */
        private <T> void _addEntityListToBeans(
                Map<String, Object> result, Session session, 
                String key, Collection<T> list) {
            Map< Long, Map<String, Object> > map = createEmptyMap();            
            for ( T _entity : list) {
                Map<String, Object> _map = createEmptyMap();
                HibernateUtil.makePropertyMapFromEntity(
                    session, _entity, _map);
                map.put((Long) _map.get("id"), _map);
            }
            result.put(key, map);            
        }


        /**
         * Each entity is rebuilt from the new beans alone; the old beans are used only for
         * equality checks that decide what to mark dirty.
         */
        @Override
        WfProcessDefinitionFacade getFacadeFromBeans(Session session,
                                                     Map<String, Object> newBeans,
                                                     Map<String, Object> oldBeans) {
            // ProcessDefinition
            WfProcessDefinition processDef;
            {
                processDef = new WfProcessDefinition();
                Map<String, Object> newDef;
                newDef = cast(newBeans.get("process"));
                HibernateUtil.makeEntityFromPropertyMap(
                    session, processDef, newDef);
                // Links the binder info back to its definition after the definition is rebuilt
                // from the imported map.
                if (processDef.getBinderInfo()!=null) {
                    // link the binder info back to its definition
                    processDef.getBinderInfo().setDef(processDef);
                }
            }
            WfProcessDefinitionFacade result;
            result = new WfProcessDefinitionFacade(processDef);

            // ActivityDefinitions
            {
                Map<Long, Map<String, Object>> oldMap;
                oldMap = cast(oldBeans.get("activityList"));
                Map<Long, Map<String, Object>> newMap;
                newMap = cast(newBeans.get("activityList"));
                List<WfActivityDefinition> list;
                list = new ArrayList<WfActivityDefinition>();
                // Entries are matched by id. An id missing from the old map gives oldDef null, and
                // equals(null) is false, so that activity is marked dirty. Old activities that are
                // absent from the new map are simply not rebuilt.
                for (Map.Entry<Long, Map<String, Object>> newEntry : newMap.entrySet() ) {
                    Long id = newEntry.getKey();
                    Map<String, Object> oldDef = oldMap.get(id);
                    Map<String, Object> newDef = newEntry.getValue();
                    WfActivityDefinition entity = new WfActivityDefinition();
                    HibernateUtil.makeEntityFromPropertyMap(
                        session, entity, newDef);
                    if (! newDef.equals(oldDef)) {
                        entity.makeDirty();                        
                    }
                    list.add(entity);
                }
                // This compares whole maps, so dropping an activity also flags the set. For
                // example, old {1:A, 2:B} and new {1:A} leave entity 1 clean, but the activity set
                // id becomes ENTITY_SET_IS_DIRTY.
                if (! newMap.equals(oldMap) ) {
                    processDef.setActivitySetId(
                        WfProcessDefinition.ENTITY_SET_IS_DIRTY);
                }
                result.setActivityList(list);
            }

            // TransitionArrows
            {
                Map<Long, Map<String, Object>> oldMap;
                oldMap = cast(oldBeans.get("arrowList"));
                Map<Long, Map<String, Object>> newMap;
                newMap = cast(newBeans.get("arrowList"));
                List<WfTransitionArrow> list;
                list = new ArrayList<WfTransitionArrow>();
                for (Map.Entry<Long, Map<String, Object>> newEntry : newMap.entrySet() ) {
                    Long id = newEntry.getKey();
                    Map<String, Object> oldDef = oldMap.get(id);
                    Map<String, Object> newDef = newEntry.getValue();
                    WfTransitionArrow entity = new WfTransitionArrow();
                    HibernateUtil.makeEntityFromPropertyMap(
                        session, entity, newDef);
                    if (! newDef.equals(oldDef)) {
                        entity.makeDirty();                        
                    }
                    // This must run after setActivityList above, because it reads the facade's
                    // activity list so the arrow endpoints share those instances.
                    arrowRecovery(entity, result.getActivityUnmodifiableList());
                    list.add(entity);
                }
                if (! newMap.equals(oldMap) ) {
                    processDef.setArrowSetId(
                            WfProcessDefinition.ENTITY_SET_IS_DIRTY);
                }
                result.setArrowSet(list);
            }
            // PVarDefinitions
            {
                Map<Long, Map<String, Object>> oldMap;
                oldMap = cast(oldBeans.get("variableList"));
                Map<Long, Map<String, Object>> newMap;
                newMap = cast(newBeans.get("variableList"));
                List<WfPVarDefinition> list;
                list = new ArrayList<WfPVarDefinition>();
                // imported variables are used only when there are more of them; otherwise the existing ones are kept
                if (newMap.size()>oldMap.size()) {
                    // Every imported variable is marked dirty and the whole set is flagged. For
                    // example, 3 old and 4 new variables import all 4, while 3 old and 3 new keep
                    // the old 3 with no dirty marks.
                    for (Map.Entry<Long, Map<String, Object>> newEntry : newMap.entrySet() ) {
                        Map<String, Object> newDef = newEntry.getValue();
                        WfPVarDefinition entity = new WfPVarDefinition();
                        HibernateUtil.makeEntityFromPropertyMap(
                            session, entity, newDef);
                        entity.makeDirty();
                        list.add(entity);
                    }
                    processDef.setPVarSetId(
                        WfProcessDefinition.ENTITY_SET_IS_DIRTY);
                } else {
                    // Old variables are rebuilt without makeDirty and the set id is left alone, so
                    // initializeFacadeParameters later restores the old variable set id.
                    for (Map.Entry<Long, Map<String, Object>> oldEntry : oldMap.entrySet() ) {
                        Map<String, Object> oldDef = oldEntry.getValue();
                        WfPVarDefinition entity = new WfPVarDefinition();
                        HibernateUtil.makeEntityFromPropertyMap(
                            session, entity, oldDef);
                        list.add(entity);
                    }
                }
                result.setPVarSet(list);
            }
            // ProcessDefinitionAccounts
            {
                Map<String, Object> oldBean = cast(oldBeans.get("accounts"));
                Map<String, Object> newBean = cast(newBeans.get("accounts")); 
                ProcessDefinitionAccounts accounts;
                accounts = new ProcessDefinitionAccounts();
                accounts.fromBean(newBean);
                // Only the accounts object is marked dirty here; the account set id comes from the
                // imported process bean and is resolved in initializeFacadeParameters.
                if (! newBean.equals(oldBean)) {
                    accounts.makeDirty();
                }
                result.setAccounts(accounts);
            }

            Long category = cast(newBeans.get("category")); 
            // A missing category falls back to 0.
            if (category==null) category=0L;
            result.setCategoryId(category);

            {
                Map<String, String> properties = cast(newBeans.get("properties")); 
                // Properties are replaced only when the imported beans contain them; otherwise the
                // facade keeps whatever its constructor set.
                if (properties!=null) {
                    result.setProperties(properties);
                }
            }
            return result;
        }
        // replaces the arrow's endpoints with the matching activity instances from the list
        private void arrowRecovery(WfTransitionArrow arrow,
                                   List<WfActivityDefinition> activityList) {
            // Every activity is checked against both endpoints using WfActivityDefinition.equals.
            // An endpoint with no matching activity keeps the object produced by deserialization.
            for(WfActivityDefinition activity: activityList) {
                if (activity.equals(arrow.getSource())) {
                    arrow.setSource(activity);
                }
                if (activity.equals(arrow.getDestination())) {
                    arrow.setDestination(activity);
                }
            }
        }
        
        /**
         * The new definition takes the number, id, optimistic lock value, open status and
         * registration fields from the old one, and its revision status is forced to DRAFT
         * whatever the imported value was.
         */
        @Override
        void initializeFacadeParameters(WfProcessDefinitionFacade newFacade,
                                        WfProcessDefinitionFacade oldFacade) {
            WfProcessDefinition newDef = newFacade.getProcessDefinition();
            WfProcessDefinition oldDef = oldFacade.getProcessDefinition();
            int number = oldDef.getNumber();
            newDef.setNumber(number);
            newDef.setId(oldDef.getId());
            newDef.optimisticLock = oldDef.optimisticLock;
            newDef.setRevisionStatus( WfProcessDefinition.RevisionStatus.DRAFT );
            newDef.setOpenStatus( oldDef.getOpenStatus() );

            newDef.setRegDate( oldDef.getRegDate() );
            newDef.setRegMid( oldDef.getRegMid() );
            // TODO oldFacade!=null とは限らないときにエラーが出る
            if (newFacade.getBinderInfo()!=null) {
                // This runs after setId above, so the binder info is given the id the facade
                // reports once the old definition's id has been copied in.
                newFacade.getBinderInfo().setId(newFacade.getId());
            }

            // SetId 系は dirty でないものだけ oldDef からコピーする
            if (!WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(newDef.getActivitySetId())) {
                newDef.setActivitySetId( oldDef.getActivitySetId() );
            }
            if (!WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(newDef.getArrowSetId())) {
                newDef.setArrowSetId( oldDef.getArrowSetId() );
            }
            if (!WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(newDef.getPVarSetId())) {
                newDef.setPVarSetId( oldDef.getPVarSetId() );
            }
            if (!WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(newDef.getAccountSetId())) {
                newDef.setAccountSetId( oldDef.getAccountSetId() );
            }
        }

    }

}
