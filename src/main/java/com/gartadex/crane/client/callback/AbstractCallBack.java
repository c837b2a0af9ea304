/*
 * Shared base for callbacks that holds a logger named after the concrete subclass, a port, and the
 * remoting client that subclasses use to send their results.
 */
package com.gartadex.crane.client.callback;

import com.gartadex.crane.netty.NettyRemotingClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCallBack implements CallBack {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected int port;

	/**
	 * This must be set through setClient before a subclass's completeTask runs, because
	 * completeTask calls send on it.
	 */
	protected NettyRemotingClient client;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public NettyRemotingClient getClient() {
		return client;
	}

	public void setClient(NettyRemotingClient client) {
		this.client = client;
	}

}
