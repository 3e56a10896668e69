package jp.co.fenritia.insuite.common.selector;

/**
 * Marks the Struts action that serves the selector window shown inside a form item of a type.
 */
public interface InlineSelectorAction {
}
