package com.gartadex.crane.netty.protocol;

/**
 * Tells the receiver which processor handles a command.
 */
public enum CommandType {

	/** server -> node: run a task (ScheduleTask) */
	Schedule,

	/** node -> server: the result of a schedule */
	ScheduleReceiveResult,

	/** server -> node: read an attempt's log (LogRequestTask) */
	LogRequest,

	/** node -> server: the log content (LogResponseTask) */
	LogReceiveResult,

	/** server -> node: does an attempt run (AttemptRunningTask) */
	AttemptRunning,

	/** node -> server: the answer (AttemptRunningResult) */
	AttemptRunningReceiveResult,

	/** node -> server: the node's address, port and tasks (TaskNode) */
	NodeRegistry

}
