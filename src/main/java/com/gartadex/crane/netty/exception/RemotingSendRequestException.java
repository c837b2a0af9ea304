/*
 * Checked exception wrapping the cause of a failed send, so callers of send must handle or declare
 * it.
 */
package com.gartadex.crane.netty.exception;

/**
 * A command could not be sent: the connection or the write failed.
 */
public class RemotingSendRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemotingSendRequestException(String message, Throwable cause) {
		super(message, cause);
	}

}
