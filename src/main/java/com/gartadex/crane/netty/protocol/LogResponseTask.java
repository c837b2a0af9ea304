/*
 * Reply to a LogRequestTask, carrying the node's address, the file content, a status code and a
 * log type.
 */
package com.gartadex.crane.netty.protocol;

/**
 * The content of the requested log file.
 */
public class LogResponseTask extends Command {

	private static final long serialVersionUID = 1L;

	private String ip;

	/**
	 * The tests expect a lone newline here when the attempt has no file.
	 */
	private String logContent;

	private int status;

	private String logType;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLogContent() {
		return logContent;
	}

	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}
}
