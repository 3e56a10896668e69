package jp.co.fenritia.hibiki.workflow.action;

/**
 * Base of the workflow actions (statements and functions) of the event handler XML.
 */
public abstract class WfAbstractAction implements WfActionXmlLoadable {

	/**
	 * No other node name by default.
	 */
	@Override
	public String[] getAliasNodeNames() {
		return null;
	}
}
