/*
 * The run request for one attempt: the task to run, its raw parameters and, for sharded jobs,
 * which shard items this node owns out of shardCount.
 */
package com.gartadex.crane.netty.protocol;

import java.util.List;

/**
 * Runs a task; its result goes back to callBackIp.
 */
public class ScheduleTask extends Command {

	private static final long serialVersionUID = 1L;

	private String callBackIp;

	/**
	 * The tests expect the first item to be the task's param; with items of param, class name and
	 * method name, a bean method is run.
	 */
	private List<String> taskItems;

	private List<Integer> shardItems;

	private int shardCount;

	public String getCallBackIp() {
		return callBackIp;
	}

	public void setCallBackIp(String callBackIp) {
		this.callBackIp = callBackIp;
	}

	public List<String> getTaskItems() {
		return taskItems;
	}

	public void setTaskItems(List<String> taskItems) {
		this.taskItems = taskItems;
	}

	public List<Integer> getShardItems() {
		return shardItems;
	}

	public void setShardItems(List<Integer> shardItems) {
		this.shardItems = shardItems;
	}

	public int getShardCount() {
		return shardCount;
	}

	public void setShardCount(int shardCount) {
		this.shardCount = shardCount;
	}
}
