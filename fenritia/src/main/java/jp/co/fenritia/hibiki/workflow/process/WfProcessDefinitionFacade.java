/*
 * Wraps a WfProcessDefinition together with its separately loaded activity list, transition-arrow
 * set, process-variable definitions and role account lists, and marks the definition's
 * per-collection set IDs dirty as these are edited. Each collection starts null and must be handed
 * in through its package-private setter before use; the accessors throw IllegalStateException
 * until then. New activities, arrows and variables get negative IDs one past the largest absolute
 * ID in their collection. setOpenStatus validates basic info, start and end activities, exits,
 * per-activity data and reachability from the start before a definition is switched to OPENED.
 * Further settings such as message types are kept as strings in a property map that is loaded with
 * the definition.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Null;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionPropertyDAO;
import jp.co.fenritia.hibiki.workflow.struts.ProcessBasicInfoAction;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.MessageUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * Facade / decorator for {@link WfProcessDefinition} and its collection class members.
 */
public class WfProcessDefinitionFacade implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(WfProcessDefinitionFacade.class);

    /**
     * Wrapped definition; every edit below records its dirty state here through setActivitySetId,
     * setArrowSetId, setPVarSetId or setAccountSetId.
     */
    private WfProcessDefinition processDefinition = null;
    /**
     * Ordered activity list; null means not loaded, and getActivityList throws until
     * setActivityList has been called.
     */
    private List<WfActivityDefinition> activityList = null;
    /**
     * Transition arrows; null means not loaded. Lookups by source or destination scan the whole
     * set.
     */
    private Set<WfTransitionArrow> arrows = null;
    /**
     * Process variable definitions; null means not loaded.
     */
    private Set<WfPVarDefinition> pVars = null;
    /**
     * Per-role account lists; null means not loaded, and the account methods throw until
     * setAccounts has been called.
     */
    private ProcessDefinitionAccounts accounts = null;

    /**
     * Category and properties are loaded only for a definition that already has an ID. For a new
     * definition categoryId stays 0 and properties stays the empty map from its field initializer,
     * which runs before this body.
     */
    WfProcessDefinitionFacade(WfProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
        if (processDefinition.getId() != null) {
            this.setCategoryId(ProcessCategoryManager.getCategoryId(processDefinition.getId()));
        }
        if (processDefinition.getId() != null) {
            // Replaces the initializer's map with the one loaded for this ID, so this map is the
            // one later written to by the property setters.
            this.setProperties(ProcessDefinitionPropertyDAO.loadProperties(processDefinition.getId()));
        }
    }

    public WfProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    void setProcessDefinition(WfProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
    }

    // =========================================================================
    // WfActivityDefinition operations

    public boolean isLoadedActivitySet() {
        return (activityList != null);
    }

    /**
     * Guard shared by every activity operation: it turns use before loading into an
     * IllegalStateException instead of a NullPointerException.
     */
    private List<WfActivityDefinition> getActivityList() {
        if (!isLoadedActivitySet()) {
            throw new IllegalStateException("activitySet in process facade is not loaded");
        }
        return activityList;
    }

    /**
     * Copies the elements into a fresh ArrayList, so later edits here do not change the caller's
     * collection and the caller's later edits do not reach this list.
     */
    void setActivityList(Collection<WfActivityDefinition> list) {
        this.activityList = new ArrayList<WfActivityDefinition>();
        this.activityList.addAll(list);
    }

    /**
     * List of {@link WfActivityDefinition} instances that are direct members
     * of this process definition entity. This method will always return the list,
     * which is empty if there is no activity.
     *
     * @return list of activities
     */
    public List<WfActivityDefinition> getActivityUnmodifiableList() {
        return Collections.unmodifiableList(this.getActivityList());
    }

    /**
     * Scans the whole list without stopping early, so if two entries share an ID the later one is
     * returned; null is returned when none match. A null activityId throws NullPointerException
     * from the equals call.
     */
    public WfActivityDefinition getActivity(Long activityId) {
        WfActivityDefinition target = null;
        for (WfActivityDefinition eachObj : this.getActivityList()) {
            if (activityId.equals(eachObj.getId())) {
                target = eachObj;
            }
        }
        return target;
    }

    public void addActivity(WfActivityDefinition activity) {
        this.addActivity(getActivityList().size(), activity);
    }

    /**
     * Inserts a clone directly after the source activity and gives it copies of the source's
     * outgoing arrows, including their keys and labels. Incoming arrows are not copied, so the
     * clone can be reached only once arrows into it are added.
     */
    public WfActivityDefinition copyActivity(long activityId) {

        WfActivityDefinition srcActivity = this.getActivity(activityId);
        // The index is taken before insertion, so index + 1 places the copy right behind the
        // source; for example, a source at 2 puts the copy at 3.
        int index = getActivityUnmodifiableList().indexOf(srcActivity);
        WfActivityDefinition copiedActivity = srcActivity.clone();
        // Only a non-empty title gets the localized copy prefix, placed in front of the trimmed
        // original title.
        if (!StringUtils.isEmpty(copiedActivity.getTitle())) {
            copiedActivity.setTitle(new HibikiMessageTool().get("prefix.copy", "HBK") + StringUtils.trimToEmpty(copiedActivity.getTitle()));
        }
        // If the clone has no ID, addActivity assigns a new negative one; the activity set is
        // marked dirty in either case.
        addActivity(index + 1, copiedActivity);

        // copy the arrows leaving the source activity
        for (WfTransitionArrow arrow : Lists.newArrayList(getArrowSet())) {
            if (arrow.getSource().equals(srcActivity)) {
                // The loop walks a snapshot list because putArrow adds to the live arrow set, and
                // adding to a HashSet while iterating over it would throw
                // ConcurrentModificationException. putArrow returns an existing equal arrow
                // instead of adding a duplicate.
                WfTransitionArrow copiedArrow = putArrow(copiedActivity, arrow.getDestination(), arrow.getKey());
                copiedArrow.setLabel(arrow.getLabel());
            }
        }

        return copiedActivity;
    }

    /**
     * Builds an empty definition of the given activity type with a null ID, so the insert below
     * gives it a fresh negative ID.
     */
    public <IND extends WfIndividualActivity> WfActivityDefinition<IND> addActivity(int index, Class<IND> type) {
        WfActivityDefinition<IND> waDef = new WfActivityDefinition<IND>(null, type);
        this.addActivity(index, waDef);
        return waDef;
    }

    /**
     * Same as the indexed variant but appends at the end of the list.
     */
    public <IND extends WfIndividualActivity> WfActivityDefinition<IND> addActivity(Class<IND> type) {
        WfActivityDefinition<IND> waDef = new WfActivityDefinition<IND>(null, type);
        this.addActivity(waDef);
        return waDef;
    }

    /**
     * Inserts at index, or moves the activity there if it is already in the list. Indexes follow
     * List.add, so index may equal the size to append, and a larger value throws
     * IndexOutOfBoundsException.
     */
    public void addActivity(int index, WfActivityDefinition activity) {
        if (activity.getId() == null) {
            // New IDs are negative, one past the largest absolute ID: with IDs 5 and -7 the
            // maximum is 7 and the new ID is -8. An empty list gives -1.
            activity.setId(-(this.getMaxActivityID() + 1));
        }
        List<WfActivityDefinition> list = getActivityList();
        // indexOf uses equals, so a matching activity that is already present is removed first and
        // never stored twice.
        int existingIndex = list.indexOf(activity);
        if (existingIndex > -1) {
            list.remove(existingIndex);
            // Removing an earlier element shifts the later ones left by one. Moving A in [A,B,C]
            // to index 3 removes it to give [B,C], lowers the index to 2, and yields [B,C,A].
            if (existingIndex < index) {
                index--;
            }
        }
        list.add(index, activity);
        // Marks the activity set dirty on every insert or move, even when the position does not
        // change.
        processDefinition.setActivitySetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY); // dirty soon
    }

    /**
     * Returns whether the activity was in the list, but its arrows are removed either way.
     */
    public boolean removeActivity(WfActivityDefinition activity) {
        // Arrows into or out of the activity are dropped first so that no arrow refers to an
        // activity that is no longer in the list.
        this.removeLinkedArrows(activity);
        boolean removed = getActivityList().remove(activity);
        if (removed) {
            processDefinition.setActivitySetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY); // dirty soon
        }
        return removed;
    }

    /**
     * Change activity definition with ID @p activityId into @p substitution,
     * and all transition arrows linked to the old activity will be linked to
     * this substitution instead while preserving their individual IDs.
     *
     * @param activityId
     *   old activity ID
     * @param substitution
     *   new activity instance (with ID same as @p activityId or not)
     */
    public void changeActivity(Long activityId, WfActivityDefinition substitution) {
        // Needs both the activity list and the arrow set, because it rewires arrows as well as
        // list entries; otherwise it throws IllegalStateException.
        if (isLoadedActivitySet() && isLoadedArrowSet()) {
            boolean polluted = false;
            // replace from list
            for (int i = 0; i < activityList.size(); i++) {
                if (activityList.get(i).getId().equals(activityId)) {
                    // Only the first list entry with the old ID is replaced; the substitution
                    // keeps that position in the order.
                    activityList.set(i, substitution);
                    polluted = true;
                    break;
                }
            }
            // link from/to arrows
            for (WfTransitionArrow arrow : arrows) {
                // Arrows are matched by ID, not equals, so they are repointed even if the old
                // object was already replaced in the list. An arrow looping on the old activity
                // gets both ends changed.
                if (arrow.getSource().getId().equals(activityId)) {
                    arrow.setSource(substitution);
                    polluted = true;
                }
                if (arrow.getDestination().getId().equals(activityId)) {
                    arrow.setDestination(substitution);
                    polluted = true;
                }
            }

            if (polluted) {
                processDefinition.setActivitySetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
            }
        } else {
            throw new IllegalStateException("activitySet/arrowSet in process facade is not loaded");
        }
    }

    /**
     * Returns false and changes nothing when either index is out of range or both are equal; a
     * real swap marks the activity set dirty.
     */
    public boolean swapActivity(int index1, int index2) {
        if (!isLoadedActivitySet()) {
            throw new IllegalStateException("activitySet in process facade is not loaded");
        }
        boolean modified = false;
        // Indexes must lie in 0..size-1; in a list of 3, swapping 0 and 3 returns false.
        if ((index1 >= 0) && (index1 <= activityList.size()-1) && (index2 >= 0) && (index2 <= activityList.size()-1) && (index1 != index2)) {
            WfActivityDefinition activity1 = activityList.get(index1);
            WfActivityDefinition activity2 = activityList.get(index2);
            activityList.set(index1, activity2);
            activityList.set(index2, activity1);
            modified = true;
            processDefinition.setActivitySetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
        }

        return modified;
    }

    /**
     * Rebuilds the arrow set without any arrow that starts or ends at the activity, rather than
     * removing from the set while iterating over it.
     */
    private void removeLinkedArrows(WfActivityDefinition activity) {
        Set<WfTransitionArrow> newArrows = new HashSet<WfTransitionArrow>();
        boolean removed = false;
        for (WfTransitionArrow arrow : getArrowSet()) {
            if (arrow.getSource().equals(activity) || arrow.getDestination().equals(activity)) {
                removed = true;
                continue;
            }
            newArrows.add(arrow);
        }

        // The set is replaced and marked dirty only if something was dropped, so an activity with
        // no arrows leaves the arrow set untouched.
        if (removed) {
            processDefinition.setArrowSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
            this.setArrowSet(newArrows);
        }
    }

    /**
     * Find the maximum absolute ID of activities.
     *
     * @return max activity ID
     */
    public long getMaxActivityID() {
        // Uses absolute values so that saved (positive) and new (negative) IDs are compared
        // together; with IDs 3, -4 and 2 the result is 4. An empty list gives 0.
        long maxId = 0;
        for (WfActivityDefinition activity : getActivityList()) {
            long id = Math.abs(activity.getId());
            if (id > maxId) {
                maxId = id;
            }
        }
        return maxId;
    }

    /**
     * Dirty-marks both the single activity and the definition's activity set, so recheckDirty and
     * the persistence layer both see the change.
     */
    public void makeDirty(WfActivityDefinition activity) {
        activity.makeDirty();
        processDefinition.setActivitySetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
    }

    /**
     * Throws IllegalStateException when no activity has the start type, so callers never receive
     * null.
     */
    public WfActivityDefinition getStartActivity() {
        WfActivityDefinition target = this.getActivity(WfActivity_Start.class);
        if (target == null) {
            throw new IllegalStateException("has no start activity!");
        }
        return target;
    }

    public WfActivityDefinition getEndActivity() {
        WfActivityDefinition target = this.getActivity(WfActivity_End.class);
        if (target == null) {
            throw new IllegalStateException("has no end activity!");
        }
        return target;
    }

    /**
     * Matches the type code against the class's fully qualified name and returns the first such
     * activity in list order, or null.
     */
    public WfActivityDefinition getActivity(Class<? extends WfIndividualActivity> type) {
        String typeCode = type.getName();
        for (WfActivityDefinition activity : this.getActivityList()) {
            if (activity.getTypeCode().equals(typeCode)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Resolves the transition out of source. It returns null when there are no outgoing arrows, or
     * when the key matches none of several arrows.
     */
    public WfActivityDefinition getNextActivity(WfActivityDefinition source, String key) {
        // Blank or whitespace keys become null, so "  " behaves like no key.
        key = StringUtils.stripToNull(key);

        Set<WfTransitionArrow> arrows = this.getArrowSet(source);
        if ((arrows == null) || arrows.isEmpty()) {
            // on end activity, for example
            return null;

        } else if ((key == null) && (arrows.size() == 1)) {
            // no key given, and only 1 link exits from this activity
            return arrows.iterator().next().getDestination();

        } else {
            // look up the link by key
            for (WfTransitionArrow arrow : arrows) {
                // StringUtils.equals is null-safe, so a null key here matches an arrow whose key
                // is null; this branch is also reached when there is no key but more than one
                // arrow.
                if (StringUtils.equals(arrow.getKey(), key)) {
                    return arrow.getDestination();
                }
            }
            return null;
        }
    }

    // =========================================================================
    // WfTransitionArrow operations

    public boolean isLoadedArrowSet() {
        return (arrows != null);
    }

    /**
     * Guard for every arrow operation: it throws IllegalStateException when the arrow set was
     * never loaded.
     */
    private Set<WfTransitionArrow> getArrowSet() {
        if (!isLoadedArrowSet()) {
            throw new IllegalStateException("arrowSet in process facade is not loaded");
        }
        return arrows;
    }

    private SortedSet<WfTransitionArrow> getArrowSet(WfActivityDefinition source) {
        // A TreeSet, so the outgoing arrows iterate in WfTransitionArrow's natural order; this
        // requires WfTransitionArrow to be Comparable.
        SortedSet<WfTransitionArrow> arrowSetByActivitySourceID = new TreeSet<WfTransitionArrow>();
        for (WfTransitionArrow arrow : this.getArrowSet()) {
            if (source.equals(arrow.getSource())) {
                arrowSetByActivitySourceID.add(arrow);
            }
        }
        return arrowSetByActivitySourceID;
    }

    /**
     * Collects arrows ending at destination into a new set; changing the result does not touch the
     * facade's arrows.
     */
    private Set<WfTransitionArrow> getArrowSetInto(WfActivityDefinition destination) {
        Set<WfTransitionArrow> arrowSetByActivityDestinationID = new HashSet<WfTransitionArrow>();
        for (WfTransitionArrow arrow : this.getArrowSet()) {
            if (destination.equals(arrow.getDestination())) {
                arrowSetByActivityDestinationID.add(arrow);
            }
        }
        return arrowSetByActivityDestinationID;
    }

    /**
     * Returns null for a null source; otherwise a read-only view of a freshly built set, which
     * does not reflect later edits.
     */
    public Collection<WfTransitionArrow> getArrowUnmodifiableCollection(WfActivityDefinition source) {
        if (source == null) {
            return null;
        }
        return Collections.unmodifiableCollection(this.getArrowSet(source));
    }

    public Collection<WfTransitionArrow> getArrowUnmodifiableCollectionInto(WfActivityDefinition destination) {
        if (destination == null) {
            return null;
        }
        return Collections.unmodifiableCollection(this.getArrowSetInto(destination));
    }

    /**
     * Read-only view of the live arrow set, so it does reflect later putArrow and removeArrow
     * calls.
     */
    public Collection<WfTransitionArrow> getArrowUnmodifiableCollection() {
        return Collections.unmodifiableCollection(this.getArrowSet());
    }

    /**
     * Copies into a new HashSet; also used by removeLinkedArrows to install the filtered set.
     */
    void setArrowSet(Collection<WfTransitionArrow> set) {
        this.arrows = new HashSet<WfTransitionArrow>();
        this.arrows.addAll(set);
    }

    /**
     * Returns the first arrow leaving source whose key equals key, where null matches null;
     * returns null if there is none.
     */
    public WfTransitionArrow getArrow(WfActivityDefinition source, String key) {
        WfTransitionArrow arrowFromActivityToActivity = null;
        for (WfTransitionArrow arrow : this.getArrowSet()) {
            if (source.equals(arrow.getSource()) && ObjectUtils.equals(key, arrow.getKey())) {
                arrowFromActivityToActivity = arrow;
                break;
            }
        }
        return arrowFromActivityToActivity;
    }

    public WfTransitionArrow getArrow(Long arrowID) {
        WfTransitionArrow arrowById = null;
        for (WfTransitionArrow arrow : this.getArrowSet()) {
            if (arrowID.equals(arrow.getId())) {
                arrowById = arrow;
                break;
            }
        }
        return arrowById;
    }

    /**
     * Uses the sorted outgoing set; ObjectUtils.equals lets a null target compare without
     * throwing.
     */
    public boolean hasArrow(WfActivityDefinition from, WfActivityDefinition to) {
        for (WfTransitionArrow arrow : getArrowSet(from)) {
            if (ObjectUtils.equals(arrow.getDestination(), to)) {
                return true;
            }
        }
        return false;
    }

    public WfTransitionArrow putArrow(WfActivityDefinition from, WfActivityDefinition to) {
        return putArrow(from, to, null);
    }

    /**
     * Returns an existing arrow equal to the candidate instead of adding another, so repeated
     * calls with the same arguments yield the same stored arrow and leave the set unchanged.
     */
    public WfTransitionArrow putArrow(WfActivityDefinition from, WfActivityDefinition to, String key) {
        WfTransitionArrow x = new WfTransitionArrow(from, key, to);
        for (WfTransitionArrow old : getArrowSet()) {
            // The comparison happens before the candidate gets its ID, so it relies only on what
            // WfTransitionArrow.equals checks on the unsaved arrow.
            if (old.equals(x)) {
                return old;
            }
        }

        // Same ID rule as activities: with arrow IDs 2 and -5 the new arrow gets -6.
        x.setId(-(this.getMaxArrowID() + 1));
        getArrowSet().add(x);
        processDefinition.setArrowSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY); // dirty soon
        return x;
    }

    /**
     * Finds the stored arrow by the argument's source and key rather than by the argument object
     * itself, then removes that stored instance. Returns false when no arrow has that source and
     * key.
     */
    public boolean removeArrow(WfTransitionArrow arrow) {
        boolean removeFlag = false;
        // Lookup by source and key, so a detached copy with the same source and key removes the
        // stored arrow.
        WfTransitionArrow arrowFromActivityToActivity = this.getArrow(arrow.getSource(), arrow.getKey());
        if (arrowFromActivityToActivity != null) {
            removeFlag = this.getArrowSet().remove(arrowFromActivityToActivity);
            processDefinition.setArrowSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
        }
        return removeFlag;
    }

    /**
     * Find the maximum absolute ID of arrows.
     *
     * @return max arrow ID
     */
    public long getMaxArrowID() {
        // Same absolute-value rule as getMaxActivityID; an empty set gives 0, so the first new
        // arrow is -1.
        long maxId = 0;
        for (WfTransitionArrow arrow : getArrowSet()) {
            long id = Math.abs(arrow.getId());
            if (id > maxId) {
                maxId = id;
            }
        }
        return maxId;
    }

    public void makeDirty(WfTransitionArrow arrow) {
        arrow.makeDirty();
        processDefinition.setArrowSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
    }

    // =========================================================================
    // WfPVarDefinition operations

    public boolean isLoadedPVarSet() {
        return (pVars != null);
    }

    private Set<WfPVarDefinition> getPVarSet() {
        if (!isLoadedPVarSet()) {
            throw new IllegalStateException("pVarSet in process facade is not loaded");
        }
        return pVars;
    }

    /**
     * Add the pvar definition.
     *
     * @param pvar {@link WfPVarDefinition} instance
     */
    public void putPVarDefinition(WfPVarDefinition pvar) {
        // Assigns a fresh negative ID only when the variable has none. The set is marked dirty
        // even when an equal variable is already present and add changes nothing.
        if (pvar.getId() == null) {
            pvar.setId(-(this.getMaxPVarID() + 1));
        }
        this.getPVarSet().add(pvar);
        processDefinition.setPVarSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY); // dirty soon
    }

    /**
     * Copies into a new HashSet so that the caller's collection is not kept.
     */
    void setPVarSet(Collection<WfPVarDefinition> pvars) {
        this.pVars = new HashSet<WfPVarDefinition>();
        this.pVars.addAll(pvars);
    }


    public Collection<WfPVarDefinition> getPVarUnmodifiableCollection() {
        return this.getPVarSet();
    }

    @Deprecated
    public WfPVarDefinition getPVarDefinition(String type, String name) {
        for (WfPVarDefinition p : pVars) {
            if (p.getType().equals(type) && p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first variable with an equal name in HashSet iteration order, or null. Reads the
     * field directly, so an unloaded set throws NullPointerException rather than the
     * IllegalStateException of the guarded accessors.
     */
    public WfPVarDefinition getPVarDefinition(String name) {
        for (WfPVarDefinition p : pVars) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Find the maximum absolute ID of PVar definitions.
     *
     * @return max PVar ID
     */
    public long getMaxPVarID() {
        // Same absolute-value maximum as for activities and arrows; an empty set gives 0.
        long maxId = 0;
        for (WfPVarDefinition pVar : this.getPVarSet()) {
            long id = Math.abs(pVar.getId());
            if (id > maxId) {
                maxId = id;
            }
        }
        return maxId;
    }

    public void makeDirty(WfPVarDefinition pVar) {
        pVar.makeDirty();
        processDefinition.setPVarSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
    }

    // =========================================================================
    // Account list operations

    public AccountList getAccountList(ProcessDefinitionRole role) {
        // Throws IllegalStateException if setAccounts was never called.
        if (accounts == null) {
            throw new IllegalStateException("account lists are not loaded");
        }
        return accounts.getAccountList(role);
    }

    public AccountList getAccountList(String role) {
        // The string must be an exact ProcessDefinitionRole constant name; Enum.valueOf throws
        // IllegalArgumentException for any other name and NullPointerException for null.
        return getAccountList(ProcessDefinitionRole.valueOf(role));
    }

    public boolean setAccountList(ProcessDefinitionRole role, AccountList list) {
        if (accounts == null) {
            throw new IllegalStateException("account lists are not loaded");
        }
        return accounts.setAccountList(role, list);
    }

    void setAccounts(ProcessDefinitionAccounts accounts) {
        this.accounts = accounts;
    }

    ProcessDefinitionAccounts getAccounts() {
        return accounts;
    }

    // =========================================================================

    void recheckDirty() {
        // activity
        activityCheck: {
            // Recomputes the set IDs before saving. For each loaded collection, an empty one sets
            // the ID to null, one with any dirty member sets ENTITY_SET_IS_DIRTY, and otherwise
            // the ID is left as it was, including a dirty flag set earlier. Unloaded collections
            // are skipped, and the labeled blocks let each check stop at its first decision.
            if (this.isLoadedActivitySet()) {
                Collection<WfActivityDefinition> coll = this.getActivityList(); // not null
                // An empty list wins over dirty checks; there is nothing to save, so the ID is
                // cleared.
                if (coll.isEmpty()) {
                    // delete entity upon existing
                    processDefinition.setActivitySetId(null);
                    break activityCheck;
                }
                // One dirty activity is enough to mark the whole set.
                for (WfActivityDefinition a : coll) {
                    if (a.isDirty()) {
                        processDefinition.setActivitySetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
                        break activityCheck;
                    }
                }
            }
        }

        // transition
        arrowCheck: {
            if (this.isLoadedArrowSet()) {
                Collection<WfTransitionArrow> coll = this.getArrowSet(); // not null
                // Same empty-means-null rule for arrows, applied before any dirty check.
                if (coll.isEmpty()) {
                    // delete entity upon existing
                    processDefinition.setArrowSetId(null);
                    break arrowCheck;
                }
                // The first dirty arrow decides the result.
                for (WfTransitionArrow a : coll) {
                    if (a.isDirty()) {
                        processDefinition.setArrowSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
                        break arrowCheck;
                    }
                }
            }
        }

        // variable definition
        pVarCheck: {
            if (this.isLoadedPVarSet()) {
                Collection<WfPVarDefinition> coll = this.getPVarSet(); // not null
                if (coll.isEmpty()) {
                    // delete entity upon existing
                    processDefinition.setPVarSetId(null);
                    break pVarCheck;
                }
                // The first dirty variable decides the result.
                for (WfPVarDefinition a : coll) {
                    if (a.isDirty()) {
                        processDefinition.setPVarSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
                        break pVarCheck;
                    }
                }
            }
        }

        // accounts
        if (accounts != null) {
            // Accounts follow the same rule: empty clears the account set ID, dirty marks it, and
            // otherwise it is left unchanged.
            if (accounts.isEmpty()) {
                processDefinition.setAccountSetId(null);
            } else if (accounts.isDirty()) {
                processDefinition.setAccountSetId(WfProcessDefinition.ENTITY_SET_IS_DIRTY);
            }
        }
    }

    // =========================================================================
    // Other process definition properties

    public String getCloseDate() {
        return processDefinition.getCloseDate();
    }

    public Long getId() {
        return processDefinition.getId();
    }

    public String getMemo() {
        return processDefinition.getMemo();
    }

    public int getNumber() {
        return processDefinition.getNumber();
    }

    public String getOpenDate() {
        return processDefinition.getOpenDate();
    }

    public WfProcessDefinition.OpenStatus getOpenStatus() {
        return processDefinition.getOpenStatus();
    }

    public String getRegDate() {
        return processDefinition.getRegDate();
    }

    public int getRegMid() {
        return processDefinition.getRegMid();
    }

    public int getRevision() {
        return processDefinition.getRevision();
    }

    public WfProcessDefinition.RevisionStatus getRevisionStatus() {
        return processDefinition.getRevisionStatus();
    }

    public String getTitle() {
        return processDefinition.getTitle();
    }

    public int getUpdMid() {
        return processDefinition.getUpdMid();
    }

    public boolean isSendMessage() {
        return processDefinition.isSendMessage();
    }

    public boolean isUsed() {
        return processDefinition.isUsed();
    }

    public void setMemo(String memo) {
        processDefinition.setMemo(memo);
    }

    public void setSendMessage(boolean sendMail) {
        processDefinition.setSendMessage(sendMail);
    }

    public void setTitle(String title) {
        processDefinition.setTitle(title);
    }

    public void setOpenStatus(WfProcessDefinition.OpenStatus status) {
        // Only OPENED is validated; any other status is stored directly. Each check throws at its
        // first failure, so later checks do not run.
        if (status == WfProcessDefinition.OpenStatus.OPENED) {
            // validate process definition title, description, and categories
            ActionMessages msgs = ProcessBasicInfoAction.validateBasicInfo(this);
            // Basic info (title, description, categories) is checked first so that the user sees
            // those errors before any structural ones.
            if (msgs != null && !msgs.isEmpty()) {
                throw new ActionErrorException("process.error.invalidBasicInfo", "Wf");
            }

            //
            // check process definition activities
            //

            // a start activity must be included in the Process
            if (this.getStartActivity() == null) {
                throw new ActionErrorException("process.error.noStartActivity", "Wf");
            }

            // a end activity must be included in the Process
            if (this.getEndActivity() == null) {
                throw new ActionErrorException("process.error.noEndActivity", "Wf");
            }

            // the process must contain at least three activities
            if (this.getActivityList().size() < 3) {
                // With start and end present, at least one more activity is required, so a process
                // of just start and end is rejected.
                throw new ActionErrorException("process.error.noActivities", "Wf");
            }

            // Starts as all activities; destinations of arrows are then removed, leaving those
            // with no incoming arrow.
            Set<WfActivityDefinition> noIn = new HashSet<WfActivityDefinition>();

            for (WfActivityDefinition a : this.getActivityList()) {
                // create WorkflowDefinitionContext
                WorkflowDefinitionContext context = new WorkflowDefinitionContext(this, a);

                // unreachable Activity check
                noIn.add(a);

                // every activity except the end activity needs an exit path
                if (this.getArrowSet(a).isEmpty() && !a.isEndActivity()) {
                    ProcessTool processTool = new ProcessTool();
                    String activityTitle = processTool.activityName(a);

                    throw new ActionErrorException("process.error.activityWithNoExit", "Wf", activityTitle);
                }

                // validate the individualActivity define data
                Validator validator = new Validator();
                // Each activity validates its own type-specific settings against a context built
                // for this facade and that activity; the first one with errors is reported through
                // ActivityValidationException.
                a.getIndividualActivity().validate(context, validator);

                if (validator.hasError()) {
                    throw new ActivityValidationException(a, validator.getActionErrorException());
                }

                // when there are still nulls(Activity_Null) in ActivityDefinition
                if (WfActivity_Null.class.getName().equals(a.getTypeCode())) {
                    // An activity still of the placeholder null type cannot be opened; its display
                    // name is put into the error.
                    ProcessTool processTool = new ProcessTool();
                    String activityTitle = processTool.activityName(a);
                    throw new ActionErrorException("process.error.nullActivityDefinition", "Wf", activityTitle);
                }
            }

            // Every arrow's destination has at least one incoming arrow, so it leaves the
            // candidate set.
            for (WfTransitionArrow a : this.getArrowSet()) {
                noIn.remove(a.getDestination());
            }

            // The start activity needs no incoming arrow, so it is never reported here.
            noIn.remove(this.getStartActivity());

            // Only the first remaining activity, in HashSet order, is reported, because the throw
            // leaves the loop.
            for (WfActivityDefinition a : noIn) {
                // There is an activity that cannot be achieved in the Process "{0}".
                throw new ActionErrorException("process.error.unreachableActivity", "Wf", a.getTitle());
            }

            //  unreachable Activity check in a process
            Set<WfActivityDefinition> connectedActivitySet = this.solveConnectedActivities(this.getStartActivity());
            // Catches activities that have incoming arrows but cannot be reached from the start,
            // for example two activities A and B linked only A→B and B→A: both pass the previous
            // check, but the walk from the start never reaches them.
            if(!connectedActivitySet.containsAll(activityList)) {
                // The activities not reached; one is picked from these for the error message.
                Collection<WfActivityDefinition> delta = CollectionUtils.subtract(activityList, connectedActivitySet);
                WfActivityDefinition any = delta.iterator().next();
                // There is an activity that cannot be achieved in the Process "{0}".
                throw new ActionErrorException("process.error.unreachableActivity", "Wf", any.getTitle());
            }
        }

        // set opened status
        processDefinition.setOpenStatus(status);
    }

    /**
     * Breadth-first search over outgoing arrows from startActivity; the returned set includes
     * startActivity itself.
     */
    private Set<WfActivityDefinition> solveConnectedActivities(WfActivityDefinition startActivity) {
        Set<WfActivityDefinition> unsolved = new HashSet<WfActivityDefinition>();
        unsolved.add(startActivity);
        Set<WfActivityDefinition> solved = new HashSet<WfActivityDefinition>();
        solveConnectedActivities(unsolved, solved);
        return solved;
    }

    /**
     * Handles one level per call. Destinations not yet seen form the next level, the current level
     * joins solved, and the method recurses until a level finds nothing new. For S→X→E it moves
     * {S}, then {X}, then {E} into solved, and stops there because E has no outgoing arrows.
     */
    private Set<WfActivityDefinition> solveConnectedActivities(Set<WfActivityDefinition> unsolved, Set<WfActivityDefinition> solved) {
        Set<WfActivityDefinition> fresh = new HashSet<WfActivityDefinition>();
        for (WfActivityDefinition src : unsolved) {
            for (WfTransitionArrow arrow : WfProcessDefinitionFacade.this.getArrowSet(src)) {
                WfActivityDefinition dest = arrow.getDestination();
                // Skipping activities already seen keeps cycles from looping forever; each
                // activity enters fresh at most once.
                if (!unsolved.contains(dest) && !solved.contains(dest)) {
                    fresh.add(dest);
                }
            }
        }
        solved.addAll(unsolved);
        if (!fresh.isEmpty()) {
            // Recursion depth equals the number of levels, i.e. the length of the longest shortest
            // path from the start.
            solveConnectedActivities(fresh, solved);
        }
        return solved;
    }

    public String getPhoneticTitle() {
        return processDefinition.getPhoneticTitle();
    }

    public void setPhoneticTitle(String phoneticTitle) {
        processDefinition.setPhoneticTitle(phoneticTitle);
    }

    @Override
    public String toString() {
        // Falls back to Object.toString only when the wrapped definition is null.
        if (processDefinition == null) {
            return super.toString();
        } else {
            return processDefinition.toString() + " (facade)";
        }
    }

    public WfProcessDefinitionSmartDB getBinderInfo() {
        return processDefinition.getBinderInfo();
    }

    public void setBinderInfo(WfProcessDefinitionSmartDB binderInfo) {
        processDefinition.setBinderInfo(binderInfo);
        // Links the binder back to this definition in both directions; a null binder just clears
        // the definition's reference.
        if (binderInfo != null) {
            binderInfo.setDef(this.getProcessDefinition());
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Category
    // //////////////////////////////////////////////////////////////////////////////////
    private Long categoryId = 0L;
    /**
     * 0 unless the constructor loaded a category for an existing definition or setCategoryId was
     * called.
     */
    public Long getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }


    // //////////////////////////////////////////////////////////////////////////////////
    // Properties
    // //////////////////////////////////////////////////////////////////////////////////
    private Map<String, String> properties = Maps.newHashMap();

    private void setProperty(String name, String value) {
        properties.put(name, value);
    }

    private String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * プロパティのマップを取得する.
     * <p>
     * DBに永続化するため呼び出してはならない
     * </p>
     *
     * @return the properties
     */
    public Map<String, String> getProperties() {
        // Returns the live map, so changes made by the typed property setters show up here.
        return properties;
    }

    /**
     * プロパティのマップをセットする.
     * <p>
     * DBからの読み込み処理時のみ呼び出すこと
     * </p>
     *
     * @param properties
     *            the properties to set
     */
    public void setProperties(Map<String, String> properties) {
        // Replaces the map reference itself; later property setters write into the map passed in.
        this.properties = properties;
    }


    // //////////////////////////////////////////////////////////////////////////////////
    // Message Type
    // //////////////////////////////////////////////////////////////////////////////////
    private static final String PROPERTY_MESSAGE_TYPES = "messageTypes";

    /**
     * Return messageType set of this process definition.
     *
     * @return Set of MessageType
     */
    public Set<MessageType> getMessageTypes() {
        // Stored as the comma-joined toString values written by setMessageTypes.
        String typeNames = getProperty(PROPERTY_MESSAGE_TYPES);

        // Both an unset value and an empty string fall back to the defaults, so storing an empty
        // set reads back as the default types, not as none.
        if (StringUtils.isEmpty(typeNames)) {
            return MessageUtil.getDefaultMessageTypes();
        } else {
            Set<MessageType> types = Sets.newHashSet();
            for(MessageType messageType : ProcessUtil.getProcessValidMessageTypes()) {
                // Membership is tested with String.contains on the whole stored string rather than
                // by splitting on commas. Only types listed by
                // ProcessUtil.getProcessValidMessageTypes can be returned.
                if (typeNames.contains(messageType.toString())) {
                    types.add(messageType);
                }
            }
            return types;
        }
    }

    /**
     * Set messageType set of this process definition.
     *
     * @param messageTypes Set of MessageType
     */
    public void setMessageTypes(Set<MessageType> messageTypes) {
        // Null is treated as an empty set, which joins to an empty string; getMessageTypes then
        // returns the defaults.
        if (messageTypes == null) {
            messageTypes = Sets.newHashSet();
        }

        setProperty(PROPERTY_MESSAGE_TYPES, Joiner.on(',').join(messageTypes));
    }

    // //////////////////////////////////////////////////////////////////////////////////
    // Message Summarized Template
    // //////////////////////////////////////////////////////////////////////////////////
    private static final String PROPERTY_MESSAGE_SUMMARY_TEMPLATE = "messageSummaryTemplate";

    /**
     * Return summary string for message.
     *
     * @return String
     */
    public String getMessageSummaryTemplate() {
        return getProperty(PROPERTY_MESSAGE_SUMMARY_TEMPLATE);
    }

    /**
     * Set summary string for message.
     *
     * @param messageSummaryTemplate String
     */
    public void setMessageSummaryTemplate(String messageSummaryTemplate) {
        setProperty(PROPERTY_MESSAGE_SUMMARY_TEMPLATE, messageSummaryTemplate);
    }


    //////////////////////////////////////////////////
    // Attachment Wide Items.

    private static final String PROPERTY_ATTACHMENT_WIDE_ITEM_IDS = "attachmentWideItemIds";

    /**
     * ファイルアップロード項目フレームのIDのリストを取得する.
     *
     * @return ファイルアップロード項目のフレームIDの配列
     */
    public String[] getAttachmentWideItemIds() {
        // Null means no IDs are stored; setAttachmentWideItemIds stores null for a null or empty
        // array.
        String idString = getProperty(PROPERTY_ATTACHMENT_WIDE_ITEM_IDS);
        if (idString == null) {
            return null;
        }

        // Splits on commas and trims each part, so "a, b" becomes {"a", "b"}; empty parts are
        // kept.
        return FluentIterable.from(Splitter.on(',').trimResults().split(idString))
                .toArray(String.class);
    }

    /**
     * ファイルアップロード項目フレームのIDのリストを設定する.
     *
     * @param attachmentWideItemIds ファイルアップロード項目のフレームID配列
     */
    public void setAttachmentWideItemIds(String[] attachmentWideItemIds) {
        // A null or empty array stores a null value in the map (HashMap accepts null values),
        // which getAttachmentWideItemIds returns as null.
        if (attachmentWideItemIds == null || attachmentWideItemIds.length == 0) {
            setProperty(PROPERTY_ATTACHMENT_WIDE_ITEM_IDS, null);
        } else {
            setProperty(PROPERTY_ATTACHMENT_WIDE_ITEM_IDS, Joiner.on(',').join(attachmentWideItemIds));
        }
    }
}
