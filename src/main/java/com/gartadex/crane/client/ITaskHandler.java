/*
 * Contract for code that runs a scheduled task, with failures surfacing as thrown exceptions.
 */
package com.gartadex.crane.client;

import com.gartadex.crane.netty.protocol.ScheduleTask;

public interface ITaskHandler {

	void handleTask(ScheduleTask task) throws Exception;
}
