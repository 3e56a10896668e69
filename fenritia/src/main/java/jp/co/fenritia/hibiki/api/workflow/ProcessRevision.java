/*
 * Selects a process definition revision: the latest one or the draft.
 */
package jp.co.fenritia.hibiki.api.workflow;

public enum ProcessRevision {
    LATEST,
    DRAFT
}
