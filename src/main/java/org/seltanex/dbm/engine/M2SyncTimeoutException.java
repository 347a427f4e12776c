/*
 * Checked exception for a sync timeout, carrying either no message or the given one.
 */
package org.seltanex.dbm.engine;

/**
 * 同期タイムアウト例外.
 */
public class M2SyncTimeoutException extends Exception {
	private static final long serialVersionUID = 5472083857513821123L;

	public M2SyncTimeoutException() {
		super();
	}

	public M2SyncTimeoutException(String mess) {
		super(mess);
	}
}
