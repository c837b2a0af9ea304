/*
 * Question sent to a node about one attempt; the node's answer goes to callBackIp.
 */
package com.gartadex.crane.netty.protocol;

/**
 * Asks whether the attempt named by traceId runs.
 */
public class AttemptRunningTask extends Command {

	private static final long serialVersionUID = 1L;

	private String callBackIp;

	public String getCallBackIp() {
		return callBackIp;
	}

	public void setCallBackIp(String callBackIp) {
		this.callBackIp = callBackIp;
	}
}
