package jp.co.fenritia.insuite.smartcab.action;

/**
 * Database event passed to SetToSessionHandlerListener2 items: the event id and the transaction
 * id under which the item keeps its session data.
 */
public class SessionHandlerBean {
	private final String eventId;
	private final String transactionId;

	public SessionHandlerBean(String eventId, String transactionId) {
		this.eventId = eventId;
		this.transactionId = transactionId;
	}

	public String getEventId() {
		return eventId;
	}

	public String getTransactionId() {
		return transactionId;
	}
}
