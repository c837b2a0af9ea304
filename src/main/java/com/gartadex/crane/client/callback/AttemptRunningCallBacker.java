/*
 * Answers an attempt-running query by building a result that says whether the queried trace id is
 * registered as running, then sending it to the task's callback address. Ids are registered
 * through the listener methods, which add to and remove from one set that completeTask reads.
 */
package com.gartadex.crane.client.callback;

import com.gartadex.crane.client.listener.AttemptStatusListener;
import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.AttemptRunningResult;
import com.gartadex.crane.netty.protocol.AttemptRunningTask;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;

import java.util.HashSet;
import java.util.Set;

public class AttemptRunningCallBacker extends AbstractCallBack implements CallBack,
		AttemptStatusListener {

	/**
	 * Trace ids of attempts marked as running. Adding an id twice keeps one entry, and removing an
	 * id that is absent does nothing.
	 */
	private Set<String> runningAttempts = new HashSet<String>();

	@Override
	public void completeTask(Command command, Object object) throws Exception {
		// The command must be an AttemptRunningTask and the object a String or null, or these
		// casts throw ClassCastException.
		AttemptRunningTask attemptRunningTask = (AttemptRunningTask) command;

		int runState = attemptRunningTask.getRunState();
		log.info("Crane-Client:completeTask begin ,JobUniqueCode：{},"
				+ "attemptId: {},runState:{}", attemptRunningTask.getJobUniqueCode(),
				attemptRunningTask.getTraceId(), runState);

		AttemptRunningResult runningResult = getCallBackTaskInstance(attemptRunningTask,
				runState, (String) object);

		String hostAddress = runningResult.getIp();
		try {
			client.send(hostAddress, runningResult);
		} catch (RemotingSendRequestException ex) {
			log.error("Crane-Client:completeTask error,JobUniqueCode：{},"
					+ "attemptId: {},runState:{},hostAddress:{}",
					attemptRunningTask.getJobUniqueCode(), attemptRunningTask.getTraceId(),
					runState, hostAddress);
			// The exception is rethrown after logging so the caller still sees the failed send.
			throw ex;
		}
		log.info("Crane-Client:completeTask successfully,JobUniqueCode：{},"
				+ "attemptId: {},runState:{},hostAddress:{}",
				attemptRunningTask.getJobUniqueCode(), attemptRunningTask.getTraceId(),
				runState, hostAddress);
	}

	private AttemptRunningResult getCallBackTaskInstance(AttemptRunningTask task,
			int runState, String content) {
		AttemptRunningResult runningResult = new AttemptRunningResult();
		runningResult.setTraceId(task.getTraceId());
		runningResult.setJobUniqueCode(task.getJobUniqueCode());
		runningResult.setRunState(task.getRunState());
		runningResult.setType(CommandType.AttemptRunningReceiveResult);
		runningResult.setIp(task.getCallBackIp());
		// For example, after addRunningAttempt for an id, a query with that trace id reports
		// running as true; after removeRunningAttempt for that id, it reports false.
		if (this.runningAttempts.contains(task.getTraceId())) {
			runningResult.setRunning(true);
		} else {
			runningResult.setRunning(false);
		}
		return runningResult;
	}

	@Override
	public void addRunningAttempt(String attemptId) {
		this.runningAttempts.add(attemptId);
	}

	@Override
	public void removeRunningAttempt(String attemptId) {
		this.runningAttempts.remove(attemptId);
	}

}
