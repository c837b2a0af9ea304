/*
 * Answers a log request by copying its job code, trace id, run state, log type and callback
 * address into a log response. It adds the supplied log content and sends the response to that
 * callback address through the shared client. A failed send is logged and then rethrown.
 */
package com.gartadex.crane.client.callback;

import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;
import com.gartadex.crane.netty.protocol.LogRequestTask;
import com.gartadex.crane.netty.protocol.LogResponseTask;

public class LogCallBacker extends AbstractCallBack implements CallBack {

	@Override
	public void completeTask(Command command, Object object) throws Exception {
		// The command must be a LogRequestTask and the object a String or null, or these casts
		// throw ClassCastException.
		LogRequestTask logRequestTask = (LogRequestTask) command;
		int runState = logRequestTask.getRunState();
		log.info("Crane-Client:completeTask begin ,JobUniqueCode：{},"
				+ "attemptId: {},runState:{}", logRequestTask.getJobUniqueCode(),
				logRequestTask.getTraceId(), runState);
		LogResponseTask responseRequestTask = getCallBackTaskInstance(logRequestTask,
				runState, (String) object);
		String hostAddress = responseRequestTask.getIp();
		try {
			client.send(hostAddress, responseRequestTask);
		} catch (RemotingSendRequestException ex) {
			log.error("Crane-Client:completeTask error,JobUniqueCode：{},"
					+ "attemptId: {},runState:{},hostAddress:{}",
					logRequestTask.getJobUniqueCode(), logRequestTask.getTraceId(),
					runState, hostAddress);
			// Rethrowing after logging leaves the caller to handle the failed send.
			throw ex;
		}
		log.info("Crane-Client:completeTask successfully,JobUniqueCode：{},"
				+ "attemptId: {},runState:{},hostAddress:{}",
				logRequestTask.getJobUniqueCode(), logRequestTask.getTraceId(),
				runState, hostAddress);
	}

	private LogResponseTask getCallBackTaskInstance(LogRequestTask task, int runState,
			String logContent) {
		LogResponseTask responseTask = new LogResponseTask();
		responseTask.setJobUniqueCode(task.getJobUniqueCode());
		responseTask.setTraceId(task.getTraceId());
		responseTask.setRunState(task.getRunState());
		responseTask.setType(CommandType.LogReceiveResult);
		responseTask.setLogContent(logContent);
		// Status repeats the run state read in completeTask, so status and run state carry the
		// same value.
		responseTask.setStatus(runState);
		responseTask.setIp(task.getCallBackIp());
		responseTask.setLogType(task.getLogType());
		return responseTask;
	}
}
