/*
 * Identifies a workflow process definition by id, process number and title.
 */
package jp.co.fenritia.hibiki.api.workflow;

public interface ProcessDefinition {

    long getId();

    /**
     * Use getProcessNumber()
     */
    @Deprecated
    long getNumber();

    int getProcessNumber();

    String getTitle();
}
