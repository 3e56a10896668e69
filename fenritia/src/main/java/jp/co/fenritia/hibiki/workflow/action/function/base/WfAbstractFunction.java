package jp.co.fenritia.hibiki.workflow.action.function.base;

import jp.co.fenritia.hibiki.workflow.action.WfAbstractAction;

/**
 * Base of the functions and constants of the event handler XML, the actions that yield a value.
 */
public abstract class WfAbstractFunction extends WfAbstractAction {
}
