/*
 * Contract for reporting a handled command back, along with an extra payload object.
 */
package com.gartadex.crane.client.callback;

import com.gartadex.crane.netty.protocol.Command;

public interface CallBack {

	/**
	 * 完成任务之后的回调
	 */
	void completeTask(Command command, Object object) throws Exception;

}
