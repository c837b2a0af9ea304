/*
 * Answer to an AttemptRunningTask, carrying the node's address and whether the attempt is running.
 */
package com.gartadex.crane.netty.protocol;

/**
 * Whether the attempt named by traceId runs.
 */
public class AttemptRunningResult extends Command {

	private static final long serialVersionUID = 1L;

	private String ip;

	/**
	 * Defaults to false when never set.
	 */
	private boolean running;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
