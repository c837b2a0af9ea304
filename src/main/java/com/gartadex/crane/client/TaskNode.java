/*
 * Builds and sends the node's registration. The object itself is the NodeRegistry command,
 * carrying the local address, the acceptor port and a copy of the registered task names, and it is
 * sent through the given client, so at that client's port.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.netty.NettyRemotingClient;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node as the scheduler knows it: its address, its acceptor port and its task names, sent
 * by registry() to the scheduler host (system property crane.server.host, default 127.0.0.1).
 */
public class TaskNode extends Command {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(TaskNode.class);

	/**
	 * Transient, so the client is left out when the node is serialized as a message.
	 */
	private final transient NettyRemotingClient client;

	private String ip;

	private final int port;

	private List<String> jobs;

	public TaskNode(NettyRemotingClient client, int port) {
		this.client = client;
		this.port = port;
		setType(CommandType.NodeRegistry);
	}

	/**
	 * Sends the tasks registered now; a failure is logged, not thrown.
	 */
	public void registry() {
		String host = System.getProperty("crane.server.host", "127.0.0.1");
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
			// A snapshot: tasks registered after this call are not reported until registry runs
			// again.
			jobs = new ArrayList<String>(ScheduleManager.getRegisteredJobs());
			client.send(host, this);
			log.info("Crane-Client: registered {}:{} with tasks {} at {}", ip, port, jobs, host);
		} catch (Exception e) {
			log.error("Crane-Client: registry at " + host + " failed", e);
		}
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public List<String> getJobs() {
		return jobs;
	}
}
