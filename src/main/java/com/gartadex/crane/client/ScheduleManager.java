/*
 * Sets up a task node. init copies the configured handlers into the JVM-wide static registry and
 * builds one client on the callback port. It then starts a server on the acceptor port with
 * processors for Schedule, LogRequest and AttemptRunning, each given a callback that sends through
 * that client, and last announces the node to the scheduler. Ports must be set before init, and
 * destroy stops the server and the client.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.client.callback.AbstractCallBack;
import com.gartadex.crane.client.callback.AttemptRunningCallBacker;
import com.gartadex.crane.client.callback.LogCallBacker;
import com.gartadex.crane.client.callback.ScheduleCallBacker;
import com.gartadex.crane.client.processor.AttemptRunningProcessor;
import com.gartadex.crane.client.processor.LogRequestProcessor;
import com.gartadex.crane.client.processor.ScheduleProcessor;
import com.gartadex.crane.netty.NettyRemotingClient;
import com.gartadex.crane.netty.NettyRemotingServer;
import com.gartadex.crane.netty.protocol.CommandType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the task handlers of this JVM and runs the node: the server on taskAcceptorPort for the
 * scheduler's requests and the client that answers on taskCallBackPort.
 */
public class ScheduleManager implements ApplicationContextAware {

	/**
	 * Static and concurrent: registration can come from any thread, and a later put under the same
	 * name replaces the handler.
	 */
	private static final Map<String, ITaskHandler> taskHandlers = new ConcurrentHashMap<String, ITaskHandler>();

	private static final int SERVICE_CAPACITY = 10;

	private int taskAcceptorPort = 8410;

	private int taskCallBackPort = 8383;

	private Map<String, ITaskHandler> initedJobs = new HashMap<String, ITaskHandler>();

	private ApplicationContext applicationContext;

	private NettyRemotingServer server;

	private NettyRemotingClient client;

	private TaskNode taskNode;

	public static void register(String taskName, ITaskHandler handler) {
		taskHandlers.put(taskName, handler);
	}

	public static ITaskHandler getTaskHandler(String taskName) {
		// ConcurrentHashMap rejects a null key, so a null name is answered with null instead of an
		// exception.
		return taskName == null ? null : taskHandlers.get(taskName);
	}

	public static Set<String> getRegisteredJobs() {
		// A live view that changes as tasks are registered, which is why TaskNode copies it before
		// sending.
		return taskHandlers.keySet();
	}

	public void init() throws Exception {
		for (Map.Entry<String, ITaskHandler> entry : initedJobs.entrySet()) {
			register(entry.getKey(), entry.getValue());
		}
		// The client must exist before any connect call, because connect hands it to each
		// callback.
		client = new NettyRemotingClient(taskCallBackPort);
		AttemptRunningCallBacker attemptRunningCallBacker = new AttemptRunningCallBacker();
		// The one AttemptRunningCallBacker is both the attempt listener of the schedule processor
		// and the callback of the AttemptRunning processor, so the two share it.
		ScheduleProcessor scheduleProcessor = new ScheduleProcessor(
				connect(new ScheduleCallBacker()), SERVICE_CAPACITY);
		scheduleProcessor.setApplicationContext(applicationContext);
		scheduleProcessor.registerAttemptListener(attemptRunningCallBacker);
		server = new NettyRemotingServer(taskAcceptorPort);
		server.registerProcessor(CommandType.Schedule, scheduleProcessor);
		server.registerProcessor(CommandType.LogRequest,
				new LogRequestProcessor(connect(new LogCallBacker()), SERVICE_CAPACITY));
		server.registerProcessor(CommandType.AttemptRunning,
				new AttemptRunningProcessor(connect(attemptRunningCallBacker), SERVICE_CAPACITY));
		// Start binds the port before registry runs, so the node can take requests as soon as the
		// scheduler learns of it; a bind failure throws out of init before any registration.
		server.start();
		taskNode = new TaskNode(client, taskAcceptorPort);
		taskNode.registry();
	}

	private AbstractCallBack connect(AbstractCallBack callBack) {
		callBack.setClient(client);
		callBack.setPort(taskCallBackPort);
		return callBack;
	}

	public void destroy() {
		if (server != null) {
			server.shutdown();
		}
		if (client != null) {
			client.shutdown();
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public TaskNode getTaskNode() {
		return taskNode;
	}

	public Map<String, ITaskHandler> getInitedJobs() {
		return initedJobs;
	}

	public void setInitedJobs(Map<String, ITaskHandler> initedJobs) {
		this.initedJobs = initedJobs;
	}

	public void setTaskAcceptorPort(int taskAcceptorPort) {
		this.taskAcceptorPort = taskAcceptorPort;
	}

	public void setTaskCallBackPort(int taskCallBackPort) {
		this.taskCallBackPort = taskCallBackPort;
	}
}
