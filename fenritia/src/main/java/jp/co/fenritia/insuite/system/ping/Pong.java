/*
 * An immutable health check result. toString puts OK or NG before the message, so false with "db
 * down" gives "NG db down".
 */
package jp.co.fenritia.insuite.system.ping;

/**
 * The answer of one health check.
 */
public class Pong {

	private final boolean ok;
	private final String message;

	public Pong(boolean ok, String message) {
		this.ok = ok;
		this.message = message;
	}

	public boolean isOk() {
		return ok;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return (ok ? "OK " : "NG ") + message;
	}
}
