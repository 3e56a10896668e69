package jp.co.fenritia.hibiki.smartdb.csv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Mapping between main record IDs and common keys. Mapping such as the following is generated.
 * binderA    ID_001    AAAAA
 * binderA    ID_002    BBBBB
 * binderA    ID_003    CCCCC
 * ...
 */
class MainRecordIdMapping {

    private final long binderId;

    private final Map<Object, Long> keyMap;

    private Set<Object> dupes;

    private List<Long> nullKeys;

    /**
     * @param binderId Binder ID
     * @param recordIds Main record ID
     * @param commonKeys Common key
     */
    MainRecordIdMapping(long binderId, List<Long> recordIds, List<?> commonKeys) {

        this.binderId = binderId;
        // Only records with a non-null key go into keyMap. dupes and nullKeys are created lazily,
        // so their getters return null when there were none.
        this.keyMap = new HashMap<Object, Long>(recordIds.size());

        // commonKeys needs at least as many entries as recordIds, since entries pair by index.
        for (int i = 0; i < recordIds.size(); i++) {
            Object key = commonKeys.get(i);
            // A key whose string form is "[]", such as an empty list, counts as missing.
            if ("[]".equals(ObjectUtils.toString(key))) {
                key = null;
            }
            if (key == null) {
                if (this.nullKeys == null) {
                    this.nullKeys = new ArrayList<Long>();
                }
                this.nullKeys.add(recordIds.get(i));
            } else {
                // For a repeated key the later record replaces the earlier one in keyMap. The key
                // goes into dupes once, however often it repeats.
                if (this.keyMap.put(key, recordIds.get(i)) != null) {
                    if (this.dupes == null) {
                        this.dupes = new HashSet<Object>();
                    }
                    this.dupes.add(key);
                }
            }
        }
    }

    /**
     * Fetch main rocord ID.
     *
     * @param commonKey Common key
     * @return Main record ID
     */
    long getMainRecordId(Object commonKey) {
        // Records with missing keys are never in keyMap, so a null or unknown key throws.
        Long l = this.keyMap.get(commonKey);
        if (l == null) {
            throw new NoSuchElementException("no main record with the common key " + commonKey);
        }
        return l.longValue();
    }
    
    long getMainBinderId(){
        return this.binderId;
    }

    /**
     * CollectionUtils.isEmpty treats the still-null collections as empty.
     */
    public boolean isValid() {
        return CollectionUtils.isEmpty(dupes)
            && CollectionUtils.isEmpty(nullKeys);
    }

    public Collection<Object> getDuplicateKeys() {
        return this.dupes;
    }

    public Collection<Long> getRecordIdsWithMissingKeys() {
        return this.nullKeys;
    }

}
