/*
 * Carries one query's total match count and page of ids. `getIdListResult` creates an empty list
 * on first access when none was set, while the object list is returned as stored and may be null.
 */
package jp.co.fenritia.hibiki.workflow.search;

import java.util.ArrayList;
import java.util.List;

public class ProcessQueryResult {

    /**
     * found rows by query
     */
    public int foundRows;

    /**
     * result id list
     */
    List<Long> idListResult;

    /**
     * object list in result
     */
    List<Object> objectListResult;

    public List<Long> getIdListResult() {
        if (this.idListResult == null) {
            this.idListResult = new ArrayList<>();
        }

        return idListResult;
    }

    public List<Object> getObjectListResult() {
        return objectListResult;
    }
}
