/*
 * Request for a log file: traceId names the attempt, startTime must match the day directory its
 * files were written in, and the content goes to callBackIp.
 */
package com.gartadex.crane.netty.protocol;

/**
 * Asks for an attempt's log: logType "log" for the .log file, else the .error file, of the day startTime (yyyy-MM-dd).
 */
public class LogRequestTask extends Command {

	private static final long serialVersionUID = 1L;

	private String callBackIp;

	private String logType;

	/**
	 * Same yyyy-MM-dd form that LogContext uses for its directories.
	 */
	private String startTime;

	public String getCallBackIp() {
		return callBackIp;
	}

	public void setCallBackIp(String callBackIp) {
		this.callBackIp = callBackIp;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}
