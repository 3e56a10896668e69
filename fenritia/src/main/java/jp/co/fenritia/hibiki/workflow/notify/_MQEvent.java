/*
 * Serializable queue payload; the listener runs its doMessage after receipt.
 */
package jp.co.fenritia.hibiki.workflow.notify;

import java.io.Serializable;

interface _MQEvent extends Serializable {
	public void doMessage() throws Exception;
}
