/*
 * Open and closed states, separate from the soap ProcessStatus used by ProcessInstance.
 */
package jp.co.fenritia.hibiki.api.workflow;

public enum ProcessStatus {

    OPENED,
    CLOSED
}
