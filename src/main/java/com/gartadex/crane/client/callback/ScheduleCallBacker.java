/*
 * Reports the end of a scheduled attempt. It copies the job code, trace id and run state of the
 * incoming ScheduleTask into a plain ScheduleReceiveResult command and sends it to the task's
 * callback IP, at the port of the inherited client.
 */
package com.gartadex.crane.client.callback;

import com.gartadex.crane.netty.exception.RemotingSendRequestException;
import com.gartadex.crane.netty.protocol.Command;
import com.gartadex.crane.netty.protocol.CommandType;
import com.gartadex.crane.netty.protocol.ScheduleTask;

/**
 * Sends a schedule's result (runState 1 done, 2 failed) back to the host named by the task's
 * callback IP.
 */
public class ScheduleCallBacker extends AbstractCallBack implements CallBack {

	@Override
	public void completeTask(Command command, Object object) throws Exception {
		ScheduleTask scheduleTask = (ScheduleTask) command;
		int runState = scheduleTask.getRunState();
		log.info("Crane-Client:completeTask begin ,JobUniqueCode：{},"
				+ "attemptId: {},runState:{}", scheduleTask.getJobUniqueCode(),
				scheduleTask.getTraceId(), runState);
		// A plain Command, so the task items and shard data of the ScheduleTask are not sent back.
		Command result = new Command();
		result.setJobUniqueCode(scheduleTask.getJobUniqueCode());
		result.setTraceId(scheduleTask.getTraceId());
		result.setRunState(runState);
		result.setType(CommandType.ScheduleReceiveResult);
		String hostAddress = scheduleTask.getCallBackIp();
		try {
			client.send(hostAddress, result);
		} catch (RemotingSendRequestException ex) {
			log.error("Crane-Client:completeTask error,JobUniqueCode：{},"
					+ "attemptId: {},runState:{},hostAddress:{}",
					scheduleTask.getJobUniqueCode(), scheduleTask.getTraceId(),
					runState, hostAddress);
			// The failure is logged with the target host and then rethrown, so the caller still
			// sees it.
			throw ex;
		}
		log.info("Crane-Client:completeTask successfully,JobUniqueCode：{},"
				+ "attemptId: {},runState:{},hostAddress:{}",
				scheduleTask.getJobUniqueCode(), scheduleTask.getTraceId(),
				runState, hostAddress);
	}

}
