/*
 * Shared fields of every message. The class is Serializable because the Netty object encoder and
 * decoder use Java serialization, so subclasses must keep their fields serializable or transient.
 */
package com.gartadex.crane.netty.protocol;

import java.io.Serializable;

/**
 * Base of every message between the scheduler and a node; type picks the processor.
 */
public class Command implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Routing key: the server looks up the processor by this type.
	 */
	private CommandType type;

	private String jobUniqueCode;

	private String taskName;

	/**
	 * Names one attempt; results and log requests are matched to an attempt through it.
	 */
	private String traceId;

	private int runState;

	public CommandType getType() {
		return type;
	}

	public void setType(CommandType type) {
		this.type = type;
	}

	public String getJobUniqueCode() {
		return jobUniqueCode;
	}

	public void setJobUniqueCode(String jobUniqueCode) {
		this.jobUniqueCode = jobUniqueCode;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public int getRunState() {
		return runState;
	}

	public void setRunState(int runState) {
		this.runState = runState;
	}
}
